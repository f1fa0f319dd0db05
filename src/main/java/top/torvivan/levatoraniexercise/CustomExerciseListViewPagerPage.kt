/*
 * Shows the saved custom exercises in a two-column grid, loading them from the database on a
 * worker thread and handing the list to the adapter on the UI thread. The page reloads whenever a
 * CustomExerciseChangeEvent arrives over EventBus; it subscribes after the first load and
 * unsubscribes in onDestroy. Long-pressing an item opens a dialog to edit the exercise, which is
 * passed to the editor through a static field, or to delete it. Tapping an item stores its id as
 * the user's selection and posts an event that closes the exercise list.
 */
package top.torvivan.levatoraniexercise

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bluelinelabs.conductor.RouterTransaction

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import top.torvivan.levatoraniexercise.utils.ThreadPool

class CustomExerciseListViewPagerPage(context: Context): ViewPagerPage(context) {
    override val layoutId: Int get() {
        return R.layout.page_custom_exercise_list
    }

    /**
     * Assigned in onViewCreated; load() and the event handler read it, so neither may run before
     * the view is created.
     */
    lateinit var adapter: CustomExerciseAdapter

    override fun onViewCreated(view: View) {
        val recycler = view.findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = GridLayoutManager(view.context, 2)
        // Starts empty; load() replaces the list once the query returns.
        adapter = CustomExerciseAdapter(listOf())
        recycler.adapter = adapter

        view.findViewById<View>(R.id.createExercise).setOnClickListener {
            MainActivity.publicRouter?.pushController(RouterTransaction.with(CreateOrEditExerciseController()))
        }

        load()

        // Registering after the adapter exists means a change event's load() always finds it
        // initialised.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    private fun load() {
        ThreadPool.runOnWorker {
            val allCustomExercise = Db.Custom.findAll()
            ThreadPool.runOnUI {
                // The whole list is swapped and redrawn on the UI thread, where RecyclerView
                // expects adapter changes to happen.
                adapter.exercises = allCustomExercise
                adapter.notifyDataSetChanged()
            }
        }
    }

    @Subscribe
    fun onCustomExerciseChangeEvent(event: CreateOrEditExerciseController.CustomExerciseChangeEvent) {
        load()
    }

    fun showAction(exercise: ExerciseManager.Exercise) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_action, null)

        val dialog = AlertDialog.Builder(context)
            .setView(view).setCancelable(true).create()

        view.findViewById<View>(R.id.edit).setOnClickListener {
            CreateOrEditExerciseController.editExercise = exercise
            MainActivity.publicRouter?.pushController(RouterTransaction.with(CreateOrEditExerciseController()))
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.delete).setOnClickListener {
            // The row is deleted off the UI thread, and the reload and dismiss wait until it is
            // gone, so the grid never shows the deleted exercise again.
            ThreadPool.runOnWorker {
                Db.Custom.delete(exercise)
                ThreadPool.runOnUI {
                    load()
                    dialog.dismiss()
                }
            }
        }

        dialog.show()
    }


    inner class CustomExerciseAdapter(var exercises: List<ExerciseManager.Exercise>): RecyclerView.Adapter<CustomExerciseAdapter.ExerciseViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ExerciseViewHolder {
            return ExerciseViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_exercise, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return exercises.size
        }

        override fun onBindViewHolder(
            holder: ExerciseViewHolder,
            position: Int
        ) {
            holder.bind(exercises[position])
        }

        inner class ExerciseViewHolder(view: View): RecyclerView.ViewHolder(view) {
            fun bind(exercise: ExerciseManager.Exercise) {
                itemView.setOnLongClickListener {
                    showAction(exercise)

                    // Returning true consumes the long press so the tap listener does not also
                    // fire.
                    return@setOnLongClickListener true
                }

                itemView.findViewById<TextView>(R.id.name).text = exercise.name
                itemView.findViewById<TextView>(R.id.intro).text = exercise.toInfo()

                itemView.setOnClickListener {
                    UserSetting.userSelectExerciseId = exercise.id
                    EventBus.getDefault().post(ExerciseListController.CloseExerciseListControllerEvent())
                }
            }
        }
    }
}
