package com.obnenor.gandalf.network

/**
 * The server the SDK talks to. The game sets it through GandalfManager.environment; it is kept in
 * GeneralStorage and each request goes to the one stored at that moment.
 */
data class Environment(val url: String) {
    companion object {
        @JvmField
        val PRODUCTION = Environment("https://gandalf.obnenor.com/")
    }
}
