package map.tiles

// Support multiple map types for Google Maps (Hybrid, Satellite, Map)
enum class GoogleMapType(private val tileId: Int) {
    /**
     * Each value takes its id from the provider's companion object.
     */
    MAP(GoogleOfflineProvider.GoogleConstants.mapId),                // Google Maps
    SATELLITE(GoogleOfflineProvider.GoogleConstants.satelliteId),    // Google Satellite
    /**
     * The Google tile server layer letters appear in GoogleTileSource, not here.
     */
    HYBRID(GoogleOfflineProvider.GoogleConstants.hybridId),          // Google Hybrid (Satellite + Labels)
    TERRAIN(GoogleOfflineProvider.GoogleConstants.terrainId)         // Google Terrain
}
