/*
 * Paints a shape behind the layout's children, filled with a configured colour: an oval, or a
 * rounded rectangle with one radius or per-corner radii. With the shadow on, the shape and its
 * shadow layer are drawn once into an off-screen bitmap, inset by the srl padding attributes. That
 * bitmap is kept in an LRU cache shared by every instance and reused by any view with the same
 * colour, shape, shadow, size and padding. With the shadow off, a second, shadowless copy of the
 * shape is drawn straight onto the canvas over the full view. The same padding is also set as the
 * view's own padding, so children sit inside the shape.
 */
package top.torvivan.levatoraniexercise.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.util.LruCache
import android.widget.RelativeLayout
import top.torvivan.levatoraniexercise.R
import top.torvivan.levatoraniexercise.utils.L

class ShadowRelativeLayout(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    /**
     * Shadow blur radius, x and y offsets in pixels, and colour, in the order Paint.setShadowLayer
     * takes them.
     */
    data class ShadowAttr(
            val radius: Float,
            val dX: Float,
            val dY: Float,
            val color: Int)

    /**
     * Insets from the view's edges to the shape; the shadow can only show in this margin, because
     * anything drawn past the bitmap's edges is cut off.
     */
    private val paddingRect = Rect()

    private var enableShadow = true

    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * When set, both drawables are ovals and the radius attributes only feed the cache key.
     */
    private val circle/*是否显示为圆*/: Boolean

    /**
     * Holds the shadow layer; it is a separate drawable from noShadowShapeDrawable because each
     * ShapeDrawable has its own Paint, so applyShadow never touches the shadowless one.
     */
    private var shadowShapeDrawable: ShapeDrawable

    private var noShadowShapeDrawable: ShapeDrawable

    /**
     * Fill colour for both drawables; transparent unless srl_bgColor is set.
     */
    private var bgColor: Int = 0

    private val shadowDay: ShadowAttr

    // Stands for the shape in the bitmap key: its corner radii, or a new number for each shape
    // handed in through setBgShapeDrawable.
    private var shapeKey = ""

    init {
        setWillNotDraw(false)

        val obtainStyledAttributes = context!!.obtainStyledAttributes(attrs, R.styleable.ShadowRelativeLayout)
        paddingRect.set(obtainStyledAttributes.getDimensionPixelOffset(R.styleable.ShadowRelativeLayout_srl_paddingLeft, 0),
                obtainStyledAttributes.getDimensionPixelOffset(R.styleable.ShadowRelativeLayout_srl_paddingTop, 0),
                obtainStyledAttributes.getDimensionPixelOffset(R.styleable.ShadowRelativeLayout_srl_paddingRight, 0),
                obtainStyledAttributes.getDimensionPixelOffset(R.styleable.ShadowRelativeLayout_srl_paddingBottom, 0)
        )
        val round = obtainStyledAttributes.getDimension(R.styleable.ShadowRelativeLayout_srl_radius, 0f)
        // -1 marks a per-corner radius as unset, so the code below can tell whether any per-corner
        // value was given.
        val topRound = obtainStyledAttributes.getDimension(R.styleable.ShadowRelativeLayout_srl_topRadius, -1f)
        val rightRound = obtainStyledAttributes.getDimension(R.styleable.ShadowRelativeLayout_srl_rightRadius, -1f)
        val bottomRound = obtainStyledAttributes.getDimension(R.styleable.ShadowRelativeLayout_srl_bottomRadius, -1f)
        val leftRound = obtainStyledAttributes.getDimension(R.styleable.ShadowRelativeLayout_srl_leftRadius, -1f)
        circle = obtainStyledAttributes.getBoolean(R.styleable.ShadowRelativeLayout_srl_circle, false)
        shapeKey = "${round}_${topRound}_${rightRound}_${bottomRound}_$leftRound"
        if (!circle) {
            // If even one per-corner radius is set, all four corners take the per-corner
            // attributes and srl_radius is ignored: topRound goes to the top-left corner,
            // rightRound to top-right, bottomRound to bottom-right and leftRound to bottom-left.
            shadowShapeDrawable = if (topRound >= 0 || rightRound >= 0 || bottomRound >= 0 || leftRound >= 0) {
                // Each radius appears twice because RoundRectShape takes an x and a y radius per
                // corner, clockwise from the top-left one.
                ShapeDrawable(RoundRectShape(floatArrayOf(topRound, topRound,
                        rightRound, rightRound,
                        bottomRound, bottomRound,
                        leftRound, leftRound), null, null))
            } else {
                ShapeDrawable(RoundRectShape(floatArrayOf(round, round,
                        round, round,
                        round, round,
                        round, round), null, null))
            }
            noShadowShapeDrawable = if (topRound >= 0 || rightRound >= 0 || bottomRound >= 0 || leftRound >= 0) {
                ShapeDrawable(RoundRectShape(floatArrayOf(topRound, topRound,
                        rightRound, rightRound,
                        bottomRound, bottomRound,
                        leftRound, leftRound), null, null))
            } else {
                ShapeDrawable(RoundRectShape(floatArrayOf(round, round,
                        round, round,
                        round, round,
                        round, round), null, null))
            }
        } else {
            shadowShapeDrawable = ShapeDrawable(OvalShape())
            noShadowShapeDrawable = ShapeDrawable(OvalShape())
        }
        setPadding(paddingRect.left, paddingRect.top, paddingRect.right, paddingRect.bottom)

        bgColor = obtainStyledAttributes.getColor(R.styleable.ShadowRelativeLayout_srl_bgColor, Color.TRANSPARENT)

        shadowDay = ShadowAttr(
                obtainStyledAttributes.getDimension(R.styleable.ShadowRelativeLayout_srl_shadowRadius, 0f),
                obtainStyledAttributes.getDimension(R.styleable.ShadowRelativeLayout_srl_shadowDx, 0f),
                obtainStyledAttributes.getDimension(R.styleable.ShadowRelativeLayout_srl_shadowDy, 0f),
                obtainStyledAttributes.getColor(R.styleable.ShadowRelativeLayout_srl_shadowColor, Color.parseColor("#28000000"))
        )
        obtainStyledAttributes.recycle()
        shadowShapeDrawable.paint.color = bgColor
        noShadowShapeDrawable.paint.color = bgColor
        applyShadow(shadowDay)
    }

    private fun applyShadow(shadowAttr: ShadowAttr) {
        // Only the shadow drawable gets the layer, which is why the no-shadow path can draw the
        // same shape without it.
        shadowShapeDrawable.paint.setShadowLayer(shadowAttr.radius, shadowAttr.dX, shadowAttr.dY, shadowAttr.color)
    }

    private fun buildBitmapKey(): String {
        // Views with equal colour, shape, shadow, size and padding share one bitmap.
        // ShadowAttr, as a data class, and Rect both print all their fields.
        return bgColor.toString() + "_" + circle + "_" + shapeKey + "_" + shadowDay + "_" + width + "_" + height + "_" + paddingRect
    }

    /**
     * The shape is painted here, and the children are drawn after onDraw, so the shape always
     * stays behind them.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A view without width or height has nothing to show, and createBitmap throws for it.
        if (width == 0 || height == 0) return
        if (enableShadow) {
            val key = buildBitmapKey()
            // A hit skips both allocating a bitmap and drawing the shadow, so views that look the
            // same pay for that work only once.
            var bitmap = lruCache.get(key)
            if (bitmap == null) {
                // Example: a 300 by 200 view needs 300 × 200 × 4 = 240000 bytes, which sizeOf
                // counts as 234 KB.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val bitmapCanvas = Canvas(bitmap)
                // The shape is inset by the padding so its shadow, shifted by dX and dY and
                // blurred by the radius, has room inside the bitmap.
                shadowShapeDrawable.setBounds(paddingRect.left, paddingRect.top, width - paddingRect.right, height - paddingRect.bottom)
                L.d("ShadowRelativeLayout", paddingRect.toString())
                shadowShapeDrawable.draw(bitmapCanvas)
                lruCache.put(key, bitmap)
            }
            // The bitmap is exactly the view's size and is drawn at its origin, so it lines up
            // with the view's bounds.
            canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint)
        } else {
            // Without the shadow, padding is ignored and the shape fills the whole view.
            noShadowShapeDrawable.setBounds(0, 0, width, height)
            noShadowShapeDrawable.draw(canvas)
        }
    }

    fun setEnableShadow(enable: Boolean) {
        enableShadow = enable
        // Redraws at once so the switch between the cached bitmap and the direct draw shows
        // immediately.
        invalidate()
    }

    fun setBgShapeDrawable(shadowShapeDrawable: ShapeDrawable, noShadowShapeDrawable: ShapeDrawable) {
        this.shadowShapeDrawable = shadowShapeDrawable
        this.noShadowShapeDrawable = noShadowShapeDrawable
        // A fresh number on each call means this shape never matches a bitmap cached for any other
        // shape, including an earlier custom one.
        shapeKey = "custom_" + ++customShapes
        // Colour and shadow are set again because the new drawables bring their own paints.
        shadowShapeDrawable.paint.color = bgColor
        noShadowShapeDrawable.paint.color = bgColor
        applyShadow(shadowDay)
        invalidate()
    }

    companion object {
        /**
         * A counter shared by all instances, so custom shape keys stay unique across views.
         */
        private var customShapes = 0

        /**
         * The budget is one third of the heap limit, counted in KB to match sizeOf; with a 192 MB
         * limit that is 65536 KB.
         */
        private val lruCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 3 / 1024).toInt()) {
            override fun sizeOf(key: String, value: Bitmap): Int {
                L.d("ShadowRelativeLayout", "size ${value.byteCount / 1024} max_size ${maxSize()}")
                return value.byteCount / 1024
            }

            // Only logs the removal; the evicted bitmap is not recycled here.
            override fun entryRemoved(evicted: Boolean, key: String, oldValue: Bitmap, newValue: Bitmap?) {
                L.d("ShadowRelativeLayout", "entryRemoved $evicted")
            }
        }
    }
}
