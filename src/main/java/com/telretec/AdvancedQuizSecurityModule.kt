/*
 * Exposes three Promise-based methods to React Native JavaScript: turning FLAG_SECURE on or off
 * for the current activity window, cropping an image in a full-screen dialog and saving the result
 * as a cached JPEG, and reporting whether a phone or VoIP call is in progress. The screen and crop
 * methods need a current activity and do their window and view work on the UI thread. The crop
 * dialog's listeners share local state, with a settled flag so that only the first of cancel,
 * apply or failure settles the Promise. applyWindowInsets pads the dialog's root so its content
 * clears the system bars.
 */
package com.telretec

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

class AdvancedQuizSecurityModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  /**
   * React Native registers the module under this name, so JavaScript reaches it as
   * AdvancedQuizSecurity.
   */
  override fun getName(): String = "AdvancedQuizSecurity"

  @ReactMethod
  fun setSecureScreen(enabled: Boolean, promise: Promise) {
    // currentActivity can be null, for example before an activity is attached, so the call rejects
    // at once instead of waiting.
    val activity = currentActivity
    if (activity == null) {
      promise.reject("ACTIVITY_UNAVAILABLE", "Activity is not available")
      return
    }

    // Window flags must be changed on the UI thread, so the Promise is settled inside the runnable
    // and JavaScript hears back only after the flag change has run or failed.
    activity.runOnUiThread {
      try {
        if (enabled) {
          activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
          activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("SECURE_SCREEN_FAILED", error)
      }
    }
  }

  @ReactMethod
  fun cropImage(uriString: String, aspectWidth: Double, aspectHeight: Double, promise: Promise) {
    // Both values must be finite and non-negative, and either both are zero (no fixed ratio, so
    // the image may be sent uncropped) or both are positive. For example, (4, 3) and (0, 0) pass,
    // while (0, 3) fails because only one side is zero.
    val validCropRequest =
      !aspectWidth.isInfinite() &&
      !aspectWidth.isNaN() &&
      !aspectHeight.isInfinite() &&
      !aspectHeight.isNaN() &&
      aspectWidth >= 0 &&
      aspectHeight >= 0 &&
      (aspectWidth == 0.0) == (aspectHeight == 0.0)
    if (!validCropRequest) {
      promise.reject("INVALID_CROP", "Crop aspect ratio is invalid")
      return
    }

    val sourceBitmap =
      try {
        // The image is decoded on the calling thread before any UI is built, and use closes the
        // stream whether or not decoding succeeds.
        reactApplicationContext.contentResolver.openInputStream(Uri.parse(uriString))
          .use(BitmapFactory::decodeStream)
      } catch (error: Exception) {
        promise.reject("IMAGE_CROP_FAILED", error)
        return
      }

    // decodeStream returns null rather than throwing when the data is not a decodable image.
    if (sourceBitmap == null) {
      promise.reject("IMAGE_CROP_FAILED", IllegalArgumentException("Image cannot be decoded"))
      return
    }

    val activity = currentActivity
    if (activity == null) {
      promise.reject("IMAGE_CROP_FAILED", IllegalStateException("Activity is not available"))
      return
    }

    activity.runOnUiThread {
      val dialog = Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar)
      val theme = CropTheme(activity)
      // Cancel, apply and the dialog's cancel listener all check this flag before settling the
      // Promise, so a second tap or a back press after apply cannot settle it again.
      var settled = false
      // The width over height ratio, where 0 means "send the original". For example, aspect 4 by 3
      // gives 1.3333, and 0 by 0 gives 0.
      var selectedRatio =
        if (aspectWidth > 0) (aspectWidth / aspectHeight).toFloat() else 0f

      // Shared by the cancel button and the dialog's cancel listener, so back-pressing and tapping
      // cancel both recycle the bitmap and reject in the same way.
      fun cancelEditing() {
        if (settled) return
        settled = true
        dialog.dismiss()
        if (!sourceBitmap.isRecycled) sourceBitmap.recycle()
        promise.reject("IMAGE_CROP_CANCELLED", "Image crop was cancelled")
      }

      val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(theme.backgroundColor)
        setOnApplyWindowInsetsListener { view, insets -> applyWindowInsets(view, insets) }
      }

      val title = TextView(activity).apply {
        text = "آماده‌سازی تصویر"
        theme.styleText(this, 18f)
        gravity = Gravity.CENTER
        setPadding(theme.dp(16), theme.dp(12), theme.dp(16), theme.dp(4))
      }

      val helpText = TextView(activity).apply {
        theme.styleText(this, 13f)
        setTextColor(theme.textColor)
        gravity = Gravity.CENTER
        setPadding(theme.dp(16), theme.dp(4), theme.dp(16), theme.dp(12))
      }

      val cropView = CropView(activity, sourceBitmap, selectedRatio).apply {
        setBackgroundColor(theme.cropBackgroundColor)
      }

      val ratioButtons = LinearLayout(activity).apply {
        gravity = Gravity.CENTER
        setPadding(theme.dp(12), theme.dp(12), theme.dp(12), theme.dp(12))
      }

      val zoomIn = Button(activity).apply {
        text = "کادر بزرگ‌تر +"
        theme.styleButton(this, false)
      }

      val zoomOut = Button(activity).apply {
        text = "کادر کوچک‌تر −"
        theme.styleButton(this, false)
      }

      // The factors are not reciprocals: 1.12 × 0.88 = 0.9856, so one tap in followed by one tap
      // out does not return to exactly the starting factor.
      zoomIn.setOnClickListener { cropView.zoom(1.12f) }
      zoomOut.setOnClickListener { cropView.zoom(0.88f) }

      val zoomControls = LinearLayout(activity).apply {
        gravity = Gravity.CENTER
        orientation = LinearLayout.HORIZONTAL
        setPadding(theme.dp(12), theme.dp(4), theme.dp(12), theme.dp(4))

        addView(
          zoomIn,
          LinearLayout.LayoutParams(0, theme.dp(48), 1f).apply { marginEnd = theme.dp(8) },
        )
        addView(zoomOut, LinearLayout.LayoutParams(0, theme.dp(48), 1f))
      }

      val bottomButtons = LinearLayout(activity).apply {
        gravity = Gravity.CENTER
        orientation = LinearLayout.HORIZONTAL
        setPadding(theme.dp(12), theme.dp(8), theme.dp(12), theme.dp(12))
      }

      val cancelButton = Button(activity).apply {
        text = "انصراف"
        theme.styleButton(this, false)
      }

      val applyButton = Button(activity).apply {
        theme.styleButton(this, true)
      }

      // The presets are 4:3, square, and 0 for no crop. A preset starts highlighted only if it
      // equals the requested ratio, so a request of 16 by 9 (1.7778) starts with no preset
      // highlighted.
      listOf(
        "برش افقی" to 4f / 3f,
        "برش مربعی" to 1f,
        "بدون برش" to 0f,
      ).forEach { (label, ratio) ->
        val button = Button(activity).apply {
          text = label
          // The handler updates the crop view first and then restyles every child of ratioButtons.
          // The cast to Button holds because this loop adds only buttons to that row.
          setOnClickListener {
            selectedRatio = ratio
            cropView.ratio = ratio
            cropView.recalculate()
            cropView.invalidate()
            (0 until ratioButtons.childCount).forEach { index ->
              val child = ratioButtons.getChildAt(index) as Button
              theme.styleButton(child, child === this)
            }
            zoomControls.visibility = if (ratio == 0f) View.GONE else View.VISIBLE
            helpText.text = if (ratio == 0f) {
              "تصویر کامل ارسال می‌شود؛ برش اختیاری است."
            } else {
              "کادر را جابه‌جا کنید و اندازهٔ آن را تنظیم کنید."
            }
            applyButton.text = if (ratio == 0f) "ارسال بدون برش" else "برش و ارسال تصویر"
          }
          theme.styleButton(this, ratio == selectedRatio)
        }

        ratioButtons.addView(
          button,
          LinearLayout.LayoutParams(0, theme.dp(46), 1f).apply {
            setMargins(theme.dp(3), 0, theme.dp(3), 0)
          },
        )
      }

      // These repeat the click handler's three updates, so the controls and texts match the
      // starting ratio before any preset is tapped.
      zoomControls.visibility = if (selectedRatio == 0f) View.GONE else View.VISIBLE
      helpText.text = if (selectedRatio == 0f) {
        "تصویر کامل ارسال می‌شود؛ برش اختیاری است."
      } else {
        "کادر را جابه‌جا کنید و اندازهٔ آن را تنظیم کنید."
      }
      applyButton.text = if (selectedRatio == 0f) {
        "ارسال بدون برش"
      } else {
        "برش و ارسال تصویر"
      }

      cancelButton.setOnClickListener { cancelEditing() }

      applyButton.setOnClickListener {
        if (settled) return@setOnClickListener

        // With no crop, nothing is written and the result carries only original: true, with no
        // uri. The bitmap is recycled here because it is never used again.
        if (selectedRatio == 0f) {
          settled = true
          dialog.dismiss()
          sourceBitmap.recycle()
          promise.resolve(Arguments.createMap().apply { putBoolean("original", true) })
          return@setOnClickListener
        }

        try {
          // The four values from cropRect are passed as x, y, width and height of the source
          // region.
          val croppedBitmap = cropView.cropRect().let {
            Bitmap.createBitmap(sourceBitmap, it[0], it[1], it[2], it[3])
          }
          // createTempFile gives a unique name in the app cache directory. The file is not deleted
          // here, so the caller receives a path that stays readable.
          val outputFile = File.createTempFile(
            "advanced-quiz-crop-",
            ".jpg",
            reactApplicationContext.cacheDir,
          )
          // JPEG quality is 88. If compress returns false, check throws IllegalStateException, and
          // the catch below turns it into an IMAGE_CROP_FAILED rejection.
          outputFile.outputStream().use { output ->
            check(croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 88, output)) {
              "Image crop cannot be saved"
            }
          }

          // Bitmap.createBitmap may return the source itself when the region covers the whole
          // bitmap, so the crop is recycled only when it is a separate object, which avoids
          // recycling one bitmap twice.
          if (croppedBitmap !== sourceBitmap) croppedBitmap.recycle()
          sourceBitmap.recycle()
          // settled is set only after the file has been written. Any failure before this point
          // sets it in the catch block instead.
          settled = true
          dialog.dismiss()

          promise.resolve(
            Arguments.createMap().apply {
              putString("uri", Uri.fromFile(outputFile).toString())
              putString("type", "image/jpeg")
              putString("name", outputFile.name)
            },
          )
        } catch (error: Exception) {
          settled = true
          dialog.dismiss()
          if (!sourceBitmap.isRecycled) sourceBitmap.recycle()
          promise.reject("IMAGE_CROP_FAILED", error)
        }
      }

      bottomButtons.addView(
        cancelButton,
        LinearLayout.LayoutParams(0, theme.dp(50), 1f).apply { marginEnd = theme.dp(8) },
      )
      bottomButtons.addView(
        applyButton,
        LinearLayout.LayoutParams(0, theme.dp(50), 1f),
      )

      root.addView(title)
      root.addView(helpText)
      // A zero height with weight 1 gives the crop view all the height the other rows leave.
      root.addView(cropView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
      root.addView(ratioButtons)
      root.addView(zoomControls)
      root.addView(bottomButtons)

      dialog.setContentView(root)
      // The cancel listener fires when the dialog is cancelled, for example by the back key, and
      // not on the dismiss() calls made here, so apply never triggers a rejection.
      dialog.setOnCancelListener { cancelEditing() }
      dialog.show()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // On API 30 and later the insets controller is used. Older versions fall back to the
        // deprecated flag, which asks for dark status-bar icons over the light theme.
        dialog.window?.insetsController?.let(WindowInsetsHelper::applyInsetsController)
      } else {
        @Suppress("DEPRECATION")
        dialog.window?.decorView?.systemUiVisibility =
          View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
      }
      // Set after show() so the dialog window fills the screen, and requestApplyInsets below then
      // re-runs the root's insets listener at that size.
      dialog.window?.setLayout(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
      )
      root.requestApplyInsets()
    }
  }

  @ReactMethod
  fun getCallInterruption(promise: Promise) {
    // The state is sampled once now and once 350 ms later on the main looper. inCall is true if
    // either sample saw a call, so a call that ends in between is still reported. Permission comes
    // from the later sample.
    val initialState = callInterruptionState()
    Handler(Looper.getMainLooper()).postDelayed({
      val currentState = callInterruptionState()
      val map = Arguments.createMap()
      map.putBoolean("inCall", initialState.first || currentState.first)
      map.putBoolean("phoneStateGranted", currentState.second)
      promise.resolve(map)
    }, 350)
  }

  // First: whether a call is in progress; second: whether READ_PHONE_STATE is granted.
  private fun callInterruptionState(): Pair<Boolean, Boolean> {
    // The audio mode needs no permission. MODE_IN_COMMUNICATION also counts, so VoIP calls are
    // detected as well as carrier calls.
    val audioManager = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val isInCall =
      audioManager.mode == AudioManager.MODE_IN_CALL ||
        audioManager.mode == AudioManager.MODE_IN_COMMUNICATION
    val hasPhoneStatePermission =
      ContextCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.READ_PHONE_STATE) ==
        PackageManager.PERMISSION_GRANTED
    if (!hasPhoneStatePermission) {
      return Pair(isInCall, false)
    }

    return try {
      // Any call state other than idle, such as ringing or off-hook, counts as a call. If the
      // telephony lookup throws, the audio-mode result is kept and the permission is still
      // reported as granted.
      val telephonyManager = reactApplicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
      Pair(
        isInCall || telephonyManager.callState != TelephonyManager.CALL_STATE_IDLE,
        true,
      )
    } catch (_: Exception) {
      Pair(isInCall, true)
    }
  }
}

/**
 * The root is padded by the status-bar height at the top and the navigation-bar height at the
 * bottom. The insets are returned unconsumed so child views still receive them. API 30 and later
 * uses typed insets, and older versions use the deprecated system-window values.
 */
private fun applyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    val statusBars = insets.getInsets(WindowInsets.Type.statusBars())
    val navigationBars = insets.getInsets(WindowInsets.Type.navigationBars())
    view.setPadding(0, statusBars.top, 0, navigationBars.bottom)
    return insets
  }
  @Suppress("DEPRECATION")
  view.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom)
  return insets
}
