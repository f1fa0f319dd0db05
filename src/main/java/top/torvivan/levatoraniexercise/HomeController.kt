/*
 * Hosts the home screen: a ViewPager with an exercise page and a settings page, linked to a custom
 * tab strip. The controller creates the page views itself and hands them to a PagerAdapter, which
 * adds and removes those same views. On every selection change, it tells each page whether it is
 * the selected one. When the controller's view is destroyed, the pages are destroyed with it.
 * Pressing back on the second page returns to the first before the router handles it.
 */
package top.torvivan.levatoraniexercise

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import top.torvivan.levatoraniexercise.view.LooseTabLayoutView

class HomeController : BaseController() {
    init {
        // RETAIN_DETACH keeps the view when the controller is detached. The pages are therefore
        // not rebuilt each time another controller is pushed over this one.
        retainViewMode = RetainViewMode.RETAIN_DETACH
    }

    private lateinit var vp: ViewPager
    private var pages = mutableListOf<ViewPagerPage>()
    override fun initView(view: View) {
        vp = view.findViewById(R.id.vp)
        // A recreated view, as after rotation, gets new pages in place of the destroyed ones.
        pages.clear()
        pages.add(ExerciseViewPagerPage(context))
        pages.add(SettingViewPagerPage(context))
        vp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                // Exactly one page becomes visible, and all the others are told they are hidden.
                pages.forEachIndexed { i, page ->
                    if (i == position) {
                        page.notifyPageVisible()
                    } else {
                        page.notifyPageInvisible()
                    }
                }
            }
        })
        vp.adapter = PageAdapter(pages)
        view.findViewById<LooseTabLayoutView>(R.id.looseTab)
            .customViewGetter = { _: Int, parent: ViewGroup ->
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.layout_tab_default, parent, false)
                view.findViewById<TextView>(R.id.title)
                    .setTextColor(context.resources.getColorStateList(R.color.tab_text))
                view
            }
        view.findViewById<LooseTabLayoutView>(R.id.looseTab).attachViewPager(vp)
        // The listener only reports later selection changes, so the page shown at start is marked
        // visible here.
        pages[vp.currentItem].notifyPageVisible()
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Each page is destroyed here, including the exercise page, which unregisters from
        // EventBus. initView then builds fresh pages for the next view.
        pages.forEach { it.onDestroy() }
    }


    override fun handleBack(): Boolean {
        // Index 1 is the settings page. Pressing back there switches to the exercise page instead
        // of leaving the screen.
        return if (vp.currentItem == 1) {
            vp.setCurrentItem(0)
            true
        } else {
            super.handleBack()
        }
    }


    class PageAdapter(val pages: List<ViewPagerPage>) :
        PagerAdapter() {
        override fun isViewFromObject(
            view: View,
            `object`: Any
        ): Boolean {
            // Each page view is its own key. instantiateItem returns the view it added, so a view
            // matches an object only when they are the same instance.
            return view == `object`
        }

        override fun getCount(): Int {
            return pages.size
        }

        override fun instantiateItem(
            container: ViewGroup,
            position: Int
        ): Any {
            container.addView(pages[position])
            return pages[position]
        }

        override fun destroyItem(
            container: ViewGroup,
            position: Int,
            `object`: Any
        ) {
            // The page object is the view itself, so the cast always holds. Removing it lets the
            // same view be added again later.
            container.removeView(`object` as View)
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Position 0 gets the first title and every other position the second. This matches
            // the order in which pages are added in initView.
            return when (position) {
                0 -> "练习"
                else -> "设置"
            }
        }
    }

    override fun getViewId(): Int {
        return R.layout.controller_home
    }
}
