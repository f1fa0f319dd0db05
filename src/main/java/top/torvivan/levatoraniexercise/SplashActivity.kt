/*
 * Shows a launch screen that first asks UserRule whether its rule must be shown, then opens
 * MainActivity either right away or after the user agrees.
 */
package top.torvivan.levatoraniexercise

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import top.torvivan.levatoraniexercise.privacy.UserRule

class SplashActivity : AppCompatActivity() {
    lateinit var userRule: UserRule
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        userRule = UserRule(this, object : UserRule.Callback{
            override fun agree() {
                // Agreeing is the path here that moves on from the splash screen to MainActivity.
                init()
            }

            override fun continueWithPermission() {}

            override fun requestPermission(lackedPermission: MutableList<String>) {}
        })
        if (userRule.needShow()) {
            userRule.show()
        } else {
            init()
        }
    }

    private fun init() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the splash from the back stack, so pressing Back in MainActivity does
        // not return here.
        finish()
    }


}
