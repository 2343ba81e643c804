/*
 * Tests the audio render and save calls, using a generated WAV file that the WavExtractor shadow
 * decodes. The rendered output is read back as raw little-endian 16-bit samples and measured by
 * count. The save tests switch the SDK level with Device.setSdk to take the MediaStore path or the
 * legacy path with a runtime permission; restoreSdk puts the original level back after each test.
 */
package com.telvator.lmxmbk

import android.Manifest
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.audio.export.MediaUtils
import example.Device
import example.WavExtractor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WavExtractor::class])
class AudioJobsTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Captured when the test instance is created, so restoreSdk can undo any Device.setSdk.
     */
    private val sdk = Build.VERSION.SDK_INT

    @After
    fun restoreSdk() = Device.setSdk(sdk)

    /** Two seconds of 16-bit mono PCM at 8000 Hz, every sample non-zero. */
    private fun wav(): File {
        // 16000 samples × 2 bytes = 32000 bytes, which is 2 s at 8000 Hz mono. Values cycle
        // through 1..200, so a zero would mean padding or lost data.
        val pcm = ByteBuffer.allocate(32000).order(ByteOrder.LITTLE_ENDIAN)
        repeat(16000) { pcm.putShort((it % 200 + 1).toShort()) }
        // A 44-byte header: RIFF size 36 + data, a 16-byte fmt chunk, format 1 (PCM), 1 channel,
        // 8000 Hz, byte rate 16000 (8000 × 2), block align 2, 16 bits, then the data size.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + 32000).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(32000)
        return folder.newFile("in.wav").apply { writeBytes(header.array() + pcm.array()) }
    }

    private fun render(app: AppHarness, source: File, vararg extra: Pair<String, Any>): AppHarness.Answer {
        val output = File(folder.root, "out/effect.m4a").path
        return app.call("renderAudioEffect", mapOf("sourcePath" to source.path, "outputPath" to output) + extra)
    }

    @Test
    fun renderTrimsAndResamplesBySpeedTimesPitch() {
        val app = AppHarness()
        val source = wav()
        // The trim 250..1250 keeps 1000 ms, or 8000 frames. Speed 2.0 × pitch 1.25 is 2.5, so
        // about 3200 samples are expected.
        val answer = render(app, source, "trimStartMs" to 250, "trimEndMs" to 1250, "pitch" to 1.25, "speed" to 2.0)
        val output = File(answer.value as String)
        val samples = output.length() / 2
        // 1000 ms at 8000 Hz over 2.5; the decoder's last chunk of 400 frames may run past the end.
        assertEquals(8000 / 2.5, samples.toDouble(), WavExtractor.CHUNK_FRAMES / 2.5)
        val pcm = ByteBuffer.wrap(output.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // The input is never zero, so every output sample must stay positive.
        assertTrue((0 until pcm.limit()).all { pcm[it] > 0 })

        // A volume gain scales the samples and leaves the length as it is.
        val louder = File(folder.root, "out/louder.m4a")
        // Plain 1.0 rates with 2.0 as the last argument. Sample i must come out as 2 × (i % 200 +
        // 1), at most 400, so nothing clips.
        MediaUtils.trimAudioToAac(source.path, louder.path, 0, 1000, 1.0, 2.0)
        val gained = ByteBuffer.wrap(louder.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        assertEquals(8000.0, gained.limit().toDouble(), WavExtractor.CHUNK_FRAMES.toDouble())
        assertTrue((0 until gained.limit()).all { gained[it].toInt() == 2 * (it % 200 + 1) })
    }

    @Test
    fun renderDefaultsToOneSecondAndFailsForAMissingSource() {
        val app = AppHarness()
        // Only a start of 500 ms is given. About 8000 samples (one second, within one decoder
        // chunk) show the default length.
        val answer = render(app, wav(), "trimStartMs" to 500)
        assertEquals(8000.0, (File(answer.value as String).length() / 2).toDouble(), WavExtractor.CHUNK_FRAMES.toDouble())
        // A source that does not exist must fail with audio_render_failed.
        assertEquals("audio_render_failed", render(app, File(folder.root, "missing.wav")).error)
    }

    @Test
    fun saveGoesToMediaStoreFromAndroid10UnderASanitisedName() {
        val app = AppHarness()
        // A missing source fails with audio_missing before anything is inserted, which is why the
        // one insert checked below is the single insert there is.
        assertEquals("audio_missing", app.call("saveAudioToDevice", mapOf("sourcePath" to "/nowhere.m4a")).error)
        val source = wav()
        // The slash and colon in "a/b:c" become underscores, and ".m4a" is added, giving
        // "a_b_c.m4a".
        val uri = app.call("saveAudioToDevice", mapOf("sourcePath" to source.path, "fileName" to "a/b:c")).value
        assertTrue((uri as String).startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()))
        val insert = shadowOf(app.activity.contentResolver).insertStatements.single().contentValues
        assertEquals("a_b_c.m4a", insert.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Music/示例音频", insert.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // The one update sets IS_PENDING to 0, which makes the finished item visible to other
        // apps.
        val update = shadowOf(app.activity.contentResolver).updateStatements.single().contentValues
        assertEquals(0, update.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }

    @Test
    fun saveBelowAndroid10WaitsForThePermissionAndKeepsNamesUnique() {
        // SDK 28 is below Android 10, so the save writes into the public Music folder and first
        // needs WRITE_EXTERNAL_STORAGE.
        Device.setSdk(28)
        val app = AppHarness()
        val source = wav()
        val arguments = mapOf("sourcePath" to source.path, "fileName" to "clip")
        // Uses send rather than call, because the reply is held back until the permission is
        // answered.
        val first = app.send("saveAudioToDevice", arguments)
        assertFalse(first.replied)
        val request = shadowOf(app.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        // A second save while the first one waits must be refused right away with
        // audio_export_busy.
        assertEquals("audio_export_busy", app.call("saveAudioToDevice", arguments).error)

        // Granting the permission lets the first save finish; its reply is the path of the copied
        // file.
        Device.answerPermission(app.activity, true)
        val music = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "示例音频")
        assertEquals(File(music, "clip.m4a").path, first.value)
        assertArrayEquals(source.readBytes(), File(music, "clip.m4a").readBytes())
        // clip.m4a now exists, so the same name gets "_1" added.
        assertEquals(File(music, "clip_1.m4a").path, app.call("saveAudioToDevice", arguments).value)
    }

    @Test
    fun saveBelowAndroid10AnswersDeniedWhenThePermissionIsRefused() {
        Device.setSdk(28)
        val app = AppHarness()
        val arguments = mapOf("sourcePath" to wav().path)
        val answer = app.send("saveAudioToDevice", arguments)
        Device.answerPermission(app.activity, false)
        assertEquals("audio_export_permission_denied", answer.error)
        // 0 is PackageManager.PERMISSION_GRANTED.
        assertFalse(RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0)
        val dialogs = shadowOf(RuntimeEnvironment.getApplication())
        // Drops earlier started activities, so the check below sees only what the retry starts.
        dialogs.clearNextStartedActivities()
        val retry = app.send("saveAudioToDevice", arguments)
        assertFalse(retry.replied)
        // After a refusal, the retry asks again: the permission request activity starts and no
        // reply is sent yet.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", dialogs.nextStartedActivity?.action)
    }
}
