// Stand-in for the Expo host's Module and its ModuleDefinition builder (expo-modules-core), which
// cannot be built here: only what this project's modules call, run by expo.modules.kotlin.ModuleHost.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext
  var eventListener: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  abstract fun definition(): ModuleDefinitionData

  /**
   * This stub hands the event straight to the listener that ModuleHost sets, unlike Expo, whose
   * sendEvent emits it to JavaScript.
   */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) = eventListener(name, body)
}

/** A function that JavaScript calls by name; a last parameter of type Promise is settled by the body. */
class ModuleFunction(val takesPromise: Boolean, val call: (List<Any?>) -> Any?)

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

class ModuleDefinitionData {
  var name = ""
  var onCreate: () -> Unit = {}
  var onDestroy: () -> Unit = {}
  val functions = mutableMapOf<String, ModuleFunction>()

  fun Name(name: String) { this.name = name }
  /**
   * This stub ignores the event names, unlike Expo, which declares them to JavaScript.
   */
  fun Events(vararg names: String) = Unit
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  fun Function(name: String, body: () -> Any?) = register(name, null) { body() }

  inline fun <reified A> AsyncFunction(name: String, crossinline body: (A) -> Any?) =
    register(name, typeOf<A>()) { body(it[0] as A) }

  inline fun <reified A, reified B> AsyncFunction(name: String, crossinline body: (A, B) -> Any?) =
    register(name, typeOf<B>()) { body(it[0] as A, it[1] as B) }

  inline fun <reified A, reified B, reified C> AsyncFunction(name: String, crossinline body: (A, B, C) -> Any?) =
    register(name, typeOf<C>()) { body(it[0] as A, it[1] as B, it[2] as C) }

  inline fun <reified A, reified B, reified C, reified D> AsyncFunction(
    name: String, crossinline body: (A, B, C, D) -> Any?
  ) = register(name, typeOf<D>()) { body(it[0] as A, it[1] as B, it[2] as C, it[3] as D) }

  inline fun <reified A, reified B, reified C, reified D, reified E> AsyncFunction(
    name: String, crossinline body: (A, B, C, D, E) -> Any?
  ) = register(name, typeOf<E>()) { body(it[0] as A, it[1] as B, it[2] as C, it[3] as D, it[4] as E) }

  fun register(name: String, lastParameter: KType?, call: (List<Any?>) -> Any?) {
    functions[name] = ModuleFunction(lastParameter?.classifier == Promise::class, call)
  }
}
