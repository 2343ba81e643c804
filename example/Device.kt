// The device's part for the start example and the tests: what Android's services do on a phone and
// Robolectric has no source for. Text to speech has Chinese (China) with a male and a female voice,
// the codecs pass PCM through, and downloads and permission answers finish when told.
package example

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaFormat
import android.os.Build
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.Locale

/**
 * Plays the device side that Robolectric cannot supply, as static state shared by the start
 * example and the tests. setUp must run before the app touches text to speech or the codecs,
 * because it registers the Chinese (China) locale, the two voices and the pass-through raw decoder
 * and AAC encoder. Each other method completes one pending thing the app started: the speech
 * engine created last finishing its initialisation, the activity's last permission request being
 * answered, or the download manager's last enqueued request finishing. Each acts only on the most
 * recent item, so callers drive them after the app has made its request.
 */
object Device {
    /**
     * Remembers the engine already told to initialise, so a polling caller can invoke
     * initialiseTextToSpeech over and over without firing onInit twice for the same instance.
     */
    private var initialisedEngine: TextToSpeech? = null

    fun setUp() {
        // The voices below default to Locale.CHINA, so that locale is registered as available too.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA)
        ShadowTextToSpeech.addVoice(voice("cmn-cn-x-female", setOf("female")))
        ShadowTextToSpeech.addVoice(voice("cmn-cn-x-male", setOf("male")))
        // One config serves both directions: each buffer's input bytes are copied to the output
        // unchanged, so audio decoded from raw and encoded to AAC keeps its PCM bytes; 8192 is the
        // input and output buffer size.
        val passThrough = ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, passThrough)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough)
    }

    /**
     * Every voice is high quality and normal latency, and needs no network unless network is true;
     * the features set carries the tag that tells the male voice from the female one.
     */
    fun voice(name: String, features: Set<String>, locale: Locale = Locale.CHINA, network: Boolean = false) =
        Voice(name, locale, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, network, features)

    /** The engine the app created last finishes initialising, once. */
    fun initialiseTextToSpeech(status: Int = TextToSpeech.SUCCESS) {
        // Returns quietly when the app has created no engine yet.
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        // A second call for the same engine does nothing, so only a newly created engine gets its
        // onInit.
        if (engine === initialisedEngine) return
        initialisedEngine = engine
        // Calls the engine's init listener directly, on the caller's thread, with the given
        // status.
        shadowOf(engine).onInitListener.onInit(status)
    }

    /** The user answers the permission dialog the activity opened last. */
    fun answerPermission(activity: Activity, granted: Boolean) {
        // With no request open there is nothing to answer.
        val request = shadowOf(activity).lastRequestedPermission ?: return
        // Every requested permission gets the same answer, so two names answered with granted give
        // the results [0, 0].
        val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Granting also records the permissions on the application, so later permission checks see
        // them; a denial leaves earlier grants as they were.
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val data = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { answer })
        // Android's own dispatch, which first closes the open request, then calls onRequestPermissionsResult.
        ReflectionHelpers.callInstanceMethod<Unit>(
            activity, "dispatchRequestPermissionsResult",
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode),
            ReflectionHelpers.ClassParameter.from(Intent::class.java, data)
        )
    }

    /** The last enqueued download finishes with the bytes of [file] at its destination, or fails without one. */
    fun finishDownload(context: Context, file: File?) {
        val manager = shadowOf(context.getSystemService(DownloadManager::class.java))
        // After three enqueues, for example, the last request has id 2.
        val id = manager.requestCount - 1L // ids count up from 0
        val request = shadowOf(manager.getRequest(id))
        // The destination must be a URI with a path; the bytes are written before the status
        // changes, so a receiver that reads the file on completion finds them.
        if (file != null) File(request.destination.path!!).writeBytes(file.readBytes())
        // The completion broadcast carries the same id, so the app's receiver can match it to the
        // request it enqueued.
        request.status = if (file != null) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
        context.sendBroadcast(
            Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
        )
    }

    fun setSdk(level: Int) {
        // Overwrites the static field by reflection, so every later read of Build.VERSION.SDK_INT
        // in this process sees the new level until it is set again.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
    }
}
