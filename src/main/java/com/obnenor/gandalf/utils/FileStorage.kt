/*
 * Base class that binds one JSON file, chosen by directory and file name under the app's files
 * directory, to Gson load, save and delete operations. Construction first moves a leftover copy
 * out of the cache directory, then creates the directory and an empty file if they are missing.
 * Every operation catches exceptions and logs them, then returns null or does nothing.
 */
package com.obnenor.gandalf.utils

import android.content.Context
import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.obnenor.gandalf.utils.extensions.parseListFromJson
import com.google.gson.Gson
import java.io.File

internal abstract class FileStorage(
        private val context: Context,
        private val directoryName: String,
        private val fileName: String
) {
    protected open val gson = Gson()

    private val directory: File by lazy {
        File(context.filesDir, directoryName)
    }

    private val file: File by lazy {
        File(directory, fileName)
    }

    init {
        // Migration must run before the file is created below; otherwise the file would already
        // exist and the cached copy would be skipped.
        migrateFromCacheDir()

        if (!directory.exists())
            directory.mkdir()

        if (!file.exists())
            file.createNewFile()
    }

    /**
     * Moves a file stored in the cacheDir over to the filesDir.
     */
    private fun migrateFromCacheDir() {
        val directoryPath = context.cacheDir.absolutePath.appendPath(directoryName)
        val obsoleteFile = File(directoryPath, fileName)

        if (obsoleteFile.exists() && !file.exists()) {
            // copyTo creates the target's missing parent directories, so this works before the
            // directory exists.
            obsoleteFile.copyTo(file)
            obsoleteFile.delete()
        }
    }

    fun <T> loadObject(type: Class<T>): T? {
        try {
            if (!file.exists()) {
                Logger.log("Can't load data from file $fileName. No such file or directory.")
                return null
            }

            val json = file.readText()
            return gson.parseJsonString(json, type)
        } catch (e: Exception) {
            Logger.logError("Failed to load data of type: ${type.canonicalName} from file: $fileName", e)
        }

        return null
    }

    /**
     * In case of empty list we have to return empty list instead of null
     * in order to be able to distinguish failure from absence of data
     */
    fun <T> loadList(classOf: Class<T>): List<T>? {
        try {
            if (!file.exists()) {
                Logger.log("Can't load data from file $fileName. No such file or directory.")
                return null
            }

            val json = file.readText()
            // A freshly created file is empty, so it yields an empty list instead of being parsed.
            return if (json.isNotEmpty()) gson.parseListFromJson(json, classOf) else listOf()
        } catch (e: Exception) {
            Logger.logError("Failed to load data from file: $fileName", e)
        }

        return null
    }

    fun <T> save(data: T) {
        try {
            val json = gson.toJson(data)
            file.writeText(json)
        } catch (e: Exception) {
            Logger.logError("Failed to save data to file: $fileName", e)
        }
    }

    /**
     * After reset, loads return null until save writes the file again, because writeText recreates
     * it.
     */
    fun reset() {
        try {
            file.delete()
        } catch (e: Exception) {
            Logger.logError("Failed to delete file: $fileName", e)
        }
    }
}
