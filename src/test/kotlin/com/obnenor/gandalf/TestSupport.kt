package com.obnenor.gandalf

import android.os.Looper
import com.obnenor.core.CoreULove
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.GandalfManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stub.StubServer
import java.io.File

/**
 * Runs the main looper (where the SDK's results are delivered) until the condition holds.
 */
fun awaitUntil(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for: $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

fun startStubServer(managedApps: Set<String>? = null) =
    StubServer(File("stubs/server/context.json"), managedApps).start()

/**
 * The game's start: init, the environment pointed at the stub server, setup; waits for the first
 * context.
 */
fun startManager(server: StubServer, defaultConfig: String = "{}", clientId: String? = null): GandalfManager {
    val application = RuntimeEnvironment.getApplication()
    // Robolectric gives each test a new Application while the SDK's singletons stay: watch this one.
    CoreULove.init(application)
    val manager = GandalfManager()
    var loaded = false
    manager.init(application, "test-game", defaultConfig, clientId)
    manager.environment = Environment(server.url)
    manager.setConfigLoadedCallback(object : com.obnenor.gandalf.plugin.OnConfigLoadedCallback {
        override fun onLoaded() { loaded = true }
    })
    manager.setup()
    awaitUntil("the context to load") { loaded }
    return manager
}
