package map.edit

// Each object representing an action earlier performed on the Map Window
// must implement the undo() and redo() methods in the EditAction Interface.
interface EditAction {
    /**
     * An action's redo() also performs it the first time, so undo() must cope with redo() never
     * having run.
     */
    fun undo()
    fun redo()
}
