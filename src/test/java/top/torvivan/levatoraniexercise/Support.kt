package top.torvivan.levatoraniexercise

import android.content.Context
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Runs the main looper until [done] holds, letting ThreadPool's workers post back. Fails after
 * about five seconds.
 */
fun waitUntil(done: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(5)
    }
    throw AssertionError("timed out")
}

/**
 * Launches the app from its splash after consent was given, and returns the home screen it
 * opens.
 */
fun launchHome(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    app.getSharedPreferences("user_rule", Context.MODE_PRIVATE).edit().putBoolean("agreed", true).commit()
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return main
}

/**
 * Runs the main looper a few tasks at a time, with a short real pause and 5 ms more on the clock
 * each round: the guided run's countdown and progress loops go by real time, its steps by its
 * worker's real sleeps. Fails after twenty seconds.
 */
fun pumpUntil(done: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.nanoTime() + 20_000_000_000
    while (System.nanoTime() < end) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(5))
        repeat(20) {
            if (done()) return
            if (!looper.isIdle) looper.runOneTask()
        }
        Thread.sleep(1)
    }
    throw AssertionError("timed out")
}
