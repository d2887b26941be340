/*
 * Builds one ExoPlayer when the service is created and wraps it in a MediaSession, which
 * onGetSession hands to every controller. A listener turns the player's changes into three
 * broadcast actions: playback state, item transition and error. These broadcasts are limited to
 * this app's package. onDestroy releases the player, then the session, and clears the field, so
 * later onGetSession calls return null.
 */
package expo.modules.audiummedia

import android.content.Intent
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

// Owns the player and its session; the player's changes reach LanrenorMediaModule's receiver as
// in-app broadcasts.
class LanrenorMediaService : MediaSessionService() {
  /**
   * Null before onCreate and after onDestroy.
   */
  private var mediaSession: MediaSession? = null

  override fun onCreate() {
    super.onCreate()
    val player = ExoPlayer.Builder(this).build()

    player.addListener(object : Player.Listener {
      // Changes to isPlaying always report didJustFinish as false, even when playback has just
      // ended.
      override fun onIsPlayingChanged(isPlaying: Boolean) = sendPlaybackState(player, didJustFinish = false)

      // didJustFinish is true only for the change into STATE_ENDED.
      override fun onPlaybackStateChanged(playbackState: Int) =
        sendPlaybackState(player, didJustFinish = playbackState == Player.STATE_ENDED)

      override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) =
        broadcast("expo.modules.audiummedia.MEDIA_ITEM_TRANSITION") {
          putExtra("index", player.currentMediaItemIndex)
          // mediaId and title go out as null extras when there is no current item.
          putExtra("mediaId", mediaItem?.mediaId)
          putExtra("title", mediaItem?.mediaMetadata?.title?.toString())
          putExtra("reason", reason)
        }

      override fun onPlayerError(error: PlaybackException) =
        broadcast("expo.modules.audiummedia.PLAYBACK_ERROR") { putExtra("errorMessage", error.message) }
    })

    mediaSession = MediaSession.Builder(this, player).build()
  }

  override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = mediaSession

  override fun onDestroy() {
    // run gives access to the session's player, which is released before the session itself.
    mediaSession?.run {
      player.release()
      release()
    }
    mediaSession = null
    super.onDestroy()
  }

  private fun sendPlaybackState(player: Player, didJustFinish: Boolean) =
    broadcast("expo.modules.audiummedia.PLAYBACK_STATE") {
      putExtra("isPlaying", player.isPlaying)
      putExtra("currentTimeMs", player.currentPosition)
      // An unknown duration (TIME_UNSET) is sent as 0, so receivers never see that sentinel value.
      putExtra("durationMs", player.duration.takeIf { it != C.TIME_UNSET } ?: 0L)
      putExtra("didJustFinish", didJustFinish)
    }

  private fun broadcast(action: String, extras: Intent.() -> Unit) =
    sendBroadcast(Intent(action).setPackage(packageName).apply(extras))
}
