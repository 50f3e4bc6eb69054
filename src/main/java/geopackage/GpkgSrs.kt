/*
 * Holds one gpkg_spatial_ref_sys row; readTable reprojects by its authority and code.
 */
package geopackage

data class GpkgSrs(
    val srsId: Int,
    private val srsName: String,
    val authority: String,
    val code: Int,
    private val definition: String,
    private val description: String
)
