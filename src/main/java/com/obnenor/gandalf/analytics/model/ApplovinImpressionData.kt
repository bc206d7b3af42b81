/*
 * Impression record that adds optional revenue and precision to the shared fields, with data class
 * value equality.
 */
package com.obnenor.gandalf.analytics.model

internal data class ApplovinImpressionData(
        override val id: String,
        override val network: String,
        override val impressionId: String?,
        val revenue : Double?,
        val precision : String?
        ) : AdsImpressionData
