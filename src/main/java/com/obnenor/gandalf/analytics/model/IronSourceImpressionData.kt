/*
 * Impression record that adds nullable ad unit, instance, revenue, test group, auction, segment,
 * lifetime revenue and encrypted CPM details to the shared fields, so readers must handle any
 * absent value.
 */
package com.obnenor.gandalf.analytics.model

internal data class IronSourceImpressionData(
        override val id: String,
        override val network: String,
        override val impressionId: String?,
        val adUnit : String?,
        val instanceName : String?,
        val revenue : Double?,
        val precision : String?,
        val ab : String?,
        val auctionId : String?,
        val segmentName : String?,
        val lifetimeRevenue : Double?,
        val encryptedCPM : String?
) : AdsImpressionData
