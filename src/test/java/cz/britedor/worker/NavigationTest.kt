package cz.britedor.worker

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule
    val firebase = FirebaseRule()

    private val start = "https://portal.example/worker/attendance"

    /** The WebView's part: a request for [url], in the main frame or not. */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "failed"
    }

    private fun lastUrl(activity: MainActivity) = shadowOf(activity.webView).lastLoadedUrl

    private fun afterDelay() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))

    @Test
    fun failedStartPageLoadsFallback() {
        val activity = launch()
        val web = activity.webView
        val client = shadowOf(web).webViewClient

        client.onReceivedError(web, request("$start/logo.png", mainFrame = false), error(WebViewClient.ERROR_CONNECT))
        assertEquals(start, lastUrl(activity))

        client.onReceivedError(web, request(start), error(WebViewClient.ERROR_CONNECT))
        assertEquals("http://192.168.70.46:8001/worker/attendance", lastUrl(activity))

        client.onReceivedError(web, request("intent://x"), error(WebViewClient.ERROR_UNSUPPORTED_SCHEME))
        assertEquals(start, lastUrl(activity))
    }

    @Test
    fun openUrlFromNotificationLoadsOnlyTrustedTargets() {
        val controller = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent().putExtra("open_url", "/worker/projects/5/chat")
        ).setup()
        afterDelay()
        assertEquals("https://portal.example/worker/projects/5/chat", lastUrl(controller.get()))

        controller.newIntent(Intent().putExtra("open_url", "https://evil.example/worker/x"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://portal.example/worker/projects/5/chat", lastUrl(controller.get()))

        controller.newIntent(Intent().putExtra("open_url", "https://PORTAL.example/worker/wallet"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://PORTAL.example/worker/wallet", lastUrl(controller.get()))
    }

    @Test
    fun sharedTextOpensSharePage() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
        val activity = launch(Intent(share).putExtra(Intent.EXTRA_TEXT, " Ahoj světe & spol "))
        afterDelay()
        assertEquals("https://portal.example/worker/projects/share?text=Ahoj%20sv%C4%9Bte%20%26%20spol", lastUrl(activity))

        val blank = launch(Intent(share).putExtra(Intent.EXTRA_TEXT, "  "))
        afterDelay()
        assertEquals(start, lastUrl(blank))
    }

    @Test
    fun imageLinksOpenViewerAndDocumentsDownloadWithCookie() {
        CookieManager.getInstance().setCookie("https://portal.example", "session=abc")
        val activity = launch()
        val web = activity.webView
        val client = shadowOf(web).webViewClient

        val photo = "https://portal.example/worker/projects/5/photo/12"
        assertTrue(client.shouldOverrideUrlLoading(web, request(photo)))
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(ImageViewerActivity::class.java.name, viewer.component?.className)
        assertEquals(photo, viewer.getStringExtra("url"))

        assertTrue(client.shouldOverrideUrlLoading(web, request("https://portal.example/worker/projects/file?id=3")))
        shadowOf(web).downloadListener.onDownloadStart("https://portal.example/worker/report.pdf", "TestAgent", null, "application/pdf", 10)
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(2, dm.requestCount)
        val headers = shadowOf(dm.getRequest(1)).requestHeaders.associate { it.first to it.second }
        assertEquals(mapOf("Cookie" to "session=abc", "User-Agent" to "TestAgent"), headers)
        assertEquals("Soubor se stahuje do Stažené", ShadowToast.getTextOfLatestToast())

        assertFalse(client.shouldOverrideUrlLoading(web, request("https://portal.example/worker/projects")))
    }

    @Test
    fun popUpWindowLoadsInTheSameWebView() {
        val activity = launch()
        val transport = activity.webView.WebViewTransport()
        val message = Handler(Looper.getMainLooper()).obtainMessage(1, transport)

        assertTrue(shadowOf(activity.webView).webChromeClient.onCreateWindow(activity.webView, false, true, message))
        assertSame(activity.webView, transport.webView)
    }

    @Test
    fun backGoesBackInTheWebViewThenFinishes() {
        val activity = launch()
        // The WebView's part: two pages visited.
        shadowOf(activity.webView).pushEntryToHistory(start)
        shadowOf(activity.webView).pushEntryToHistory("https://portal.example/worker/projects")

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
