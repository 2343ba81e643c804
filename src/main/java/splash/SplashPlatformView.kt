/*
 * Hosts a CSJSplashAd inside a FrameLayout for Flutter; callers set the fields, and dispose
 * empties the layout and destroys the ad's mediation manager.
 */
package splash

import android.view.View
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.CSJSplashAd
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * 开屏广告 PlatformView：承载 CSJSplashAd。
 */
class SplashPlatformView : PlatformView {
    var container: FrameLayout? = null
    var splashAd: CSJSplashAd? = null
    var touchX: Float = 0f
    var touchY: Float = 0f
    var channel: MethodChannel? = null

    /**
     * Throws if container was never set.
     */
    override fun getView(): View = container!!

    override fun dispose() {
        container?.removeAllViews()
        splashAd?.mediationManager?.destroy()
    }
}
