/*
 * Shows one of two documents, picked by the launching intent's integer "type" extra, with a back
 * control that closes the screen.
 */
package top.torvivan.levatoraniexercise.privacy;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import top.torvivan.levatoraniexercise.R;

/**
 * Shows the user agreement ("type" 0) or the privacy policy ("type" 1) under its title.
 */
public class UserRuleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_rule);
        // Only 0 selects the agreement, and 0 is also what a missing extra gives; 1 or any other
        // value shows the privacy policy.
        boolean agreement = getIntent().getIntExtra("type", 0) == 0;
        ((TextView) findViewById(R.id.title)).setText(agreement ? R.string.user_agreement_title : R.string.privacy_policy_title);
        ((TextView) findViewById(R.id.content)).setText(agreement ? R.string.user_agreement : R.string.privacy_policy);
        findViewById(R.id.back).setOnClickListener(v -> finish());
    }
}
