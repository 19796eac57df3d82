/*
 * Holds one tracking URL with a shared retry counter and converts it to and from a JSON object
 * with link and attempts keys.
 */
@file:JvmName("AdTrackingLinkKt")

package games.my.mrgs.advertising.internal

import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONException
import org.json.JSONObject

/**
 * MRGS advertising tracking link json keys
 */
internal const val J_LINK = "link"
internal const val J_ATTEMPTS = "attempts"

class AdTrackingLink(val link: String, val attempts: AtomicInteger = AtomicInteger(0)) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put(J_LINK, link)
            put(J_ATTEMPTS, attempts.get())
        }
    }

    /**
     * Throws when either key is missing or has the wrong type, so the storage reader can skip that
     * entry.
     */
    @Throws(JSONException::class)
    constructor(json: JSONObject) : this(
        json.getString(J_LINK),
        AtomicInteger(json.getInt(J_ATTEMPTS))
    )
}
