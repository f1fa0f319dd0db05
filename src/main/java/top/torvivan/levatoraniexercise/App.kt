/*
 * Application subclass that publishes itself through a static field, then sets up the database,
 * user settings, thread pool and privacy-gated initialization.
 */
package top.torvivan.levatoraniexercise

import android.app.Application

import top.torvivan.levatoraniexercise.utils.ThreadPool

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this

        Db.init(this)
        UserSetting.init(this)

        ThreadPool.init()

        PrivacyHelper.initIfGranted(this)
    }

    companion object {
        lateinit var app: Application
    }
}
