/*
 * Builds a colon-separated string of Base64-encoded SHA-1 digests, one for each signing signature
 * of the app's own package, and returns an empty string if the package or algorithm can't be
 * found.
 */
@file:JvmName("a")

package com.facebook.internal.o0

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

fun a(ctx: Context): String {
    try {
        val info = ctx.packageManager.getPackageInfo(
            ctx.packageName,
            PackageManager.GET_SIGNATURES,
        )
        val sb = StringBuilder()
        val sha1 = MessageDigest.getInstance("SHA1")
        val signatures = info.signatures.orEmpty()
        for (signature in signatures) {
            // digest() resets the MessageDigest, so each signature is hashed on its own rather
            // than chained to the previous one.
            sha1.update(signature.toByteArray())
            sb.append(
                Base64.encodeToString(
                    sha1.digest(),
                    Base64.DEFAULT,
                ),
            )
            sb.append(":")
        }
        // Drops the trailing colon, and is guarded so a package with no signatures yields an empty
        // string.
        if (sb.isNotEmpty()) {
            sb.setLength(sb.length - 1)
        }
        return sb.toString()
    } catch (e: PackageManager.NameNotFoundException) {
        return ""
    } catch (e: NoSuchAlgorithmException) {
        return ""
    }
}
