package com.obnenor.gandalf.core

import android.content.Context
import android.content.pm.PackageManager
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.NestedCampaign

/**
 * The nested campaigns still to show: relevant ones whose product was used fewer times than their
 * limit (once when they have none).
 */
internal fun getActiveNestedCampaigns(
    campaign: Campaign,
    context: Context,
    nestedCampaignCounter: Map<String, Int>,
    allUsedProducts: Set<String>
): List<NestedCampaign> =
    campaign.nestedCampaigns.orEmpty().filter { nested ->
        val isUsedUp = nested.limit?.let { (nestedCampaignCounter[nested.productId] ?: 0) >= it }
            ?: (nested.productId in allUsedProducts)
        !isUsedUp && nested.isRelevant(context)
    }

/**
 * The same campaign with other nested campaigns.
 */
internal fun Campaign.copyCampaign(nestedCampaigns: List<NestedCampaign>): Campaign =
    clone().also { it.nestedCampaigns = nestedCampaigns }

/**
 * A nested campaign that promotes an app stops being relevant once the app is installed.
 */
internal fun NestedCampaign.isRelevant(context: Context): Boolean {
    val bundleId = application?.bundleId ?: return true
    return try {
        context.packageManager.getPackageInfo(bundleId, 0)
        false
    } catch (e: PackageManager.NameNotFoundException) {
        true
    }
}
