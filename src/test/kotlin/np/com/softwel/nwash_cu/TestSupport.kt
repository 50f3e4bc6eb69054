package np.com.softwel.nwash_cu

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.migration.Project
import com.google.android.material.navigation.NavigationView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** Starts the program as its launcher does, and drives it as a user would. */
object Main {
    /** Nothing listens there: base-map tiles fail at once. */
    const val TILE_SERVER = "http://127.0.0.1:9"

    /** MapsActivity from the launcher intent, opening (or creating) [project]; with none, the start-up chooser shows. */
    fun start(project: String? = "Test"): MapsActivity {
        // The program's state outlives a test's application: each test begins with no project open
        Project::class.java.getDeclaredField("currentProject").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps the folders of the first test that asked; each test has its own
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        val app = RuntimeEnvironment.getApplication()
        // Base-map tiles come from this machine, never from the public tile servers
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_tile_server", TILE_SERVER).commit()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        if (project != null) intent.putExtra("projectName", project)
        screen = Robolectric.buildActivity(MapsActivity::class.java, intent).setup()
        val activity = screen.get()
        idle()
        return activity
    }

    /** The screen last started, to be re-created as a turn of the phone does. */
    lateinit var screen: ActivityController<MapsActivity>

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds (background tasks post back to it), or fails after [seconds]. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Picks a drawer item. */
    fun nav(activity: MapsActivity, itemId: Int) {
        activity.findViewById<NavigationView>(R.id.navView)!!.menu.performIdentifierAction(itemId, 0)
        idle()
    }

    /** The panel shown in the sidebar. */
    fun panel(activity: MapsActivity): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.sidebarContainer)

    /** The first view of type [T] under [root]. */
    inline fun <reified T : View> find(root: View): T = all(root).filterIsInstance<T>().first()

    fun all(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else emptyList()

    fun click(root: View, id: Int) {
        root.findViewById<View>(id)!!.performClick()
        idle()
    }
}
