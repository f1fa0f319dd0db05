/*
 * Form screen that builds a custom exercise from repeatable group views, either blank or
 * pre-filled from the companion's editExercise. initView adds one group view per existing group
 * before filling in their fields, or else adds a single empty group. save reads every group view,
 * turning seconds into milliseconds. It then writes the result through Db.Custom on a worker
 * thread, and afterwards posts CustomExerciseChangeEvent and pops this controller on the UI
 * thread. editExercise has to be set before the view is created, and it is cleared when the view
 * is destroyed.
 */
package top.torvivan.levatoraniexercise

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.forEach
import androidx.core.view.get
import androidx.core.view.isVisible

import java.util.UUID

import org.greenrobot.eventbus.EventBus

import top.torvivan.levatoraniexercise.utils.ThreadPool

class CreateOrEditExerciseController : BaseController() {

    lateinit var groupsHolder: LinearLayout
    lateinit var groupIntervalHolder: LinearLayout

    lateinit var exerciseName: EditText
    lateinit var groupInterval: EditText

    /**
     * Count of group views currently shown; it drives the group labels, the delete button and the
     * visibility of the group interval field.
     */
    var groupNum = 0

    override fun getViewId(): Int {
        return R.layout.controller_create_exercise
    }

    override fun initView(view: View) {
        // A recreated view, as after rotation, numbers its groups from the start again.
        groupNum = 0
        view.findViewById<ImageView>(R.id.back).setOnClickListener {
            router.popCurrentController()
        }

        exerciseName = view.findViewById(R.id.exerciseName)

        groupsHolder = view.findViewById(R.id.groupsHolder)

        groupInterval = view.findViewById(R.id.groupInterval)

        groupIntervalHolder = view.findViewById(R.id.groupIntervalHolder)

        view.findViewById<TextView>(R.id.addGroup).setOnClickListener {
            addGroup()
        }

        view.findViewById<TextView>(R.id.rightText).apply {
            text = "保存"
            setOnClickListener {
                save()
            }
            visibility = View.VISIBLE
        }

        // 编辑传进来
        editExercise?.let {
            // Views are added first so that groupsHolder[index] below finds one for every group.
            it.groups.forEach {
                addGroup()
            }
            exerciseName.setText(it.name)
            // Stored durations are milliseconds but are shown as seconds, for example 1500 becomes
            // "1.5".
            groupInterval.setText((it.groupInterval / 1000f).toString())

            it.groups.forEachIndexed { index, group ->
                val groupView: View = groupsHolder[index]
                groupView.findViewById<EditText>(R.id.actionNum).setText(group.num.toString())
                groupView.findViewById<EditText>(R.id.actionInterval).setText((group.actionInterval / 1000f).toString())

                groupView.findViewById<EditText>(R.id.holdStep).setText(group.action.step.toString())
                groupView.findViewById<EditText>(R.id.holdStepDuration).setText((group.action.stepHoldDuration / 1000f).toString())

                groupView.findViewById<EditText>(R.id.releaseStep).setText(group.action.releaseStep.toString())
                groupView.findViewById<EditText>(R.id.releaseStepInterval).setText((group.action.releaseStepIntervalDuration / 1000f).toString())
            }
        } ?: addGroup()
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Later openings of this screen create a new exercise unless the caller sets editExercise
        // again.
        editExercise = null
    }

    fun save() {
        try {
            val exerciseGroupList: ArrayList<ExerciseManager.Group> = arrayListOf()
            // Groups are read in view order. Any unparsable visible field makes checkInt or
            // checkFloat show a toast and throw, and the catch below stops the save, so the screen
            // stays open.
            groupsHolder.forEach {
                val holdStep = checkInt(it.findViewById<EditText>(R.id.holdStep))
                // Seconds become milliseconds here, for example "2.5" becomes 2500.
                val holdStepDuration = (checkFloat(it.findViewById<EditText>(R.id.holdStepDuration)) * 1000).toLong()
                val releaseStep = checkInt(it.findViewById<EditText>(R.id.releaseStep))

                val releaseStepIntervalDuration = when {
                    // With one release step there is no gap between steps, so -1 is stored;
                    // calculateTotalTime multiplies it by releaseStep - 1 = 0.
                    releaseStep > 1 -> {
                        (checkFloat(it.findViewById<EditText>(R.id.releaseStepInterval)) * 1000).toLong()
                    }
                    else -> -1L
                }

                exerciseGroupList.add(
                        ExerciseManager.Group(
                                action = ExerciseManager.Action(
                                        step = holdStep,
                                        stepHoldDuration = holdStepDuration,
                                        releaseStep = releaseStep,
                                        releaseStepIntervalDuration = releaseStepIntervalDuration
                                ),
                                num = checkInt(it.findViewById<EditText>(R.id.actionNum)),
                                actionInterval = (checkFloat(it.findViewById<EditText>(R.id.actionInterval)) * 1000).toLong()
                        )
                )
            }
            val exercise = ExerciseManager.Exercise(
                    name = exerciseName.text.toString(),
                    groups = exerciseGroupList,
                    groupInterval = when {
                        // The group interval field is read only when there are at least two
                        // groups; otherwise -1 is stored.
                        exerciseGroupList.size > 1 -> {
                            (checkFloat(groupInterval) * 1000).toLong()
                        }
                        else -> -1L
                    },
                    id = editExercise?.id ?: UUID.randomUUID().toString()
            )
            // The database write runs off the UI thread; the event and the navigation happen only
            // after it returns.
            ThreadPool.runOnWorker {
                Db.Custom.insertOrUpdate(exercise)
                ThreadPool.runOnUI {
                    EventBus.getDefault().post(CustomExerciseChangeEvent())
                    router.popCurrentController()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posted after a save so subscribers can reload custom exercises; it carries no data.
     */
    class CustomExerciseChangeEvent

    /**
     * Hidden fields count as 0 without being parsed. A parse failure focuses the field, shows a
     * toast and rethrows so that save aborts.
     */
    private fun checkInt(et: EditText): Int {
        try {
            return if (et.isVisible) {
                et.text.toString().toInt()
            } else {
                0
            }
        } catch (e: Exception) {
            e.printStackTrace()
            et.requestFocus()
            Toast.makeText(context, "该项必须为正整数", Toast.LENGTH_SHORT).show()
            throw e
        }
    }

    /**
     * Works like checkInt but parses a float, which callers scale from seconds to milliseconds.
     */
    private fun checkFloat(et: EditText): Float {
        try {
            return if (et.isVisible) {
                et.text.toString().toFloat()
            } else {
                0f
            }
        } catch (e: Exception) {
            e.printStackTrace()
            et.requestFocus()
            Toast.makeText(context, "该项必须为正数（可为小数）", Toast.LENGTH_SHORT).show()
            throw e
        }
    }

    fun addGroup() {
        groupNum++
        val groupView = LayoutInflater.from(context).inflate(R.layout.layout_create_group, groupsHolder, false)
        // Runs after the increment, so the interval field appears as soon as a second group
        // exists.
        adjustGroupIntervalVisibility(groupNum)
        groupView.findViewById<TextView>(R.id.groupName).text = "组 ${groupNum}"
        // The first group never gets a delete button. Deleting a later group lowers the count and
        // hides the group interval field again when only one group remains.
        if (groupNum > 1) {
            groupView.findViewById<Button>(R.id.deleteGroup).apply {
                isVisible = true
                setOnClickListener {
                    groupsHolder.removeView(groupView)
                    groupNum--
                    adjustGroupIntervalVisibility(groupNum)
                }
            }
        }
        groupView.findViewById<EditText>(R.id.releaseStep).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                when {
                    // Only exactly "1" hides the step interval field and its tip; any other text,
                    // including an empty field, shows them.
                    s.toString() == "1" -> {
                        groupView.findViewById<EditText>(R.id.releaseStepInterval).visibility = View.GONE
                        groupView.findViewById<TextView>(R.id.releaseStepIntervalTip).visibility = View.GONE
                    }
                    else -> {
                        groupView.findViewById<EditText>(R.id.releaseStepInterval).visibility = View.VISIBLE
                        groupView.findViewById<TextView>(R.id.releaseStepIntervalTip).visibility = View.VISIBLE
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })
        groupsHolder.addView(groupView)
    }

    private fun adjustGroupIntervalVisibility(groupNum: Int) {
        when {
            groupNum > 1 -> groupIntervalHolder.isVisible = true
            else -> groupIntervalHolder.isVisible = false
        }
    }

    companion object {
        /**
         * Set by the caller before opening this screen to edit an exercise; null means a new one
         * is created.
         */
        var editExercise: ExerciseManager.Exercise? = null
    }
}
