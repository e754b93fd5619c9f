package cz.britedor.worker

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoUploadTest {
    @get:Rule
    val firebase = FirebaseRule()

    @get:Rule
    val portal = PortalServer()

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun fileProvider() {
        // A new process starts with no cached paths; Robolectric keeps the class between tests, which
        // each have their own data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        Robolectric.setupContentProvider(FileProvider::class.java)
    }

    private fun photo(width: Int, height: Int, orientation: Int = ExifInterface.ORIENTATION_NORMAL): Uri {
        val file = File.createTempFile("photo", ".jpg", app.filesDir)
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
        return Uri.fromFile(file)
    }

    /** The page's file input, as the WebView hands it over. */
    private fun params(accept: String, capture: Boolean = false) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    /** What the page gets back; answered once. */
    private class Picked : ValueCallback<Array<Uri>> {
        var answered = false
        var uris: List<Uri>? = null
        override fun onReceiveValue(value: Array<Uri>?) {
            answered = true
            uris = value?.toList()
        }
    }

    private fun choose(activity: MainActivity, params: WebChromeClient.FileChooserParams) = Picked().also {
        assertTrue(shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, it, params))
    }

    private fun decode(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }

    @Test
    fun fileChooserOpensCameraGalleryOrDocumentsAndHandsBackTheResult() {
        grant(Manifest.permission.CAMERA)
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        shadowOf(app.packageManager).addResolveInfoForIntent(camera, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Camera" }
        })
        val activity = launch()

        val shot = choose(activity, params("image/*", capture = true))
        val cameraIntent = shadowOf(activity).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraIntent.action)
        val output = cameraIntent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("cz.britedor.worker.fileprovider", output.authority)
        app.contentResolver.openOutputStream(output)!!.use { decode(photo(40, 30)).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(cameraIntent, Activity.RESULT_OK, null)
        assertEquals(40, decode(shot.uris!!.single()).width)

        val cancelled = choose(activity, params("image/*"))
        val gallery = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to "image/*", gallery.action to gallery.type)
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.answered)
        assertNull(cancelled.uris)

        val document = choose(activity, params("application/pdf"))
        val documents = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to "*/*", documents.action to documents.type)
        val pdf = Uri.parse("content://docs/report.pdf")
        shadowOf(activity).receiveResult(documents, Activity.RESULT_OK, Intent().setData(pdf))
        assertEquals(listOf(pdf), document.uris)
    }

    @Test
    fun deniedCameraPermissionCancelsTheWaitingChooser() {
        val activity = launch()
        answerPermissions(activity, grant = false)

        val waiting = choose(activity, params("image/*"))
        assertEquals(false, waiting.answered)
        assertEquals(listOf(Manifest.permission.CAMERA), answerPermissions(activity, grant = false))
        assertTrue(waiting.answered)
        assertNull(waiting.uris)
    }

    @Test
    fun pickedPhotosAreShrunkUprightAndNeverEnlarged() {
        grant(Manifest.permission.CAMERA)
        val activity = launch()
        val picked = choose(activity, params("image/*"))
        val notAnImage = Uri.fromFile(File(app.filesDir, "note.txt").apply { writeText("text") })
        val clip = ClipData.newRawUri("", photo(2000, 1000, ExifInterface.ORIENTATION_ROTATE_90)).apply {
            addItem(ClipData.Item(photo(800, 600)))
            addItem(ClipData.Item(notAnImage))
        }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, Intent().apply { clipData = clip })

        val (large, small, failed) = picked.uris!!
        assertEquals(800 to 1600, decode(large).let { it.width to it.height })
        assertEquals(800 to 600, decode(small).let { it.width to it.height })
        assertEquals(notAnImage, failed)
        val head = app.contentResolver.openInputStream(large)!!.use { it.readNBytes(2) }
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), head.toList())
    }

    private fun shareAndOpenChat(vararg photos: Uri): MainActivity {
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(*photos))
        val activity = launch(share)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertEquals("https://portal.example/worker/projects/share?kind=image", shadowOf(activity.webView).lastLoadedUrl)
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, "https://portal.example/worker/projects/7/chat")
        return activity
    }

    @Test
    fun sharedPhotosAreUploadedToTheProjectChat() {
        CookieManager.getInstance().setCookie("https://portal.example", "session=abc")
        shareAndOpenChat(photo(400, 300), photo(300, 400))

        repeat(2) {
            val request = portal.take()!!
            assertEquals("/worker/api/projects/7/chat/photos", request.path)
            assertEquals("session=abc", request.getHeader("Cookie"))
            val body = String(request.body.readByteArray(), Charsets.ISO_8859_1)
            assertTrue(body.contains("Content-Type: image/jpeg\r\n\r\n\u00FF\u00D8"))
        }
        idleUntil { ShadowToast.getTextOfLatestToast() == "Fotky odeslány do chatu" }
    }

    @Test
    fun rejectedUploadIsReportedAsFailed() {
        CookieManager.getInstance().setCookie("https://portal.example", "session=expired")
        portal.server.enqueue(MockResponse().setResponseCode(401))
        shareAndOpenChat(photo(400, 300))

        idleUntil { ShadowToast.getTextOfLatestToast() == "Upload fotek selhal" }
    }

    @Test
    fun withoutSessionCookieSharedPhotosAreNotUploaded() {
        shareAndOpenChat(photo(400, 300))

        assertEquals("Chybí přihlášení do Workeru", ShadowToast.getTextOfLatestToast())
        assertNull(portal.take(seconds = 1))
    }
}
