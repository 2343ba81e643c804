/*
 * Runs one of many deferred callbacks as a Runnable. The integer kind picks the action, and the
 * stored target and argument are cast to the types that action needs. A mismatched kind, target or
 * argument fails with a ClassCastException only when run executes, not when the object is built.
 * Some kinds feed audio chunks to an encoder thread, run the whole recording loop, push bytes and
 * state to event sinks, or answer result proxies. Others hand both values to a static method, move
 * a job into a tracker, or post a webview message over a channel.
 */
package app.audio.export

import android.content.Context
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.MediaFormat

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.strictmode.FragmentStrictMode
import androidx.fragment.app.strictmode.Violation
import androidx.lifecycle.DispatchQueue
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.util.NetworkTypeObserver
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView
import androidx.profileinstaller.ProfileInstallerInitializer
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewStartUpResult
import androidx.window.embedding.ExtensionEmbeddingBackend
import androidx.window.embedding.SplitInfo
import androidx.window.layout.WindowLayoutInfo
import androidx.window.layout.adapter.sidecar.SidecarWindowBackend

import args.ArgumentLists

import audio.AudioDataStreamHandler
import audio.PcmRecorder
import audio.RecorderState

import callbacks.ResultCallback

import channel.BinaryMessenger
import channel.EventSink

import encoding.AudioChunk
import encoding.AudioEncoder
import encoding.EncoderThread

import errors.ErrorResults

import events.StateStreamHandler

import futures.OutputFuture
import futures.PendingFuture

import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore

import jobs.Job
import jobs.JobBinding
import jobs.JobQueue
import jobs.JobTracker

import messaging.MessageChannel

import org.apache.tika.embedder.ExternalEmbedder
import org.apache.tika.parser.external.ExternalParser
import org.apache.tika.pipes.async.AsyncProcessor
import org.apache.tika.pipes.pipesiterator.TotalCounter

import recorder.RecordingTask

import replies.ReplyAdapter

import results.ResultProxy

import webview.InstanceManager
import webview.JavaScriptChannel

/**
 * Holds one pending call: kind selects the branch in run, and target and argument stay untyped so
 * one class can carry every branch's inputs.
 */
class CallbackDispatcher(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {
    // Shorthand for the strict-mode violation callback (kind 22).
    constructor(argument: String, target: Violation) : this(22, target, argument)

    /**
     * Nothing is cached between calls, so running the same instance twice repeats its action.
     */
    override fun run() {
        when (kind) {
            // Kinds 0 and 1 report a render outcome through the result proxy; a failure uses the
            // fixed code audio_render_failed, the exception's message and no details.
            0 -> (target as ResultProxy).success(argument as String)
            1 -> {
                val e = argument as Exception
                (target as ResultProxy).error("audio_render_failed", e.message, null)
            }
            2 -> {
                val encoder = target as EncoderThread
                // Chunks that arrive after the encoder has stopped are dropped rather than queued.
                if (encoder.stopped) return
                encoder.chunks.add(argument as AudioChunk)
                // The drain runs only while a non-negative input buffer index is held; otherwise
                // the chunk stays in chunks.
                if (encoder.inputBufferIndex >= 0) encoder.drainChunks()
            }
            3 -> {
                val encoder = target as EncoderThread
                // The semaphore is stored first, so it is already set when the drain runs.
                encoder.stopSignal = argument as Semaphore
                if (encoder.inputBufferIndex >= 0) encoder.drainChunks()
            }
            4 -> {
                val task = target as RecordingTask
                val latch = argument as CountDownLatch
                var encoder: AudioEncoder? = null
                var recorder: PcmRecorder? = null
                try {
                    // The provider returns a pair: the encoder first, then the MediaFormat that is
                    // handed to the PcmRecorder.
                    val result = task.codecProvider().createEncoder(task.config, task)
                    val created = result.first as AudioEncoder
                    // Handed to the cleanup at once, so it is released even if recording fails to
                    // start.
                    encoder = created
                    val format = result.second as MediaFormat
                    recorder = PcmRecorder(task.config, format)
                    recorder.audioRecord.startRecording()
                    encoder.start()
                    task.recorder = recorder
                    task.onStarted()
                    // This countDown releases the waiter once start-up succeeds. The one in
                    // finally covers failures before this point, and a countDown on a latch
                    // already at zero has no effect.
                    latch.countDown()
                    while (task.isRecording()) {
                        // Pausing needs both a pause handler and the paused flag; once pauseLock
                        // is released, the loop checks isRecording again before the next read.
                        if (task.pauseHandler != null && task.paused.get()) {
                            task.callbacks.stateListener.onStateChanged(RecorderState.PAUSE)
                            // Blocks until the recording is resumed.
                            task.pauseLock.acquire()
                            continue
                        }
                        val data = recorder.read()
                        // Empty reads are skipped, so the encoder never receives a zero-length
                        // buffer.
                        if (data.isEmpty()) continue
                        encoder.encode(data)
                    }
                } catch (e: Exception) {
                    // Any failure, whether during set-up or inside the loop, ends recording and
                    // goes to the error callback.
                    task.callbacks.onError(e)
                } finally {
                    latch.countDown()
                    // Either recorder or encoder may still be null here if creation failed; both
                    // are passed to release as they are.
                    task.recorder = null
                    task.release(recorder, encoder)
                }
            }
            5 -> {
                val handler = target as AudioDataStreamHandler
                // Kinds 5 to 7 forward only when an event sink is attached; with no listener, the
                // bytes, state code or error are dropped.
                val sink = handler.eventSink as EventSink?
                sink?.success(argument as ByteArray)
            }
            6 -> {
                val handler = target as StateStreamHandler
                val sink = handler.eventSink as EventSink?
                sink?.success((argument as RecorderState).code)
            }
            7 -> {
                val handler = target as StateStreamHandler
                val sink = handler.eventSink as EventSink?
                if (sink != null) {
                    val error = argument as Exception
                    // Errors go out with code -1, the exception message, and the exception itself
                    // as details.
                    sink.error("-1", error.message, error)
                }
            }
            // Kinds 8 to 19, 21, 22 and 25 to 27 only cast target and argument and pass them to a
            // static method of the named class.
            8 ->
                ResourcesCompat.FontCallback.a(
                    target as ResourcesCompat.FontCallback,
                    argument as Typeface,
                )
            9 -> DispatchQueue.a(target as DispatchQueue, argument as Runnable)
            10 -> SimpleBasePlayer.p(target as SimpleBasePlayer, argument as PendingFuture)
            11 ->
                NetworkTypeObserver.a(
                    target as NetworkTypeObserver,
                    argument as NetworkTypeObserver.Listener,
                )
            12 -> Util.b(target as OutputFuture, argument as PendingFuture)
            13 ->
                AudioRendererEventListener.EventDispatcher.l(
                    target as AudioRendererEventListener.EventDispatcher,
                    argument as String,
                )
            14 ->
                DefaultAudioSink.b(
                    target as AudioSink.Listener,
                    argument as AudioSink.AudioTrackConfig,
                )
            15 ->
                SphericalGLSurfaceView.b(
                    target as SphericalGLSurfaceView,
                    argument as SurfaceTexture,
                )
            16 -> ProfileInstallerInitializer.a(target as ProfileInstallerInitializer, argument as Context)
            17 -> WebViewCompat.d(
                target as WebViewCompat.WebViewStartUpCallback,
                argument as WebViewStartUpResult,
            )
            18 -> {
                val listener = target as ExtensionEmbeddingBackend.SplitListenerWrapper
                @Suppress("UNCHECKED_CAST")
                val splitInfoList = argument as ArrayList<SplitInfo>
                ExtensionEmbeddingBackend.SplitListenerWrapper.a(listener, splitInfoList)
            }
            19 -> {
                val listener = target as SidecarWindowBackend.WindowLayoutChangeCallbackWrapper
                SidecarWindowBackend.WindowLayoutChangeCallbackWrapper.a(listener, argument as WindowLayoutInfo)
            }
            20 -> {
                val result = target as ResultProxy
                (result.delegate as ResultProxy).success(argument)
            }
            21 -> FragmentStrictMode.b(target as FragmentStrictMode.Policy, argument as Violation)
            // The argument comes first here, matching the secondary constructor, which stores the
            // string as argument.
            22 -> FragmentStrictMode.a(argument as String, target as Violation)
            23 -> {
                val job = target as Job
                val binding = argument as JobBinding
                // onAttach runs before the new binding is stored and onBound runs after it, so
                // only onBound sees job.binding set to it.
                binding.onAttach.run()
                job.binding = binding
                job.onBound.run()
            }
            24 -> {
                val tracker = target as JobTracker
                val job = argument as Job
                // Every tracker change in this branch happens under the tracker's own lock.
                synchronized(tracker) {
                    // Snapshot of the jobs that were active before this one joined.
                    val previouslyActive = HashSet(tracker.activeJobs)
                    tracker.pendingJobs.remove(job)
                    tracker.activeJobs.add(job)
                    val binding = job.binding
                    val owner = binding?.owner
                    // If the job has no binding, the binding has no owner, or the owner's queue is
                    // inactive, the job's key is dropped from jobsByKey; a null key skips the
                    // removal.
                    if (binding == null || owner == null || !(owner.queue as JobQueue).isActive()) {
                        if (job.binding?.key() != null) tracker.jobsByKey.remove(job.binding?.key())
                    }
                    tracker.dispatch(job)
                    // The new job is dispatched first, then each job in the snapshot; with A and B
                    // active and C arriving, dispatch runs on C, then on A and B in set order.
                    previouslyActive.forEach(tracker::dispatch)
                }
            }
            25 ->
                ExternalEmbedder.a(
                    target as InputStream,
                    argument as OutputStream,
                )
            26 ->
                ExternalParser.b(
                    target as Process,
                    argument as InputStream,
                )
            27 ->
                AsyncProcessor.a(
                    target as AsyncProcessor,
                    argument as TotalCounter,
                )
            else -> {
                // Any other kind posts a JavaScript channel's message over the binary messenger.
                val replyCallback = ResultCallback(1)
                val channel = target as JavaScriptChannel
                val messageArg = argument as String
                val registrar = channel.api.registrar
                // If the instance manager does not know the channel, a missing-instance failure
                // value is built and the method returns without sending.
                if (!(registrar.instanceManager as InstanceManager).containsInstance(channel)) {
                    ErrorResults.failure(
                        "missing-instance-error",
                        "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                        "",
                    )
                    return
                }
                val codec = registrar.codec
                // The message is a two-item list of the channel and its string; replies go through
                // a ReplyAdapter that wraps the ResultCallback.
                MessageChannel(
                    registrar.binaryMessenger as BinaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                    codec,
                    null,
                ).send(ArgumentLists.listOf(channel, messageArg), ReplyAdapter(replyCallback, 8))
            }
        }
    }
}
