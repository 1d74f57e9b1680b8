package com.bravano.app

import java.io.File
import org.junit.rules.ExternalResource

/**
 * Runs the backend replacement (stubs/server.py) on this machine for one test, with a fresh store
 * from its seed, and points the app's base-URL setting at it.
 */
class StubServer : ExternalResource() {
    private lateinit var process: Process
    lateinit var root: String
        private set

    override fun before() {
        KeyStoreStandIn.install()
        process = ProcessBuilder("python3", File("stubs/server.py").absolutePath, "--port", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val line = process.inputStream.bufferedReader().readLine() ?: error("The stub server did not start.")
        root = line.substringAfter("listening on ").trim()
        System.setProperty("bravano.api.base", "${root}api/v1/")
    }

    override fun after() {
        process.destroy()
        process.waitFor()
    }
}
