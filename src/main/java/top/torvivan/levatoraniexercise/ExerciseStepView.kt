/*
 * Draws a blue circle that fills from the bottom in proportion to currentStep over totalStep.
 * setStep stores the pair and triggers a redraw, and the circular clip path is rebuilt whenever
 * the view's size changes.
 */
package top.torvivan.levatoraniexercise

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class ExerciseStepView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

    // 当前步骤
    private var currentStep = 0

    // 总步骤
    private var totalStep = 0

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLUE
    }

    private val path = Path()

    fun setStep(currentStep: Int, totalStep: Int) {
        this.currentStep = currentStep
        this.totalStep = totalStep

        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        path.reset()
        // The radius is half the width, so the whole circle shows only when the view is at least
        // as tall as it is wide.
        path.addCircle(width / 2f, height / 2f, width / 2f, Path.Direction.CW)
    }

    override fun onDraw(canvas: Canvas) {
        // 只显示圆
        canvas.clipPath(path)

        // Example: step 3 of 4 on a view 200 px tall fills 150 px, from y 50 down to 200.
        val fillHeight = (currentStep.toFloat() / totalStep) * height
        canvas.drawRect(
            0f,
            height - fillHeight,
            width.toFloat(),
            height.toFloat(),
            paint
        )
    }
}
