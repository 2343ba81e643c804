/*
 * Collects unrelated static helpers in one object. The largest is an audio pipeline that decodes a
 * time range of a file to 16-bit PCM, resamples and scales it, then encodes it to AAC in an MP4
 * container. Three setup functions register Flutter message channels for web view settings,
 * certificate names and asset lookups, and the rest are small checks for ranges, overflow, radix,
 * equality and formatting. Logging is gated by the shared debugLogging flag, and the two init
 * flags let the SDK setup run its one-time steps once per process. A few helpers feed others:
 * formatLogArgs backs the log calls, addSuppressedException backs closeFinally and lenientFormat
 * builds readBigEndianInt's error text.
 */
package app.audio.export

import adapter.AdapterUtils
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.hardware.display.DisplayManager
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import auth.TrustedPackages
import com.bytedance.msdk.adapter.gdt.base.config.MediationAdSlotValueSet
import com.bytedance.msdk.adapter.gdt.base.proto.AdnAdapterBaseFunction
import com.bytedance.msdk.adapter.gdt.base.proto.AdnAdapterBridgeWrapper
import com.umeng.commonsdk.UMConfigure
import common.AudioFiles
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.lang.reflect.Field
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.util.function.Function
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.reflect.KClass
import kotlinx.coroutines.channels.Channel
import loader.LoaderCallback

/**
 * Holds no state apart from the flags below, which are plain process-wide fields; only
 * initUmengSdk touches its flags under a lock.
 */
object MediaUtils {
  /**
   * When false, logDebug and logError return before formatting anything, so logException is silent
   * too.
   */
  @JvmField
  var debugLogging = false
  @JvmField
  var verboseLogging = false
  @JvmField
  var encryptionEnabled = false

  const val NO_FLAGS = 0
  /**
   * initUmengSdk reads and sets this under its lock so the pre-init step runs once.
   */
  @JvmField
  var preInitDone = false
  @JvmField
  var sdkInitDone = false

  // Decodes the first audio track, resamples it by the speed factor, scales it by the volume gain and
  // re-encodes it as AAC.
  @JvmStatic
  @Throws(IOException::class)
  fun trimAudioToAac(
    inputPath: String,
    outputPath: String,
    startMs: Long,
    endMs: Long,
    speedFactor: Double,
    volumeGain: Double
  ) {
    // The check runs before anything is deleted, so a missing source leaves an existing output
    // file in place.
    if (!AudioFiles.exists(inputPath)) {
      throw IllegalArgumentException("source audio missing")
    }
    val outFile = File(outputPath)
    val parent = outFile.parentFile
    parent?.mkdirs()
    // A stale file is deleted up front; if decoding later throws, no file exists at this path
    // because the muxer is only created after decoding.
    if (outFile.exists()) {
      outFile.delete()
    }
    // Negative starts clamp to 0, and the end is forced to at least one second past the start,
    // then both go from milliseconds to microseconds. Example: startMs 500 and endMs 800 give
    // startUs 500000 and endUs 1500000.
    val startUs = (if (startMs >= 0) startMs else 0L) * 1000L
    val endUs = (if (endMs >= startMs + 1000L) endMs else startMs + 1000L) * 1000L
    val extractor = MediaExtractor()
    extractor.setDataSource(inputPath)
    // Picks the lowest-index track whose MIME starts with audio/. No try block covers the
    // extractor yet, so it is released by hand before throwing.
    val audioIndex = (0 until extractor.trackCount).firstOrNull { index ->
      val format = extractor.getTrackFormat(index)
      val mime = format.getString(MediaFormat.KEY_MIME)
      mime != null && mime.startsWith("audio/")
    } ?: run {
      extractor.release()
      throw IllegalArgumentException("audio track missing")
    }
    val inputFormat = extractor.getTrackFormat(audioIndex)
    val inputMime = inputFormat.getString(MediaFormat.KEY_MIME)
      ?: run {
        extractor.release()
        throw IllegalArgumentException("audio mime missing")
      }
    val decoder = MediaCodec.createDecoderByType(inputMime)
    val outputSamples = PcmSampleBuffer()
    outputSamples.samples = ShortArray(4096 * 4)
    // These come from the container first and are overwritten if the decoder reports its own
    // output format.
    var sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
    var channelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    extractor.selectTrack(audioIndex)
    // Seeks to the nearest sync sample, which may lie before startUs; buffers that start too early
    // are dropped by the presentation-time check in the output branch.
    extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
    // A configure or start failure releases both native objects here, because the finally below
    // only covers the decode loop.
    try {
      decoder.configure(inputFormat, null, null, 0)
      decoder.start()
    } catch (e: Exception) {
      decoder.release()
      extractor.release()
      throw e
    }
    // Assumed 16-bit until the decoder's output format says otherwise; the value is passed to
    // writeSamples with each buffer.
    var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
    val bufferInfo = MediaCodec.BufferInfo()
    var inputDone = false
    var outputDone = false
    try {
      // Feeding and draining share one loop with 10 ms timeouts, so neither side waits long on the
      // other.
      while (!outputDone) {
        if (!inputDone) {
          val inputIndex = decoder.dequeueInputBuffer(10000)
          if (inputIndex >= 0) {
            val inputBuffer = decoder.getInputBuffer(inputIndex)
            val sampleTimeUs = extractor.sampleTime
            // Input ends when the extractor runs out (sampleTime is -1) or when the next sample
            // starts after endUs; the end-of-stream buffer lets the decoder flush what it still
            // holds.
            if (sampleTimeUs < 0 || sampleTimeUs > endUs) {
              decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              inputDone = true
            } else if (inputBuffer != null) {
              inputBuffer.clear()
              val sampleSize = extractor.readSampleData(inputBuffer, 0)
              if (sampleSize < 0) {
                decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                inputDone = true
              } else {
                decoder.queueInputBuffer(inputIndex, 0, sampleSize, sampleTimeUs, 0)
                extractor.advance()
              }
            }
          }
        }
        // Other negative codes, such as a timeout, match no branch and the loop simply polls
        // again.
        val outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000)
        when {
          outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            val decoderFormat = decoder.outputFormat
            sampleRate = decoderFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            channelCount = decoderFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            if (decoderFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
              pcmEncoding = decoderFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
            }
          }
          outputIndex >= 0 -> {
            val outputBuffer = decoder.getOutputBuffer(outputIndex)
            // Buffers that start before startUs are discarded whole, so the trim start snaps to a
            // decoded buffer boundary rather than an exact sample.
            if (outputBuffer != null && bufferInfo.size > 0 && bufferInfo.presentationTimeUs >= startUs) {
              outputBuffer.position(bufferInfo.offset)
              outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
              // slice() exposes only offset to offset+size, as a buffer whose position starts at
              // 0.
              val pcmBuffer = outputBuffer.slice()
              outputSamples.writeSamples(pcmBuffer, bufferInfo.size, pcmEncoding)
            }
            // The last buffer may carry both data and the end flag; its samples were saved above
            // before the loop stops.
            outputDone = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
            decoder.releaseOutputBuffer(outputIndex, false)
          }
        }
      }
    } finally {
      decoder.stop()
      decoder.release()
      extractor.release()
    }
    // Trims the backing array to the samples actually written, which are interleaved by channel.
    var pcmSamples = (outputSamples.samples as ShortArray).copyOf(outputSamples.writeIndex)
    // Keeps the divisions below from hitting a reported channel count of zero.
    if (channelCount < 1) {
      channelCount = 1
    }
    // Empty decoded output skips resampling, so the encoder then gets only an end-of-stream
    // buffer.
    if (pcmSamples.isNotEmpty()) {
      // Speed is clamped to 0.25 to 4.0, and the output length is the source frame count divided
      // by speed, at least one frame. Example: 44100 frames become 22050 at speed 2.0 and 88200 at
      // 0.5.
      val safeSpeed = speedFactor.coerceIn(0.25, 4.0)
      val totalFrames = pcmSamples.size / channelCount
      val outputFrames = (totalFrames / safeSpeed).roundToInt().coerceAtLeast(1)
      val adjusted = ShortArray(outputFrames * channelCount)
      for (frame in 0 until outputFrames) {
        // Each output frame maps to source position frame*speed and blends its two neighbouring
        // frames per channel, with the right index clamped to the last frame. Example: speed 1.5
        // and frame 3 give position 4.5, an even mix of frames 4 and 5. The sample rate is
        // unchanged, so duration and pitch change together.
        val sourcePos = frame * safeSpeed
        val leftIndex = floor(sourcePos).toInt().coerceIn(0, totalFrames - 1)
        val rightIndex = (leftIndex + 1).let { if (it > totalFrames - 1) totalFrames - 1 else it }
        val mix = (sourcePos - leftIndex)
        for (channel in 0 until channelCount) {
          val a = pcmSamples[leftIndex * channelCount + channel].toDouble()
          val b = pcmSamples[rightIndex * channelCount + channel].toDouble()
          // Gain is applied after interpolation and the result is clamped to the 16-bit range.
          // Example: gain 2.0 on sample 20000 saturates at 32767 instead of wrapping.
          val sample = ((a + (b - a) * mix) * volumeGain).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
          adjusted[frame * channelCount + channel] = sample.toShort()
        }
      }
      pcmSamples = adjusted
    }
    // The encoder keeps the decoded sample rate and channel count, because resampling changed only
    // the number of frames.
    val encoderFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount)
    encoderFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
    encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, 192000)
    // The loop sizes each chunk by the real input buffer capacity, not by this hint.
    encoderFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096 * 4)
    val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    val muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    var muxerTrackIndex = -1
    var muxerStarted = false
    // samplePosition counts shorts consumed from pcmSamples, and presentationFrames counts whole
    // frames, from which each timestamp is derived.
    var samplePosition = 0
    var presentationFrames = 0L
    val encodeInfo = MediaCodec.BufferInfo()
    var encodeInputDone = false
    var encodeOutputDone = false
    encoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    encoder.start()
    try {
      while (!encodeOutputDone) {
        if (!encodeInputDone) {
          val inputIndex = encoder.dequeueInputBuffer(10000)
          if (inputIndex >= 0) {
            val inputBuffer = encoder.getInputBuffer(inputIndex)
            if (inputBuffer != null) {
              inputBuffer.clear()
              // Samples go into the codec buffer as little-endian 16-bit values, two bytes each.
              inputBuffer.order(ByteOrder.LITTLE_ENDIAN)
              val remaining = pcmSamples.size - samplePosition
              if (remaining <= 0) {
                // The end-of-stream timestamp falls just after the last frame. Example: 22050
                // frames at 44100 Hz give 500000 us.
                val presentationUs = presentationFrames * 1000000L / sampleRate
                encoder.queueInputBuffer(inputIndex, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                encodeInputDone = true
              } else {
                // Capacity is in bytes, two per sample, and the chunk is rounded down to whole
                // frames so channels stay interleaved in step. Example: a capacity of 16384 holds
                // 8192 samples, which is 4096 frames for stereo.
                val maxSamples = inputBuffer.capacity() / 2
                val copySamples = minOf(maxSamples, remaining)
                val frames = copySamples / channelCount
                val limitedSamples = frames * channelCount
                for (index in 0 until limitedSamples) {
                  inputBuffer.putShort(pcmSamples[samplePosition + index])
                }
                // Each timestamp is the count of frames already queued divided by the sample rate,
                // so it stays exact whatever the chunk sizes.
                val presentationUs = presentationFrames * 1000000L / sampleRate
                encoder.queueInputBuffer(inputIndex, 0, limitedSamples * 2, presentationUs, 0)
                samplePosition += limitedSamples
                presentationFrames += frames.toLong()
              }
            }
          }
        }
        val encoderOutputIndex = encoder.dequeueOutputBuffer(encodeInfo, 10000)
        when {
          // The muxer can only add a track once the encoder reports its actual output format, so
          // track setup and start wait for this event.
          encoderOutputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            if (muxerStarted) {
              // A track cannot change format after the muxer has started, so a second change
              // aborts the export.
              throw IllegalStateException("encoder output format changed twice")
            }
            val newFormat = encoder.outputFormat
            muxerTrackIndex = muxer.addTrack(newFormat)
            muxer.start()
            muxerStarted = true
          }
          encoderOutputIndex >= 0 -> {
            val encoderOutput = encoder.getOutputBuffer(encoderOutputIndex)
            // Output that arrives before the muxer has started is dropped, as is output with no
            // data.
            if (encoderOutput != null && encodeInfo.size > 0 && muxerStarted) {
              encoderOutput.position(encodeInfo.offset)
              encoderOutput.limit(encodeInfo.offset + encodeInfo.size)
              muxer.writeSampleData(muxerTrackIndex, encoderOutput, encodeInfo)
            }
            encodeOutputDone = (encodeInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
            encoder.releaseOutputBuffer(encoderOutputIndex, false)
          }
        }
      }
    } finally {
      encoder.stop()
      encoder.release()
      // stop() is valid only after start(), so it is skipped when no format was ever reported;
      // release runs either way.
      if (muxerStarted) {
        muxer.stop()
      }
      muxer.release()
    }
  }

  /**
   * Only the upper bound is checked; toIndex equal to size is allowed as an exclusive end.
   */
  @JvmStatic
  fun checkToIndex(toIndex: Int, size: Int) {
    if (toIndex > size) {
      throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }
  }

  /**
   * Compares arrays, lists and maps element by element, recursing so that nested containers
   * compare by content. Mismatched kinds, such as a list against an array, fall through to ==.
   * Primitive array kinds not listed, such as FloatArray, also use ==, which compares them by
   * identity. For maps, containsKey makes a null value in a match only a key that b really holds.
   */
  @JvmStatic
  fun deepEquals(a: Any?, b: Any?): Boolean {
    return when {
      a is ByteArray && b is ByteArray -> a.contentEquals(b)
      a is IntArray && b is IntArray -> a.contentEquals(b)
      a is LongArray && b is LongArray -> a.contentEquals(b)
      a is DoubleArray && b is DoubleArray -> a.contentEquals(b)
      a is Array<*> && b is Array<*> -> {
        a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
      }
      a is List<*> && b is List<*> -> {
        a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
      }
      a is Map<*, *> && b is Map<*, *> -> {
        a.size == b.size && a.all { (k, v) -> b.containsKey(k) && deepEquals(v, b[k]) }
      }
      else -> a == b
    }
  }

  /**
   * Registers one Flutter message channel for each of the four certificate name getters, each with
   * a handler built from api and its own index. A null api clears all four handlers. The codec
   * comes from api's registrar when present and from y1.b() otherwise, and the Dart side must use
   * the same channel names and codec.
   */
  @JvmStatic
  fun setupSslCertificateDName(binaryMessenger: BinaryMessenger, api: y1.j_2?) {
    val registrar = api?.a
    val codec: MessageCodec<Any?> = if (registrar != null) registrar.b() else y1.b()
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getCName",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.D(api, 0))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getDName",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.D(api, 1))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getOName",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.D(api, 2))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getUName",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.D(api, 3))
      } else {
        channel.setMessageHandler(null)
      }
    }
  }

  /**
   * Accepts 2 through 36, the same radix range that Character.digit and toString(radix) accept.
   */
  @JvmStatic
  fun checkRadix(radix: Int) {
    if (radix !in 2..36) {
      throw IllegalArgumentException("radix $radix was not in valid range ${2..36}")
    }
  }

  /**
   * The tag is the message prefixed with oauth_, and the body is only the args joined by
   * formatLogArgs, so a call with no args logs an empty body.
   */
  @JvmStatic
  fun logDebug(message: String, vararg args: Any?) {
    if (!debugLogging) return
    Log.d("oauth_$message", formatLogArgs(message, args))
  }

  /**
   * For a B0.b collection the result is a.copyOfRange(b, c) of that collection. Any other
   * collection is converted element by element with Number.toInt, which truncates fractions, so
   * 2.9 becomes 2.
   */
  @JvmStatic
  fun toIntArray(collection: Collection<out Number>): IntArray {
    if (collection is B0.b) {
      return collection.a.copyOfRange(collection.b, collection.c)
    }
    return collection.toTypedArray().let { array -> IntArray(array.size) { i -> array[i].toInt() } }
  }

  /**
   * Uses the same registration scheme as the certificate channels, for seventeen WebSettings
   * calls. The handler indices do not follow block order: setJavaScriptCanOpenWindowsAutomatically
   * uses 15 and setSupportMultipleWindows uses 16. Reordering the blocks keeps each name paired
   * with its index.
   */
  @JvmStatic
  fun setupWebSettings(binaryMessenger: BinaryMessenger, api: y1.j_2?) {
    val registrar = api?.a
    val codec: MessageCodec<Any?> = if (registrar != null) registrar.b() else y1.b()
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebSettings.setDomStorageEnabled",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.H_2(api, 0))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebSettings.setJavaScriptCanOpenWindowsAutomatically",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.H_2(api, 15))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebSettings.setSupportMultipleWindows",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.H_2(api, 16))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebSettings.setJavaScriptEnabled",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.H_2(api, 1))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebSettings.setUserAgentString",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.H_2(api, 2))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebSettings.setMediaPlaybackRequiresUserGesture",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.H_2(api, 3))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebSettings.setSupportZoom",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.H_2(api, 4))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebSettings.setLoadWithOverviewMode",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.H_2(api, 5))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebSettings.setUseWideViewPort",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.H_2(api, 6))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebSettings.setDisplayZoomControls",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.H_2(api, 7))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebSettings.setBuiltInZoomControls",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.H_2(api, 8))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebSettings.setAllowFileAccess",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.H_2(api, 9))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebSettings.setAllowContentAccess",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.H_2(api, 10))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebSettings.setGeolocationEnabled",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.H_2(api, 11))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebSettings.setTextZoom",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.H_2(api, 12))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebSettings.getUserAgentString",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.H_2(api, 13))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.WebSettings.setMixedContentMode",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.H_2(api, 14))
      } else {
        channel.setMessageHandler(null)
      }
    }
  }

  /**
   * Works like logDebug at error level and is silent unless debugLogging is set.
   */
  @JvmStatic
  fun logError(message: String, vararg args: Any?) {
    if (!debugLogging) return
    Log.e("oauth_" + message, formatLogArgs(message, args))
  }

  /**
   * Synchronized so that concurrent callers cannot run pre-init or init twice. The policy grant is
   * submitted on every call, while pre-init and init each run once. The application context is
   * used, so no Activity is held.
   */
  @JvmStatic
  @Synchronized
  fun initUmengSdk(context: Context) {
    val appContext = context.applicationContext
    if (!preInitDone) {
      UMConfigure.preInit(appContext, "", "channelshop")
      preInitDone = true
    }
    UMConfigure.submitPolicyGrantResult(appContext, true)
    if (!sdkInitDone) {
      UMConfigure.setEncryptEnabled(true)
      UMConfigure.init(appContext, "", "channelshop", 1, null)
      sdkInitDone = true
    }
  }

  /**
   * Compares the uppercase forms and then their lowercase forms, because some characters match
   * only after both steps.
   */
  @JvmStatic
  fun equalsIgnoreCase(left: Char, right: Char, ignoreCase: Boolean): Boolean {
    if (left == right) return true
    if (!ignoreCase) return false
    val leftUpper = left.uppercaseChar()
    val rightUpper = right.uppercaseChar()
    return leftUpper == rightUpper || leftUpper.lowercaseChar() == rightUpper.lowercaseChar()
  }

  /**
   * Finds activities that answer the action and keeps those the caller may launch, meaning they
   * need no permission or one already granted. A kept activity's package must also match a pattern
   * in TrustedPackages.signatures with that pattern's signature digest, and it must not be this
   * app. The first match in signatureRegistry key order is returned. Any throwable is logged and
   * yields null.
   */
  @JvmStatic
  fun findTargetIntent(
    context: Context,
    signatureRegistry: LinkedHashMap<String, String>,
    fallback: Boolean
  ): Intent? {
    val action = AdapterUtils.get(if (fallback) "" else "")
    val resolveInfoList: List<ResolveInfo>? = context.packageManager.queryIntentActivities(Intent(action), PackageManager.GET_INTENT_FILTERS)
    if (resolveInfoList.isNullOrEmpty()) {
      return null
    }
    val matchedIntents = ArrayList<Intent>()
    try {
      for (resolveInfo in resolveInfoList) {
        val activityInfo = resolveInfo.activityInfo
        val permission = activityInfo.permission
        val intent = Intent(action)
        intent.setClassName(activityInfo.packageName, activityInfo.name)
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the intent match apps that are in the stopped state,
        // such as never-launched or force-stopped ones.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        if (TextUtils.isEmpty(permission) || context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
          val packageName = intent.component!!.packageName
          if (TextUtils.isEmpty(packageName)) continue
          val knownSignatures = TrustedPackages.signatures
          val signatureDigest = AdapterUtils.digest(context, packageName)
          if (TextUtils.isEmpty(signatureDigest)) continue
          // Stops at the first pattern that matches both name and digest, so an activity is added
          // at most once.
          for (packageRegex in knownSignatures.keys) {
            if (packageName.matches(Regex(packageRegex)) && signatureDigest == knownSignatures[packageRegex]) {
              if (context.packageName != intent.component!!.packageName) {
                matchedIntents.add(intent)
              }
              break
            }
          }
        }
      }
      // Priority follows the registry's insertion order, and for each pattern the first matched
      // intent wins. Example: registry keys [b.*, a.*] with matches [a.app, b.app] return b.app.
      for (pattern in signatureRegistry.keys) {
        for (intent in matchedIntents) {
          val packageName = intent.component!!.packageName
          if (!TextUtils.isEmpty(packageName) && packageName.matches(Regex(pattern))) {
            return intent
          }
        }
      }
    } catch (throwable: Throwable) {
      logException(throwable)
    }
    return null
  }

  /**
   * Uses the plugin loader only when extras set the v2 plugin load_type, a factory exists and
   * context is non-null. In every other case it falls back to loaderCallback.useOriginLoader().
   * AdapterUtils.canLog is set from load_can_log and is true only for a Boolean true.
   */
  @JvmStatic
  fun loadPluginAdapter(
    context: Context?,
    slotConfig: MediationAdSlotValueSet?,
    loaderFactory: Function<SparseArray<Any?>, Any?>?,
    adapterCallback: AdnAdapterBaseFunction?,
    loaderCallback: LoaderCallback
  ) {
    val extras = slotConfig?.extraObject
    val loadType = if (extras != null) extras["load_type"] as String? else ""
    val pluginEnabled = TextUtils.equals(loadType, "load_plugin_gdt_adapter_v2")
    AdapterUtils.canLog = extras?.get("load_can_log") == true
    var getLoadOpen = false
    var onV2SdkInitCallEnd = false
    if (pluginEnabled && loaderFactory != null) {
      getLoadOpen = true
    }
    if (getLoadOpen) {
      if (context != null && loaderFactory != null) {
        // The factory reads its inputs under these fixed integer keys. The callback is unwrapped
        // to its bridge when it is an AdnAdapterBridgeWrapper.
        val valueSet = SparseArray<Any?>()
        valueSet.put(-99999987, 20000)
        valueSet.put(-99999985, null)
        valueSet.put(10010, if (adapterCallback is AdnAdapterBridgeWrapper) adapterCallback.getBridge() else adapterCallback)
        valueSet.put(10011, "gdt")
        valueSet.put(10000, context)
        loaderFactory.apply(valueSet)
        onV2SdkInitCallEnd = true
      }
      // Returning here skips the origin loader, so only one of the two loading paths runs.
      if (onV2SdkInitCallEnd) {
        return
      }
    }
    loaderCallback.useOriginLoader()
  }

  /**
   * Goes through logError with the tag oauth_oauth_ and the stack trace as the body, so nothing is
   * logged unless debugLogging is set.
   */
  @JvmStatic
  fun logException(throwable: Throwable) {
    logError("oauth_", throwable)
  }

  /**
   * Empty input returns the shared empty list; any other input gives B0.b(values, 0, values.size).
   */
  @JvmStatic
  fun listOf(vararg values: Int): List<Int> {
    return if (values.isEmpty()) emptyList() else B0.b(values, 0, values.size)
  }

  /**
   * Only checks and converts nothing. A null value always fails, because isInstance(null) is
   * false.
   */
  @JvmStatic
  fun <T : Any> castToType(targetType: KClass<T>, value: Any?) {
    if (!targetType.isInstance(value)) {
      throw ClassCastException("Value cannot be cast to ${targetType.qualifiedName}")
    }
  }

  /**
   * Skips self-suppression, which Throwable.addSuppressed rejects. It calls addSuppressed when
   * H1.a_2.a is null or at least KitKat, the API level that introduced it, and otherwise calls
   * G1.a_2.a if that is set.
   */
  @JvmStatic
  fun addSuppressedException(existing: Throwable, incoming: Throwable) {
    if (existing !== incoming) {
      val apiLevel = H1.a_2.a
      if (apiLevel == null || apiLevel >= Build.VERSION_CODES.KITKAT) {
        existing.addSuppressed(incoming)
      } else {
        G1.a_2.a?.invoke(existing, incoming)
      }
    }
  }

  /**
   * Reads the listeners held by the display manager's global instance by reflecting on the private
   * fields mGlobal, mDisplayListeners and each delegate's mListener. On Android P and later it
   * returns an empty list without trying. A missing or inaccessible field logs a warning and
   * yields an empty list. The mListener field found on the first delegate is reused for the
   * others.
   */
  @JvmStatic
  @Suppress("UNCHECKED_CAST")
  fun getDisplayListeners(displayManager: DisplayManager): java.util.ArrayList<DisplayManager.DisplayListener> {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return java.util.ArrayList()
    }
    return try {
      val globalField = DisplayManager::class.java.getDeclaredField("mGlobal")
      globalField.isAccessible = true
      val displayManagerGlobal = globalField.get(displayManager)
      val listenersField = displayManagerGlobal.javaClass.getDeclaredField("mDisplayListeners")
      listenersField.isAccessible = true
      val displayListenerDelegates = listenersField.get(displayManagerGlobal) as java.util.ArrayList<Any>
      val displayListeners = java.util.ArrayList<DisplayManager.DisplayListener>()
      var listenerField: Field? = null
      for (delegate in displayListenerDelegates) {
        if (listenerField == null) {
          listenerField = delegate.javaClass.getField("mListener")
          listenerField.isAccessible = true
        }
        displayListeners.add(listenerField!!.get(delegate) as DisplayManager.DisplayListener)
      }
      displayListeners
    } catch (e: NoSuchFieldException) {
      Log.w("DisplayListenerProxy", "Could not extract WebView's display listeners. $e")
      java.util.ArrayList()
    } catch (e: IllegalAccessException) {
      Log.w("DisplayListenerProxy", "Could not extract WebView's display listeners. $e")
      java.util.ArrayList()
    }
  }

  /**
   * Follows the same close rule as Kotlin's use. With no earlier failure, an exception from close
   * propagates. With one, the close exception is attached to it as suppressed, so the caller can
   * still rethrow the original.
   */
  @JvmStatic
  fun closeFinally(closeable: Closeable?, cause: Throwable?) {
    if (closeable == null) return
    if (cause == null) {
      closeable.close()
    } else {
      try {
        closeable.close()
      } catch (e: Throwable) {
        addSuppressedException(cause, e)
      }
    }
  }

  /**
   * Sizes the buffer from available(), reads into it and decodes the bytes as UTF-8. On
   * IOException the stack trace is printed and an empty string is returned.
   */
  @JvmStatic
  fun readAssetFile(context: Context, fileName: String): String {
    try {
      val inputStream = context.assets.open(fileName)
      val buffer = ByteArray(inputStream.available())
      inputStream.read(buffer)
      inputStream.close()
      val charset = Charset.forName("UTF-8")
      return String(buffer, charset)
    } catch (e: IOException) {
      e.printStackTrace()
    }
    return ""
  }

  /**
   * Replaces each %s in turn with the next argument's string form, and a null argument becomes
   * null. An argument whose toString throws is logged and shown as a marker naming its class,
   * identity hash and exception type, so one bad argument does not abort the formatting.
   */
  @JvmStatic
  fun lenientFormat(template: String, vararg args: Any?): String {
    val formattedArgs: ArrayList<Any?> = ArrayList(args.size)
    for (arg in args) {
      formattedArgs.add(
        if (arg == null) {
          "null"
        } else {
          try {
            arg.toString()
          } catch (e: Exception) {
            val objectToString = arg.javaClass.name + '@' + Integer.toHexString(System.identityHashCode(arg))
            Logger.getLogger("com.google.common.base.Strings")
              .log(Level.WARNING, "Exception during lenientFormat for $objectToString", e)
            "<$objectToString threw ${e.javaClass.name}>"
          }
        }
      )
    }

    // Build the result string, substituting in the values.
    val builder = StringBuilder(template.length + 16 * formattedArgs.size)
    var templateStart = 0
    var i = 0
    // Example: template "a %s b" with args 1 and 2 gives "a 1 b [2]". With no args the template
    // comes back unchanged, including any %s.
    while (i < formattedArgs.size) {
      val placeholderStart = template.indexOf("%s", templateStart)
      if (placeholderStart == -1) {
        break
      }
      builder.append(template, templateStart, placeholderStart)
      builder.append(formattedArgs[i])
      templateStart = placeholderStart + 2
      i++
    }
    builder.append(template, templateStart, template.length)

    // Append any leftover args in square brackets.
    if (i < formattedArgs.size) {
      builder.append(" [")
      builder.append(formattedArgs[i])
      for (extra in i + 1 until formattedArgs.size) {
        builder.append(", ").append(formattedArgs[extra])
      }
      builder.append(']')
    }
    return builder.toString()
  }

  /**
   * Returns first unless it is null, then second, and throws only when both are null.
   */
  @JvmStatic
  fun firstNonNull(first: Any?, second: Any?): Any {
    return first ?: second ?: throw NullPointerException("Both parameters are null")
  }

  /**
   * Saturates instead of dropping high bits. Example: 3000000000 gives Int.MAX_VALUE, whereas
   * toInt() would give a negative number.
   */
  @JvmStatic
  fun clampToInt(value: Long): Int {
    return when {
      value > Int.MAX_VALUE -> Int.MAX_VALUE
      value < Int.MIN_VALUE -> Int.MIN_VALUE
      else -> value.toInt()
    }
  }

  /**
   * Searches from fromIndex inclusive to toIndex exclusive and returns the first match or -1.
   * Bounds are not checked here, so an out-of-range index throws from the array access.
   */
  @JvmStatic
  fun indexOfInt(array: IntArray, element: Int, fromIndex: Int, toIndex: Int): Int {
    for (index in fromIndex until toIndex) {
      if (array[index] == element) {
        return index
      }
    }
    return -1
  }

  /**
   * Registers the three FlutterAssetManager channels with handler indices 0 to 2, or clears them
   * when api is null. The codec is chosen the same way as in the other setup functions.
   */
  @JvmStatic
  fun setupFlutterAssetManager(binaryMessenger: BinaryMessenger, api: y1.j_2?) {
    val registrar = api?.a
    val codec: MessageCodec<Any?> = if (registrar != null) registrar.b() else y1.b()
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.instance",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.z(api, 0))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.list",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.z(api, 1))
      } else {
        channel.setMessageHandler(null)
      }
    }
    run {
      val channel = BasicMessageChannel(
        binaryMessenger,
        "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.getAssetFilePathByName",
        codec,
        null
      )
      if (api != null) {
        channel.setMessageHandler(y1.z(api, 2))
      } else {
        channel.setMessageHandler(null)
      }
    }
  }

  /**
   * Treats a single element as a context that holds only itself, so the lookup succeeds only for
   * its own key.
   */
  @JvmStatic
  fun getElementByKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext.Element? {
    return if (element.key == key) element else null
  }

  /**
   * Passes the UTF-8 bytes to a new e2.e and sets that object's c field to the source string.
   */
  @JvmStatic
  fun wrapString(source: String): e2.e {
    val bytes = source.toByteArray(Charsets.UTF_8)
    val encoded = e2.e(bytes)
    encoded.c = source
    return encoded
  }

  /**
   * Runs block with initialValue and completion and turns any throwable into V1.o(throwable,
   * false). If the block suspends, COROUTINE_SUSPENDED is returned at once. Otherwise the result
   * goes to completion.H. When H returns V1.w.e_3 the call also reports suspended, a V1.o result
   * rethrows its stored throwable, and anything else is passed through V1.w.p.
   */
  @JvmStatic
  fun invokeSuspendBlock(
    completion: a2.t,
    initialValue: a2.t,
    block: Function2<Any?, Any?, Any?>
  ): Any? {
    val result = try {
      block.invoke(initialValue, completion)
    } catch (throwableParam: Throwable) {
      V1.o(throwableParam, false)
    }
    if (result !== COROUTINE_SUSPENDED) {
      val stepResult = completion.H(result)
      if (stepResult !== V1.w.e_3) {
        if (stepResult is V1.o) {
          throw stepResult.a
        }
        return V1.w.p(stepResult)
      }
    }
    return COROUTINE_SUSPENDED
  }

  /**
   * Joins the non-null args with | and renders a Throwable as its full stack trace; an arg whose
   * toString throws adds nothing. The separator is written before every arg except index 0, so
   * [null, "x"] gives "|x". If building the string fails, the error is logged under tag and fixed
   * fallback text is returned.
   */
  @JvmStatic
  fun formatLogArgs(tag: String, args: Array<out Any?>): String {
    try {
      if (args.isEmpty()) {
        return ""
      }
      val value = StringBuffer()
      var index = 0
      val count = args.size
      while (index < count) {
        val arg = args[index]
        if (arg == null) {
          index++
          continue
        }
        if (index != 0) {
          value.append("|")
        }
        try {
          if (arg is Throwable) {
            value.append(Log.getStackTraceString(arg))
          } else {
            value.append(arg.toString())
          }
        } catch (e: Exception) {
        }
        index++
      }
      return value.toString()
    } catch (t: Throwable) {
      Log.e(tag, "converArrayToString t: $t")
    }
    return "converArrayToString null"
  }

  /**
   * Removing the element's own key leaves an empty context; any other key leaves the element as it
   * is.
   */
  @JvmStatic
  fun minusKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext {
    return if (element.key == key) EmptyCoroutineContext else element
  }

  @JvmStatic
  fun readBigEndianInt(bytes: ByteArray): Int {
    // Needs at least four bytes and reads only the first four. The first byte keeps its sign so it
    // sets the high bits, while the others are masked to 0 to 255 first. Example: bytes FF 00 00
    // 01 give -16777215.
    require(bytes.size >= 4) { lenientFormat("array too small: %s < %s", bytes.size, 4) }
    val b0 = bytes[0].toInt() shl 24
    val b1 = (bytes[1].toInt() and 0xff) shl 16
    val b2 = (bytes[2].toInt() and 0xff) shl 8
    val b3 = bytes[3].toInt() and 0xff
    return b0 or b1 or b2 or b3
  }

  @JvmStatic
  fun toIntChecked(value: Long): Int {
    // Converts to Int and back, and rejects any value that changes on the way. Example: 2147483648
    // fails while -2147483648 passes.
    val result = value.toInt()
    require(result.toLong() == value) { "Out of range: $value" }
    return result
  }

  @JvmStatic
  fun checkedAdd(left: Int, right: Int): Int {
    // Adds in Long, where two Ints cannot overflow, then throws if the sum does not fit in an Int,
    // for example Int.MAX_VALUE plus 1.
    val sum = left.toLong() + right
    val result = sum.toInt()
    if (sum != result.toLong()) {
      throw ArithmeticException("overflow: checkedAdd($left, $right)")
    }
    return result
  }

  // onBufferOverflow 1 is the default overflow mode.
  @JvmStatic
  fun createChannel(capacity: Int, onBufferOverflow: Int = 1): X1.b {
    // Each special capacity constant is handled by its own branch. With the default mode, BUFFERED
    // becomes X1.b(X1.e.b, null) and RENDEZVOUS becomes X1.b(0, null), while with any other mode
    // both become X1.n_2 with capacity 1. CONFLATED is allowed only with the default mode,
    // UNLIMITED ignores onBufferOverflow, and any other capacity passes through unchanged.
    return when (capacity) {
      Channel.BUFFERED -> if (onBufferOverflow == 1) {
        X1.b(X1.e.b, null)
      } else {
        X1.n_2(1, onBufferOverflow, null)
      }
      Channel.CONFLATED -> {
        if (onBufferOverflow != 1) {
          throw IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow")
        }
        X1.n_2(1, 2, null)
      }
      Channel.RENDEZVOUS -> if (onBufferOverflow == 1) {
        X1.b(0, null)
      } else {
        X1.n_2(1, onBufferOverflow, null)
      }
      Channel.UNLIMITED -> X1.b(Int.MAX_VALUE, null)
      else -> if (onBufferOverflow == 1) {
        X1.b(capacity, null)
      } else {
        X1.n_2(capacity, onBufferOverflow, null)
      }
    }
  }
}
