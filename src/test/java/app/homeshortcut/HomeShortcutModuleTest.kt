package app.homeshortcut

import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Icon
import android.os.Looper
import expo.modules.kotlin.ModuleHost
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import testing.Loopback

@RunWith(RobolectricTestRunner::class)
class HomeShortcutModuleTest {
  private val context = RuntimeEnvironment.getApplication()
  private val events = mutableListOf<String>()
  private val host = ModuleHost(HomeShortcutModule(), context) { name, body -> events += "$name $body" }
  private val server = Loopback()
  private val shortcuts = context.getSystemService(ShortcutManager::class.java)!!

  @After
  fun close() = server.close()

  private fun call(function: String, vararg args: Any?) = host.call(function, *args).await()

  private fun pinned(id: String): ShortcutInfo = shortcuts.pinnedShortcuts.single { it.id == id }

  private fun icon(id: String): Icon = pinned(id).icon!!

  private fun png(width: Int, height: Int): ByteArray {
    // Blue in the centred square, red beside it, so a crop off the centre shows red at an edge.
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    for (x in 0 until width) for (y in 0 until height) {
      // A pixel is red when x lies left of (width − height) / 2 or at or beyond (width + height) /
      // 2; for 600 × 400 that is x < 100 or x ≥ 500, leaving the blue square at x 100 to 499.
      bmp.setPixel(x, y, if (2 * x < width - height || 2 * x >= width + height) Color.RED else Color.BLUE)
    }
    return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
  }

  @Test
  fun pinsAShortcutThatOpensTheDeepLinkInThisAppAndSendsOnPinned() {
    assertEquals(true, call("isSupported"))
    assertEquals("requested", call("pin", "s1", "Level 1", "acme://level/1", null))
    // The onPinned event arrives through the main looper, so it shows up only after the looper
    // runs its queued work.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("onPinned {id=s1}"), events)
    assertEquals(true, call("isPinned", "s1"))
    assertEquals(false, call("isPinned", "s2"))
    val intent = pinned("s1").intent!!
    assertEquals("Level 1", pinned("s1").shortLabel)
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("acme://level/1", intent.dataString)
    // The intent is bound to one package, so the deep link opens in that app and not in any app
    // that claims the scheme.
    assertEquals("com.acme.app", intent.`package`)
  }

  @Test
  fun labelsAreCutAndABlankTitleBecomesTheAppName() {
    call("pin", "long", "x".repeat(50), "acme://a", null)
    // A 50-character title is cut to 24 characters for the short label and to 40 for the long one.
    assertEquals("x".repeat(24), pinned("long").shortLabel)
    assertEquals("x".repeat(40), pinned("long").longLabel)
    call("pin", "blank", "  ", "acme://b", null)
    // A title of only spaces falls back to the app's label.
    assertEquals("Acme App", pinned("blank").shortLabel)
  }

  @Test
  fun iconIsCentreCroppedAndCappedAt432() {
    server.serve("/wide.png", 200, "image/png", png(600, 400))
    server.serve("/big.png", 200, "image/png", png(1000, 500))
    call("pin", "wide", "Wide", "acme://w", "${server.base}/wide.png")
    call("pin", "big", "Big", "acme://b", "${server.base}/big.png")
    assertEquals(Icon.TYPE_ADAPTIVE_BITMAP, icon("wide").type)
    val wide = icon("wide").bitmap!!
    assertEquals(listOf(400, 400), listOf(wide.width, wide.height))
    // Both edge columns of the 400 × 400 result are blue, so the crop took x 100 to 499 of the
    // 600-wide image; an off-centre crop would show red at one edge.
    assertEquals(listOf(Color.BLUE, Color.BLUE), listOf(wide.getPixel(0, 200), wide.getPixel(399, 200)))
    val big = icon("big").bitmap!!
    // A 1000 × 500 image crops to 500 × 500 and is then scaled down to the 432 cap.
    assertEquals(listOf(432, 432), listOf(big.width, big.height))
  }

  @Test
  fun iconFallsBackToTheAppIcon() {
    // As on a device: data that is no image decodes to null, not to Robolectric's placeholder bitmap.
    ShadowBitmapFactory.setAllowInvalidImageData(false)
    server.serve("/missing.png", 404, "image/png", png(10, 10))
    server.serve("/text", 200, "text/plain", "not an image".toByteArray())
    // The fallback cases are no URL, an HTTP 404, a body that is not an image, and text that is
    // not a URL.
    for (url in listOf(null, "${server.base}/missing.png", "${server.base}/text", "no url")) {
      call("pin", "s", "Title", "acme://s", url)
      // The URL serves as the assertion message, so a failure names its case.
      assertEquals(url, Icon.TYPE_RESOURCE, icon("s").type)
      assertEquals(url, context.applicationInfo.icon, icon("s").resId)
    }
    // The app has a real icon, so the resId checks above cannot pass on zero alone.
    assertTrue(context.applicationInfo.icon != 0)
  }

  @Test
  fun unsupportedLauncher() {
    shadowOf(shortcuts).setIsRequestPinShortcutSupported(false)
    assertEquals(false, call("isSupported"))
    assertEquals("unsupported", call("pin", "s1", "Title", "acme://s", null))
    assertTrue(shortcuts.pinnedShortcuts.isEmpty())
  }

  @Test
  fun updateRewritesAPinnedShortcutAndRefusesOthersBeforeDownloading() {
    server.serve("/icon.png", 200, "image/png", png(8, 8))
    call("pin", "s1", "Old", "acme://old", null)
    assertEquals(false, call("update", "s2", "New", "acme://new", "${server.base}/icon.png"))
    // No request reached the server, so the unpinned id was refused before its icon was fetched.
    assertEquals(0, server.hits)
    assertEquals(true, call("update", "s1", "New", "acme://new", "${server.base}/icon.png"))
    val info = shortcuts.getShortcuts(ShortcutManager.FLAG_MATCH_PINNED or ShortcutManager.FLAG_MATCH_DYNAMIC).single { it.id == "s1" }
    assertEquals("New", info.shortLabel)
    assertEquals("acme://new", info.intent!!.dataString)
  }

  @Test
  fun pinBroadcastWithoutIdAndBroadcastsAfterDestroyAreIgnored() {
    val action = "com.acme.app.HOME_SHORTCUT_PINNED"
    context.sendBroadcast(Intent(action).setPackage(context.packageName))
    shadowOf(Looper.getMainLooper()).idle()
    // A broadcast without an id extra sends no onPinned event.
    assertEquals(emptyList<String>(), events)
    host.destroy()
    context.sendBroadcast(Intent(action).setPackage(context.packageName).putExtra("id", "s1"))
    shadowOf(Looper.getMainLooper()).idle()
    // After destroy, even a broadcast that carries an id sends nothing.
    assertEquals(emptyList<String>(), events)
  }
}
