// Stands in for the update server at https://updates.example, which can't be reached here: a URL
// handler that answers its requests from files in a folder (stubs/updates unless the system
// property stubs.updates names another), so https://updates.example/a/b is <folder>/a/b.
package com.soldalia.simplecollage.stubs

import java.io.File
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory
import java.net.UnknownHostException

object UpdateServer {
    /** System property naming the folder served. */
    const val FOLDER = "stubs.updates"
    private const val HOST = "updates.example"
    private const val INSTALLED = "stubs.updates.installed"

    /** Installs the handler for http and https; once per JVM, as Java allows, across sandboxes. */
    fun install() {
        if (System.getProperty(INSTALLED) != null) return
        URL.setURLStreamHandlerFactory(URLStreamHandlerFactory { p -> if (p == "http" || p == "https") Handler else null })
        System.setProperty(INSTALLED, "true")
    }

    /** updates.example answers from the folder; other hosts fail, as there is no network. */
    private object Handler : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection =
            if (u.host == HOST) Answer(u, File(System.getProperty(FOLDER) ?: "stubs/updates", u.path))
            else throw UnknownHostException(u.host)
    }

    /** 200 with the file, or no connection at all when the file is missing. */
    private class Answer(u: URL, private val file: File) : HttpURLConnection(u) {
        override fun connect() {
            if (!file.isFile) throw ConnectException("$HOST can't be reached")
            connected = true
        }
        override fun getInputStream(): InputStream { connect(); return file.inputStream() }
        override fun getResponseCode(): Int { connect(); return HTTP_OK }
        override fun disconnect() {}
        override fun usingProxy() = false
    }
}
