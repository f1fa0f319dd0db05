/*
 * Keeps user preferences in one private SharedPreferences file. init must run before any property
 * is used, or the lateinit sp throws. The getters read the preferences on every access and keep no
 * cached copy. The setters save with apply(). Changing the selected exercise also posts an
 * EventBus event.
 */
package top.torvivan.levatoraniexercise

import android.content.Context
import android.content.SharedPreferences
import org.greenrobot.eventbus.EventBus

object UserSetting {
  private const val FILE_NAME = "user_setting"
  private const val KEY_KEEP_SCREEN_ON = "key_keep_screen_on"
  private const val KEY_USE_VIBRATOR = "key_use_vibrator"
  private const val KEY_USE_SOUND = "key_use_sound"
  private const val KEY_USER_SELECT_EXERCISE_ID = "key_user_select_exercise_id"

  /**
   * Assigned only by init. Reading or writing any property before init throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var sp: SharedPreferences

  fun init(context: Context) {
    sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
  }

  /**
   * This flag and the two below read false until a value has been stored.
   */
  var keepScreenOn: Boolean
    get() {
      return sp.getBoolean(KEY_KEEP_SCREEN_ON, false)
    }
    set(value) {
      sp.edit().putBoolean(KEY_KEEP_SCREEN_ON, value).apply()
    }

  var useVibrator: Boolean
    get() {
      return sp.getBoolean(KEY_USE_VIBRATOR, false)
    }
    set(value) {
      sp.edit().putBoolean(KEY_USE_VIBRATOR, value).apply()
    }

  var useSound: Boolean
    get() {
      return sp.getBoolean(KEY_USE_SOUND, false)
    }
    set(value) {
      sp.edit().putBoolean(KEY_USE_SOUND, value).apply()
    }

  var userSelectExerciseId: String
    get() {
      // Returns ExerciseList.default.id when no value is stored. The !! turns a null result into
      // an exception.
      return sp.getString(KEY_USER_SELECT_EXERCISE_ID, ExerciseList.default.id)!!
    }
    set(value) {
      sp.edit().putString(KEY_USER_SELECT_EXERCISE_ID, value).apply()
      // The event is posted after apply() has updated the in-memory preferences, so a subscriber
      // that reads this property gets the new value.
      EventBus.getDefault().post(UserSelectExerciseChangeEvent())
    }

  /**
   * Carries no data, so receivers must read userSelectExerciseId themselves.
   */
  class UserSelectExerciseChangeEvent() {}
}
