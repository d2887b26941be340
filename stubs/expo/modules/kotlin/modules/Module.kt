// Stand-in for the Expo modules runtime's Module and its ModuleDefinition DSL: what a host needs to
// start and stop a module and to call its functions by name with JS values (numbers as Double,
// objects as Map, arrays as List).
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.eventListener(name, body)
}

class ModuleDefinitionData(
  val name: String,
  val onCreate: () -> Unit,
  val onDestroy: () -> Unit,
  val functions: Map<String, (List<Any?>) -> Any?>,
) {
  fun call(name: String, vararg args: Any?) = functions.getValue(name)(args.toList())
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  // JS learns the module's event names from this; the host here receives every event sent.
  fun Events(vararg names: String) {
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <A, R> Function(name: String, body: (A) -> R) {
    functions[name] = { body(it[0] as A) }
  }

  fun <A, B, R> Function(name: String, body: (A, B) -> R) {
    functions[name] = { body(it[0] as A, it[1] as B) }
  }

  fun <A, B, C, R> Function(name: String, body: (A, B, C) -> R) {
    functions[name] = { body(it[0] as A, it[1] as B, it[2] as C) }
  }

  fun build() = ModuleDefinitionData(name, onCreate, onDestroy, functions)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
