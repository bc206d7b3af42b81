/*
 * Supplies a client id, creating and persisting a random UUID at construction whenever storage
 * holds none.
 */
package com.obnenor.gandalf.utils

import com.obnenor.gandalf.core.GeneralStorage
import java.util.UUID

class ClientIdProvider internal constructor(private val storage: GeneralStorage) {
    val clientId: String
        get() = storage.clientId

    init {
        if (storage.clientId.isEmpty()) {
            storage.clientId = UUID.randomUUID().toString()
        }
    }
}
