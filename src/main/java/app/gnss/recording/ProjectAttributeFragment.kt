/*
 * Shows a project's attributes as an editable two-row-per-attribute table, keeps typed or selected
 * values in the attribute objects, and saves the list to the current Project on request.
 * onViewCreated copies the project's attributes into a local list, and rebuildTable turns that
 * list into views. Every add, edit or delete from the dialogs changes the list and then rebuilds
 * the whole table. The watcher and spinner classes write values straight into each
 * ProjectAttribute and raise the shared modified flag. That flag decides whether closing asks for
 * confirmation, and saving clears it.
 */
package app.gnss.recording

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.util.DensityUtils.intDpToPx
import app.dialog.AttributeEditorDialog
import app.migration.AttributeDataType
import app.migration.Project
import app.migration.ProjectAttribute
import np.com.softwel.nwash_cu.R
import app.attributes.AttributeType
import java.util.Locale

/**
 * A simple [Fragment] subclass.
 */
class ProjectAttributeFragment : SidebarFragment() {

    /**
     * Working list the table is built from; add, replace and delete change this list, and its
     * order is the order of rows on screen.
     */
    val attributes = ArrayList<ProjectAttribute>()
    /**
     * These per-attribute maps are cleared and refilled on every rebuildTable and keyed by
     * attributeName, so two attributes with the same name keep only the views of the later one.
     */
    private val fieldViews = HashMap<String, View>()
    private val textViews = HashMap<String, TextView>()
    private val fieldValues = HashMap<String, AttributeType>()
    private val buttons = HashMap<String, ImageButton>()
    private val highlights = HashMap<String, Boolean>()
    private val rows = HashMap<String, Array<TableRow>>()
    private val emailFilter = InputFilter { source, start, end, dest, dstart, dend ->
        filterEmailChars(source, start, end, dest, dstart, dend)
    }

    private val nameFilter = InputFilter { source, start, end, dest, dstart, dend ->
        filterNameChars(source, start, end, dest, dstart, dend)
    }

    /**
     * Set by the value listeners and the add/edit/delete callbacks, cleared only by a save; a true
     * value makes the close button ask before leaving.
     */
    var modified = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.fragment_project_attribute, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Clearing first keeps the list from doubling when the view is created again for the same
        // fragment instance.
        attributes.clear()
        for(pa in Project.getInstance()!!.getAttributes()) {
            attributes.add(pa)
        }

        // Needs the view inflated by onCreateView, since rebuildTable looks up the table through
        // requireView.
        rebuildTable()

        // auxillary buttons
        requireView().findViewById<ImageButton>(R.id.closeButton)
            .setOnClickListener { v -> onCloseClicked(this, v) }
        requireView().findViewById<ImageButton>(R.id.addButton)
            .setOnClickListener { v -> onAddClicked(this, v) }
        requireView().findViewById<ImageButton>(R.id.saveButton)
            .setOnClickListener { v -> onSaveClicked(this, v) }

        // can't add attributes to existing undertakings
        if(Project.getInstance()!!.hasData()) {
            requireView().findViewById<ImageButton>(R.id.addButton).visibility = View.GONE
        } else {
            requireView().findViewById<ImageButton>(R.id.addButton).visibility = View.VISIBLE
        }
    }

    @SuppressLint("SetTextI18n")
    fun rebuildTable() {

        // Everything from a previous build is dropped, because every row is recreated from the
        // attributes list below.
        fieldViews.clear()
        textViews.clear()
        fieldValues.clear()
        buttons.clear()
        highlights.clear()
        rows.clear()

        val table = requireView().findViewById<TableLayout>(R.id.rows)
        table.removeAllViews()
        for(attr in attributes) {

            // build the table rows
            val label = TextView(context)
            label.text = attr.attributeName.trim().toString()
            if(attr.required) {
                label.setTextColor(Color.RED)
            } else {
                label.setTextColor(Color.BLACK)
            }
            val button = ImageButton(
                context,
                null,
                android.R.style.Widget_DeviceDefault_Button_Borderless_Small
            )
            button.setImageResource(R.drawable.ic_settings_black_24dp)
            button.maxWidth = intDpToPx(40)
            button.maxHeight = intDpToPx(40)
            button.minimumWidth = intDpToPx(40)
            button.minimumHeight = intDpToPx(40)
            button.setPadding(
                intDpToPx(5),
                intDpToPx(5),
                intDpToPx(5),
                intDpToPx(5)
            )

            // declared outside so that the adjustment to layoutParams has layout
            val field = createFieldView(attr)

            // need 2 table rows. for both widgets the LayoutParams have to be set before they are
            // laid out in the TableLayout
            val labelRow = TableRow(context)
            labelRow.addView(label)
            labelRow.addView(button)
            val fieldRow = TableRow(context)
            fieldRow.addView(field)
            // The rows must be added to the table before their layout params are cast, because
            // TableRow gives its children TableRow.LayoutParams when they are added; a span of 2
            // lets the field cover both the label and button columns.
            table.addView(labelRow)
            table.addView(fieldRow)
            (field.layoutParams as TableRow.LayoutParams).span = 2
            (label.layoutParams as TableRow.LayoutParams).gravity = Gravity.CENTER_VERTICAL

            fieldViews[attr.attributeName] = field
            textViews[attr.attributeName] = label
            buttons[attr.attributeName] = button
            rows[attr.attributeName] = arrayOf(labelRow, fieldRow)
            highlights[attr.attributeName] = attr.required

            button.setOnClickListener { v -> showEditDialog(attr, this, v) }

            // need to remove buttons for non-empty projects. otherwise, user might change data
            // that no longer applies to the project
            if(Project.getInstance()!!.hasData()) {
                button.visibility = View.GONE
            }

            // when field is filled in, the project is marked as modified. This may generate
            // false positives
            if(field is EditText) {
                // Options attributes get a Spinner and so never reach the character filters below.
                field.addTextChangedListener(AttributeTextWatcher(attr, field, this))
                // set input filters for different cases
                if (attr.dataType == AttributeDataType.TEXT || attr.dataType == AttributeDataType.NUMERIC) {
                    // Numeric fields are filtered too, so a phone or number field accepts only
                    // letters, digits and the name filter's punctuation.
                    applyInputFilter(attr.attributeName, field,attr.fieldLength)
                }
            } else if(field is Spinner) {
                field.onItemSelectedListener = AttributeSpinnerListener(attr, field, this)
            }
        }
    }

    class AttributeTextWatcher(
        private val attr: ProjectAttribute,
        private val fieldView: View,
        private val fragment: ProjectAttributeFragment
    ) : TextWatcher {

        override fun afterTextChanged(s: Editable) {
            // Comparing first means an edit that ends on the stored text leaves the modified flag
            // as it was.
            if(attr.attributeValue != (fieldView as EditText).text.toString()) {
                attr.attributeValue = fieldView.text.toString()
                fragment.modified = true
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { /* nothing */ }
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { /* nothing */ }
    }

    class AttributeSpinnerListener(
        private val attr: ProjectAttribute,
        private val fieldView: View,
        private val fragment: ProjectAttributeFragment
    ) : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: android.view.View?,
            position: Int,
            id: Long
        ) {
            // The spinner reports its preselected item after layout; since that item equals the
            // stored value, this check keeps that first report from counting as a change.
            if(attr.attributeValue != (fieldView as Spinner).selectedItem.toString()) {
                attr.attributeValue = fieldView.selectedItem.toString()
                fragment.modified = true
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) { /* nothing */ }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onCloseClicked(fragment: ProjectAttributeFragment, view: View) {
        if(fragment.modified) {
            val builder = AlertDialog.Builder(fragment.requireContext())
            builder.setIcon(R.drawable.ic_warning_black_36dp)
            builder.setTitle("Project Attributes")
            builder.setMessage("Close without saving changes?")
            // Yes only leaves through the listener; values already typed into the attribute
            // objects are not reverted here.
            builder.setPositiveButton("Yes", { di, i -> discardChanges(fragment, di, i) })
            builder.setNegativeButton("No", null)
            builder.show()
        } else {
            fragment.listener!!.onPrimaryAction()
        }
    }

    private fun discardChanges(fragment: ProjectAttributeFragment, di: DialogInterface, i: Int) {
        fragment.listener!!.onPrimaryAction()
    }

    private fun onAddClicked(fragment: ProjectAttributeFragment, view: View) {
        // show add attribute dialog
        val dialog = AttributeEditorDialog.createForAdd { attr ->
            fragment.attributes.add(attr)
            fragment.modified = true
            fragment.rebuildTable()
        }
        dialog.show(fragment.requireActivity().supportFragmentManager, null)
    }

    private fun showEditDialog(attr: ProjectAttribute, fragment: ProjectAttributeFragment, view: View) {
        val dialog = AttributeEditorDialog.createForEdit(
            attr,
            { updated -> // replace
                fragment.attributes.remove(attr)
                fragment.attributes.add(updated)
                fragment.modified = true
                fragment.rebuildTable()
            },
            { attr -> // delete
                fragment.attributes.remove(attr)
                fragment.modified = true
                fragment.rebuildTable()
            }
        )
        dialog.show(fragment.parentFragmentManager, "")
    }

    private fun filterNameChars(
        source: CharSequence,
        start: Int, end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ) : CharSequence? {
        val allowed = " -_,.".toCharArray()
        // On the first disallowed character, every occurrence of it in the source is removed and
        // the rest is returned; typing or pasting "a!b" gives "ab". A null return keeps the input
        // unchanged.
        for(i in start until end) {
            if(!(source[i].isLetterOrDigit() || allowed.contains(source[i]))) {
                return source.toString().replace(source[i].toString(), "")
            }
        }
        return null // returning null accepts text as is
    }

    private fun filterEmailChars(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ) : CharSequence? {
        val allowed = "-_.@".toCharArray()
        for(i in start until end) {
            // A space is rejected before the general check, so "x y@z" becomes "xy@z"; letters,
            // digits and "-_.@" pass.
            if(source[i] == ' ') {
                return source.toString().replace(source[i].toString(), "")
            }
            if(!(source[i].isLetterOrDigit() || allowed.contains(source[i]))) {
                return source.toString().replace(source[i].toString(), "")
            }
        }
        return null // returning null accepts text as is
    }

    fun applyInputFilter(
        fieldName: String,
        tv: EditText,
        limit: Int
    ) {
        val filter: InputFilter
        // The choice depends only on the attribute name: one containing "email" in any case gets
        // the email filter, and every other name gets the name filter.
        if(fieldName.uppercase(Locale.ROOT).contains("EMAIL")) {
            filter = emailFilter
        } else {
            filter = nameFilter
        }

        if(limit <= 0) { // 0 = no length limit
            tv.filters = arrayOf(filter)
        } else {
            tv.filters =
                arrayOf(filter, InputFilter.LengthFilter(limit))
        }
    }

    private fun onSaveClicked(fragment: ProjectAttributeFragment, view: View) {

        // Saves the whole working list, including values the listeners have already written into
        // each attribute.
        Project.getInstance()!!.saveAttributes(fragment.attributes)

        Toast.makeText(fragment.context, R.string.saved, Toast.LENGTH_SHORT).show()
        fragment.modified = false
    }

    fun createFieldView(attr: ProjectAttribute): View {

        // Root locale keeps uppercase matching of "email", "phone" and the like independent of the
        // device language.
        val atvEnglish = Locale.ROOT
        when(attr.dataType) {
            AttributeDataType.TEXT -> {
                val edit = EditText(context)
                if(attr.attributeName.uppercase(atvEnglish).contains("EMAIL")) {
                    // Not FYI: no email validation
                    edit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                }
                // Text values are trimmed for display, so leading or trailing spaces in the stored
                // value are not shown.
                edit.setText(attr.attributeValue.trim().toString())

                return edit
            }

            AttributeDataType.NUMERIC -> {
                val edit = EditText(context)
                // This name test comes before the phone test, so a name containing both phrases
                // gets the plain number keyboard. A stored "0042" shows as "42", and "12.5" shows
                // blank.
                if (attr.attributeName.uppercase(atvEnglish).contains("WORK AUTHORIZATION")) {
                    edit.inputType = InputType.TYPE_CLASS_NUMBER
                    // The text is shown only if the stored value parses as a whole number, otherwise
                    // it is blank.
                    edit.setText(
                        attr.attributeValue.toLongOrNull()?.toString() ?: ""
                    )
                } else{
                    if (attr.attributeName.uppercase(atvEnglish).contains("PHONE")) {
                        edit.inputType = InputType.TYPE_CLASS_PHONE
                        edit.setText(attr.attributeValue)
                    } else {
                        // Other numbers are shown through Double, so a stored "5" appears as "5.0"
                        // and "abc" as blank; the watcher then stores whatever text the field
                        // holds after the user edits it.
                        edit.inputType =
                            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                        edit.setText(
                            attr.attributeValue.toDoubleOrNull()?.toString() ?: ""
                        )
                    }
                }
                return edit
            }

            AttributeDataType.OPTIONS -> {
                val spinner = Spinner(context)
                val choices = attr.choiceList
                // A stored value that is not among the choices, such as an empty one, is listed
                // first, so the spinner shows it and its report after layout keeps it.
                if (!choices.contains(attr.attributeValue)) choices.add(0, attr.attributeValue)
                val adapter = ArrayAdapter<String>(
                    requireContext(),
                    android.R.layout.simple_spinner_dropdown_item,
                    choices
                )
                spinner.adapter = adapter
                // After the insertion above the stored value is always in the list, so indexOf
                // finds it and never returns -1 here.
                spinner.setSelection(choices.indexOf(attr.attributeValue))

                return spinner
            }
        }
    }
}
