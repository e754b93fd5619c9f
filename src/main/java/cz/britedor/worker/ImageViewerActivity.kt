package cz.britedor.worker

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class ImageViewerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val root = ConstraintLayout(this)
        val progress = ProgressBar(this)
        val image = ImageView(this).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

        // ConstraintSet connects views by ID, so the root and both children need IDs before the
        // set is built.
        root.id = View.generateViewId()
        progress.id = View.generateViewId()
        image.id = View.generateViewId()

        root.addView(image)
        // The progress bar is added after the image, so it draws on top while both fill the same
        // area.
        root.addView(progress)

        val cs = ConstraintSet()
        // The set is cloned only after both children are added, so it covers them.
        cs.clone(root)
        cs.connect(image.id, ConstraintSet.TOP, root.id, ConstraintSet.TOP, 0)
        cs.connect(image.id, ConstraintSet.BOTTOM, root.id, ConstraintSet.BOTTOM, 0)
        cs.connect(image.id, ConstraintSet.START, root.id, ConstraintSet.START, 0)
        cs.connect(image.id, ConstraintSet.END, root.id, ConstraintSet.END, 0)

        cs.connect(progress.id, ConstraintSet.TOP, root.id, ConstraintSet.TOP, 0)
        cs.connect(progress.id, ConstraintSet.BOTTOM, root.id, ConstraintSet.BOTTOM, 0)
        cs.connect(progress.id, ConstraintSet.START, root.id, ConstraintSet.START, 0)
        cs.connect(progress.id, ConstraintSet.END, root.id, ConstraintSet.END, 0)
        cs.applyTo(root)

        setContentView(root)

        val imageUrl = intent.getStringExtra("url")
        // A missing or blank URL closes the viewer at once, and no download starts.
        if (imageUrl.isNullOrBlank()) {
            Toast.makeText(this, "Chybí URL obrázku", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Download on a background thread, sending the WebView's cookies for the image host
        thread {
            try {
                // getCookie returns null when no cookies exist. It becomes empty here, and then no
                // Cookie header is sent.
                val cookieHeader = CookieManager.getInstance().getCookie(imageUrl).orEmpty()
                val conn = (URL(imageUrl).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = true
                    // Timeouts are in milliseconds: 15 s to connect and 20 s for each read.
                    connectTimeout = 15000
                    readTimeout = 20000
                    if (cookieHeader.isNotBlank()) setRequestProperty("Cookie", cookieHeader)
                    setRequestProperty("Accept", "image/*")
                }

                // Reading responseCode sends the request. Any status outside 2xx closes the
                // viewer.
                val code = conn.responseCode
                if (code !in 200..299) {
                    conn.disconnect()
                    runOnUiThread {
                        Toast.makeText(this, "Nelze načíst obrázek (HTTP $code)", Toast.LENGTH_LONG).show()
                        finish()
                    }
                    return@thread
                }

                val bytes = conn.inputStream.use { it.readBytes() }
                // This is null when the body is not a decodable image, for example an HTML page.
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

                // Views are only touched on the UI thread.
                runOnUiThread {
                    progress.visibility = View.GONE
                    if (bmp == null) {
                        Toast.makeText(this, "Server nevrátil obrázek", Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        image.setImageBitmap(bmp)
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, "Chyba načtení: ${e.message}", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }
}
