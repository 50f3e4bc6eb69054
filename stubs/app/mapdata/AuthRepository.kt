// Stand-in for the map server's sign-in service: its session store (no sign-in service is reachable here).
package app.mapdata

object AuthRepository {
    private var token: String = ""
    private var email: String = ""

    // Only a test sets a session; by default nobody is signed in.
    fun setSession(token: String, email: String) {
        this.token = token
        this.email = email
    }

    fun getToken(): String = token

    fun getSavedEmail(): String = email
}
