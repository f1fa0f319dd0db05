/*
 * Drives the exercise screen. It loads the selected exercise on a worker thread, shows a
 * five-second countdown, then hands the exercise to ExerciseManager, whose callbacks update the
 * labels, the step view and the progress ring and give vibration and sound cues. All on-screen
 * timing runs through one Handler: a TimeCountDoneRunnable counts down the start, and
 * ProgressRunnables animate the ring. The latest ProgressRunnable is kept in lastProgressRunnable
 * so that each new phase removes it before posting its own. Pause, resume, restart and
 * one-more-time call into ExerciseManager or rerun prepareToStart, and the three switches write
 * straight to UserSetting, which the callbacks read on every cue.
 */
package top.torvivan.levatoraniexercise

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import top.torvivan.levatoraniexercise.ExerciseManager.Action
import top.torvivan.levatoraniexercise.ExerciseManager.Callback
import top.torvivan.levatoraniexercise.ExerciseManager.Exercise
import top.torvivan.levatoraniexercise.ExerciseManager.Group
import top.torvivan.levatoraniexercise.utils.L
import top.torvivan.levatoraniexercise.utils.ThreadPool
import kotlin.math.max

class ExerciseController : BaseController() {
    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that
     * constructs the controller, and every runnable below runs there.
     */
    private val handler = Handler()
    private lateinit var groupState: TextView
    private lateinit var actionIndicator: TextView
    private lateinit var exerciseStepView: ExerciseStepView
    private lateinit var circleProgressView: CircleProgressView
    /**
     * Kept so onDestroyView can remove a countdown that is still pending before it calls start().
     */
    private var lastTimeCountDoneRunnable: TimeCountDoneRunnable? = null
    /**
     * The most recent ring animation. Each phase callback and restart remove it before posting a
     * replacement, so two animations never write to the ring in turn.
     */
    private var lastProgressRunnable: ProgressRunnable? = null
    private lateinit var actionState: TextView
    private lateinit var restart: TextView
    private lateinit var pause: TextView
    private lateinit var resume: TextView
    private lateinit var oneMoreTime: TextView
    private lateinit var resumeRestartHolder: RelativeLayout
    private lateinit var soundPool: SoundPool
    // Sound ids for the contract, release and end cues
    private val sounds = arrayListOf(-1, -1, -1)
    private lateinit var vibrator: Vibrator
    override fun getViewId(): Int {
        return R.layout.controller_exercise
    }

    override fun initView(view: View) {
        soundPool = SoundPool(1, AudioManager.STREAM_MUSIC, 0)
        sounds[0] = soundPool.load(view.context, R.raw.contract, 1)
        sounds[1] = soundPool.load(view.context, R.raw.release, 1)
        sounds[2] = soundPool.load(view.context, R.raw.end, 1)
        vibrator = view.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        actionIndicator = view.findViewById(R.id.actionIndicator)
        groupState = view.findViewById(R.id.groupState)
        actionState = view.findViewById(R.id.actionState)

        restart = view.findViewById(R.id.restart)
        pause = view.findViewById(R.id.pause)
        resume = view.findViewById(R.id.resume)
        oneMoreTime = view.findViewById(R.id.oneMoreTime)

        // The holder is assigned a few lines below. This works because the lambda reads the
        // lateinit field only when a click happens, after initView has returned.
        pause.setOnClickListener {
            if (!ExerciseManager.isPausing()) {
                ExerciseManager.pause()
                resumeRestartHolder.visibility = View.VISIBLE

            }
        }
        // Reuses the restart path so a finished plan starts over with the same reset steps and
        // countdown.
        oneMoreTime.setOnClickListener {
            restart.performClick()
        }
        resume.setOnClickListener {
            if (ExerciseManager.isPausing()) {
                ExerciseManager.resume()
                // Resume hides the holder with GONE, while restart uses INVISIBLE, so the two
                // leave different layout space behind.
                resumeRestartHolder.visibility  = View.GONE
            }
        }
        resumeRestartHolder =
            view.findViewById(R.id.resumeRestartHolder)
        restart.setOnClickListener {
            oneMoreTime.visibility = View.GONE
            if (lastProgressRunnable != null) {
                handler.removeCallbacks(lastProgressRunnable)
            }
            circleProgressView.setProgress(0f)
            resumeRestartHolder.visibility = View.INVISIBLE
            pause.visibility = View.GONE
            // The ring is reset and the pause button hidden first, because start() shows the pause
            // button again only when the countdown ends.
            prepareToStart()
        }
        exerciseStepView = view.findViewById(R.id.exerciseStep)
        circleProgressView = view.findViewById(R.id.circleProgress)
        view.findViewById<SwitchCompat>(R.id.useVibrator).apply {
            isChecked = UserSetting.useVibrator
            // The setting is written at once. doStep, doRelease and onPlanComplete read
            // UserSetting on every cue, so a toggle takes effect from the next cue.
            setOnCheckedChangeListener { buttonView, isChecked ->
                UserSetting.useVibrator = isChecked
            }
        }
        view.findViewById<SwitchCompat>(R.id.useSound).apply {
            isChecked = UserSetting.useSound
            setOnCheckedChangeListener { buttonView, isChecked ->
                UserSetting.useSound = isChecked
            }
        }
        view.findViewById<SwitchCompat>(R.id.keepScreenOnView).apply {
            isChecked = UserSetting.keepScreenOn
            setOnCheckedChangeListener { buttonView, isChecked ->
                UserSetting.keepScreenOn = isChecked
                adjustKeepScreenOn(view)
            }
        }
        // Applied once here so the saved preference holds before any toggle. The listener above
        // reapplies it on each change.
        adjustKeepScreenOn(view)



        // The selected exercise is read off the UI thread. exercise is set only here, so
        // prepareToStart cannot run before this posts back, and nothing starts once this view is
        // gone.
        ThreadPool.runOnWorker {
            val selectExercise = AppUtils.currentSelectExercise()
            ThreadPool.runOnUI {
                if (this@ExerciseController.view !== view) return@runOnUI
                exercise = selectExercise
                prepareToStart()
            }
        }
    }

    private fun adjustKeepScreenOn(view: View) {
        view.setKeepScreenOn(UserSetting.keepScreenOn)
    }

    lateinit var exercise: Exercise

    /**
     * Requires exercise to be set. Reading the lateinit field earlier throws, and that is why the
     * first call waits for the worker result.
     */
    fun prepareToStart() {
        groupState.text =
            "共 ${exercise.groups.size} 组 预计时间 ${AppUtils.calculateTotalTime(exercise) / 1000} 秒 "


        // The runnable records its start time when it is constructed, so the five seconds count
        // from here, not from when the handler first runs it.
        lastTimeCountDoneRunnable = TimeCountDoneRunnable(handler, 5000, actionIndicator)
        handler.post(lastTimeCountDoneRunnable)

    }

    private fun start() {
        // ExerciseManager.start receives one callback object for the whole plan. Its phase
        // callbacks swap the ring animation and labels as each group, action, step and rest
        // begins.
        pause.visibility = View.VISIBLE
        ExerciseManager.start(exercise, object : Callback {
            override fun onPlanStart(exercise: Exercise) {
            }

            override fun onGroupInterval(groupInterval: Long) {
                if (lastProgressRunnable != null) {
                    handler.removeCallbacks(lastProgressRunnable)
                }
                // reverse = true makes the ring drain from full to empty over the rest period, for
                // example half full 1000 ms into a 2000 ms interval.
                lastProgressRunnable = ProgressRunnable(handler, groupInterval, circleProgressView, true)
                handler.post(lastProgressRunnable)
                actionIndicator.text = "组间休息"
                L.d("lae", "组间休息 ${groupInterval / 1000}")
            }

            override fun onActionStart(action: Action, currentNum: Int, totalNum: Int) {
                actionState.text = "$currentNum/$totalNum 次"

                L.d("lae", "第 $currentNum 次 共 $totalNum 次")
            }

            override fun onGroupStart(group: Group, currentNum: Int, totalNum: Int) {
                // Overwrites the count and estimated-time summary that prepareToStart placed in
                // the same label.
                groupState.text = "$currentNum/$totalNum 组"
            }

            override fun onGroupComplete(group: Group, currentNum: Int, totalNum: Int) {
                groupState.text = "$currentNum/$totalNum 组"
            }

            override fun onActionInterval(actionInterval: Long) {
                if (lastProgressRunnable != null)
                    handler.removeCallbacks(lastProgressRunnable)
                lastProgressRunnable = ProgressRunnable(handler, actionInterval, circleProgressView, true)
                handler.post(lastProgressRunnable)
                actionIndicator.text = "休息"
                L.d("lae", "休息 ${actionInterval / 1000}")
            }

            override fun doStep(currentStep: Int, totalStep: Int, stepHoldDuration: Long) {
                // The fraction sets both feedback strengths. For currentStep 3 of 4, percent is
                // 0.75, the vibration amplitude is (255 * 0.75).toInt() = 191, both sound channels
                // play at 0.75, and the label shows 75%.
                val percent = currentStep.toFloat() / totalStep
                if (UserSetting.useVibrator) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(300, (255 * percent).toInt()))
                    } else {
                        // Devices below API 26 have no amplitude control, so they get a
                        // fixed-length buzz at default strength.
                        vibrator.vibrate(300)
                    }
                }
                if (UserSetting.useSound) {
                    soundPool.play(sounds[0], percent, percent, 0, 0, 1f)
                }
                if (lastProgressRunnable != null)
                    handler.removeCallbacks(lastProgressRunnable)
                // reverse = false makes the ring fill over the hold duration of this step.
                lastProgressRunnable = ProgressRunnable(handler, stepHoldDuration, circleProgressView, false)
                handler.post(lastProgressRunnable)
                actionIndicator.text = "收" + "(${(percent * 100).toInt()}%)"
                exerciseStepView.setStep(currentStep, totalStep)
                L.d("lae", "收 $currentStep $totalStep 持续 ${stepHoldDuration / 1000} 秒")
            }

            override fun doRelease(currentStep: Int, totalStep: Int, stepIntervalDuration: Long) {
                val percent = currentStep.toFloat() / totalStep
                if (UserSetting.useVibrator) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(100, (255 * percent).toInt()))
                    } else {
                        vibrator.vibrate(100)
                    }
                }
                if (UserSetting.useSound) {
                    soundPool.play(sounds[1], percent, percent, 0, 0, 1f)
                }
                // The step view is mirrored on release. For currentStep 3 of 4, it shows 4 - 3 =
                // 1.
                exerciseStepView.setStep(totalStep - currentStep, totalStep)

                actionIndicator.text = "放" + "(${(percent * 100).toInt()}%)"
                L.d("lae", "放 $currentStep $totalStep 持续 ${stepIntervalDuration / 1000} 秒")
            }

            override fun onPlanComplete(exercise: Exercise) {
                if (UserSetting.useVibrator) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The end cue is a 1000 ms buzz at the top amplitude of 255, and the sound
                        // plays at full volume in both channels.
                        vibrator.vibrate(VibrationEffect.createOneShot(1000, 255))
                    } else {
                        vibrator.vibrate(1000)
                    }
                }
                if (UserSetting.useSound) {
                    soundPool.play(sounds[2], 1f, 1f, 0, 0, 1f)
                }
                actionIndicator.text = "练习完成"
                L.d("lae", "全部完成")
                // This button shows only here and is hidden again by restart, so it appears once
                // the plan is complete.
                oneMoreTime.visibility = View.VISIBLE
            }

            override fun onActionComplete(action: Action, currentNum: Int, totalNum: Int) {
                actionState.text = "$currentNum/$totalNum 次"

                L.d("lae", "第 $currentNum 次完成 共$totalNum 次")
            }
        })
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Pending runnables are removed so none of them touch views after destruction. cancel
        // stops further manager callbacks, and the view's sound pool is released.
        if (lastTimeCountDoneRunnable != null)
            handler.removeCallbacks(lastTimeCountDoneRunnable)
        if (lastProgressRunnable != null) {
            handler.removeCallbacks(lastProgressRunnable)
        }
        ExerciseManager.cancel()
        soundPool.release()
    }

    /**
     * A nested class with no reference to the controller. It holds only the handler and ring it is
     * given.
     */
    class ProgressRunnable(
        val handler: Handler,
        val time: Long,
        val circleProgressView: CircleProgressView,
        var reverse: Boolean,
    ) :
        Runnable {
        /**
         * Elapsed time counts from construction. For time 2000 ms at 500 ms elapsed, percent is
         * 0.25, so the ring shows 0.75 when reversed and 0.25 otherwise.
         */
        val start = System.currentTimeMillis()
        override fun run() {
            val percent = (System.currentTimeMillis() - start).toFloat() / time
            if (reverse) {
                circleProgressView.setProgress(max((1 - percent), 0F))
            } else {
                circleProgressView.setProgress(percent)
            }
            // The runnable reposts itself with no delay, once per pass of the message loop, until
            // elapsed time exceeds the duration. A forward ring is not clamped, so its last frame
            // can be set just above 1.
            if (percent <= 1) {
                handler.post(this)
            }
        }

    }

    /**
     * An inner class, so that when the countdown finishes it can call the controller's private
     * start().
     */
    inner class TimeCountDoneRunnable(val handler: Handler, val time: Long, val textView: TextView) : Runnable {
        val start = System.currentTimeMillis()
        override fun run() {
            val passed = System.currentTimeMillis() - start
            if (passed < time) {
                val timeToWait = time - passed
                // Shows whole seconds rounded up. At 1200 ms passed of 5000, 3800 ms remain, so it
                // shows 3 + 1 = 4, and it still shows 1 during the last 999 ms.
                val timeToShow = (timeToWait / 1000) + 1
                textView.text = "准备\n " + timeToShow
                // The countdown polls every 100 ms rather than once per second, so the number
                // changes within 100 ms of each boundary.
                handler.postDelayed(this, 100)
            } else {
                start()
            }
        }

    }
}
