package app.offline

import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs
import testing.Loopback

@RunWith(RobolectricTestRunner::class)
class OfflineGameModuleTest {
  private val context = RuntimeEnvironment.getApplication()
  private val host = ModuleHost(OfflineGameModule(), context)
  private val server = Loopback()
  private val root = File(context.noBackupFilesDir, "mpgame-offline")
  private val key = "o-level1.glb"

  @After
  fun close() = server.close()

  private fun call(function: String, vararg args: Any?) = host.call(function, *args).await()

  /** The code the call rejects with, or null when it resolves. */
  private fun rejection(function: String, vararg args: Any?): String? =
    try {
      call(function, *args)
      null
    } catch (e: CodedException) {
      e.code
    }

  private fun glb(jsonLength: Int, json: String): ByteArray {
    // Writes v as four little-endian bytes, the byte order of GLB headers.
    fun u32(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte())
    // A 12-byte header (magic, version 2, total length) is followed by an 8-byte chunk header
    // (length, type JSON) and the chunk. The declared chunk length may differ from the JSON
    // written, so glb(40, "{}") claims 40 bytes but holds 2.
    return "glTF".toByteArray() + u32(2) + u32(20 + json.length) + u32(jsonLength) + "JSON".toByteArray() + json.toByteArray()
  }

  @Test
  fun rootIsTheOfflineFolder() {
    root.delete()
    assertEquals(root.path, call("root"))
    assert(root.isDirectory)
  }

  @Test
  fun downloadSavesTheBodyAndItsMediaType() {
    server.serve("/a.glb", 200, "model/gltf-binary; x=1", "body".toByteArray())
    assertEquals(mapOf("status" to 200, "bytes" to 4.0), call("download", "${server.base}/a.glb", key, "models/a.glb"))
    val file = File(root, "$key/models/a.glb")
    assertEquals("body", file.readText())
    // The parameter after the semicolon is dropped from the saved media type.
    assertEquals("model/gltf-binary", File("$file.mpmime").readText())
    assertEquals(listOf("a.glb", "a.glb.mpmime"), file.parentFile!!.list()!!.sorted())
  }

  @Test
  fun failedDownloadsLeaveTheFileAsItWas() {
    call("writeText", key, "a.bin", "old", null)
    server.serve("/gone", 404, "text/plain", "missing".toByteArray())
    assertEquals(mapOf("status" to 404, "bytes" to 0), call("download", "${server.base}/gone", key, "a.bin"))
    // Nothing listens on port 1, so the connection is refused.
    assertEquals(mapOf("status" to 0, "bytes" to 0), call("download", "http://127.0.0.1:1/a", key, "a.bin"))
    // Both a 404 and a refused connection leave the earlier content in place, with no other files
    // beside it.
    assertEquals("old", File(root, "$key/a.bin").readText())
    assertEquals(listOf("a.bin"), File(root, key).list()!!.toList())
  }

  @Test
  fun urlsThatAreNotHttpReject() {
    for (url in listOf("ftp://127.0.0.1/a", "not a url")) {
      assertEquals("ERR_INVALID_OFFLINE_KEY", rejection("download", url, key, "a"))
      assertEquals("ERR_INVALID_OFFLINE_KEY", rejection("fetchText", url))
    }
  }

  @Test
  fun fetchTextDecodesWithTheCharsetOfContentType() {
    // These two bytes read as "cé" only when decoded as ISO-8859-1.
    server.serve("/latin", 200, "text/plain; charset=ISO-8859-1", byteArrayOf(0x63, 0xE9.toByte()))
    // With no charset, or with one the platform does not know, the body is read as UTF-8, the
    // encoding toByteArray wrote.
    server.serve("/plain", 200, "text/plain", "cé".toByteArray())
    server.serve("/unknown", 200, "text/plain; charset=nope", "cé".toByteArray())
    server.serve("/gone", 500, "text/plain", "error".toByteArray())
    for (path in listOf("/latin", "/plain", "/unknown")) {
      assertEquals(path, mapOf("status" to 200, "text" to "cé"), call("fetchText", server.base + path))
    }
    assertEquals(mapOf("status" to 500, "text" to ""), call("fetchText", "${server.base}/gone"))
  }

  @Test
  fun writeTextCountsUtf8BytesAndWritesTheMediaType() {
    // "é" takes two bytes in UTF-8, so 2 is a byte count, not a character count.
    assertEquals(2, call("writeText", key, "notes/a.txt", "é", "text/plain"))
    assertEquals("é", File(root, "$key/notes/a.txt").readText())
    assertEquals("text/plain", File(root, "$key/notes/a.txt.mpmime").readText())
  }

  @Test
  fun glbJsonReadsTheJsonChunk() {
    val dir = File(root, "$key/m").apply { mkdirs() }
    File(dir, "ok.glb").writeBytes(glb(2, "{}"))
    File(dir, "text.glb").writeText("not a glb file at all")
    File(dir, "empty.glb").writeBytes(glb(0, ""))
    File(dir, "short.glb").writeBytes(glb(40, "{}"))
    assertEquals("{}", call("glbJson", key, "m/ok.glb"))
    // Missing, non-GLB and empty-chunk files resolve to null, but a chunk that claims more bytes
    // than the file holds rejects.
    assertNull(call("glbJson", key, "m/missing.glb"))
    assertNull(call("glbJson", key, "m/text.glb"))
    assertNull(call("glbJson", key, "m/empty.glb"))
    assertEquals("ERR_GAME_OFFLINE", rejection("glbJson", key, "m/short.glb"))
  }

  @Test
  fun existsSizeKeysAndRemove() {
    call("writeText", key, "a.txt", "abc", "text/plain")
    // A folder whose name is not a valid key is left out of keys.
    File(root, "other").mkdirs()
    assertEquals(true, call("exists", key, "a.txt"))
    assertEquals(false, call("exists", key, "b.txt"))
    // The size covers the key's whole folder: 3 bytes of "abc" plus 10 bytes of "text/plain" in
    // the sibling make 13.
    assertEquals(13.0, call("size", key))
    assertEquals(listOf(key), call("keys"))
    assertNull(call("remove", key))
    assertFalse(File(root, key).exists())
    assertEquals(emptyList<String>(), call("keys"))
  }

  @Test
  fun freeSpaceIsTheAvailableBytesOfTheFolder() {
    ShadowStatFs.registerStats(root, 100, 50, 10)
    // The folder is registered with 100 blocks, 50 free and 10 available; freeSpace reports the
    // available ones, so it expects 10 × BLOCK_SIZE.
    assertEquals(10.0 * ShadowStatFs.BLOCK_SIZE, call("freeSpace"))
  }

  @Test
  fun keysAndPathsFollowTheRules() {
    // The rejected keys have no o- prefix, an empty name, no .glb ending, a slash, or a
    // 65-character name.
    for (bad in listOf("level.glb", "o-.glb", "o-level", "o-a/b.glb", "o-${"a".repeat(65)}.glb")) {
      assertEquals(bad, "ERR_INVALID_OFFLINE_KEY", rejection("exists", bad, "a"))
    }
    for (bad in listOf("", "//", ".", "a/../b", "./a")) {
      assertEquals(bad, "ERR_INVALID_OFFLINE_KEY", rejection("writeText", key, bad, "x", null))
    }
    // Repeated and trailing slashes are dropped, so a//b/ is stored as a/b.
    call("writeText", key, "a//b/", "x", null)
    assertEquals(true, call("exists", key, "a/b"))
    // A folder where the file should go is another failure.
    assertEquals("ERR_GAME_OFFLINE", rejection("writeText", key, "a", "x", null))
  }

  @Test
  fun destroyLetsQueuedWorkRunAndRefusesNewWork() {
    val gate = CountDownLatch(1)
    // Every request to /slow holds its handler until the gate opens.
    server.serve("/slow", 200, null, "x".toByteArray()) { gate.await() }
    // Six calls fill the module's threads; the seventh waits in the queue.
    val calls = (1..7).map { host.call("download", "${server.base}/slow", key, "f$it") }
    host.destroy()
    assertNotNull(rejection("keys"))
    gate.countDown()
    // Once the gate opens, all seven downloads finish with status 200, the queued one included.
    for (p in calls) assertEquals(200, (p.await() as Map<*, *>)["status"])
  }
}
