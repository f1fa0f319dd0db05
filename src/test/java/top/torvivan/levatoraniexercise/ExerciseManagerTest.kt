/*
 * Robolectric tests of ExerciseManager's run loop and its time arithmetic. Each run test starts a
 * plan with a recorder callback that turns every call into one string in events. It then checks
 * the order of that sequence, or checks that the sequence stops growing after a pause or cancel.
 * The manager is cancelled after every test so no run carries on into the next one. The last test
 * checks AppUtils.calculateTotalTime against hand-summed durations and checks a preset's info
 * text.
 */
package top.torvivan.levatoraniexercise

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.torvivan.levatoraniexercise.ExerciseManager.Action
import top.torvivan.levatoraniexercise.ExerciseManager.Exercise
import top.torvivan.levatoraniexercise.ExerciseManager.Group

@RunWith(RobolectricTestRunner::class)
class ExerciseManagerTest {
    /**
     * JUnit builds a new instance for each test method, so every test starts with an empty list.
     */
    private val events = mutableListOf<String>()

    /**
     * Each string holds the call's counters and durations, so a single list comparison checks
     * order, numbering and the values passed.
     */
    private val recorder = object : ExerciseManager.Callback {
        override fun onPlanStart(exercise: Exercise) { events += "plan" }
        override fun onPlanComplete(exercise: Exercise) { events += "plan done" }
        override fun onGroupStart(group: Group, currentNum: Int, totalNum: Int) { events += "group $currentNum/$totalNum" }
        override fun onGroupComplete(group: Group, currentNum: Int, totalNum: Int) { events += "group done $currentNum/$totalNum" }
        override fun onGroupInterval(groupInterval: Long) { events += "group rest $groupInterval" }
        override fun onActionStart(action: Action, currentNum: Int, totalNum: Int) { events += "action $currentNum/$totalNum" }
        override fun onActionComplete(action: Action, currentNum: Int, totalNum: Int) { events += "action done $currentNum/$totalNum" }
        override fun onActionInterval(actionInterval: Long) { events += "action rest $actionInterval" }
        override fun doStep(currentStep: Int, totalStep: Int, stepHoldDuration: Long) { events += "hold $currentStep/$totalStep $stepHoldDuration" }
        override fun doRelease(currentStep: Int, totalStep: Int, stepIntervalDuration: Long) { events += "release $currentStep/$totalStep $stepIntervalDuration" }
    }

    /** Lets the run go on for about a fifth of a second. */
    private fun waitAWhile() {
        // The condition first becomes true on its 41st check, so the wait is bounded by checks and
        // not by any event.
        var rounds = 0
        waitUntil { ++rounds > 40 }
    }

    @After
    fun cancel() = ExerciseManager.cancel()

    @Test
    fun callbacksComeInTheOrderOfThePlan() {
        // From the expected trace, Action(2, 1, 2, 3) gives two holds of 1 and two releases
        // reporting 3, and Group(…, 2, 4) repeats that action twice with a rest of 4. The second
        // group's single action has a release interval of -1, and that value is passed through
        // unchanged.
        val plan = Exercise("p", listOf(Group(Action(2, 1, 2, 3), 2, 4), Group(Action(1, 2, 1, -1), 1, 0)), 5, "p")
        ExerciseManager.start(plan, recorder)
        waitUntil { events.lastOrNull() == "plan done" }
        // The first group runs this same action twice, so the expected list is spliced in twice.
        val action = listOf("hold 1/2 1", "hold 2/2 1", "release 1/2 3", "release 2/2 3")
        // Rests appear only between items: one action rest for two actions, and one group rest for
        // two groups. None comes after the last action or the last group.
        assertEquals(
            listOf("plan", "group 1/2", "action 1/2") + action + listOf("action done 1/2", "action rest 4", "action 2/2") + action +
                listOf("action done 2/2", "group done 1/2", "group rest 5", "group 2/2", "action 1/1", "hold 1/1 2", "release 1/1 -1", "action done 1/1", "group done 2/2", "plan done"),
            events
        )
    }

    @Test
    fun pauseHoldsAtTheNextCheckAndResumeGoesOn() {
        // A 150 ms hold leaves time to pause while the first step is still running.
        ExerciseManager.start(Exercise("p", listOf(Group(Action(2, 150, 1, -1), 1, 0)), -1, "p"), recorder)
        waitUntil { "hold 1/2 150" in events }
        ExerciseManager.pause()
        assertTrue(ExerciseManager.isPausing())
        waitAWhile()
        // The second hold has not been delivered, so the pause took effect before that step began.
        assertEquals("hold 1/2 150", events.last())

        ExerciseManager.resume()
        waitUntil { events.lastOrNull() == "plan done" }
        // After resume the run picks up at the second hold and finishes the plan normally.
        assertEquals(listOf("hold 2/2 150", "release 1/1 -1", "action done 1/1", "group done 1/1", "plan done"), events.takeLast(5))
    }

    @Test
    fun cancelDeliversNothingMore() {
        // Three 50 ms holds in each of two actions keep the run going long after the first hold,
        // so cancel lands mid-run.
        ExerciseManager.start(Exercise("p", listOf(Group(Action(3, 50, 1, -1), 2, 50)), -1, "p"), recorder)
        waitUntil { "hold 1/3 50" in events }
        ExerciseManager.cancel()
        // A copy is needed here; otherwise the comparison would be against the same growing list.
        val delivered = events.toList()
        waitAWhile()
        assertEquals(delivered, events)
    }

    @Test
    fun totalTimeAddsEveryGroupsHoldsReleasesAndActionIntervals() {
        // (3×2000 + 1×1000)×2 + 500, then (1×4000 + 0×-1)×3 + 2×1000; group intervals don't count.
        val plan = Exercise("p", listOf(Group(Action(3, 2_000, 2, 1_000), 2, 500), Group(Action(1, 4_000, 1, -1), 3, 1_000)), 30_000, "p")
        // The counted release intervals are one fewer than the release steps, and the action
        // intervals one fewer than the actions. The 30_000 group interval adds nothing.
        assertEquals(14_500L + 14_000L, AppUtils.calculateTotalTime(plan))
        // The three-stage preset: (3×1000 + 1×1000)×12 + 11×1000.
        assertEquals("共 1 组动作\n总时长：59秒", ExerciseList.findById("2")!!.toInfo())
    }
}
