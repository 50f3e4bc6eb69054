/*
 * Root server address, visible only within this module.
 */
package app.mapdata

internal val baseUrl = "http://maps-backend.example/"
