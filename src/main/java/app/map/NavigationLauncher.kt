/*
 * Opens the device's map app, or a browser, with Google Maps directions to the given coordinates
 * by firing a view intent.
 */
package app.map

import android.content.Context
import android.content.Intent
import android.net.Uri
import geo.LatLng

object NavigationLauncher {

    fun openDirections(context: Context, destination: LatLng) {
        val lat = destination.lat
        val lng = destination.lng

        // %2C is the URL-encoded comma that separates latitude from longitude.
        val url =
            "https://www.google.com/maps/dir/?api=1&destination=${lat}%2C${lng}"

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

        context.startActivity(intent)
    }
}
