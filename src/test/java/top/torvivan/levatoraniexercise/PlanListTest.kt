/*
 * Robolectric tests of ExerciseListController and the plan form it opens. The list has a preset
 * tab and a custom tab, each a RecyclerView page, and tapping an item selects that plan and closes
 * the list. The form is opened from the custom tab. Its text fields are turned into millisecond
 * durations when saved, and a field that does not parse shows a toast and keeps the form open.
 * Long-pressing a custom plan offers edit or delete, and back closes the form and then the list.
 */
package top.torvivan.levatoraniexercise

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bluelinelabs.conductor.Router
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlanListTest {
    private lateinit var main: MainActivity
    private val router: Router get() = MainActivity.publicRouter!!
    /**
     * The view of whatever controller is on top, which changes as the list and form are pushed and
     * popped.
     */
    private val top: View get() = router.backstack.last().controller.view!!

    /** Opens the plan list from the exercise page, on the given tab, and returns its recycler. */
    private fun openList(tab: Int): RecyclerView {
        main = launchHome()
        main.findViewById<View>(R.id.changeExercise).performClick()
        val vp = top.findViewById<ViewPager>(R.id.vp)
        vp.currentItem = tab
        waitUntil { true }
        // The recycler is taken from the adapter's own page list, not from the pager's children,
        // so it is found even if the pager has not added that page as a child.
        return (vp.adapter as ExerciseListController.Adapter).pages[tab].findViewById(R.id.recycler)
    }

    private fun RecyclerView.item(position: Int): View {
        // Waiting for the view holder covers binding that happens after layout.
        waitUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Fields are typed in seconds. The save test shows 0.5 becoming 500 ms, 1.5 becoming 1_500 ms
     * and 2 becoming 2_000 ms.
     */
    private fun fillGroup(group: View, releaseStep: String) {
        group.type(R.id.actionNum, "3")
        group.type(R.id.actionInterval, "1.5")
        group.type(R.id.holdStep, "2")
        group.type(R.id.holdStepDuration, "0.5")
        group.type(R.id.releaseStep, releaseStep)
        group.type(R.id.releaseStepInterval, "2")
    }

    @Test
    fun presetTabListsEveryPlanAndTappingOneSelectsItAndCloses() {
        val recycler = openList(0)
        // All 21 preset plans are listed, two per row.
        assertEquals(21, recycler.adapter!!.itemCount)
        assertEquals(2, (recycler.layoutManager as GridLayoutManager).spanCount)
        val item = recycler.item(3)
        assertEquals(ExerciseList.list[3].name, item.findViewById<TextView>(R.id.name).text.toString())
        assertEquals(ExerciseList.list[3].toInfo(), item.findViewById<TextView>(R.id.intro).text.toString())

        item.performClick()
        waitUntil { router.backstackSize == 1 }
        // The id saved is the tapped plan's own, which for position 3 is "3".
        assertEquals("3", UserSetting.userSelectExerciseId)
        waitUntil { main.findViewById<TextView>(R.id.currentExercise).text.toString() == ExerciseList.list[3].name }
        assertEquals(ExerciseList.list[3], AppUtils.currentSelectExercise())
    }

    @Test
    fun recreatedCreateFormStartsAgainFromOneGroup() {
        (openList(1).parent as View).findViewById<View>(R.id.createExercise).performClick()
        // The form keeps none of its groups across recreation and comes back with a single group.
        main.recreate()
        waitUntil { true }
        val group = top.findViewById<ViewGroup>(R.id.groupsHolder).getChildAt(0)
        assertEquals("组 1", group.findViewById<TextView>(R.id.groupName).text.toString())
        assertFalse(group.findViewById<View>(R.id.deleteGroup).isShown)
    }

    @Test
    fun createFormAddsAndDeletesGroupsAndSavesAValidPlan() {
        val recycler = openList(1)
        (recycler.parent as View).findViewById<View>(R.id.createExercise).performClick()
        val form = top
        val groups = form.findViewById<ViewGroup>(R.id.groupsHolder)
        val groupInterval = form.findViewById<View>(R.id.groupIntervalHolder)
        assertEquals(1, groups.childCount)
        // A lone group cannot be deleted, and the group interval is hidden while there is only one
        // group.
        assertFalse(groups.getChildAt(0).findViewById<View>(R.id.deleteGroup).isShown)
        assertFalse(groupInterval.isShown)

        form.findViewById<View>(R.id.addGroup).performClick()
        form.findViewById<View>(R.id.addGroup).performClick()
        assertEquals(3, groups.childCount)
        assertTrue(groupInterval.isShown)
        // Deleting the third group leaves two, and the remaining second group keeps its delete
        // control.
        groups.getChildAt(2).findViewById<View>(R.id.deleteGroup).performClick()
        assertEquals(2, groups.childCount)
        assertTrue(groups.getChildAt(1).findViewById<View>(R.id.deleteGroup).isShown)

        form.type(R.id.exerciseName, "晨练")
        form.type(R.id.groupInterval, "10")
        fillGroup(groups.getChildAt(0), "2")
        fillGroup(groups.getChildAt(1), "1")
        // With one release step there is no interval to enter, so the field and its tip hide. The
        // "2" typed into it is saved as -1.
        assertFalse(groups.getChildAt(1).findViewById<View>(R.id.releaseStepInterval).isShown)
        assertFalse(groups.getChildAt(1).findViewById<View>(R.id.releaseStepIntervalTip).isShown)
        // rightText is the save action.
        form.findViewById<View>(R.id.rightText).performClick()

        // Saving pops back to the list, and the custom tab then shows the new plan.
        waitUntil { router.backstackSize == 2 && recycler.adapter!!.itemCount == 1 }
        val saved = Db.Custom.findAll().single()
        assertEquals("晨练", saved.name)
        // The 10 s typed for the group interval is stored as 10_000 ms.
        assertEquals(10_000L, saved.groupInterval)
        assertEquals(
            listOf(
                ExerciseManager.Group(ExerciseManager.Action(2, 500, 2, 2_000), 3, 1_500),
                ExerciseManager.Group(ExerciseManager.Action(2, 500, 1, -1), 3, 1_500)
            ),
            saved.groups
        )
        assertEquals("晨练", recycler.item(0).findViewById<TextView>(R.id.name).text.toString())
    }

    @Test
    fun fieldThatDoesNotParseShowsItsToastTakesFocusAndSavesNothing() {
        val recycler = openList(1)
        (recycler.parent as View).findViewById<View>(R.id.createExercise).performClick()
        val form = top
        val group = form.findViewById<ViewGroup>(R.id.groupsHolder).getChildAt(0)
        fillGroup(group, "2")
        // An empty decimal field is rejected with the positive-decimal toast, and that field takes
        // focus.
        group.type(R.id.holdStepDuration, "")
        form.findViewById<View>(R.id.rightText).performClick()
        assertEquals("该项必须为正数（可为小数）", ShadowToast.getTextOfLatestToast())
        assertTrue(group.findViewById<View>(R.id.holdStepDuration).hasFocus())

        group.type(R.id.holdStepDuration, "1")
        // A non-numeric step count gets the integer toast instead.
        group.type(R.id.holdStep, "两")
        form.findViewById<View>(R.id.rightText).performClick()
        assertEquals("该项必须为正整数", ShadowToast.getTextOfLatestToast())
        assertTrue(group.findViewById<View>(R.id.holdStep).hasFocus())

        waitUntil { true }
        // Neither save went through, so the form is still on top of the list and home.
        assertEquals(3, router.backstackSize)
        assertTrue(Db.Custom.findAll().isEmpty())
    }

    @Test
    fun customPlanIsSelectedByTapAndEditedOrDeletedByLongPress() {
        val plan = ExerciseManager.Exercise("自订一", listOf(ExerciseManager.Group(ExerciseManager.Action(2, 1_000, 1, -1), 4, 2_000)), -1, "6c1f4a52-6a5e-4b7e-9d0b-3f1c2a9e8d71")
        Db.Custom.insertOrUpdate(plan)
        var recycler = openList(1)
        recycler.item(0).performClick()
        waitUntil { router.backstackSize == 1 }
        assertEquals(plan.id, UserSetting.userSelectExerciseId)
        assertEquals(plan, AppUtils.currentSelectExercise())

        recycler = openList(1)
        // A long press opens a dialog offering edit or delete.
        recycler.item(0).performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.edit).performClick()
        val form = top
        assertEquals("自订一", form.findViewById<EditText>(R.id.exerciseName).text.toString())
        // The form is filled from the stored plan; 4 is the group's action count.
        assertEquals("4", form.findViewById<EditText>(R.id.actionNum).text.toString())
        form.type(R.id.exerciseName, "自订二")
        form.findViewById<View>(R.id.rightText).performClick()
        waitUntil { router.backstackSize == 2 && Db.Custom.findAll().single().name == "自订二" }
        // Editing keeps the plan's id and rewrites the same record, changing only its name.
        assertEquals(plan.copy(name = "自订二"), Db.Custom.findById(plan.id))

        // Saving returned to the same list, so this recycler still shows the edited plan.
        recycler.item(0).performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.delete).performClick()
        waitUntil { recycler.adapter!!.itemCount == 0 }
        assertTrue(Db.Custom.findAll().isEmpty())
    }

    @Test
    fun backClosesTheListAndTheForm() {
        openList(0)
        top.findViewById<View>(R.id.back).performClick()
        // The list's back control pops it and leaves only home.
        assertEquals(1, router.backstackSize)

        val recycler = openList(1)
        (recycler.parent as View).findViewById<View>(R.id.createExercise).performClick()
        // The form's back control returns to the list, not to home.
        top.findViewById<View>(R.id.back).performClick()
        assertTrue(router.backstack.last().controller is ExerciseListController)
        (recycler.parent as View).findViewById<View>(R.id.createExercise).performClick()
        main.onBackPressed()
        // Two system backs close the form and then the list.
        main.onBackPressed()
        assertEquals(1, router.backstackSize)
    }
}
