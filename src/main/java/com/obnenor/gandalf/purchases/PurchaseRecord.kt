/*
 * One purchase awaiting server verification. Gson maps its fields to the JSON keys named in the
 * annotations.
 */
package com.obnenor.gandalf.purchases

import com.google.gson.annotations.SerializedName

/**
 * Data-class equality covers all four fields. PurchaseTracker relies on it to find and remove
 * records in its lists.
 */
data class PurchaseRecord(
    @SerializedName("object_id") val productId: String,
    @SerializedName("is_subscription") val isSubscription: Boolean,
    @SerializedName("transaction_id") val transactionId: String,
    @SerializedName("purchase_token") val purchaseToken: String
)
