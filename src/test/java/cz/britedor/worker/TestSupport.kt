package cz.britedor.worker

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/** Does the host's part that Robolectric leaves out: the manifest's FirebaseInitProvider. */
class FirebaseRule : ExternalResource() {
    override fun before() {
        // Creating the provider runs its onCreate, which initializes the default FirebaseApp that
        // FirebaseMessaging needs.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "cz.britedor.worker.firebaseinitprovider")
    }

    /**
     * Clearing the apps lets the next test's provider initialize afresh instead of finding one
     * already set up.
     */
    override fun after() = FirebaseApp.clearInstancesForTest()
}

/** An HTTPS stand-in for portal.example on this machine; src/test/hosts maps the name here. */
class PortalServer : ExternalResource() {
    val server = MockWebServer()
    private lateinit var defaultFactory: SSLSocketFactory

    override fun before() {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("portal.example").build()
        // false means clients speak TLS directly, not through a tunnel proxy.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        // The portal answers 200 to whatever a test has not queued a response for.
        server.dispatcher = QueueDispatcher().apply { setFailFast(MockResponse()) }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        // The old factory is kept for after(), because the replacement trusts only the test
        // certificate and applies to every HttpsURLConnection in the JVM.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build().sslSocketFactory()
        )
    }

    override fun after() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
        server.shutdown()
    }

    /**
     * Gives null when no request arrives in time, which is how a test asserts that none was sent.
     */
    fun take(seconds: Long = 5): RecordedRequest? = server.takeRequest(seconds, TimeUnit.SECONDS)
}

fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

/** Android's part: the permission dialog that [activity] opened last is answered. Returns what it asked. */
fun answerPermissions(activity: Activity, grant: Boolean): List<String> {
    val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    // Each call takes the oldest started activity from the queue, so one call answers one request.
    val request = shadowOf(activity).nextStartedActivity
    val asked = request.getStringArrayExtra(names)!!
    // Granting first makes later permission checks agree with the result delivered below.
    if (grant) grant(*asked)
    val results = IntArray(asked.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    val answer = Intent().putExtra(names, asked).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
    // The result goes back against the same request intent, so the activity sees its own request
    // code.
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
    return asked.toList()
}

/**
 * setup() drives the activity through create, start, resume and making it visible.
 */
fun launch(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

val MainActivity.webView: WebView
    get() = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

/** Runs the paused main looper until [done] holds, for work that background threads post to it. */
fun idleUntil(done: () -> Boolean) {
    // Waits at most 5 seconds; after that the assertion fails, and the sleeps give background
    // threads time to post.
    val end = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    assertTrue("condition not reached", done())
}
