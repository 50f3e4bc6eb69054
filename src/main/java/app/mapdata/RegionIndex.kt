/*
 * Keeps four flat lists and looks up children by parent code: each find method filters one list on
 * its matching code field, sorts ascending by code, and returns a new ArrayList, empty when
 * nothing matches.
 */
package app.mapdata

class RegionIndex {
    var regions = ArrayList<RegionCode>()
    var provinces = ArrayList<DistrictInfo>()
    var districts = ArrayList<MunicipalityInfo>()
    var municipalities = ArrayList<ProjectInfo>()
    fun findProvinces(provinceCode: String): ArrayList<DistrictInfo> {
        return ArrayList(provinces.filter { it.provinceCode == provinceCode }.sortedBy { it.code })
    }
    fun findDistricts(districtCode: String): ArrayList<MunicipalityInfo> {
        return ArrayList(districts.filter { it.districtCode == districtCode }.sortedBy { it.code })
    }
    fun findMunicipalities(municipalityCode: String): ArrayList<ProjectInfo> {
        return ArrayList(municipalities.filter { it.municipalityCode == municipalityCode }.sortedBy { it.code })
    }
}
