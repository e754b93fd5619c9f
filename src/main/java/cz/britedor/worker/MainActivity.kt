/*
 * Runs the worker portal inside a single full-screen WebView and links page features to Android
 * services. Intents from notifications and the share sheet are turned into portal paths in
 * handleOpenUrlIntent. Shared images wait in sharedImageUris until onPageFinished sees a project
 * chat page, and are then compressed and posted. The WebChromeClient callbacks start file chooser,
 * camera and location flows and park their state in fields. onRequestPermissionsResult and
 * onActivityResult finish those flows later, so the fields must survive between the calls. Native
 * HTTP calls for push registration, downloads and photo uploads reuse the WebView's session cookie
 * from CookieManager.
 */
package cz.britedor.worker

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.exifinterface.media.ExifInterface
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * webView is lateinit and is assigned in onCreate, so every member that touches it, onNewIntent
 * included, relies on onCreate having run first.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    private val startUrl = "https://portal.example/worker/attendance"
    /**
     * Loaded only from onReceivedError, when a main-frame load fails while the WebView's current
     * URL equals startUrl exactly.
     */
    private val fallbackUrl = "http://192.168.70.46:8001/worker/attendance"

    /**
     * At most one chooser callback is held. It is answered with a URI array or with null on
     * cancel, on denial, when no camera app exists, or when a newer chooser replaces it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Kept so the same chooser can be reopened from onRequestPermissionsResult once camera
     * permission arrives; cleared after a successful activity result.
     */
    private var pendingFileChooserParams: WebChromeClient.FileChooserParams? = null
    /**
     * Read in onActivityResult to decide whether the returned URIs are recompressed as images or
     * passed through untouched.
     */
    private var lastChooserWasImageOnly = false
    /**
     * Set when an image chooser is deferred until camera permission is granted.
     */
    private var pendingOpenFileChooser = false
    /**
     * FileProvider URI the camera app writes into. It is used as the result when the returned
     * intent carries no URIs of its own, and is reset after each result.
     */
    private var cameraImageUri: Uri? = null

    /**
     * A geolocation prompt waiting for the runtime location permission; both fields are answered
     * and cleared in onRequestPermissionsResult.
     */
    private var pendingGeoOrigin: String? = null
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null

    /**
     * Set by handleOpenUrlIntent and cleared by onPageFinished just before the upload starts;
     * sharedImageUris holds the images until they upload successfully.
     */
    private var hasPendingSharedImages = false
    private val sharedImageUris = arrayListOf<Uri>()

    private val REQ_FILE_CHOOSER = 1001
    /**
     * Every camera permission request uses this code, including those from onCreate and
     * onPermissionRequest, so their results all land in the file-chooser branch of
     * onRequestPermissionsResult.
     */
    private val REQ_PERMISSIONS = 2001
    private val REQ_LOCATION_PERMISSIONS = 2002
    private val REQ_NOTIF_PERMISSIONS = 2003

    /**
     * Cached until a session cookie exists; the token is kept after posting, so each later
     * finished page load sends it again.
     */
    private var pendingFcmToken: String? = null
    /**
     * The system keeps a channel's sound and importance once it is created, and ensureChatChannel
     * returns early for an existing id, so changing those settings takes a new id here.
     */
    private val CHAT_CHANNEL_ID = "britedor_chat_v2"

    /**
     * Accepts https on the portal host at any port, or http on the fallback host only with
     * explicit port 8001. Uri.getPort gives -1 when no port is written, so the fallback host
     * without a port is refused. Host and scheme are lowercased first, so an upper-case host still
     * matches. A relative value has no scheme and gives false.
     */
    private fun isTrustedWorkerUrl(value: String): Boolean {
        return try {
            val uri = Uri.parse(value)
            val host = uri.host?.lowercase()
            val scheme = uri.scheme?.lowercase()

            when {
                scheme == "https" && host == "portal.example" -> true
                scheme == "http" && host == "192.168.70.46" && uri.port == 8001 -> true
                else -> false
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Cuts the URL at the first "/worker/". For startUrl this yields scheme plus portal host. If
     * "/worker/" is absent, or sits at index 0, the trimmed input is returned unchanged.
     */
    private fun baseFromFullUrl(full: String): String {
        var u = full.trim()
        val idx = u.indexOf("/worker/")
        if (idx > 0) u = u.substring(0, idx)
        return u
    }

    /**
     * Absolute URLs load only if isTrustedWorkerUrl accepts them. Relative paths must start with
     * "/" and are appended to the https base of startUrl. For example
     * "/worker/projects/share?kind=image" becomes base plus that path, while "worker/x" is
     * refused, since plain concatenation would glue it onto the host name. Blank input does
     * nothing.
     */
    private fun openWorkerPath(pathOrUrl: String) {
        val p = pathOrUrl.trim()
        if (p.isBlank()) return

        if (p.startsWith("http://") || p.startsWith("https://")) {
            if (isTrustedWorkerUrl(p)) {
                webView.loadUrl(p)
            } else {
                Log.w("BRITEDOR_OPEN_URL", "Blocked untrusted worker URL")
            }
            return
        }

        val httpsBase = baseFromFullUrl(startUrl)
        val httpsUrl = httpsBase + p
        if (!p.startsWith("/") || !isTrustedWorkerUrl(httpsUrl)) {
            Log.w("BRITEDOR_OPEN_URL", "Blocked untrusted worker URL")
            return
        }
        webView.loadUrl(httpsUrl)
    }

    /**
     * Checks three cases in priority order: an open_url extra, shared plain text, then shared
     * images. Each handled case removes its extra or clears the action, so handling the same
     * Intent object again does nothing.
     */
    private fun handleOpenUrlIntent(i: Intent?) {
        if (i == null) return

        val openUrl = i.getStringExtra("open_url")
        if (!openUrl.isNullOrBlank()) {
            try {
                // The load is posted to the WebView's queue rather than run inline. The extra is
                // removed at once, so the delayed call from onCreate on this same intent will not
                // reopen the page.
                webView.post { openWorkerPath(openUrl) }
                i.removeExtra("open_url")
            } catch (e: Exception) {
                Log.e("BRITEDOR_NOTIF", "handleOpenUrlIntent open_url failed", e)
            }
            return
        }

        if (i.action == Intent.ACTION_SEND && i.type == "text/plain") {
            val sharedText = i.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()

            if (sharedText.isNotBlank()) {
                // Encoding keeps spaces and ampersands from breaking the query; "a b&c" becomes
                // "a%20b%26c".
                val encoded = Uri.encode(sharedText)
                webView.post {
                    openWorkerPath("/worker/projects/share?text=$encoded")
                }
            }

            // Clearing the action stops a second pass from treating this intent as a share again.
            i.action = null
            i.removeExtra(Intent.EXTRA_TEXT)
            return
        }

        if (
            i.action == Intent.ACTION_SEND || i.action == Intent.ACTION_SEND_MULTIPLE
        ) {
            // Only image MIME types are handled; any other shared type falls through and nothing
            // happens.
            if ((i.type ?: "").startsWith("image/")) {
                // A new share replaces any earlier images that were never uploaded.
                sharedImageUris.clear()

                if (i.action == Intent.ACTION_SEND) {
                    i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let {
                        sharedImageUris.add(it)
                    }
                }

                if (i.action == Intent.ACTION_SEND_MULTIPLE) {
                    i.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let {
                        sharedImageUris.addAll(it)
                    }
                }

                // If the stream extra is missing the flag stays false, so the share page still
                // opens but nothing is uploaded.
                hasPendingSharedImages = sharedImageUris.isNotEmpty()

                webView.post {
                    openWorkerPath("/worker/projects/share?kind=image")
                }

                // Only the action is cleared. The stream extra stays, but without the action no
                // branch matches it again.
                i.action = null
                return
            }
        }
    }

    /**
     * setIntent makes getIntent return the latest intent. The WebView already exists here, so the
     * intent is handled at once instead of after the delay used in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.i("BRITEDOR_OPEN_URL", "onNewIntent action=${intent.action} type=${intent.type}")
        setIntent(intent)
        handleOpenUrlIntent(intent)
    }

    /**
     * Each return to the foreground removes this app's chat notifications.
     */
    override fun onResume() {
        super.onResume()
        clearChatNotifications()
    }

    /**
     * The session cookie for push registration is looked up for this URL.
     */
    private val PUSH_REGISTER_URL = "https://portal.example/worker/api/push/register"

    /**
     * Does nothing until both a token and a cookie exist. It is called from the token listener and
     * from every onPageFinished, so whichever arrives second triggers the post.
     */
    private fun tryRegisterFcmTokenToBackend() {
        val token = pendingFcmToken ?: return
        val cookieHeader = CookieManager.getInstance().getCookie(PUSH_REGISTER_URL)

        if (cookieHeader.isNullOrBlank()) {
            Log.w("BRITEDOR_FCM_REGISTER", "No cookie yet -> skip register (token cached)")
            return
        }

        registerFcmTokenToBackend(token, cookieHeader)
    }

    /**
     * The JSON is built inside postJsonToPortal, once the background thread has read ANDROID_ID.
     */
    private fun registerFcmTokenToBackend(token: String, cookieHeader: String) {
        postJsonToPortal(PUSH_REGISTER_URL, cookieHeader, "BRITEDOR_FCM_REGISTER") { androidId ->
            """{"token":"$token","device_id":"$androidId","platform":"android"}"""
        }
    }

    /**
     * Order matters here. The WebView is created and set as content, settings and clients are
     * installed, and only then does the first loadUrl run. Intents that carry work are handled
     * only after the start page has begun loading.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("BRITEDOR_OPEN_URL", "onCreate action=${intent?.action} type=${intent?.type}")

        // With decor fitting enabled, the content is laid out inside the status and navigation
        // bars rather than behind them.
        WindowCompat.setDecorFitsSystemWindows(window, true)

        // Display cutout mode exists only from API 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }

        window.setBackgroundDrawableResource(android.R.color.white)

        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.WHITE

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.WHITE)
        }

        webView = WebView(this)
        webView.setBackgroundColor(Color.WHITE)
        root.addView(
            webView,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )

        setContentView(root)

        // The portal's first-party cookies are kept and third-party cookies are refused. The
        // native calls below read the same cookie store to authenticate.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, false)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // No cache, together with clearCache below, means every page is fetched from the
            // network.
            cacheMode = WebSettings.LOAD_NO_CACHE
            // An https page may not load http subresources, so the http fallback only works as a
            // whole top-level page.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = true
            allowContentAccess = true
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = true
            setGeolocationEnabled(true)
        }

        // Each activity instance starts with an empty cache and no saved form data.
        webView.clearCache(true)
        webView.clearHistory()
        webView.clearFormData()

        // The channel must exist before any chat notification is posted further down.
        ensureChatChannel()

        // The token arrives asynchronously, and the Task listeners run on the main thread.
        // Registration then succeeds only if a cookie already exists; otherwise onPageFinished
        // retries it.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                Log.i("BRITEDOR_FCM", "FCM token acquired")
                pendingFcmToken = token
                tryRegisterFcmTokenToBackend()
            }
            .addOnFailureListener { e ->
                Log.e("BRITEDOR_FCM", "token fetch failed", e)
            }

        // When permission already exists, a confirmation notification is posted on each onCreate.
        if (!hasNotificationPermission()) {
            requestNotificationPermission()
        } else {
            postTestChatNotification()
        }

        startGpsPingService()

        if (!hasLocationPermission()) {
            requestLocationPermissions()
        }

        if (!hasCameraPermission()) {
            requestCameraPermission()
        }

        // Remote web content debugging is on only in debuggable builds.
        val isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        WebView.setWebContentsDebuggingEnabled(isDebuggable)

        // Any page loaded in the web view can call BritedorAndroid.notifyChat. Bridge methods run off
        // the UI thread, so the notification is posted through runOnUiThread.
        webView.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun notifyChat(title: String?, text: String?) {
                Log.i("BRITEDOR_CHAT_BRIDGE", "Chat notification requested")
                runOnUiThread {
                    // Null arguments from the page are replaced with a default title and text.
                    postChatNotification(
                        title = title ?: "BRITEDOR Chat",
                        text = text ?: "Nová zpráva"
                    )
                }
            }
        }, "BritedorAndroid")

        webView.webChromeClient = object : WebChromeClient() {

            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return

                // A page from outside the portal is denied. The portal's request is granted or
                // denied based on the app's camera permission. After a denial, the page has to ask
                // again once permission is granted.
                runOnUiThread {
                    if (!isTrustedWorkerUrl(request.origin?.toString().orEmpty())) {
                        request.deny()
                    } else if (hasCameraPermission()) {
                        request.grant(request.resources)
                    } else {
                        request.deny()
                        requestCameraPermission()
                    }
                }
            }

            // The page's new-window request is served by this same WebView through the transport.
            // A message without a WebViewTransport is declined by returning false.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                transport.webView = webView
                resultMsg.sendToTarget()
                return true
            }

            // Returning true tells the WebView this activity owns the chooser and will answer
            // filePathCallback. Image-only choosers wait for camera permission even when they will
            // end up opening the gallery.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // The previous chooser is answered with null first, so two callbacks are never
                // outstanding.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback
                pendingFileChooserParams = fileChooserParams
                lastChooserWasImageOnly = isImageOnlyChooser(fileChooserParams)

                if (lastChooserWasImageOnly && !hasCameraPermission()) {
                    pendingOpenFileChooser = true
                    requestCameraPermission()
                    return true
                }

                openFileChooser(fileChooserParams)
                return true
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // With a null origin or callback there is nothing to answer, so the prompt is
                // ignored.
                if (origin == null || callback == null) return

                // Only the portal's own origins get location. Others are refused without asking.
                if (!isTrustedWorkerUrl(origin)) {
                    // The third argument false means the decision is not remembered, so the page
                    // is asked again next time.
                    callback.invoke(origin, false, false)
                    return
                }

                if (hasLocationPermission()) {
                    callback.invoke(origin, true, false)
                    return
                }

                // The prompt is parked and answered once the location permission result comes
                // back.
                pendingGeoOrigin = origin
                pendingGeoCallback = callback
                requestLocationPermissions()
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // Checked in order: image-like URLs open in ImageViewerActivity, document-like URLs go
            // to DownloadManager, and everything else loads in this WebView. For example a URL
            // containing "/receipt" opens the viewer, and ".../files/Plan.PDF" becomes a download.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url?.toString() ?: return false

                if (shouldOpenInNativeViewer(url)) {
                    val intent = Intent(this@MainActivity, ImageViewerActivity::class.java).apply {
                        putExtra("url", url)
                    }
                    startActivity(intent)
                    return true
                }

                // With no disposition or MIME type, the name comes from the last path segment,
                // with the query removed. So ".../files/Plan.PDF" gives "plan.pdf" after
                // lowercasing.
                val fileName = URLUtil.guessFileName(url, null, null).lowercase()

                val isDocumentDownload =
                    url.contains("/worker/projects/file?") ||
                            fileName.endsWith(".pdf") ||
                            fileName.endsWith(".doc") ||
                            fileName.endsWith(".docx") ||
                            fileName.endsWith(".xls") ||
                            fileName.endsWith(".xlsx") ||
                            fileName.endsWith(".txt") ||
                            fileName.endsWith(".rtf") ||
                            fileName.endsWith(".zip")

                if (isDocumentDownload) {
                    enqueueDownload(
                        url = url,
                        userAgent = null,
                        contentDisposition = null,
                        mimeType = null
                    )
                    // Returning true cancels the navigation, so the current page stays visible
                    // while the file downloads.
                    return true
                }

                // Returning false lets the WebView load any other URL itself, whether or not it is
                // on the portal.
                return false
            }

            // Every finished page retries push registration. The shared-image upload fires only
            // for a chat page under /worker/projects/ while images are pending.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                tryRegisterFcmTokenToBackend()

                // 🔥 auto upload shared images into chat
                if (
                    hasPendingSharedImages &&
                    url != null &&
                    url.contains("/worker/projects/") &&
                    url.contains("/chat")
                ) {
                    // ".../worker/projects/42/chat" gives 42. A non-numeric segment gives 0, which
                    // skips the upload and leaves the flag set for a later chat page.
                    val projectId = extractProjectIdFromChatUrl(url)

                    if (projectId > 0) {
                        // Show the shared-upload banner on the chat page
                        val showSharedUploadBanner = """
                    (function() {
                        var el = document.getElementById('sharedUploadBanner');
                        if (el) {
                            el.style.display = 'block';
                        }
                    })();
                """.trimIndent()
                        webView.evaluateJavascript(showSharedUploadBanner, null)

                        Log.i(
                            "BRITEDOR_SHARE",
                            "Upload shared images to project=$projectId count=${sharedImageUris.size}"
                        )

                        // The flag is cleared before uploading. The success path calls
                        // webView.reload, which ends in onPageFinished on this same chat URL, and
                        // the upload must not run twice.
                        hasPendingSharedImages = false

                        uploadSharedImagesToChat(projectId)
                    }
                }
            }

            // Only main-frame failures are handled. An unsupported scheme sends the view back to
            // startUrl. Any other error falls back only when the failed page is exactly startUrl;
            // errors on other pages leave the WebView's error page in place.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                if (!request.isForMainFrame) return

                if (error.errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                    view.stopLoading()
                    view.loadUrl(startUrl)
                    return
                }

                if (view.url == startUrl) {
                    view.loadUrl(fallbackUrl)
                }
            }
        }

        // Downloads the WebView cannot render are routed to DownloadManager.
        setupWebViewDownloadHandling()

        val openUrlExtra = intent?.getStringExtra("open_url")
        val hasOpenUrl = !openUrlExtra.isNullOrBlank()
        val hasSharedText =
            intent?.action == Intent.ACTION_SEND &&
                    intent?.type == "text/plain" &&
                    !intent?.getStringExtra(Intent.EXTRA_TEXT).isNullOrBlank()

        val hasSharedImage =
            (intent?.action == Intent.ACTION_SEND || intent?.action == Intent.ACTION_SEND_MULTIPLE) &&
                    (intent?.type ?: "").startsWith("image/")

        if (!hasOpenUrl && !hasSharedText && !hasSharedImage) {
            webView.loadUrl(startUrl)
        } else {
            webView.loadUrl(startUrl)

            // The intent is handled 800 ms after the start page begins loading, and its target
            // load then replaces that page.
            webView.postDelayed({
                handleOpenUrlIntent(intent)
            }, 800)
        }

        // Logs only whether a cookie exists after 3 s, never its value.
        webView.postDelayed({
            val cm = CookieManager.getInstance()
            val cookie = cm.getCookie(startUrl)
            Log.d("BRITEDOR_COOKIE", "cookie present=${!cookie.isNullOrBlank()}")
        }, 3000)

        // Back walks the WebView history first and finishes the activity only when there is none
        // left.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                }
            }
        )
    }

    /**
     * Creates the chat channel once: high importance, vibration, a sound from a raw resource,
     * public on the lock screen, and a request to bypass Do Not Disturb.
     */
    private fun ensureChatChannel() {
        Log.i("BRITEDOR_NOTIF", "ensureChatChannel() called, sdk=${Build.VERSION.SDK_INT}")

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val existing = nm.getNotificationChannel(CHAT_CHANNEL_ID)
        if (existing != null) {
            Log.i(
                "BRITEDOR_NOTIF",
                "channel already exists id=${existing.id} importance=${existing.importance} sound=${existing.sound} vibration=${existing.shouldVibrate()}"
            )
            return
        }

        // The sound URI points at the raw resource by its numeric id inside this package.
        val soundUri = Uri.parse("android.resource://$packageName/${R.raw.chat}")
        Log.i("BRITEDOR_NOTIF", "creating channel soundUri=$soundUri")

        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val ch = NotificationChannel(
            CHAT_CHANNEL_ID,
            "BRITEDOR Chat",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifikace pro BRITEDOR chat"
            enableVibration(true)
            setSound(soundUri, attrs)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            setBypassDnd(true)
        }

        nm.createNotificationChannel(ch)
        Log.i("BRITEDOR_NOTIF", "channel created: $CHAT_CHANNEL_ID")
    }

    /**
     * Confirms to the user that notifications work.
     */
    private fun postTestChatNotification() {
        postChatNotification(title = "BRITEDOR Chat", text = "Notifikace jsou zapnuté")
    }

    /**
     * Skips silently without permission, and logs any failure instead of throwing. The id is the
     * current time modulo 100000, so it lies in 0..99999; for example a time ending in
     * ...123456789 gives 56789. Posts in different milliseconds therefore stack instead of
     * replacing each other.
     */
    private fun postChatNotification(title: String, text: String) {
        try {
            if (!hasNotificationPermission()) {
                Log.w("BRITEDOR_CHAT_BRIDGE", "postChatNotification: missing POST_NOTIFICATIONS -> skip")
                return
            }

            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            val n = NotificationCompat.Builder(this, CHAT_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()

            val id = (System.currentTimeMillis() % 100000).toInt()
            nm.notify(id, n)

            Log.i("BRITEDOR_CHAT_BRIDGE", "postChatNotification sent id=$id title=$title")
        } catch (e: Exception) {
            Log.e("BRITEDOR_CHAT_BRIDGE", "postChatNotification failed", e)
        }
    }

    /**
     * activeNotifications lists only this app's own notifications, and only those in the chat
     * channel are cancelled.
     */
    private fun clearChatNotifications() {
        try {
            val nm =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            for (sb in nm.activeNotifications) {
                val chId = sb.notification.channelId
                if (chId == CHAT_CHANNEL_ID) {
                    nm.cancel(sb.id)
                }
            }

            Log.i("BRITEDOR_NOTIF", "clearChatNotifications done")
        } catch (e: Exception) {
            Log.e("BRITEDOR_NOTIF", "clearChatNotifications failed", e)
        }
    }

    /**
     * Lowercased substring and suffix tests, so "/photo" also matches "/photos". The guessed file
     * name catches URLs whose image extension comes before a query string: "x.jpg?v=2" does not
     * end with ".jpg", but its guessed name "x.jpg" does.
     */
    private fun shouldOpenInNativeViewer(url: String): Boolean {
        val u = url.lowercase()

        return u.endsWith(".jpg") ||
                u.endsWith(".jpeg") ||
                u.endsWith(".png") ||
                u.endsWith(".webp") ||
                u.endsWith(".gif") ||
                u.contains("/photo") ||
                u.contains("/doklad") ||
                u.contains("/receipt") ||
                u.contains("/wallet/receipt") ||
                URLUtil.guessFileName(url, null, null).lowercase().let {
                    it.endsWith(".jpg") ||
                            it.endsWith(".jpeg") ||
                            it.endsWith(".png") ||
                            it.endsWith(".webp") ||
                            it.endsWith(".gif")
                }
    }

    /**
     * Exceptions from enqueueDownload are caught and logged. DownloadManager.Request, for one,
     * rejects URIs that are not http or https.
     */
    private fun setupWebViewDownloadHandling() {
        webView.setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            try {
                enqueueDownload(url, userAgent, contentDisposition, mimeType)
            } catch (e: Exception) {
                Log.e("BRITEDOR_DOWNLOAD", "download failed", e)
            }
        })
    }

    /**
     * The WebView's cookie and user agent are copied onto the request, so files that need the
     * portal session also download. A null MIME type is sent as application/octet-stream, and the
     * file is saved in the public Downloads folder under the guessed name.
     */
    private fun enqueueDownload(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)

        val request = DownloadManager.Request(Uri.parse(url)).apply {
            val cookie = CookieManager.getInstance().getCookie(url)
            setTitle(fileName)
            setDescription("Stahování souboru")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setMimeType(mimeType ?: "application/octet-stream")
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)

            if (!cookie.isNullOrBlank()) {
                addRequestHeader("Cookie", cookie)
            }

            if (!userAgent.isNullOrBlank()) {
                addRequestHeader("User-Agent", userAgent)
            }
        }

        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val downloadId = dm.enqueue(request)

        Toast.makeText(this, "Soubor se stahuje do Stažené", Toast.LENGTH_SHORT).show()

        Log.i("BRITEDOR_DOWNLOAD", "enqueued id=$downloadId fileName=$fileName url=$url")
    }

    /**
     * An image-only chooser with capture enabled opens the camera, and one without capture opens
     * the gallery; every other chooser offers any file type.
     */
    private fun openFileChooser(fileChooserParams: WebChromeClient.FileChooserParams?) {
        if (isImageOnlyChooser(fileChooserParams)) {
            if (fileChooserParams?.isCaptureEnabled == true) {
                openCameraOnly()
            } else {
                openGalleryOnly()
            }
        } else {
            openDocumentChooser(fileChooserParams)
        }
    }

    /**
     * Re-checks permission because it can also be reached from the deferred path. If no camera app
     * resolves the intent, the chooser is answered with null so the page is not left waiting.
     */
    private fun openCameraOnly() {
        lastChooserWasImageOnly = true

        if (!hasCameraPermission()) {
            pendingOpenFileChooser = true
            requestCameraPermission()
            return
        }

        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val canCapture = captureIntent.resolveActivity(packageManager) != null

        if (!canCapture) {
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
            return
        }

        val photoFile = createTempImageFile()
        // The authority must match the one declared for the app's FileProvider, otherwise
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            this,
            applicationContext.packageName + ".fileprovider",
            photoFile
        )
        // Camera apps given EXTRA_OUTPUT often return no data URI, so onActivityResult falls back
        // to this stored URI.
        cameraImageUri = uri
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // The grant flags let the camera app write into this app's file through the content URI.
        captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        startActivityForResult(captureIntent, REQ_FILE_CHOOSER)
    }

    /**
     * cameraImageUri is reset so that a stale camera URI cannot stand in for an empty gallery
     * result.
     */
    private fun openGalleryOnly() {
        lastChooserWasImageOnly = true
        cameraImageUri = null

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        startActivityForResult(intent, REQ_FILE_CHOOSER)
    }

    private fun openImageChooser(includeCamera: Boolean) {
        lastChooserWasImageOnly = true

        var takePictureIntent: Intent? = null

        if (includeCamera) {
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val canCapture = captureIntent.resolveActivity(packageManager) != null

            if (canCapture) {
                val photoFile = createTempImageFile()
                val uri = FileProvider.getUriForFile(
                    this,
                    applicationContext.packageName + ".fileprovider",
                    photoFile
                )
                cameraImageUri = uri
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                takePictureIntent = captureIntent
            }
        }

        val contentIntent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, contentIntent)
            putExtra(Intent.EXTRA_TITLE, "Vyberte fotku nebo použijte fotoaparát")
            putExtra(Intent.EXTRA_INITIAL_INTENTS, takePictureIntent?.let { arrayOf(it) } ?: emptyArray())
        }

        startActivityForResult(chooserIntent, REQ_FILE_CHOOSER)
    }

    /**
     * Marks the result as not image-only, so the picked files are returned as they are, without
     * recompression.
     */
    private fun openDocumentChooser(fileChooserParams: WebChromeClient.FileChooserParams?) {
        lastChooserWasImageOnly = false
        cameraImageUri = null

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            type = "*/*"
        }

        startActivityForResult(intent, REQ_FILE_CHOOSER)
    }

    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestCameraPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            REQ_PERMISSIONS
        )
    }

    private fun isImageOnlyChooser(params: WebChromeClient.FileChooserParams?): Boolean {
        val accepts = params?.acceptTypes ?: emptyArray()
        if (accepts.isEmpty()) return false
        return accepts.all { it.contains("image") }
    }

    /**
     * External cache is preferred, with internal cache as the fallback. It serves both as the
     * camera target and as the output of compression.
     */
    private fun createTempImageFile(): File {
        val dir = externalCacheDir ?: cacheDir
        return File.createTempFile("receipt_", ".jpg", dir)
    }

    private fun hasRequiredPermissions(): Boolean {
        val camOk = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

        val mediaOk = if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_MEDIA_IMAGES
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }

        return camOk && mediaOk
    }

    private fun requestRequiredPermissions() {
        val perms = mutableListOf<String>()
        perms.add(Manifest.permission.CAMERA)

        if (Build.VERSION.SDK_INT >= 33) {
            perms.add(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            perms.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        ActivityCompat.requestPermissions(
            this,
            perms.toTypedArray(),
            REQ_PERMISSIONS
        )
    }

    /**
     * Either fine or coarse location counts as granted.
     */
    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val coarse = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        return fine || coarse
    }

    private fun requestLocationPermissions() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            REQ_LOCATION_PERMISSIONS
        )
    }

    /**
     * Below API 33, posting notifications needs no runtime permission.
     */
    private fun hasNotificationPermission(): Boolean {
        if (Build.VERSION.SDK_INT < 33) return true
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < 33) return
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQ_NOTIF_PERMISSIONS
        )
    }

    /**
     * Results are dispatched by request code. The notification branch posts the test notification
     * on grant. The camera branch finishes or cancels a deferred chooser. The location branch
     * answers the parked geolocation prompt.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQ_NOTIF_PERMISSIONS) {
            val granted =
                grantResults.isNotEmpty() &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED
            Log.i("BRITEDOR_NOTIF", "POST_NOTIFICATIONS result granted=$granted")

            if (granted) {
                postTestChatNotification()
            }
            return
        }

        if (requestCode == REQ_PERMISSIONS) {
            // An empty result array, as with an interrupted request, counts as a denial, and a
            // pending chooser is answered with null.
            val granted = grantResults.isNotEmpty() && grantResults.all {
                it == PackageManager.PERMISSION_GRANTED
            }

            if (!granted) {
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
                pendingOpenFileChooser = false
                return
            }

            if (pendingOpenFileChooser) {
                pendingOpenFileChooser = false
                openFileChooser(pendingFileChooserParams)
            }
            return
        }

        if (requestCode == REQ_LOCATION_PERMISSIONS) {
            // A grant of coarse location alone still allows the page. The pending pair is cleared
            // either way; if onCreate made the request and nothing was parked, nothing is
            // answered.
            val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
            val origin = pendingGeoOrigin
            val cb = pendingGeoCallback

            pendingGeoOrigin = null
            pendingGeoCallback = null

            if (origin != null && cb != null) {
                cb.invoke(origin, granted, false)
            }
        }
    }

    /**
     * The callback is taken and cleared first, so it is answered at most once. Any result other
     * than RESULT_OK answers null. URIs come from clipData for multi-select, or from data for a
     * single pick, with the camera URI as the last fallback.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode != REQ_FILE_CHOOSER) return

        val callback = filePathCallback
        filePathCallback = null

        if (callback == null) return

        if (resultCode != Activity.RESULT_OK) {
            callback.onReceiveValue(null)
            cameraImageUri = null
            return
        }

        val result = mutableListOf<Uri>()

        // When clipData exists, let returns Unit, which is non-null, so the run block is skipped;
        // data.data is read only when clipData is absent.
        data?.clipData?.let { clipData ->
            for (i in 0 until clipData.itemCount) {
                val item = clipData.getItemAt(i)
                item.uri?.let { result.add(it) }
            }
        } ?: run {
            data?.data?.let { result.add(it) }
        }

        val cameraUri = cameraImageUri
        if (result.isEmpty() && cameraUri != null) {
            result.add(cameraUri)
        }

        // An empty result is sent as null so the page sees a cancel rather than an empty
        // selection.
        val outputUris = when {
            result.isEmpty() -> null
            lastChooserWasImageOnly -> compressImageUris(result)
            else -> result.toTypedArray()
        }

        callback.onReceiveValue(outputUris)
        cameraImageUri = null
        pendingFileChooserParams = null
    }

    /**
     * Order and count are preserved. Any image that fails to compress is passed on as its original
     * URI.
     */
    private fun compressImageUris(uris: List<Uri>): Array<Uri> {
        return uris.map { sourceUri ->
            compressSingleImage(sourceUri) ?: sourceUri
        }.toTypedArray()
    }

    /**
     * Decodes the image to at most 1600 px on its longer side and writes it as a JPEG at quality
     * 78 into a new temp file. The result comes back as a FileProvider URI, or null on any
     * failure.
     */
    private fun compressSingleImage(sourceUri: Uri): Uri? {
        Log.e("BRITEDOR_COMPRESS", "COMPRESS RUNNING")
        return try {
            val bitmap = decodeScaledBitmap(sourceUri, 1600) ?: return null
            val outFile = createTempImageFile()

            FileOutputStream(outFile).use { output ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 78, output)
                output.flush()
            }

            bitmap.recycle()

            FileProvider.getUriForFile(
                this,
                applicationContext.packageName + ".fileprovider",
                outFile
            )
        } catch (e: Exception) {
            Log.e("BRITEDOR_UPLOAD", "compressSingleImage failed", e)
            null
        }
    }

    /**
     * Reads the bounds first, then decodes with a power-of-two sample size, then applies the EXIF
     * rotation, then does an exact scale. For 4000x3000 with a limit of 1600, the sample becomes
     * 2, giving 2000x1500; the scale is min(0.8, 1.07, 1) = 0.8, giving 1600x1200.
     */
    private fun decodeScaledBitmap(sourceUri: Uri, maxSize: Int): Bitmap? {
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }

        contentResolver.openInputStream(sourceUri)?.use { input ->
            BitmapFactory.decodeStream(input, null, options)
        }

        val srcW = options.outWidth
        val srcH = options.outHeight
        // An unreadable stream or a non-image leaves the bounds at -1, so the method returns null.
        if (srcW <= 0 || srcH <= 0) return null

        var sampleSize = 1
        // The loop stops once both sides are at most twice maxSize, so the later exact scale never
        // has to enlarge the image.
        while (srcW / sampleSize > maxSize * 2 || srcH / sampleSize > maxSize * 2) {
            sampleSize *= 2
        }

        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        // A fresh stream is opened because the bounds pass consumed the first one.
        val decoded = contentResolver.openInputStream(sourceUri)?.use { input ->
            BitmapFactory.decodeStream(input, null, decodeOptions)
        } ?: return null

        // EXIF is read from a third, separate stream. The rotation is applied before the resize,
        // so w and h below describe the upright image. Only the 90, 180 and 270 orientations
        // change anything. Any failure keeps the bitmap exactly as it was decoded.
        val rotated = try {
            // A null stream throws here and lands in the catch, so the unrotated bitmap is kept.
            val exifInput = contentResolver.openInputStream(sourceUri)!!
            val exif = exifInput.use { ExifInterface(it) }
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            }
            if (!matrix.isIdentity) {
                val rotatedBitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                decoded.recycle()
                rotatedBitmap
            } else decoded
        } catch (_: Exception) { decoded }

        val w = rotated.width; val h = rotated.height
        val scale = minOf(maxSize.toFloat() / w, maxSize.toFloat() / h, 1f)
        // Images already within the limit are returned as they are, never upscaled.
        if (scale >= 1f) return rotated
        // coerceAtLeast(1) keeps an extreme aspect ratio from giving a zero-sized side.
        val scaled = Bitmap.createScaledBitmap(rotated, (w * scale).toInt().coerceAtLeast(1), (h * scale).toInt().coerceAtLeast(1), true)
        // createScaledBitmap can return its input unchanged, so the source is recycled only when a
        // new bitmap was made.
        if (scaled != rotated) rotated.recycle()
        return scaled
    }

    private fun dp(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    private fun startGpsPingService() {
        // startForegroundService needs API 26 or later. GpsPingService then has to call
        // startForeground promptly, as the platform requires for this call.
        startForegroundService(Intent(this, GpsPingService::class.java))
    }

    private fun stopGpsPingService() {
        stopService(Intent(this, GpsPingService::class.java))
    }

    private fun extractProjectIdFromChatUrl(url: String): Int {
        return try {
            val marker = "/worker/projects/"
            val start = url.indexOf(marker)
            if (start < 0) return 0

            val rest = url.substring(start + marker.length)
            val idText = rest.substringBefore("/")

            idText.toIntOrNull() ?: 0
        } catch (_: Exception) {
            0
        }
    }

    /**
     * If no cookie exists, a toast is shown and nothing else happens. The pending flag was already
     * cleared, so the images stay listed but do not upload until a new share sets the flag again.
     * Compression runs on the calling thread, and the HTTP posts run on a new thread.
     */
    private fun uploadSharedImagesToChat(projectId: Int) {
        val cookie = CookieManager.getInstance().getCookie("https://portal.example")

        if (cookie.isNullOrBlank()) {
            runOnUiThread {
                Toast.makeText(this, "Chybí přihlášení do Workeru", Toast.LENGTH_LONG).show()
            }
            return
        }

        val shared = sharedImageUris.toList()
        val images = compressImageUris(shared)

        Thread {
            try {
                for (uri in images) {
                    // Each image goes in its own request, with its own time-based boundary.
                    val boundary = "----BRITEDOR${System.currentTimeMillis()}"
                    val url = URL("https://portal.example/worker/api/projects/$projectId/chat/photos")

                    val conn = url.openConnection() as HttpsURLConnection
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.useCaches = false
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                    conn.setRequestProperty("Cookie", cookie)

                    val output = conn.outputStream

                    output.write("--$boundary\r\n".toByteArray())
                    // Every part uses the field name "files" and the fixed filename shared.jpg.
                    output.write("Content-Disposition: form-data; name=\"files\"; filename=\"shared.jpg\"\r\n".toByteArray())
                    output.write("Content-Type: image/jpeg\r\n\r\n".toByteArray())

                    // A URI that cannot be opened yields an empty file part.
                    contentResolver.openInputStream(uri)?.use { input ->
                        input.copyTo(output)
                    }

                    output.write("\r\n".toByteArray())
                    output.write("--$boundary--\r\n".toByteArray())
                    output.flush()
                    output.close()

                    // Reading responseCode waits until the server has answered the completed body.
                    val code = conn.responseCode
                    Log.i("BRITEDOR_SHARE", "photo upload code=$code")
                    // The first non-2xx response stops the remaining images. Images already posted
                    // stay posted, and the list is kept unchanged.
                    if (code !in 200..299) throw IOException("photo upload code=$code")
                }

                runOnUiThread {
                    // Only the uploaded images leave the list; a share that came in meanwhile stays.
                    sharedImageUris.removeAll(shared)
                    Toast.makeText(this, "Fotky odeslány do chatu", Toast.LENGTH_SHORT).show()
                    // The reload shows the new photos. Its onPageFinished finds the flag false, so
                    // no second upload starts.
                    webView.reload()
                }
            } catch (e: Exception) {
                Log.e("BRITEDOR_SHARE", "uploadSharedImagesToChat failed", e)

                runOnUiThread {
                    Toast.makeText(this, "Upload fotek selhal", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
}

/**
 * POSTs the JSON that jsonBody builds from the device's ANDROID_ID to the portal on a background
 * thread, with the WebView's session cookie. Push registration and GPS pings both post this way.
 */
internal fun Context.postJsonToPortal(
    urlText: String,
    cookieHeader: String,
    logTag: String,
    jsonBody: (androidId: String) -> String
) {
    // Runs on its own thread, and the caller gets no result back; the outcome is only logged. A
    // missing ANDROID_ID becomes an empty string.
    Thread {
        try {
            val androidId = Settings.Secure.getString(
                contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: ""

            val json = jsonBody(androidId)

            val url = URL(urlText)
            val conn = (url.openConnection() as HttpsURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 8000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cookie", cookieHeader)
            }

            // The body is written and the stream closed before responseCode is read.
            conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            val ok = code in 200..299

            // On failure the body is read from errorStream, which can be null; the safe-call chain
            // then turns it into an empty string.
            val resp = (if (ok) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()

            if (ok) {
                Log.i(logTag, "OK code=$code resp=$resp")
            } else {
                Log.e(logTag, "FAILED code=$code resp=$resp")
            }
        } catch (e: Exception) {
            Log.e(logTag, "EXCEPTION", e)
        }
    }.start()
}
