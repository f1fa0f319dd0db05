package top.torvivan.levatoraniexercise

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller

/**
 * Base of the app's screens: inflates getViewId() and hands the view to initView.
 */
abstract class BaseController : Controller() {

    /**
     * The hosting activity. It is there from onCreateView until the controller leaves its router.
     */
    val context: Context
        get() = activity!!

    abstract fun getViewId(): Int

    abstract fun initView(view: View)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(getViewId(), container, false)
        initView(view)
        return view
    }
}
