package com.obnenor.gandalf.model.config

/**
 * Set by the game; a campaign's trigger params test it as "subscription_status".
 */
enum class SubscriptionState { NONE, TRIAL, ACTIVE, EXPIRED }

/**
 * Set by the game; a campaign's trigger params test it as "authorization_status".
 */
enum class AuthorizationStatus { GUEST, AUTHORIZED }

/**
 * Where the install came from; sent with the context request.
 */
data class MediaSource(val network: String?, val campaign: String?, val adGroup: String?)
