/*
 * Robolectric tests of MainActivity's home screen. It has two tabs kept in sync with a ViewPager,
 * and pages that fill themselves when first shown. The exercise page follows the stored selection
 * and opens the run and the plan list. The settings page holds stored switches and rows that open
 * the documents, help and feedback. The last test draws ShadowRelativeLayout into bitmaps and
 * checks which corner pixels each radius attribute leaves unpainted.
 */
package top.torvivan.levatoraniexercise

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.torvivan.levatoraniexercise.privacy.UserRuleActivity
import top.torvivan.levatoraniexercise.view.LooseTabLayoutView
import top.torvivan.levatoraniexercise.view.ShadowRelativeLayout

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private fun MainActivity.settingsPage(): ViewGroup {
        // Clicking the second tab is what makes the settings page build its content, so the wait
        // polls for one of its views.
        findViewById<LooseTabLayoutView>(R.id.looseTab).getChildAt(1).performClick()
        waitUntil { findViewById<View>(R.id.keepScreenOnView) != null }
        // The settings page is taken as the pager's second child, which relies on the pager
        // keeping its pages in tab order.
        return findViewById<ViewPager>(R.id.vp).getChildAt(1) as ViewGroup
    }

    @Test
    fun tabsSwitchPagesAndBackReturnsToTheExerciseTabThenLeaves() {
        val main = launchHome()
        val tabs = main.findViewById<LooseTabLayoutView>(R.id.looseTab)
        val vp = main.findViewById<ViewPager>(R.id.vp)
        assertEquals(listOf("练习", "设置"), (0..1).map { tabs.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() })
        assertTrue(tabs.getChildAt(0).isSelected)
        // A page fills itself only once it is shown.
        assertEquals(0, (vp.getChildAt(1) as ViewGroup).childCount)

        main.settingsPage()
        assertEquals(1, vp.currentItem)
        assertTrue(tabs.getChildAt(1).isSelected && !tabs.getChildAt(0).isSelected)

        // Moving the pager directly also moves the tab selection, so the sync runs both ways.
        vp.currentItem = 0
        assertTrue(tabs.getChildAt(0).isSelected)
        vp.currentItem = 1
        // The first back only returns to the exercise tab. The second back, already on that tab,
        // finishes the activity.
        main.onBackPressed()
        assertEquals(0, vp.currentItem)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun exercisePageShowsTheSelectedPlanAndOpensTheRunAndTheList() {
        val main = launchHome()
        val name = main.findViewById<TextView>(R.id.currentExercise)
        waitUntil { name.text.toString() == ExerciseList.default.name }
        assertEquals(ExerciseList.default.toInfo(), main.findViewById<TextView>(R.id.currentExerciseInfo).text.toString())

        val other = ExerciseList.findById("13")!!
        // Changing only the stored setting updates the page, without any click.
        UserSetting.userSelectExerciseId = other.id
        waitUntil { name.text.toString() == other.name }
        assertEquals(other.toInfo(), main.findViewById<TextView>(R.id.currentExerciseInfo).text.toString())

        val router = MainActivity.publicRouter!!
        main.findViewById<View>(R.id.startExercise).performClick()
        assertTrue(router.backstack.last().controller is ExerciseController)
        // The run is popped first so the list opens straight over the home controller.
        router.popCurrentController()
        main.findViewById<View>(R.id.changeExercise).performClick()
        assertTrue(router.backstack.last().controller is ExerciseListController)
    }

    @Test
    fun settingsSwitchesShowFlipAndKeepTheStoredValues() {
        // Sound is switched on before launch so the test shows the switches read stored values and
        // not fixed defaults; the other two are still off.
        UserSetting.useSound = true
        val page = launchHome().settingsPage()
        val switches = listOf(R.id.keepScreenOnView, R.id.useVibratorView, R.id.useSoundView).map { page.findViewById<SwitchCompat>(it) }
        assertEquals(listOf(false, false, true), switches.map { it.isChecked })

        // Clicking a row holder flips its switch and writes the new value.
        listOf(R.id.keepScreenOnViewHolder, R.id.useVibratorViewHolder, R.id.useSoundViewHolder).forEach { page.findViewById<View>(it).performClick() }
        assertEquals(listOf(true, true, false), listOf(UserSetting.keepScreenOn, UserSetting.useVibrator, UserSetting.useSound))

        // A fresh home screen shows the flipped values, so they were stored and not only held in
        // the views.
        val again = launchHome().settingsPage()
        assertEquals(listOf(true, true, false), listOf(R.id.keepScreenOnView, R.id.useVibratorView, R.id.useSoundView).map { again.findViewById<SwitchCompat>(it).isChecked })
    }

    @Test
    fun settingsRowsOpenDocumentsHelpAndFeedback() {
        val main = launchHome()
        val page = main.settingsPage()
        // The row's position is the document type it sends, agreement 0 and policy 1.
        listOf(R.id.userAgreement, R.id.privacyPolicy).forEachIndexed { type, row ->
            page.findViewById<View>(row).performClick()
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(UserRuleActivity::class.java.name, intent.component!!.className)
            assertEquals(type, intent.getIntExtra("type", -1))
        }

        page.findViewById<View>(R.id.help).performClick()
        // The help row's intent is replayed into WebViewActivity to check the page its web view
        // loads.
        val help = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("http://app.example/help/help.html", shadowOf(help.findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        // Feedback puts the contact address on the clipboard and repeats it in a toast.
        page.findViewById<View>(R.id.feedback).performClick()
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("support@mail.example", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(ShadowToast.getTextOfLatestToast().contains("support@mail.example"))
    }

    @Test
    fun recreatingTheScreenKeepsTwoTabs() {
        launchHome().recreate()
        waitUntil { true }
        val home = MainActivity.publicRouter!!.backstack.last().controller.view!!
        // After recreation there are still exactly two pages and two tab views, not a second set
        // added onto the first.
        assertEquals(2, home.findViewById<ViewPager>(R.id.vp).adapter!!.count)
        assertEquals(2, home.findViewById<LooseTabLayoutView>(R.id.looseTab).childCount)
    }

    /** A laid-out 100 px square ShadowRelativeLayout in [color]; [attrs] are further srl_ attributes. */
    private fun shape(color: String, vararg attrs: Pair<Int, String>): ShadowRelativeLayout {
        val set = Robolectric.buildAttributeSet().addAttribute(R.attr.srl_bgColor, color)
        attrs.forEach { set.addAttribute(it.first, it.second) }
        // Laying the view out gives it its 100 px size; without it there is nothing to draw, as
        // the last check shows.
        return ShadowRelativeLayout(RuntimeEnvironment.getApplication(), set.build()).apply { layout(0, 0, 100, 100) }
    }

    /** The four corner pixels, clockwise from top left, as whether each is painted. */
    private fun ShadowRelativeLayout.corners(): List<Boolean> {
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        // A pixel counts as painted when its alpha is not zero, so a rounded corner shows as
        // false.
        return listOf(0 to 0, 99 to 0, 99 to 99, 0 to 99).map { Color.alpha(bitmap.getPixel(it.first, it.second)) != 0 }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun shadowedShapesDrawTheirOwnCorners() {
        // srl_bottomRadius clears only the bottom-right pixel; srl_leftRadius in the next check
        // clears only the bottom-left one.
        assertEquals(listOf(true, true, false, true), shape("#ff0000", R.attr.srl_bottomRadius to "40px").corners())
        assertEquals(listOf(true, true, true, false), shape("#ff0000", R.attr.srl_leftRadius to "40px").corners())
        // Equal in all but radius, the second view does not take the first one's picture.
        assertEquals(listOf(true, true, true, true), shape("#00ff00").corners())
        // srl_radius rounds all four corners.
        assertEquals(listOf(false, false, false, false), shape("#00ff00", R.attr.srl_radius to "40px").corners())

        val swapped = shape("#0000ff")
        assertEquals(listOf(true, true, true, true), swapped.corners())
        // Replacing the background with ovals clears every corner, so the new drawables replace
        // the default rectangle.
        swapped.setBgShapeDrawable(ShapeDrawable(OvalShape()), ShapeDrawable(OvalShape()))
        assertEquals(listOf(false, false, false, false), swapped.corners())

        // Before layout the view has no size and draws nothing.
        val empty = ShadowRelativeLayout(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build())
        // This passes as long as drawing a view of zero size does not throw.
        empty.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }
}
