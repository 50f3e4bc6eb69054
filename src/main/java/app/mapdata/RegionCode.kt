/*
 * Pairs a region code with a display name: toString yields only the name, while equality and
 * hashing both use code and name, keeping the two consistent.
 */
package app.mapdata

class RegionCode (var code:String, private var name: String) {
    override fun toString(): String {
        return name
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RegionCode) return false

        if (code != other.code) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }
}
