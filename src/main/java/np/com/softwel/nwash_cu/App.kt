/*
 * Application that stores itself at startup so any code can reach the application context
 * statically; every accessor returns that same context.
 */
package np.com.softwel.nwash_cu

import android.app.Application
import android.content.Context
import app.util.AppLicense

class App : Application() {

    val context: Context
        get() = this

    override fun onCreate() {
        super.onCreate()
        // Activities and services are created after this runs; reading instance before it throws.
        instance = this
    }

    companion object {
        lateinit var instance: App

        // No licence can be obtained in this build, so the app always runs unlicensed.
        val licenseType: AppLicense = AppLicense.EVALUATION

        /**
         * The JvmNames keep the getters apart: AppContext and appContext would both compile to
         * getAppContext, and context to getContext, clashing with the functions below.
         */
        @get:JvmName("appContextValue")
        val AppContext: Context
            get() = instance.applicationContext

        @get:JvmName("contextValue")
        val context: Context
            get() = instance.applicationContext

        @get:JvmName("appContextProperty")
        val appContext: Context
            get() = instance.applicationContext

        fun context(): Context = instance.applicationContext

        fun appContext(): Context = instance.applicationContext

        fun getContext(): Context = instance.applicationContext

        fun getAppContext(): Context = instance.applicationContext
    }
}
