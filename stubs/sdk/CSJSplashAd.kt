// Stand-in for the ad SDK's splash ad. It shows no ad; its mediation manager only records that it
// was destroyed.
package com.bytedance.sdk.openadsdk

class CSJSplashAd {
    class MediationManager {
        var destroyed = false
            private set

        fun destroy() {
            destroyed = true
        }
    }

    val mediationManager = MediationManager()
}
