/*
 * Exposes home-screen pinned shortcuts to JavaScript as an Expo module named HomeShortcut. Both
 * pin and update build a shortcut whose intent opens a deep link inside this app. The icon comes
 * from a URL when one loads, otherwise from the app's launcher icon. When pin asks the launcher to
 * pin, it passes a broadcast PendingIntent. The receiver registered in OnCreate turns that
 * broadcast into an onPinned event carrying the shortcut id, until OnDestroy unregisters it.
 */
package app.homeshortcut

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class HomeShortcutModule : Module() {
  private var pinnedReceiver: BroadcastReceiver? = null

  private fun getReactContext(): Context {
    val ctx = appContext.reactContext
    if (ctx != null) return ctx
    throw IllegalStateException("no react context")
  }

  private fun buildPinnedActionName(ctx: Context): String =
    "${ctx.packageName}.HOME_SHORTCUT_PINNED"

  private fun buildShortcutInfo(
    ctx: Context,
    id: String,
    title: String,
    deepLinkUrl: String,
    iconUrl: String?
  ): ShortcutInfoCompat {
    // A blank title falls back to a fixed label. A 30-character title keeps its first 24
    // characters as the short label and all 30 as the long label.
    val safeTitle = if (title.isBlank()) "Acme App" else title

    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkUrl)).apply {
      // Restricting the intent to this package keeps the deep link from resolving to another app.
      `package` = ctx.packageName
    }

    val icon: IconCompat = if (iconUrl != null) {
      // downloadIcon blocks the calling thread on the network. When it returns null, the launcher
      // icon is used instead.
      val bmp = downloadIcon(iconUrl)
      if (bmp != null) IconCompat.createWithAdaptiveBitmap(bmp)
      else IconCompat.createWithResource(ctx, ctx.applicationInfo.icon)
    } else {
      IconCompat.createWithResource(ctx, ctx.applicationInfo.icon)
    }

    return ShortcutInfoCompat.Builder(ctx, id)
      .setShortLabel(safeTitle.take(24))
      .setLongLabel(safeTitle.take(40))
      .setIcon(icon)
      .setIntent(intent)
      .build()
  }

  private fun hasPinnedShortcut(ctx: Context, id: String): Boolean {
    try {
      // Any exception from this query is swallowed, so the result is false rather than an error.
      val pinned = ShortcutManagerCompat.getShortcuts(ctx, ShortcutManagerCompat.FLAG_MATCH_PINNED)
      for (e in pinned) {
        if (e.id == id) return true
      }
    } catch (_: Exception) {}
    return false
  }

  private fun registerPinnedReceiver() {
    val ctx = appContext.reactContext ?: return
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("id") ?: return
        this@HomeShortcutModule.sendEvent("onPinned", mapOf("id" to id))
      }
    }
    // The receiver is not exported. It gets the PendingIntent broadcast created in pin, which is
    // sent under this app's identity, but not broadcasts from other apps.
    val filter = IntentFilter(buildPinnedActionName(ctx))
    ContextCompat.registerReceiver(ctx, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    pinnedReceiver = receiver
  }

  private fun unregisterPinnedReceiver() {
    pinnedReceiver?.let {
      // The field is cleared before unregistering, so a second call does nothing. An exception
      // from unregistering is ignored.
      pinnedReceiver = null
      try {
        appContext.reactContext?.unregisterReceiver(it)
      } catch (_: Exception) {}
    }
  }

  override fun definition() = ModuleDefinition {
    Name("HomeShortcut")

    Events("onPinned")

    OnCreate { registerPinnedReceiver() }

    OnDestroy { unregisterPinnedReceiver() }

    Function("isSupported") {
      val ctx = getReactContext()
      ShortcutManagerCompat.isRequestPinShortcutSupported(ctx)
    }

    AsyncFunction("isPinned") { id: String ->
      hasPinnedShortcut(getReactContext(), id)
    }

    AsyncFunction("pin") { id: String, title: String, deepLinkUrl: String, iconUrl: String? ->
      val ctx = getReactContext()
      // The caller gets one of three strings: "unsupported", "requested" or "failed".
      if (!ShortcutManagerCompat.isRequestPinShortcutSupported(ctx)) return@AsyncFunction "unsupported"

      val info = buildShortcutInfo(ctx, id, title, deepLinkUrl, iconUrl)

      val callbackIntent = Intent(buildPinnedActionName(ctx)).apply {
        `package` = ctx.packageName
        putExtra("id", id)
      }
      val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      // The id's hash serves as the request code, giving each id its own PendingIntent.
      // FLAG_UPDATE_CURRENT refreshes the extras when the same id is pinned again.
      val pendingIntent = PendingIntent.getBroadcast(
        ctx, id.hashCode(), callbackIntent, flags
      )

      val ok = ShortcutManagerCompat.requestPinShortcut(ctx, info, pendingIntent.intentSender)
      // "requested" means the launcher accepted the request, not that the user pinned it.
      // Confirmation arrives later through onPinned.
      if (ok) "requested" else "failed"
    }

    AsyncFunction("update") { id: String, title: String, deepLinkUrl: String, iconUrl: String? ->
      val ctx = getReactContext()
      // Only a currently pinned shortcut is updated. Otherwise false is returned and nothing
      // changes.
      if (!hasPinnedShortcut(ctx, id)) return@AsyncFunction false
      val info = buildShortcutInfo(ctx, id, title, deepLinkUrl, iconUrl)
      // The boolean from updateShortcuts becomes the function's result.
      ShortcutManagerCompat.updateShortcuts(ctx, listOf(info))
    }
  }

  private fun downloadIcon(url: String): Bitmap? {
    var conn: java.net.HttpURLConnection? = null
    try {
      conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
        connectTimeout = 8000
        readTimeout = 8000
        instanceFollowRedirects = true
      }
      // Redirects are followed first, and any non-2xx final status yields null.
      if (conn.responseCode !in 200..299) return null

      val bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) } ?: return null
      // Center-crop to a square
      val size = minOf(bmp.width, bmp.height)
      // A 1000x800 image becomes an 800x800 square at offset (100, 0). Because 800 exceeds 432, it
      // is then scaled to 432x432.
      val cropped = if (bmp.width != bmp.height) {
        Bitmap.createBitmap(bmp, (bmp.width - size) / 2, (bmp.height - size) / 2, size, size)
      } else bmp
      // Cap icon size at 432px
      return if (size > 432) Bitmap.createScaledBitmap(cropped, 432, 432, true) else cropped
    } catch (_: Exception) {
      return null
    } finally {
      // The connection is disconnected on every path, including early returns.
      conn?.disconnect()
    }
  }
}
