/*
 * Wraps one Gandalf client behind a process-wide singleton so a host layer can drive it with plain
 * strings, ints and JSON text, and get results back as JSON strings or GDF model objects. init()
 * builds the client once, copies the pre-set configuration onto it and subscribes the client's
 * config, feature, offer, session and status streams, forwarding each emission on the Android main
 * thread to whichever callback is registered at that moment. Methods that need the client go
 * through gandalfClient, which throws IllegalStateException until init() has run, so init() must
 * be called first. Campaigns returned by provideCampaignFor or pushed through
 * subscribeCampaignUpdates are cached per type in currentCampaigns, and the getCurrent*Campaign
 * methods read that cache back. JSON list inputs that fail to parse are logged and treated as
 * empty lists.
 */
package com.obnenor.gandalf.plugin

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.net.Uri
import com.obnenor.gandalf.Gandalf
import com.obnenor.gandalf.analytics.model.AdsImpressionData
import com.obnenor.gandalf.analytics.model.ProductInfo
import com.obnenor.gandalf.model.AnalyticsConfiguration
import com.obnenor.gandalf.model.BannerCampaign
import com.obnenor.gandalf.model.BonusCampaign
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.InterstitialCampaign
import com.obnenor.gandalf.model.MixedCampaign
import com.obnenor.gandalf.model.NotificationCampaign
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.RewardedVideoCampaign
import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.MediaSource
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.callbacks.OnAuthorizationStatusChangeCallback
import com.obnenor.gandalf.plugin.callbacks.OnInAppStatusChangeCallback
import com.obnenor.gandalf.plugin.callbacks.OnPurchasedProductsChangeCallback
import com.obnenor.gandalf.plugin.callbacks.OnReferrerChangeCallback
import com.obnenor.gandalf.plugin.callbacks.OnSessionChangeCallback
import com.obnenor.gandalf.plugin.callbacks.OnSubscriptionStatusChangeCallback
import com.obnenor.gandalf.plugin.model.GDFAdMediation
import com.obnenor.gandalf.plugin.model.GDFApplovinImpression
import com.obnenor.gandalf.plugin.model.GDFBonusInfo
import com.obnenor.gandalf.plugin.model.GDFCampaignType
import com.obnenor.gandalf.plugin.model.GDFIronSourceImpression
import com.obnenor.gandalf.plugin.model.GDFLimits
import com.obnenor.gandalf.plugin.model.campaigns.GDFBannerCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFBonusCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFCampaignProduct
import com.obnenor.gandalf.plugin.model.campaigns.GDFInAppCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFInterstitialCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFMixedCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFNotificationCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFPromoCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFRewardedVideoCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFSubscriptionCampaign
import com.obnenor.gandalf.plugin.model.lto.GDFLtoInfo
import com.obnenor.gandalf.plugin.utils.updateCurrentLocale
import com.obnenor.gandalf.session.SessionStateOwner
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import com.obnenor.gandalf.plugin.model.getMapToGDFLimits
import com.obnenor.gandalf.plugin.model.getMapType
import com.obnenor.gandalf.plugin.model.getMapToGDFContent

/**
 * All state lives in one instance reached through getInstance(); the constructor is public, so a
 * separately constructed GandalfManager would hold its own client, callbacks and campaign cache.
 */
class GandalfManager {

   companion object {

       /**
        * by lazy uses Kotlin's default synchronized mode, so the manager is created exactly once
        * on first access even when several threads call getInstance() at the same time.
        */
       private val sharedManager by lazy { GandalfManager() }

       /**
        * Every call returns the same manager, so later calls reach the one that init() set up.
        */
       @JvmStatic
       fun getInstance(): GandalfManager = sharedManager

       /**
        * Writes a fixed line through the logger in com.safedk.android.utils, then starts the
        * intent from the given context; a null intent is dropped after that line is logged.
        * Exceptions thrown by startActivity, such as ActivityNotFoundException, propagate to the
        * caller.
        */
       @JvmStatic
       fun safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context: Context, intent: Intent?) {
           com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
           if (intent == null) return
           context.startActivity(intent)
       }
   }

    // Initialization

    private var client: Gandalf? = null
    /**
     * Written by init() even when a client already exists, and read by isPortraitOrientation,
     * tweakCurrentLocale and openCampaignDestination, each of which returns false or does nothing
     * while it is still null.
     */
    private var application: Application? = null

    /**
     * Any method reading this getter throws IllegalStateException with the message below when
     * called before init(); isInitialized() and getContextSyncTime() read client directly, so they
     * can be called at any time.
     */
    private val gandalfClient
        get() = checkNotNull(client) { "Gandalf client was not initialized." }

    //region Initialization properties

    var environment: Environment? = null
        set(value) {
            // The field is written before the client is touched, so a value set before init() is
            // kept even though this setter then throws from gandalfClient, and init() copies it
            // later. A null is stored but returns early, leaving the client's previous environment
            // in place.
            field = value
            gandalfClient.environment = value ?: return
        }

    /**
     * Same order as environment: the value is stored first and reaches the client only when
     * non-null; init() copies a stored non-null value to the new client.
     */
    var subscriptionStatus: SubscriptionState? = null
        set(value) {
            field = value
            gandalfClient.subscriptionStatus = value ?: return
        }

    /**
     * Follows the same store-then-forward rule, and init() copies a stored non-null value to the
     * new client.
     */
    var authorizationStatus: AuthorizationStatus? = null
        set(value) {
            field = value
            gandalfClient.authorizationStatus = value ?: return
        }

    /**
     * Defaults to true and is copied by init() unconditionally, so the new client gets this value
     * even if it was never set.
     */
    var isLoggingEnabled: Boolean = true
        set(value) {
            field = value
            gandalfClient.isLoggingEnabled = value
        }

    /**
     * Forwarded as is, null included; init() does not copy it, so it reaches the client only when
     * it is set after init().
     */
    var referrerId: String? = null
        set(value) {
            field = value
            gandalfClient.referrerId = value
        }

    /**
     * Like referrerId, passed on including null, and only when set after init(), because init()
     * does not copy it.
     */
    var adjustId: String? = null
        set(value) {
            field = value
            gandalfClient.adjustId = value
        }

    /**
     * Reaches the client only through this setter; init() does not copy it, so it must be set
     * after init() to take effect.
     */
    var isGdprGranted: Boolean = false
        set(value) {
            field = value
            gandalfClient.isGdprGranted = value
        }

    //endregion

    //region Products Info

    fun getInAppProducts() =
        gandalfClient.getInappProducts()
            .map { GDFCampaignProduct.from(it) }
            .getJsonString()

    /**
     * Maps each client product to GDFCampaignProduct and serialises the list with getJsonString,
     * the same path getInAppProducts uses for in-app products.
     */
    fun getSubscriptionProducts() =
        gandalfClient.getSubscriptionProducts()
            .map { GDFCampaignProduct.from(it) }
            .getJsonString()

    //endregion

    //region Client info

    fun getClientId(): String = gandalfClient.getClientId()

    /**
     * Returns false both when the app is not in portrait and when init() has not yet stored an
     * application.
     */
    fun isPortraitOrientation(): Boolean {
        application?.let { app ->
            return getCurrentOrientation(app) == ORIENTATION_PORTRAIT
        }
        return false
    }

    fun getLimits(): GDFLimits = gandalfClient.getLimits().getMapToGDFLimits()

    /**
     * True once init() has built a client; nothing in this class sets client back to null, and
     * reset() leaves it in place.
     */
    fun isInitialized(): Boolean = client != null

    /**
     * Uses client? so it returns null before init() instead of throwing.
     */
    fun getContextSyncTime() = client?.getContextSyncTime()

    fun getSessionNumber(): Int = gandalfClient.getSessionNumber()

    //endregion

    fun init(application: Application,
             appName: String,
             defaultConfig: String,
             clientId: String? = null) {

        this.application = application

        // Repeat calls keep the first client and ignore appName, defaultConfig and clientId,
        // although the application stored just above is replaced.
        if (isInitialized()) {
            Logger.log("Gandalf sdk already initialized.")
            return
        }

        client = Gandalf(application, appName, defaultConfig, clientId)
        // Values set before init() are copied only when non-null, so for anything left unset the
        // client keeps its own defaults.
        environment?.let { client?.environment = it }
        subscriptionStatus?.let { client?.subscriptionStatus = it }
        authorizationStatus?.let { client?.authorizationStatus = it }
        client?.isLoggingEnabled  = isLoggingEnabled
        // Observers are attached right after the client exists; because later init() calls return
        // early above, each stream is subscribed only once.
        initObservers()
        Logger.log("Gandalf sdk initialization complete.")
    }

    // Callbacks
    //region

    private var configLoadedCallback: OnConfigLoadedCallback? = null
    /**
     * Each callback slot holds at most one listener: a setter replaces the previous one, and an
     * event that fires while a slot is null is dropped, not queued.
     */
    private var featureUpdateCallback: OnFeaturesUpdateCallback? = null
    private var ltoUpdateCallback: OnLtoUpdateCallback? = null
    private var ltoCompleteCallback: OnLtoCompleteCallback? = null
    private var sessionChangeCallback: OnSessionChangeCallback? = null

    private var subscriptionStatusCallback: OnSubscriptionStatusChangeCallback? = null
    private var inAppStatusCallback: OnInAppStatusChangeCallback? = null
    private var authorizationStatusCallback: OnAuthorizationStatusChangeCallback? = null
    private var referrerCallback: OnReferrerChangeCallback? = null
    private var purchasedProductsCallback: OnPurchasedProductsChangeCallback? = null

    private var foregroundStateCallback: OnForegroundStateChangeCallback? = null

    //endregion

    // Observables
    //region

    private var campaignUpdateDisposables = mutableMapOf<String, Disposable>()
    /**
     * Holds the latest Campaign per GDFCampaignType, and a newer campaign of the same type
     * overwrites it; campaignUpdateDisposables above holds one subscription per campaign name.
     */
    private val currentCampaigns = mutableMapOf<GDFCampaignType, Campaign>()

    /**
     * Called only from init(); the Disposables returned by the subscribe calls inside are not
     * stored, so these subscriptions are never disposed by this class.
     */
    private fun initObservers() {
        observeConfigLoaded()
        observeFeaturesUpdate()
        observeLtoEvents()
        observeSessionChanges()
        observeFiltersChanges()
    }

    private fun observeFiltersChanges() {
        // Each status stream is switched to the main thread before its callback runs; the emitted
        // value is ignored and only the fact of a change is reported.
        gandalfClient.observeSubscriptionStatusChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { subscriptionStatusCallback?.onChange() }

        gandalfClient.observeInAppStatusChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { inAppStatusCallback?.onChange() }

        gandalfClient.observeAuthorizationStatusChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { authorizationStatusCallback?.onChange() }

        gandalfClient.observeReferrerChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { referrerCallback?.onChange() }

        gandalfClient.observePurchasedProductsChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { purchasedProductsCallback?.onChange() }

        // Unlike the client streams above, foreground changes come from SessionStateOwner, and
        // their emitted value is passed on to the callback.
        SessionStateOwner.observeForegroundStateChanges()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { foregroundStateCallback?.onChange(it) }
    }

    private fun observeConfigLoaded() {
        Logger.log("Observe Config Loaded.")
        gandalfClient.observeConfigLoaded()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { configLoadedCallback?.onLoaded() }
    }

    private fun observeFeaturesUpdate() {
        Logger.log("Observe Features Update.")
        gandalfClient.features
            .observeUpdate()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { featureUpdateCallback?.onUpdate() }
    }

    private fun observeLtoEvents() {
        Logger.log("Observe Lto Events.")
        // Each emission is a list of offers, mapped to GDFLtoInfo and delivered to the callback as
        // a single JSON array string.
        gandalfClient.observeLimitedOffers()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { ltoUpdateCallback?.onUpdate(it.map { GDFLtoInfo.from(it) }.getJsonString()) }

        // A completed offer arrives on its own and is serialised with a fresh Gson instead of
        // getJsonString, so the callback receives a JSON object, not an array.
        gandalfClient.observeCompleteOfferEvents()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { ltoCompleteCallback?.onComplete(Gson().toJson(GDFLtoInfo.from(it))) }
    }

    private fun observeSessionChanges() {
        Logger.log("Observe Session Changes.")
        // it.toInt() converts the emitted number to Int, the parameter type of the session
        // callback.
        gandalfClient.observeSessionNumberChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { sessionChangeCallback?.onChange(it.toInt()) }
    }

    //endregion

    //region Main sdk

    fun setup() {
        Logger.log("Setup.")
        gandalfClient.initialSetup()
    }

    fun update() {
        Logger.log("Update.")
        gandalfClient.update()
    }

    fun resetAndForceUpdate() {
        Logger.log("resetAndForceUpdate.")
        gandalfClient.resetAndForceUpdate()
    }

    fun reset() {
        Logger.log("Reset.")
        gandalfClient.resetState()
    }

    //endregion

    //region Analytics flush configuration

    fun tweakAnalyticsConfig(groupSize: Int, syncInterval: Int) {
        Logger.log("Tweak Analytics Config: groupSize=$groupSize; syncInterval=$syncInterval.")
        // Both values go into AnalyticsConfiguration without any range check here;
        // resetAnalyticsConfig() asks the client to restore its own configuration.
        gandalfClient.tweakAnalyticsConfig(AnalyticsConfiguration(groupSize, syncInterval))
    }

    fun resetAnalyticsConfig() {
        Logger.log("Reset Analytics Config.")
        gandalfClient.resetAnalyticsConfig()
    }

    //endregion

    //region Setters

    fun tweakCurrentLocale(languageTag: String) {
        Logger.log("Tweak Current Locale: language=$languageTag.")
        // Does nothing before init(), because application is still null; after that the tag is
        // applied to the Application through updateCurrentLocale.
        application?.updateCurrentLocale(languageTag)
    }

    fun setConfigLoadedCallback(callback: OnConfigLoadedCallback) {
        Logger.log("Set Config Loaded Callback.")
        configLoadedCallback = callback
    }

    fun setMediaSource(network: String?, campaign: String?, adGroup: String?) {
        Logger.log("Set Media Source: network=$network; campaign=$campaign; adGroup=$adGroup.")
        // Any of the three parts may be null and is passed to MediaSource unchanged.
        gandalfClient.setMediaSource(MediaSource(network, campaign, adGroup))
    }

    fun setGameMode(mode: String) {
        Logger.log("Set Game Mode: mode=$mode.")
        gandalfClient.gameMode = mode
    }

    fun setGameLevel(level: Int) {
        Logger.log("Set Game Level: level=$level.")
        gandalfClient.gameLevel = level
    }

    fun setGameMaxLevel(level: Int) {
        Logger.log("Set Game Max Level: level=$level.")
        gandalfClient.gameMaxLevel = level
    }

    fun setUserEmail(email: String) {
        Logger.log("Set User Email: email=$email.")
        gandalfClient.setUserEmail(email)
    }

    fun setOnFeaturesUpdateCallback(callback: OnFeaturesUpdateCallback) {
        Logger.log("Set Features Update Callback.")
        featureUpdateCallback = callback
    }

    /**
     * Both feature getters return JSON text built by getJsonString; getAllDefaultFeatures reads
     * the feature store's default set rather than its current set.
     */
    fun getAllFeatures() = gandalfClient.features.getAllFeatures().getJsonString()

    fun getAllDefaultFeatures() = gandalfClient.features.getAllDefaultFeatures().getJsonString()

    fun setLtoUpdateCallback(callback: OnLtoUpdateCallback) {
        Logger.log("Set Lto Update Callback.")
        ltoUpdateCallback = callback
    }

    fun setLtoCompleteCallback(callback: OnLtoCompleteCallback) {
        Logger.log("Set Lto Complete Callback.")
        ltoCompleteCallback = callback
    }

    fun setSessionChangeCallback(callback: OnSessionChangeCallback) {
        Logger.log("Set Session Change Callback.")
        sessionChangeCallback = callback
    }

    fun setSubscriptionStatusChangeCallback(callback: OnSubscriptionStatusChangeCallback) {
        Logger.log("Set Subscription Status Change Callback.")
        subscriptionStatusCallback = callback
    }

    fun setInAppStatusChangeCallback(callback: OnInAppStatusChangeCallback) {
        Logger.log("Set InApp Status Change Callback.")
        inAppStatusCallback = callback
    }

    fun setAuthorizationStatusChangeCallback(callback: OnAuthorizationStatusChangeCallback) {
        Logger.log("Set Authorization Status Change Callback.")
        authorizationStatusCallback = callback
    }

    fun setReferrerChangeCallback(callback: OnReferrerChangeCallback) {
        Logger.log("Set Referrer Change Callback.")
        referrerCallback  = callback
    }

    fun setPurchasedProductsChangeCallback(callback: OnPurchasedProductsChangeCallback) {
        Logger.log("Set Purchased Products Change Callback.")
        purchasedProductsCallback  = callback
    }

    fun setForegroundStateChangeCallback(callback: OnForegroundStateChangeCallback) {
        Logger.log("Set Foreground State Change Callback.")
        foregroundStateCallback = callback
    }

    //endregion

    //region Lto

    fun getActiveLtoOffers() = gandalfClient.getLimitedOffers().map { GDFLtoInfo.from(it) }.getJsonString()

    fun completeOffer(offerName: String) {
        Logger.log("Complete Offer: offerName=$offerName.")
        gandalfClient.completeOffer(offerName)
    }

    //endregion

    //region Campaign Events

    fun getLastImpression(campaignType: Int, campaignName: String, event: String): Impression? {
        // The int campaignType becomes a GDFCampaignType and then the client's own type through
        // getMapType, the same two-step mapping every track method that takes campaignType uses
        // below.
        return gandalfClient.getLastImpression(GDFCampaignType.from(campaignType).getMapType(), campaignName, event)
    }

    fun subscribeCampaignUpdates(campaignName: String, callback: OnCampaignUpdateCallback) {
        Logger.log("Subscribe Campaign Updates: campaignName=$campaignName.")
        // Disposing any earlier subscription for the same name first keeps at most one live
        // subscription per campaign, so subscribing twice does not deliver each update twice.
        campaignUpdateDisposables[campaignName]?.dispose()
        // No observeOn is applied here, so the callback runs on whatever thread the client's
        // stream emits on, unlike the callbacks wired up in initObservers.
        campaignUpdateDisposables[campaignName] = gandalfClient.subscribeCampaignUpdates(campaignName)
            .subscribe {
                Logger.log("Campaign Updated: name=$campaignName")
                val type = GDFCampaignType.from(it.getType())
                // The campaign is cached before the callback runs, so the callback can immediately
                // read it back through the matching getCurrent*Campaign method using the type
                // value it receives.
                currentCampaigns[type] = it

                callback.onUpdate(type.getValue(), campaignName)
            }
    }

    fun unsubscribeCampaignUpdates(campaignName: String) {
        Logger.log("Unsubscribe Campaign Updates: campaignName=$campaignName.")
        // The local subscription is disposed and the client is told to stop; the entry stays in
        // the map, and a later subscribe for the same name disposes it again, which does nothing
        // on an already disposed Disposable.
        campaignUpdateDisposables[campaignName]?.dispose()
        gandalfClient.unsubscribeCampaignUpdates(campaignName)
    }

    // Purchase

    fun hasProcessedPurchase(product: String) = gandalfClient.hasProcessedPurchase(product)

    //endregion

    //region Provide Campaign

    fun provideCampaignFor(event: String, params: String? = null, silent: Boolean = false): GDFCampaign? {
        Logger.log("Provide Campaign For: event=$event; params=$params; silent=$silent")
        // campaignData stays null when the client returns no campaign, so a null result means
        // nothing was provided and the cache is left untouched.
        var campaignData: GDFCampaign? = null
        // params is JSON text for a string-to-string map, and a null params sends a null map; for
        // example provideCampaignFor("level_end") calls the client with a null map and silent =
        // false.
        val map: Map<String, String>? = if (params != null) Gson().parseMapFromString(params) else null
        val campaign = gandalfClient.campaign(event, map, silent)

        campaign?.let {
            val gdfType = GDFCampaignType.from(campaign.getType())
            // Caching under the campaign's own type replaces any earlier campaign of that type, so
            // the matching getCurrent*Campaign method returns this one afterwards.
            currentCampaigns[gdfType] = campaign

            campaignData = GDFCampaign.from(campaign)
        }

        return campaignData
    }

    /**
     * Only queries the client; unlike provideCampaignFor, it neither caches nor converts a
     * campaign.
     */
    fun isCampaignAvailable(campaignName: String, event: String, params: String? = null): Boolean {
        Logger.log("Is Campaign Available: campaign=$campaignName; event=$event; params=$params")

        val map: Map<String, String>?= if (params != null) Gson().parseMapFromString(params) else null
        return gandalfClient.isCampaignAvailableFor(campaignName, event, map)
    }

    /**
     * Interstitial, banner and notification lookups use a fixed type key, while the other getters
     * take the int type from the caller, so one campaign class can be read from whichever type
     * slot the caller names.
     */
    fun getCurrentInterstitialCampaign(): GDFInterstitialCampaign? {
        (currentCampaigns[GDFCampaignType.Interstitial] as? InterstitialCampaign)?.let {
            return GDFInterstitialCampaign.from(it)
        }
        return null
    }

    /**
     * as? gives null both when nothing is cached for the type and when the cached campaign has a
     * different class, such as an InAppCampaign stored under the requested type.
     */
    fun getCurrentSubscriptionCampaign(campaignType: Int): GDFSubscriptionCampaign? {
        (currentCampaigns[GDFCampaignType.from(campaignType)] as? SubscriptionCampaign)?.let {
            return GDFSubscriptionCampaign.from(it)
        }
        return null
    }

    fun getCurrentInAppCampaign(campaignType: Int): GDFInAppCampaign? {
        (currentCampaigns[GDFCampaignType.from(campaignType)] as? InAppCampaign)?.let {
            return GDFInAppCampaign.from(it)
        }
        return null
    }

    fun getCurrentCrossPromoCampaign(campaignType: Int): GDFPromoCampaign? {
        (currentCampaigns[GDFCampaignType.from(campaignType)] as? PromoCampaign)?.let {
            return GDFPromoCampaign.from(it)
        }
        return null
    }

    /**
     * Reads the same PromoCampaign slot and applies the same conversion as
     * getCurrentCrossPromoCampaign for a given type.
     */
    fun getCurrentExternalCampaign(campaignType: Int): GDFPromoCampaign? {
        (currentCampaigns[GDFCampaignType.from(campaignType)] as? PromoCampaign)?.let {
            return GDFPromoCampaign.from(it)
        }
        return null
    }

    fun getCurrentBannerCampaign(): GDFBannerCampaign? {
        (currentCampaigns[GDFCampaignType.Banner] as? BannerCampaign)?.let {
            return GDFBannerCampaign.from(it)
        }
        return null
    }

    fun getCurrentRewardedCampaign(campaignType: Int): GDFRewardedVideoCampaign? {
        (currentCampaigns[GDFCampaignType.from(campaignType)] as? RewardedVideoCampaign)?.let {
            return GDFRewardedVideoCampaign.from(it)
        }
        return null
    }

    fun getCurrentNotificationCampaign(): GDFNotificationCampaign? {
        (currentCampaigns[GDFCampaignType.Notification] as? NotificationCampaign)?.let {
            return GDFNotificationCampaign.from(it)
        }
        return null
    }

    fun getCurrentBonusCampaign(campaignType: Int): GDFBonusCampaign? {
        (currentCampaigns[GDFCampaignType.from(campaignType)] as? BonusCampaign)?.let {
            return GDFBonusCampaign.from(it)
        }
        return null
    }

    fun getCurrentMixedCampaign(campaignType: Int): GDFMixedCampaign? {
        (currentCampaigns[GDFCampaignType.from(campaignType)] as? MixedCampaign)?.let {
            return GDFMixedCampaign.from(it)
        }
        return null
    }

    //endregion

    //region Content

    fun getContentList(group: String, key: String, tagsString: String? = null): String {
        // A null tagsString and invalid tag JSON both reach the client as an empty list; in the
        // invalid case parseArray logs the error first.
        val tags = tagsString?.let { Gson().parseArray<String>(it) } ?: emptyList()
        return gandalfClient.getContentList(group, key, tags).getJsonString()
    }

    /**
     * Returns null when the client has no content for the group and key; otherwise the item is
     * converted with getMapToGDFContent, as in getLatestContent.
     */
    fun getEarliestContent(group: String, key: String) = gandalfClient.getEarliestContent(group, key)?.getMapToGDFContent()

    fun getLatestContent(group: String, key: String) = gandalfClient.getLatestContent(group, key)?.getMapToGDFContent()

    //endregion

    //region Analytics API

    fun trackCustomEvent(event: String, params: String) {
        Logger.log("Track Custom Event: event=$event; params=$params.")
        // params must be JSON text; it is parsed into a string map with parseMapFromString before
        // it is handed to the client.
        gandalfClient.trackCustomEvent(event, Gson().parseMapFromString(params))
    }

    fun trackSubscriptionActivation(isTrial: Boolean,
                                    productId: String,
                                    price: String,
                                    currency: String,
                                    transactionId: String? = null,
                                    purchaseToken: String? = null) {
        Logger.log("Track Subscription Activation: isTrial=$isTrial; productId=$productId; price=$price; " +
                "currency=$currency; transactionId=$transactionId; purchaseToken=$purchaseToken.")
        gandalfClient.trackSubscriptionActivation(isTrial,
            productId, price, currency, transactionId, purchaseToken)
    }

    fun trackExternalSubscriptionActivation(isTrial: Boolean,
                                            productId: String,
                                            price: String,
                                            currency: String,
                                            transactionId: String? = null,
                                            purchaseToken: String? = null) {
        Logger.log("Track External Subscription Activation: isTrial=$isTrial; productId=$productId; price=$price; " +
                "currency=$currency; transactionId=$transactionId; purchaseToken=$purchaseToken.")
        gandalfClient.trackExternalSubscriptionActivation(isTrial,
            productId, price, currency, transactionId, purchaseToken)
    }

    fun trackInApp(productId: String,
                   price: String,
                   currency: String,
                   transactionId: String? = null,
                   purchaseToken: String? = null) {
        Logger.log("Track InApp: productId=$productId; price=$price; currency=$currency; " +
                "transactionId=$transactionId; purchaseToken=$purchaseToken.")
        gandalfClient.trackInApp(productId, price, currency, transactionId, purchaseToken)
    }

    fun trackExternalInApp(productId: String,
                           price: String,
                           currency: String,
                           transactionId: String? = null,
                           purchaseToken: String? = null) {
        Logger.log("Track External InApp: productId=$productId; price=$price; currency=$currency; " +
                "transactionId=$transactionId; purchaseToken=$purchaseToken.")
        gandalfClient.trackExternalInApp(productId, price, currency, transactionId, purchaseToken)
    }

    fun trackRewardGranted(productId: String) {
        Logger.log("Track Reward Granted: productId=$productId.")
        gandalfClient.trackRewardGranted(productId)
    }

    fun trackFreeBonusGranted(productId: String) {
        Logger.log("Track Free Bonus Granted: productId=$productId.")
        gandalfClient.trackFreeBonusGranted(productId)
    }

    fun trackOrdinaryProductUsed(productId: String) {
        Logger.log("Track Ordinary Product Used: productId=$productId.")
        gandalfClient.trackOrdinaryProductUsed(productId)
    }

    fun trackImpression(campaignType: Int) {
        val gdfType = GDFCampaignType.from(campaignType)
        Logger.log("Track Impression: campaignType=$gdfType.")
        gandalfClient.trackImpression(gdfType.getMapType())
    }

    fun trackParentCampaignImpression(campaignType: Int) {
        val gdfType = GDFCampaignType.from(campaignType)
        Logger.log("Track Parent Campaign Impression: campaignType=$gdfType.")
        gandalfClient.trackParentCampaignImpression(gdfType.getMapType())
    }

    fun trackProductsImpression(campaignType: Int, productsString: String) {
        val gdfType = GDFCampaignType.from(campaignType)
        // An unparseable product list is logged by parseArray and tracked as an empty list, so the
        // impression event is still sent.
        val products = Gson().parseArray<String>(productsString) ?: emptyList()
        Logger.log("Track Products Impression: campaignType=$gdfType; products=$productsString")
        gandalfClient.trackProductsImpression(gdfType.getMapType(), products)
    }

    fun trackAdsImpression(campaignType: Int, mediationType: Int, impressionString: String) {
        val gdfType = GDFCampaignType.from(campaignType)
        Logger.log("Track Ads Impression: campaignType=$gdfType; mediationType=$mediationType; impression=$impressionString.")
        val mediation = GDFAdMediation.from(mediationType)
        // Only Applovin and IronSource payloads are decoded, each into its own GDF impression
        // class and then converted with mapData(); any other mediation, or JSON that
        // parseJsonString cannot read, leaves impression null.
        val impression: AdsImpressionData? = when(mediation) {
            GDFAdMediation.Applovin -> Gson().parseJsonString(impressionString, GDFApplovinImpression::class.java)?.mapData()
            GDFAdMediation.IronSource -> Gson().parseJsonString(impressionString, GDFIronSourceImpression::class.java)?.mapData()

            else -> null
        }

        // When impression is null, only an error is logged and nothing is sent to the client.
        if (impression == null) {
            Logger.logError("Can't track ads impression: $impression")
        } else {
            gandalfClient.trackAdsImpression(gdfType.getMapType(), impression)
        }
    }

    fun trackImpressionFail(campaignType: Int, reason: String) {
        val gdfType = GDFCampaignType.from(campaignType)
        Logger.log("Track Impression Fail: campaignType=$gdfType; reason=$reason.")
        gandalfClient.trackImpressionFail(gdfType.getMapType(), reason)
    }

    fun trackClick(campaignType: Int) {
        val gdfType = GDFCampaignType.from(campaignType)
        Logger.log("Track Click: campaignType=$gdfType.")
        gandalfClient.trackClick(gdfType.getMapType())
    }

    fun trackProductClick(campaignType: Int, productId: String) {
        val gdfType = GDFCampaignType.from(campaignType)
        Logger.log("Track Product Click: campaignType=$gdfType; productId=$productId.")
        gandalfClient.trackProductClick(gdfType.getMapType(), productId)
    }

    fun trackAdsClick(campaignType: Int) {
        val gdfType = GDFCampaignType.from(campaignType)
        Logger.log("Track Ads Click: campaignType=$gdfType.")
        gandalfClient.trackAdsClick(gdfType.getMapType())
    }

    fun trackAdsProductClick(campaignType: Int, productId: String) {
        val gdfType = GDFCampaignType.from(campaignType)
        Logger.log("Track Ads Product Click: campaignType=$gdfType.")
        gandalfClient.trackAdsProductClick(gdfType.getMapType(), productId)
    }

    fun trackIncomeTransaction(source: String, bonusesJson: String, productId: String? = null,
                               price: String? = null, currency: String? = null) {
        Logger.log("Track Income Transaction: source=$source; bonuses=$bonusesJson; productId=$productId; " +
                "price=$price; currency=$currency.")

        // Each GDFBonusInfo from the JSON array is converted with mapInfo(); bad JSON gives an
        // empty bonus list instead of an exception.
        val bonuses = (Gson().parseArray<GDFBonusInfo>(bonusesJson) ?: emptyList()).map { it.mapInfo() }
        // ProductInfo is built only when productId is non-null, so a call with productId = null
        // and price = "0.99" sends no product info and the price is dropped.
        gandalfClient.trackIncomeTransaction(source, bonuses,
            if (productId != null) ProductInfo(productId, price, currency) else null)
    }

    fun trackExpenseTransaction(bonusesJson: String) {
        Logger.log("Track Expense Transaction: bonuses=$bonusesJson.")
        val bonuses = (Gson().parseArray<GDFBonusInfo>(bonusesJson) ?: emptyList()).map { it.mapInfo() }
        gandalfClient.trackExpenseTransaction(bonuses)
    }

    //endregion

    fun openCampaignDestination(url: String) {
        Logger.log("Open Campaign Destination: url=$url.")
        // Before init() application is null, so the link is skipped without any log message beyond
        // the one above.
        application?.let { openPromoLink(it, url) }
    }

    private fun openPromoLink(context: Context, url: String) {
        // Only ActivityNotFoundException is caught; Uri.parse does not validate its input, so a
        // malformed URL surfaces here as an intent that no activity handles.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Starting an activity from a non-Activity context such as the Application requires
            // FLAG_ACTIVITY_NEW_TASK; without it Android throws AndroidRuntimeException.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent)
        } catch (e: ActivityNotFoundException) {
            Logger.logError("Can't resolve app to open promo link: $url", e)
        }
    }
}

// Parses a JSON array; logs the error and returns null when the string can't be parsed.
private inline fun <reified T> Gson.parseArray(json: String): List<T>? =
    try {
        // The anonymous TypeToken subclass records List<T> with the reified T, which lets Gson
        // build elements of type T; for example parseArray<String>("[\"a\",\"b\"]") returns
        // listOf("a", "b").
        fromJson<List<T>>(json, object : TypeToken<List<T>>() {}.type)
    } catch (e: Exception) {
        // Any exception from Gson, including malformed JSON, is caught here, so callers get null
        // and substitute an empty list themselves.
        Logger.logError("Can't parse list of objects from json string: $json", e)
        null
    }
