package cz.britedor.worker

import android.Manifest
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PagePermissionsTest {
    @get:Rule
    val firebase = FirebaseRule()

    /** The WebView's part: a page asking for camera and microphone, remembering the answer. */
    private class PageRequest(val from: String = "https://portal.example/") : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin() = Uri.parse(from)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<out String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    private class GeoAnswer : GeolocationPermissions.Callback {
        var allowed: Boolean? = null
        override fun invoke(origin: String, allow: Boolean, retain: Boolean) { allowed = allow }
    }

    /** MainActivity with the notification dialog of its start answered, as the user would. */
    private fun started() = launch().also { answerPermissions(it, grant = false) }

    @Test
    fun cameraAndMicrophoneFollowTheCameraPermission() {
        val activity = started()
        val chrome = shadowOf(activity.webView).webChromeClient

        val denied = PageRequest().also { chrome.onPermissionRequest(it) }
        assertTrue(denied.denied)
        assertNull(denied.granted)
        assertEquals(listOf(Manifest.permission.CAMERA), answerPermissions(activity, grant = true))

        val granted = PageRequest().also { chrome.onPermissionRequest(it) }
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted.granted)
        assertFalse(granted.denied)
        assertTrue(PageRequest("https://other.example/").also { chrome.onPermissionRequest(it) }.denied)
    }

    @Test
    fun geolocationIsAnsweredFromTheLocationPermission() {
        val activity = started()
        val chrome = shadowOf(activity.webView).webChromeClient
        val origin = "https://portal.example/"

        val refused = GeoAnswer().also { chrome.onGeolocationPermissionsShowPrompt(origin, it) }
        assertNull(refused.allowed)
        val location = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(location, answerPermissions(activity, grant = false))
        assertEquals(false, refused.allowed)

        val allowed = GeoAnswer().also { chrome.onGeolocationPermissionsShowPrompt(origin, it) }
        answerPermissions(activity, grant = true)
        assertEquals(true, allowed.allowed)

        val known = GeoAnswer().also { chrome.onGeolocationPermissionsShowPrompt(origin, it) }
        assertEquals(true, known.allowed)
        val foreign = GeoAnswer().also { chrome.onGeolocationPermissionsShowPrompt("https://other.example/", it) }
        assertEquals(false, foreign.allowed)
    }
}
