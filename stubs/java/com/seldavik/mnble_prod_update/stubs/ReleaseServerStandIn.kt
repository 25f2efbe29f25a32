/*
 * STAND-IN: the release server (https://downloads.example/release/ in the app), which can't be
 * had here. The JDK's HTTP server serves the files of stubs/release-server on 127.0.0.1; a file
 * that isn't there answers 404. start() points the app's URL_BASE setting at it.
 */
package com.seldavik.mnble_prod_update.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class ReleaseServerStandIn(private val root: File = File("stubs/release-server")) {
    private var server: HttpServer? = null
    val urlBase: String get() = "http://127.0.0.1:${server!!.address.port}/release/"

    fun start(): ReleaseServerStandIn {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path.removePrefix("/"))
            exchange.use {
                if (file.isFile && file.canonicalPath.startsWith(root.canonicalPath)) {
                    val bytes = file.readBytes()
                    it.sendResponseHeaders(200, bytes.size.toLong())
                    it.responseBody.write(bytes)
                } else {
                    it.sendResponseHeaders(404, -1)
                }
            }
        }
        http.start()
        server = http
        System.setProperty(URL_BASE_SETTING, urlBase)
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    companion object {
        const val URL_BASE_SETTING = "mnble.url_base"
    }
}
