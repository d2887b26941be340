/*
 * Connects JS to a Media3 MediaController bound to LanrenorMediaService, and turns the app's own
 * broadcasts into JS events. On create it registers a broadcast receiver and starts an
 * asynchronous controller connection. Playback functions go through executeOrQueue, which runs a
 * command at once when the controller is connected and otherwise queues it until the connection
 * callback drains the queue. Commands are posted to the controller's looper, and any failure
 * becomes an onPlaybackError event. The pendingCommands lock guards both the queue and the
 * assignment of controller, and OnDestroy undoes the receiver, the controller and the queue.
 */
package expo.modules.audiummedia

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream

class LanrenorMediaModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("LanrenorMedia")

    // The receiver's broadcasts, reportPlaybackError and emitTestAction emit these events.
    Events("onMediaAction", "onPlaybackState", "onPlaybackError", "onMediaItemTransition")

    // Both steps return early when reactContext is null. No controller is then built, so commands
    // keep being queued.
    OnCreate {
      registerMediaCommandReceiver()
      initializeController()
    }

    OnDestroy {
      appContext.reactContext?.let { context ->
        mediaCommandReceiver?.let { receiver ->
          try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
            // registered. Swallowing it lets the rest of the teardown run.
            context.unregisterReceiver(receiver)
          } catch (_: IllegalArgumentException) {
          }
        }
      }
      mediaCommandReceiver = null

      controller?.release()
      controller = null
      // releaseFuture also covers a connection that is still pending when the module is destroyed.
      controllerFuture?.let(MediaController::releaseFuture)
      controllerFuture = null
      // Commands that never reached a controller are dropped here, not run.
      pendingCommands.clear()
    }

    Function("showDealWidget") { dealResult: Map<String, Any?> ->
      val context = appContext.reactContext
        ?: throw IllegalStateException("React context is unavailable")

      LanrenorDealWidget.show(context, dealResult)
    }

    Function("hideDealWidget") {
      val context = appContext.reactContext
        ?: throw IllegalStateException("React context is unavailable")

      LanrenorDealWidget.hide(context)
    }

    Function("hello") {
      Log.d("LanrenorMedia", "JS called LanrenorMedia.hello()")
      "Hello from LanrenorMedia"
    }

    // Sends a fixed NEXT action so the JS listener can be exercised without the service.
    Function("emitTestAction") {
      sendEvent(
        "onMediaAction",
        mapOf(
          "action" to "NEXT"
        )
      )
    }

    Function("playTest") {
      val context = appContext.reactContext
        ?: throw IllegalStateException("React context is unavailable")

      executeOrQueue { mediaController ->
        val artworkData = getTestArtworkData(context)
        val currentItem = mediaController.currentMediaItem

        // Embedded artwork replaces the metadata of the item at the current index only when an
        // item is current. play() is called either way.
        if (currentItem != null) {
          val metadata = currentItem.mediaMetadata.buildUpon()
            .setArtworkData(artworkData, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
            .build()
          mediaController.replaceMediaItem(
            mediaController.currentMediaItemIndex,
            currentItem.buildUpon().setMediaMetadata(metadata).build()
          )
        }

        mediaController.play()
        logQueueState("playTest", mediaController)
      }
    }

    Function("playTrack") { track: Map<String, Any?> ->
      val mediaItem = trackToMediaItem(track)

      // Marked as track-replacing, so a playTrack or setQueue still waiting in the queue is
      // evicted. For example, before connection, playTrack(A) then playTrack(B) leaves only B
      // queued.
      executeOrQueue(replacesTrack = true) { mediaController ->
        mediaController.setMediaItem(mediaItem)
        mediaController.prepare()
        mediaController.play()
      }
    }

    // JS numbers arrive as Double and are truncated. A startIndex of 2.0 becomes 2, and a
    // startPositionMs of 1500.7 becomes 1500.
    Function("setQueue") { tracks: List<Map<String, Any?>>, startIndex: Double, startPositionMs: Double ->
      val mediaItems = tracks.map { trackToMediaItem(it) }

      // An empty list returns without touching the controller or the queue.
      if (mediaItems.isEmpty()) {
        return@Function
      }

      executeOrQueue(replacesTrack = true) { mediaController ->
        mediaController.setMediaItems(mediaItems, startIndex.toInt(), startPositionMs.toLong())
        mediaController.prepare()
        mediaController.play()
        logQueueState("setQueue", mediaController)
      }
    }

    Function("appendQueue") { tracks: List<Map<String, Any?>> ->
      val mediaItems = tracks.map { trackToMediaItem(it) }

      if (mediaItems.isEmpty()) {
        return@Function
      }

      // Appending does not replace the track, so a queued setQueue is kept. If setQueue([B]) and
      // then appendQueue([C]) are queued, they run in that order.
      executeOrQueue { mediaController ->
        mediaController.addMediaItems(mediaItems)
        logQueueState("appendQueue", mediaController)
      }
    }

    // Only logs. Nothing is sent to the controller or the service.
    Function("updateLikeStatus") { trackId: String, isLiked: Boolean ->
      Log.d("LanrenorMedia", "updateLikeStatus(trackId=$trackId, isLiked=$isLiked)")
    }

    Function("play") {
      executeOrQueue { it.play() }
    }

    Function("pause") {
      executeOrQueue { it.pause() }
    }

    Function("stop") {
      executeOrQueue { it.stop() }
    }

    // Fractional milliseconds are dropped by toLong().
    Function("seekTo") { positionMs: Double ->
      executeOrQueue { it.seekTo(positionMs.toLong()) }
    }

    Function("pauseTest") {
      executeOrQueue { it.pause() }
    }
  }

  /**
   * replacesTrack decides whether a later track-replacing command evicts this entry while it waits
   * for the connection.
   */
  private data class PendingCommand(
    val replacesTrack: Boolean,
    val execute: (MediaController) -> Unit,
  )

  /**
   * Also serves as the lock that executeOrQueue and the connection listener share.
   */
  private val pendingCommands = ArrayDeque<PendingCommand>()
  private var mediaCommandReceiver: BroadcastReceiver? = null
  private var controllerFuture: ListenableFuture<MediaController>? = null
  private var controller: MediaController? = null

  private fun trackToMediaItem(track: Map<String, Any?>): MediaItem {
    // A missing or non-string url throws before anything is queued. The url serves as both the
    // media id and the playback URI.
    val url = track["url"] as? String ?: throw IllegalStateException("Missing track url")
    val title = track["title"] as? String ?: "Unknown title"
    val artist = track["artist"] as? String ?: "Unknown artist"
    // album may be null, which leaves the album title unset.
    val album = track["album"] as? String
    // A blank artworkUrl becomes null, so no artwork URI is set for it.
    val artworkUrl = (track["artworkUrl"] as? String)?.takeIf { it.isNotBlank() }

    val metadataBuilder = MediaMetadata.Builder()
      .setTitle(title)
      .setArtist(artist)
      .setAlbumTitle(album)

    if (!artworkUrl.isNullOrBlank()) {
      metadataBuilder.setArtworkUri(Uri.parse(artworkUrl))
    }

    return MediaItem.Builder()
      .setMediaId(url)
      .setUri(url)
      .setMediaMetadata(metadataBuilder.build())
      .build()
  }

  // Runs the command if the controller is connected; otherwise queues it,
  // dropping any queued track-replacing command when a new one replaces the track.
  // JS calls and the connection's drain share the queue under its lock.
  private fun executeOrQueue(
    replacesTrack: Boolean = false,
    command: (MediaController) -> Unit,
  ) = synchronized(pendingCommands) {
    // controller is read under the lock that the connection listener holds while it assigns and
    // drains. A command therefore either sees the controller or lands in the queue before the
    // drain.
    val mediaController = controller

    if (mediaController != null) {
      runCommand(command, mediaController)
    } else {
      if (replacesTrack) {
        // Only track-replacing entries are removed. Plain commands such as play or seekTo keep
        // their place in the queue.
        pendingCommands.removeAll { it.replacesTrack }
      }

      pendingCommands.addLast(
        PendingCommand(
          replacesTrack = replacesTrack,
          execute = command
        )
      )
    }
  }

  /**
   * Runs on the controller's application thread, the only one that may use it.
   * A failing command is reported as an onPlaybackError event rather than thrown back to the
   * caller.
   */
  private fun runCommand(command: (MediaController) -> Unit, mediaController: MediaController) {
    // The post returns before the command runs, so exceptions can't reach the JS caller. Posts to
    // one looper keep their order, so drained commands run first-in, first-out.
    Handler(mediaController.applicationLooper).post {
      try {
        command(mediaController)
      } catch (error: Exception) {
        reportPlaybackError(error)
      }
    }
  }

  private fun reportPlaybackError(error: Throwable) {
    sendEvent(
      "onPlaybackError",
      mapOf(
        "message" to (error.message ?: error.javaClass.simpleName)
      )
    )
  }

  private fun logQueueState(
    label: String,
    mediaController: MediaController,
  ) {
    // Debug output of the controller's timeline size and its position in it.
    Log.d(
      "LanrenorMedia",
      "[$label] " +
        "timelineWindowCount=${mediaController.currentTimeline.windowCount} " +
        "currentMediaItemIndex=${mediaController.currentMediaItemIndex} " +
        "hasNextMediaItem=${mediaController.hasNextMediaItem()} " +
        "hasPreviousMediaItem=${mediaController.hasPreviousMediaItem()}"
    )
  }

  private fun getTestArtworkData(context: Context): ByteArray {
    val bitmap: Bitmap = BitmapFactory.decodeResource(
      context.resources,
      R.drawable.cover
    ) ?: throw IllegalStateException("Failed to decode R.drawable.cover")

    ByteArrayOutputStream().use { outputStream ->
      try {
        // JPEG at quality 90. A false return is turned into an exception.
        val wrote = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
        if (!wrote) {
          throw IllegalStateException("Failed to compress cover artwork")
        }

        return outputStream.toByteArray()
      } finally {
        // Recycling in finally frees the bitmap's pixels whether compression succeeded or failed.
        bitmap.recycle()
      }
    }
  }

  private fun registerMediaCommandReceiver() {
    val context = appContext.reactContext ?: return
    // Avoids a second registration while a receiver is already held.
    if (mediaCommandReceiver != null) return

    val receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return

        when (intent.action) {
          "expo.modules.audiummedia.MEDIA_COMMAND" -> {
            // A MEDIA_COMMAND broadcast without an action extra is ignored.
            val action = intent.getStringExtra("action") ?: return
            Log.d("LanrenorMedia", "Broadcast receiver got ACTION_MEDIA_COMMAND: action=$action")

            sendEvent(
              "onMediaAction",
              mapOf("action" to action)
            )
          }
          "expo.modules.audiummedia.PLAYBACK_STATE" -> {
            // Missing extras fall back to false and 0, so JS always receives all four fields.
            sendEvent(
              "onPlaybackState",
              mapOf(
                "isPlaying" to intent.getBooleanExtra("isPlaying", false),
                "currentTimeMs" to intent.getLongExtra("currentTimeMs", 0L),
                "durationMs" to intent.getLongExtra("durationMs", 0L),
                "didJustFinish" to intent.getBooleanExtra("didJustFinish", false)
              )
            )
          }
          "expo.modules.audiummedia.PLAYBACK_ERROR" -> {
            // A null message falls back to a fixed text.
            val message = intent.getStringExtra("errorMessage")

            sendEvent(
              "onPlaybackError",
              mapOf(
                "message" to (message ?: "Unknown playback error")
              )
            )
          }
          "expo.modules.audiummedia.MEDIA_ITEM_TRANSITION" -> {
            // A missing index gives -1 and a missing reason gives 0. mediaId and title may be
            // null.
            sendEvent(
              "onMediaItemTransition",
              mapOf(
                "index" to intent.getIntExtra("index", -1),
                "mediaId" to intent.getStringExtra("mediaId"),
                "title" to intent.getStringExtra("title"),
                "reason" to intent.getIntExtra("reason", 0)
              )
            )
          }
        }
      }
    }

    mediaCommandReceiver = receiver

    val filter = IntentFilter("expo.modules.audiummedia.MEDIA_COMMAND").apply {
      addAction("expo.modules.audiummedia.PLAYBACK_STATE")
      addAction("expo.modules.audiummedia.PLAYBACK_ERROR")
      addAction("expo.modules.audiummedia.MEDIA_ITEM_TRANSITION")
    }

    ContextCompat.registerReceiver(
      context,
      receiver,
      filter,
      ContextCompat.RECEIVER_NOT_EXPORTED
    )
  }

  private fun initializeController() {
    val context = appContext.reactContext ?: return

    val sessionToken = SessionToken(
      context,
      ComponentName(context, LanrenorMediaService::class.java)
    )

    // Connects asynchronously to the session that LanrenorMediaService exposes. Commands issued
    // meanwhile are queued.
    val future = MediaController.Builder(context, sessionToken).buildAsync()
    controllerFuture = future

    future.addListener(
      {
        // Holding the lock makes any concurrent executeOrQueue wait until the controller is set
        // and the backlog has been posted in its original order.
        synchronized(pendingCommands) {
          try {
            val mediaController = future.get()
            controller = mediaController

            while (pendingCommands.isNotEmpty()) {
              val pendingCommand = pendingCommands.removeFirst()
              runCommand(pendingCommand.execute, mediaController)
            }
          } catch (error: Exception) {
            // If the connection fails, queued commands are discarded and controller stays null, so
            // later commands are queued again.
            pendingCommands.clear()
            reportPlaybackError(error)
          }
        }
      },
      ContextCompat.getMainExecutor(context)
    )
  }
}
