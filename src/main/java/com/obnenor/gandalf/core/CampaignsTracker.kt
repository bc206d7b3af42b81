package com.obnenor.gandalf.core

import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.Impression
import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers the campaigns handed to the game, the products clicked in them and the products used.
 * A request is found again both by its campaign's type key and by its campaign's name.
 */
internal class CampaignsTracker {
    private val lastRequests = ConcurrentHashMap<String, Impression>()
    private val clickedCampaignTypes = ConcurrentHashMap<String, String>()
    private val usedProducts = ConcurrentHashMap<String, Int>()

    fun trackCampaignRequest(impression: Impression) {
        lastRequests[impression.campaign.getType().key] = impression
        lastRequests[impression.campaign.name] = impression
    }

    fun getLastCampaignRequest(key: String): Impression? = lastRequests[key]

    fun getLastRequestedOriginalCampaign(key: String): Campaign? = lastRequests[key]?.originalCampaign

    fun trackProductClick(type: CampaignType, productId: String) {
        clickedCampaignTypes[productId] = type.key
    }

    /**
     * The type key of the campaign in which the product was last clicked.
     */
    fun getClickedCampaignType(productId: String): String? = clickedCampaignTypes[productId]

    fun trackProductUsed(productId: String) {
        usedProducts.merge(productId, 1, Int::plus)
    }

    /**
     * How many times each product was used.
     */
    fun getNestedCampaignCounter(): Map<String, Int> = usedProducts.toMap()

    fun getAllUsedProducts(): Set<String> = usedProducts.keys.toSet()

    fun reset() {
        lastRequests.clear()
        clickedCampaignTypes.clear()
        usedProducts.clear()
    }
}
