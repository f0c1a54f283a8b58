package com.telretec

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Shows the whole bitmap fitted and centred, under a crop frame whose width over height is
 * [ratio]; outside the frame the image is dimmed. A ratio of 0 means no crop: the frame is the
 * whole image and does not move.
 */
class CropView(
  context: Context,
  private val bitmap: Bitmap,
  var ratio: Float,
) : View(context) {
  // The frame is kept in source pixels, so that cropRect does not depend on the view's size.
  private val frame = RectF()
  // The share of the largest frame of the ratio that the frame takes, set by zoom.
  private var frameScale = 1f
  // Source pixels to view pixels, and where the fitted image starts in the view.
  private var viewScale = 1f
  private var imageLeft = 0f
  private var imageTop = 0f
  private var lastX = 0f
  private var lastY = 0f

  private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
  private val dimPaint = Paint().apply { color = Color.argb(150, 0, 0, 0) }
  private val framePaint = Paint().apply {
    color = Color.WHITE
    style = Paint.Style.STROKE
  }

  init {
    recalculate()
  }

  // The largest frame of the ratio inside the image, centred.
  fun recalculate() {
    frameScale = 1f
    layFrame(bitmap.width / 2f, bitmap.height / 2f)
  }

  // Grows or shrinks the frame about its centre, between a small minimum and the largest frame.
  fun zoom(factor: Float) {
    frameScale = (frameScale * factor).coerceIn(MIN_FRAME_SCALE, 1f)
    layFrame(frame.centerX(), frame.centerY())
    invalidate()
  }

  // x, y, width and height of the frame in source pixels, inside the bitmap.
  fun cropRect(): IntArray {
    val x = frame.left.roundToInt()
    val y = frame.top.roundToInt()
    return intArrayOf(
      x,
      y,
      min(frame.width().roundToInt(), bitmap.width - x),
      min(frame.height().roundToInt(), bitmap.height - y),
    )
  }

  private fun layFrame(centerX: Float, centerY: Float) {
    var width = bitmap.width.toFloat()
    var height = bitmap.height.toFloat()
    // Both sides are capped by the image's, so rounding never makes the frame outgrow it.
    if (ratio > 0f) {
      width = min(width, height * ratio)
      height = min(height, width / ratio)
    }
    width *= frameScale
    height *= frameScale
    frame.set(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2)
    moveFrame(0f, 0f)
  }

  // Moves the frame, stopping it at the image's edges.
  private fun moveFrame(dx: Float, dy: Float) {
    frame.offsetTo(
      (frame.left + dx).coerceIn(0f, bitmap.width - frame.width()),
      (frame.top + dy).coerceIn(0f, bitmap.height - frame.height()),
    )
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    viewScale = min(w / bitmap.width.toFloat(), h / bitmap.height.toFloat())
    imageLeft = (w - bitmap.width * viewScale) / 2
    imageTop = (h - bitmap.height * viewScale) / 2
    // The canvas is scaled to source pixels, so the outline's width is divided back.
    framePaint.strokeWidth = 2 * resources.displayMetrics.density / viewScale
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (ratio == 0f) return false
    if (event.actionMasked == MotionEvent.ACTION_MOVE) {
      moveFrame((event.x - lastX) / viewScale, (event.y - lastY) / viewScale)
      invalidate()
    }
    lastX = event.x
    lastY = event.y
    return true
  }

  override fun onDraw(canvas: Canvas) {
    canvas.save()
    canvas.translate(imageLeft, imageTop)
    canvas.scale(viewScale, viewScale)
    canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint)
    if (ratio != 0f) {
      val width = bitmap.width.toFloat()
      val height = bitmap.height.toFloat()
      canvas.drawRect(0f, 0f, width, frame.top, dimPaint)
      canvas.drawRect(0f, frame.bottom, width, height, dimPaint)
      canvas.drawRect(0f, frame.top, frame.left, frame.bottom, dimPaint)
      canvas.drawRect(frame.right, frame.top, width, frame.bottom, dimPaint)
      canvas.drawRect(frame, framePaint)
    }
    canvas.restore()
  }

  private companion object {
    const val MIN_FRAME_SCALE = 0.2f
  }
}
