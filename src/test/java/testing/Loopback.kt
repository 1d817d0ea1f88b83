/*
 * Serves fixed responses from the JDK's HttpServer for tests. serve binds a path to a status, an
 * optional Content-Type and a body, and runs before first, so a test can hold a request open.
 */
package testing

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** An HTTP server on 127.0.0.1 at a free port; [hits] counts the requests it answered. */
class Loopback : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
  val base = "http://127.0.0.1:${server.address.port}"
  var hits = 0

  fun serve(path: String, status: Int, type: String?, body: ByteArray, before: () -> Unit = {}) {
    server.createContext(path) { exchange ->
      before()
      hits++
      type?.let { exchange.responseHeaders.add("Content-Type", it) }
      // A length of -1 tells HttpServer that the response has no body.
      exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
  }

  override fun close() = server.stop(0)
}
