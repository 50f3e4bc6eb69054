/*
 * Pairs a project's code with the code of its municipality.
 */
package app.mapdata

data class ProjectInfo(val code: String, val municipalityCode: String)
