package cz.britedor.worker

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.util.Log
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Sends the worker's location to the portal every PING_INTERVAL_MS while it runs. MainActivity
 * starts it as a foreground service at every launch.
 */
class GpsPingService : Service() {

    private val GPS_PING_URL = "https://portal.example/worker/api/gps/ping"
    private val PING_INTERVAL_MS = 5 * 60 * 1000L
    private val GPS_CHANNEL_ID = "britedor_gps"
    private val GPS_NOTIFICATION_ID = 9003

    private var locationManager: LocationManager? = null

    private val locationListener = LocationListener { location -> sendPing(location) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService requires startForeground on every start.
        startForeground(GPS_NOTIFICATION_ID, buildNotification())

        val fine = isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
        if (!fine && !isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Log.w("BRITEDOR_GPS", "No location permission -> stop service")
            stopSelf()
            return START_NOT_STICKY
        }

        // Updates are requested once; later starts only refresh the foreground notification.
        if (locationManager == null) {
            val lm = getSystemService(LOCATION_SERVICE) as LocationManager
            // GPS needs fine location; with coarse only, the network provider is used.
            val provider = if (fine) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
            lm.requestLocationUpdates(provider, PING_INTERVAL_MS, 0f, locationListener, mainLooper)
            locationManager = lm
            Log.i("BRITEDOR_GPS", "location updates requested provider=$provider")
        }
        return START_STICKY
    }

    override fun onDestroy() {
        locationManager?.removeUpdates(locationListener)
        locationManager = null
        super.onDestroy()
    }

    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun buildNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(GPS_CHANNEL_ID, "BRITEDOR GPS", NotificationManager.IMPORTANCE_LOW)
        )
        return NotificationCompat.Builder(this, GPS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("BRITEDOR Worker")
            .setContentText("Odesílání polohy je zapnuté")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun sendPing(location: Location) {
        // The cookie is looked up for the ping URL itself, so the POST carries the WebView's session.
        val cookieHeader = CookieManager.getInstance().getCookie(GPS_PING_URL)
        if (cookieHeader.isNullOrBlank()) {
            Log.w("BRITEDOR_GPS", "No cookie yet -> skip ping")
            return
        }

        postJsonToPortal(GPS_PING_URL, cookieHeader, "BRITEDOR_GPS") { androidId ->
            """{"lat":${location.latitude},"lng":${location.longitude},"accuracy":${location.accuracy},"device_id":"$androidId"}"""
        }
    }
}
