/*
 * Names each analytics event category together with the key string that identifies it in store
 * requests and in stored events from the older storage.
 */
package com.obnenor.gandalf.analytics

internal enum class EventType(val key: String) {
    APP_LAUNCH("AppLaunch"),
    INVALID_NATIVE_ELEMENT("InvalidNativeElement"),
    SESSION_EVENT("SessionEvent"),
    SESSION_START_END("StartEndSession"),
    TRACK_INSTALL("TrackInstalls"),
    TRANSACTION("Transaction"),
    FIREBASE_MAPPING("FirebaseMapping"),
    MAILING_STATUS_MAPPING("MailingListStatusesMapping"),
    IMPRESSION("Impression"),
    IRON_SOURCE_ADS_IMPRESSION("LevelPlayAdsImpression"),
    APPLOVIN_ADS_IMPRESSION("ApplovinAdsImpression"),
    IMPRESSION_FAIL("ImpressionFail"),
    TRIAL_ACTIVATION("TrialActivation"),
    PAID_SUBSCRIPTION_ACTIVATION("PaidSubscriptionActivation"),
    IN_APP("inApps"),
    CLICK("Click"),
    ADS_CLICK("AdsClick")
}
