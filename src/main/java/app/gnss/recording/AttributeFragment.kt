/*
 * Shows a form for one layer's attribute fields, fills it from a stored feature and writes the
 * edited values back as AttributeValue records. buildFields makes a label and an input widget for
 * each field and records them in maps keyed by field uuid. fillValues and saveAttributes then read
 * widgets through those maps, so buildFields must run first. Saving happens from the save button,
 * from focus loss or a spinner change when the isFeatureDisabled preference is on, and after a
 * media file is deleted. Each save then updates the label of the matching marker, polyline or
 * polygon in the map session.
 */
package app.gnss.recording

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import app.attributes.AttributeField
import app.attributes.AttributeType
import app.attributes.AttributeValue
import app.attributes.Feature
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.util.AppDirectories
import app.util.AppPreferences
import app.util.UnitFormatter
import app.util.ViewIds
import app.util.mapSession
import app.util.showFragmentToast
import app.util.showFragmentToastMessage
import java.io.File
import java.io.IOException
import np.com.softwel.nwash_cu.MapsActivity
import np.com.softwel.nwash_cu.R

/**
 * onCreate reads the required "layer_id" and the optional "itemID" from the arguments, so
 * instances should come from one of the create functions. Without arguments, requireArguments
 * throws.
 */
class AttributeFragment : Fragment() {
    /**
     * The layer which is being surveyed.
     */
    lateinit var LayerID : String

    /**
     * The current feature being viewed/edited, or null if one has not yet been created.
     */
    var itemId : String? = null
        set(value) {
            // The setter also shows or hides the save button. Before the view exists, view is
            // null, so only the field changes; fillValues sets the visibility again once the form
            // is built.
            field = value
            view?.findViewById<ImageButton>(ViewIds.saveButton)?.visibility =
                if(value == null) View.INVISIBLE else View.VISIBLE
        }

    /**
     * Returns null when no feature id is set, or when the dao has no feature with that uuid.
     */
    fun getFeature() : Feature? {
        val uuid = itemId ?: return null
        return Feature.dao.findByUuid(uuid)
    }

    /**
     * Replaced by new maps on each buildFields call, so they only ever hold the widgets currently
     * in the container.
     */
    private var fieldViews = HashMap<String,View>()
    private var fieldLabels = HashMap<String,TextView>()
    private var fieldTypes = HashMap<String,AttributeType>()

    /**
     * Set by the text watcher on any text change, including setText calls made by fillValues.
     * Cleared by the focus listener on every focus change, and set directly by setDrawing.
     */
    var dirty = false

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) { dirty = true }
    }

    /**
     * A save with a toast happens only when focus is lost after a change and the preference is on.
     * dirty is reset on both gaining and losing focus, so a pending flag left by programmatic text
     * is dropped the first time a field takes focus.
     */
    private val focusListener = View.OnFocusChangeListener { _, hasFocus ->
        if(!hasFocus && dirty && AppPreferences.instance.isFeatureDisabled)
            saveAttributes(true)
        dirty = false
    }

    /**
     * Remembers the last handled position in the spinner's R.id.pos tag so that only real changes
     * trigger a save. fillValues seeds the tag before calling setSelection. For example, a stored
     * value at index 2 sets the tag to 2, so the callback for position 2 finds them equal and does
     * nothing. A user choice of 3 then differs, saves if the preference is on, and stores 3.
     */
    class SpinnerSelectListener(private val spinner: Spinner,
                                private val fragment: AttributeFragment) :
        AdapterView.OnItemSelectedListener {

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
            // This is to avoid saving attributes when the spinner's onSelected
            // method is called and the selection has not really been changed.
            if(spinner.getTag(R.id.pos) != pos) {
                // On a freshly built spinner the tag is still null, so its first callback counts
                // as a change. saveAttributes returns at once if there is no feature yet.
                if(AppPreferences.instance.isFeatureDisabled)
                    fragment.saveAttributes(true)
                spinner.setTag(R.id.pos, pos)
            }

        }
    }

    /**
     * Adds the layer's fields to a LinearLayout.
     */
    private fun buildFields() {
        // Throws if the layer uuid is not found. The container is emptied first so that repeated
        // calls, such as those from refreshFields, do not stack duplicate rows.
        val layer = FeatureLayer.dao.findByUuid(LayerID)!!
        val fields = layer.getAttributeFields()
        fieldViews = HashMap()
        fieldLabels = HashMap()
        fieldTypes = HashMap()
        view?.findViewById<LinearLayout>(ViewIds.fieldContainer)?.removeAllViews()

        // Each field adds its label and then its input, keeping the layer's field order on screen.
        for(field in fields) {
            val label = createLabel(field) //Build field label with name
            val inputView = createInputView(field) //Input widget depends on the field type

            fieldLabels[field.uuid] = label
            fieldViews[field.uuid] = inputView
            fieldTypes[field.uuid] = field.dataType

            view?.findViewById<LinearLayout>(ViewIds.fieldContainer)?.addView(label)
            view?.findViewById<LinearLayout>(ViewIds.fieldContainer)?.addView(inputView)
        }
    }

    /**
     * Inserts the attributes' values.
     */
    private fun fillValues() {
        // The button is hidden before the lookup so that it stays hidden when no feature exists,
        // then shown again once a feature is found.
        view?.findViewById<ImageButton>(ViewIds.saveButton)?.visibility = View.INVISIBLE
        val feature = getFeature() ?: return
        view?.findViewById<ImageButton>(ViewIds.saveButton)?.visibility = View.VISIBLE

        val values = feature.getAttributeValues()

        // Fields with no stored value are skipped by continue, so they are not disabled. The
        // filled ones are disabled at the end of each pass. Both callers shown then call
        // setFieldsEnabled, which sets every field to the shared flag.
        for (field in feature.layer.getAttributeFields()) {
            val value = values[field.uuid] ?: continue
            // The branch is chosen by the stored value's type, but the cast assumes the widget
            // createInputView made for the field's type. The two types must therefore match.
            when(value.dataType) {

                AttributeType.TEXT, AttributeType.NUMERIC -> {
                    val textEdit = fieldViews[field.uuid] as EditText
                    textEdit.setText(value.value.trim())
                }

                AttributeType.OPTIONS -> {
                    val spinner = fieldViews[field.uuid] as Spinner
                    // The index comes from the value's own options list, while the spinner's
                    // adapter was built from field.options, so both lists are expected to share an
                    // order. The elvis operator only covers a null options list.
                    spinner.setTag(R.id.pos,value.options?.indexOf(value.value) ?: 0)
                    spinner.setSelection(value.options?.indexOf(value.value) ?: 0)
                }

                AttributeType.PHOTO -> {
                    val button = fieldViews[field.uuid] as ImageButton
                    // Media values are file names resolved under the photos directory. The button
                    // tag keeps the name, and an empty tag means there is no media; saveAttributes
                    // stores the tag and the option dialogs test it.
                    val file = File(AppDirectories.getPhotosDirectory(),value.value)
                    if(value.value.isBlank() || !file.exists()) {
                        button.tag = ""
                        button.setImageResource(R.drawable.baseline_add_a_photo_black_48)
                    }
                    else {
                        button.tag = value.value
                        // Any exception while reading the EXIF thumbnail falls back to loading the
                        // full image from its file URI.
                        try {
                            button.setImageBitmap(decodeThumbnail(file.absolutePath))
                        }
                        catch(ex: Exception) {
                            button.setImageURI(Uri.fromFile(file))
                        }
                        // Buttons showing real media switch to full width, while placeholder icons
                        // keep wrapParams.
                        button.layoutParams = fullWidthParams
                    }
                }

                AttributeType.VIDEO -> {
                    val button = fieldViews[field.uuid] as ImageButton
                    val videoFile = File(AppDirectories.getPhotosDirectory(),value.value)
                    if(value.value.isBlank() || !videoFile.exists()) {
                        button.tag = ""
                        button.setImageResource(R.drawable.ic_video_call_black_48dp)
                    }
                    else {
                        button.tag = value.value
                        // createVideoThumbnail returns null when it cannot get a frame. In that
                        // case the button keeps the video icon and its wrap size.
                        val bitmap = ThumbnailUtils.createVideoThumbnail(
                                File(AppDirectories.getPhotosDirectory(),value.value).absolutePath,
                                MediaStore.Images.Thumbnails.MINI_KIND
                            )
                        if(bitmap != null) {
                            button.setImageBitmap(bitmap)
                            button.layoutParams = fullWidthParams
                        }
                        else
                            button.setImageResource(R.drawable.ic_video_call_black_48dp)
                    }
                }
                // Audio has no preview. The play icon only signals that a recording file exists.
                AttributeType.AUDIO -> {
                    val button = fieldViews[field.uuid] as ImageButton
                    val audioFile = File(AppDirectories.getPhotosDirectory(),value.value)
                    if(value.value.isBlank() || !audioFile.exists()) {
                        button.tag = ""
                        button.setImageResource(R.drawable.ic_mic_black_48dp)
                    }
                    else {
                        button.tag = value.value
                        button.setImageResource(R.drawable.ic_play_arrow_black_48dp)
                    }
                }
            }
            //Disable the input once its value is shown
            fieldViews[field.uuid]?.isEnabled = false
        }
    }

    /**
     * Needs a saved feature, because the capture is tied to the feature id. If the button has
     * media, a dialog offers view, retake and delete; if not, it goes straight to capture.
     */
    private fun showPhotoOptions(btn: ImageButton) {
        if(itemId == null) {
            showFragmentToast(this, R.string.photo_save_no_point)
            return
        }

        // The button tag holds the media file name, so the views are
        // searched by value to find the field id.
        var fieldId = ""
        // The button is matched by equality against each stored view. An empty result means the
        // button is not among the views of the current build.
        for(id : String in fieldViews.keys)
            if(fieldViews[id] == btn)
                fieldId = id

        if(fieldId == "") {
            showFragmentToastMessage(this, "Cannot find attribute field!")
            return
        }

        // The host activity must be MapsActivity, or this cast throws.
        val parentActivity = activity as MapsActivity

        // The tag is compared by equality, so the empty string set in createInputView or after a
        // delete counts as "no photo".
        if(btn.tag != "") {
            val items = arrayOf<CharSequence>(
                getString(R.string.view_photo),
                getString(R.string.take_new_photo),
                getString(R.string.delete_photo))

            val dialog = AlertDialog.Builder(requireContext())

            // item is the index into items: 0 views, 1 retakes and any other index deletes.
            dialog.setItems(items) { _, item ->
                when(item) {
                    0 -> {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        // The authority is the package name plus ".provider" and must match a
                        // FileProvider declared by the app. The read-permission flag lets the
                        // viewer open the content URI.
                        val photoUri = FileProvider.getUriForFile(
                                parentActivity,
                                parentActivity.applicationContext.packageName + ".provider",
                                File(AppDirectories.getPhotosDirectory(),btn.tag.toString())
                        )
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.setDataAndType(
                            photoUri,
                            "image/*"
                        )
                        startActivity(intent)
                    }
                    1 -> {
                        // Passes the layer, feature, field and button so the capture can be tied
                        // to this field and shown on this button.
                        parentActivity.mediaCapture.takePhoto(LayerID,itemId!! ,fieldId,this, btn)
                    }
                    else -> {
                        val builder = AlertDialog.Builder(requireContext())
                        builder.setIcon(R.drawable.ic_warning_black_36dp)
                        builder.setTitle(R.string.delete_photo)
                        builder.setMessage(getString(R.string.delete_photo_msg))
                        // After deleting the file, the tag is cleared and saved without a toast,
                        // so the stored value no longer names the removed file.
                        builder.setPositiveButton(R.string.yes) { _, _ ->
                            File(AppDirectories.getPhotosDirectory(), btn.tag.toString()).delete()
                            btn.tag = ""
                            btn.setImageResource(R.drawable.baseline_add_a_photo_black_48)
                            btn.layoutParams = wrapParams
                            saveAttributes(false)
                            Toast.makeText(context, R.string.deleted, Toast.LENGTH_SHORT).show()
                        }
                        builder.setNegativeButton(R.string.no, null)
                        builder.show()
                    }
                }
            }
            val alertDialog = dialog.create()
            alertDialog.show()
        }
        else {
            parentActivity.mediaCapture.takePhoto(LayerID,itemId!!,fieldId,this, btn)
        }
    }

    private fun showVideoOptions(btn: ImageButton) {
        if(itemId == null) {
            val string = getString(R.string.video_save_no_point)
            showFragmentToastMessage(this,string)
            return
        }

        // The button tag holds the media file name, so the views are
        // searched by value to find the field id.
        var fieldId = ""
        for(id : String in fieldViews.keys)
            if(fieldViews[id] == btn)
                fieldId = id

        if(fieldId == "") {
            showFragmentToastMessage(this,"Cannot find attribute field!")
            return
        }

        val parentActivity = activity as MapsActivity

        if(btn.tag != "") {
            val items = arrayOf<CharSequence>(
                "Play","New Video Recording",
                "Delete Recording")

            val dialog = AlertDialog.Builder(requireContext())

            dialog.setItems(items) { _, item ->
                when(item) {
                    0 -> {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        val photoUri = FileProvider.getUriForFile(
                            parentActivity,
                            parentActivity.applicationContext.packageName + ".provider",
                            File(AppDirectories.getPhotosDirectory(),btn.tag.toString())
                        )
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.setDataAndType(
                            photoUri,
                            "video/*"
                        )
                        startActivity(intent)
                    }
                    1 -> {
                        parentActivity.mediaCapture.recordVideo(LayerID,itemId!! ,fieldId,this, btn)
                    }
                    else -> {
                        val builder = AlertDialog.Builder(requireContext())
                        builder.setIcon(R.drawable.ic_warning_black_36dp)
                        builder.setTitle(getString(R.string.delete_recording))
                        builder.setMessage(getString(R.string.delete_recording_msg))
                        builder.setPositiveButton(R.string.yes) { _, _ ->
                            File(AppDirectories.getPhotosDirectory(), btn.tag.toString()).delete()
                            btn.tag = ""
                            btn.setImageResource(R.drawable.ic_video_call_black_48dp)
                            btn.layoutParams = wrapParams
                            saveAttributes(false)
                            Toast.makeText(context, R.string.deleted, Toast.LENGTH_SHORT).show()
                        }
                        builder.setNegativeButton("No", null)
                        builder.show()
                    }
                }
            }
            val alertDialog = dialog.create()
            alertDialog.show()
        }
        else {
            parentActivity.mediaCapture.recordVideo(LayerID,itemId!!,fieldId,this, btn)
        }
    }

    /**
     * Unlike photo and video, there is no field-id lookup here: startAudioRecording only receives
     * the fragment and the button.
     */
    private fun showAudioOptions(btn: ImageButton) {
        if(itemId == null) {
            showFragmentToast(this,R.string.audio_save_no_point)
            return
        }

        val parentActivity = activity as MapsActivity

        if(btn.tag != "") {
            val items = arrayOf<CharSequence>(
                getString(R.string.play),
                getString(R.string.new_audio_recording),
                getString(R.string.delete_recording))

            val dialog = AlertDialog.Builder(requireContext())

            dialog.setItems(items) { _, item ->
                when(item) {
                    0 -> {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        val photoUri = FileProvider.getUriForFile(
                            parentActivity,
                            parentActivity.applicationContext.packageName + ".provider",
                            File(AppDirectories.getPhotosDirectory(),btn.tag.toString())
                        )
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.setDataAndType(
                            photoUri,
                            "audio/*"
                        )
                        startActivity(intent)
                    }
                    1 -> {
                        parentActivity.mediaCapture.startAudioRecording(this, btn)
                    }
                    else -> {
                        val builder = AlertDialog.Builder(requireContext())
                        builder.setIcon(R.drawable.ic_warning_black_36dp)
                        builder.setTitle(getString(R.string.delete_recording))
                        builder.setMessage(R.string.delete_recording_msg)
                        builder.setPositiveButton(R.string.yes) { _, _ ->
                            File(AppDirectories.getPhotosDirectory(), btn.tag.toString()).delete()
                            btn.tag = ""
                            btn.setImageResource(R.drawable.ic_mic_black_48dp)
                            btn.layoutParams = wrapParams
                            saveAttributes(false)
                            Toast.makeText(context, R.string.deleted, Toast.LENGTH_SHORT).show()
                        }
                        builder.setNegativeButton(R.string.no, null)
                        builder.show()
                    }
                }
            }
            val alertDialog = dialog.create()
            alertDialog.show()
        }
        else {
            parentActivity.mediaCapture.startAudioRecording(this, btn)
        }
    }

    /**
     * Creates and returns a TextView widget with the field name as label.
     */
    fun createLabel(field: AttributeField): TextView {
        // Media fields get a label built from a string resource with the field name and the type's
        // text. Other fields show just the name.
        val label = TextView(this.context)
        when(field.dataType) {
        	AttributeType.PHOTO, AttributeType.VIDEO, AttributeType.AUDIO -> {
                val s = getString(R.string.attribute_field_label, field.fieldName, field.dataType.toString())
                label.text = s
        	}
            else -> {
                label.text = field.fieldName
            }
        }
        return label
    }

    /**
     * Creates an input view for the specified attribute field, based on the
     * field type.
     */
    fun createInputView(field: AttributeField): View {
        // Every widget made here is later found by its Kotlin type in saveAttributes: EditText for
        // text, Spinner for options and ImageButton for media.
        when(field.dataType) {
            AttributeType.TEXT -> {
                val view = EditText(this.context)
                view.addTextChangedListener(textWatcher)
                view.onFocusChangeListener = focusListener
                return view
            }
        AttributeType.NUMERIC -> {
            val view = EditText(this.context)
            view.addTextChangedListener(textWatcher)
            view.onFocusChangeListener = focusListener
            // Numeric fields accept digits, a decimal point and a minus sign, but the value is
            // still kept and saved as trimmed text.
            view.inputType = (InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_FLAG_DECIMAL or
                    InputType.TYPE_NUMBER_FLAG_SIGNED)
            return view
        }
        AttributeType.OPTIONS -> {
            val spinView = Spinner(this.context)
            // The spinner lists field.options. saveAttributes stores the selected item's text, not
            // its index.
            spinView.adapter = ArrayAdapter(
                this.requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                field.options)
            spinView.onItemSelectedListener = SpinnerSelectListener(spinView,this)
            return spinView
        }
        AttributeType.PHOTO -> {
            val button = ImageButton(this.context, null,
                android.R.style.Widget_Holo_Button_Borderless)
            // An empty tag marks a button with no media yet. This is the state the option dialogs
            // and fillValues test for.
            button.tag = ""
            button.setImageResource(R.drawable.baseline_add_a_photo_black_48)
            button.layoutParams = wrapParams
            // FIT_XY with adjustViewBounds lets the bitmap's aspect ratio set the height once the
            // button is full width. Video and audio use FIT_CENTER instead.
            button.scaleType = ImageView.ScaleType.FIT_XY
            button.adjustViewBounds = true
            button.setOnClickListener { showPhotoOptions(button) }
            return button
        }
        AttributeType.VIDEO -> {
            val button = ImageButton(this.context, null,
                android.R.style.Widget_Holo_Button_Borderless)
            button.tag = ""
            button.setImageResource(R.drawable.ic_video_call_black_48dp)
            button.layoutParams = wrapParams
            button.scaleType = ImageView.ScaleType.FIT_CENTER
            button.setOnClickListener { showVideoOptions(button) }
            return button
        }
        AttributeType.AUDIO -> {
            val button = ImageButton(this.context, null,
                android.R.style.Widget_Holo_Button_Borderless)
            button.tag = ""
            button.setImageResource(R.drawable.ic_mic_black_48dp)
            button.layoutParams = wrapParams
            button.scaleType = ImageView.ScaleType.FIT_CENTER
            button.setOnClickListener { showAudioOptions(button) }
            return button
        }
        }
    }

    /**
     * Rebuilds the widgets from the layer and reloads stored values, so any unsaved edits in the
     * old widgets are lost.
     */
    fun refreshFields() {
        buildFields()
        fillValues()
        setFieldsEnabled(fieldsEnabled)
    }

    fun refresh() = refreshFields()

    /**
     * Saves current attribute's values to storage.
     */
    fun saveAttributes(showToast: Boolean) {
        // Does nothing without a feature id or a stored feature. Every field of the feature's
        // layer is written, changed or not. For example, the text " 12 " is saved as "12", and a
        // field with no widget is saved as an empty string.
        val uid = itemId ?: return
        val feature = Feature.dao.findByUuid(uid) ?: return
        for (field in feature.layer.getAttributeFields()) {
            var value = ""
            val view = fieldViews[field.uuid]
            if (view is EditText)
                value = view.text.toString().trim()
            else if (view is Spinner) {
                value = view.selectedItem?.toString() ?: ""
            }
            else if (view is ImageButton) {
                value = view.tag?.toString() ?: ""
            }
        	// The type is stored by its code along with the feature and field uuids.
        	val attrValue = AttributeValue(uid, field.uuid, field.dataType.code(), value)
            attrValue.save()
        }
        
        if(showToast)
            showFragmentToast(this,R.string.attributes_saved)
        
        // update marker/line label
        val label = feature.getAttributeValues()[feature.layer.labelFieldId]?.value
        if(label != null) {
            if(feature.geometryType == GeometryType.POINT) {
                val map = mapSession?.markers
                // Features are matched by whether the marker tag contains the feature uuid, and
                // the first match is used.
                val foundMarker = map?.firstOrNull { it.tag.contains(uid) }
                if(foundMarker != null) {
                    // The elevation text is empty when the first point has fix quality 0 or when
                    // showing elevation is turned off. Otherwise it is formatted with
                    // UnitFormatter.
                    val elevation =
                        if (feature.loadPoints()[0].fixQuality == 0 || !AppPreferences.instance.isShowElevation)
                            ""
                        else
                            UnitFormatter.formatLengthDecimal(feature.loadPoints()[0].elevation)
                    foundMarker.selected = false
                    foundMarker.options.iconName = elevation
                    foundMarker.options.iconGroup = label
                    foundMarker.options.symbol = feature.layer.style
                    // The marker's options are changed in place, so the rendered symbol must be
                    // rebuilt for the map to show the new label and style.
                    foundMarker.options.updateRenderedSymbol()
                }
            }
            else if(feature.geometryType == GeometryType.LINE) {
                val map = mapSession?.polylines
                val line = map?.firstOrNull { it.tag.contains(uid) }
                // For lines and polygons, the label becomes the style key, not a visible caption.
                line?.let { it.setLineStyleKey(label) }
            }
            else if(feature.geometryType == GeometryType.POLYGON) {
                val map = mapSession?.polygons
                val polygon = map?.firstOrNull { it.tag.contains(uid) }
                polygon?.let { it.styleKey = label }
            }
        }
    }

    /**
     * Enables or disables input fields.
     */
    fun setFieldsEnabled(enabled: Boolean) {
        // Writes the companion flag first, so later refreshes, and instances created afterwards,
        // use the same state.
        fieldsEnabled = enabled
        view?.findViewById<LinearLayout>(ViewIds.attributePanel)?.isEnabled = enabled
        view?.findViewById<ImageButton>(ViewIds.saveButton)?.isEnabled = enabled
        for(fieldId : String in fieldViews.keys) {
            fieldLabels[fieldId]?.isEnabled = enabled
            fieldViews[fieldId]?.isEnabled = enabled
        }
    }

    fun setInteractive(enabled: Boolean) = setFieldsEnabled(enabled)

    fun setFeatureUuid(uuid: String?) { itemId = uuid }

    /**
     * Setting true makes the next focus loss save (when the preference is on) even if no text was
     * typed.
     */
    fun setDrawing(drawing: Boolean) { dirty = drawing }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Reading arguments before super.onCreate still throws when none were set. The itemId
        // setter runs here with no view yet, so only the field is set.
        val args = requireArguments()
        super.onCreate(savedInstanceState)
        LayerID = args.getString("layer_id")!!
        itemId = args.getString("itemID")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated layout has to provide the ids read through ViewIds: fieldContainer,
        // attributePanel and saveButton.
        return inflater.inflate(R.layout.fragment_attribute_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // findViewById is used without a null check here, so the layout must contain the save
        // button.
        view.findViewById<ImageButton>(ViewIds.saveButton).setOnClickListener {
            saveAttributes(true)
        }
        // Same sequence as refreshFields: build the widgets, fill the stored values, then apply
        // the shared enabled flag.
        buildFields()
        fillValues()
        setFieldsEnabled(fieldsEnabled)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Whether input fields are enabled; shared by all instances.
         */
        private var fieldsEnabled = true

        /**
         * A single LayoutParams object is shared by every button set to full width.
         */
        private val fullWidthParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)

        /**
         * Returns the shared instance itself, so any change to it affects every view that uses it.
         */
        fun getFullWidthParams(): LinearLayout.LayoutParams {
            return fullWidthParams
        }

        private val wrapParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)

        /**
         * Reads the thumbnail embedded in the image's EXIF data. ExifInterface throws IOException
         * if the file cannot be read, and fillValues catches it.
         */
        @Throws(IOException::class)
        fun decodeThumbnail(path: String): Bitmap {
            val imageData = ExifInterface(path).thumbnail
            return BitmapFactory.decodeByteArray(imageData, 0, imageData?.size ?: 0)
        }

        /**
         * Builds a fragment with no feature: itemId stays null, so media buttons refuse to capture
         * and saves do nothing until setFeatureUuid supplies an id.
         */
        fun create(layer_id: String): AttributeFragment {
            val fragment = AttributeFragment()
            val args = Bundle()
            args.putString("layer_id", layer_id)
            fragment.LayerID = layer_id
            fragment.arguments = args
            return fragment
        }

        /**
         * Puts both ids into the arguments, which onCreate reads again, and also sets them on the
         * fields directly.
         */
        fun create(feature: Feature): AttributeFragment {
            val fragment = AttributeFragment()
            val args = Bundle()
            args.putString("layer_id", feature.layerId)
            args.putString("itemID", feature.uuid)
            fragment.arguments = args
            fragment.LayerID = feature.layerId
            fragment.itemId = feature.uuid
            return fragment
        }
    }
}
