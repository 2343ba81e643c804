/*
 * Forwards SDK start-up for a context to MediaUtils.initUmengSdk.
 */
package app.audio

import android.content.Context
import app.audio.export.MediaUtils

object UmengInitializer {
    fun prepare(context: Context) {
        MediaUtils.initUmengSdk(context)
    }
}
