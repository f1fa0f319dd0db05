/*
 * Lays out one tab per page of a ViewPager's adapter in a horizontal row and paints a small
 * rounded bar under the tabs that follows paging. attachViewPager builds the tabs and registers
 * this view as the pager's page-change listener. Each scroll step then stores the page and scroll
 * fraction and asks for a redraw, and onDraw turns them into the bar's position. Selecting a page
 * marks the matching tab as selected, and tapping a tab scrolls the pager to that tab's index.
 */
package top.torvivan.levatoraniexercise.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import top.torvivan.levatoraniexercise.R
import top.torvivan.levatoraniexercise.utils.L

class LooseTabLayoutView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Optional factory that gets the page index and this layout; the view it returns must carry
     * LinearLayout.LayoutParams and contain a TextView with id title, because setTabs casts the
     * params and writes the title into it.
     */
    var customViewGetter: ((Int, ViewGroup) -> View)? = null

    private var mOffset: Float = 0f
    private var mPosition: Int = 0

    private var mViewPager: ViewPager? = null

    private var mIndicatorMarginBottom: Int = 0
    private var mIndicatorWidth: Int = 0
    private var mIndicatorHeight: Int = 0
    private var mPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var mRoundRadius: Float = 0f
    private var mRectF: RectF = RectF()

    init {
        orientation = HORIZONTAL
        // LinearLayout skips onDraw by default, and the bar is painted there.
        setWillNotDraw(false)

        val resources = context.resources
        val density = resources.displayMetrics.density
        // Sizes are given in dp and truncated to whole pixels; at density 2 the bar is 24 by 4 px,
        // sits 16 px above the bottom edge and has a 2 px corner radius.
        mIndicatorMarginBottom = (8 * density).toInt()  //默认指示器底部间距
        mIndicatorWidth = (12 * density).toInt() //默认指示器宽度
        mIndicatorHeight = (2 * density).toInt() //默认指示器高度
        mPaint.color = resources.getColor(R.color.colorAccent)
        mRoundRadius = 1 * density //圆角半径
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (childCount == 0)
            return
        L.d(TAG, "mOffset = " + mOffset)
        val childVew = getChildAt(mPosition)
        val left = childVew.left
        val right = childVew.right
        // The bar is centred on the current tab, then shifted by the scroll fraction of the
        // distance to the neighbouring tab's centre.
        val tabCenterPosition = (left + right) / 2
        var indicatorLeft = tabCenterPosition - mIndicatorWidth / 2

        val deltaX = when {
            mOffset > 0 -> {
                val nextChildVew = getChildAt(mPosition + 1)
                val nextTabCenterPosition = (nextChildVew.left + nextChildVew.right) / 2
                // Example: tabs at 0–200 and 200–400 have centres 100 and 300, so the distance is
                // 200; at offset 0.25 deltaX is 50, and a 24 px bar's left edge moves from 88 to
                // 138.
                val distance = nextTabCenterPosition - tabCenterPosition
                (distance * mOffset).toInt();
            }
            mOffset < 0 -> {
                val nextChildVew = getChildAt(mPosition - 1)
                val nextTabCenterPosition = (nextChildVew.left + nextChildVew.right) / 2
                val distance = nextTabCenterPosition - tabCenterPosition
                (distance * mOffset).toInt();
            }
            else -> 0
        }
        L.d(TAG, "delta = " + deltaX)

        mRectF.set(
                (indicatorLeft + deltaX).toFloat(),
                (height - mIndicatorMarginBottom - mIndicatorHeight).toFloat(),
                (indicatorLeft + deltaX + mIndicatorWidth).toFloat(),
                (height - mIndicatorMarginBottom).toFloat())
        //这里需要根据偏移量计算x
        canvas.drawRoundRect(mRectF, mRoundRadius, mRoundRadius, mPaint)
    }

    fun attachViewPager(viewPager: ViewPager) {
        // Without an adapter there is no page count or title to build tabs from, so the call fails
        // before any state changes.
        val adapter = viewPager.adapter
                ?: throw RuntimeException("adapter must not be null")
        setTabs(adapter)
        // Unregisters from a previously attached pager, so only the new one moves the bar and the
        // selection.
        mViewPager?.removeOnPageChangeListener(this)
        mViewPager = viewPager
        viewPager.addOnPageChangeListener(this)
        // Syncs the selection now, because the listener only reports later page changes.
        onPageSelected(viewPager.currentItem)
    }

    private fun setTabs(adapter: PagerAdapter) {
        // Rebuilding from scratch keeps each child's index equal to its page index, which onDraw
        // and onPageSelected rely on.
        removeAllViews()
        val layoutInflater = LayoutInflater.from(context)
        (0 until adapter.count)
                .forEach {
                    val v = customViewGetter?.invoke(it, this)
                            ?: layoutInflater.inflate(R.layout.layout_tab_default, this, false)
                    (v.layoutParams as LinearLayout.LayoutParams).weight = 1f
                    // onClick reads this index back.
                    v.setTag(R.id.key_index, it)
                    v.setOnClickListener(this)
                    addView(v, v.layoutParams)
                    val title = v.findViewById<TextView>(R.id.title)
                    title.text = adapter.getPageTitle(it)
                }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        L.d("view_pager", "position $position positionOffset = $positionOffset positionOffsetPixels $positionOffsetPixels")
        mPosition = position
        mOffset = positionOffset
        invalidate()
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageSelected(position: Int) {
        (0 until childCount).forEach {
            val childAt = getChildAt(it)
            // The selected state lets state-list colours or drawables in the tab layout highlight
            // the current page.
            childAt.isSelected = it == position
        }
    }

    override fun onClick(v: View) {
        val index = v.getTag(R.id.key_index) as Int?
        if (index != null) {
            // A smooth scroll makes the pager report intermediate scroll steps, so the bar slides
            // instead of jumping.
            mViewPager?.setCurrentItem(index, true)
        }
    }

    companion object {
        private const val TAG = "LooseTabLayoutView"
    }

}
