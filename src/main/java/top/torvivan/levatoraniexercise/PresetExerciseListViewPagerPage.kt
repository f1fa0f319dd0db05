/*
 * A pager page that lists the preset exercises in a two-column grid. Each cell shows an exercise's
 * name and info. Tapping a cell stores that exercise's id as the user's selection and posts an
 * event asking the exercise list controller to close.
 */
package top.torvivan.levatoraniexercise

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.greenrobot.eventbus.EventBus

class PresetExerciseListViewPagerPage(context: Context) : ViewPagerPage(context) {
    override fun onViewCreated(view: View) {
        view.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = GridLayoutManager(view.context, 2)
            // The adapter shows ExerciseList.list as it stands and never issues change
            // notifications.
            adapter = PresetExerciseAdapter(ExerciseList.list)
        }

    }

    override val layoutId: Int get() {
        return R.layout.page_preset_exercise_list
    }

    class PresetExerciseAdapter(val exercises: List<ExerciseManager.Exercise>) :
        RecyclerView.Adapter<PresetExerciseAdapter.ExerciseViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExerciseViewHolder =
            ExerciseViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_exercise, parent, false)
            )

        override fun getItemCount(): Int = exercises.size

        override fun onBindViewHolder(holder: ExerciseViewHolder, position: Int) {
            // Holders are recycled, so each bind sets both texts and the click listener again,
            // replacing those left by the previous exercise.
            holder.bind(exercises[position])
        }

        class ExerciseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            fun bind(exercise: ExerciseManager.Exercise) {
                itemView.findViewById<TextView>(R.id.name).apply {
                    text = exercise.name
                }
                itemView.findViewById<TextView>(R.id.intro).apply {
                    text = exercise.toInfo()
                }
                itemView.setOnClickListener {
                    // The id is stored before the close event is posted, so anything reacting to
                    // the close already sees the new selection.
                    UserSetting.userSelectExerciseId = exercise.id
                    EventBus.getDefault()
                        .post(ExerciseListController.CloseExerciseListControllerEvent())
                }
            }
        }

    }
}
