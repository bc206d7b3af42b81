/*
 * Builds the JSON-RPC payloads sent to the backend, each with a method name and an id that
 * defaults to DEFAULT_REQUEST_ID. The token request copies user, application, device and
 * segmentation fields from GandalfConfig into nested params. The other builders wrap their
 * arguments directly.
 */
package com.obnenor.gandalf.network

import com.obnenor.gandalf.core.GandalfConfig
import com.obnenor.gandalf.model.config.MediaSource
import com.obnenor.gandalf.network.model.ApplicationParams
import com.obnenor.gandalf.network.model.ContextParams
import com.obnenor.gandalf.network.model.DeviceParams
import com.obnenor.gandalf.network.model.JSONRPCPayload
import com.obnenor.gandalf.network.model.ReissueParams
import com.obnenor.gandalf.network.model.SegmentationParams
import com.obnenor.gandalf.network.model.StoreParams
import com.obnenor.gandalf.network.model.TokenParams
import com.obnenor.gandalf.purchases.PurchaseRecord

const val DEFAULT_REQUEST_ID = "1"

/**
 * Sent as comWrapperVersion in both the getToken and the reissueToken payloads.
 */
private const val GETTOKEN_COMWRAPPER_VERSION = "3.3.29"

/**
 * geoIp is false only when turnOffGeoIP is true; null or false leaves it null.
 */
fun tokenRequestPayload(
    config: GandalfConfig,
    adjustId: String?,
    advertisingId: String?,
    id: String = DEFAULT_REQUEST_ID
) = JSONRPCPayload(
    id = id,
    method = "getToken",
    params = TokenParams(
        userID = config.user.id,
        application = config.run {
            ApplicationParams(
                args = config.application.name,
                version = config.application.version
            )
        },
        device = config.run { DeviceParams(args = config.device.name, version = config.device.version) },
        segmentationKeys = config.run {
            // The config's language is sent as the locale, and the supported orientation is sent
            // as its value.
            SegmentationParams(
                locale = language,
                country = country,
                firstLaunchDate = application.firstLaunchDate,
                firstLaunchInSeconds = application.firstLaunchInSeconds,
                newUser = user.isNewUser,
                orientation = application.supportedOrientation.value
            )
        },
        geoIp = if (config.turnOffGeoIP == true) false else null,
        comWrapperVersion = GETTOKEN_COMWRAPPER_VERSION,
        adjustId = adjustId,
        advertisingId = advertisingId
    )
)

/**
 * Carries only the wrapper version, because reissueToken in NetworkClient sends the current token
 * in the header.
 */
fun tokenReissueRequestPayload(id: String = DEFAULT_REQUEST_ID) =
    JSONRPCPayload(
        id = id,
        method = "reissueToken",
        params = ReissueParams(comWrapperVersion = GETTOKEN_COMWRAPPER_VERSION)
    )

/**
 * The disabled campaign types become the blacklist, and the media source's network is sent as
 * source.
 */
fun contextRequestPayload(
    id: String = DEFAULT_REQUEST_ID,
    disabledCampaignTypes: Set<String>,
    source: MediaSource
) = JSONRPCPayload(
    id = id,
    method = "getContext",
    params = ContextParams(
        campaignTypeBlacklist = disabledCampaignTypes,
        source = source.network,
        campaign = source.campaign,
        adGroup = source.adGroup
    )
)

/**
 * StoreParams receives the model name and the list of objects unchanged.
 */
fun storeRequestPayload(
    model: String,
    objects: List<Any>,
    id: String = DEFAULT_REQUEST_ID
) = JSONRPCPayload(
    id = id,
    method = "store",
    params = StoreParams(model, objects)
)

/**
 * The PurchaseRecord itself is the params object.
 */
fun purchaseRequestPayload(
    purchase: PurchaseRecord,
    id: String = DEFAULT_REQUEST_ID
) = JSONRPCPayload(
    id = id,
    method = "verify_purchase",
    params = purchase
)
