/*
 * Robolectric tests of the guided run screen reached from the home page. openRun saves and selects
 * a plan, starts it, and attaches text listeners to three views on the run screen. Each listener
 * records a text only when it differs from that view's last recorded text. The tests pump the run
 * and compare those histories with the expected countdown, steps, rests and end. They also cover
 * pause, resume, restart and one more time, the sound, vibration and screen-on switches, and
 * cancelling the run by leaving the screen.
 */
package top.torvivan.levatoraniexercise

import android.content.Context
import android.media.SoundPool
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import androidx.core.widget.doOnTextChanged
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator
import top.torvivan.levatoraniexercise.ExerciseManager.Action
import top.torvivan.levatoraniexercise.ExerciseManager.Exercise
import top.torvivan.levatoraniexercise.ExerciseManager.Group

@RunWith(RobolectricTestRunner::class)
class GuidedRunTest {
    private lateinit var main: MainActivity
    private lateinit var run: View
    private val texts = mutableListOf<String>()
    private val groups = mutableListOf<String>()
    private val actions = mutableListOf<String>()
    private val indicator get() = run.findViewById<TextView>(R.id.actionIndicator).text.toString()

    /** Two groups of two actions, each two holds and two releases, every duration 60 ms. */
    private val shortPlan = Exercise("短", List(2) { Group(Action(2, 60, 2, 60), 2, 60) }, 60, "0e9b1c7a-3f2d-4c5b-8a6e-7d1f2b3c4a5e")

    /** Selects the plan, starts it from the exercise page and records what the run screen shows. */
    private fun openRun(plan: Exercise) {
        // The plan must be stored before its id is selected, or the home page would have nothing
        // to resolve the id to.
        Db.Custom.insertOrUpdate(plan)
        UserSetting.userSelectExerciseId = plan.id
        main = launchHome()
        // The home page shows the selection once it has loaded it, and only then does starting use
        // this plan.
        waitUntil { main.findViewById<TextView>(R.id.currentExercise).text.toString() == plan.name }
        main.findViewById<View>(R.id.startExercise).performClick()
        // The run screen is the top controller's view on the activity's router.
        run = MainActivity.publicRouter!!.backstack.last().controller.view!!
        // Recording only changes keeps repeated writes of the same text, such as each redraw of a
        // step, from showing up twice.
        mapOf(R.id.actionIndicator to texts, R.id.groupState to groups, R.id.actionState to actions).forEach { (id, seen) ->
            run.findViewById<TextView>(id).doOnTextChanged { text, _, _, _ -> if (seen.lastOrNull() != text.toString()) seen += text.toString() }
        }
        // The first recorded text marks that the run screen has begun its countdown.
        waitUntil { texts.isNotEmpty() }
    }

    private fun click(id: Int) = run.findViewById<View>(id).performClick()

    private fun shown(id: Int) = run.findViewById<View>(id).isShown

    private fun pumpFor(millis: Long) {
        // The deadline is measured in real time, so the pumping lasts the given wall-clock time
        // whatever the work done.
        val end = System.nanoTime() + millis * 1_000_000
        pumpUntil { System.nanoTime() > end }
    }

    @After
    fun cancel() = ExerciseManager.cancel()

    @Test
    fun runCountsDownThenShowsEveryStepAndTheEnd() {
        openRun(shortPlan)
        // (2×60 + 1×60)×2 + 60 per group: 840 ms in all.
        assertEquals("共 2 组 预计时间 0 秒 ", run.findViewById<TextView>(R.id.groupState).text.toString())
        // Pause stays hidden during the countdown.
        assertFalse(shown(R.id.pause))
        pumpUntil { indicator == "练习完成" }

        val action = listOf("收(50%)", "收(100%)", "放(50%)", "放(100%)")
        val group = action + "休息" + action
        // Five countdown texts come first. Each group shows two actions with a rest between them,
        // a group rest separates the two groups, and the end text closes the run.
        assertEquals((5 downTo 1).map { "准备\n $it" } + group + "组间休息" + group + "练习完成", texts)
        assertEquals(listOf("共 2 组 预计时间 0 秒 ", "1/2 组", "2/2 组"), groups)
        // The action counter starts again at 1 in each group.
        assertEquals(listOf("1/2 次", "2/2 次", "1/2 次", "2/2 次"), actions)
        // When the run ends, both pause and one more time are visible.
        assertTrue(shown(R.id.pause) && shown(R.id.oneMoreTime))
    }

    @Test
    fun pauseStopsTheRunUntilResumeAndRestartOrOneMoreTimeCountDownAgain() {
        openRun(shortPlan)
        pumpUntil { indicator.startsWith("收") }
        click(R.id.pause)
        assertTrue(shown(R.id.resumeRestartHolder))
        // After the pause has settled, another 300 ms must add no text at all.
        pumpFor(200)
        val paused = texts.toList()
        pumpFor(300)
        assertEquals(paused, texts)

        click(R.id.resume)
        assertFalse(shown(R.id.resumeRestartHolder))
        pumpUntil { indicator == "练习完成" }
        click(R.id.oneMoreTime)
        assertFalse(shown(R.id.oneMoreTime))
        pumpUntil { indicator.startsWith("收") }
        // One more time repeats the whole countdown, so the first countdown text now appears
        // twice.
        assertEquals(2, texts.count { it == "准备\n 5" })

        click(R.id.pause)
        click(R.id.restart)
        // Restart hides both the resume/restart row and pause until the new countdown has run.
        assertFalse(shown(R.id.resumeRestartHolder) || shown(R.id.pause))
        pumpUntil { indicator.startsWith("准备") }
        pumpUntil { indicator.startsWith("收") }
        assertEquals(3, texts.count { it == "准备\n 5" })
    }

    @Test
    fun soundAndVibrationFollowTheirSwitches() {
        openRun(shortPlan)
        click(R.id.useSound)
        click(R.id.useVibrator)
        assertTrue(UserSetting.useSound && UserSetting.useVibrator)
        pumpUntil { indicator == "练习完成" }
        val controller = MainActivity.publicRouter!!.backstack.last().controller
        // The sound pool is a private field of ExerciseController, so it is read through
        // reflection.
        val soundPool = ExerciseController::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(controller) as SoundPool
        val vibrator = shadowOf(main.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        // Two groups of two actions with two holds and two releases each give 8 contract and 8
        // release sounds, plus one end sound.
        assertEquals(listOf(8, 8, 1), listOf(R.raw.contract, R.raw.release, R.raw.end).map { shadowOf(soundPool).getResourcePlaybacks(it).size })
        assertEquals(1000L, vibrator.milliseconds)

        click(R.id.useSound)
        click(R.id.useVibrator)
        shadowOf(soundPool).clearPlayed()
        // Clearing both records means the second run is judged only on what it plays itself.
        ShadowVibrator.reset()
        click(R.id.oneMoreTime)
        pumpUntil { indicator == "练习完成" }
        assertFalse(listOf(R.raw.contract, R.raw.release, R.raw.end).any { shadowOf(soundPool).wasResourcePlayed(it) })
        assertEquals(0L, vibrator.milliseconds)
    }

    @Test
    fun keepScreenOnSwitchSetsTheFlagAndIsStored() {
        openRun(shortPlan)
        // The flag starts off, matching the switch's default.
        assertFalse(run.keepScreenOn)
        click(R.id.keepScreenOnView)
        assertTrue(run.keepScreenOn && UserSetting.keepScreenOn)
        click(R.id.keepScreenOnView)
        assertFalse(run.keepScreenOn || UserSetting.keepScreenOn)
    }

    @Test
    fun defaultPlanRunsAndLeavingTheScreenCancelsIt() {
        openRun(ExerciseList.default)
        // The default plan's estimate is checked before it runs.
        assertEquals("共 1 组 预计时间 59 秒 ", run.findViewById<TextView>(R.id.groupState).text.toString())
        // A one-step hold of a second: its release would show within a second and a half.
        pumpUntil { indicator == "收(100%)" }
        // Back pops the run controller, and that must also stop the manager.
        main.onBackPressed()
        val left = texts.toList()
        pumpFor(1_500)
        assertEquals(left, texts)
        // Only the home controller is left on the router.
        assertEquals(1, MainActivity.publicRouter!!.backstackSize)
    }
}
