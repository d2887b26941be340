// Stand-in for androidx.media3.session: a session around a player, the service that hands it out
// through a local binder, and a controller that binds to that service and acts on the session's
// player. Sessions stay in this process; media3's system and cross-process parts are left out.
package androidx.media3.session

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import androidx.media3.common.Player
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.Future

class SessionToken(context: Context, val componentName: ComponentName)

class MediaSession private constructor(val player: Player) {
  class Builder(context: Context, private val player: Player) {
    fun build() = MediaSession(player)
  }

  class ControllerInfo(val packageName: String)

  // The session holds nothing beyond its player, which its owner releases.
  fun release() {
  }
}

abstract class MediaSessionService : Service() {
  abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?

  inner class SessionBinder : Binder() {
    fun getSession(controllerInfo: MediaSession.ControllerInfo) = onGetSession(controllerInfo)
  }

  override fun onBind(intent: Intent?): IBinder? = SessionBinder()

  companion object {
    const val SERVICE_INTERFACE = "androidx.media3.session.MediaSessionService"
  }
}

class MediaController private constructor(
  player: Player,
  private val context: Context,
  private var connection: ServiceConnection?,
) : Player by player {
  override fun release() {
    connection?.let(context::unbindService)
    connection = null
  }

  class Builder(private val context: Context, private val token: SessionToken) {
    fun buildAsync(): ListenableFuture<MediaController> {
      val future = SettableFuture.create<MediaController>()
      val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
          val session = (service as? MediaSessionService.SessionBinder)
            ?.getSession(MediaSession.ControllerInfo(context.packageName))
          if (session == null) {
            context.unbindService(this)
            future.setException(SecurityException("Session rejected the connection request"))
          } else if (!future.set(MediaController(session.player, context, this))) {
            context.unbindService(this)
          }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
      }
      val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(token.componentName)
      if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
        future.setException(IllegalStateException("Cannot bind to ${token.componentName}"))
      }
      return future
    }
  }

  companion object {
    // Cancels a pending connection, or releases the controller that it made.
    @JvmStatic
    fun releaseFuture(controllerFuture: Future<out MediaController>) {
      if (!controllerFuture.cancel(true)) {
        runCatching { controllerFuture.get() }.getOrNull()?.release()
      }
    }
  }
}
