/*
 * Drives MapsActivity through its project panel, start-up chooser, attribute form and file-manager
 * ACTION_VIEW intents under Robolectric, then checks the outcome by reading the project SQLite
 * files directly. The helpers at the end build fixtures on disk: projects with layers and
 * features, templates moved into the templates folder, legacy .renrerel files, and zip archives in
 * a cache Download folder. The UI helpers always act on ShadowDialog.getLatestDialog, so each one
 * must run right after the action that shows the dialog it means. After each action they call
 * Main.idle so queued work finishes before the next step. The static current project is cleared
 * before every test, so tests share only what they put on disk.
 */
package np.com.softwel.nwash_cu

import android.app.Dialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TableRow
import android.widget.TextView
import app.dialog.OpenProjectDialog
import app.gnss.recording.ProjectAttributeFragment
import app.migration.AttributeDataType
import app.migration.Project
import app.migration.ProjectAttribute
import app.migration.ProjectDatabase
import app.util.AppDirectories
import app.util.CrashHandler
import app.util.mapSession
import np.com.softwel.nwash_cu.exports.kml.KmzExportService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The Robolectric runner gives the views, dialogs, toasts and SQLite used below a working Android
 * framework on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    /**
     * This is a getter, not a stored value, so every use asks AppDirectories again instead of
     * keeping a path captured when the test class was built.
     */
    private val projects get() = AppDirectories.projectsDirectory

    // The program starts in a new process, where no project is open yet.
    @Before
    fun noProjectOpen() {
        // The receiver is null, so this writes a static field through reflection and clears
        // whatever project an earlier test left open in the same JVM. Without it, a test could
        // start with a project already current. The second test also calls this halfway through to
        // stand in for a restart.
        Project::class.java.getDeclaredField("currentProject").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Switching projects from the panel must make Beta current, put its feature on the map and
     * update the name CrashHandler reports.
     */
    @Test
    fun j02OpenAnotherProjectFromThePanelAndTheMapShowsIt() {
        val activity = Main.start("Alpha")
        // project returns the feature's uuid, and the wait below looks for a map marker whose tag
        // contains that uuid.
        val well = project("Beta", feature = "Well 1")
        Main.nav(activity, R.id.nav_projects)
        val list = Main.panel(activity)!!.requireView().findViewById<ListView>(R.id.lvProjects)!!
        // Position 1 is the second row; with Alpha and Beta listed, the assertions expect it to be
        // Beta.
        list.performItemClick(list.getChildAt(1), 1, 1)
        Main.idle()

        assertEquals("Beta", Project.current()!!.name)
        Main.waitFor { mapSession!!.markers.any { well in it.tag } }
        assertEquals("Beta", CrashHandler.lastProjectName())
    }

    /**
     * The start-up chooser's Open Other list opens a project. On the next start the chooser offers
     * the project opened last through the positive button of an AlertDialog.
     */
    @Test
    fun j02OpenFromTheStartDialogOrOpenThePreviousOne() {
        // No activity has run yet, so the projects folder is made here before the two project
        // files are written.
        projects.mkdirs()
        project("Alpha")
        project("Beta")
        var activity = startWithout()
        val start = ShadowDialog.getLatestDialog()
        start.findViewById<Button>(R.id.btnOpenOther)!!.performClick()
        Main.idle()
        // The project list dialog is the fragment added last, so it is taken from the end of the
        // fragment list.
        val list = (activity.supportFragmentManager.fragments.last() as OpenProjectDialog).lstProjects
        list.performItemClick(list.getChildAt(1), 1, 1)
        Main.idle()
        assertEquals("Beta", Project.current()!!.name)
        // Opening a project must close the start dialog and keep the activity running rather than
        // finishing it.
        assertFalse(start.isShowing)
        assertFalse(activity.isFinishing)

        // The next start offers the project opened last
        noProjectOpen()
        activity = startWithout()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnOpenOther)!!.performClick()
        Main.idle()
        // In this second start, Open Other shows an AlertDialog whose positive button names the
        // previous project instead of the list.
        val previous = (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Open previous project (Beta)", previous.text.toString())
        previous.performClick()
        Main.idle()
        assertEquals("Beta", Project.current()!!.name)
        assertFalse(activity.isFinishing)
    }

    /**
     * A template's attribute definitions carry into a new project, and the values entered in the
     * form are saved with the template's name recorded in project_info.
     */
    @Test
    fun j03NewProjectFromATemplateThenItsAttributeFormIsSaved() {
        // Under the evaluation licence templates live in the shared ConditionUpdate/Templates
        template("Water", ProjectAttribute("Surveyor", "", AttributeDataType.TEXT, "", true),
            ProjectAttribute("Source", "", AttributeDataType.OPTIONS, "Spring||Well", false))
        val activity = startWithout()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnOpenOther)!!.performClick()
        Main.idle()
        // On this path the negative button leads to the new-project dialog, whose name field and
        // template spinner are filled next.
        press(DialogInterface.BUTTON_NEGATIVE)
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        Main.find<EditText>(root).setText("Village")
        // Position 1 picks the only template; newProject below treats position 0 as "no template".
        Main.find<Spinner>(root).setSelection(1)
        press(DialogInterface.BUTTON_POSITIVE)

        val form = Main.panel(activity) as ProjectAttributeFragment
        Main.idle()
        // The empty Source is listed first as it is, so laying the form out changes nothing
        assertFalse(form.modified)
        // Surveyor is the only text field, because Source, an OPTIONS attribute, is shown as a
        // spinner.
        edits(form).single().setText("Ram")
        // The spinner lists the empty value, then Spring, then Well, so position 2 selects Well,
        // the value asserted below.
        Main.all(form.requireView()).filterIsInstance<Spinner>().single().setSelection(2)
        Main.idle()
        Main.click(form.requireView(), R.id.saveButton)

        val file = File(projects, "Village.swm2")
        assertEquals("Village", Project.current()!!.name)
        assertFalse(activity.isFinishing)
        // ORDER BY id checks that the rows keep the template's definition order.
        assertEquals(listOf(listOf("Surveyor", "Ram"), listOf("Source", "Well")),
            rows(file, "SELECT attr, value FROM project_attributes ORDER BY id"))
        assertEquals(listOf(listOf("Water")), rows(file, "SELECT value FROM project_info WHERE attr = 'TemplateName'"))
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Adds two definitions, adds an option to Source through its settings editor, and deletes
     * Depth. A value chosen from the edited option list is then saved.
     */
    @Test
    fun j04AddEditAndDeleteAttributeDefinitionsThenEnterAValue() {
        val activity = Main.start("Alpha")
        val form = newProject(activity, "Village")

        Main.click(form.requireView(), R.id.addButton)
        define("Depth", 1)
        press(DialogInterface.BUTTON_POSITIVE)
        Main.click(form.requireView(), R.id.addButton)
        // Type position 2 gives an OPTIONS attribute, as the data_type asserted at the end shows.
        val editor = define("Source", 2)
        addOption(editor, "Spring")
        addOption(editor, "Well")
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Main.idle()

        settings(form, "Source").performClick()
        Main.idle()
        val edit = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        addOption(edit, "River")
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Main.idle()
        settings(form, "Depth").performClick()
        Main.idle()
        // On Depth's editor the neutral button starts a delete, and the positive press confirms
        // it, so only Source is left.
        press(DialogInterface.BUTTON_NEUTRAL)
        press(DialogInterface.BUTTON_POSITIVE)

        // After the empty value it holds so far
        Main.all(form.requireView()).filterIsInstance<Spinner>().single().setSelection(3)
        Main.idle()
        Main.click(form.requireView(), R.id.saveButton)
        // The options are stored joined by "||" in the order they were added, River last because
        // it came through the later edit.
        assertEquals(listOf(listOf("Source", "OPTIONS", "Spring||Well||River", "River")),
            rows(File(projects, "Village.swm2"), "SELECT attr, data_type, field_choices, value FROM project_attributes"))
    }

    /**
     * Checks the refusals in the attribute editor, the form locking once its template holds
     * recorded data, and the confirm-on-close path.
     */
    @Test
    fun attributeFormRefusesBlankOrTakenNamesAndLocksOnceTheProjectHasData() {
        val activity = Main.start("Alpha")
        var form = newProject(activity, "Village")
        Main.click(form.requireView(), R.id.addButton)
        val editor = define("", 0)
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("Enter an attribute name", ShadowToast.getTextOfLatestToast())
        // The refused blank name left the editor open, so define picks up that same dialog again
        // as the latest one.
        define("Depth", 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Main.idle()
        Main.click(form.requireView(), R.id.addButton)
        val again = define(" depth ", 2)
        addOption(again, "")
        assertEquals("Please enter a value.", ShadowToast.getTextOfLatestToast())
        // After the empty option is refused, its input dialog is still the latest and still open,
        // so it is filled and accepted directly to add Well.
        val option = ShadowDialog.getLatestDialog()
        Main.find<EditText>(option.window!!.decorView).setText("Well")
        (option as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        addOption(again, "Well")
        assertEquals("Option already exists", ShadowToast.getTextOfLatestToast())
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The message quotes the name as it was typed, spaces included, and the editor stays open
        // for a correction.
        assertEquals("Attribute \" depth \" already exists", ShadowToast.getTextOfLatestToast())
        assertTrue(again.isShowing)
        // Depth is already in the file with no Save pressed, so accepting the editor writes the
        // definition straight away.
        assertEquals(listOf(listOf("Depth")), rows(File(projects, "Village.swm2"), "SELECT attr FROM project_attributes"))

        // A template holding recorded data gives a project whose definitions are locked
        template("Survey", ProjectAttribute("Depth", "", AttributeDataType.NUMERIC, "", false),
            ProjectAttribute("Contact Phone", "9841234567", AttributeDataType.NUMERIC, "", false), feature = "Well 1")
        // template = 1 selects Survey, the template just installed, which carries a recorded
        // feature.
        form = newProject(activity, "Town", template = 1)
        assertEquals(View.GONE, form.requireView().findViewById<View>(R.id.addButton)!!.visibility)
        assertEquals(View.GONE, settings(form, "Depth").visibility)
        // The second field shows the value stored in the template for Contact Phone.
        assertEquals("9841234567", edits(form)[1].text.toString())
        edits(form)[0].setText("12.5")
        Main.click(form.requireView(), R.id.saveButton)
        assertEquals(listOf(listOf("Depth", "12.5"), listOf("Contact Phone", "9841234567")),
            rows(File(projects, "Town.swm2"), "SELECT attr, value FROM project_attributes ORDER BY id"))

        // Unsaved changes are confirmed before the form closes
        edits(form)[0].setText("13")
        Main.click(form.requireView(), R.id.closeButton)
        // Confirming closes the form without writing, so the file still holds 12.5 and not the
        // unsaved 13.
        press(DialogInterface.BUTTON_POSITIVE)
        assertNull(Main.panel(activity))
        assertEquals(listOf(listOf("12.5")), rows(File(projects, "Town.swm2"), "SELECT value FROM project_attributes WHERE attr = 'Depth'"))
    }

    /**
     * A NUMERIC value with a leading zero must reach both the field and the file unchanged, as
     * text.
     */
    @Test
    fun aPhoneNumberWithALeadingZeroIsShownAndSavedAsItIs() {
        val activity = Main.start("Alpha")
        template("Survey", ProjectAttribute("Contact Phone", "09841234567", AttributeDataType.NUMERIC, "", false))
        val form = newProject(activity, "Town", template = 1)
        assertEquals("09841234567", edits(form).single().text.toString())
        Main.click(form.requireView(), R.id.saveButton)
        assertEquals(listOf(listOf("09841234567")), rows(File(projects, "Town.swm2"), "SELECT value FROM project_attributes"))
    }

    @Test
    fun j05RenameTheOpenProjectFromItsRowMenu() {
        val activity = Main.start("Alpha")
        Main.nav(activity, R.id.nav_projects)
        rowMenu(activity, "Alpha", "Rename")
        // The surrounding spaces are trimmed, so the project, the current name and the first list
        // entry all become "Road A".
        Main.find<EditText>(ShadowDialog.getLatestDialog().window!!.decorView).setText(" Road A ")
        press(DialogInterface.BUTTON_POSITIVE)

        assertEquals(listOf("Road A"), Project.listProjects())
        assertEquals("Road A", Project.current()!!.name)
        assertEquals("Project renamed!", ShadowToast.getTextOfLatestToast())
        assertEquals("Road A", Main.find<ListView>(Main.panel(activity)!!.requireView()).adapter.getItem(0))
    }

    /**
     * Renaming from the row menu works when nothing is open, and it leaves no project current.
     */
    @Test
    fun j05RenameAProjectWhileNoneIsOpen() {
        // After a template is installed from a file manager the program runs with no project open
        template("Water")
        project("Beta")
        // The template is moved out of the templates folder into Download under a .template name,
        // so only the ACTION_VIEW install can put it back.
        val file = File(download(), "Water.template").also { File(AppDirectories.templatesDirectory, "Water.swm2").renameTo(it) }
        val activity = Robolectric.buildActivity(MapsActivity::class.java, view(file)).setup().get()
        // Installing reports through a toast, and its arrival marks the end of the install.
        Main.waitFor { ShadowToast.getTextOfLatestToast() != null }
        Main.nav(activity, R.id.nav_projects)
        rowMenu(activity, "Beta", "Rename")
        Main.find<EditText>(ShadowDialog.getLatestDialog().window!!.decorView).setText("Road A")
        press(DialogInterface.BUTTON_POSITIVE)

        assertEquals("Project renamed!", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Road A"), Project.listProjects())
        assertNull(Project.current())
    }

    /**
     * Deleting a project that is not open removes its file and its row from the panel.
     */
    @Test
    fun j06DeleteAProjectFromItsRowMenu() {
        val activity = Main.start("Alpha")
        project("Beta", feature = "Well 1")
        Main.nav(activity, R.id.nav_projects)
        rowMenu(activity, "Beta", "Delete")
        press(DialogInterface.BUTTON_POSITIVE)

        assertFalse(File(projects, "Beta.swm2").exists())
        assertEquals(listOf("Alpha"), Project.listProjects())
        assertEquals(1, Main.find<ListView>(Main.panel(activity)!!.requireView()).adapter.count)
    }

    /**
     * Checks rename refusals, the refusal to delete or import the open project, and the block on
     * switching or renaming while an export is in progress.
     */
    @Test
    fun theRowMenuRefusesBadNamesTheOpenProjectAndWorkDuringAnExport() {
        val activity = Main.start("Alpha")
        project("Beta")
        Main.nav(activity, R.id.nav_projects)
        // The cases are a blank name, a name that differs from Alpha only by case, and a name with
        // a path separator; all are refused with the same toast.
        for (name in listOf("  ", "alpha", "a/b")) {
            rowMenu(activity, "Beta", "Rename")
            val dialog = ShadowDialog.getLatestDialog()
            Main.find<EditText>(dialog.window!!.decorView).setText(name)
            press(DialogInterface.BUTTON_POSITIVE)
            assertEquals("Invalid file name!", ShadowToast.getTextOfLatestToast())
            assertTrue(dialog.isShowing)
            // Each refused dialog stays up, so it is dismissed here so that the next loop's
            // getLatestDialog finds the new one.
            dialog.dismiss()
        }
        assertEquals(listOf("Alpha", "Beta"), Project.listProjects())

        // The count taken here shows later that the Delete and Import refusals, and the refusals
        // during the export, open no dialog.
        val dialogs = ShadowDialog.getShownDialogs().size
        rowMenu(activity, "Alpha", "Delete")
        assertEquals("Cannot delete the active project!", ShadowToast.getTextOfLatestToast())
        rowMenu(activity, "Alpha", "Import")
        assertEquals("Cannot import the active project!", ShadowToast.getTextOfLatestToast())
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertTrue(File(projects, "Alpha.swm2").exists())

        // Switching or renaming waits while an export may still read the project
        KmzExportService.setExportInProgress(true)
        try {
            Main.find<ListView>(Main.panel(activity)!!.requireView()).performItemClick(null, 1, 1)
            assertEquals("Project is being exported. Please wait...", ShadowToast.getTextOfLatestToast())
            // Clearing the toast proves that the rename refusal shows a new toast, not the one
            // left by the click.
            ShadowToast.reset()
            rowMenu(activity, "Beta", "Rename")
            assertEquals("Project is being exported. Please wait...", ShadowToast.getTextOfLatestToast())
        } finally {
            KmzExportService.setExportInProgress(false)
        }
        assertEquals("Alpha", Project.current()!!.name)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }

    /**
     * Importing from another project brings features into the open project, and the imported
     * feature appears on the map.
     */
    @Test
    fun j07ImportTheFeaturesOfAnotherProject() {
        val activity = Main.start("Alpha")
        // Two calls on Source add two features in two layers, Wells and Roads.
        project("Source", feature = "Well 1", layer = "Wells")
        project("Source", feature = "Road 1", layer = "Roads")
        // Alpha is open, so this reuses its database without closing it. It gives Alpha a Wells
        // layer but no Roads layer; the assertion expects only Well 1, under Wells, with its one
        // point.
        project("Alpha", layer = "Wells")
        Main.nav(activity, R.id.nav_projects)
        rowMenu(activity, "Source", "Import")

        // The import finishes after the menu action returns, so the test polls the file until a
        // feature appears.
        Main.waitFor { rows(File(projects, "Alpha.swm2"), "SELECT name FROM features").isNotEmpty() }
        val alpha = File(projects, "Alpha.swm2")
        assertEquals(listOf(listOf("Well 1", "Wells", "1")), rows(alpha,
            "SELECT f.name, l.name, (SELECT count(*) FROM points p WHERE p.fid = f.uuid) FROM features f JOIN feature_layers l ON l.uuid = f.layer_id"))
        val uuid = rows(alpha, "SELECT uuid FROM features")[0][0]!!
        Main.waitFor { mapSession!!.markers.any { uuid in it.tag } }
    }

    /**
     * Opening a .swm2 file installs and opens it. Opening it again after a change asks before
     * replacing the installed copy.
     */
    @Test
    fun j08InstallAProjectFileAndReplaceIt() {
        projects.mkdirs()
        project("Field", feature = "Well 1")
        // Moving the file out of the projects folder means that only the install can bring Field
        // back.
        val file = File(download(), "Field.swm2").also { File(projects, "Field.swm2").renameTo(it) }
        val controller = Robolectric.buildActivity(MapsActivity::class.java, view(file)).setup()
        Main.waitFor { Project.current()?.name == "Field" }
        assertEquals("Project installed", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(listOf("Well 1")), rows(File(projects, "Field.swm2"), "SELECT name FROM features"))

        // Opened again once changed, it asks before replacing the installed copy
        SQLiteDatabase.openDatabase(file.path, null, 0).use { it.execSQL("UPDATE features SET name = 'Well 2'") }
        ShadowToast.reset()
        // newIntent delivers the second ACTION_VIEW to the running activity instead of starting
        // another one.
        controller.newIntent(view(file))
        Main.idle()
        assertEquals("Replace Project", Main.find<TextView>(ShadowDialog.getLatestDialog().window!!.decorView).text.toString())
        press(DialogInterface.BUTTON_POSITIVE)
        Main.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(listOf(listOf("Well 2")), rows(File(projects, "Field.swm2"), "SELECT name FROM features"))
    }

    /**
     * A legacy file is migrated into a .swm2 named after its base name. The layer, point,
     * description, attribute value and District end up in the new tables asserted below.
     */
    @Test
    fun j08InstallALegacyRenrerel() {
        val file = legacy("Legacy.renrerel")
        Robolectric.buildActivity(MapsActivity::class.java, view(file)).setup()
        Main.waitFor { Project.current()?.name == "Legacy" }

        val installed = File(projects, "Legacy.swm2")
        assertEquals(listOf(listOf("Wells", "Well 1", "27.7", "12")), rows(installed,
            "SELECT l.name, f.remarks, p.lat, v.value FROM features f JOIN feature_layers l ON l.uuid = f.layer_id " +
                "JOIN points p ON p.fid = f.uuid JOIN attribute_values v ON v.item_id = f.uuid"))
        assertEquals(listOf(listOf("Kaski")), rows(installed, "SELECT value FROM project_info WHERE attr = 'District'"))
    }

    /**
     * A zip holding a project and a photo installs the project under the archive's name and
     * unpacks the photo into the photos folder.
     */
    @Test
    fun j08InstallAnArchiveNamedAfterItsFile() {
        projects.mkdirs()
        project("Old", feature = "Well 1")
        val source = File(projects, "Old.swm2")
        val archive = zip("Pack.zip", "Projects/Old.swm2" to source.readBytes(), "Photos/IMG_1.jpg" to byteArrayOf(1, 2, 3))
        // The source is deleted, so Pack can only come from the archive's copy, and the name Old
        // is free for the second archive.
        source.delete()
        val controller = Robolectric.buildActivity(MapsActivity::class.java, view(archive)).setup()
        Main.waitFor { Project.current()?.name == "Pack" }

        assertEquals(listOf("Pack"), Project.listProjects())
        assertEquals(listOf(listOf("Well 1")), rows(File(projects, "Pack.swm2"), "SELECT name FROM features"))
        assertEquals(3L, File(AppDirectories.photosDirectory, "IMG_1.jpg").length())

        // An archive of a legacy project is unpacked into MapProjects and migrated under the archive's name
        val site = legacy("Site.renrerel")
        // The second archive carries a directory entry and a legacy file. The legacy file lands in
        // MapProjects renamed after the archive (Old.renrerel) and is migrated to Old.swm2.
        controller.newIntent(view(zip("Old.zip", "MapProjects/" to ByteArray(0), "MapProjects/Site.renrerel" to site.readBytes())))
        Main.waitFor { Project.current()?.name == "Old" }
        assertTrue(File(AppDirectories.mapProjectsDirectory, "Old.renrerel").exists())
        assertEquals(listOf(listOf("Well 1", "12")), rows(File(projects, "Old.swm2"),
            "SELECT f.remarks, v.value FROM features f JOIN attribute_values v ON v.item_id = f.uuid"))
    }

    /**
     * The project name P occurs inside the entry's folder name "Projects/". The install must still
     * use the archive's name, Pack.
     */
    @Test
    fun anArchiveWhoseProjectNameOccursInItsFolderIsInstalledIntoThatFolder() {
        projects.mkdirs()
        project("P", feature = "Well 1")
        val source = File(projects, "P.swm2")
        val archive = zip("Pack.zip", "Projects/P.swm2" to source.readBytes())
        source.delete()
        Robolectric.buildActivity(MapsActivity::class.java, view(archive)).setup()
        Main.waitFor { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("Project installed", ShadowToast.getTextOfLatestToast())
        assertEquals("Pack", Project.current()?.name)
        assertEquals(listOf(listOf("Well 1")), rows(File(projects, "Pack.swm2"), "SELECT name FROM features"))
    }

    /**
     * An entry whose path climbs out of the unpack folder through ".." fails the whole install,
     * writes nothing there and opens no project.
     */
    @Test
    fun anArchiveEntryOutsideItsFolderIsRefused() {
        val archive = zip("Evil.zip", "../../evil.txt" to byteArrayOf(1))
        Robolectric.buildActivity(MapsActivity::class.java, view(archive)).setup()
        Main.waitFor { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("Project installation failed", ShadowToast.getTextOfLatestToast())
        // The check builds the path the entry would have taken from the ConditionUpdate folder and
        // expects no file there.
        assertFalse(File(AppDirectories.conditionUpdateDirectory, "../../evil.txt").exists())
        assertNull(Project.current())
    }

    /**
     * A .template file is installed byte for byte into the shared templates folder, not the app's
     * private Templates folder, and New Project can use it.
     */
    @Test
    fun j08InstallATemplateIntoTheLicencesFolderThenANewProjectIsMadeFromIt() {
        template("Water", ProjectAttribute("Surveyor", "", AttributeDataType.TEXT, "", true))
        val file = File(download(), "Water.template").also { File(AppDirectories.templatesDirectory, "Water.swm2").renameTo(it) }
        val activity = Robolectric.buildActivity(MapsActivity::class.java, view(file)).setup().get()
        Main.waitFor { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("Template installed", ShadowToast.getTextOfLatestToast())
        // The evaluation licence stays in force, so the shared folder holds it, not the private one
        assertArrayEquals(file.readBytes(), File(AppDirectories.templatesDirectory, "Water.template").readBytes())
        assertFalse(File(RuntimeEnvironment.getApplication().filesDir, "Templates/Water.template").exists())

        // New Project offers it, and the project made from it is a copy of it
        newProject(activity, "Village", template = 1)
        assertEquals(listOf(listOf("Surveyor")), rows(File(projects, "Village.swm2"), "SELECT attr FROM project_attributes"))
    }

    // ---- helpers ----

    /** Opens (creating) project [name] with a point layer [layer] and, given [feature], one feature in it; returns its uuid. */
    private fun project(name: String, feature: String? = null, layer: String = "Wells"): String {
        // The current project is reused only when it has this name; otherwise Project(name) opens
        // or creates the file.
        val open = Project.current()?.takeIf { it.name == name }
        val db = (open ?: Project(name)).database
        // An existing layer with the same name is reused, so repeated calls with one layer name
        // add features to one shared layer.
        val layerId = rows(db, "SELECT uuid FROM feature_layers WHERE name = ?", layer).firstOrNull()?.get(0)
            ?: UUID.randomUUID().toString().also { id ->
                db.insert("feature_layers", null, ContentValues().apply {
                    put("uuid", id); put("name", layer); put("group_name", ""); put("geom_type", "Point")
                    put("point_symbol", "CIRCLE"); put("color", -16776961); put("active", 1); put("drawn", 0)
                })
            }
        // With no feature, the helper inserts nothing more and returns an empty string.
        val id = if (feature == null) "" else UUID.randomUUID().toString()
        if (feature != null) {
            db.insert("features", null, ContentValues().apply { put("uuid", id); put("layer_id", layerId); put("name", feature) })
            db.insert("points", null, ContentValues().apply {
                put("uuid", UUID.randomUUID().toString()); put("fid", id); put("seq", 0)
                put("lat", 27.7); put("lon", 85.3); put("elv", 1300.0); put("time", 1000L); put("fix_quality", 4)
            })
        }
        // Only a database opened here is closed, because the current project's connection must
        // stay usable.
        if (open == null) db.close()
        return id
    }

    /** A legacy project (the .renrerel schema ProjectDatabase holds) with one point of layer Wells and a value. */
    private fun legacy(name: String): File {
        // ProjectDatabase creates the legacy tables in the file, and the inserts below fill them
        // through its database.
        val file = File(download(), name)
        ProjectDatabase(RuntimeEnvironment.getApplication(), file).apply {
            database.execSQL("INSERT INTO data_layers(name, data_type, active, drawn) VALUES ('Wells', 'Point', 1, 0)")
            database.execSQL("INSERT INTO attribute_fields(item_layer, field, data_type) VALUES ('Wells', 'Depth', 'NUMERIC')")
            database.execSQL("INSERT INTO points(uuid, lat, lon, elv, layer, description, time) VALUES (?, 27.7, 85.3, 1300, 'Wells', 'Well 1', 1000)",
                arrayOf(UUID.randomUUID().toString()))
            // item_id 1 is the rowid SQLite gives the first row of a fresh table, here the single
            // point inserted above.
            database.execSQL("INSERT INTO attribute_data(item_id, field, data_type, value, item_layer) VALUES (1, 'Depth', 'NUMERIC', '12', 'Wells')")
            database.execSQL("INSERT INTO project_attributes(attr, value) VALUES ('District', 'Kaski')")
            close()
        }
        return file
    }

    /**
     * Builds the template as an ordinary project first, adding its attributes and optionally a
     * feature, then moves the .swm2 into the templates folder. The feature has to be added before
     * the move, because project writes under the projects folder.
     */
    private fun template(name: String, vararg attributes: ProjectAttribute, feature: String? = null) {
        projects.mkdirs()
        Project(name).apply { saveAttributes(arrayListOf(*attributes)); close() }
        if (feature != null) project(name, feature)
        AppDirectories.templatesDirectory.mkdirs()
        File(projects, "$name.swm2").renameTo(File(AppDirectories.templatesDirectory, "$name.swm2"))
    }

    /** The panel's "+": a name, optionally a template (spinner position), OK; returns the attribute form. */
    private fun newProject(activity: MapsActivity, name: String, template: Int = 0): ProjectAttributeFragment {
        Main.nav(activity, R.id.nav_projects)
        // btnMaximize is the panel's "+" that opens the new-project dialog.
        Main.click(Main.panel(activity)!!.requireView(), R.id.btnMaximize)
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        Main.find<EditText>(root).setText(name)
        if (template > 0) Main.find<Spinner>(root).setSelection(template)
        press(DialogInterface.BUTTON_POSITIVE)
        return Main.panel(activity) as ProjectAttributeFragment
    }

    /** Fills the attribute editor just opened: name and type (spinner position). */
    private fun define(name: String, type: Int): android.app.AlertDialog {
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        Main.find<EditText>(dialog.window!!.decorView).setText(name)
        Main.find<Spinner>(dialog.window!!.decorView).setSelection(type)
        // Idling lets listeners for the new type run before the caller uses the dialog, for
        // example the options controls that addOption clicks.
        Main.idle()
        return dialog
    }

    /** The editor's "+" beside its options: a value, then Add. */
    private fun addOption(editor: Dialog, value: String) {
        // The "+" opens a separate input dialog, which then becomes the latest dialog that press
        // acts on.
        editor.findViewById<ImageButton>(R.id.btnAddOption)!!.performClick()
        Main.idle()
        Main.find<EditText>(ShadowDialog.getLatestDialog().window!!.decorView).setText(value)
        press(DialogInterface.BUTTON_POSITIVE)
    }

    /**
     * The fields come back in view order, so the indexes [0] and [1] used by the tests follow the
     * form's rows.
     */
    private fun edits(form: ProjectAttributeFragment) = Main.all(form.requireView()).filterIsInstance<EditText>()

    /** The settings button beside the attribute labelled [name]. */
    private fun settings(form: ProjectAttributeFragment, name: String): View =
        Main.all(form.requireView()).filterIsInstance<TableRow>()
            .first { (it.getChildAt(0) as? TextView)?.text == name }.getChildAt(1)

    /**
     * getButton is defined separately on the platform AlertDialog and the appcompat AlertDialog,
     * so each type is matched. Any other dialog is left alone without a press.
     */
    private fun press(which: Int) {
        when (val dialog: Dialog = ShadowDialog.getLatestDialog()) {
            is android.app.AlertDialog -> dialog.getButton(which).performClick()
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(which).performClick()
        }
        Main.idle()
    }

    /** The row of [project] in the projects panel: its settings button, then the menu item [title]. */
    private fun rowMenu(activity: MapsActivity, project: String, title: String) {
        val list = Main.find<ListView>(Main.panel(activity)!!.requireView())
        Main.all(list).first { it.id == R.id.projectContainer && it.findViewById<TextView>(R.id.lblProjectName)!!.text == project }
            .findViewById<View>(R.id.btnProjectSettings)!!.performClick()
        Main.idle()
        val menu = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.flatMap { Main.all(it) }
            .filterIsInstance<ListView>().last { it.adapter.count > 0 && it.adapter.getItem(0) is MenuItem }
        val position = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).title == title }
        menu.performItemClick(menu.getChildAt(position), position, menu.adapter.getItemId(position))
        Main.idle()
    }

    /** MapsActivity from the launcher with no project named: the start-up chooser appears. */
    private fun startWithout(): MapsActivity {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MapsActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        Main.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnOpenOther) != null }
        return activity
    }

    /** What a file manager sends when the user opens [file] with the app. */
    private fun view(file: File) =
        Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(RuntimeEnvironment.getApplication(), MapsActivity::class.java)

    /**
     * The folder is made on every call, so each fixture written into Download has its parent.
     */
    private fun download() = File(RuntimeEnvironment.getApplication().cacheDir, "Download").apply { mkdirs() }

    /**
     * Entries are written in the given order with their paths unchanged, which lets tests add
     * directory entries ending in "/" and paths containing "..".
     */
    private fun zip(name: String, vararg entries: Pair<String, ByteArray>): File {
        val file = File(download(), name)
        ZipOutputStream(file.outputStream()).use { out ->
            for ((path, bytes) in entries) {
                out.putNextEntry(ZipEntry(path))
                out.write(bytes)
                out.closeEntry()
            }
        }
        return file
    }

    /**
     * Opens a separate read-only connection to the file and closes it after the query.
     */
    private fun rows(file: File, sql: String): List<List<String?>> =
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { rows(it, sql) }

    /**
     * Each row becomes a list of column strings, with SQL NULL read as null. The sequence ends at
     * the first failed moveToNext, and the cursor is closed afterwards.
     */
    private fun rows(db: SQLiteDatabase, sql: String, vararg args: String): List<List<String?>> =
        db.rawQuery(sql, args).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
        }
}
