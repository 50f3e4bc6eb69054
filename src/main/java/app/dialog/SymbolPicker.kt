package app.dialog

import androidx.fragment.app.FragmentManager
import app.attributes.GeometryType
import app.attributes.PointMarker

/** Shows the gallery of point symbols i.e. markers, or of line and polygon symbols. */
object SymbolPicker {
    /**
     * Display the point symbol picker dialog for point layers, the line/polygon
     * symbol picker dialog otherwise.
     *
     * @param fm           FragmentManager instance
     * @param geometryType GeometryType layer geometry type.
     * @param symbol       PointMarker master symbol.
     * @param listener     SymbolListener listener for selected symbol.
     */
    fun showSymbolPicker(
        fm: FragmentManager,
        geometryType: GeometryType,
        symbol: PointMarker,
        listener: SymbolListener
    ) {
        // Setup dialog
        if (geometryType == GeometryType.POINT) {
            val pointDialog = PointSymbolDialog()
            pointDialog.setSymbol(symbol)
            pointDialog.setOnSymbolSelectedListener(object : PointSymbolDialog.SymbolListener {
                override fun onSymbolSelected(selectedSymbol: PointMarker?) {
                    listener.onSymbolSelected(selectedSymbol)
                }
            })

            // An empty tag is used, so the picker cannot be found by tag later.
            pointDialog.show(fm, "")
        } else {
            val lineDialog = SymbolDialog()
            lineDialog.setListener(object : SymbolDialog.SymbolListener {
                override fun onSymbolSelected(symbol: PointMarker) {
                    listener.onSymbolSelected(symbol)
                }
            })
            // Any non-point type other than POLYGON opens the picker in line mode.
            lineDialog.polygon = geometryType == GeometryType.POLYGON
            // The symbol is passed after setPolygon, so the dialog already knows its mode when it
            // receives the symbol.
            lineDialog.symbol = symbol
            lineDialog.show(fm, "")
        }
    }

    /**
     * Symbol listener (callback).
     */
    interface SymbolListener {
        /**
         * Implement this method to return the selected symbol.
         *
         * @param selectedSymbol PointMarker symbol selected.
         */
        fun onSymbolSelected(selectedSymbol: PointMarker?)
    }

    /**
     * Display polygon symbol picker dialog.
     *
     * @param fm          FragmentManager instance.
     * @param symbol      PointMarker master symbol.
     * @param listener    SymbolListener listener for selected symbol.
     */
    fun showPolygonSymbolPicker(
        fm: FragmentManager,
        symbol: PointMarker,
        listener: SymbolListener
    ) {
        // Setup dialog
        val lineDialog = SymbolDialog()
        lineDialog.setListener(object : SymbolDialog.SymbolListener {
            override fun onSymbolSelected(symbol: PointMarker) {
                listener.onSymbolSelected(symbol)
            }
        })
        // This path is only taken for GeoJSON polygon layers. Unlike showSymbolPicker, it always
        // opens in polygon mode whatever the geometry type.
        lineDialog.geoJsonLayer = true
        lineDialog.polygon = true
        lineDialog.symbol = symbol
        lineDialog.show(fm, "")
    }
}
