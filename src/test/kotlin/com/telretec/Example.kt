package com.telretec

import android.app.Activity
import android.app.Dialog
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.RecordingPromise

// Does React Native's part for one run, with input from -Dsecure, -Dimage, -Daspect and -Dtaps
// (README); surefire's default run leaves it out by its name.
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val module = startModule(activity)

    System.getProperty("secure")?.let { secure ->
      val promise = RecordingPromise()
      module.setSecureScreen(secure.toBoolean(), promise)
      idle()
      println("setSecureScreen($secure): $promise")
    }

    System.getProperty("image")?.let { image ->
      val (width, height) = System.getProperty("aspect", "0:0").split(":").map(String::toDouble)
      val promise = RecordingPromise()
      module.cropImage(Uri.fromFile(File(image)).toString(), width, height, promise)
      idle()
      System.getProperty("taps")?.split(",")?.forEach { ShadowDialog.getLatestDialog().tap(it) }
      println("cropImage($image, $width, $height): $promise")
      // The cache dir goes with the run, so the JPEG's size is told here.
      (promise.value as? ReadableMap)?.getString("uri")?.let { uri ->
        File(Uri.parse(uri).path!!).inputStream().use(BitmapFactory::decodeStream)
          .let { println("  JPEG ${it.width}x${it.height}") }
      }
    }

    val promise = RecordingPromise()
    module.getCallInterruption(promise)
    idle(Duration.ofMillis(350))
    println("getCallInterruption(): $promise")
  }
}

// The module as an app reaches it: from the package, on a React context resumed with the activity.
fun startModule(activity: Activity?): AdvancedQuizSecurityModule {
  val context = BridgeReactContext(RuntimeEnvironment.getApplication())
  activity?.let(context::onHostResume)
  return AdvancedQuizSecurityPackage().createNativeModules(context).single() as AdvancedQuizSecurityModule
}

fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

fun View.findView(match: (View) -> Boolean): View? = when {
  match(this) -> this
  this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findView(match) }
  else -> null
}

// Taps the dialog's button with this label, as a person would.
fun Dialog.tap(label: String) {
  val button = window!!.decorView.findView { it is Button && it.text == label }
  checkNotNull(button) { "No button $label" }.performClick()
  idle()
}
