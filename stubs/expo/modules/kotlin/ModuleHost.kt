// Stand-in for the Expo host (expo-modules-core), which runs inside a React Native app and cannot be
// built here: the AppContext and Promise that modules see, and the host's part that creates a module,
// runs its OnCreate and OnDestroy, calls its functions by name and hands its events on.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class AppContext(val reactContext: Context?)

class Promise {
  private val settled = CountDownLatch(1)
  private var value: Any? = null
  private var error: CodedException? = null

  fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  fun reject(error: CodedException) {
    this.error = error
    settled.countDown()
  }

  fun reject(code: String, message: String?, cause: Throwable?) = reject(CodedException(code, message, cause))

  /** Waits for the promise to settle: returns its value, or throws its rejection. */
  fun await(): Any? {
    check(settled.await(2, TimeUnit.MINUTES)) { "promise not settled" }
    error?.let { throw it }
    return value
  }
}

class ModuleHost(module: Module, context: Context, onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> }) {
  private val definition = module.definition()
  val name = definition.name

  init {
    module.appContext = AppContext(context)
    module.eventListener = onEvent
    definition.onCreate()
  }

  /** Calls a function with JavaScript's arguments; a function that takes a Promise gets it last. */
  fun call(function: String, vararg args: Any?): Promise {
    val promise = Promise()
    try {
      val fn = definition.functions[function] ?: throw IllegalArgumentException("no function $name.$function")
      val result = fn.call(if (fn.takesPromise) args.toList() + promise else args.toList())
      if (!fn.takesPromise) promise.resolve(result)
    } catch (e: Throwable) {
      promise.reject(e as? CodedException ?: CodedException("ERR_UNEXPECTED", e.message ?: e.toString(), e))
    }
    return promise
  }

  fun destroy() = definition.onDestroy()
}
