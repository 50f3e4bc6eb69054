package map.tiles

// Map types for Bing Maps (Road, Aerial)
enum class BingMapType(private val tileId: Int) {
    /**
     * The ids come from the provider's companion object.
     */
    ROAD(BingOfflineProvider.BingTileKeys.roadId),     // Bing Road
    AERIAL(BingOfflineProvider.BingTileKeys.aerialId)  // Bing Satellite
}
