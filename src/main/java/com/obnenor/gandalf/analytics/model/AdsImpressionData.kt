/*
 * Shared contract for ad impression records: id, network and an optional impression id.
 */
package com.obnenor.gandalf.analytics.model

interface AdsImpressionData {
    val id: String
    val network: String
    val impressionId: String?
}
