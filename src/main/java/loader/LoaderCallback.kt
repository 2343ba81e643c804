/*
 * A callback contract with one fallback action for the plugin adapter loader.
 */
package loader

/** Handed in by loadPluginAdapter's caller: the way to load when the plugin adapter is not used. */
interface LoaderCallback {
    fun useOriginLoader()
}
