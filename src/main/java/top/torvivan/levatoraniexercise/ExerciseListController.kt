/*
 * Shows a screen with a back button and a two-page ViewPager linked to a LooseTabLayoutView. Each
 * page is a ViewPagerPage placed directly into the pager. As the selection changes, the controller
 * tells every page whether it is now visible or hidden. It also listens on the default EventBus
 * for a close event that pops it from the router.
 */
package top.torvivan.levatoraniexercise

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bluelinelabs.conductor.Controller

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import top.torvivan.levatoraniexercise.view.LooseTabLayoutView

class ExerciseListController: BaseController() {

    init {
        // Keeps the view across detach, so the pages and the EventBus registration stay in place
        // until onDestroyView.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
    }

    lateinit var viewPager: ViewPager
    /**
     * The same list the Adapter holds. The list order gives the page index.
     */
    lateinit var pages: List<ViewPagerPage>

    override fun getViewId(): Int {
        return R.layout.controller_exercise_list
    }

    override fun initView(view: View) {
        view.findViewById<ImageView>(R.id.back).setOnClickListener {
            router.popCurrentController()
        }

        val pages = ArrayList<ViewPagerPage>()
        pages.add(PresetExerciseListViewPagerPage(view.context))
        pages.add(CustomExerciseListViewPagerPage(view.context))
        this.pages = pages

        viewPager = view.findViewById(R.id.vp)
        viewPager.adapter = Adapter(pages)

        val looseTab = view.findViewById<LooseTabLayoutView>(R.id.looseTab)
        looseTab.attachViewPager(viewPager)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Marks the page at position as visible and all other pages as invisible. For example,
            // selecting 1 hides page 0 and shows page 1.
            override fun onPageSelected(position: Int) {
                var index = 0
                this@ExerciseListController.pages.forEach {
                    if (index == position){
                        it.notifyPageVisible()
                    }else{
                        it.notifyPageInvisible()
                    }
                    index++
                }
            }
        })

        // ViewPager does not call onPageSelected for its initial page, so page 0 is announced
        // here.
        pages[0].notifyPageVisible()

        // Paired with the unregister in onDestroyView. EventBus throws if the same subscriber
        // registers twice.
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        EventBus.getDefault().unregister(this)
        // Pages are torn down only here, not in destroyItem, which only detaches them from the
        // container.
        pages.forEach {
            it.onDestroy()
        }
    }

    class CloseExerciseListControllerEvent{}
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCloseExerciseListControllerEvent(event: CloseExerciseListControllerEvent){
        router.popCurrentController()
    }

    /**
     * Each page object is itself the View added to the container, so isViewFromObject can compare
     * the view to the object directly.
     */
    class Adapter(val pages: List<ViewPagerPage>): PagerAdapter() {
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getCount(): Int {
            return pages.size
        }

        /**
         * Titles follow the page order built in initView.
         */
        override fun getPageTitle(position: Int): CharSequence {
            return if (position == 0) "预设" else "自订"
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = pages[position]
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }
}
