package cz.britedor.worker

import android.Manifest
import android.app.NotificationManager
import android.net.Uri
import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OpenPortalTest {
    @get:Rule
    val firebase = FirebaseRule()

    @Test
    fun launchLoadsPortalAndStartsServices() {
        val activity = launch()
        val web = shadowOf(activity.webView)

        assertEquals("https://portal.example/worker/attendance", web.lastLoadedUrl)
        val settings = activity.webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.cacheMode)
        assertNotNull(web.getJavascriptInterface("BritedorAndroid"))

        val nm = activity.getSystemService(NotificationManager::class.java)!!
        val channel = nm.getNotificationChannel("britedor_chat_v2")
        assertEquals(Uri.parse("android.resource://cz.britedor.worker/${R.raw.chat}"), channel.sound)

        val service = shadowOf(activity).nextStartedService
        assertEquals(GpsPingService::class.java.name, service.component?.className)

        // Notification, location and camera permissions are asked in turn; camera comes last.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(Manifest.permission.CAMERA), asked.toList())

        // The real FCM library asks for the token; without Google Play services it fails.
        idleUntil { ShadowLog.getLogsForTag("BRITEDOR_FCM").any { it.msg == "token fetch failed" } }
    }
}
