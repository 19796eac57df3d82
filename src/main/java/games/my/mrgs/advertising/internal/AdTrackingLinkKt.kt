@file:JvmName("AdTrackingLinkKt")

package games.my.mrgs.advertising.internal

/**
 * MRGS advertising tracking link json keys
 */
internal const val J_LINK = "link"
/**
 * Used by both toJson and the JSON constructor; renaming a key makes stored links unreadable.
 */
internal const val J_ATTEMPTS = "attempts"
