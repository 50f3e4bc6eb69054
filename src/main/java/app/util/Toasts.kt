/*
 * Short toast helpers that take a text or a string resource, plus Fragment forms that show nothing
 * while the fragment has no context.
 */
package app.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

fun showToastMessage(context: Context?, message: String) {
    if (context != null) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}

fun showToast(context: Context, @StringRes id: Int) {
    Toast.makeText(context, id, Toast.LENGTH_SHORT).show()
}

/**
 * The JvmName is needed because the extension below compiles to a static method with the same name
 * and the same (Fragment, String) parameters; showFragmentToast and its extension pair up the same
 * way.
 */
@JvmName("showFragmentToastMessageOf")
fun showFragmentToastMessage(fragment: Fragment, message: String) = showToastMessage(fragment.context, message)

fun Fragment.showFragmentToastMessage(message: String) = showFragmentToastMessage(this, message)

@JvmName("showFragmentToastOf")
fun showFragmentToast(fragment: Fragment, @StringRes id: Int) {
    fragment.context?.let { showToast(it, id) }
}

fun Fragment.showFragmentToast(@StringRes id: Int) = showFragmentToast(this, id)
