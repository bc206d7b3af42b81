/*
 * Stores the purchase queue as a list in a file under the purchases directory, reading and writing
 * through the FileStorage base class.
 */
package com.obnenor.gandalf.purchases

import android.content.Context

import com.obnenor.gandalf.utils.Directory
import com.obnenor.gandalf.utils.File
import com.obnenor.gandalf.utils.FileStorage

internal class PurchasesStorage(context: Context) :
    FileStorage(context, Directory.purchases, File.purchases) {

    fun loadRecords(): List<PurchaseRecord> {
        // A null result from loadList becomes an empty list, so callers never receive null.
        return loadList(PurchaseRecord::class.java)?: emptyList()
    }

    fun saveRecords(records: List<PurchaseRecord>) {
        save(records)
    }
}
