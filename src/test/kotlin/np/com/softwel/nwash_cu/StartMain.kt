/*
 * Brings up MapsActivity through `Main.start`, with the project named by the "project" system
 * property or "Demo" if it is not set. It then prints the visible view tree, lists the visible
 * drawer items, and draws the decor view into an ARGB bitmap that is written out as a PNG. Native
 * graphics mode makes the drawing produce real pixels, and the qualifiers give a 720 × 450 dp
 * landscape screen.
 */
package np.com.softwel.nwash_cu

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the program in its host: MapsActivity from the launcher intent, with a project; prints the
 * screen and saves it as target/screen.png. Run: mvn -B -ntp test -Dtest=StartMain
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h450dp-land")
class StartMain {
    @Test
    fun start() {
        val activity = Main.start(System.getProperty("project", "Demo"))
        val root = activity.window.decorView
        print(root, "")
        println("Drawer:")
        val menu = activity.findViewById<NavigationView>(R.id.navView)!!.menu
        for (i in 0 until menu.size()) if (menu.getItem(i).isVisible) println("  " + menu.getItem(i).title)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/screen.png")
    }

    private fun print(view: View, indent: String) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        // A view with neither an id nor text is not printed, but its children are still walked,
        // two spaces deeper.
        if (id.isNotEmpty() || text.isNotEmpty()) println("$indent${view.javaClass.simpleName} $id$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
