package app.util

// Remembers the name of the project last opened, so it can be reopened after a restart or crash.
object CrashHandler {
    private const val LAST_PROJECT = "last_project"

    fun rememberProject(name: String) {
        getPreferences().edit().putString(LAST_PROJECT, name).apply()
    }

    /**
     * Empty when nothing was remembered; openPreviousProject then does nothing.
     */
    fun lastProjectName(): String = getPreferences().getString(LAST_PROJECT, "") ?: ""

    fun previousProjectName(): String = lastProjectName()
}
