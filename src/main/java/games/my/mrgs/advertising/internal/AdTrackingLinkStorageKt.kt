@file:JvmName("AdTrackingLinkStorageKt")

package games.my.mrgs.advertising.internal

/**
 * MRGS advertising tracking links storage json keys
 */
internal const val KEY_LINKS = "links"

/**
 * MRGS advertising tracking link preferences storage name
 */
internal const val PREF_NAME = "games.my.mrgs.advertising.tracking-links"
