/*
 * Pairs a municipality's code with the code of its district.
 */
package app.mapdata

data class MunicipalityInfo(val code: String, val districtCode: String)
