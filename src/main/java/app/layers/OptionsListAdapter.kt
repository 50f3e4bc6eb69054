package app.layers

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Choices of an OPTIONS attribute, one row each; stored joined with "||", the form
 * ProjectAttribute.getChoiceList splits again.
 */
class OptionsListAdapter(context: Context, val items: MutableList<String>) :
    ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {

    /**
     * ["Yes", "No"] gives "Yes||No"; an empty list gives "".
     */
    fun joinedChoices(): String = items.joinToString("||")
}
