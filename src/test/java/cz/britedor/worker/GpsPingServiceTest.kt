package cz.britedor.worker

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GpsPingServiceTest {
    @get:Rule
    val firebase = FirebaseRule()

    @get:Rule
    val portal = PortalServer()

    /** Starts the service with the intent that MainActivity started it with. */
    private fun startService(): GpsPingService {
        val intent = shadowOf(launch()).nextStartedService
        return Robolectric.buildService(GpsPingService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun deliverLocation(service: GpsPingService) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 50.0755
            longitude = 14.4378
            accuracy = 12f
            time = System.currentTimeMillis()
        }
        shadowOf(service.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        shadowOf(service.mainLooper).idle()
    }

    @Test
    fun locationIsPostedWithTheSessionCookie() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        CookieManager.getInstance().setCookie("https://portal.example", "session=abc")
        val service = startService()
        assertEquals(9003, shadowOf(service).lastForegroundNotificationId)

        deliverLocation(service)

        val request = portal.take()!!
        assertEquals("/worker/api/gps/ping", request.path)
        assertEquals("session=abc", request.getHeader("Cookie"))
        val body = request.body.readUtf8()
        assertTrue(body, body.contains("\"lat\":50.0755,\"lng\":14.4378,\"accuracy\":12.0"))
    }

    @Test
    fun withoutCookieNothingIsSent() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        deliverLocation(startService())

        assertNull(portal.take(seconds = 1))
    }

    @Test
    fun withoutLocationPermissionTheServiceStops() {
        val service = startService()

        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
