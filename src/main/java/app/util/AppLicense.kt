/*
 * Lists the license kinds; only EVALUATION exists.
 */
package app.util

enum class AppLicense {
    EVALUATION
}
