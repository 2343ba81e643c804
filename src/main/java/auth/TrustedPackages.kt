/*
 * A registry of trusted packages by signing digest that callers fill and that
 * MediaUtils.findTargetIntent consults when it picks an app.
 */
package auth

object TrustedPackages {
    /** Package-name pattern to the hex SHA-256 digest of its signing certificate, in the order callers add them. */
    @JvmField
    val signatures = LinkedHashMap<String, String>()
}
