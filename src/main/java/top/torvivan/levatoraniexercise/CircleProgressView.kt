/*
 * Draws a red ring arc whose sweep follows a progress fraction; setProgress stores the value and
 * triggers a redraw.
 */
package top.torvivan.levatoraniexercise

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * 环形进度条
 */
class CircleProgressView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private var progress: Float = 0f

    private val density = context.resources.displayMetrics.density

    private val strokeWidthPX = 3 * density

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        strokeWidth = strokeWidthPX
        style = Paint.Style.STROKE
    }

    private val rectF = RectF()

    /**
     * Progress 1 draws a full circle and 0.5 draws half of one, since onDraw sweeps progress * 360
     * degrees.
     */
    fun setProgress(progress: Float) {
        this.progress = progress
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The oval is inset by half the stroke width so the stroke stays inside the view bounds.
        rectF.set(strokeWidthPX / 2, strokeWidthPX / 2, width - strokeWidthPX / 2, height - strokeWidthPX / 2)
        // Starts at -90 degrees (12 o'clock) and sweeps clockwise without connecting to the
        // center.
        canvas.drawArc(rectF, -90f, progress * 360, false, paint)
    }
}
