/*
 * Tests downloadUpdatePackage from URL check to install. The request goes to DownloadManager, and
 * a completion broadcast that carries the right id brings either a failure toast, a signature
 * check against the installed app, a stop at the unknown-sources settings, or the installer.
 * SigningPackageManager supplies hasSigningCertificate, and archive() sets the signers that both
 * sides of the check read.
 */
package com.telvator.lmxmbk

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Environment
import android.provider.Settings
import example.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UpdateDownloadTest.SigningPackageManager::class])
class UpdateDownloadTest {
    /** The device's package manager answers whether an installed package has a signer, which Robolectric lacks. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    class SigningPackageManager : ShadowApplicationPackageManager() {
        /**
         * Compares the raw bytes of every content signer of the installed package with certificate
         * and ignores type. archive() must have set signingInfo first, or !! throws.
         */
        @Implementation
        fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean =
            RuntimeEnvironment.getApplication().packageManager
                .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo!!
                .apkContentsSigners.any { it.toByteArray().contentEquals(certificate) }
    }

    private val application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use wraps the current DownloadManager service.
     */
    private val downloads get() = shadowOf(application.getSystemService(DownloadManager::class.java))

    private fun download(app: AppHarness): File {
        assertEquals(true, app.call("downloadUpdatePackage", mapOf("url" to "https://example.com/u.apk")).value)
        // requestCount - 1 is the index of the request just enqueued; its destination is where the
        // download lands.
        val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
        return File(request.destination.path!!)
    }

    private fun signingInfo(certificate: String) =
        SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate.toByteArray()))) }

    /** The app is installed signed with "app", and the archive at [file] is signed with [signer]. */
    private fun archive(file: File, packageName: String, signer: String) {
        val packageManager = shadowOf(application.packageManager)
        // Edits the installed package's info in place, so later lookups of the app see the "app"
        // signer.
        packageManager.getInternalMutablePackageInfo(application.packageName).signingInfo = signingInfo("app")
        // From now on, getPackageArchiveInfo for this path returns this info.
        packageManager.setPackageArchiveInfo(file.absolutePath, PackageInfo().also {
            it.packageName = packageName
            it.signingInfo = signingInfo(signer)
        })
    }

    @Test
    fun downloadStartsOnlyForHttpUrls() {
        val app = AppHarness()
        // A blank URL and an ftp URL both answer false and enqueue nothing, as the count of 0
        // shows.
        assertEquals(false, app.call("downloadUpdatePackage", mapOf("url" to " ")).value)
        assertEquals(false, app.call("downloadUpdatePackage", mapOf("url" to "ftp://example.com/u.apk")).value)
        assertEquals(0, downloads.requestCount)
        val target = download(app)
        assertEquals(1, downloads.requestCount)
        // The file goes into the app's own external Downloads folder.
        assertEquals(application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), target.parentFile)
        assertEquals("更新包已开始下载", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun completionOfAnotherDownloadIsIgnoredAndAFailureIsShown() {
        val app = AppHarness()
        download(app)
        val toasts = ShadowToast.shownToastCount()
        // A completion for id 99, which is not the enqueued download, must show no toast, so the
        // count stays the same.
        application.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L))
        app.idle()
        assertEquals(toasts, ShadowToast.shownToastCount())

        // Finishing with no file must bring up the failure toast.
        Device.finishDownload(application, null)
        app.idle()
        assertEquals("更新包下载失败，请稍后重试", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun packageNotSignedLikeTheAppIsDeleted() {
        // Two mismatches: another package signed with the app's key, and this package signed with
        // another key. Both must be rejected.
        for ((packageName, signer) in listOf("com.other" to "app", application.packageName to "stranger")) {
            val app = AppHarness()
            val target = download(app)
            archive(target, packageName, signer)
            Device.finishDownload(application, File("example/tone.wav"))
            app.idle()
            assertFalse(target.exists())
            assertEquals("更新包校验失败，请重新下载", ShadowToast.getTextOfLatestToast())
            // A rejected package starts neither the installer nor the settings.
            assertNull(shadowOf(application).nextStartedActivity)
        }
    }

    @Test
    fun packageSignedLikeTheAppGoesToTheInstallerOrFirstToTheUnknownSourcesSettings() {
        val app = AppHarness()
        val target = download(app)
        archive(target, application.packageName, "app")
        // With installs not allowed, a valid package first sends the user to the unknown-sources
        // settings for this app.
        shadowOf(application.packageManager).setCanRequestPackageInstalls(false)
        Device.finishDownload(application, File("example/tone.wav"))
        app.idle()
        val settings = shadowOf(application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)

        shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
        // Once installs are allowed, the next completion opens the installer. It uses the APK MIME
        // type and a content URI from the update file provider with a read grant, and keeps the
        // file.
        Device.finishDownload(application, File("example/tone.wav"))
        app.idle()
        val install = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.data.toString().startsWith("content://com.telvator.lmxmbk.update.fileprovider/"))
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(target.exists())
    }
}
