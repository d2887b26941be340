// Stand-in for the Expo modules runtime's AppContext: the Android context that the host hands the
// module, and where the module's events go (to JS in the app; to the host's listener here).
package expo.modules.kotlin

import android.content.Context

class AppContext(
  val reactContext: Context?,
  val eventListener: (name: String, body: Map<String, Any?>?) -> Unit,
)
