package com.obnenor.gandalf.analytics.model

data class ProductInfo(val productId: String, val price: String?, val currency: String?)

/**
 * A bonus the player got or spent in a transaction.
 */
data class BonusInfo(val name: String, val amount: Double)
