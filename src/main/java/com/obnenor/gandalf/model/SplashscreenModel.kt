/*
 * Gson fills this splash screen description from JSON, and the "customs" object becomes
 * attributes.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

class SplashscreenModel {

    /**
     * If the JSON lacks this key, reading type throws UninitializedPropertyAccessException.
     */
    @SerializedName("type")
    lateinit var type: String

    @SerializedName("context")
    lateinit var context: SplashscreenContext

    @SerializedName("customs")
    var attributes: Map<String, Any>? = null

}
