/*
 * Lists two view modes, map and drawing.
 */
package app.map

enum class ViewMode { MAP, DRAWING }
