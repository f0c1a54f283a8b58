package com.telretec

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.widget.Button
import android.widget.TextView
import kotlin.math.roundToInt

class CropTheme(private val context: Context) {
  // The dialog is light, while the image sits on a dark field so that its edges show.
  val backgroundColor = Color.WHITE
  val cropBackgroundColor = Color.rgb(38, 50, 56)
  val textColor = Color.rgb(33, 33, 33)

  private val accentColor = Color.rgb(21, 101, 192)
  private val idleColor = Color.rgb(224, 224, 224)

  fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).roundToInt()

  fun styleText(textView: TextView, sizeSp: Float) {
    textView.setTextColor(textColor)
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
  }

  // The selected preset and the apply button are filled with the accent and white text; the rest
  // are grey with dark text.
  fun styleButton(button: Button, selected: Boolean) {
    styleText(button, 14f)
    button.isAllCaps = false
    button.setTextColor(if (selected) Color.WHITE else textColor)
    button.background = GradientDrawable().apply {
      cornerRadius = dp(8).toFloat()
      setColor(if (selected) accentColor else idleColor)
    }
  }
}
