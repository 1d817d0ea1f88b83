/*
 * Exposes a native module with a JS-callable API that keeps per-key offline game files in a
 * no-backup folder, fetching, writing and reading them back. Each async call runs on a shared
 * six-thread pool through submitPromise, and resolveOrReject resolves the promise with the block's
 * return value or rejects it with the thrown exception. Every path is built by FileStore: keyFile
 * checks the key name and resolveFile appends a slash-separated relative path with "." and ".."
 * segments refused. Downloads and writes go to a ".part" sibling that is renamed over the target,
 * and a ".mpmime" sidecar holds the content type.
 */
package app.offline

import android.content.Context
import android.os.StatFs
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class OfflineGameModule : Module() {
  private val executor: ExecutorService = Executors.newFixedThreadPool(6)

  private fun submitPromise(promise: Promise, block: () -> Any?) {
    executor.execute {
      resolveOrReject(promise, block)
    }
  }

  override fun definition() = ModuleDefinition {
    Name("GameOffline")

    Function("root") {
      FileStore.cacheDir(requireContext()).path
    }

    AsyncFunction("download") { url: String, key: String, rel: String, promise: Promise ->
      submitPromise(promise) {
        val ctx = requireContext()
        val file = FileStore.resolveFile(ctx, key, rel)
        val u = try {
          URL(url)
        } catch (e: Exception) {
          throw InvalidOfflineKeyException(url)
        }
        if (u.protocol != "https" && u.protocol != "http") throw InvalidOfflineKeyException(url)
        var tmp: File? = null
        try {
          val conn = (u.openConnection() as HttpURLConnection).apply {
            connectTimeout = 30_000
            readTimeout = 60_000
            useCaches = false
          }
          try {
            val status = conn.responseCode
            // Any status other than 200, for example 404 or 304, resolves with that status and 0
            // bytes and leaves an existing file untouched.
            if (status != 200) return@submitPromise mapOf("status" to status, "bytes" to 0)
            file.parentFile?.mkdirs()
            // Download into a hidden ".part" file first, then move it over the target.
            tmp = File(file.parentFile, ".${file.name}.part")
            conn.inputStream.use { input -> tmp.outputStream().use { output -> input.copyTo(output, 65536) } }
            // If the rename below then fails, its IOException reaches the outer catch, which
            // deletes the .part file and resolves status 0, so neither the old nor the new copy
            // remains.
            if (file.exists()) file.delete()
            if (!tmp.renameTo(file)) throw IOException("rename failed")
            // Parameters are dropped, so "text/html; charset=utf-8" is stored as "text/html".
            val ct = conn.contentType?.substringBefore(';')?.trim()
            FileStore.writeMime(file, ct)
            mapOf("status" to status, "bytes" to file.length().toDouble())
          } finally {
            conn.disconnect()
          }
        } catch (e: IOException) {
          tmp?.delete()
          mapOf("status" to 0, "bytes" to 0)
        }
      }
    }

    AsyncFunction("fetchText") { url: String, promise: Promise ->
      submitPromise(promise) {
        val u = try {
          URL(url)
        } catch (e: Exception) {
          throw InvalidOfflineKeyException(url)
        }
        if (u.protocol != "https" && u.protocol != "http") throw InvalidOfflineKeyException(url)
        try {
          val conn = (u.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
          }
          try {
            val status = conn.responseCode
            if (status != 200) return@submitPromise mapOf("status" to status, "text" to "")
            // "text/plain; charset=ISO-8859-1" decodes as ISO-8859-1; a missing or unknown charset
            // falls back to UTF-8.
            val charset = Regex("charset=([^;\\s]+)", RegexOption.IGNORE_CASE)
              .find(conn.contentType ?: "")
              ?.groupValues?.get(1)
              ?.let { runCatching { Charset.forName(it) }.getOrNull() }
              ?: Charsets.UTF_8
            // The whole body is read into memory before decoding.
            val text = conn.inputStream.use { String(it.readBytes(), charset) }
            mapOf("status" to status, "text" to text)
          } finally {
            conn.disconnect()
          }
        } catch (e: IOException) {
          mapOf("status" to 0, "text" to "")
        }
      }
    }

    AsyncFunction("writeText") { key: String, rel: String, text: String, mime: String?, promise: Promise ->
      submitPromise(promise) {
        val ctx = requireContext()
        val file = FileStore.resolveFile(ctx, key, rel)
        // The returned size counts UTF-8 bytes, so "é" counts as 2.
        val bytes = text.toByteArray(Charsets.UTF_8)
        file.parentFile?.mkdirs()
        // Write into a hidden ".part" file first, then move it over the target.
        val tmp = File(file.parentFile, ".${file.name}.part")
        tmp.writeBytes(bytes)
        if (file.exists()) file.delete()
        // Unlike download, a failed rename here rejects the promise with ERR_GAME_OFFLINE instead
        // of resolving a status.
        if (!tmp.renameTo(file)) throw IOException("rename failed")
        // A null or empty mime writes nothing, so any earlier sidecar stays as it was.
        FileStore.writeMime(file, mime)
        bytes.size
      }
    }

    AsyncFunction("glbJson") { key: String, rel: String, promise: Promise ->
      submitPromise(promise) {
        val file = FileStore.resolveFile(requireContext(), key, rel)
        // Resolves null for a missing file, a header shorter than 20 bytes, wrong magic or chunk
        // type, or an out-of-range length.
        if (!file.isFile) null else RandomAccessFile(file, "r").use { raf ->
          val header = ByteArray(20)
          if (raf.read(header) != 20) return@use null
          // Reads four bytes little-endian; bytes 10 00 00 00 at offset 12 give a length of 16.
          fun u32(i: Int): Long =
            (header[i].toLong() and 0xFF) or
                ((header[i + 1].toLong() and 0xFF) shl 8) or
                ((header[i + 2].toLong() and 0xFF) shl 16) or
                ((header[i + 3].toLong() and 0xFF) shl 24)
          // GLB header: "glTF" magic at 0, first chunk length at 12 and chunk type "JSON" at 16.
          if (u32(0) != 0x46546C67L || u32(16) != 0x4E4F534AL) return@use null
          val jsonLength = u32(12)
          // Accepts 1 byte up to just under 32 MiB; readFully starts at offset 20, where the chunk
          // data begins, and throws if the file is shorter, which rejects.
          if (jsonLength <= 0 || jsonLength >= 32 * 1024 * 1024) return@use null
          val json = ByteArray(jsonLength.toInt())
          raf.readFully(json)
          String(json, Charsets.UTF_8)
        }
      }
    }

    AsyncFunction("exists") { key: String, rel: String, promise: Promise ->
      submitPromise(promise) {
        FileStore.resolveFile(requireContext(), key, rel).exists()
      }
    }

    AsyncFunction("remove") { key: String, promise: Promise ->
      submitPromise(promise) {
        // Deletes the key's whole folder; the promise resolves null whether or not anything was
        // removed.
        FileStore.keyFile(requireContext(), key).deleteRecursively()
        null
      }
    }

    AsyncFunction("size") { key: String, promise: Promise ->
      submitPromise(promise) {
        // Counts every file under the key, sidecars and leftover .part files included; a missing
        // folder sums to 0.
        FileStore.keyFile(requireContext(), key)
          .walk()
          .filter { it.isFile }
          .sumOf { it.length() }
          .toDouble()
      }
    }

    AsyncFunction("keys") { promise: Promise ->
      submitPromise(promise) {
        // Only top-level names starting with "o-" are returned; a failed listing gives an empty
        // list.
        FileStore.cacheDir(requireContext()).list()?.filter { it.startsWith("o-") } ?: emptyList<String>()
      }
    }

    AsyncFunction("freeSpace") { promise: Promise ->
      submitPromise(promise) {
        StatFs(FileStore.cacheDir(requireContext()).path).availableBytes.toDouble()
      }
    }

    OnDestroy {
      executor.shutdown()
    }
  }

  /**
   * Inside a submitted block the exception becomes an ERR_GAME_OFFLINE rejection.
   */
  private fun requireContext() = appContext.reactContext ?: throw IllegalStateException("no react context")

  /**
   * CodedException keeps its own code; every other Throwable is wrapped under ERR_GAME_OFFLINE
   * with its message or class name.
   */
  private fun resolveOrReject(promise: Promise, block: () -> Any?) {
    try {
      promise.resolve(block())
    } catch (e: CodedException) {
      promise.reject(e)
    } catch (e: Throwable) {
      promise.reject("ERR_GAME_OFFLINE", e.message ?: e.javaClass.simpleName, e)
    }
  }

  companion object FileStore {
    /**
     * A key like "o-level_1.v2" passes: "o-", 1 to 64 word characters or hyphens, a dot, then 1 to
     * 32 more.
     */
    private val namePattern = Regex("^o-[A-Za-z0-9_-]{1,64}\\.[A-Za-z0-9_-]{1,32}$")

    /**
     * Created on demand, so every caller can assume the folder exists.
     */
    fun cacheDir(ctx: Context): File =
      File(ctx.noBackupFilesDir, "mpgame-offline").apply { if (!exists()) mkdirs() }

    fun keyFile(ctx: Context, key: String): File {
      if (!namePattern.matches(key)) throw InvalidOfflineKeyException(key)
      return File(cacheDir(ctx), key)
    }

    fun resolveFile(ctx: Context, key: String, rel: String): File {
      val base = keyFile(ctx, key)
      // Empty segments are dropped, so "a//b/" becomes a and b, while "" or "/" rejects.
      val parts = rel.split('/').filter { it.isNotEmpty() }
      if (parts.isEmpty()) throw InvalidOfflineKeyException(rel)
      var file: File = base
      for (p in parts) {
        if (p == "." || p == ".." || p.contains('\u0000') || p.length > 255) throw InvalidOfflineKeyException(rel)
        file = File(file, p)
      }
      return file
    }

    fun writeMime(file: File, mime: String?) {
      if (!mime.isNullOrEmpty()) {
        try {
          // The sidecar sits beside the file, as "model.glb.mpmime"; a write error is ignored and
          // leaves the main file in place.
          File(file.path + ".mpmime").writeText(mime)
        } catch (_: IOException) {
        }
      }
    }
  }
}
