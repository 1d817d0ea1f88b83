package example

import android.os.Looper
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import java.io.File
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

/**
 * Does the Expo host's part on Robolectric's Android: creates each module that
 * expo-module.config.json lists, then runs the calls read from standard input, one a line, such as
 * `GameOffline.keys []`, printing each result, rejection and event.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val context = RuntimeEnvironment.getApplication()
    // As on a device: data that is no image decodes to null, not to Robolectric's placeholder bitmap.
    ShadowBitmapFactory.setAllowInvalidImageData(false)
    val classes = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    val hosts = (0 until classes.length()).map { i ->
      val module = Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance() as Module
      lateinit var host: ModuleHost
      host = ModuleHost(module, context) { event, body -> println("${host.name}.$event $body") }
      host
    }.associateBy { it.name }

    System.`in`.bufferedReader().forEachLine { input ->
      val line = input.trim()
      if (line.isEmpty()) return@forEachLine
      val call = line.substringBefore(' ')
      val json = JSONArray(line.substringAfter(' ', "[]"))
      val args = Array(json.length()) { json.opt(it).takeIf { v -> v != JSONObject.NULL } }
      val host = hosts[call.substringBefore('.')]
      println(
        if (host == null) "$call !! no such module"
        else try {
          "$call -> ${host.call(call.substringAfter('.'), *args).await()}"
        } catch (e: CodedException) {
          "$call !! ${e.code} ${e.message}"
        }
      )
      shadowOf(Looper.getMainLooper()).idle()
    }
    hosts.values.forEach { it.destroy() }
  }
}

fun main() {
  val result = JUnitCore.runClasses(ExampleHost::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}
