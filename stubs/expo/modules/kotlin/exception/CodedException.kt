// Stand-in for the Expo host's CodedException (expo-modules-core), which cannot be built here: an
// exception that carries a code of its own for the JavaScript side.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
