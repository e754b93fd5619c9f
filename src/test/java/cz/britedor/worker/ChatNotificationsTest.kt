package cz.britedor.worker

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatNotificationsTest {
    @get:Rule
    val firebase = FirebaseRule()

    private val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!

    private fun posted(): List<Notification> = shadowOf(nm).allNotifications

    private fun texts() = posted().map {
        it.extras.getString(Notification.EXTRA_TITLE) + " / " + it.extras.getString(Notification.EXTRA_TEXT)
    }

    @Test
    fun testNotificationWhenPermissionIsGrantedAtStartOrWhenAsked() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(MainActivity::class.java).create()
        assertEquals(listOf("britedor_chat_v2"), posted().map { it.channelId })
        nm.cancelAll()

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val denied = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), answerPermissions(denied, grant = false))
        assertEquals(0, posted().size)

        val granted = Robolectric.buildActivity(MainActivity::class.java).create().get()
        answerPermissions(granted, grant = true)
        assertEquals(listOf("BRITEDOR Chat / Notifikace jsou zapnuté"), texts())
    }

    @Test
    fun bridgeNotifiesOnlyWithPermission() {
        val activity = launch()
        val bridge = shadowOf(activity.webView).getJavascriptInterface("BritedorAndroid")
        // The page calls it as WebView's JavaScript bridge does, by reflection.
        val notifyChat = bridge.javaClass.getMethod("notifyChat", String::class.java, String::class.java)

        notifyChat.invoke(bridge, "Projekt 5", "Ahoj")
        assertEquals(0, posted().size)

        grant(Manifest.permission.POST_NOTIFICATIONS)
        notifyChat.invoke(bridge, null, null)
        assertEquals(listOf("BRITEDOR Chat / Nová zpráva"), texts())
        assertEquals("britedor_chat_v2", posted().single().channelId)
    }

    @Test
    fun resumeClearsChatNotificationsOnly() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        nm.createNotificationChannel(NotificationChannel("other", "Other", NotificationManager.IMPORTANCE_LOW))
        nm.notify(1, Notification.Builder(controller.get(), "other").setSmallIcon(R.drawable.ic_launcher_foreground).build())
        assertEquals(2, posted().size)

        controller.start().resume()
        assertEquals(listOf("other"), posted().map { it.channelId })
    }
}
