/*
 * Holds a logging switch shared by all the adapter code, a pass-through string accessor, and a
 * lookup of the signing-certificate digest that reads whichever certificate field the running API
 * level provides.
 */
package adapter

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

object AdapterUtils {
    /**
     * Static and mutable, so a value set by one caller is seen by all until it is set again.
     */
    @JvmField
    var canLog = false

    /** The code's strings are hidden from a reader; the value is answered as given. */
    @JvmStatic
    fun get(value: String): String = value

    /** Hex SHA-256 of the installed package's first signing certificate; null when not installed or unsigned. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun digest(context: Context, packageName: String): String? {
        val signers = try {
            // From API 28 the signing info is read; older releases use the deprecated signatures
            // array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager
                    .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners
            } else {
                context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
            }
        } catch (error: PackageManager.NameNotFoundException) {
            return null
        }
        // Only the first signer counts, so any further signers are ignored.
        val certificate = signers?.firstOrNull() ?: return null
        // Each byte becomes two lower-case hex digits, so the result is always 64 characters long.
        return MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
