/*
 * Keeps a campaign's nested campaigns current as products are used, packages are installed or the
 * app comes to the foreground, and pushes each changed campaign to subscribers of that campaign
 * name. Every trigger ends in onProductUsed, which looks up the tracked campaign for the product,
 * rebuilds its active nested campaigns and compares them with the last tracked request. The set of
 * subscribed names is shared state: only those names are scanned on install or foreground.
 */
package com.obnenor.gandalf.core

import android.content.Context
import com.obnenor.gandalf.core.lto.LtoCampaignManager
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.ILtoCampaign
import com.obnenor.gandalf.utils.Logger
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

internal class CampaignUpdateHandler(
    private val context: Context,
    private val campaignsTracker: CampaignsTracker,
    private val ltoCampaignManager: LtoCampaignManager,
) {

    /**
     * A PublishSubject replays nothing, so a subscriber only sees updates emitted after it
     * subscribes.
     */
    private val updateSubject: Subject<Campaign> = PublishSubject.create()
    private val activeCampaigns: MutableSet<String> = mutableSetOf()

    /**
     * Unsubscribing only removes the name from the scan set; streams already returned keep
     * receiving matching updates until disposed.
     */
    fun subscribeCampaignUpdates(campaignName: String): Observable<Campaign> {
        activeCampaigns += campaignName
        return updateSubject.filter { it.name == campaignName }
    }

    fun unsubscribeCampaignUpdates(campaignName: String) {
        activeCampaigns -= campaignName
    }

    fun onForeground() {
        checkActiveCampaignsUpdated()
    }

    fun onProductUsed(productId: String) {
        Logger.log("CampaignUpdateHandler: onProductUsed() productId=$productId")

        // Any missing tracker entry ends the update silently.
        val triggeredCampaignType = campaignsTracker.getClickedCampaignType(productId) ?: return
        val originalCampaign = campaignsTracker.getLastRequestedOriginalCampaign(triggeredCampaignType)
            ?: return
        val lastCampaignRequest = campaignsTracker.getLastCampaignRequest(triggeredCampaignType) ?: return

        val nestedCampaigns = getActiveNestedCampaigns(
            campaign = originalCampaign,
            context = context,
            nestedCampaignCounter = campaignsTracker.getNestedCampaignCounter(),
            allUsedProducts = campaignsTracker.getAllUsedProducts()
        )

        // An LTO campaign counts as completed once none of its nested campaigns remain active.
        if (originalCampaign is ILtoCampaign && nestedCampaigns.isEmpty()) {
            ltoCampaignManager.completeLtoCampaign(originalCampaign.offerName)
        }

        val updatedCampaign = originalCampaign.copyCampaign(nestedCampaigns)

        // Emits only when the nested list differs from the last tracked one; the new request is
        // tracked first, so a repeat with the same list emits nothing.
        if (updatedCampaign.nestedCampaigns != lastCampaignRequest.campaign.nestedCampaigns) {
            val newImpression = lastCampaignRequest.copy(campaign = updatedCampaign)
            campaignsTracker.trackCampaignRequest(newImpression)

            Logger.log("CampaignUpdateHandler: update event")
            updateSubject.onNext(updatedCampaign)
        }
    }

    fun onNewPackageInstall(packageName: String) {
        Logger.log("CampaignUpdateHandler: onNewPackageInstall() packageName=$packageName")

        // For each subscribed name, the first nested campaign whose application bundle id matches
        // the installed package is handled as a used product.
        activeCampaigns
            .mapNotNull { campaignsTracker.getLastRequestedOriginalCampaign(it) }
            .mapNotNull { campaign ->
                campaign.nestedCampaigns
                    ?.firstOrNull { it.application?.bundleId == packageName }
            }
            .forEach { onProductUsed(it.productId) }
    }

    private fun checkActiveCampaignsUpdated() {
        Logger.log("CampaignUpdateHandler: checkActiveCampaignsUpdated() activeCampaigns=${activeCampaigns.joinToString()}")

        // Only the first nested campaign per subscribed campaign that is no longer relevant is
        // handled on each foreground.
        activeCampaigns
            .mapNotNull { campaignsTracker.getLastCampaignRequest(it)?.campaign }
            .mapNotNull { it.nestedCampaigns?.firstOrNull { campaign -> !campaign.isRelevant(context) } }
            .forEach { onProductUsed(it.productId) }
    }
}
