package app.gnss.recording

/**
 * Receives the actions of a sidebar panel's buttons.
 */
interface PanelActionListener {
    /**
     * Triggered by the panel's primary button.
     */
    fun onPrimaryAction()
    fun onSecondaryAction()
}
