/*
 * Gson-serialized request bodies for the SDK's JSON-RPC calls: JSONRPCPayload is the envelope
 * every Api method posts, and a params object goes in its params field. SerializedName fixes each
 * JSON key, so renaming a Kotlin property leaves the wire format unchanged.
 */
package com.obnenor.gandalf.network.model

import com.google.gson.annotations.SerializedName

/**
 * params is typed Any so one envelope can carry any params class; Gson writes it by its runtime
 * class. jsonrpc has a default, so callers set only id, method and params.
 */
data class JSONRPCPayload(
    @SerializedName("id") val id: String,
    @SerializedName("method") val method: String,
    @SerializedName("params") val params: Any,
    @SerializedName("jsonrpc") val jsonrpc: String = "2.0"
)

data class TokenParams(
    @SerializedName("userID") val userID: String,
    @SerializedName("application") val application: ApplicationParams,
    @SerializedName("device") val device: DeviceParams,
    @SerializedName("segmentationKeys") val segmentationKeys: SegmentationParams,
    @SerializedName("geoIp") val geoIp: Boolean?,
    @SerializedName("comWrapperVersion") val comWrapperVersion: String,
    @SerializedName("adjustId") val adjustId: String?,
    @SerializedName("advertisingId") val advertisingId: String?
)

data class ApplicationParams(@SerializedName("args") val args: String, @SerializedName("version") val version: String)

data class DeviceParams(@SerializedName("args") val args: String, @SerializedName("version") val version: String)

data class SegmentationParams(
    @SerializedName("locale") val locale: String,
    @SerializedName("country") val country: String,
    @SerializedName("firstLaunchDate") val firstLaunchDate: String,
    @SerializedName("firstLaunchInSeconds") val firstLaunchInSeconds: Long,
    @SerializedName("newUser") val newUser: Boolean,
    @SerializedName("orientation") val orientation: String
)

data class ReissueParams(@SerializedName("comWrapperVersion") val comWrapperVersion: String)

/**
 * Names the campaign types the context request asks the server to leave out.
 */
data class ContextParams(
    @SerializedName("campaignTypeBlacklist") val campaignTypeBlacklist: Set<String>,
    @SerializedName("source") val source: String?,
    @SerializedName("campaign") val campaign: String?,
    @SerializedName("adGroup") val adGroup: String?
)

/**
 * objects is List<Any> so one request can carry records of any kind; model names which kind they
 * are.
 */
data class StoreParams(@SerializedName("model") val model: String, @SerializedName("objects") val objects: List<Any>)
