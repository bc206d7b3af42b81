package com.obnenor.gandalf.analytics.events

import com.google.gson.annotations.SerializedName
import com.obnenor.gandalf.analytics.EventType
import com.obnenor.gandalf.analytics.model.ApplovinImpressionData
import com.obnenor.gandalf.analytics.model.BonusInfo
import com.obnenor.gandalf.analytics.model.IronSourceImpressionData
import com.obnenor.gandalf.analytics.model.ProductInfo

/**
 * An analytics event: what a tracking call was given, and when (milliseconds since the epoch).
 * Events compare by identity, so two equal calls stay two events in EventHandler's queue.
 */
internal abstract class EventModel {
    @SerializedName("timestamp")
    val timestamp: Long = System.currentTimeMillis()
}

/**
 * trackCustomEvent: SESSION_EVENT.
 */
internal class CustomEvent(
    @SerializedName("name") val name: String,
    @SerializedName("params") val params: Map<String, String>?
) : EventModel()

/**
 * trackImpression, trackParentCampaignImpression, trackProductsImpression: IMPRESSION.
 */
internal class ImpressionEvent(
    @SerializedName("campaign_type") val campaignType: String,
    @SerializedName("campaign_name") val campaignName: String?,
    @SerializedName("is_parent") val isParent: Boolean,
    @SerializedName("products") val products: List<String>?
) : EventModel()

internal class ImpressionFailEvent(
    @SerializedName("campaign_type") val campaignType: String,
    @SerializedName("campaign_name") val campaignName: String?,
    @SerializedName("reason") val reason: String
) : EventModel()

internal class ApplovinAdsImpressionEvent(
    @SerializedName("campaign_type") val campaignType: String,
    @SerializedName("impression") val impression: ApplovinImpressionData
) : EventModel()

internal class IronSourceAdsImpressionEvent(
    @SerializedName("campaign_type") val campaignType: String,
    @SerializedName("impression") val impression: IronSourceImpressionData
) : EventModel()

/**
 * trackClick and trackProductClick (CLICK), trackAdsClick and trackAdsProductClick (ADS_CLICK).
 */
internal class ClickEvent(
    @SerializedName("campaign_type") val campaignType: String,
    @SerializedName("campaign_name") val campaignName: String?,
    @SerializedName("product_id") val productId: String?
) : EventModel()

/**
 * trackIncomeTransaction ("income") and trackExpenseTransaction ("expense"): TRANSACTION.
 */
internal class TransactionEvent(
    @SerializedName("kind") val kind: String,
    @SerializedName("source") val source: String?,
    @SerializedName("bonuses") val bonuses: List<BonusInfo>,
    @SerializedName("product") val product: ProductInfo?
) : EventModel()

/**
 * trackSubscriptionActivation (TRIAL_ACTIVATION or PAID_SUBSCRIPTION_ACTIVATION) and trackInApp
 * (IN_APP), in their own and External forms.
 */
internal class PurchaseEvent(
    @SerializedName("product_id") val productId: String,
    @SerializedName("price") val price: String,
    @SerializedName("currency") val currency: String,
    @SerializedName("transaction_id") val transactionId: String?,
    @SerializedName("purchase_token") val purchaseToken: String?,
    @SerializedName("is_external") val isExternal: Boolean
) : EventModel()

/**
 * setUserEmail: MAILING_STATUS_MAPPING.
 */
internal class MailingStatusEvent(@SerializedName("email") val email: String) : EventModel()

/**
 * The event class of each type that a tracking call produces; null for the others.
 */
internal val EventType.eventClass: Class<out EventModel>?
    get() = when (this) {
        EventType.SESSION_EVENT -> CustomEvent::class.java
        EventType.IMPRESSION -> ImpressionEvent::class.java
        EventType.IMPRESSION_FAIL -> ImpressionFailEvent::class.java
        EventType.APPLOVIN_ADS_IMPRESSION -> ApplovinAdsImpressionEvent::class.java
        EventType.IRON_SOURCE_ADS_IMPRESSION -> IronSourceAdsImpressionEvent::class.java
        EventType.CLICK, EventType.ADS_CLICK -> ClickEvent::class.java
        EventType.TRANSACTION -> TransactionEvent::class.java
        EventType.TRIAL_ACTIVATION, EventType.PAID_SUBSCRIPTION_ACTIVATION, EventType.IN_APP -> PurchaseEvent::class.java
        EventType.MAILING_STATUS_MAPPING -> MailingStatusEvent::class.java
        else -> null
    }
