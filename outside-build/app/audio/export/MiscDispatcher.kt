/*
 * Runs one parameterless deferred action, with kind choosing the branch and the target cast to the
 * type that branch needs. Some branches do their work inline: moving from the splash screen to
 * MainActivity, creating and starting the MediaCodec and muxer for an EncoderThread, draining a
 * job queue, and sweeping reclaimed webview instances. The others make one call on or with the
 * target.
 */
package app.audio.export

import android.content.Intent
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler

import androidx.core.util.Consumer
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource
import androidx.media3.exoplayer.video.CompositingVideoSinkProvider
import androidx.webkit.WebViewCompat
import androidx.window.area.WindowAreaControllerImpl
import androidx.window.area.WindowAreaPresentationSessionCallback
import androidx.window.area.WindowAreaSessionCallback
import androidx.window.layout.adapter.extensions.ExtensionWindowBackendApi0

import collect.Singletons

import com.byazt.no.hk
import com.telvator.lmxmbk.MainActivity
import com.telvator.lmxmbk.SplashActivity
import com.ryanheise.just_audio.AudioPlayer

import encoding.CodecCallback
import encoding.EncoderThread

import io.flutter.plugin.platform.s

import java.io.InputStream

import jobs.JobQueue

import messaging.MessageChannel

import org.apache.tika.parser.external.ExternalParser

import results.ResultProxy

import startup.FontPrefetchTask

import tasks.PendingTask

import webview.InstanceManager
import webview.InstanceManagerApi
import webview.StrongReferenceReply
import webview.WeakInstanceReference

/**
 * Carries no argument, so every branch works from target alone.
 */
class MiscDispatcher(
    val target: Any?,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as SplashActivity
                // Does nothing once the splash is finishing, so a run after finish() cannot start
                // MainActivity again.
                if (!activity.isFinishing) {
                    val next = Intent(activity, MainActivity::class.java)
                    // Copies any launch extras so MainActivity gets what the splash was started
                    // with; a null intent or null extras copies nothing.
                    activity.intent?.extras?.let(next::putExtras)
                    activity.startActivity(next)
                    @Suppress("DEPRECATION")
                    activity.overridePendingTransition(0, 0)
                    activity.finish()
                }
            }
            1 -> {
                val encoder = target as EncoderThread
                // For example, 44100 Hz stereo gives 2 × 44100 × 2 × 0.000001 = 0.1764 bytes per
                // microsecond.
                val format = encoder.format
                // 16-bit PCM bytes produced per microsecond of audio.
                encoder.bytesPerMicrosecond =
                    16 / 8.0f *
                        format.getInteger(MediaFormat.KEY_SAMPLE_RATE) *
                        format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) *
                        1.0E-6f
                var codec: MediaCodec? = null
                try {
                    codec = MediaCodec.createByCodecName(encoder.codecName)
                    // Codec callbacks arrive on a Handler over the encoder's looper; the callback
                    // is set before configure, as asynchronous MediaCodec use requires.
                    codec.setCallback(CodecCallback(encoder), Handler(encoder.looper))
                    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    codec.start()
                    val muxer = encoder.muxerFactory.create(encoder.options.outputPath)
                    // codec and muxer are stored only after both exist, so a failure leaves these
                    // fields untouched.
                    encoder.codec = codec
                    encoder.muxer = muxer
                } catch (error: Exception) {
                    // The codec is released if it was created, even when it had already started
                    // and the muxer failed; then the error is reported.
                    codec?.release()
                    encoder.onError(error)
                }
            }
            2 -> com.byazt.no.f.b(target as hk)
            3 -> DefaultAnalyticsCollector.Q(target as DefaultAnalyticsCollector)
            4 -> SsMediaSource.a(target as SsMediaSource)
            5 -> CompositingVideoSinkProvider.a(target as CompositingVideoSinkProvider)
            6 -> WebViewCompat.a(target as WebViewCompat.WebViewStartUpCallback)
            7 -> WindowAreaControllerImpl.b(target as WindowAreaPresentationSessionCallback)
            8 -> WindowAreaControllerImpl.a(target as WindowAreaSessionCallback)
            9 -> WindowAreaControllerImpl.RearDisplaySessionConsumer.b(target as WindowAreaControllerImpl.RearDisplaySessionConsumer)
            10 -> ExtensionWindowBackendApi0.a(target as Consumer<*>)
            11 -> {
                val result = target as ResultProxy
                (result.delegate as ResultProxy).notImplemented()
            }
            12 -> {
                val renderer = target as AudioPlayer.ObserverRenderer
                val player = renderer.`this$0`
                if (player.J()) {
                    player.b()
                }
            }
            13 -> {
                // The loop checks current again after every task, so an action that sets current
                // stops the draining and leaves the rest queued; an empty queue also ends it.
                val queue = target as JobQueue
                // Each task is removed only after it has run.
                while (queue.pendingTasks.isNotEmpty() && queue.current == null) {
                    (queue.pendingTasks[0] as PendingTask).action.run()
                    queue.pendingTasks.removeAt(0)
                }
            }
            14 -> (target as s).f(false)
            15 -> (target as FontPrefetchTask).loader.flutterJni.prefetchDefaultFontManager()
            16 -> ExternalParser.a(target as InputStream)
            else -> {
                // Any other kind sweeps the instance manager for webview objects that the garbage
                // collector has reclaimed.
                val disposer = target as InstanceManager
                // A stopped manager neither sweeps nor reschedules, which ends the repeating
                // cycle.
                if (!disposer.stopped) {
                    while (true) {
                        // poll never blocks, so the loop ends as soon as the reference queue is
                        // empty.
                        val weakReference = disposer.referenceQueue.poll() as WeakInstanceReference? ?: break
                        val identifier = disposer.identifiersByReference.remove(weakReference)
                        // References without a recorded identifier are skipped. For known ones,
                        // both the weak and the strong entry are removed, then the identifier is
                        // sent on removeStrongReference with a StrongReferenceReply.
                        if (identifier != null) {
                            disposer.weakInstances.remove(identifier)
                            disposer.strongInstances.remove(identifier)
                            val listener = disposer.finalizationListener
                            val reply = StrongReferenceReply(identifier)
                            val api = listener.api as InstanceManagerApi
                            MessageChannel(
                                api.binaryMessenger,
                                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                                InstanceManagerApi.codec,
                                null,
                            ).send(Singletons.listOf(identifier), androidx.core.view.inputmethod.a_2(reply, 16))
                        }
                    }
                    // Schedules the next sweep of collected references.
                    disposer.handler.postDelayed(disposer.releaseTask, disposer.clearFinalizedInterval)
                }
            }
        }
    }
}
