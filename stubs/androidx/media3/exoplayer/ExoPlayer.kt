// Stand-in for media3's ExoPlayer. A player is a renderer, so this one decodes and plays no sound:
// it keeps the playlist, the current item and position, play-when-ready and the playback state as
// media3's rules have them, and tells its listeners of each change. It knows no duration, and its
// changes are made on its application thread alone.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import java.io.File
import java.io.FileNotFoundException

class ExoPlayer private constructor() : Player {
  class Builder(context: Context) {
    fun build() = ExoPlayer()
  }

  private val mediaItems = mutableListOf<MediaItem>()
  private val listeners = mutableListOf<Player.Listener>()
  private val handler = Handler(Looper.getMainLooper())
  private var positionMs = 0L

  override val applicationLooper: Looper = Looper.getMainLooper()
  override var currentMediaItemIndex = 0
    private set
  override var playbackState = Player.STATE_IDLE
    private set
  override var playWhenReady = false
    private set
  override val currentMediaItem get() = mediaItems.getOrNull(currentMediaItemIndex)
  override val currentTimeline get() = Timeline(mediaItems.size)
  override val currentPosition get() = positionMs
  override val duration get() = C.TIME_UNSET
  override val isPlaying get() = playWhenReady && playbackState == Player.STATE_READY

  override fun setMediaItem(mediaItem: MediaItem) = setMediaItems(listOf(mediaItem), 0, 0L)

  override fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) {
    if (startIndex < 0 || (mediaItems.isNotEmpty() && startIndex >= mediaItems.size)) {
      throw IndexOutOfBoundsException("Start index $startIndex is out of range for ${mediaItems.size} items")
    }
    update {
      this.mediaItems.clear()
      this.mediaItems += mediaItems
      currentMediaItemIndex = startIndex
      positionMs = startPositionMs
      if (playbackState != Player.STATE_IDLE) playbackState = bufferingOrEnded()
    }
  }

  override fun addMediaItems(mediaItems: List<MediaItem>) = update {
    this.mediaItems += mediaItems
  }

  override fun replaceMediaItem(index: Int, mediaItem: MediaItem) {
    mediaItems[index] = mediaItem
  }

  override fun hasNextMediaItem() = currentMediaItemIndex < mediaItems.size - 1
  override fun hasPreviousMediaItem() = currentMediaItemIndex > 0

  override fun prepare() = update {
    if (playbackState == Player.STATE_IDLE) playbackState = bufferingOrEnded()
  }

  override fun play() = update { playWhenReady = true }
  override fun pause() = update { playWhenReady = false }
  override fun stop() = update { playbackState = Player.STATE_IDLE }

  override fun seekTo(positionMs: Long) {
    this.positionMs = positionMs.coerceAtLeast(0L)
  }

  override fun addListener(listener: Player.Listener) {
    listeners += listener
  }

  override fun release() {
    listeners.clear()
    playbackState = Player.STATE_IDLE
  }

  // A new current item buffers until the main looper runs on; then it is ready, or fails to load.
  private fun bufferingOrEnded(): Int {
    if (mediaItems.isEmpty()) return Player.STATE_ENDED
    handler.post { update { if (playbackState == Player.STATE_BUFFERING) playbackState = Player.STATE_READY } }
    return Player.STATE_BUFFERING
  }

  // Runs a change, fails a current file that can't be read, and tells the listeners of what changed.
  private fun update(change: () -> Unit) {
    check(Looper.myLooper() == applicationLooper) { "Player used off its application thread" }
    val oldItem = currentMediaItem
    val oldState = playbackState
    val wasPlaying = isPlaying
    change()
    val uri = currentMediaItem?.localConfiguration?.uri
    val error = if (playbackState == Player.STATE_READY && uri?.scheme == "file" && !File(uri.path.orEmpty()).canRead()) {
      playbackState = Player.STATE_IDLE
      PlaybackException("Source error: cannot read $uri", FileNotFoundException(uri.path))
    } else {
      null
    }
    val notify = { event: (Player.Listener) -> Unit -> listeners.toList().forEach(event) }
    if (currentMediaItem !== oldItem) {
      notify { it.onMediaItemTransition(currentMediaItem, Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) }
    }
    if (playbackState != oldState) notify { it.onPlaybackStateChanged(playbackState) }
    if (isPlaying != wasPlaying) notify { it.onIsPlayingChanged(isPlaying) }
    error?.let { notify { listener -> listener.onPlayerError(it) } }
  }
}
