package com.obnenor.gandalf.model.internal

import com.google.gson.annotations.SerializedName

/**
 * One condition of a campaign's trigger; EventParam.kt's match() applies it to the event's params.
 * value is what the JSON holds: a number, a string, a boolean or a list of strings.
 */
data class EventParam(
    @SerializedName("name") val name: String,
    @SerializedName("type") val type: String,
    @SerializedName("operation") val operation: String,
    @SerializedName("value") val value: Any?,
    @SerializedName("value_from") val valueFrom: Int?,
    @SerializedName("value_to") val valueTo: Int?
)
