/*
 * Holds the limited-time offers in memory, loaded once from a file at construction and saved back
 * after each change. updateOffers and completeLtoCampaign are synchronized; both persist the whole
 * list and then emit the still-running offers, and a completion also emits the completed offer
 * first. Completion is remembered by offer name across context loads.
 */
package com.obnenor.gandalf.core.lto

import android.content.Context
import com.obnenor.gandalf.model.LtoOffer
import com.obnenor.gandalf.utils.Directory
import com.obnenor.gandalf.utils.File
import com.obnenor.gandalf.utils.FileStorage
import com.obnenor.gandalf.utils.Logger
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Keeps the context's limited-time offers, completed ones included, so that a completed offer does
 * not run again when the context is loaded anew.
 */
internal class LtoCampaignManager(context: Context) {
    private val storage = LtoStorage(context)
    private var offers: List<LtoOffer> = storage.loadList(LtoOffer::class.java).orEmpty()
    private val offersSubject = PublishSubject.create<List<LtoOffer>>()
    private val completeSubject = PublishSubject.create<LtoOffer>()

    fun observeLimitedOffers(): Observable<List<LtoOffer>> = offersSubject

    fun observeCompleteOfferEvents(): Observable<LtoOffer> = completeSubject

    /**
     * Running means not completed and start <= now < end; with start 100 and end 200, second 199
     * runs and 200 does not.
     */
    fun getLimitedOffers(): List<LtoOffer> = offers.filter { it.isRunning(nowSeconds()) }

    fun isOfferRunning(offerName: String) = getLimitedOffers().any { it.name == offerName }

    /**
     * Takes the offers of a newly loaded context, keeping the ones already completed.
     */
    @Synchronized
    fun updateOffers(newOffers: List<LtoOffer>) {
        val completed = offers.filter { it.completed }.map { it.name }.toSet()
        // If "spring" was completed and the new context sends "spring" with new dates, it stays
        // completed and never runs; offers missing from the new list are dropped, their completion
        // with them.
        offers = newOffers.map { if (it.name in completed) it.copy(completed = true) else it }
        storage.save(offers)
        offersSubject.onNext(getLimitedOffers())
    }

    @Synchronized
    fun completeLtoCampaign(offerName: String?) {
        // Only a running offer can complete; a null, unknown, expired or already completed name
        // returns without saving or emitting.
        val offer = getLimitedOffers().firstOrNull { it.name == offerName } ?: return
        Logger.log("Complete offer: $offerName")
        val completed = offer.copy(completed = true)
        offers = offers.map { if (it.name == offerName) completed else it }
        storage.save(offers)
        completeSubject.onNext(completed)
        offersSubject.onNext(getLimitedOffers())
    }

    /**
     * Clears memory and file but emits nothing.
     */
    fun reset() {
        offers = emptyList()
        storage.reset()
    }

    private fun nowSeconds() = System.currentTimeMillis() / 1000

    private class LtoStorage(context: Context) : FileStorage(context, Directory.campaigns, File.lto)
}
