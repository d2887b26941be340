/*
 * Each non-blank line of the script has the form "name json". "broadcast ACTION {extras}" sends an
 * in-app broadcast. Any other name calls that module function with arguments taken from a JSON
 * array. After each line the main looper is drained, so queued controller commands and player
 * callbacks finish. Then the session player's queue and position, and the widget's visibility and
 * texts, are printed. Failures print as "threw".
 */
package expo.modules.audiummedia

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.media3.session.MediaSession
import expo.modules.kotlin.AppContext
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// Plays the hosts' part for each line of the file named by -Dcalls: Android starts the service and
// places a deal widget, Expo calls the module's functions and prints the events it sends.
@RunWith(RobolectricTestRunner::class)
class LanrenorMediaExample {
  /**
   * Converts values the way Expo hands them over: objects become Maps, arrays become Lists, and
   * every number becomes a Double. For example, 2 becomes 2.0 and [1,{"a":2}] becomes [1.0,
   * {a=2.0}].
   */
  private fun js(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { js(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { js(value.get(it)) }
    is Number -> value.toDouble()
    // JSONObject.NULL is a sentinel object, matched here by equality and turned into null.
    JSONObject.NULL -> null
    else -> value
  }

  @Test
  fun run() {
    // Sends Log output to stdout, so the module's log lines appear between the printed steps.
    ShadowLog.stream = System.out
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(LanrenorMediaService::class.java).create().get()
    // Robolectric answers bindService for this component with this binder, so the module's
    // controller reaches this service instance and its player.
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LanrenorMediaService::class.java), service.onBind(null))
    // The same player the module's controller drives; it is read directly for printing.
    val player = service.onGetSession(MediaSession.ControllerInfo(app.packageName))!!.player
    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    // The widget is placed before the module starts, so a later show redraws it.
    val widget = widgets.createWidget(LanrenorDealWidget::class.java, R.layout.lanrenor_deal_widget)
    val definition = LanrenorMediaModule().apply {
      // A null event body prints as {}.
      appContext = AppContext(app) { name, body -> println("event $name ${JSONObject(body ?: emptyMap<String, Any?>())}") }
    }.definition()
    // Starts the controller connection, which completes only once the looper is idled.
    definition.onCreate()

    for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
      val name = line.substringBefore(' ')
      // A line with no space gets an empty argument string, which becomes [].
      val json = line.substringAfter(' ', "")
      println("> $line")
      if (name == "broadcast") {
        // For example, "broadcast X {"action":"NEXT"}" sends action X with the string extra
        // action=NEXT. If no JSON is given, no extras are added.
        val extras = JSONObject(json.substringAfter(' ', "{}"))
        val intent = Intent(json.substringBefore(' ')).setPackage(app.packageName)
        for (key in extras.keys()) {
          // Only Booleans and Ints keep their type; Doubles, Longs and everything else are sent as
          // strings.
          when (val value = extras.get(key)) {
            is Boolean -> intent.putExtra(key, value)
            is Int -> intent.putExtra(key, value)
            else -> intent.putExtra(key, value.toString())
          }
        }
        app.sendBroadcast(intent)
      } else {
        try {
          val args = (js(JSONArray(json.ifBlank { "[]" })) as List<*>).toTypedArray()
          // A Unit result prints as "returned null".
          println("returned ${definition.call(name, *args).takeIf { it != Unit }}")
        } catch (error: Exception) {
          println("threw ${error.message}")
        }
      }
      // Drains the main looper, which runs posted commands, buffering-to-ready changes and
      // broadcasts before the state is printed.
      shadowOf(Looper.getMainLooper()).idle()

      val metadata = player.currentMediaItem?.mediaMetadata
      val view = widgets.getViewFor(widget)
      val texts = listOf(R.id.lanrenor_label, R.id.lanrenor_offer, R.id.lanrenor_sponsor).map { view.findViewById<TextView>(it)!!.text }
      println(
        "session: items=${player.currentTimeline.windowCount} index=${player.currentMediaItemIndex} " +
          "title=${metadata?.title} artist=${metadata?.artist} artwork=${metadata?.artworkData?.size ?: 0} bytes " +
          "playing=${player.isPlaying} position=${player.currentPosition} | " +
          "widget: shown=${view.visibility == View.VISIBLE} label=${texts[0]} offer=${texts[1]} sponsor=${texts[2]}"
      )
    }
    // Releases the module's connection when the script ends.
    definition.onDestroy()
  }
}
