/*
 * Each test builds a LanrenorMediaService, takes its session player, and builds a module whose
 * events are recorded in order. start() registers the service's binder for bindService before the
 * module's onCreate, so the module's controller connects to that same player. Work the module
 * hands on runs only when the main looper is idled, which is why call() idles after every
 * function. Tests that skip start() cover functions that need no connection, or the path where the
 * connection fails.
 */
package expo.modules.audiummedia

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import expo.modules.kotlin.AppContext
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LanrenorMediaModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Holds every event the module sends, as name and body, in sending order.
   */
  private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  private val service = Robolectric.buildService(LanrenorMediaService::class.java).create().get()
  /**
   * The player the module's controller reaches through the binder; the tests read it directly on
   * the main thread.
   */
  private val player = service.onGetSession(MediaSession.ControllerInfo("test"))!!.player
  private val definition = LanrenorMediaModule().apply {
    appContext = AppContext(app) { name, body -> events += name to body }
  }.definition()

  private fun start() {
    val component = ComponentName(app, LanrenorMediaService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(null))
    // Must run after the binder is registered, or the bind would not reach this service.
    definition.onCreate()
  }

  /**
   * Runs pending main-looper work: the connection, queued commands, the stub player's
   * buffering-to-ready step, and broadcasts.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Idles after each call, so the assertions that follow see its effects.
   */
  private fun call(name: String, vararg args: Any?) = definition.call(name, *args).also { idle() }

  private fun track(name: String) = mapOf("url" to "https://example.com/$name.mp3", "title" to name)

  private fun sendMediaCommand(action: String?) {
    app.sendBroadcast(Intent("expo.modules.audiummedia.MEDIA_COMMAND").setPackage(app.packageName).putExtra("action", action))
    idle()
  }

  /**
   * True if any line logged under the LanrenorMedia tag has exactly this text.
   */
  private fun logged(message: String) = ShadowLog.getLogsForTag("LanrenorMedia").any { it.msg == message }

  @Test
  fun commandsWaitForTheConnectionAndOnlyTheNewestTrackReplacingOneRuns() {
    start()
    // These three calls run before any idle, so the connection is not made yet and nothing can
    // reach the player.
    definition.call("playTrack", track("a"))
    definition.call("setQueue", listOf(track("b"), track("c")), 1.0, 0.0)
    definition.call("appendQueue", listOf(track("d")))
    assertNull(player.currentMediaItem)

    idle()
    // setQueue [b,c] replaces the waiting playTrack a, start index 1.0 picks c, and appendQueue
    // adds d, giving 3 items.
    assertEquals(3, player.currentTimeline.windowCount)
    assertEquals("c", player.currentMediaItem!!.mediaMetadata.title)
    assertTrue(player.isPlaying)

    definition.onDestroy()
    // After onDestroy, a media command is expected to raise no event, and one unbound connection
    // shows the controller was released.
    sendMediaCommand("NEXT")
    assertTrue(events.none { it.first == "onMediaAction" })
    assertEquals(1, shadowOf(app).unboundServiceConnections.size)
  }

  @Test
  fun aFailedConnectionDropsTheWaitingCommandsAndReportsOneError() {
    // Makes bindService fail for the session service action, so the stub controller's future fails
    // at once.
    shadowOf(app).declareActionUnbindable("androidx.media3.session.MediaSessionService")
    definition.onCreate()
    definition.call("playTrack", track("a"))
    call("play")

    // Both waiting calls are expected to give exactly one onPlaybackError in total, and nothing
    // reaches the player.
    assertEquals(listOf("onPlaybackError"), events.map { it.first })
    assertNull(player.currentMediaItem)
  }

  @Test
  fun helloAnswersAndLogs() {
    assertEquals("Hello from LanrenorMedia", call("hello"))
    assertTrue(logged("JS called LanrenorMedia.hello()"))
  }

  @Test
  fun emitTestActionSendsNext() {
    call("emitTestAction")
    assertEquals(listOf("onMediaAction" to mapOf("action" to "NEXT")), events)
  }

  @Test
  fun playTrackHoldsJustThatItemAndPlays() {
    start()
    // A two-item queue that the following playTrack must replace.
    call("setQueue", listOf(track("a"), track("b")), 0.0, 0.0)
    val url = "https://example.com/song.mp3"
    call("playTrack", mapOf("url" to url, "title" to "T", "artist" to "A", "album" to "B", "artworkUrl" to "https://example.com/c.jpg"))
    val item = player.currentMediaItem!!
    assertEquals(1, player.currentTimeline.windowCount)
    // The url serves as both the media id and the item's uri.
    assertEquals(listOf(url, url), listOf(item.mediaId, item.localConfiguration!!.uri.toString()))
    with(item.mediaMetadata) { assertEquals("T A B https://example.com/c.jpg", "$title $artist $albumTitle $artworkUri") }
    assertTrue(player.isPlaying)

    call("playTrack", mapOf("url" to url, "artworkUrl" to " "))
    // Missing title and artist are expected as "Unknown title" and "Unknown artist"; a missing
    // album and a blank artworkUrl are expected as null.
    with(player.currentMediaItem!!.mediaMetadata) { assertEquals("Unknown title Unknown artist null null", "$title $artist $albumTitle $artworkUri") }
    // A call without a url is expected to throw at once.
    val error = assertThrows(IllegalStateException::class.java) { call("playTrack", mapOf("title" to "T")) }
    assertEquals("Missing track url", error.message)
  }

  @Test
  fun setQueueStartsAtTheTruncatedIndexAndPosition() {
    start()
    // Both numbers are truncated, not rounded: 1.9 gives index 1 and 1500.7 gives 1500 ms.
    call("setQueue", listOf(track("a"), track("b"), track("c")), 1.9, 1500.7)
    assertEquals(listOf(3, 1), listOf(player.currentTimeline.windowCount, player.currentMediaItemIndex))
    assertEquals(1500L, player.currentPosition)
    assertTrue(player.isPlaying)

    call("setQueue", emptyList<Any>(), 0.0, 0.0)
    // Across the empty queue and index 5 into a one-item list, exactly one onPlaybackError is
    // expected, and the earlier three-item queue is kept.
    call("setQueue", listOf(track("d")), 5.0, 0.0)
    assertEquals(3, player.currentTimeline.windowCount)
    assertEquals(listOf("onPlaybackError"), events.map { it.first }.filter { it == "onPlaybackError" })
  }

  @Test
  fun appendQueueAddsAfterTheHeldTracks() {
    start()
    call("playTrack", track("a"))
    call("appendQueue", listOf(track("b"), track("c")))
    // Appending an empty list leaves the queue and the current item a as they were.
    call("appendQueue", emptyList<Any>())
    assertEquals(3, player.currentTimeline.windowCount)
    assertEquals("a", player.currentMediaItem!!.mediaMetadata.title)
  }

  @Test
  fun transportReachesThePlayer() {
    start()
    call("playTrack", track("a"))
    call("pause")
    assertFalse(player.isPlaying)
    call("play")
    assertTrue(player.isPlaying)
    // 4200.5 is expected to land at 4200 ms.
    call("seekTo", 4200.5)
    assertEquals(4200L, player.currentPosition)
    call("pauseTest")
    assertFalse(player.playWhenReady)
    call("stop")
    assertEquals(Player.STATE_IDLE, player.playbackState)
    // Expo calls functions on the JS thread, not the controller's.
    Thread { definition.call("play") }.apply { start() }.join()
    idle()
    assertTrue(player.playWhenReady)
  }

  @Test
  fun playTestPutsTheCoverOnTheCurrentItemAndPlays() {
    start()
    call("playTest")
    assertTrue(player.playWhenReady)
    // With nothing loaded, playTest is expected to set play-when-ready and add no item.
    assertNull(player.currentMediaItem)

    call("playTrack", track("a"))
    call("pause")
    call("playTest")
    val metadata = player.currentMediaItem!!.mediaMetadata
    assertEquals(listOf<Byte>(-1, -40), metadata.artworkData!!.take(2))
    // Type 3 is the stub's PICTURE_TYPE_FRONT_COVER. The title a is kept, so the cover is expected
    // on the existing item.
    assertEquals(listOf(3, "a"), listOf(metadata.artworkDataType, metadata.title))
    assertTrue(player.isPlaying)
  }

  @Test
  fun thePlayerReportsToJs() {
    start()
    call("playTrack", track("a"))
    val transition = mapOf("index" to 0, "mediaId" to "https://example.com/a.mp3", "title" to "a", "reason" to 3)
    assertTrue(events.contains("onMediaItemTransition" to transition))
    // durationMs is 0 because the stub player reports TIME_UNSET, which the service sends as 0.
    val state = mapOf("isPlaying" to true, "currentTimeMs" to 0L, "durationMs" to 0L, "didJustFinish" to false)
    assertEquals("onPlaybackState" to state, events.last())

    call("playTrack", mapOf("url" to "file:///missing.mp3"))
    // The stub player fails an unreadable file once it is ready and drops to idle. The test
    // expects the error under the key "message".
    assertEquals("onPlaybackError" to mapOf("message" to "Source error: cannot read file:///missing.mp3"), events.last())
    assertFalse(player.isPlaying)
  }

  @Test
  fun mediaCommandsReachJsAndOnesWithoutActionAreIgnored() {
    start()
    sendMediaCommand("PREVIOUS")
    // A command without an action is expected to raise no event.
    sendMediaCommand(null)
    assertEquals(listOf("onMediaAction" to mapOf("action" to "PREVIOUS")), events)
  }

  @Test
  fun theDealWidgetShowsTheDealAndHides() {
    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    val placed = widgets.createWidget(LanrenorDealWidget::class.java, R.layout.lanrenor_deal_widget)
    call("showDealWidget", mapOf("label" to "L", "offer" to "O", "sponsor" to "S", "url" to "https://example.com/deal"))
    // This widget is placed after the deal was sent, so it shows the deal only through onUpdate
    // reading the stored values.
    val later = widgets.createWidget(LanrenorDealWidget::class.java, R.layout.lanrenor_deal_widget)
    for (view in listOf(placed, later).map(widgets::getViewFor)) {
      val texts = listOf(R.id.lanrenor_label, R.id.lanrenor_offer, R.id.lanrenor_sponsor).map { view.findViewById<TextView>(it)!!.text }
      assertEquals("${View.VISIBLE} [L, O, S]", "${view.visibility} $texts")
    }
    widgets.getViewFor(placed).findViewById<View>(R.id.lanrenor_deal_button)!!.performClick()
    // Clicking is expected to start an activity that views the deal's url.
    assertEquals("https://example.com/deal", shadowOf(app).nextStartedActivity.dataString)

    call("hideDealWidget")
    // Hiding is expected to take the already placed widget to GONE.
    assertEquals(View.GONE, widgets.getViewFor(placed).visibility)
  }

  @Test
  fun updateLikeStatusLogs() {
    call("updateLikeStatus", "t1", true)
    assertTrue(logged("updateLikeStatus(trackId=t1, isLiked=true)"))
  }

  @Test
  fun callsThatNeedTheReactContextThrowWithoutIt() {
    val withoutContext = LanrenorMediaModule().apply { appContext = AppContext(null) { _, _ -> } }.definition()
    for (name in listOf("showDealWidget", "hideDealWidget", "playTest")) {
      // Each of the three is expected to fail with the same message when the AppContext has no
      // React context.
      val error = assertThrows(IllegalStateException::class.java) { withoutContext.call(name, mapOf<String, Any?>()) }
      assertEquals("React context is unavailable", error.message)
    }
  }
}
