/*
 * Answers Flutter method-channel calls by name, always treating target as the MainActivity and
 * handing work to its helpers for text-to-speech, audio rendering, update downloads, audio export
 * and opening settings or links. Every named branch either replies at once or passes result to an
 * object that keeps it (a TTS listener, a render task, or the activity's pendingExport), then
 * returns. State shared across calls lives on the activity: tts, ttsReady and pendingExport. Slow
 * work happens later: rendering on a new thread, speaking after engine initialization, and export
 * after a storage-permission request.
 */
package app.audio.export

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.audio.UmengInitializer
import com.telvator.lmxmbk.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale

// kind selects which callback body this instance carries.
class MediaDispatcher(
    val kind: Int,
    val target: Any?,
    val payload: Any?
) :
    MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val method = call.method
        if (method != null) {
            // The cast runs before the name is matched, so every non-null call, even an unknown
            // one, needs target to be a MainActivity.
            val activity = target as MainActivity
            val arguments = call.arguments
            when (method) {
                "prepareUmengAnalyticsInitialization" -> {
                    // The "flutter." prefix and this preferences file are where the Flutter
                    // shared_preferences plugin keeps its values.
                    if (!activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                            .getBoolean("flutter.privacy_consent_agreed", false)
                    ) {
                        // The flag defaults to false, so a missing key also rejects the call and
                        // nothing below runs.
                        result.error("privacy_not_agreed", "Privacy consent is required before initializing Umeng.", null)
                        return
                    }
                    // payload must be the FlutterEngine here; extra plugins are registered before
                    // UmengInitializer.prepare runs.
                    activity.registerExtraPlugins(payload as FlutterEngine)
                    UmengInitializer.prepare(activity)
                    result.success(null)
                    return
                }
                "speakVoicePreview" -> {
                    // Arguments that are not a map count as empty, so text takes the fallback and
                    // kind becomes an empty string.
                    val args = arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                    var text = args["text"]?.toString()?.trim() ?: ""
                    if (text.isEmpty()) {
                        text = "\u4f60\u597d"
                    }
                    val voiceKind = args["kind"]?.toString()?.trim() ?: ""
                    val tts = activity.tts
                    // An existing engine is reused only once ttsReady is set; otherwise a new
                    // engine replaces activity.tts and this branch sends no reply itself.
                    if (tts != null && activity.ttsReady) {
                        result.success(activity.speakText(tts, voiceKind, text))
                        return
                    }
                    // The engine is created lazily; the listener speaks once it is initialized.
                    activity.tts = TextToSpeech(activity, VoicePreviewInitListener(activity, result, voiceKind, text))
                    return
                }
                "renderAudioEffect" -> {
                    val args = arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                    val sourcePath = args["sourcePath"]?.toString()?.trim() ?: ""
                    val outputPath = args["outputPath"]?.toString()?.trim() ?: ""
                    // Any Number is accepted, so Dart ints arriving as Int or Long both work;
                    // non-numeric values fall back to defaults.
                    val trimStartMs = (args["trimStartMs"] as? Number)?.toLong() ?: 0L
                    // A missing end gives a one-second window, e.g. trimStartMs 2500 yields
                    // trimEndMs 3500.
                    val trimEndMs = (args["trimEndMs"] as? Number)?.toLong() ?: (1000L + trimStartMs)
                    val pitch = (args["pitch"] as? Number)?.toDouble() ?: 1.0
                    val speed = (args["speed"] as? Number)?.toDouble() ?: 1.0
                    // onMethodCall returns at once; the task holds result and activity and is the
                    // only one that replies.
                    Thread(
                        AudioEffectRenderTask(sourcePath, outputPath, trimStartMs, trimEndMs, pitch, speed, activity, result)
                    ).start()
                    return
                }
                "openAppSettings" -> {
                    // Any exception while building or starting the intent is reported as false,
                    // not as a channel error.
                    try {
                        val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.packageName)
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        result.success(false)
                    }
                    return
                }
                "getAppBuildNumber" -> {
                    // A fixed string, not read from package info.
                    result.success("301")
                    return
                }
                "downloadUpdatePackage" -> {
                    // A blank or missing url returns false without touching the downloader.
                    val url = call.argument<String>("url")?.trim() ?: ""
                    if (url.isEmpty()) {
                        result.success(false)
                        return
                    }
                    try {
                        // Whatever startDownload returns is passed through; an exception becomes
                        // an error carrying its message.
                        result.success(activity.startDownload(url))
                    } catch (e: Exception) {
                        result.error("download_update_failed", e.message, null)
                    }
                    return
                }
                "openExternalUrl" -> {
                    val url = call.argument<String>("url")?.trim() ?: ""
                    if (url.isEmpty()) {
                        result.success(false)
                        return
                    }
                    try {
                        // If no app can handle the URI, startActivity throws and the caller gets
                        // false.
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        result.success(true)
                    } catch (e: Exception) {
                        result.success(false)
                    }
                    return
                }
                "stopVoicePreview" -> {
                    // With no engine yet nothing is stopped, but the call still reports true.
                    activity.tts?.stop()
                    result.success(true)
                    return
                }
                "saveAudioToDevice" -> {
                    val args = arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                    val sourcePath = args["sourcePath"]?.toString()?.trim() ?: ""
                    val fileName = args["fileName"]?.toString()?.trim() ?: ""
                    val displayName = if (fileName.isBlank()) "\u97f3\u9891\u4f5c\u54c1.m4a" else fileName
                    // Replace characters that are not allowed in file names.
                    var safeName = displayName.replace(Regex("[\\\\/:*?\"<>|]+"), "_")
                    // The check ignores case, so "Song.M4A" keeps its name without a second
                    // extension.
                    if (!safeName.lowercase(Locale.US).endsWith(".m4a")) {
                        safeName += ".m4a"
                    }
                    val file = File(sourcePath)
                    // The name is built first, but an empty path or missing file rejects the call
                    // before any permission prompt.
                    if (sourcePath.isEmpty() || !file.exists()) {
                        result.error("audio_missing", "Audio file does not exist.", null)
                        return
                    }
                    // Below Android 10 the export waits for the storage permission.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                            activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // Only one export can wait for permission; a second one is refused instead
                        // of overwriting the stored result.
                        if (activity.pendingExport != null) {
                            result.error("audio_export_busy", "Another audio export is pending.", null)
                            return
                        }
                        // This branch does not reply; the stored result stays with pendingExport
                        // until that is handled.
                        activity.pendingExport = MainActivity.PendingAudioExport(sourcePath, safeName, result)
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            activity.exportPermissionRequestCode
                        )
                        return
                    }
                    try {
                        // On Android 10 and above, or with permission already granted, export runs
                        // directly on the calling thread.
                        result.success(activity.exportAudio(file, safeName))
                    } catch (e: Exception) {
                        result.error("audio_export_failed", e.message, null)
                    }
                    return
                }
            }
        }
        // Reached only when method is null or matches no branch above.
        result.notImplemented()
    }
}
