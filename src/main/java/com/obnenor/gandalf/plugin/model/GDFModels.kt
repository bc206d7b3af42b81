package com.obnenor.gandalf.plugin.model

import com.obnenor.gandalf.analytics.model.ApplovinImpressionData
import com.obnenor.gandalf.analytics.model.BonusInfo
import com.obnenor.gandalf.analytics.model.IronSourceImpressionData
import com.obnenor.gandalf.model.Content

/**
 * The ads mediation whose impression data the game hands to trackAdsImpression.
 */
enum class GDFAdMediation(private val value: Int) {
    Applovin(0),
    IronSource(1);

    companion object {
        @JvmStatic
        fun from(value: Int): GDFAdMediation? = values().firstOrNull { it.value == value }
    }
}

/**
 * An AppLovin impression as the game's JSON gives it; without id or network there is none.
 */
class GDFApplovinImpression(
    val id: String?,
    val network: String?,
    val impressionId: String?,
    val revenue: Double?,
    val precision: String?
) {
    internal fun mapData(): ApplovinImpressionData? =
        if (id == null || network == null) null
        else ApplovinImpressionData(id, network, impressionId, revenue, precision)
}

/**
 * An IronSource (LevelPlay) impression as the game's JSON gives it; without id or network there
 * is none.
 */
class GDFIronSourceImpression(
    val id: String?,
    val network: String?,
    val impressionId: String?,
    val adUnit: String?,
    val instanceName: String?,
    val revenue: Double?,
    val precision: String?,
    val ab: String?,
    val auctionId: String?,
    val segmentName: String?,
    val lifetimeRevenue: Double?,
    val encryptedCPM: String?
) {
    internal fun mapData(): IronSourceImpressionData? =
        if (id == null || network == null) null
        else IronSourceImpressionData(
            id, network, impressionId, adUnit, instanceName, revenue, precision, ab, auctionId,
            segmentName, lifetimeRevenue, encryptedCPM
        )
}

class GDFBonusInfo(val name: String, val amount: Double) {
    internal fun mapInfo() = BonusInfo(name, amount)
}

/**
 * The context's limits by name.
 */
class GDFLimits(val limits: Map<String, Int>)

internal fun Map<String, Int>.getMapToGDFLimits() = GDFLimits(this)

class GDFContent(val group: String, val key: String, val tags: List<String>, val date: Long, val value: Any?)

internal fun Content.getMapToGDFContent() = GDFContent(group, key, tags.orEmpty(), date, value)
