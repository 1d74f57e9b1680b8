package com.bravano.app

import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.rules.ExternalResource

/**
 * Runs the backend replacement (stubs/server.py) on this machine for one test, with a fresh store
 * from its seed (stubs/seed.json, or [seed] when given), and points the app's base-URL and tile-host
 * settings at it.
 */
class StubServer(private val seed: File? = null) : ExternalResource() {
    private lateinit var process: Process
    lateinit var root: String
        private set

    override fun before() {
        KeyStoreStandIn.install()
        // Lifecycle keeps the first test's Application in a static factory, which would give every
        // later test's AppModel that old Application (its preferences, its token).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val seedArgs = seed?.let { listOf("--seed", it.absolutePath) }.orEmpty()
        process = ProcessBuilder(listOf("python3", File("stubs/server.py").absolutePath, "--port", "0") + seedArgs)
            .redirectError(ProcessBuilder.Redirect.appendTo(File("target/stub-server.log"))).start()
        val line = process.inputStream.bufferedReader().readLine() ?: error("The stub server did not start.")
        root = line.substringAfter("listening on ").trim()
        System.setProperty("bravano.api.base", "${root}api/v1/")
        System.setProperty("bravano.tile.host", "${root}tiles")
    }

    override fun after() {
        process.destroy()
        process.waitFor()
    }
}
