/*
 * Declares a contract for anything that exposes a read-only text description.
 */
package app.attributes

interface Described {
    val description: String
}
