// Stand-in for Expo's module API: Expo needs a device's JavaScript engine and native libraries, so
// this holds only the members the app calls.
package expo.modules.kotlin.modules

abstract class Module {
  abstract fun definition(): ModuleDefinition
}

/** Keeps the module's name and each function by name; a throw in a body is the rejection. */
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  private val functions = HashMap<String, (List<Any?>) -> Any?>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) {
    functions[name] = { body(it[0] as P0) }
  }

  fun call(name: String, vararg args: Any?) = functions.getValue(name)(args.toList())
}
