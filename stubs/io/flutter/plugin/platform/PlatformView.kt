// Stand-in for Flutter's PlatformView: a native view that the engine embeds and later disposes.
package io.flutter.plugin.platform

import android.view.View

/**
 * This lacks the default attach, detach and input-connection callbacks that Flutter's PlatformView
 * has.
 */
interface PlatformView {
    fun getView(): View?
    fun dispose()
}
