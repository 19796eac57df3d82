/*
 * Persists tracking links as one JSON array string in private shared preferences and reads them
 * back. read returns an empty list when the value is missing, empty or unparsable, and skips
 * single entries that fail to parse. write replaces the stored array with every link that
 * serializes.
 */
@file:JvmName("AdTrackingLinkStorageKt")

package games.my.mrgs.advertising.internal

import android.content.Context
import android.content.SharedPreferences
import games.my.mrgs.MRGSLog
import org.json.JSONArray
import org.json.JSONException

/**
 * MRGS advertising tracking links storage json keys
 */
internal const val KEY_LINKS = "links"

/**
 * MRGS advertising tracking link preferences storage name
 */
internal const val PREF_NAME = "games.my.mrgs.advertising.tracking-links"

/**
 * MRGS advertising tracking links storage
 */
class AdTrackingLinkStorage {

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun read(context: Context): List<AdTrackingLink> {
        val links = ArrayList<AdTrackingLink>()
        val prefs = getPrefs(context)
        val linksStr = prefs.getString(KEY_LINKS, null)
        if (linksStr.isNullOrEmpty()) {
            return links
        }
        var jsonLinks: JSONArray? = null
        try {
            jsonLinks = JSONArray(linksStr)
        } catch (e: JSONException) {
            MRGSLog.d("MRGSAdvertising failed couldn't read tracking links json: $e")
        }
        // A parse failure leaves jsonLinks null, which is handled the same way as an empty array.
        if (jsonLinks == null || jsonLinks.length() == 0) {
            return links
        }
        for (i in 0 until jsonLinks.length()) {
            try {
                val jsonLink = jsonLinks.getJSONObject(i)
                links.add(AdTrackingLink(jsonLink))
            } catch (e: JSONException) {
                MRGSLog.d("MRGSAdvertising failed couldn't read tracking link json: $e")
            }
        }
        return links
    }

    /**
     * Links whose toJson throws are left out, so they disappear from storage. commit writes
     * synchronously and reports success; the manager calls this from its worker thread and from
     * onStop.
     */
    fun write(context: Context, links: List<AdTrackingLink>): Boolean {
        val jsonLinks = JSONArray()
        for (link in links) {
            try {
                jsonLinks.put(link.toJson())
            } catch (e: JSONException) {
                MRGSLog.d("MRGSAdvertising failed creation json: $e")
            }
        }
        return getPrefs(context).edit()
            .putString(KEY_LINKS, jsonLinks.toString())
            .commit()
    }
}
