/*
 * Shows a consent dialog whose text links to two agreement screens, stores the user's consent, and
 * reports the outcome to the host through Callback. It also shows a permission prompt that is
 * limited to one showing every 48 hours. Both dialogs are stored in mAlertDialog, and each show
 * method first dismisses the current dialog, so only one is open at a time. The consent flag and
 * the prompt timestamp are kept in the private "user_rule" preferences file. The host checks
 * needShow() before show() and calls onDestroy() when its activity is destroyed.
 */
package top.torvivan.levatoraniexercise.privacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import top.torvivan.levatoraniexercise.AppUtils;
import top.torvivan.levatoraniexercise.R;

public class UserRule {
    /**
     * Holds the dialog shown last; both show methods replace it and dismiss() closes it.
     */
    AlertDialog mAlertDialog;
    Activity mActivity;
    private static final String userAgreementTitle = "《用户协议》";
    private static final String privacyPolicyTitle = "《隐私政策》";
    private static final String andText = "和";
    private static final String
            welcomeText = "欢迎使用《" + AppUtils.INSTANCE.getAppName() + "》！\n\n" +
            "为了保护您的隐私和使用安全，请您务必仔细阅读我们的";
    private static final String
            rulesText = "。\n\n" +
            "1.我们会遵循隐私政策收集、使用信息，但不会因您同意了隐私政策而进行强制捆绑式收集信息; \n" +
            "2.相关权限均不会默认开启，只有经过您明示授权后才会在实现功能或服务时使用。\n\n"+
            " 请您在确认充分理解并同意后使用此应用。感谢！";
    SharedPreferences mSharedPreferences;
    Callback mCallback;

    public UserRule(Activity activity, Callback callback) {
        mActivity = activity;
        mSharedPreferences = activity.getSharedPreferences("user_rule", Context.MODE_PRIVATE);
        mCallback = callback;
    }

    public boolean needShow() {
        // A missing key reads as false, so the dialog is needed until the agree button has been
        // pressed once.
        return !mSharedPreferences.getBoolean("agreed", false);
    }

    public void show() {
        // Closes any open dialog first so that repeated calls do not stack dialogs.
        dismiss();
        View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_user_rule_dialog, null);
        TextView description = view.findViewById(R.id.description);
        // The link ranges below come from indexOf on this string, so each title link covers the
        // first place that title appears.
        String text = welcomeText + userAgreementTitle + andText + privacyPolicyTitle+ rulesText;
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(mActivity, UserRuleActivity.class);
                // The user agreement link passes type 0 and the privacy policy link passes type 1,
                // both to the same activity.
                intent.putExtra("type", 0);
                mActivity.startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Link colour without the default underline.
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        }, text.indexOf(userAgreementTitle), text.indexOf(userAgreementTitle) + userAgreementTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(mActivity, UserRuleActivity.class);
                intent.putExtra("type", 1);
                mActivity.startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        }, text.indexOf(privacyPolicyTitle), text.indexOf(privacyPolicyTitle) + privacyPolicyTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        description.setText(builder);
        // Without LinkMovementMethod the ClickableSpans would never receive clicks.
        description.setMovementMethod(LinkMovementMethod.getInstance());
        view.findViewById(R.id.quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Quitting stores nothing, so needShow() stays true on the next launch.
                mActivity.finish();
            }
        });
        view.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The flag is written before the callback runs, so the callback already sees
                // needShow() as false.
                mSharedPreferences.edit().putBoolean("agreed", true).apply();
                mCallback.agree();
            }
        });
        mAlertDialog = new AlertDialog.Builder(mActivity).
                setView(view).
                setCancelable(false).
                show();
    }

    public void onDestroy() {
        // Dismisses the dialog so that it does not outlive its activity.
        dismiss();
    }

    private void dismiss() {
        if (mAlertDialog != null) {
            try {
                mAlertDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 两天提示一次
    public boolean canRequestAdPermissionNow() {
        long cur = System.currentTimeMillis();
        long old = mSharedPreferences.getLong("last_show_ad_dialog_time", 0);
        // 1000*3600*48L is 172,800,000 ms, which is 48 hours; with the default of 0, the first
        // call returns true.
        return cur - old > 1000*3600*48L;
    }

    public void showRequestAdPermissionDialog(List<String> lackedPermission) {
        dismiss();
        // The time is saved when the dialog is shown, not when it is answered, so either choice
        // waits 48 hours before the next prompt.
        mSharedPreferences.edit().putLong("last_show_ad_dialog_time", System.currentTimeMillis()).apply();

        View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_ad_permission_dialog, null);
        view.findViewById(R.id.quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Declining skips the request and lets the host continue with the permissions it
                // already has.
                mCallback.continueWithPermission();
            }
        });
        view.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Hands the same list given to this method back to the host so it can make the
                // request.
                mCallback.requestPermission(lackedPermission);
            }
        });
        mAlertDialog = new AlertDialog.Builder(mActivity).
                setView(view).
                setCancelable(false).
                show();
    }

    /**
     * agree() runs after consent is stored, requestPermission() receives the missing permissions,
     * and continueWithPermission() runs when the user declines.
     */
    public interface Callback {
        void agree();
        void requestPermission(List<String> permissions);
        void continueWithPermission();
    }
}
