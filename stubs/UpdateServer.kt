// Stand-in for the app's update API: an HTTP server on 127.0.0.1 answering GET <base>update.json with
// {"content": Base64 of {"ver", "verName", "url"}} from what it is given, and serving the package at that url.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64

class UpdateServer(ver: Int, verName: String, apk: File) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${http.address.port}/"

    init {
        val update = JSONObject().put("ver", ver).put("verName", verName).put("url", base + "app.apk")
        val json = JSONObject().put("content", Base64.getMimeEncoder().encodeToString(update.toString().toByteArray()))
        serve("/update.json") { json.toString().toByteArray() }
        serve("/app.apk") { apk.readBytes() }
        http.start()
    }

    private fun serve(path: String, body: () -> ByteArray) = http.createContext(path) { ex ->
        val b = body()
        ex.sendResponseHeaders(200, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    override fun close() = http.stop(0)
}
