/*
 * Runs a timed exercise plan on its own thread, reports each stage through a Callback, and
 * converts plans to and from JSON. ExerciseManager keeps at most one ExerciseTask: start replaces
 * it, while pause, resume and cancel only set that task's volatile flags, which the worker reads
 * between steps. The task walks Exercise, then Group, then Action, and sleeps for each hold and
 * interval. Every event is handed to ThreadPool.runOnUI and is dropped if the task has been
 * cancelled by the time it runs. The JSON form nests Action inside Group inside Exercise, and the
 * id is kept outside the JSON.
 */
package top.torvivan.levatoraniexercise

import org.json.JSONArray
import org.json.JSONObject
import top.torvivan.levatoraniexercise.utils.ThreadPool

/**
 * 抬肛训练管理器
 */
object ExerciseManager {

    /**
     * The one task that the control methods act on. Start replaces it, but it stays set after the
     * task ends or is cancelled, so pause and resume then only set a flag on a finished thread.
     */
    private var currentExerciseTask : ExerciseTask? = null

    fun start(exercise: Exercise, callback: Callback) {
        // The old thread is only flagged, not stopped. It finishes its current sleep, then returns
        // at its next check with no further callbacks delivered, so two threads can briefly exist
        // together.
        currentExerciseTask?.cancel()

        currentExerciseTask = ExerciseTask(exercise, callback)
        currentExerciseTask?.start()
    }

    fun cancel() {
        currentExerciseTask?.cancel()
    }

    fun resume() {
        currentExerciseTask?.isPausing = false
    }

    fun pause() {
        currentExerciseTask?.isPausing = true
    }

    /**
     * Call this only after start has run at least once; before that the task is null and the !!
     * throws NullPointerException.
     */
    fun isPausing(): Boolean {
        return currentExerciseTask!!.isPausing
    }

    interface Callback {
        /**
         * 每组动作开始回调
         * @param group 组
         * @param currentNum 当前组数
         * @param totalNum 总组数
         */
        fun onGroupStart(group: Group, currentNum: Int, totalNum: Int)

        /**
         * 每组动作完成回调
         */
        fun onGroupComplete(group: Group, currentNum: Int, totalNum: Int)

        /**
         * 组之间的间隔回调
         */
        fun onGroupInterval(groupInterval: Long)

        /**
         * 单个动作开始回调
         */
        fun onActionStart(action: Action, currentNum: Int, totalNum: Int)

        /**
         * 单个动作完成回调
         */
        fun onActionComplete(action: Action, currentNum: Int, totalNum: Int)

        /**
         * 动作之间的间隔回调
         */
        fun onActionInterval(actionInterval: Long)

        /**
         * 计划开始回调
         */
        fun onPlanStart(exercise: Exercise)

        /**
         * 计划完成回调
         */
        fun onPlanComplete(exercise: Exercise)

        /**
         * 拉动回调
         *
         * @param currentStep 当前步骤
         * @param totalStep 总步骤
         * @param stepHoldDuration 每一步的持续时长
         */
        fun doStep(currentStep: Int, totalStep: Int, stepHoldDuration: Long)

        /**
         * 放松回调
         *
         * @param currentStep 当前步骤
         * @param totalStep 总步骤
         * @param stepIntervalDuration 每一步之间的间隔
         */
        fun doRelease(currentStep: Int, totalStep: Int, stepIntervalDuration: Long)
    }

    /**
     * One run of an Exercise. A Thread can be started only once, so start builds a new task each
     * time.
     */
    class ExerciseTask(private val exercise: Exercise, private val callback: Callback) :
            Thread() {

        /**
         * Both flags are volatile so that writes from the calling thread reach the worker loop and
         * the posted callback blocks without locking.
         */
        @Volatile
        private var isCancel = false
        @Volatile
        var isPausing = false// 暂停

        fun cancel() {
            isCancel = true
        }

        /**
         * Events come in this order: plan start, then for each group a group start, its actions, a
         * group complete and a group rest. The return inside the inline forEachIndexed leaves run
         * entirely, so plan complete is reported only when no cancel stopped the loop.
         */
        override fun run() {
            notifyPlanStart(exercise)

            exercise.groups.forEachIndexed { index, group ->
                val groupStartIndex = index + 1
                checkPausing()
                if (isCancel) return

                notifyGroupStart(group, groupStartIndex, exercise.groups.size)

                doGroup(group)

                notifyGroupComplete(group, groupStartIndex, exercise.groups.size)
                // Rests fall only between groups: with 3 groups, two group rests are reported and
                // slept.
                if (index != exercise.groups.size - 1) {
                    notifyGroupInterval(exercise.groupInterval)
                    sleep(exercise.groupInterval)
                }
            }

            notifyPlanComplete(exercise)
        }

        /**
         * Polls every millisecond. A pause set during a sleep takes effect only at the next step
         * boundary, and a cancel also ends the wait.
         */
        private fun checkPausing() {
            while (isPausing && !isCancel) {
                sleep(1)
            }
        }

        /**
         * 执行组
         */
        private fun doGroup(group: Group) {
            // A group is the same Action repeated num times; a num of 0 or less runs nothing and
            // reports only the group start and complete.
            repeat(group.num) { actionIndex ->
                checkPausing()
                if (isCancel) return

                notifyActionStart(group.action, actionIndex + 1, group.num)
                // A false result means doAction saw a cancel, so the group stops without reporting
                // that action as complete.
                if (doAction(group.action)) {
                    notifyActionComplete(group.action, actionIndex + 1, group.num)
                    if (actionIndex != group.num - 1) {
                        notifyActionInterval(group.actionInterval)
                        sleep(group.actionInterval)
                    }
                } else {
                    return
                }
            }
        }

        /**
         * 执行单个动作
         */
        private fun doAction(action: Action): Boolean {
            // Example: step 3, hold 1000, releaseStep 2, interval 500 gives doStep 1 to 3, each
            // followed by a 1000 ms sleep, then doRelease 1, a 500 ms sleep, and doRelease 2 with
            // no sleep after it, 3500 ms in all.
            repeat(action.step) {
                checkPausing()
                if (isCancel) return false

                notifyStep(it + 1, action.step, action.stepHoldDuration)
                sleep(action.stepHoldDuration)
            }

            repeat(action.releaseStep) {
                checkPausing()
                if (isCancel) return false

                notifyRelease(it + 1, action.releaseStep, action.releaseStepIntervalDuration)
                if (it != action.releaseStep - 1) {
                    sleep(action.releaseStepIntervalDuration)
                }
            }

            return true
        }

        /**
         * Every notify method has this shape: the cancel flag is read again when the posted block
         * runs, so events queued before a cancel are not delivered after it.
         */
        private fun notifyPlanStart(exercise: Exercise) {
            ThreadPool.runOnUI {
                if (isCancel) return@runOnUI
                callback.onPlanStart(exercise)
            }
        }

        private fun notifyPlanComplete(exercise: Exercise) {
            ThreadPool.runOnUI {
                if (isCancel) return@runOnUI
                callback.onPlanComplete(exercise)
            }
        }

        private fun notifyGroupStart(
            group: Group,
            currentNum: Int,
            totalNum: Int
        ) {
            ThreadPool.runOnUI {
                if (isCancel) return@runOnUI
                callback.onGroupStart(group, currentNum, totalNum)
            }
        }

        private fun notifyGroupComplete(
            group: Group,
            currentNum: Int,
            totalNum: Int
        ) {
            ThreadPool.runOnUI {
                if (isCancel) return@runOnUI
                callback.onGroupComplete(group, currentNum, totalNum)
            }
        }

        private fun notifyGroupInterval(intervalDuration: Long) {
            ThreadPool.runOnUI {
                if (isCancel) return@runOnUI
                callback.onGroupInterval(intervalDuration)
            }
        }

        private fun notifyActionInterval(intervalDuration: Long) {
            ThreadPool.runOnUI {
                if (isCancel) return@runOnUI
                callback.onActionInterval(intervalDuration)
            }
        }

        private fun notifyActionStart(
            action: Action,
            currentNum: Int,
            totalNum: Int
        ) {
            ThreadPool.runOnUI {
                if (isCancel) return@runOnUI
                callback.onActionStart(action, currentNum, totalNum)
            }
        }

        private fun notifyActionComplete(
            action: Action,
            currentNum: Int,
            totalNum: Int
        ) {
            ThreadPool.runOnUI {
                if (isCancel) return@runOnUI
                callback.onActionComplete(action, currentNum, totalNum)
            }
        }

        private fun notifyStep(currentStep: Int, totalStep: Int, stepDuration: Long) {
            ThreadPool.runOnUI {
                if (isCancel) return@runOnUI
                callback.doStep(currentStep, totalStep, stepDuration)
            }
        }

        private fun notifyRelease(currentStep: Int, totalStep: Int, stepDuration: Long) {
            ThreadPool.runOnUI {
                if (isCancel) return@runOnUI
                callback.doRelease(currentStep, totalStep, stepDuration)
            }
        }
    }

    /**
     * 一个完整的训练
     */
    data class Exercise(
        val name: String,// 训练名字
        val groups: List<Group>,// 动作组
        val groupInterval: Long,// 组之间的间隔
        val id: String// 训练id
    ) {
        /**
         * The id is not written. fromDbJson takes it as a separate argument, so only name, groups
         * and groupInterval travel in the JSON.
         */
        fun toDbJson(): String {
            val jo = JSONObject()
            jo.put("name", name)
            jo.put("groups", Group.toJa(groups))
            jo.put("groupInterval", groupInterval)

            return jo.toString()
        }

        companion object {
            /**
             * getString, getJSONArray and getLong throw JSONException if a key is missing or holds
             * the wrong type.
             */
            fun fromDbJson(id: String, json: String): Exercise {
                val jo = JSONObject(json)
                val name = jo.getString("name")
                val groups = Group.fromJA(jo.getJSONArray("groups"))
                val groupInterval = jo.getLong("groupInterval")

                return Exercise(name, groups, groupInterval, id)
            }
        }

        fun toInfo(): String {
            val sbInfo = StringBuilder()
            sbInfo.append("共 ${groups.size} 组动作\n")
            // Rests happen only between groups, so a plan with one group leaves this line out.
            // Values are milliseconds cut to whole seconds, so 1500 becomes 1.
            if (groups.size > 1) {
                sbInfo.append("组件休息：${groupInterval / 1000}秒\n")
            }
            sbInfo.append("总时长：${AppUtils.calculateTotalTime(this) / 1000}秒")

            return sbInfo.toString()
        }
    }

    /**
     * 一次训练包含几组动作
     */
    data class Group(
        val action: Action,// 动作
        val num: Int,// 动作执行组数
        val actionInterval: Long// 一个动作单个之间的间隔
    ) {

        companion object {
            /**
             * Each array element is read as one group object that holds an action object, num and
             * actionInterval, and the list keeps the array order.
             */
            fun fromJA(ja: JSONArray): List<Group> {
                val groups = mutableListOf<Group>()
                ja.forEach { jo ->
                    val actionJO = jo.getJSONObject("action")
                    val num = jo.getInt("num")
                    val actionInterval = jo.getLong("actionInterval")
                    val action = Action.fromJo(actionJO)

                    groups.add(Group(action, num, actionInterval))
                }

                return groups
            }

            fun toJa(groups: List<Group>): JSONArray {
                val ja = JSONArray()
                groups.forEach { group ->
                    ja.put(group.toJo())
                }

                return ja
            }

        }

        /**
         * Builds the nested layout {"action": {...}, "num": n, "actionInterval": ms}, which is
         * what fromJA reads back.
         */
        fun toJo(): JSONObject {
            val jo = JSONObject()
            jo.put("action", action.toJo())
            jo.put("num", num)
            jo.put("actionInterval", actionInterval)

            return jo
        }
    }

    /**
     * 完整的单个动作
     */
    data class Action(
        val step: Int,// 总共拉几次
        val stepHoldDuration: Long,// 每次提拉保持的时长
        val releaseStep: Int,// 总共放松几次
        val releaseStepIntervalDuration: Long,// 每次放松之间的间隔
    ) {
        fun toJo(): JSONObject {
            val jo = JSONObject()
            jo.put("step", step)
            jo.put("stepHoldDuration", stepHoldDuration)
            jo.put("releaseStep", releaseStep)
            jo.put("releaseStepIntervalDuration", releaseStepIntervalDuration)

            return jo
        }

        companion object {
            /**
             * The keys match those written by toJo, so an Action written there reads back equal.
             */
            fun fromJo(jo: JSONObject): Action {
                val step = jo.getInt("step")
                val stepHoldDuration = jo.getLong("stepHoldDuration")
                val releaseStep = jo.getInt("releaseStep")
                val releaseStepIntervalDuration = jo.getLong("releaseStepIntervalDuration")

                return Action(step, stepHoldDuration, releaseStep, releaseStepIntervalDuration)
            }
        }

    }
}
