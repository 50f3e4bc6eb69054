/*
 * A dialog that lets the user pick a file from one of several storage folders and type a name to
 * go with it. The factory puts the texts and extension filter into the arguments bundle but sets
 * the folder list and callback directly as fields. onCreateDialog reads both, fills the folder
 * spinner, and loadFiles rebuilds the file list whenever a folder is chosen. The positive button
 * resolves the checked entry against the selected folder and hands the typed name and File to
 * onFileSelected.
 */
package unnamed

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import java.io.File
import java.util.Locale

import np.com.softwel.nwash_cu.R

class FileChooserDialog : DialogFragment() {

    lateinit var lstFiles: ListView
    lateinit var txtName: EditText
    lateinit var lblNoFile: TextView
    lateinit var spnFolders: Spinner
    /**
     * Indexed in step with the spinner positions, so entry 0 is shown as "Device Storage".
     */
    lateinit var folders: ArrayList<File>
    lateinit var folderNames: ArrayList<String>
    lateinit var filter: ArrayList<String>

    /**
     * The dialog closes only when this returns true; the default accepts any selection.
     */
    var onFileSelected: (String, File) -> Boolean = { _, _ -> true }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        val ui = requireActivity().layoutInflater.inflate(R.layout.dialog_new_file_layer, null, false)
        lstFiles = ui.findViewById(R.id.lstFiles)
        txtName = ui.findViewById(R.id.txtName)
        lblNoFile = ui.findViewById(R.id.lblNoFile)
        spnFolders = ui.findViewById(R.id.spnFolders)

        val args = requireArguments()
        builder.setTitle(args.getString("Title"))

        builder.setPositiveButton(args.getString("PositiveButton"), null)

        var t = args.getString("NegativeButton")
        builder.setNegativeButton(t, null)

        filter = args.getStringArrayList("filter") ?: ArrayList()

        //list folders
        folderNames = ArrayList()
        folderNames.add("Device Storage")

        val folderCount = folders.size
        // Starts at 1 because index 0 already has a label; three folders give "Device Storage",
        // "External Storage 1", "External Storage 2".
        for (i in 1 until folderCount) {
            folderNames.add("External Storage $i")
        }

        spnFolders.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            folderNames
        )

        spnFolders.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                loadFiles(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        builder.setView(ui)
        val dlg = builder.create()

        // the dialog buttons exist only once the dialog is shown
        dlg.setOnShowListener { di ->
            val buttonPositive = (dlg as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
            val buttonNegative = dlg.getButton(AlertDialog.BUTTON_NEGATIVE)

            // Replacing the shown button's click listener overrides AlertDialog's own
            // dismiss-on-click, so the dialog stays open when nothing is checked, the file is
            // missing, or the callback returns false.
            buttonPositive.setOnClickListener {
                if (lstFiles.checkedItemPosition >= 0) {
                    // The list holds only names, so the file is rebuilt from the spinner's current
                    // folder, which is the folder loadFiles last listed.
                    val selectedFile = File(
                        folders[spnFolders.selectedItemPosition],
                        lstFiles.getItemAtPosition(lstFiles.checkedItemPosition).toString()
                    )
                    if (selectedFile.exists()) {
                        if (onFileSelected(txtName.text.toString(), selectedFile)) {
                            dlg.dismiss()
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.file_does_not_exist), Toast.LENGTH_SHORT).show()
                    }
                }
            }

            buttonNegative.setOnClickListener { dlg.dismiss() }
        }

        // Single choice makes checkedItemPosition usable; it is negative while nothing is checked.
        lstFiles.choiceMode = ListView.CHOICE_MODE_SINGLE

        // Fills the list for the first folder before the dialog is shown.
        loadFiles(0)

        return dlg
    }

    fun loadFiles(pos: Int) {
        val folder = folders[pos]

        val mapFiles = ArrayList<File>()
        // An empty filter lists every entry in the folder; a missing or unreadable one lists none.
        if (filter.size == 0) {
            mapFiles.addAll(folder.listFiles() ?: arrayOf())
        } else {
            for (f in filter) {
                try {
                    // One listing pass per extension, so a name matching two filters (for example
                    // "a.tar.gz" with "gz" and "tar.gz") is listed twice; when the listing returns
                    // null, the !! throws and that extension adds nothing.
                    mapFiles.addAll(
                        folder.listFiles { dir, name -> matchesExtension(f, dir, name) }!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        if (mapFiles.size == 0) {
            // Trims the path shown to the user so it starts at the first known folder name;
            // "/storage/emulated/0/Android/data/x" becomes "Android/data/x".
            var folderName = folder.absolutePath
            if (folderName.contains("NwashWaterQuality"))
                folderName = folderName.substring(folderName.indexOf("NwashWaterQuality"))
            else if (folderName.contains("Android"))
                folderName = folderName.substring(folderName.indexOf("Android"))

            lblNoFile.text = "No files were found. Please copy your layers to the following folder on the storage.\r\n\r\n$folderName"
        } else {
            lblNoFile.text="Select a file"
        }

        lstFiles.adapter = ArrayAdapter<String>(
            requireContext(),
            android.R.layout.simple_list_item_single_choice,
            mapFiles.map { x -> x.name }
        )
    }

    private fun matchesExtension(extension: String, dir: File, name: String): Boolean {
        // Compares case-insensitively against the name only and adds the dot itself, so filters
        // are given without it; "roads.SHP" matches "shp", but a file named just "shp" does not.
        return name.lowercase(Locale.getDefault()).endsWith(".$extension")
    }

    companion object factory {
        fun create(
            title: String,
            positiveButtonText: String,
            negativeButtonText: String?,
            startPaths: ArrayList<File>,
            fileExtensions: ArrayList<String>,
            dialogueListener: (layerName: String, layerFile: File) -> Boolean
        ): FileChooserDialog {
            val fc = FileChooserDialog()

            fc.putArguments(title, positiveButtonText, negativeButtonText, fileExtensions)

            // These are plain fields rather than arguments, so they exist only on the instance
            // built here, and loadFiles needs folders before onCreateDialog runs.
            fc.folders = startPaths
            fc.onFileSelected = dialogueListener

            return fc
        }
    }

    private fun putArguments(
        title: String,
        positive_button: String,
        negative_button: String?,
        filter: ArrayList<String>
    ) {
        val args = Bundle()
        args.putString("Title", title)
        args.putString("PositiveButton", positive_button)
        args.putString("NegativeButton", negative_button)
        args.putStringArrayList("filter", filter)
        // The keys must match those read back in onCreateDialog.
        arguments = args
    }
}
