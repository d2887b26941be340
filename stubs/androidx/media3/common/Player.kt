// Stand-in for androidx.media3.common: the items, metadata and Player interface that the module
// and its service use, with media3's names and constants.
package androidx.media3.common

import android.net.Uri
import android.os.Looper

object C {
  const val TIME_UNSET = Long.MIN_VALUE + 1
}

/**
 * As a data class, this compares artworkData by reference, whereas media3's MediaMetadata compares
 * the bytes.
 */
data class MediaMetadata(
  val title: CharSequence? = null,
  val artist: CharSequence? = null,
  val albumTitle: CharSequence? = null,
  val artworkUri: Uri? = null,
  val artworkData: ByteArray? = null,
  val artworkDataType: Int? = null,
) {
  fun buildUpon() = Builder(this)

  class Builder(private var metadata: MediaMetadata = MediaMetadata()) {
    fun setTitle(title: CharSequence?) = apply { metadata = metadata.copy(title = title) }
    fun setArtist(artist: CharSequence?) = apply { metadata = metadata.copy(artist = artist) }
    fun setAlbumTitle(albumTitle: CharSequence?) = apply { metadata = metadata.copy(albumTitle = albumTitle) }
    fun setArtworkUri(artworkUri: Uri?) = apply { metadata = metadata.copy(artworkUri = artworkUri) }
    fun setArtworkData(artworkData: ByteArray?, artworkDataType: Int?) =
      apply { metadata = metadata.copy(artworkData = artworkData, artworkDataType = artworkDataType) }
    fun build() = metadata
  }

  companion object {
    const val PICTURE_TYPE_FRONT_COVER = 3
  }
}

data class MediaItem(
  val mediaId: String = "",
  val localConfiguration: LocalConfiguration? = null,
  val mediaMetadata: MediaMetadata = MediaMetadata(),
) {
  data class LocalConfiguration(val uri: Uri)

  fun buildUpon() = Builder(this)

  class Builder(private var item: MediaItem = MediaItem()) {
    fun setMediaId(mediaId: String) = apply { item = item.copy(mediaId = mediaId) }
    fun setUri(uri: String) = apply { item = item.copy(localConfiguration = LocalConfiguration(Uri.parse(uri))) }
    fun setMediaMetadata(mediaMetadata: MediaMetadata) = apply { item = item.copy(mediaMetadata = mediaMetadata) }
    fun build() = item
  }
}

class Timeline(val windowCount: Int)

/**
 * Unlike media3's PlaybackException, this one takes no error code and has no errorCode.
 */
class PlaybackException(message: String, cause: Throwable?) : Exception(message, cause)

/**
 * Declares only the members the module and service use; media3's Player has many more.
 */
interface Player {
  val applicationLooper: Looper
  val currentMediaItem: MediaItem?
  val currentMediaItemIndex: Int
  val currentTimeline: Timeline
  val currentPosition: Long
  val duration: Long
  val playbackState: Int
  val playWhenReady: Boolean
  val isPlaying: Boolean

  fun setMediaItem(mediaItem: MediaItem)
  fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long)
  fun addMediaItems(mediaItems: List<MediaItem>)
  fun replaceMediaItem(index: Int, mediaItem: MediaItem)
  fun hasNextMediaItem(): Boolean
  fun hasPreviousMediaItem(): Boolean
  fun prepare()
  fun play()
  fun pause()
  fun stop()
  fun seekTo(positionMs: Long)
  fun addListener(listener: Listener)
  fun release()

  interface Listener {
    fun onIsPlayingChanged(isPlaying: Boolean) {}
    fun onPlaybackStateChanged(playbackState: Int) {}
    fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
    fun onPlayerError(error: PlaybackException) {}
  }

  companion object {
    const val STATE_IDLE = 1
    const val STATE_BUFFERING = 2
    const val STATE_READY = 3
    const val STATE_ENDED = 4
    const val MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3
  }
}
