/*
 * A pager page that shows the currently selected exercise and has buttons to open the exercise
 * screen or the exercise list. The selection is read on a worker thread, and the result is written
 * to the views on the UI thread. The page registers with the default EventBus after its first load
 * and reloads whenever a selection-change event arrives. It unregisters in onDestroy.
 */
package top.torvivan.levatoraniexercise

import android.content.Context
import android.view.View
import android.widget.TextView
import com.bluelinelabs.conductor.RouterTransaction
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import top.torvivan.levatoraniexercise.utils.ThreadPool
import top.torvivan.levatoraniexercise.view.ShadowRelativeLayout

class ExerciseViewPagerPage(context: Context) : ViewPagerPage(context) {
    override fun onViewCreated(view: View) {
        view.findViewById<ShadowRelativeLayout>(R.id.startExercise).setOnClickListener {
            MainActivity.publicRouter?.pushController(RouterTransaction.with(ExerciseController()))
        }
        load()

        EventBus.getDefault().register(this)
    }

    fun load() {
        // The lookup runs off the main thread. Views may only be touched on the UI thread, which
        // is why the results are handed to runOnUI.
        ThreadPool.runOnWorker {
            AppUtils.currentSelectExercise().let { exercise ->
                ThreadPool.runOnUI {
                    findViewById<TextView>(R.id.currentExercise).apply {
                        text = exercise.name
                    }
                    findViewById<TextView>(R.id.currentExerciseInfo).apply {
                        text = exercise.toInfo()
                    }
                    findViewById<TextView>(R.id.changeExercise).apply {
                        // This runs on every reload. setOnClickListener replaces the earlier
                        // listener, so taps never open more than one list.
                        setOnClickListener {
                            MainActivity.publicRouter?.pushController(RouterTransaction.with(ExerciseListController()))
                        }
                    }
                }
            }
        }
    }

    /**
     * EventBus delivers this on the main thread. load then moves the lookup to a worker thread
     * again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserSelectExerciseChange(event: UserSetting.UserSelectExerciseChangeEvent) {
        load()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the register call in onViewCreated. Without it, EventBus would keep this
        // destroyed page and still call it on later events.
        EventBus.getDefault().unregister(this)
    }

    override val layoutId: Int get() {
        return R.layout.page_exercise
    }


}
