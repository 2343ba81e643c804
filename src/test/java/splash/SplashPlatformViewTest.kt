/*
 * Checks that dispose empties the container and destroys the ad's mediation manager, and that it
 * also works when no ad was ever set.
 */
package splash

import android.view.View
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.CSJSplashAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SplashPlatformViewTest {
    @Test
    fun disposeEmptiesTheContainerAndDestroysTheAd() {
        val context = RuntimeEnvironment.getApplication()
        val view = SplashPlatformView()
        view.container = FrameLayout(context).apply { addView(View(context)) }
        view.splashAd = CSJSplashAd()
        assertSame(view.container, view.getView())
        view.dispose()
        assertEquals(0, view.container!!.childCount)
        assertTrue(view.splashAd!!.mediationManager.destroyed)

        // splashAd is null here, and dispose must still not throw.
        SplashPlatformView().apply { container = FrameLayout(context) }.dispose()
    }
}
