/*
 * Robolectric tests of push handling. The first test checks that the activity posts the FCM token,
 * device ID and platform to the portal's register endpoint only once the WebView finishes a page
 * while a cookie exists. The second feeds messages to the messaging service and reads the one
 * notification it posts each time. FirebaseRule sets up Firebase and PortalServer records
 * requests. The token sits in a static shadow field, so it is cleared after every test.
 */
package cz.britedor.worker

import android.app.NotificationManager
import android.app.Notification
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.webkit.CookieManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule
    val firebase = FirebaseRule()

    @get:Rule
    val portal = PortalServer()

    @After
    fun forgetToken() {
        ShadowFirebaseMessaging.token = null
    }

    /**
     * Robolectric applies shadows only to instrumented classes, and Firebase classes are not
     * instrumented by default, so instrumentedPackages is what lets the token shadow take effect.
     */
    @Test
    @Config(shadows = [ShadowFirebaseMessaging::class], instrumentedPackages = ["com.google.firebase.messaging"])
    fun tokenIsRegisteredAfterAPageOnceACookieExists() {
        ShadowFirebaseMessaging.token = "tok-1"
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "dev-1")
        val activity = launch()
        shadowOf(Looper.getMainLooper()).idle()
        // With a token but no cookie yet, no request may arrive within a second.
        assertNull(portal.take(seconds = 1))

        CookieManager.getInstance().setCookie("https://portal.example", "session=abc")
        // Robolectric's WebView loads no pages, so the client's onPageFinished is called by hand.
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, "https://portal.example/worker/attendance")

        val request = portal.take()!!
        assertEquals("/worker/api/push/register", request.path)
        assertEquals("session=abc", request.getHeader("Cookie"))
        // The body is compared as an exact string, so field order and spacing matter.
        assertEquals("""{"token":"tok-1","device_id":"dev-1","platform":"android"}""", request.body.readUtf8())
    }

    @Test
    fun pushMessageShowsChatNotificationThatOpensItsUrl() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val nm = shadowOf(service.getSystemService(NotificationManager::class.java))
        fun show(vararg fields: Pair<String, String>): Notification {
            service.onMessageReceived(RemoteMessage(Bundle().apply { fields.forEach { putString(it.first, it.second) } }))
            // single() succeeds on every call only if each new notification replaces the one
            // posted before.
            return nm.allNotifications.single()
        }
        fun Notification.text() = extras.getString(Notification.EXTRA_TITLE) + " / " + extras.getString(Notification.EXTRA_TEXT)

        val data = show("title" to "Projekt 5", "body" to "Nová fotka", "open_url" to "/worker/projects/5/chat")
        assertEquals("britedor_chat_v2", data.channelId)
        assertEquals("Projekt 5 / Nová fotka", data.text())
        val tap = shadowOf(data.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("/worker/projects/5/chat", tap.getStringExtra("open_url"))

        // Keys prefixed gcm.n. carry FCM's notification payload in the Bundle, and title and body
        // are taken from them here.
        assertEquals("Upozornění / Směna začíná", show("gcm.n.e" to "1", "gcm.n.title" to "Upozornění", "gcm.n.body" to "Směna začíná").text())
        // With no fields at all, fixed fallback title and text are shown.
        assertEquals("BRITEDOR / Nová zpráva", show().text())
    }
}
