package com.obnenor.gandalf.core

import android.content.Context
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.utils.Directory
import com.obnenor.gandalf.utils.File
import com.obnenor.gandalf.utils.FileStorage

/**
 * A loaded context and when it was loaded (milliseconds since the epoch).
 */
internal class SyncedContext(val context: CampaignsContext, val syncTime: Long)

/**
 * The last context loaded, used at the next start until a new one is loaded.
 */
internal class ContextStorage(context: Context) : FileStorage(context, Directory.campaigns, File.context) {
    fun loadContext(): SyncedContext? = loadObject(SyncedContext::class.java)
}
