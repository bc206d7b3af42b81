/*
 * Listener interfaces the game implements to hear of status changes; only the session callback
 * carries data, the new session number.
 */
package com.obnenor.gandalf.plugin.callbacks

interface OnSessionChangeCallback {
    fun onChange(sessionNumber: Int)
}

interface OnSubscriptionStatusChangeCallback {
    fun onChange()
}

interface OnInAppStatusChangeCallback {
    fun onChange()
}

interface OnAuthorizationStatusChangeCallback {
    fun onChange()
}

interface OnReferrerChangeCallback {
    fun onChange()
}

interface OnPurchasedProductsChangeCallback {
    fun onChange()
}
