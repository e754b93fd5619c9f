package cz.britedor.worker

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.ImageView
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageViewerTest {
    @get:Rule
    val portal = PortalServer()

    private val photo = "https://portal.example/worker/projects/5/photo/12"

    private fun open(url: String?): ImageViewerActivity =
        Robolectric.buildActivity(ImageViewerActivity::class.java, Intent().putExtra("url", url)).setup().get()

    private fun assertClosesWith(activity: ImageViewerActivity, toast: String) {
        idleUntil { activity.isFinishing }
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun showsImageDownloadedWithTheWebViewCookie() {
        CookieManager.getInstance().setCookie("https://portal.example", "session=abc")
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        portal.server.enqueue(MockResponse().setBody(Buffer().write(png.toByteArray())))

        val activity = open(photo)
        val image = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ImageView
        idleUntil { image.drawable != null }

        assertEquals(4, (image.drawable as BitmapDrawable).bitmap.width)
        assertEquals("session=abc", portal.take()!!.getHeader("Cookie"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun closesWithToastWhenNoImageComes() {
        assertClosesWith(open(null), "Chybí URL obrázku")

        portal.server.enqueue(MockResponse().setResponseCode(404))
        assertClosesWith(open(photo), "Nelze načíst obrázek (HTTP 404)")

        portal.server.enqueue(MockResponse().setBody("<html>Přihlášení</html>"))
        assertClosesWith(open(photo), "Server nevrátil obrázek")

        val offline = open("https://offline.example/photo.jpg")
        idleUntil { offline.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Chyba načtení:"))
    }
}
