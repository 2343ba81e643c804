/*
 * Hosts the Flutter UI and exposes one app-control method channel through which Dart asks for
 * native services: plugin setup gated on stored privacy consent, self-update downloads, opening
 * settings or links, text-to-speech previews, audio rendering and copying audio into shared music
 * storage. configureFlutterEngine adds plugins and wires the channel, and each method name
 * dispatches to a helper that answers the Dart Result, sometimes later from a TTS init callback, a
 * background thread or the permission callback. State shared across calls includes the TTS engine
 * and its ready flag, at most one export waiting on a permission reply, and the download id,
 * target file and receiver that tie an enqueued download to its completion broadcast. onDestroy
 * unregisters the receiver and shuts down the engine.
 */
package com.telvator.lmxmbk

import android.Manifest
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin

import app.audio.AudioTranscoder
import app.audio.UmengInitializer

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

import jalrerex.JalrerexPlugin
import jalrerex.csj.JalrerexCsjPlugin

import j3.i0_2
import k2.d
import k3.bb
import l2.g0_2
import m2.g_2
import n2.d0_2
import o1.f_2

import java.io.File
import java.util.Locale

class MainActivity : FlutterActivity() {
    /**
     * Calls arrive only if the Dart side opens a MethodChannel with exactly this name.
     */
    private val appControlChannelName = "telvator_lmxmbk/app_control"
    /**
     * Passed to requestPermissions in saveAudio and compared in onRequestPermissionsResult, so
     * only the reply to this request resumes a pending export.
     */
    internal val exportPermissionRequestCode = 4206
    /**
     * Set by the first registerDownloadReceiver call and kept until onDestroy, so later downloads
     * reuse one registered receiver.
     */
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Id of the most recently enqueued download; -1 means none, and the receiver ignores
     * completion broadcasts carrying any other id.
     */
    private var downloadId: Long = -1L
    internal var tts: TextToSpeech? = null
    /**
     * Set only after the init callback reports SUCCESS; speakPreview speaks directly only when
     * this is true and tts is non-null.
     */
    internal var ttsReady = false
    /**
     * Holds at most one export waiting for WRITE_EXTERNAL_STORAGE; while set, saveAudio rejects
     * further exports that also need the permission.
     */
    internal var pendingExport: PendingAudioExport? = null
    /**
     * Keeps registerExtraPlugins to one pass even when it is reached from both
     * configureFlutterEngine and the Umeng preparation call.
     */
    private var pluginsRegistered = false

    /**
     * Carries what is needed to finish an export after the permission dialog, including the Dart
     * Result that is still unanswered.
     */
    internal data class PendingAudioExport(
        val sourcePath: String,
        val fileName: String,
        val result: MethodChannel.Result
    )

    /**
     * Core plugins are always added; the extra set is added here only if consent is already
     * stored, otherwise it waits for prepareUmengAnalyticsInitialization.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val binaryMessenger = flutterEngine.dartExecutor.binaryMessenger
        registerCorePlugins(flutterEngine)
        if (isPrivacyAgreed()) {
            registerExtraPlugins(flutterEngine)
        }
        scheduleTitleRefresh()
        MethodChannel(
            binaryMessenger,
            appControlChannelName
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getAppBuildNumber" -> {
                    // A fixed value; nothing is read from the package info.
                    result.success("301")
                }

                "prepareUmengAnalyticsInitialization" -> {
                    // Consent is read from preferences on every call, so a value Dart saved just
                    // before this call is seen.
                    if (!isPrivacyAgreed()) {
                        result.error(
                            "privacy_not_agreed",
                            "Privacy consent is required before initializing Umeng.",
                            null
                        )
                        return@setMethodCallHandler
                    }
                    // Repeated calls add nothing because of pluginsRegistered; the plugins are
                    // added before UmengInitializer.prepare runs.
                    registerExtraPlugins(flutterEngine)
                    UmengInitializer.prepare(this)
                    result.success(null)
                }

                "downloadUpdatePackage" -> {
                    // A missing, non-string or blank url becomes empty and is answered with false
                    // rather than an error.
                    val url = call.argument<String>("url")?.trim().orEmpty()
                    if (url.isEmpty()) {
                        result.success(false)
                        return@setMethodCallHandler
                    }
                    try {
                        // Dart receives startDownload's Boolean: false for a non-http(s) scheme or
                        // an unavailable download directory, true once enqueued.
                        result.success(startDownload(url))
                    } catch (error: Exception) {
                        result.error("download_update_failed", error.message, null)
                    }
                }

                "openAppSettings" -> {
                    try {
                        startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:$packageName")
                            ).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                        )
                        result.success(true)
                    } catch (error: Exception) {
                        // Any launch failure, such as no activity handling the intent, is reported
                        // as false rather than as a channel error.
                        result.success(false)
                    }
                }

                "moveTaskToBackground" -> {
                    // A finishing or destroyed activity answers false without attempting the move.
                    if (isFinishing || isDestroyed) {
                        result.success(false)
                    } else {
                        try {
                            // With true the task moves back even when this activity is not its
                            // root; the returned Boolean is passed straight to Dart.
                            result.success(moveTaskToBack(true))
                        } catch (error: Exception) {
                            result.error("move_task_failed", "返回桌面失败，请重试", null)
                        }
                    }
                }

                "openExternalUrl" -> {
                    val url = call.argument<String>("url")?.trim().orEmpty()
                    if (url.isEmpty()) {
                        result.success(false)
                        return@setMethodCallHandler
                    }
                    try {
                        // Unlike startDownload, no scheme is checked here; any URI that parses is
                        // offered to the system, and an exception becomes false.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        result.success(true)
                    } catch (error: Exception) {
                        result.success(false)
                    }
                }

                "speakVoicePreview" -> speakPreview(call.arguments, result)
                "renderAudioEffect" -> renderAudio(call.arguments, result)
                "saveAudioToDevice" -> saveAudio(call.arguments, result)
                "stopVoicePreview" -> {
                    // Only the current utterance is halted; the engine is kept for the next
                    // preview.
                    stopPreview()
                    result.success(true)
                }

                else -> result.notImplemented()
            }
        }
    }

    // Registration failures are ignored so one broken plugin does not block the rest.
    private fun addPlugin(flutterEngine: FlutterEngine, plugin: FlutterPlugin) {
        try {
            flutterEngine.plugins.add(plugin)
        } catch (error: Exception) {
        }
    }

    /**
     * Added on every engine configuration regardless of consent, each through addPlugin so one
     * failure skips only that plugin.
     */
    private fun registerCorePlugins(flutterEngine: FlutterEngine) {
        addPlugin(flutterEngine, JniPlugin())
        addPlugin(flutterEngine, JniFlutterPlugin())
        addPlugin(flutterEngine, i0_2())
        addPlugin(flutterEngine, d0_2())
        addPlugin(flutterEngine, bb())
        addPlugin(flutterEngine, g_2())
        addPlugin(flutterEngine, g0_2())
        addPlugin(flutterEngine, d())
        addPlugin(flutterEngine, y1.a_2())
        addPlugin(flutterEngine, JalrerexPlugin())
        addPlugin(flutterEngine, JalrerexCsjPlugin())
    }

    // Analytics-related plugins are only registered once, after privacy consent.
    internal fun registerExtraPlugins(flutterEngine: FlutterEngine) {
        if (pluginsRegistered) return
        addPlugin(flutterEngine, f_2())
        addPlugin(flutterEngine, v1.a_2())
        addPlugin(flutterEngine, w1.a_2())
        addPlugin(flutterEngine, UmengCommonSdkPlugin())
        // Set after all four attempts even if some threw inside addPlugin, so failed plugins are
        // not retried later.
        pluginsRegistered = true
    }

    /**
     * The file name and "flutter." key prefix are those used by Flutter's shared_preferences
     * plugin, so this reads the flag Dart writes; an absent key counts as not agreed.
     */
    private fun isPrivacyAgreed(): Boolean {
        return getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getBoolean("flutter.privacy_consent_agreed", false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Repeated in onResume and configureFlutterEngine so the title is reapplied at each of
        // those points.
        scheduleTitleRefresh()
    }

    override fun onResume() {
        super.onResume()
        scheduleTitleRefresh()
    }

    override fun onDestroy() {
        // runCatching absorbs the exception unregisterReceiver throws if the receiver is no longer
        // registered.
        downloadReceiver?.let { receiver ->
            runCatching { unregisterReceiver(receiver) }
        }
        downloadReceiver = null
        tts?.stop()
        // stop halts speech, then shutdown releases the engine; clearing the field makes the next
        // preview build a new one.
        tts?.shutdown()
        tts = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Replies to other request codes are left to the superclass call above.
        if (requestCode != exportPermissionRequestCode) return
        val export = pendingExport ?: return
        // Cleared before answering, so a new export can be queued even if exportAudio throws
        // below.
        pendingExport = null
        // Only one permission is requested, so only the first result is read; an empty array, as
        // from a cancelled dialog, counts as denied.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            export.result.error(
                "audio_export_permission_denied",
                "Storage permission denied.",
                null
            )
            return
        }
        try {
            export.result.success(exportAudio(File(export.sourcePath), export.fileName))
        } catch (error: Exception) {
            export.result.error("audio_export_failed", error.message, null)
        }
    }

    /**
     * Applies the title now, once the decor view runs its queue, and again after 500 ms and 1500
     * ms; every pass recomputes the same value.
     */
    private fun scheduleTitleRefresh() {
        updateTitle()
        window.decorView.post { updateTitle() }
        window.decorView.postDelayed({ updateTitle() }, 500)
        window.decorView.postDelayed({ updateTitle() }, 1500)
    }

    private fun updateTitle() {
        // A blank resource string falls back to the companion constant, and the result also labels
        // the task in the recents screen.
        val resolvedTitle = getString(R.string.app_title)
            .trim()
            .ifEmpty { CHINESE_APP_TITLE }
        title = resolvedTitle
        setTaskDescription(ActivityManager.TaskDescription(resolvedTitle))
    }

    private fun renderAudio(arguments: Any?, result: MethodChannel.Result) {
        // A non-map argument is treated as empty, so both paths become "" and are passed to
        // AudioTranscoder unchanged.
        val args = arguments as? Map<*, *> ?: emptyMap<String, Any>()
        val sourcePath = args["sourcePath"]?.toString()?.trim().orEmpty()
        val outputPath = args["outputPath"]?.toString()?.trim().orEmpty()
        val trimStartMs = (args["trimStartMs"] as? Number)?.toLong() ?: 0L
        // Without trimEndMs the range is one second long: trimStartMs 2500 gives trimEndMs 3500;
        // with neither key it is 0 to 1000.
        val trimEndMs = (args["trimEndMs"] as? Number)?.toLong() ?: (trimStartMs + 1000L)
        val pitch = (args["pitch"] as? Number)?.toDouble() ?: 1.0
        val speed = (args["speed"] as? Number)?.toDouble() ?: 1.0

        // Rendering runs on a new thread, and the answer is posted back with runOnUiThread because
        // channel results are delivered on the main thread.
        Thread {
            try {
                val currentOutputPath = AudioTranscoder.renderAudioEffect(
                    sourcePath,
                    outputPath,
                    trimStartMs,
                    trimEndMs,
                    pitch,
                    speed
                )
                // Dart receives the path AudioTranscoder returns, not the requested outputPath.
                runOnUiThread { result.success(currentOutputPath) }
            } catch (error: Exception) {
                runOnUiThread {
                    result.error("audio_render_failed", error.message, null)
                }
            }
        }.start()
    }

    private fun speakPreview(arguments: Any?, result: MethodChannel.Result) {
        val args = arguments as? Map<*, *> ?: emptyMap<Any, Any>()
        // Blank or missing text is replaced by a fixed greeting so the preview always has
        // something to say.
        val text = args["text"]?.toString()?.trim().orEmpty().ifEmpty { "你好" }
        val kind = args["kind"]?.toString()?.trim().orEmpty()

        val currentTts = tts
        // Fast path: a ready engine speaks immediately and the result is answered synchronously.
        if (currentTts != null && ttsReady) {
            result.success(speakText(currentTts, kind, text))
            return
        }

        // Otherwise a new engine is built and the result is answered from its init callback, on
        // the UI thread; a failed init answers false.
        tts = TextToSpeech(this) { status ->
            runOnUiThread {
                // The field is read again at callback time rather than captured, so the engine
                // used is whatever tts holds then.
                val engine = tts
                if (status == TextToSpeech.SUCCESS && engine != null) {
                    ttsReady = true
                    result.success(speakText(engine, kind, text))
                } else {
                    result.success(false)
                }
            }
        }
    }

    internal fun speakText(engine: TextToSpeech, kind: String, text: String): Boolean {
        // Locale.CHINA is set before every utterance; only LANG_NOT_SUPPORTED and
        // LANG_MISSING_DATA abort, while other available-level results proceed.
        val localeResult = engine.setLanguage(Locale.CHINA)
        if (localeResult == TextToSpeech.LANG_NOT_SUPPORTED || localeResult == TextToSpeech.LANG_MISSING_DATA) {
            return false
        }

        // The voice is chosen first, then pitch and rate are set on top of it.
        applyVoice(engine, kind)

        // Pitch and rate are multipliers where 1.0 is the engine's normal: "robot" speaks at 0.72
        // times normal rate, and any unknown kind, including "", resets both to 1.0.
        when (kind) {
            "sweet" -> {
                engine.setPitch(1.55f)
                engine.setSpeechRate(1.02f)
            }

            "robot" -> {
                engine.setPitch(0.92f)
                engine.setSpeechRate(0.72f)
            }

            "deep" -> {
                engine.setPitch(0.52f)
                engine.setSpeechRate(0.78f)
            }

            else -> {
                engine.setPitch(1.0f)
                engine.setSpeechRate(1.0f)
            }
        }

        // Stopping first and QUEUE_FLUSH together drop any earlier preview; the timestamp makes
        // each utterance id distinct.
        engine.stop()
        val utteranceId = "voice_preview_${System.currentTimeMillis()}"
        // True means the utterance was queued, not that playback finished.
        return engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId) == TextToSpeech.SUCCESS
    }

    private fun stopPreview() {
        tts?.stop()
    }

    private fun saveAudio(arguments: Any?, result: MethodChannel.Result) {
        val args = arguments as? Map<*, *> ?: emptyMap<String, Any>()
        val sourcePath = args["sourcePath"]?.toString()?.trim().orEmpty()
        val fileName = args["fileName"]?.toString()?.trim().orEmpty()
        // The name is sanitized before the source check, so pendingExport always stores the final
        // name.
        val safeFileName = sanitizeFileName(fileName)
        val sourceFile = File(sourcePath)
        if (sourcePath.isEmpty() || !sourceFile.exists()) {
            result.error("audio_missing", "Audio file does not exist.", null)
            return
        }

        // The storage permission is checked only below Android 10; from Q the copy goes through
        // MediaStore and needs no such grant.
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // A second export needing the permission is refused while the first still waits for
            // its dialog.
            if (pendingExport != null) {
                result.error("audio_export_busy", "Another audio export is pending.", null)
                return
            }
            // The Result is stored and answered later in onRequestPermissionsResult.
            pendingExport = PendingAudioExport(sourcePath, safeFileName, result)
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                exportPermissionRequestCode
            )
            return
        }

        try {
            result.success(exportAudio(sourceFile, safeFileName))
        } catch (error: Exception) {
            result.error("audio_export_failed", error.message, null)
        }
    }

    /**
     * Returns a file path below Android 10 and a content URI string from Q onward.
     */
    internal fun exportAudio(sourceFile: File, fileName: String): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            exportAudioToMediaStore(sourceFile, fileName)
        } else {
            exportAudioToPublicMusic(sourceFile, fileName)
        }
    }

    /**
     * The directory is created on demand; if creation fails, opening the output stream throws,
     * which callers report as audio_export_failed.
     */
    private fun exportAudioToPublicMusic(sourceFile: File, fileName: String): String {
        val musicDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
            "示例音频"
        )
        if (!musicDir.exists()) {
            musicDir.mkdirs()
        }

        // An existing file of the same name is never overwritten; a numbered name is used instead.
        val targetFile = uniqueOutputFile(musicDir, fileName)
        sourceFile.inputStream().use { input ->
            targetFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }

        // Scanning registers the new file with the media store so music apps list it; the MIME
        // type matches the .m4a extension.
        MediaScannerConnection.scanFile(
            this,
            arrayOf(targetFile.absolutePath),
            arrayOf("audio/mp4"),
            null
        )
        return targetFile.absolutePath
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun exportAudioToMediaStore(sourceFile: File, fileName: String): String {
        val resolver = contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp4")
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_MUSIC + "/示例音频"
            )
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        // The audio collection on the primary external volume.
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val item = resolver.insert(collection, values)
            ?: throw IllegalStateException("Unable to create audio media item.")

        // The pending media item is removed again if anything fails.
        try {
            // A null stream is turned into an exception so the catch block removes the empty row.
            resolver.openOutputStream(item)?.use { output ->
                sourceFile.inputStream().use { input ->
                    input.copyTo(output)
                }
            } ?: throw IllegalStateException("Unable to open audio output stream.")

            // Only IS_PENDING is updated, making the finished item visible.
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(item, values, null, null)
            return item.toString()
        } catch (error: Exception) {
            // The half-written row is deleted, then the error is rethrown so the caller answers
            // audio_export_failed.
            resolver.delete(item, null, null)
            throw error
        }
    }

    private fun sanitizeFileName(value: String): String {
        // Blank names get a default, and each run of characters in the set \ / : * ? " < > |
        // becomes one underscore: "a/b::c" becomes "a_b_c".
        val trimmed = value.ifBlank { "音频作品.m4a" }
            .replace(Regex("[\\\\/:*?\"<>|]+"), "_")
        // The suffix check ignores case: "Clip.M4A" is kept, while "clip.mp3" becomes
        // "clip.mp3.m4a".
        return if (trimmed.lowercase(Locale.US).endsWith(".m4a")) trimmed else "$trimmed.m4a"
    }

    private fun uniqueOutputFile(directory: File, fileName: String): File {
        // Splits at the last dot; a name without one keeps the whole name as base and uses m4a. If
        // "song.m4a" exists, "song_1.m4a" is tried, then "song_2.m4a".
        val baseName = fileName.substringBeforeLast('.', fileName)
        val extension = fileName.substringAfterLast('.', "m4a")
        var target = File(directory, fileName)
        var index = 1
        while (target.exists()) {
            target = File(directory, "${baseName}_$index.$extension")
            index += 1
        }
        return target
    }

    private fun applyVoice(engine: TextToSpeech, kind: String) {
        // Without a voice list, or with no Chinese voice, the engine keeps its current voice; a
        // failing setter is ignored.
        val voices = engine.voices ?: return
        val selected = pickChineseVoice(voices, kind) ?: return
        runCatching { engine.voice = selected }
    }

    /**
     * Keeps voices whose language is "zh" or "cmn" (Locale.CHINESE.language is "zh") and returns
     * the highest score; ties go to the first in iteration order, and an empty list gives null.
     */
    private fun pickChineseVoice(voices: Set<Voice>, kind: String): Voice? {
        return voices
            .filter { voice ->
                val language = voice.locale.language.lowercase(Locale.US)
                language == "zh" ||
                    language == "cmn" ||
                    language == Locale.CHINESE.language
            }
            .maxByOrNull { voice -> scoreVoice(voice, kind) }
    }

    // Prefers mainland, offline voices; for "deep" also favours male-sounding voices.
    private fun scoreVoice(voice: Voice, kind: String): Int {
        // Name, language tag and features are lowercased and joined so one substring search covers
        // all three.
        val name = voice.name.lowercase(Locale.US)
        val localeTag = voice.locale.toLanguageTag().lowercase(Locale.US)
        val features = voice.features?.joinToString(" ")?.lowercase(Locale.US).orEmpty()
        val combined = "$name $localeTag $features"
        var score = 0

        // A mainland voice earns 8 points and an offline one 3, so outside "deep" an offline CN
        // voice scores 11.
        if (voice.locale.country.equals("CN", ignoreCase = true)) {
            score += 8
        }

        if (!voice.isNetworkConnectionRequired) {
            score += 3
        }

        when (kind) {
            "deep" -> {
                // Substring matching means "female" also contains "male" and "woman" contains
                // "man": an offline CN voice named "female" nets 11 + 80 - 120 = -29, while one
                // named only "male" scores 91.
                if (combined.contains("male") || combined.contains("man") ||
                    combined.contains("masculine") || combined.contains("男")
                ) {
                    score += 80
                }
                if (combined.contains("female") || combined.contains("woman") ||
                    combined.contains("feminine") || combined.contains("女")
                ) {
                    score -= 120
                }
            }
        }

        return score
    }

    internal fun startDownload(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        // Only http and https are accepted, in any letter case; other schemes return false without
        // enqueuing.
        if (scheme != "https" && scheme != "http") {
            return false
        }

        // Uses the app-specific external Downloads directory; a null result, as when storage is
        // unavailable, returns false.
        val downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return false
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }

        // The timestamp gives each download its own file name.
        val targetFile = File(
            downloadDir,
            "example_lmxmbk_update_${System.currentTimeMillis()}.apk"
        )
        // Remembered for installUpdateApk; each new download replaces the previous target.
        updateFile = targetFile

        // The notification stays visible during and after the download, which may use metered and
        // roaming networks.
        val request = DownloadManager.Request(uri)
            .setTitle("正在下载更新包")
            .setDescription("下载完成后将打开安装界面")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(Uri.fromFile(targetFile))
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned id is what the receiver compares incoming broadcasts against.
        downloadId = downloadManager.enqueue(request)
        registerDownloadReceiver()
        Toast.makeText(this, "更新包已开始下载", Toast.LENGTH_SHORT).show()
        return true
    }

    private var updateFile: File? = null

    private fun registerDownloadReceiver() {
        if (downloadReceiver != null) return

        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // Compared with downloadId at broadcast time, so only the latest enqueued download
                // leads to an install attempt.
                if (completedId != downloadId) return
                if (isDownloadSuccessful(completedId)) {
                    installUpdateApk()
                } else {
                    Toast.makeText(context, "更新包下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
                }
            }
        }

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // From Android 13 an explicit export flag is passed; older versions use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(downloadReceiver, filter)
        }
    }

    /**
     * Only STATUS_SUCCESSFUL counts; a missing row or status column returns false, and the cursor
     * is closed by use.
     */
    private fun isDownloadSuccessful(id: Long): Boolean {
        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(id)
        downloadManager.query(query).use { cursor ->
            if (cursor.moveToFirst()) {
                val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                if (statusIndex >= 0) {
                    return cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL
                }
            }
        }
        return false
    }

    /**
     * Steps run in order: the file must exist, pass the signature check and the install permission
     * check before the installer opens.
     */
    private fun installUpdateApk() {
        val apkFile = updateFile ?: return
        if (!apkFile.exists()) {
            Toast.makeText(this, "更新包不存在，请重新下载", Toast.LENGTH_SHORT).show()
            return
        }

        if (!isSignedLikeInstalledApp(apkFile)) {
            // A file that fails verification is deleted, so it cannot be installed later.
            runCatching { apkFile.delete() }
            Toast.makeText(this, "更新包校验失败，请重新下载", Toast.LENGTH_SHORT).show()
            return
        }

        // From Android 8, without install permission the settings page opens and the method stops;
        // the install is not retried here.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !packageManager.canRequestPackageInstalls()
        ) {
            val settingsIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            Toast.makeText(
                this,
                "请允许安装未知来源应用后继续更新",
                Toast.LENGTH_LONG
            ).show()
            startActivity(settingsIntent)
            return
        }

        // The authority must match a FileProvider declared for this app whose paths cover the
        // external Downloads directory, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            this,
            "com.telvator.lmxmbk.update.fileprovider",
            apkFile
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant lets the installer open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(installIntent)
    }

    // The downloaded package must carry this app's package name and signing certificates.
    @Suppress("DEPRECATION")
    private fun isSignedLikeInstalledApp(apkFile: File): Boolean {
        // Any exception while reading the archive or certificates counts as a failed check.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = packageManager.getPackageArchiveInfo(
                    apkFile.absolutePath,
                    PackageManager.GET_SIGNING_CERTIFICATES
                ) ?: return false
                if (archive.packageName != packageName) return false
                // Every signer of the archive must be one the installed package holds, compared as
                // raw X.509 bytes; a null or empty signer list fails.
                val signers = archive.signingInfo?.apkContentsSigners
                if (signers == null || signers.isEmpty()) return false
                signers.all { signer ->
                    packageManager.hasSigningCertificate(
                        packageName,
                        signer.toByteArray(),
                        PackageManager.CERT_INPUT_RAW_X509
                    )
                }
            } else {
                val archive = packageManager.getPackageArchiveInfo(
                    apkFile.absolutePath,
                    PackageManager.GET_SIGNATURES
                ) ?: return false
                if (archive.packageName != packageName) return false
                // Before Android 9 the archive's signature set must equal the installed one
                // exactly; two empty sets still fail because of isNotEmpty.
                val archiveSigners = archive.signatures?.toSet().orEmpty()
                val installedSigners = packageManager
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                    .signatures?.toSet().orEmpty()
                archiveSigners.isNotEmpty() && archiveSigners == installedSigners
            }
        } catch (error: Exception) {
            false
        }
    }

    companion object {
        /**
         * Fallback used by updateTitle when the app_title resource is blank.
         */
        private const val CHINESE_APP_TITLE = "示例熊猫宝库"
    }
}
