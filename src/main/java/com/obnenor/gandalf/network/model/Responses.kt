package com.obnenor.gandalf.network.model

import com.google.gson.annotations.SerializedName
import com.obnenor.gandalf.model.CampaignsContext

/**
 * Error codes of the server's JSON-RPC errors that the SDK acts on.
 */
const val INVALID_TOKEN_ERROR_CODE = -32001
const val APP_NOT_SUPPORTED_ERROR_CODE = -32002

data class TokenResponse(@SerializedName("token") val token: String?)

data class ContextResponse(@SerializedName("context") val context: CampaignsContext)

data class StoreResponse(@SerializedName("success") val success: Boolean)

data class VerifyPurchaseResponse(@SerializedName("is_valid") val isValid: Boolean?)

/**
 * The server validated the purchase; an invalid one stays queued for another try.
 */
val VerifyPurchaseResponse.success: Boolean get() = isValid == true

data class ErrorResponse(@SerializedName("error") val error: RPCError?) {
    data class RPCError(@SerializedName("code") val code: Int, @SerializedName("message") val message: String?)
}

/**
 * The token is unknown or expired: reissue it and send again.
 */
val ErrorResponse.invalidTokenError: Boolean get() = error?.code == INVALID_TOKEN_ERROR_CODE

/**
 * The server doesn't manage the application, so the purchase can never be validated.
 */
val ErrorResponse.appSupportError: Boolean get() = error?.code == APP_NOT_SUPPORTED_ERROR_CODE
