/*
 * An item for FilterableListAdapter, matched by uuid and shown by displayName.
 */
package app.layers

data class FilteredListItem(val uuid: String, val displayName: String)
