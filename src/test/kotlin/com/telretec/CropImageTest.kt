/*
 * Robolectric tests open the module's crop dialog on a 400×300 PNG written to the activity's
 * cache, and act on it through button labels and touch events as a user would. Results land in one
 * shared RecordingPromise, whose value, error code and settle count the tests assert. Frame checks
 * compare CropView.cropRect, in source pixels, against numbers worked from the image size; for
 * example, the largest 1:1 frame is 300×300 at x 50.
 */
package com.telretec

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.view.MotionEvent
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.RecordingPromise

@RunWith(RobolectricTestRunner::class)
class CropImageTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val module = startModule(activity)
  private val promise = RecordingPromise()

  // A 400×300 PNG, red on the left half and blue on the right.
  private val imageUri = File(activity.cacheDir, "source.png").let { file ->
    val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply {
      drawColor(Color.RED)
      drawRect(200f, 0f, 400f, 300f, Paint().apply { color = Color.BLUE })
    }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    Uri.fromFile(file).toString()
  }

  private fun openDialog(width: Double, height: Double): Dialog {
    module.cropImage(imageUri, width, height, promise)
    idle()
    return ShadowDialog.getLatestDialog()
  }

  private fun Dialog.cropView() = window!!.decorView.findView { it is CropView } as CropView

  private fun CropView.touch(action: Int, x: Float, y: Float) =
    dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

  @Test
  fun applyAtSquareWritesTheFramedSourcePixels() {
    openDialog(1.0, 1.0).tap("برش و ارسال تصویر")
    val result = promise.value as ReadableMap
    assertEquals("image/jpeg", result.getString("type"))
    val path = Uri.parse(result.getString("uri")).path!!
    assertEquals(File(path).name, result.getString("name"))

    // The frame is source columns 50 to 349, so red ends at column 150 of the JPEG.
    val jpeg = File(path).inputStream().use(BitmapFactory::decodeStream)
    assertEquals(300, jpeg.width)
    assertEquals(300, jpeg.height)
    // Columns 145 and 155 sit five pixels either side of the colour edge, which leaves room for
    // JPEG blurring there.
    assertTrue(Color.red(jpeg.getPixel(145, 150)) > 200)
    assertTrue(Color.blue(jpeg.getPixel(155, 150)) > 200)
  }

  @Test
  fun applyWithNoCropResolvesTheOriginal() {
    val dialog = openDialog(4.0, 3.0)
    dialog.tap("بدون برش")
    dialog.tap("ارسال بدون برش")
    val result = promise.value as ReadableMap
    assertTrue(result.getBoolean("original"))
    assertFalse(result.hasKey("uri"))
  }

  @Test
  fun cancelAndBackRejectOnce() {
    val dialog = openDialog(1.0, 1.0)
    dialog.tap("انصراف")
    assertEquals("IMAGE_CROP_CANCELLED", promise.code)
    // After cancel, a tap on the apply button, still found in the decor view, must not settle the
    // promise a second time.
    dialog.tap("برش و ارسال تصویر")
    assertEquals(1, promise.settleCount)

    // Cancelling the dialog, as back does, rejects with the same code; the promise is shared, so
    // the count reaches 2.
    openDialog(1.0, 1.0).cancel()
    idle()
    assertEquals(2, promise.settleCount)
    assertEquals("IMAGE_CROP_CANCELLED", promise.code)
  }

  @Test
  fun invalidRatiosAreRejected() {
    // Each of a zero, NaN, negative or infinite side is expected to reject at once, with no looper
    // run.
    listOf(0.0 to 3.0, Double.NaN to 1.0, -4.0 to 3.0, 1.0 to Double.POSITIVE_INFINITY).forEach {
      val rejected = RecordingPromise()
      module.cropImage(imageUri, it.first, it.second, rejected)
      assertEquals("INVALID_CROP", rejected.code)
    }
  }

  @Test
  fun unreadableImageOrNoActivityFails() {
    val text = File(activity.cacheDir, "note.txt").apply { writeText("not an image") }
    listOf(
      module to Uri.fromFile(text).toString(),
      module to Uri.fromFile(File(activity.cacheDir, "missing.png")).toString(),
      startModule(null) to imageUri,
    ).forEach { (caller, uri) ->
      val failed = RecordingPromise()
      caller.cropImage(uri, 1.0, 1.0, failed)
      assertEquals("IMAGE_CROP_FAILED", failed.code)
    }
  }

  @Test
  fun frameMovesAndResizesInsideTheImage() {
    val dialog = openDialog(1.0, 1.0)
    val view = dialog.cropView()
    // The 1:1 frame is already at scale 1, the maximum, so growing leaves it the 300×300 square at
    // x 50.
    dialog.tap("کادر بزرگ‌تر +")
    assertArrayEquals(intArrayOf(50, 0, 300, 300), view.cropRect())
    view.touch(MotionEvent.ACTION_DOWN, 100f, 100f)
    // A 10-pixel drag left moves the frame by 10 / viewScale source pixels, and viewScale depends
    // on the view's laid-out size, so only a range is checked.
    view.touch(MotionEvent.ACTION_MOVE, 90f, 100f)
    assertTrue(view.cropRect()[0] in 1 until 50)
    // A huge drag stops where the right edge meets the image: x = 400 − 300 = 100, and y stays 0.
    view.touch(MotionEvent.ACTION_MOVE, 2000f, 2000f)
    assertArrayEquals(intArrayOf(100, 0, 300, 300), view.cropRect())

    // At the 0.2 floor the frame is 0.2 × 300 = 60 pixels a side, so one more shrink changes
    // nothing.
    repeat(30) { dialog.tap("کادر کوچک‌تر −") }
    val smallest = view.cropRect()
    dialog.tap("کادر کوچک‌تر −")
    assertArrayEquals(smallest, view.cropRect())
    // Grown about its centre at the image's corner, the frame is pushed back inside.
    view.touch(MotionEvent.ACTION_MOVE, 4000f, 4000f)
    dialog.tap("کادر بزرگ‌تر +")
    val grown = view.cropRect()
    assertTrue(grown[2] > smallest[2] && grown[2] == grown[3])
    assertEquals(400, grown[0] + grown[2])
    assertEquals(300, grown[1] + grown[3])

    dialog.tap("برش افقی")
    assertArrayEquals(intArrayOf(0, 0, 400, 300), view.cropRect())
  }
}
