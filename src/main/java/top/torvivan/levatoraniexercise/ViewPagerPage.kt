/*
 * Base for lazily built pager pages. The layout is inflated on the first notifyPageVisible call.
 * The notify methods pass on only real changes of visibility to onPageVisible and onPageInvisible.
 */
package top.torvivan.levatoraniexercise

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

abstract class ViewPagerPage(context: Context) : FrameLayout(context) {
  private var hasInit = false
  private var isVisible = false

  private fun initIfNot() {
    if (hasInit) {
      return
    }
    hasInit = true
    // Inflating with attachToRoot false returns the layout's own root view, which is then added
    // and passed to onViewCreated.
    LayoutInflater.from(context).inflate(layoutId, this, false).let {
      addView(it)
      onViewCreated(it)
    }
  }

  abstract val layoutId: Int

  abstract fun onViewCreated(view: View)

  /**
   * 当page可见时
   */
  open fun onPageVisible() {}

  /**
   * 当page不可见时
   */
  open fun onPageInvisible() {}

  open fun onDestroy() {}

  /**
   * Visible, visible, invisible gives one onPageVisible call and one onPageInvisible call.
   */
  fun notifyPageVisible() {
    if (!hasInit) {
      initIfNot()
    }
    if (isVisible) {
      return
    }
    isVisible = true
    onPageVisible()
  }

  fun notifyPageInvisible() {
    // Before the first visible notice there is no view, so this call does nothing.
    if (!hasInit) {
      return
    }
    if (!isVisible) {
      return
    }
    isVisible = false
    onPageInvisible()
  }
}
