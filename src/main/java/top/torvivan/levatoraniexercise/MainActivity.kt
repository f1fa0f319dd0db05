/*
 * A single activity that attaches a Conductor router to its container. It sets HomeController as
 * the root unless a root was restored from saved state. The router is also exposed through a
 * companion field so that pages, which are not controllers, can push screens. Back presses go to
 * the router first.
 */
package top.torvivan.levatoraniexercise

import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction

class MainActivity : AppCompatActivity() {
    private lateinit var router: Router
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val container = findViewById<ViewGroup>(R.id.controller_container)
        router = Conductor.attachRouter(this, container, savedInstanceState)
        publicRouter = router
        if (!router.hasRootController()) {
            router.setRoot(RouterTransaction.with(HomeController()))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared so that the companion field does not keep the router of a destroyed activity.
        publicRouter = null
    }

    override fun onBackPressed() {
        if (router.handleBack()) {
            return
        }
        super.onBackPressed()
    }

    companion object {
        var publicRouter: Router? = null
    }
}
