package app.offline

import expo.modules.kotlin.exception.CodedException

/**
 * A URL, key or relative path that the offline store does not accept.
 */
class InvalidOfflineKeyException(value: String) :
  CodedException("ERR_INVALID_OFFLINE_KEY", "Invalid offline key or path: $value", null)
