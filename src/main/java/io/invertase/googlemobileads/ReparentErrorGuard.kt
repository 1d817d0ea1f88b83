package io.invertase.googlemobileads

import android.util.Log

/**
 * Runs a native ad bind action and tolerates re-parent failures.
 *
 * A bind may throw an [IllegalStateException] when a view it wires up already has a parent
 * or cannot be re-parented. This guard catches that specific failure class and skips the bind.
 *
 * Any other [IllegalStateException] is rethrown untouched.
 */
internal object ReparentErrorGuard {
  /**
   * Returns true if the error message, lowercased, mentions "already has a parent",
   * "re-parent" or "reparent".
   */
  internal fun isReparentError(error: IllegalStateException): Boolean {
    // A null message cannot be matched, so it counts as a non-reparent error and bindSafely
    // rethrows it.
    val message = error.message?.lowercase() ?: return false
    return message.contains("already has a parent") ||
      message.contains("re-parent") ||
      message.contains("reparent")
  }

  /**
   * Run [bind]. If [bind] throws an [IllegalStateException] that is a re-parent error, swallow
   * it with a warning log and return false; any other [IllegalStateException] is rethrown
   * untouched. Returns true if [bind] completed normally.
   */
  internal fun bindSafely(bind: () -> Unit): Boolean =
    try {
      bind()
      true
    } catch (error: IllegalStateException) {
      // Only IllegalStateException reaches this check; other exception types from bind() propagate
      // without being caught or logged.
      if (isReparentError(error)) {
        Log.w("RNGoogleMobileAds", "Native ad bind skipped after IllegalStateException: ${error.message}")
        false
      } else {
        throw error
      }
    }
}
