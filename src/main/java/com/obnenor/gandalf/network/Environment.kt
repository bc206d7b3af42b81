package com.obnenor.gandalf.network

/**
 * The server the SDK talks to. The game sets it through GandalfManager.environment; it is kept in
 * GeneralStorage and each request goes to the one stored at that moment.
 */
data class Environment(val url: String) {
    companion object {
        /** Until the game sets one: this machine's stub server (stubs/server) at its default port. */
        @JvmField
        val LOCAL_STUB_SERVER = Environment("http://localhost:8080/")
    }
}
