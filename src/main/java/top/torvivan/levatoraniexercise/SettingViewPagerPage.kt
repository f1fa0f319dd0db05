/*
 * Builds the settings page. The three setting rows flip their switches, each switch writes its
 * state into UserSetting, and the switches are then given their stored values. The other rows open
 * the two rule screens or the help page, or copy the feedback address to the clipboard.
 */
package top.torvivan.levatoraniexercise

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import top.torvivan.levatoraniexercise.privacy.UserRuleActivity
import android.view.View

class SettingViewPagerPage(context: Context) : ViewPagerPage(context) {
  override val layoutId: Int
    get() = R.layout.page_setting

  override fun onViewCreated(view: View) {
    // Tapping anywhere on the row flips its switch. The new state is saved only through that
    // switch's checked-change listener below, and the same holds for the other two rows.
    view.findViewById<RelativeLayout>(R.id.keepScreenOnViewHolder).let {
      it.setOnClickListener {
        view.findViewById<SwitchCompat>(R.id.keepScreenOnView).let {
          it.isChecked = !it.isChecked
        }
      }
    }
    view.findViewById<RelativeLayout>(R.id.useVibratorViewHolder).let {
      it.setOnClickListener {
        view.findViewById<SwitchCompat>(R.id.useVibratorView).let {
          it.isChecked = !it.isChecked
        }
      }
    }
    view.findViewById<RelativeLayout>(R.id.useSoundViewHolder).let {
      it.setOnClickListener {
        view.findViewById<SwitchCompat>(R.id.useSoundView).let {
          it.isChecked = !it.isChecked
        }
      }
    }

    // These listeners are attached before the stored values are applied below. A stored true
    // therefore fires its listener once and writes the same value back, so the saved state does
    // not change.
    view.findViewById<SwitchCompat>(R.id.keepScreenOnView).let {
      it.setOnCheckedChangeListener { _, isChecked ->
        UserSetting.keepScreenOn = isChecked
      }
    }
    view.findViewById<SwitchCompat>(R.id.useVibratorView).let {
      it.setOnCheckedChangeListener { _, isChecked ->
        UserSetting.useVibrator = isChecked
      }
    }
    view.findViewById<SwitchCompat>(R.id.useSoundView).let {
      it.setOnCheckedChangeListener { _, isChecked ->
        UserSetting.useSound = isChecked
      }
    }
    // A switch whose stored value matches its current state fires no listener, so nothing is
    // written for it.
    view.findViewById<SwitchCompat>(R.id.keepScreenOnView).let {
      it.isChecked = UserSetting.keepScreenOn
    }
    view.findViewById<SwitchCompat>(R.id.useVibratorView).let {
      it.isChecked = UserSetting.useVibrator
    }
    view.findViewById<SwitchCompat>(R.id.useSoundView).let {
      it.isChecked = UserSetting.useSound
    }

    view.findViewById<TextView>(R.id.userAgreement).setOnClickListener {
      val intent = Intent(context, UserRuleActivity::class.java).apply {
        // The two rule rows differ only in this "type" extra, which is 0 here and 1 for the
        // privacy policy row.
        putExtra("type", 0)
      }
      context.startActivity(intent)
    }
    view.findViewById<TextView>(R.id.privacyPolicy).setOnClickListener {
      val intent = Intent(context, UserRuleActivity::class.java).apply {
        putExtra("type", 1)
      }
      context.startActivity(intent)
    }
    view.findViewById<TextView>(R.id.help).setOnClickListener {
      // WebViewActivity.create puts the URL into the intent that WebViewActivity loads.
      context.startActivity(WebViewActivity.create(context, "http://app.example/help/help.html"))
    }
    view.findViewById<TextView>(R.id.feedback).setOnClickListener {
      // Copies the feedback address as plain text to the system clipboard, then shows a long toast
      // that gives the address and says it was copied.
      val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      val clip = ClipData.newPlainText("email", "support@mail.example")
      clipboard.setPrimaryClip(clip)
      Toast.makeText(context, "请发送邮件至此邮箱：support@mail.example（已复制到剪切板）", Toast.LENGTH_LONG).show()
    }
  }
}
