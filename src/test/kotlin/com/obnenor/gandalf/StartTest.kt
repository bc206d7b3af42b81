/*
 * Checks the start-up path: init with a game name and default config, then setup, which is
 * expected to fetch a token, load the context and count the session. It also covers the client id,
 * getInstance and the cases that renew a token. Most tests start a manager through the shared
 * helper and count later config loads through a callback field. Waits are therefore on a number of
 * loads, and assertions on the stub server's request log.
 */
package com.obnenor.gandalf

import android.content.Intent
import android.os.Looper
import com.obnenor.gandalf.core.GandalfConfig
import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.network.AuthorizationManager
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.network.NetworkClient
import com.obnenor.gandalf.plugin.GandalfManager
import com.obnenor.gandalf.plugin.OnConfigLoadedCallback
import com.obnenor.gandalf.session.SessionCounter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = startStubServer()
    private val application = RuntimeEnvironment.getApplication()
    /**
     * Incremented by countLoads' callback; it starts at 0 in every test because JUnit makes a new
     * instance per test method, and the waits on loads == 1 rely on that.
     */
    private var loads = 0

    @After
    fun stopServer() = server.stop()

    /**
     * Registered only after startManager returns, so the load made during setup is not counted and
     * the first counted load comes from the test's own call.
     */
    private fun GandalfManager.countLoads() = setConfigLoadedCallback(object : OnConfigLoadedCallback {
        override fun onLoaded() { loads++ }
    })

    @Test
    fun `setup gets a token, loads the context and counts the session`() {
        val manager = startManager(server, clientId = "player-1")

        assertTrue(manager.isInitialized())
        assertEquals("player-1", manager.getClientId())
        assertEquals("player-1", server.requests("getToken").single()["userID"].asString)
        assertEquals(1, server.requests("getContext").size)
        assertEquals(1, manager.getSessionNumber())
        assertNotNull(manager.getContextSyncTime())
        assertTrue(manager.isPortraitOrientation())
    }

    @Test
    fun `a client id is made once and kept`() {
        // Two managers inited without a client id are expected to read back the same generated id.
        val first = GandalfManager().apply { init(application, "test-game", "{}") }
        val second = GandalfManager().apply { init(application, "test-game", "{}") }

        assertTrue(first.getClientId().isNotEmpty())
        assertEquals(first.getClientId(), second.getClientId())
    }

    @Test
    fun `getInstance hands back the manager that was initialized`() {
        GandalfManager.getInstance().init(application, "test-game", "{}")

        assertTrue(GandalfManager.getInstance().isInitialized())
    }

    @Test
    fun `a token fetch made from a failure callback gets its own result`() {
        // Built by hand so one AuthorizationManager can be called directly, with its storage
        // pointed at the stub server's url.
        val storage = GeneralStorage(application).apply { environment = Environment(server.url) }
        val authManager = AuthorizationManager(NetworkClient(storage), storage,
            GandalfConfig(application, "test-game", "player-1", storage), SessionCounter(storage))
        var retried: Result<String>? = null
        // The server is stopped before any call, so every token fetch below fails to connect.
        server.stop()

        // The inner fetch starts from inside the outer fetch's failure callback; the test expects
        // it to deliver a failure result of its own rather than be lost.
        authManager.fetchAuthorizationToken { authManager.fetchAuthorizationToken { retried = it } }

        awaitUntil("the retry's result") { retried != null }
        assertTrue(retried!!.isFailure)
    }

    @Test
    fun `a token the server forgot is reissued and the call redone`() {
        val manager = startManager(server).apply { countLoads() }

        // The stub marks every issued token inactive, so the next getContext is answered with an
        // invalid-token error; one reissueToken and no second getToken are expected.
        server.expireTokens()
        manager.update()

        awaitUntil("the context") { loads == 1 }
        assertEquals(1, server.requests("reissueToken").size)
        assertEquals(1, server.requests("getToken").size)
    }

    @Test
    fun `a locale change makes the next request fetch a new token`() {
        val manager = startManager(server).apply { countLoads() }

        // A locale-change broadcast, delivered once the main looper idles, is expected to make the
        // next update fetch a second token.
        application.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        manager.update()

        awaitUntil("the context") { loads == 1 }
        assertEquals(2, server.requests("getToken").size)
    }

    @Test
    fun `resetAndForceUpdate renews the token and reset drops the loaded context`() {
        val manager = startManager(server).apply { countLoads() }

        manager.resetAndForceUpdate()
        awaitUntil("the context") { loads == 1 }
        assertEquals(2, server.requests("getToken").size)

        // reset() is expected to clear the sync time at once and to make the following update
        // fetch a third token.
        manager.reset()
        assertNull(manager.getContextSyncTime())
        manager.update()
        awaitUntil("the context") { loads == 2 }
        assertEquals(3, server.requests("getToken").size)
    }
}
