/*
 * Picks the user's current exercise and computes how long one run of an exercise lasts.
 */
package top.torvivan.levatoraniexercise

object AppUtils {

    fun currentSelectExercise(): ExerciseManager.Exercise {
        val userSelectExerciseId = UserSetting.userSelectExerciseId
        // Ids shorter than 32 characters are looked up among the built-in exercises, and longer
        // ones, such as the 36-character UUID strings saved for custom exercises, in the database.
        // Either lookup falls back to the default exercise.
        return if (userSelectExerciseId.length < 32 /*内置动作*/) {
            ExerciseList.findById(userSelectExerciseId) ?: ExerciseList.default
        } else {
            Db.Custom.findById(userSelectExerciseId) ?: ExerciseList.default
        }
    }

    fun calculateTotalTime(exercise: ExerciseManager.Exercise): Long {
        var totalTime = 0L
        exercise.groups.forEach {
            // For example, step 3, hold 2000, releaseStep 2, interval 500, num 2 and
            // actionInterval 1000 give (6000 + 500) * 2 + 1000 = 14000 ms; the pause between
            // groups is not added.
            totalTime += (it.action.step * it.action.stepHoldDuration + (it.action.releaseStep - 1) * it.action.releaseStepIntervalDuration) * it.num + it.actionInterval * (it.num - 1)
        }
        return totalTime
    }

    val appName: String
        get() = App.app.resources.getString(R.string.app_name)
}
