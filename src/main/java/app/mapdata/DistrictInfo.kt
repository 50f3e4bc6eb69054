/*
 * Pairs a district's code with the code of its province.
 */
package app.mapdata

data class DistrictInfo(val code: String, val provinceCode: String)
