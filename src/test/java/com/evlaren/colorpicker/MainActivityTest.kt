/*
 * Drives MainActivity under Robolectric with native graphics through its real views, touch events,
 * menu and intents, then checks the screen, clipboard, toasts and started activities. Each test
 * begins in start, which builds a fresh activity and fills a RoboMenu from it. Images arrive
 * through pick, which answers the picker request with a file URI and waits for a drawable or a
 * toast. frame then draws the photo view so its colour reaches the fields, and assertShown checks
 * them afterwards.
 */
package com.evlaren.colorpicker

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.squareup.picasso.PicassoProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Gives each test a fresh directory for its image files, deleted when the test ends.
     */
    @get:Rule val folder = TemporaryFolder()

    private lateinit var activity: MainActivity
    private lateinit var menu: RoboMenu
    /**
     * Looked up on each access, so it refers to the current activity's view.
     */
    private val photo get() = activity.findViewById<MyPhotoView>(R.id.myPhotoView)

    @Before
    fun start() {
        // Picasso gets its context from this provider, so it is set up before the activity is
        // built.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.evlaren.colorpicker.com.squareup.picasso")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        menu = RoboMenu(activity)
        // The RoboMenu is separate from the toolbar's menu, so it is filled by hand; menu(id)
        // selects items from it.
        activity.onCreateOptionsMenu(menu)
        // Runs whatever the activity's setup posted to the main looper before any test acts.
        idle(0)
    }

    /**
     * The paused main looper only runs posted work when told; idleFor also moves the fake clock
     * forward by millis, so delayed tasks such as gesture timeouts fire.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun menu(id: Int) = activity.onOptionsItemSelected(menu.findItem(id))

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Takes the first gradient colour as the shown colour; this throws if the drawable is another
     * type or has no colour array.
     */
    private fun swatch() = (activity.findViewById<ImageView>(R.id.resultColorRect).drawable as GradientDrawable).colors!![0]

    // What a frame does on a phone: MyPhotoView reports its colour when it draws, and the screen is
    // laid out again around the new text.
    private fun frame(): Bitmap {
        idle(0)
        // Uses the laid-out size, so the view must already be measured; a zero width or height
        // makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(photo.width, photo.height, Bitmap.Config.ARGB_8888)
        photo.draw(Canvas(bitmap))
        idle(0)
        return bitmap
    }

    /** Picks [file] through the Pick image button, as the system's picker would hand it back. */
    private fun pick(file: File?) {
        activity.findViewById<TextView>(R.id.btnPickImage).performClick()
        // The picker is started through a chooser, so the GET_CONTENT request sits in the
        // chooser's EXTRA_INTENT.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // A null file gives a result with no data URI; passing the request intent back lets
        // Robolectric match the result to its request code.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file?.let { Uri.fromFile(it) }))
        var tries = 0
        // Alternates looper runs with real sleeps so that work on other threads can progress. It
        // stops on a drawable, on any toast, or after 200 rounds (2 s of real sleep, 10 s of
        // looper time), and the caller's assertions show which.
        while (photo.drawable == null && ShadowToast.getLatestToast() == null && tries++ < 200) {
            idle(50)
            Thread.sleep(10)
        }
    }

    // 8 x 6, grey, with a few known pixels; (4, 3) is its middle.
    private fun loadImage() {
        val bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.GRAY)
        bitmap.setPixel(0, 0, Color.RED)
        bitmap.setPixel(2, 1, 0xFFFFD701.toInt())
        bitmap.setPixel(4, 3, 0xFF2E8B58.toInt())
        bitmap.setPixel(0, 5, 0xFF000080.toInt())
        bitmap.setPixel(7, 5, Color.BLUE)
        val file = folder.newFile("image.png")
        // PNG is lossless, so every pixel reads back exactly; the quality value is ignored for
        // PNG.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        pick(file)
        assertNotNull(photo.drawable)
        // Draws once so the pixel picked on load is reported before a test asserts.
        frame()
    }

    /**
     * Checks one pick's outputs together: both coordinate fields, the swatch colour and the
     * three-line result text.
     */
    private fun assertShown(x: Int, y: Int, color: Int, result: String) {
        assertEquals("$x", text(R.id.editX))
        assertEquals("$y", text(R.id.editY))
        assertEquals(color, swatch())
        assertEquals(result, text(R.id.resultText))
    }

    /**
     * Both fields are set before one apply click, so each call is a single pick at the typed pair.
     */
    private fun type(x: String, y: String) {
        activity.findViewById<EditText>(R.id.editX).setText(x)
        activity.findViewById<EditText>(R.id.editY).setText(y)
        activity.findViewById<TextView>(R.id.btnApplyCoordinates).performClick()
        frame()
    }

    private fun touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Goes through the view's own touch handling, as a finger would, rather than calling a tap
        // listener directly.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        // 50 ms between down and up keeps the press well short of a long press.
        idle(50)
        touch(MotionEvent.ACTION_UP, x, y)
    }

    @Test
    fun opensWithItsScreenAndMenu() {
        for (id in listOf(R.id.myPhotoView, R.id.resultColorRect, R.id.resultText, R.id.editX, R.id.editY,
                R.id.btnApplyCoordinates, R.id.btnPickImage, R.id.btnCopyResults)) {
            assertNotNull(activity.findViewById(id))
        }
        assertNotNull(activity.supportActionBar)
        assertEquals(listOf("More apps", "Share", "Copy all", "Clear", "Close"),
            (0 until menu.size()).map { menu.getItem(it).title.toString() })
    }

    @Test
    fun pickedImageShowsItsMiddlePixel() {
        loadImage()
        // 0xFF2E8B58 splits into R 0x2E = 46, G 0x8B = 139, B 0x58 = 88, the values in the third
        // line.
        assertShown(4, 3, 0xFF2E8B58.toInt(), "SEAGREEN\n#2e8b58\nR: 46, G: 139, B: 88")
    }

    @Test
    fun unreadablePickWarns() {
        // A result with no URI at all must warn, as well as a file that fails to decode.
        pick(null)
        assertEquals(activity.getString(R.string.warning_unreadable_image), ShadowToast.getTextOfLatestToast())
        // Without this, the second pick's wait loop would stop at once on the old toast and the
        // check below would pass on it.
        ShadowToast.reset()
        pick(folder.newFile("notes.png").apply { writeText("not an image") })
        assertNull(photo.drawable)
        assertEquals(activity.getString(R.string.warning_unreadable_image), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun typedCoordinatesAreReadAndClamped() {
        loadImage()
        type("2", "1")
        assertShown(2, 1, 0xFFFFD701.toInt(), "GOLD\n#ffd701\nR: 255, G: 215, B: 1")
        // Empty X and non-numeric Y both come out as 0, landing on the red corner pixel.
        type("", "abc")
        assertShown(0, 0, Color.RED, "RED\n#ff0000\nR: 255, G: 0, B: 0")
        // Past the 8 x 6 image each axis clamps to its last index: x 7, y 5.
        type("99", "99")
        assertShown(7, 5, Color.BLUE, "BLUE\n#0000ff\nR: 0, G: 0, B: 255")
        // Each axis clamps on its own: -3 becomes 0 and 9 becomes 5, the navy pixel.
        type("-3", "9")
        assertShown(0, 5, 0xFF000080.toInt(), "NAVY\n#000080\nR: 0, G: 0, B: 128")
    }

    @Test
    fun tapPicksThePixelUnderIt() {
        loadImage()
        val rect = photo.displayRect!!
        // Aims at the centre of pixel (2, 1), 2.5/8 across and 1.5/6 down the shown image, so
        // small rounding stays inside that pixel.
        tap(rect.left + rect.width() * 2.5f / 8, rect.top + rect.height() * 1.5f / 6)
        // Waiting past the double-tap window lets the single tap be confirmed and reported.
        idle(350)
        frame()
        assertShown(2, 1, 0xFFFFD701.toInt(), "GOLD\n#ffd701\nR: 255, G: 215, B: 1")
        // One pixel in from the bottom-right edge is still inside the image and maps to pixel (7,
        // 5).
        tap(rect.right - 1, rect.bottom - 1)
        idle(350)
        frame()
        assertShown(7, 5, Color.BLUE, "BLUE\n#0000ff\nR: 0, G: 0, B: 255")
    }

    @Test
    fun doubleTapZoomsAndTheHighlightFollows() {
        loadImage()
        val fitted = photo.displayRect!!
        fun doubleTap() {
            // Taps off the middle, so the zoom is anchored elsewhere and the middle pixel moves on
            // screen.
            tap(fitted.centerX() / 2, fitted.centerY() / 2)
            // 100 ms apart falls inside the double-tap window; the 350 ms after lets the gesture
            // finish.
            idle(100)
            tap(fitted.centerX() / 2, fitted.centerY() / 2)
            idle(350)
        }
        doubleTap()
        val zoomed = photo.displayRect!!
        // One double tap doubles the shown width.
        assertEquals(fitted.width() * 2, zoomed.width(), 0.01f)
        // The middle pixel (4, 3) stays highlighted where the zoom put it: dark bands on its four
        // sides, the image in the gap between them.
        val x = (zoomed.left + zoomed.width() * 4.5f / 8).toInt()
        val y = (zoomed.top + zoomed.height() * 3.5f / 6).toInt()
        val shown = frame()
        val dark = ContextCompat.getColor(activity, R.color.primaryDarkColor)
        assertEquals(List(4) { dark },
            listOf(shown.getPixel(x, y - 20), shown.getPixel(x, y + 20), shown.getPixel(x - 20, y), shown.getPixel(x + 20, y)))
        // The centre itself is not dark, so the bands frame the pixel rather than cover it.
        assertTrue(shown.getPixel(x, y) != dark)
        // Zooming keeps the earlier pick: same swatch and same X.
        assertEquals(0xFF2E8B58.toInt(), swatch())
        assertEquals("4", text(R.id.editX))

        // Six more doublings make seven in all: 2^7 = 128 times the fitted width.
        repeat(6) { doubleTap() }
        assertEquals(fitted.width() * 128, photo.displayRect!!.width(), 1f)
        // One more double tap must bring the image back to exactly the fitted rectangle.
        doubleTap()
        assertEquals(fitted, photo.displayRect)
    }

    @Test
    fun copyPutsThePlainResultOnTheClipboard() {
        loadImage()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        activity.findViewById<TextView>(R.id.btnCopyResults).performClick()
        // On the clipboard the result is one line: the text's line breaks become spaces.
        assertEquals("SEAGREEN #2e8b58 R: 46, G: 139, B: 88", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(activity.getString(R.string.copiedAllToClipboard), ShadowToast.getTextOfLatestToast())
        // Cleared so the menu path below is checked on its own.
        clipboard.clearPrimaryClip()
        menu(R.id.menuCopyAll)
        assertEquals("SEAGREEN #2e8b58 R: 46, G: 139, B: 88", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun clearEmptiesTheScreen() {
        loadImage()
        menu(R.id.menuClear)
        assertNull(photo.drawable)
        // The swatch falls back to the light theme colour.
        assertEquals(ContextCompat.getColor(activity, R.color.primaryLightColor), swatch())
        assertEquals(listOf("", "", ""), listOf(text(R.id.resultText), text(R.id.editX), text(R.id.editY)))
    }

    @Test
    fun closeFinishes() {
        menu(R.id.menuClose)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shareOffersTheStorePage() {
        menu(R.id.menuShare)
        // The send intent is wrapped in a chooser, so it is read from EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND, chooser.action to send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Color Picker https://play.google.com/store/apps/details?id=com.evlaren.colorpicker",
            send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun moreAppsOpensTheFirstStoreThatSomeAppHandles() {
        // With checkActivities on, starting an intent that no registered activity handles throws,
        // which is how the menu item finds a store link that works.
        shadowOf(activity.application).checkActivities(true)
        val handles = { url: String ->
            shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = url } })
        }
        // At first only the https page resolves, so that is what starts.
        handles("https://play.google.com/store/apps/developer?id=ExamplePublisher")
        menu(R.id.menuMoreApps)
        assertEquals("https", shadowOf(activity).nextStartedActivity.data!!.scheme)
        // Once a market: handler exists it is the one started, so market is tried ahead of https.
        handles("market://search?q=pub:ExamplePublisher")
        menu(R.id.menuMoreApps)
        assertEquals("market", shadowOf(activity).nextStartedActivity.data!!.scheme)
    }
}
