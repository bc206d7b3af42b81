package com.obnenor.gandalf.utils

import java.io.File

/**
 * For example, "/data/cache".appendPath("purchases") gives "/data/cache/purchases".
 */
fun String.appendPath(path: String): String = File(this, path).path
