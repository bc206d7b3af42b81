/*
 * Builds the SDK's parts, wires them together and serves the calls from GandalfManager. A context
 * arrives from CampaignsLoader through onContextLoaded, which stores it with a sync time, persists
 * it, refreshes features and offers, and then signals config loaded. Campaign and content queries
 * read the loaded context, or the default config until the first load, and match triggers against
 * game data merged with the game's params. Tracking calls are routed to one EventHandler per event
 * type; purchases are also recorded in storage and passed to PurchaseTracker. The constructor only
 * wires listeners; loading begins with initialSetup(), which runs once and reloads on each later
 * session start.
 */
package com.obnenor.gandalf

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.google.gson.Gson
import com.obnenor.gandalf.analytics.EventHandler
import com.obnenor.gandalf.analytics.EventType
import com.obnenor.gandalf.analytics.Migration
import com.obnenor.gandalf.analytics.events.ApplovinAdsImpressionEvent
import com.obnenor.gandalf.analytics.events.ClickEvent
import com.obnenor.gandalf.analytics.events.CustomEvent
import com.obnenor.gandalf.analytics.events.EventModel
import com.obnenor.gandalf.analytics.events.ImpressionEvent
import com.obnenor.gandalf.analytics.events.ImpressionFailEvent
import com.obnenor.gandalf.analytics.events.IronSourceAdsImpressionEvent
import com.obnenor.gandalf.analytics.events.MailingStatusEvent
import com.obnenor.gandalf.analytics.events.PurchaseEvent
import com.obnenor.gandalf.analytics.events.TransactionEvent
import com.obnenor.gandalf.analytics.events.eventClass
import com.obnenor.gandalf.analytics.model.AdsImpressionData
import com.obnenor.gandalf.analytics.model.ApplovinImpressionData
import com.obnenor.gandalf.analytics.model.BonusInfo
import com.obnenor.gandalf.analytics.model.IronSourceImpressionData
import com.obnenor.gandalf.analytics.model.ProductInfo
import com.obnenor.gandalf.core.AdvertisingInfoController
import com.obnenor.gandalf.core.CampaignUpdateHandler
import com.obnenor.gandalf.core.CampaignsLoader
import com.obnenor.gandalf.core.CampaignsTracker
import com.obnenor.gandalf.core.ContextStorage
import com.obnenor.gandalf.core.Features
import com.obnenor.gandalf.core.GandalfConfig
import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.core.SyncedContext
import com.obnenor.gandalf.core.copyCampaign
import com.obnenor.gandalf.core.getActiveNestedCampaigns
import com.obnenor.gandalf.core.lto.LtoCampaignManager
import com.obnenor.gandalf.model.AnalyticsConfiguration
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.model.Content
import com.obnenor.gandalf.model.ILtoCampaign
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.LtoOffer
import com.obnenor.gandalf.model.Product
import com.obnenor.gandalf.model.ProductType
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.MediaSource
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.model.internal.match
import com.obnenor.gandalf.network.AuthorizationManager
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.network.NetworkClient
import com.obnenor.gandalf.purchases.PurchaseRecord
import com.obnenor.gandalf.purchases.PurchaseTracker
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.session.SessionStateOwner
import com.obnenor.gandalf.session.onBackground
import com.obnenor.gandalf.session.onForeground
import com.obnenor.gandalf.session.onSessionStart
import com.obnenor.gandalf.utils.ClientIdProvider
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.parseJsonString
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The SDK's client: creates and joins its parts, and answers GandalfManager.
 *
 * defaultConfig is a context in the JSON form the server sends; it serves campaigns and features
 * until the first context is loaded.
 */
internal class Gandalf(
    private val application: Application,
    appName: String,
    defaultConfig: String,
    clientId: String?
) {
    /**
     * Shared storage read by the network client, authorization, loaders and the setting getters
     * below.
     */
    private val storage = GeneralStorage(application)
    private val clientIdProvider: ClientIdProvider
    private val config: GandalfConfig
    private val sessionCounter: SessionCounter
    /**
     * Property initializers and the init block run in declaration order. Every part built here
     * with an initializer already exists when init uses it.
     */
    private val networkClient = NetworkClient(storage)
    private val authManager: AuthorizationManager
    private val campaignsLoader: CampaignsLoader
    private val campaignsTracker = CampaignsTracker()
    private val ltoCampaignManager = LtoCampaignManager(application)
    private val campaignUpdateHandler = CampaignUpdateHandler(application, campaignsTracker, ltoCampaignManager)
    /**
     * Holds one handler per EventType whose eventClass casts to Class<EventModel>. For any other
     * type, track() finds no handler and does nothing.
     */
    private val eventHandlers = HashMap<EventType, EventHandler<out EventModel>>()
    private val purchaseTracker: PurchaseTracker
    private val advertisingInfoController: AdvertisingInfoController
    private val contextStorage = ContextStorage(application)
    /**
     * Makes initialSetup() a one-shot call.
     */
    private val isSetUp = AtomicBoolean()

    /**
     * When the default config cannot be parsed, an empty context with all six parts null is used
     * instead.
     */
    private val defaultContext: CampaignsContext =
        Gson().parseJsonString(defaultConfig, CampaignsContext::class.java)
            ?: CampaignsContext(null, null, null, null, null, null)

    @Volatile
    private var syncedContext: SyncedContext? = contextStorage.loadContext()

    /**
     * The loaded context, or the default config before the first load.
     */
    private val currentContext: CampaignsContext get() = syncedContext?.context ?: defaultContext

    /**
     * Starts from the default config's features. The init block then overlays the stored context's
     * features.
     */
    val features = Features(defaultContext.features.orEmpty())

    /**
     * These subjects keep no state: a subscriber gets only the changes made after it subscribes.
     */
    private val configLoadedSubject = PublishSubject.create<Unit>()
    private val subscriptionStatusSubject = PublishSubject.create<Unit>()
    private val authorizationStatusSubject = PublishSubject.create<Unit>()
    private val referrerSubject = PublishSubject.create<Unit>()
    private val inAppStatusSubject = PublishSubject.create<Unit>()
    private val purchasedProductsSubject = PublishSubject.create<Unit>()

    //region Settings

    var environment: Environment
        get() = storage.environment
        set(value) {
            storage.environment = value
        }

    var subscriptionStatus: SubscriptionState? = null
        set(value) {
            // Equal values are ignored, so assigning TRIAL twice emits once.
            if (field == value) return
            field = value
            subscriptionStatusSubject.onNext(Unit)
        }

    var authorizationStatus: AuthorizationStatus? = null
        set(value) {
            // Follows the same rule as the subscription status: it emits only on a real change.
            if (field == value) return
            field = value
            authorizationStatusSubject.onNext(Unit)
        }

    var referrerId: String? = null
        set(value) {
            // Follows the same rule again: setting "friend-42" twice emits once.
            if (field == value) return
            field = value
            referrerSubject.onNext(Unit)
        }

    var isLoggingEnabled: Boolean
        get() = Logger.isEnabled
        set(value) {
            Logger.isEnabled = value
        }

    /**
     * Sent with the token request, so a new id renews the token.
     */
    var adjustId: String?
        get() = storage.adjustId
        set(value) {
            // The same id is ignored. A different one drops the token and forces an update, so the
            // next token request carries the new id.
            if (storage.adjustId == value) return
            storage.adjustId = value
            authManager.resetTokenAndForceUpdate()
        }

    /**
     * Granting consent lets AdvertisingInfoController fetch the advertising id.
     */
    var isGdprGranted: Boolean
        get() = storage.isGdprGranted
        set(value) {
            storage.isGdprGranted = value
        }

    /**
     * These three are read only through gameData(), where they feed campaign trigger matching.
     */
    var gameMode: String? = null
    var gameLevel: Int? = null
    var gameMaxLevel: Int? = null

    //endregion

    init {
        // A passed client id is stored before ClientIdProvider reads storage, so it takes over
        // from the stored one.
        clientId?.let { storage.clientId = it }
        clientIdProvider = ClientIdProvider(storage)
        config = GandalfConfig(application, appName, clientIdProvider.clientId, storage)
        // Initialised before SessionCounter and the foreground, background and session hooks that
        // rely on it.
        SessionStateOwner.init(application)
        sessionCounter = SessionCounter(storage)
        authManager = AuthorizationManager(networkClient, storage, config, sessionCounter)
        campaignsLoader = CampaignsLoader(networkClient, authManager, storage, sessionCounter, config)
        purchaseTracker = PurchaseTracker(application, networkClient, authManager)
        advertisingInfoController = AdvertisingInfoController(application, storage, authManager)
        // Types whose eventClass does not cast are skipped through return@forEach, leaving them
        // with no handler.
        EventType.values().forEach { type ->
            @Suppress("UNCHECKED_CAST")
            val classOf = type.eventClass as? Class<EventModel> ?: return@forEach
            eventHandlers[type] = EventHandler(classOf, application, networkClient, authManager, type)
        }
        features.update(syncedContext?.context?.features)

        // Every context the loader delivers goes through onContextLoaded.
        campaignsLoader.observeContextLoaded().subscribe(::onContextLoaded)
        // Each foreground is passed to the event handlers, the purchase tracker and the campaign
        // update handler; each background is passed only to the first two.
        SessionStateOwner.onForeground {
            eventHandlers.values.forEach { it.onForeground() }
            purchaseTracker.onForeground()
            campaignUpdateHandler.onForeground()
        }
        SessionStateOwner.onBackground {
            eventHandlers.values.forEach { it.onBackground() }
            purchaseTracker.onBackground()
        }
        application.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // For an ACTION_PACKAGE_ADDED intent with the package scheme, the scheme-specific
                // part is the installed package's name.
                intent.data?.schemeSpecificPart?.let(campaignUpdateHandler::onNewPackageInstall)
            }
        }, IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply { addDataScheme("package") })
    }

    //region Main

    fun initialSetup() {
        // getAndSet returns false only on the first call, so a repeated or concurrent call returns
        // here without starting anything twice.
        if (isSetUp.getAndSet(true)) return
        sessionCounter.start()
        eventHandlers.values.forEach { it.start() }
        advertisingInfoController.setup()
        Migration(application, eventHandlers).migrate()
        // The first load happens here. Loads on later session starts are registered right after
        // it.
        campaignsLoader.load()
        // Each new session loads the context again.
        SessionStateOwner.onSessionStart { campaignsLoader.load() }
    }

    /**
     * Loads again while keeping the current token.
     */
    fun update() = campaignsLoader.load()

    fun resetAndForceUpdate() {
        // The token is dropped before the load, so the load has to fetch a new one.
        authManager.resetToken()
        campaignsLoader.load()
    }

    /**
     * Clears what the client stored: token, loaded context, offers, tracked campaigns, queued events
     * and purchases. The client id and the session counts stay.
     */
    fun resetState() {
        storage.reset()
        contextStorage.reset()
        // With no synced context, queries fall back to the default config, and
        // getContextSyncTime() returns null.
        syncedContext = null
        features.update(null)
        ltoCampaignManager.reset()
        campaignsTracker.reset()
        eventHandlers.values.forEach { it.reset() }
        purchaseTracker.reset()
    }

    private fun onContextLoaded(context: CampaignsContext) {
        Logger.log("Context loaded.")
        // The sync time is wall-clock milliseconds, and getContextSyncTime() returns it.
        val synced = SyncedContext(context, System.currentTimeMillis())
        syncedContext = synced
        // Persisting the context lets the next construction start from it.
        contextStorage.save(synced)
        features.update(context.features)
        ltoCampaignManager.updateOffers(context.offers.orEmpty())
        // Emitted last, so listeners already see the new context, features and offers.
        configLoadedSubject.onNext(Unit)
    }

    fun tweakAnalyticsConfig(config: AnalyticsConfiguration) =
        eventHandlers.values.forEach { it.setupAnalyticsConfig(config) }

    fun resetAnalyticsConfig() = eventHandlers.values.forEach { it.resetAnalyticsConfig() }

    fun setMediaSource(mediaSource: MediaSource) {
        // Stored, and also handed to the loader for its requests.
        storage.mediaSource = mediaSource
        campaignsLoader.mediaSource = mediaSource
    }

    /**
     * The email is sent as a mailing-status event.
     */
    fun setUserEmail(email: String) = track(EventType.MAILING_STATUS_MAPPING, MailingStatusEvent(email))

    //endregion

    //region Client info

    fun getClientId(): String = clientIdProvider.clientId

    fun getSessionNumber(): Int = sessionCounter.globalCounter

    fun getContextSyncTime(): Long? = syncedContext?.syncTime

    /**
     * Returns an empty map when the context has no limits.
     */
    fun getLimits(): Map<String, Int> = currentContext.limits.orEmpty()

    /**
     * Counts both consumable and non-consumable products as in-apps. Subscriptions are listed
     * separately, and any other product type appears in neither list.
     */
    fun getInappProducts(): List<Product> = currentContext.products.orEmpty()
        .filter { it.type == ProductType.CONSUMABLE || it.type == ProductType.NON_CONSUMABLE }

    fun getSubscriptionProducts(): List<Product> = currentContext.products.orEmpty()
        .filter { it.type == ProductType.SUBSCRIPTION }

    /**
     * Reads the set that addPurchasedProduct() fills.
     */
    fun hasProcessedPurchase(productId: String) = productId in storage.purchasedProducts

    //endregion

    //region Observables

    fun observeConfigLoaded(): Observable<Unit> = configLoadedSubject

    fun observeSubscriptionStatusChanged(): Observable<Unit> = subscriptionStatusSubject

    fun observeAuthorizationStatusChanged(): Observable<Unit> = authorizationStatusSubject

    fun observeReferrerChanged(): Observable<Unit> = referrerSubject

    fun observeInAppStatusChanged(): Observable<Unit> = inAppStatusSubject

    fun observePurchasedProductsChanged(): Observable<Unit> = purchasedProductsSubject

    /**
     * These last three delegate to the session counter and the offer manager.
     */
    fun observeSessionNumberChanged(): Observable<Int> = sessionCounter.observeSessionChanged()

    fun observeLimitedOffers(): Observable<List<LtoOffer>> = ltoCampaignManager.observeLimitedOffers()

    fun observeCompleteOfferEvents(): Observable<LtoOffer> = ltoCampaignManager.observeCompleteOfferEvents()

    //endregion

    //region Campaigns

    /**
     * The first campaign whose trigger names the event and whose params all match, narrowed to its
     * active nested campaigns. Unless silent, it is recorded as handed to the game.
     */
    fun campaign(event: String, params: Map<String, String>?, silent: Boolean): Campaign? {
        // The context is read once, so the match, the copy and the default-context check all use
        // the same snapshot even if a load lands mid-call.
        val context = currentContext
        // Campaigns are checked in list order, and the first one that answers wins.
        val original = context.campaigns.orEmpty().firstOrNull { it.answers(event, params) } ?: return null
        // The copy keeps only the nested campaigns that are still active given the tracker's
        // counters and used products. This is how a bundle shrinks as its products are used.
        val campaign = original.copyCampaign(
            getActiveNestedCampaigns(
                campaign = original,
                context = application,
                nestedCampaignCounter = campaignsTracker.getNestedCampaignCounter(),
                allUsedProducts = campaignsTracker.getAllUsedProducts()
            )
        )
        // A silent request records nothing, so lastCampaignName() and getLastImpression() stay
        // unchanged.
        if (!silent) {
            campaignsTracker.trackCampaignRequest(
                Impression(event, params, campaign, original, System.currentTimeMillis())
            )
            // Identity, not equality: the campaign came from the default config. Its type key is
            // then added to config.usedDefaultCampaignTypes.
            if (context === defaultContext) {
                config.usedDefaultCampaignTypes += original.getType().key
            }
        }
        return campaign
    }

    /**
     * Only checks availability: nothing is copied or tracked.
     */
    fun isCampaignAvailableFor(campaignName: String, event: String, params: Map<String, String>?): Boolean =
        currentContext.campaigns.orEmpty().any { it.name == campaignName && it.answers(event, params) }

    /**
     * Looks up the last request for the campaign name, and returns null unless both its type and
     * its event also match.
     */
    fun getLastImpression(type: CampaignType, campaignName: String, event: String): Impression? =
        campaignsTracker.getLastCampaignRequest(campaignName)
            ?.takeIf { it.campaign.getType() == type && it.event == event }

    fun subscribeCampaignUpdates(campaignName: String): Observable<Campaign> =
        campaignUpdateHandler.subscribeCampaignUpdates(campaignName)

    fun unsubscribeCampaignUpdates(campaignName: String) =
        campaignUpdateHandler.unsubscribeCampaignUpdates(campaignName)

    fun getLimitedOffers(): List<LtoOffer> = ltoCampaignManager.getLimitedOffers()

    fun completeOffer(offerName: String) = ltoCampaignManager.completeLtoCampaign(offerName)

    /**
     * The campaign answers when its trigger names the event, its offer (if any) is running, and each
     * trigger param matches the game's params or the game data.
     */
    private fun Campaign.answers(event: String, params: Map<String, String>?): Boolean {
        // A campaign without a trigger never answers.
        val trigger = trigger ?: return false
        if (trigger.event != event) return false
        val offerName = (this as? ILtoCampaign)?.offerName
        // A limited-time campaign answers only while its offer is running.
        if (offerName != null && !ltoCampaignManager.isOfferRunning(offerName)) return false
        // The game's params come second in the sum, so they override game data on a shared key.
        // For example, params {"game_mode": "arcade"} win over "classic".
        val input = gameData() + params.orEmpty()
        // Each trigger param is matched against a single-entry map of its name to the typed input,
        // and a missing input is passed as null. A trigger with no params answers on the event
        // alone.
        return trigger.params.orEmpty().all { it.match(mapOf(it.name to input[it.name].typedFor(it.type))) }
    }

    private fun gameData(): Map<String, Any?> = mapOf(
        "game_mode" to gameMode,
        "game_level" to gameLevel,
        "game_max_level" to gameMaxLevel,
        "subscription_status" to subscriptionStatus?.name,
        "authorization_status" to authorizationStatus?.name,
        "referrer_id" to referrerId,
        "session_number" to getSessionNumber()
    )

    /**
     * The game's params come as strings: a param compared as a number, date or boolean gets the
     * value as one where it reads so.
     */
    private fun Any?.typedFor(paramType: String): Any? = when {
        // Non-strings pass through unchanged, such as game_level as an Int or the session number.
        // Strings for string and choice params pass through as well.
        this !is String || paramType == "string" || paramType == "choice" -> this
        // Only exactly "true" or "false" become booleans. Any other string, such as "True", stays
        // a string.
        paramType == "bool" -> toBooleanStrictOrNull() ?: this
        else -> toLongOrNull() ?: toDoubleOrNull() ?: this
    }

    //endregion

    //region Content

    fun getContentList(group: String, key: String, tags: List<String>): List<Content> =
        contentOf(group, key).filter { it.tags.orEmpty().containsAll(tags) }

    /**
     * Returns null when nothing matches the group and key.
     */
    fun getEarliestContent(group: String, key: String): Content? = contentOf(group, key).minByOrNull { it.date }

    fun getLatestContent(group: String, key: String): Content? = contentOf(group, key).maxByOrNull { it.date }

    /**
     * Content must match both the group and the key.
     */
    private fun contentOf(group: String, key: String) =
        currentContext.content.orEmpty().filter { it.group == group && it.key == key }

    //endregion

    //region Analytics

    private fun <T : EventModel> track(type: EventType, event: T) {
        // The unchecked cast relies on the map pairing each type with a handler for its event
        // class. Where a type has no handler, the event is dropped.
        @Suppress("UNCHECKED_CAST")
        (eventHandlers[type] as? EventHandler<T>)?.handleEvents(listOf(event))
    }

    /**
     * Looks up the tracker's last request under the type's key. The result is null if that type
     * was never requested without silent.
     */
    private fun lastCampaignName(type: CampaignType) = campaignsTracker.getLastCampaignRequest(type.key)?.campaign?.name

    fun trackCustomEvent(event: String, params: Map<String, String>?) =
        track(EventType.SESSION_EVENT, CustomEvent(event, params))

    /**
     * Impression events differ only in the parent flag and the product list. All of them carry the
     * last campaign name for the type.
     */
    fun trackImpression(type: CampaignType) =
        track(EventType.IMPRESSION, ImpressionEvent(type.key, lastCampaignName(type), false, null))

    fun trackParentCampaignImpression(type: CampaignType) =
        track(EventType.IMPRESSION, ImpressionEvent(type.key, lastCampaignName(type), true, null))

    fun trackProductsImpression(type: CampaignType, products: List<String>) =
        track(EventType.IMPRESSION, ImpressionEvent(type.key, lastCampaignName(type), false, products))

    fun trackAdsImpression(type: CampaignType, impression: AdsImpressionData) {
        // Any other implementation of AdsImpressionData matches neither branch and is not tracked.
        when (impression) {
            is ApplovinImpressionData ->
                track(EventType.APPLOVIN_ADS_IMPRESSION, ApplovinAdsImpressionEvent(type.key, impression))
            is IronSourceImpressionData ->
                track(EventType.IRON_SOURCE_ADS_IMPRESSION, IronSourceAdsImpressionEvent(type.key, impression))
        }
    }

    fun trackImpressionFail(type: CampaignType, reason: String) =
        track(EventType.IMPRESSION_FAIL, ImpressionFailEvent(type.key, lastCampaignName(type), reason))

    fun trackClick(type: CampaignType) =
        track(EventType.CLICK, ClickEvent(type.key, lastCampaignName(type), null))

    fun trackProductClick(type: CampaignType, productId: String) {
        // The tracker records the product click for the campaign type, and a click event carrying
        // the product id is also sent.
        campaignsTracker.trackProductClick(type, productId)
        track(EventType.CLICK, ClickEvent(type.key, lastCampaignName(type), productId))
    }

    /**
     * Ads clicks go to their own event type but carry the same fields as ordinary clicks.
     */
    fun trackAdsClick(type: CampaignType) =
        track(EventType.ADS_CLICK, ClickEvent(type.key, lastCampaignName(type), null))

    fun trackAdsProductClick(type: CampaignType, productId: String) {
        campaignsTracker.trackProductClick(type, productId)
        track(EventType.ADS_CLICK, ClickEvent(type.key, lastCampaignName(type), productId))
    }

    fun trackIncomeTransaction(source: String, bonuses: List<BonusInfo>, product: ProductInfo?) =
        track(EventType.TRANSACTION, TransactionEvent("income", source, bonuses, product))

    /**
     * An expense carries bonuses only, with no source or product.
     */
    fun trackExpenseTransaction(bonuses: List<BonusInfo>) =
        track(EventType.TRANSACTION, TransactionEvent("expense", null, bonuses, null))

    /**
     * All three entry points share onProductUsed().
     */
    fun trackRewardGranted(productId: String) = onProductUsed(productId)

    fun trackFreeBonusGranted(productId: String) = onProductUsed(productId)

    fun trackOrdinaryProductUsed(productId: String) = onProductUsed(productId)

    private fun onProductUsed(productId: String) {
        // The tracker records the use before the update handler is told about it.
        campaignsTracker.trackProductUsed(productId)
        campaignUpdateHandler.onProductUsed(productId)
    }

    //endregion

    //region Purchases

    fun trackSubscriptionActivation(isTrial: Boolean, productId: String, price: String, currency: String,
                                    transactionId: String?, purchaseToken: String?) {
        // The event is tracked first, then the server is asked to validate the purchase as a
        // subscription.
        trackSubscription(isTrial, PurchaseEvent(productId, price, currency, transactionId, purchaseToken, false))
        validatePurchase(productId, true, transactionId, purchaseToken)
    }

    /**
     * External activations are flagged true and are not validated.
     */
    fun trackExternalSubscriptionActivation(isTrial: Boolean, productId: String, price: String, currency: String,
                                            transactionId: String?, purchaseToken: String?) =
        trackSubscription(isTrial, PurchaseEvent(productId, price, currency, transactionId, purchaseToken, true))

    fun trackInApp(productId: String, price: String, currency: String, transactionId: String?, purchaseToken: String?) {
        // Works like subscription activation, except that validation runs with isSubscription set
        // to false.
        trackInApp(PurchaseEvent(productId, price, currency, transactionId, purchaseToken, false))
        validatePurchase(productId, false, transactionId, purchaseToken)
    }

    fun trackExternalInApp(productId: String, price: String, currency: String, transactionId: String?, purchaseToken: String?) =
        trackInApp(PurchaseEvent(productId, price, currency, transactionId, purchaseToken, true))

    private fun trackSubscription(isTrial: Boolean, event: PurchaseEvent) {
        // A trial and a paid activation are sent as different event types.
        track(if (isTrial) EventType.TRIAL_ACTIVATION else EventType.PAID_SUBSCRIPTION_ACTIVATION, event)
        // Subscriptions join the purchased products but do not signal an in-app status change.
        addPurchasedProduct(event.productId, isInApp = false)
    }

    private fun trackInApp(event: PurchaseEvent) {
        track(EventType.IN_APP, event)
        addPurchasedProduct(event.productId, isInApp = true)
    }

    /**
     * The server validates a store purchase, which needs both its transaction id and its token.
     */
    private fun validatePurchase(productId: String, isSubscription: Boolean, transactionId: String?, purchaseToken: String?) {
        // Returns without validating if either the transaction id or the token is missing, as with
        // the external variants.
        if (transactionId == null || purchaseToken == null) return
        purchaseTracker.validatePurchase(PurchaseRecord(productId, isSubscription, transactionId, purchaseToken))
    }

    private fun addPurchasedProduct(productId: String, isInApp: Boolean) {
        val products = storage.purchasedProducts
        // A product already stored emits nothing. For example, buying gems_100 a second time fires
        // neither callback.
        if (productId in products) return
        // The purchased products are stored as a new set: the old one plus this product.
        storage.purchasedProducts = products + productId
        // Only in-app purchases signal an in-app status change, while every newly stored product
        // signals a purchased-products change.
        if (isInApp) inAppStatusSubject.onNext(Unit)
        purchasedProductsSubject.onNext(Unit)
    }

    //endregion
}
