/*
 * Robolectric tests of the first-launch flow in SplashActivity. The flow shows a consent dialog
 * that cannot be cancelled, stores agreement under the same preference PrivacyHelper reads, and
 * opens MainActivity. Quitting finishes the splash without storing anything. The dialog's two
 * links open UserRuleActivity with type 0 or 1. A separate test covers UserRule's ad-permission
 * dialog: its timing check and which callback each button reaches.
 */
package top.torvivan.levatoraniexercise

import android.app.AlertDialog
import android.content.Context
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import top.torvivan.levatoraniexercise.privacy.UserRule
import top.torvivan.levatoraniexercise.privacy.UserRuleActivity

@RunWith(RobolectricTestRunner::class)
class FirstLaunchTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the same preference file and key that PrivacyHelper.initIfGranted checks before
     * starting anything.
     */
    private val agreed get() = app.getSharedPreferences("user_rule", Context.MODE_PRIVATE).getBoolean("agreed", false)

    private fun launch(): Pair<SplashActivity, AlertDialog?> {
        // Resetting first means a launch that shows no dialog returns null, instead of a dialog
        // left over from an earlier launch.
        ShadowAlertDialog.reset()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        return splash to ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun links(dialog: AlertDialog): Pair<TextView, List<ClickableSpan>> {
        val description = dialog.findViewById<TextView>(R.id.description)
        val text = description.text as Spanned
        // Sorting by start offset puts the agreement link first and the policy link second, so a
        // span's index matches the type extra it should send.
        return description to text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
    }

    @Test
    fun firstLaunchShowsConsentDialogThatCannotBeCancelled() {
        val (_, dialog) = launch()
        assertTrue(dialog!!.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        val (description, spans) = links(dialog)
        assertTrue(description.text.startsWith("欢迎使用《抬肛训练》！"))
        val text = description.text as Spanned
        assertEquals(listOf("《用户协议》", "《隐私政策》"), spans.map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() })
    }

    @Test
    fun agreeStoresConsentAndOpensHomeAndTheNextLaunchSkipsTheDialog() {
        val (splash, dialog) = launch()
        // Agree is the only path tested that writes the flag, dismisses the dialog and starts
        // MainActivity.
        dialog!!.findViewById<TextView>(R.id.agree).performClick()
        assertTrue(agreed)
        assertFalse(dialog.isShowing)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)

        // The stored flag outlives the first splash, so this second launch in the same test goes
        // straight to MainActivity.
        val (again, noDialog) = launch()
        assertNull(noDialog)
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun quitStoresNothingAndTheNextLaunchAsksAgain() {
        val (splash, dialog) = launch()
        dialog!!.findViewById<TextView>(R.id.quit).performClick()
        assertFalse(agreed)
        assertTrue(splash.isFinishing)
        // Nothing is started, so quitting leaves the app without reaching home.
        assertNull(shadowOf(splash).nextStartedActivity)

        assertTrue(launch().second!!.isShowing)
    }

    @Test
    fun eachLinkOpensItsDocument() {
        val (splash, dialog) = launch()
        val (description, spans) = links(dialog!!)
        val documents = listOf(R.string.user_agreement_title to R.string.user_agreement, R.string.privacy_policy_title to R.string.privacy_policy)
        spans.forEachIndexed { type, span ->
            span.onClick(description)
            val intent = shadowOf(splash).nextStartedActivity
            assertEquals(UserRuleActivity::class.java.name, intent.component!!.className)
            // The span's position in the text is the document type it requests.
            assertEquals(type, intent.getIntExtra("type", -1))
            // Building the document screen from the very intent the link produced checks the
            // receiving side too.
            val document = Robolectric.buildActivity(UserRuleActivity::class.java, intent).setup().get()
            assertEquals(app.getString(documents[type].first), document.findViewById<TextView>(R.id.title).text.toString())
            assertEquals(app.getString(documents[type].second), document.findViewById<TextView>(R.id.content).text.toString())
            document.findViewById<android.view.View>(R.id.back).performClick()
            assertTrue(document.isFinishing)
        }
    }

    @Test
    fun adPermissionDialogRecordsItsTimeAndHandsOnTheAnswer() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val calls = mutableListOf<Any>()
        val rule = UserRule(activity, object : UserRule.Callback {
            override fun agree() {}
            override fun requestPermission(permissions: MutableList<String>) { calls.add(permissions) }
            override fun continueWithPermission() { calls.add("continue") }
        })
        // No dialog has been shown yet, so a request is allowed.
        assertTrue(rule.canRequestAdPermissionNow())
        val lacked = mutableListOf("android.permission.READ_PHONE_STATE")
        rule.showRequestAdPermissionDialog(lacked)
        // Showing the dialog records its time, and that is enough to make an immediate second
        // request not allowed.
        assertFalse(rule.canRequestAdPermissionNow())
        ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(R.id.quit).performClick()
        rule.showRequestAdPermissionDialog(lacked)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(R.id.agree).performClick()
        // Quit reached continueWithPermission, and agree reached requestPermission with the same
        // list that was passed in.
        assertEquals(listOf("continue", lacked), calls)
    }
}
