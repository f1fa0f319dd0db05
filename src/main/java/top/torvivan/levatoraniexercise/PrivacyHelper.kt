package top.torvivan.levatoraniexercise

import android.content.Context
import top.torvivan.levatoraniexercise.utils.L

/**
 * Starts what needs the user's consent. The third-party ad and analytics services that start
 * here are not part of this build: their start-up is a plain stand-in that only logs.
 */
object PrivacyHelper {

    /**
     * Reads the consent that UserRule stores, and starts nothing without it.
     */
    fun initIfGranted(context: Context) {
        if (context.getSharedPreferences("user_rule", Context.MODE_PRIVATE).getBoolean("agreed", false)) {
            L.d("PrivacyHelper", "consent given: third-party services start (stand-in)")
        }
    }
}
