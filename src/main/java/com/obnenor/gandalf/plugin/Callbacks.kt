package com.obnenor.gandalf.plugin

/**
 * Callbacks the game implements and hands to GandalfManager; they are called on the main thread.
 */
interface OnConfigLoadedCallback {
    fun onLoaded()
}

interface OnFeaturesUpdateCallback {
    fun onUpdate()
}

/**
 * offersJson: the running offers, as a JSON array of GDFLtoInfo.
 */
interface OnLtoUpdateCallback {
    fun onUpdate(offersJson: String)
}

/**
 * offerJson: the completed offer, as GDFLtoInfo's JSON.
 */
interface OnLtoCompleteCallback {
    fun onComplete(offerJson: String)
}

interface OnForegroundStateChangeCallback {
    fun onChange(isInForeground: Boolean)
}

/**
 * campaignType: GDFCampaignType's value of the updated campaign.
 */
interface OnCampaignUpdateCallback {
    fun onUpdate(campaignType: Int, campaignName: String)
}
