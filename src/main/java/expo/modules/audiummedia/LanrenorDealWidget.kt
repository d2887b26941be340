/*
 * Stores a deal in private shared preferences and draws it onto every placed instance of this
 * widget. show and hide first rewrite that store and then redraw every instance. Android's update
 * callback redraws newly placed instances from the same store. The stored values are the only
 * state shared between these paths, so each write has to land before its redraw.
 */
package expo.modules.audiummedia

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews

// The home-screen widget that shows the sponsored deal; the deal is kept so that widgets placed
// later show it too.
class LanrenorDealWidget : AppWidgetProvider() {
  /**
   * Redraws just the ids Android passes, from the values that show and hide last wrote.
   */
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) =
    render(context, appWidgetManager, appWidgetIds)

  companion object {
    private const val PREFERENCES = "lanrenor_deal_widget"

    fun show(context: Context, dealResult: Map<String, Any?>) {
      // Clearing first drops every key from an earlier deal. A key that is missing from
      // dealResult, or is not a String, gives putString a null, which removes that key.
      val editor = keptDeal(context).edit().clear()
      for (key in listOf("label", "offer", "sponsor", "url")) {
        editor.putString(key, dealResult[key] as? String)
      }
      // apply() updates the in-memory preferences at once, so the renderAll call that follows
      // reads the new deal even before it reaches disk.
      editor.putBoolean("shown", true).apply()
      renderAll(context)
    }

    fun hide(context: Context) {
      // Clearing also removes "shown", so render reads false and hides the background.
      keptDeal(context).edit().clear().apply()
      renderAll(context)
    }

    private fun keptDeal(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private fun renderAll(context: Context) {
      val manager = AppWidgetManager.getInstance(context)
      // Returns the ids of every placed instance of this provider. If none are placed, the array
      // is empty and the update changes nothing.
      render(context, manager, manager.getAppWidgetIds(ComponentName(context, LanrenorDealWidget::class.java)))
    }

    private fun render(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
      val deal = keptDeal(context)
      val shown = deal.getBoolean("shown", false)
      val views = RemoteViews(context.packageName, R.layout.lanrenor_deal_widget)

      // When shown is false, the text and link steps below are skipped and only the background is
      // hidden.
      views.setViewVisibility(R.id.lanrenor_background, if (shown) View.VISIBLE else View.GONE)
      if (shown) {
        views.setTextViewText(R.id.lanrenor_label, deal.getString("label", null))
        views.setTextViewText(R.id.lanrenor_offer, deal.getString("offer", null))
        views.setTextViewText(R.id.lanrenor_sponsor, deal.getString("sponsor", null))
        // Without a stored url, no click intent is attached to the button.
        deal.getString("url", null)?.let { url ->
          val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
          views.setOnClickPendingIntent(
            R.id.lanrenor_deal_button,
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
          )
        }
      }
      // One RemoteViews is applied to every id, so all instances show the same deal.
      manager.updateAppWidget(appWidgetIds, views)
    }
  }
}
