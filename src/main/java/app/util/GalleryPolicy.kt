/*
 * Three attribute record modes; AppPreferences falls back to IF_MEDIA.
 */
package app.util

enum class GalleryPolicy {
    NEVER,
    IF_MEDIA,
    ALWAYS
}
