package cz.britedor.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Data messages reach this method even in the background. Notification messages reach it only
     * while the app is in the foreground.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data

        // Data payload keys take precedence over the notification payload, then a fixed default.
        val title = data["title"] ?: remoteMessage.notification?.title ?: "BRITEDOR"
        val body = data["body"] ?: data["message"] ?: remoteMessage.notification?.body ?: "Nová zpráva"
        val openUrl = data["open_url"] ?: data["url"]

        ensureChatChannel()

        val intent = Intent(this, MainActivity::class.java).apply {
            // An already open MainActivity is reused, and it receives the intent in onNewIntent.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            if (!openUrl.isNullOrBlank()) {
                putExtra("open_url", openUrl)
            }
        }

        // The request code is fixed. With FLAG_UPDATE_CURRENT, each message replaces the extras,
        // so a tap opens the latest URL.
        val pendingIntent = PendingIntent.getActivity(
            this,
            91002,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHAT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The notification ID is fixed, so each message replaces the previous notification instead
        // of stacking.
        nm.notify(CHAT_NOTIFICATION_ID, notification)
    }

    private fun ensureChatChannel() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The system keeps an existing channel's sound and importance, so changing them needs a
        // new channel ID.
        if (nm.getNotificationChannel(CHAT_CHANNEL_ID) != null) return

        val soundUri = Uri.parse("android.resource://$packageName/${R.raw.chat}")
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val ch = NotificationChannel(
            CHAT_CHANNEL_ID,
            CHAT_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            setSound(soundUri, attrs)
            enableVibration(true)
        }
        nm.createNotificationChannel(ch)
    }

    companion object {
        private const val CHAT_CHANNEL_ID = "britedor_chat_v2"
        private const val CHAT_CHANNEL_NAME = "BRITEDOR Chat"
        private const val CHAT_NOTIFICATION_ID = 9002
    }

    override fun onNewToken(token: String) {
        Log.i("MyFirebaseMessagingService", "FCM token refreshed")
    }
}
