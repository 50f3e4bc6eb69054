package app.shapefile

import app.attributes.GeometryType
import app.codec.ByteEncoder.appendDouble
import app.codec.ByteEncoder.appendInt
import app.codec.ByteEncoder.appendLong
import app.overlay.Feature
import app.overlay.MultiPartFeature
import app.overlay.PointFeature
import app.overlay.PolygonFeature
import app.overlay.Polyline
import app.util.Proj4Transformer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteOrder
import java.util.Stack
import layers.ByteReader

class ShpFeatureReader(private val layer: ShapefileLayer, private val file: File, private val prjWkt: String?) {

    /**
     * Collects CRLF-terminated messages from loadFile, loadCache and saveCache until the next load
     * call.
     */
    var log: String = ""
        private set

    private val layerName: String
    private val srid: Int
    private val withZ: Boolean

    //состояние чтения файла
    private var recordEnd = 0
    private var dataEnd = 0
    private var hasInvalidCoords = false

    var geometryType: GeometryType = GeometryType.POINT
        private set

    /**
     * Filled by loadFile or loadCache. Each clears the list before adding records, and loadFile
     * does so only after its header check passes.
     */
    val features = arrayListOf<Feature>()

    init {
        // These layer values are copied once here, and every feature built by this reader receives
        // them.
        this.layerName = layer.subtitle
        this.srid = layer.zIndex
        this.withZ = layer.isVisible
    }

    /**
     * MultiPatch - для 3D полигонов с высотой
     * читаем как POLYGON
     */
    private fun readMultiPatch(br: ByteReader): PolygonFeature {
        // Пропускаем 32 байта
        br.skip(32)

        val numParts = br.readInt()
        val numPoints = br.readInt()
        checkCounts(br, numParts, numPoints)

        val parts = IntArray(numParts)
        val partTypes = IntArray(numParts)  // типы patch частей

        // Читаем начала частей
        for (i in 0 until numParts) {
            parts[i] = br.readInt()
        }

        // Читаем типы patch частей
        for (i in 0 until numParts) {
            partTypes[i] = br.readInt()
        }

        // Читаем точки
        val points = ArrayList<PointFeature>(numPoints)
        for (i in 0 until numPoints) {
            points.add(readPoint(br))
        }

        // Пропускаем диапазон (2 double)
        br.skip(16)

        // Читаем первый набор значений, сохраняем в radius
        for (i in 0 until numPoints) {
            val m = br.readDouble()
            points[i].radius = m
        }

        // Пропускаем диапазон (2 double)
        br.skip(16)

        // Читаем второй набор значений, сохраняем в angle
        for (i in 0 until numPoints) {
            val z = br.readDouble()
            points[i].angle = z
        }

        // Создаем PolygonFeature
        val feature = PolygonFeature(layerName, srid, withZ)

        // Обрабатываем в зависимости от типа patch части
        for (p in 0 until numParts) {
            val startIdx = parts[p]
            // A part runs up to the next part's start index, and the last part runs to the end of
            // the point list. Example: parts [0, 5] with 8 points give indices 0..4 and 5..7. The
            // other readers slice parts the same way.
            val endIdx = (if (p < numParts - 1) parts[p + 1] else points.size) - 1

            val ringPoints = ArrayList<PointFeature>()
            for (i in startIdx..endIdx) {
                ringPoints.add(points[i])
            }

            // Part types outside 0 to 5 add nothing to the feature.
            when (partTypes[p]) {
                0 -> { // Triangle Strip
                    // Even-indexed points are kept in order, and odd-indexed ones are appended in
                    // reverse, which turns the strip into its outline. Example: strip points 0..5
                    // become 0, 2, 4, 5, 3, 1.
                    val newPoints = Stack<PointFeature>()
                    val tmpPoints = arrayListOf<PointFeature>()
                    for (i in ringPoints.indices) {
                        if (i % 2 == 0) {
                            tmpPoints.add(ringPoints[i]) // Четные индексы вперед
                        } else {
                            newPoints.push(ringPoints[i]) // Нечетные в стек
                        }
                    }
                    while (!newPoints.isEmpty()) {
                        tmpPoints.add(newPoints.pop()) // Выгружаем из стека
                    }
                    feature.rings.add(tmpPoints)
                }

                // внешние контуры
                1, 2, 4 -> {
                    feature.rings.add(ringPoints)
                }

                // внутренние контуры (дыры)
                3, 5 -> {
                    feature.holes.add(ringPoints)
                }
            }
        }

        // Замыкаем полигон
        feature.closed = true

        return feature
    }

    /**
     * Чтение Polygon
     * Для каждого кольца определяем ориентацию:
     * - Clockwise (CW, по часовой) = внешнее кольцо
     * - Counterclockwise (CCW, против часовой) = внутреннее кольцо (дыра)
     */
    private fun readPolygon(br: ByteReader): PolygonFeature {

        //создать объект Полигон
        val feature = PolygonFeature(layerName, srid, withZ)

        //пропустить ограничивающий прямоугольник
        for (i in 0 until 4) {
            br.skip(8)
        }

        val numParts = br.readInt()
        val numPoints = br.readInt()
        checkCounts(br, numParts, numPoints)

        val parts = IntArray(numParts)
        val points = arrayListOf<PointFeature>()

        //прочитать начальные индексы колец полигона
        for (i in 0 until numParts) {
            parts[i] = br.readInt()
        }

        //прочитать точки всех контуров полигона
        for (i in 0 until numPoints) {
            val point = readPoint(br)
            points.add(point)
        }

        //обработка контуров
        for (i in 0 until numParts) {
            val startIdx = parts[i]
            val endIdx = (if (i < numParts - 1) parts[i + 1] else points.size) - 1

            //точки одного контура полигона
            val partPoints = ArrayList<PointFeature>()

            for (j in startIdx..endIdx) {
                partPoints.add(points[j])
            }

            if (isClockwise(partPoints)) {
                feature.rings.add(partPoints)
            } else {
                feature.holes.add(partPoints)
            }

        }

        return feature
    }

    /**
     * Чтение PolygonM
     * Полигон с M-значениями
     */
    private fun readPolygonM(br: ByteReader): PolygonFeature {

        val feature = PolygonFeature(layerName, srid, withZ)

        //пропустить ограничивающий прямоугольник
        for (i in 0 until 4) {
            br.skip(8)
        }

        val numParts = br.readInt()
        val numPoints = br.readInt()
        checkCounts(br, numParts, numPoints)

        val parts = IntArray(numParts)
        val points = ArrayList<PointFeature>(numPoints)

        //прочитать начальные индексы колец полигона
        for (i in 0 until numParts) {
            parts[i] = br.readInt()
        }

        //прочитать точки всех контуров полигона
        for (i in 0 until numPoints) {
            points.add(readPoint(br))
        }

        //проверить, остались ли данные
        val M = DoubleArray(numPoints)
        // The M block is optional. It is read only if bytes remain before recordEnd; otherwise
        // every M value stays 0.
        if (br.position < recordEnd) {

            //пропустить ограничивающий прямоугольник измерений
            br.skip(16)

            //прочитать значения измерений
            for (i in 0 until numPoints) {
                M[i] = br.readDouble()
            }
        } else {
            //заполнить нулями
            for (i in 0 until numPoints) {
                M[i] = 0.0
            }
        }

        //обработка контуров
        for (i in 0 until numParts) {
            val startIdx = parts[i]
            val endIdx = (if (i < numParts - 1) parts[i + 1] else points.size) - 1

            val partPoints = arrayListOf<PointFeature>()

            for (j in startIdx..endIdx) {
                // Radius is zeroed because this shape type has no Z, and radius carries Z in the Z
                // readers.
                points[j].radius = 0.0
                points[j].angle = M[j]
                partPoints.add(points[j])
            }

            if (isClockwise(partPoints)) {
                feature.rings.add(partPoints)
            } else {
                feature.holes.add(partPoints)
            }
        }

        return feature

    }

    /**
     * Чтение PolygonZ
     * Полигон с высотами и M-значениями
     */
    private fun readPolygonZ(br: ByteReader): PolygonFeature {

        val feature = PolygonFeature(layerName, srid, withZ)

        //пропустить ограничивающий прямоугольник
        for (i in 0 until 4) {
            br.skip(8)
        }

        val numParts = br.readInt()
        val numPoints = br.readInt()
        checkCounts(br, numParts, numPoints)

        val parts = IntArray(numParts)
        val points = ArrayList<PointFeature>(numPoints)

        //прочитать начальные индексы колец полигона
        for (i in 0 until numParts) {
            parts[i] = br.readInt()
        }

        //прочитать точки всех контуров полигона
        for (i in 0 until numPoints) {
            points.add(readPoint(br))
        }

        //пропустить ограничивающий прямоугольник высот
        br.skip(16)

        //прочитать значения высот
        val Z = DoubleArray(numPoints)
        for (i in 0 until numPoints) {
            Z[i] = br.readDouble()
        }

        //проверить, остались ли данные
        val M = DoubleArray(numPoints)
        // Optional M is handled as in readPolygonM, while the Z block before it is always read.
        if (br.position < recordEnd) {

            //пропустить ограничивающий прямоугольник измерений
            br.skip(16)

            //прочитать значения измерений
            for (i in 0 until numPoints) {
                M[i] = br.readDouble()
            }
        } else {
            //заполнить нулями
            for (i in 0 until numPoints) {
                M[i] = 0.0
            }
        }

        //обработка контуров
        for (i in 0 until numParts) {
            val startIdx = parts[i]
            val endIdx = (if (i < numParts - 1) parts[i + 1] else points.size) - 1

            val partPoints = arrayListOf<PointFeature>()

            for (j in startIdx..endIdx) {
                points[j].radius = Z[j]
                points[j].angle = M[j]
                partPoints.add(points[j])
            }

            if (isClockwise(partPoints)) {
                feature.rings.add(partPoints)
            } else {
                feature.holes.add(partPoints)
            }
        }

        return feature
    }

    /**
     * Чтение MultiPoint (несколько точек)
     * Возвращаем как Polyline для хранения всех точек
     */
    private fun readMultiPoint(br: ByteReader): Polyline {
        //пропустить ограничивающий прямоугольник
        br.skip(32)

        val numPoints = br.readInt()

        val points = arrayListOf<PointFeature>()
        for (i in 0 until numPoints) {
            val point = readPoint(br)
            points.add(point)
        }

        // MultiPoint variants return a single Polyline holding all points, which the cache stores
        // as type 2.
        return Polyline(layerName, srid, withZ, points)
    }

    /**
     * Чтение MultiPointM
     */
    private fun readMultiPointM(br: ByteReader): Polyline {

        //пропустить ограничивающий прямоугольник
        br.skip(32)

        val numPoints = br.readInt()

        val points = arrayListOf<PointFeature>()
        for (i in 0 until numPoints) {
            val point = readPoint(br)
            points.add(point)
        }

        //пропустить ограничивающий прямоугольник измерений
        br.skip(16)

        //прочитать значения измерений
        for (i in 0 until numPoints) {
            // angle holds M and radius holds Z, as in the other readers.
            points[i].angle = br.readDouble()
        }

        return Polyline(layerName, srid, withZ, points)

    }

    /**
     * Чтение MultiPointZ
     */
    private fun readMultiPointZ(br: ByteReader): Polyline {

        //пропустить ограничивающий прямоугольник
        br.skip(32)

        val numPoints = br.readInt()

        val points = ArrayList<PointFeature>()
        for (i in 0 until numPoints) {
            points.add(readPoint(br))
        }

        //пропустить ограничивающий прямоугольник высот
        br.skip(16)

        //прочитать значения высот
        for (i in 0 until numPoints) {
            points[i].radius = br.readDouble()
        }

        //пропустить ограничивающий прямоугольник измерений
        br.skip(16)

        //прочитать значения измерений
        for (i in 0 until numPoints) {
            points[i].angle = br.readDouble()
        }

        return Polyline(layerName, srid, withZ, points)
    }

    /**
     * Чтение Point (один точечный объект)
     */
    private fun readPoint(br: ByteReader): PointFeature {
        // The first double of each pair goes to y and the second to x. The coordinate check, the
        // projection arrays and the cache all keep this y-then-x order.
        val feature = PointFeature(layerName, srid, withZ)
        feature.y = br.readDouble()
        feature.x = br.readDouble()
        return feature
    }

    /**
     * Чтение PointM
     */
    private fun readPointM(br: ByteReader): PointFeature {
        val feature = PointFeature(layerName, srid, withZ)
        feature.y = br.readDouble()
        feature.x = br.readDouble()
        feature.angle = br.readDouble()
        return feature
    }

    /**
     * Чтение PointZ
     */
    private fun readPointZ(br: ByteReader): PointFeature {
        val feature = PointFeature(layerName, srid, withZ)

        //прочитать координаты
        feature.y = br.readDouble()
        feature.x = br.readDouble()

        //прочитать высоту (radius)
        feature.radius = br.readDouble() //в данном коде используется для хранения высоты
        // M is optional for PointZ. When it is absent, angle keeps whatever value the PointFeature
        // constructor set.
        if (br.position < recordEnd) {
            feature.angle = br.readDouble() //в данном коде используется для хранения M-значения
        }

        return feature
    }

    /**
     * Чтение Polyline (линейный объект)
     */
    private fun readPolyline(br: ByteReader): MultiPartFeature {

        val feature = MultiPartFeature(layerName, srid, withZ)

        //4 * 8 пропустить ограничивающий прямоугольник
        for (i in 0 until 4) {
            br.skip(8)
        }

        val numParts = br.readInt()
        val numPoints = br.readInt()
        checkCounts(br, numParts, numPoints)

        val parts = IntArray(numParts)
        val points = ArrayList<PointFeature>(numPoints)

        //прочитать начальные индексы частей линии
        for (i in 0 until numParts) {
            parts[i] = br.readInt()
        }

        //прочитать точки полилинии
        for (i in 0 until numPoints) {
            val point = readPoint(br)
            points.add(point)
        }

        //обработка частей линии
        for (i in 0 until numParts) {
            val startIdx = parts[i]
            val endIdx = (if (i < numParts - 1) parts[i + 1] else points.size) - 1

            val partPoints = arrayListOf<PointFeature>()

            for (j in startIdx..endIdx) {
                partPoints.add(points[j])
            }

            feature.parts.add(partPoints)
        }

        return feature
    }

    /**
     * Чтение PolylineM
     */
    private fun readPolylineM(br: ByteReader): MultiPartFeature {

        val feature = MultiPartFeature(layerName, srid, withZ)

        //пропустить ограничивающий прямоугольник
        for (i in 0 until 4) {
            br.skip(8)
        }

        val numParts = br.readInt()
        val numPoints = br.readInt()
        checkCounts(br, numParts, numPoints)

        val parts = IntArray(numParts)
        val points = ArrayList<PointFeature>(numPoints)

        //прочитать начальные индексы частей
        for (i in 0 until numParts) {
            parts[i] = br.readInt()
        }

        //прочитать точки
        for (i in 0 until numPoints) {
            points.add(readPoint(br))
        }

        val M = DoubleArray(numPoints)

        //проверить, остались ли данные
        if (br.position < recordEnd) {

            //пропустить ограничивающий прямоугольник измерений
            br.skip(16)

            //прочитать M-значения
            for (i in 0 until numPoints) {
                M[i] = br.readDouble()
            }
        } else {

            //инициализировать нулями
            for (i in 0 until numPoints) {
                M[i] = 0.0
            }
        }

        //обработка частей линии
        for (i in 0 until numParts) {
            val startIdx = parts[i]
            val endIdx = (if (i < numParts - 1) parts[i + 1] else points.size) - 1

            val partPoints = arrayListOf<PointFeature>()

            for (j in startIdx..endIdx) {
                //radius должен быть равен 0
                points[j].radius = 0.0
                points[j].angle = M[j]
                partPoints.add(points[j])
            }

            feature.parts.add(partPoints)
        }

        return feature
    }

    /**
     * Чтение PolylineZ
     */
    private fun readPolylineZ(br: ByteReader): MultiPartFeature {

        val feature = MultiPartFeature(layerName, srid, withZ)

        //пропустить ограничивающий прямоугольник
        for (i in 0 until 4) {
            br.skip(8)
        }

        val numParts = br.readInt()
        val numPoints = br.readInt()
        checkCounts(br, numParts, numPoints)

        val parts = IntArray(numParts)
        val points = ArrayList<PointFeature>(numPoints)

        //прочитать начальные индексы частей полилинии
        for (i in 0 until numParts) {
            parts[i] = br.readInt()
        }

        //прочитать точки полилинии
        for (i in 0 until numPoints) {
            val point = readPoint(br)
            points.add(point)
        }

        //пропустить ограничивающий прямоугольник высот
        br.skip(16)

        //прочитать значения высот
        val Z = DoubleArray(numPoints)
        for (i in 0 until numPoints) {
            Z[i] = br.readDouble()
        }

        //проверить, остались ли данные
        val M = DoubleArray(numPoints)
        if (br.position < recordEnd) {

            //пропустить ограничивающий прямоугольник измерений
            br.skip(16)

            //прочитать значения измерений
            for (i in 0 until numPoints) {
                M[i] = br.readDouble()
            }
        } else {

            //инициализировать нулями
            for (i in 0 until numPoints) {
                M[i] = 0.0
            }
        }

        //обработка частей полилинии
        for (i in 0 until numParts) {
            //вычислить индексы начала и окончания части
            val startIdx = parts[i]
            val endIdx = (if (i < numParts - 1) parts[i + 1] else points.size) - 1

            val partPoints = arrayListOf<PointFeature>()

            for (j in startIdx..endIdx) {
                points[j].radius = Z[j]
                points[j].angle = M[j]
                partPoints.add(points[j])
            }

            feature.parts.add(partPoints)
        }

        return feature
    }

    /**
     * Определение ориентации кольца полигона
     * Clockwise (CW, по часовой) = отрицательная площадь = внешнее кольцо
     * Counterclockwise (CCW, против часовой) = положительная площадь = внутреннее кольцо (дыра)
     */
    private fun checkCounts(br: ByteReader, numParts: Int, numPoints: Int) {
        // This runs before any array is sized from counts taken from the file. Each part index
        // needs 4 bytes and each point 16, and the sum is computed in Long so large counts cannot
        // overflow Int. Example: 2 parts and 5 points need 8 + 80 = 88 bytes before dataEnd. Z and
        // M blocks are not counted, so this is only a lower bound. require throws, and loadFile's
        // catch turns that into a false result.
        val available = (dataEnd - br.position).toLong()
        require(numParts >= 0 && numPoints >= 0 && numParts * 4L + numPoints * 16L <= available) {
            "Invalid SHP record size"
        }
    }

    /**
     * Returns true only for a strictly negative shoelace sum. Callers file true as an outer ring
     * and everything else, including degenerate rings, as a hole.
     */
    private fun isClockwise(partPoints: ArrayList<PointFeature>): Boolean {
        val numPoints = partPoints.size
        var area = 0.0

        //вычислить площадь по формуле шнуровки (без деления на 2, важен только знак)
        for (i in 0 until numPoints - 1) {
            // This relies on the ring being closed, with the last point equal to the first: (i +
            // 1) mod (n - 1) sends the final step back to index 0. Because y holds the first
            // stored coordinate, a negative sum means clockwise. Rings of 0 or 1 points sum to 0
            // and are treated as holes.
            area += partPoints[i].y * partPoints[(i + 1) % (partPoints.size - 1)].x -
                    partPoints[(i + 1) % (partPoints.size - 1)].y * partPoints[i].x
        }

        //отрицательная площадь = CW = внешнее кольцо
        //положительная площадь = CCW = внутреннее кольцо (дыра)

        //возвращаем true если это внешнее кольцо (CW, площадь отрицательная)
        return area < 0
    }

    /**
     * ОСНОВНОЙ МЕТОД: Загрузка Shapefile (.shp)
     */
    private fun loadFile(): Boolean {

        val input = FileInputStream(file)

        val size = file.length().toInt()
        val buffer = ByteArray(size)
        input.read(buffer)
        input.close()

        // A file shorter than the 100-byte main header is rejected before features is cleared.
        if (size < 100) {
            log += "Invalid SHP file header.\r\n"
            return false
        }

        val br = ByteReader(buffer)
        // dataEnd bounds every checkCounts call during this load.
        dataEnd = size
        br.skip(100) //пропускаем 100 байт заголовка шейп файла

        //очищаем список объектов на выходе
        features.clear()

        //номер объекта, используется как приоритет отрисовки
        var index = 0
        var type = 0

        try {
            //читаем все записи файла
            while (!br.isAtEnd()) {

                //пропускаем номер записи, читаем длину содержимого записи
                br.skip(4)
                // The record header length is big-endian and counted in 16-bit words. Doubling
                // gives bytes, and subtracting 4 drops the shape-type int read next. Example: a
                // length of 10 words is 20 bytes, less 4 leaves 16, which is the two doubles of a
                // Point.
                val contentLength =
                    br.readInt(ByteOrder.BIG_ENDIAN) * 2 - 4 //В 16-битных словах, исключая тип объекта

                //тип объекта
                val shapeType = br.readInt()
                type = shapeType

                //вычислить конец записи
                recordEnd = br.position + contentLength

                //читаем разные типы геометрии
                when (shapeType) {
                    1 -> { //Point
                        features.add(readPoint(br))
                    }

                    3 -> { //PolyLine (линия)
                        features.add(readPolyline(br))
                    }

                    5 -> { //Polygon (полигон)
                        features.add(readPolygon(br))
                    }

                    8 -> { //MultiPoint (точки)
                        features.add(readMultiPoint(br))
                    }

                    11 -> { //PointZ (точка с z)
                        features.add(readPointZ(br))
                    }

                    13 -> { //PolylineZ (линия c z)
                        features.add(readPolylineZ(br))
                    }

                    15 -> { //PolygonZ (полигон с z)
                        features.add(readPolygonZ(br))
                    }

                    18 -> { //MultiPointZ (точки с z)
                        features.add(readMultiPointZ(br))
                    }

                    21 -> { //PointM (точка с m)
                        features.add(readPointM(br))
                    }

                    23 -> { //PolylineM (линия с m)
                        features.add(readPolylineM(br))
                    }

                    25 -> { //PolygonM (полигон с m)
                        features.add(readPolygonM(br))
                    }

                    28 -> { //MultiPointM (точки с m)
                        features.add(readMultiPointM(br))
                    }

                    31 -> { //MultiPatchZ
                        features.add(readMultiPatch(br))
                    }
                }

                //проверка индекса
                if (features.size > index) {
                    features[index].priority = index
                    index++
                }
            }

            //тип геометрии
            geometryType = when (type) {
                1, 8, 11, 18, 21, 28 -> GeometryType.POINT    // Point, MultiPoint, PointZ, etc
                3, 13, 23 -> GeometryType.LINE               // Polyline, PolylineZ, PolylineM
                5, 15, 25 -> GeometryType.POLYGON            // Polygon, PolygonZ, PolygonM
                31 -> GeometryType.POLYGON                   // MultiPatchZ - читаем как POLYGON
                else -> GeometryType.POINT
            }

        } catch (e: Exception) {
            e.printStackTrace()
            log += "Error reading SHP file.\r\n"
            return false
        }

        //проверка координат
        val pointsForTest = arrayListOf<PointFeature>()
        for (feature in features) {
            when (feature) {
                is PointFeature -> {
                    pointsForTest.add(feature)
                }

                is MultiPartFeature -> {
                    for (part in feature.parts) {
                        for (point in part) {
                            pointsForTest.add(point)
                        }
                    }
                }

                is PolygonFeature -> {
                    for (part in feature.rings) {
                        for (point in part) {
                            pointsForTest.add(point)
                        }
                    }
                    for (part in feature.holes) {
                        for (point in part) {
                            pointsForTest.add(point)
                        }
                    }
                }

                is Polyline -> {
                    for (point in feature.points) {
                        pointsForTest.add(point)
                    }
                }
            }
        }

        if (prjWkt.isNullOrBlank()) {
            for (point in pointsForTest) {

                //есть ли в данной .shp неправильные координаты в целом
                if (point.y in -180.0..180.0 && point.x in -90.0..90.0)
                    continue

                hasInvalidCoords = true
                log += "Invalid coordinates found.\r\n"
                return false

            }

        } else {
            // Pairs are interleaved in y, x order. Example: two points give [y0, x0, y1, x1], and
            // the output array is read back with the same layout.
            val tmpPoints = DoubleArray(pointsForTest.size * 2)
            for (i in pointsForTest.indices) {
                tmpPoints[i * 2] = pointsForTest[i].y
                tmpPoints[i * 2 + 1] = pointsForTest[i].x
            }

            val outCoords = Proj4Transformer.transformPoints(prjWkt, tmpPoints)
            // These PointFeature objects are the same ones held inside features, so writing back
            // projects every feature in place.
            for (i in pointsForTest.indices) {
                pointsForTest[i].y = outCoords[i * 2]
                pointsForTest[i].x = outCoords[i * 2 + 1]
            }
            // The cache stores already-transformed coordinates, so a later loadCache skips the
            // projection. The load then reports the cache write's result: false if writing failed,
            // even though features is filled.
            return saveCache()
        }

        return true
    }

    //загрузка кэш-данных.шейп
    fun loadCache(): Boolean {

        try {
            //чтение файла кэша
            val input = FileInputStream(File(file.absolutePath + ".cache"))

            val size = File(file.absolutePath + ".cache").length().toInt()
            val buffer = ByteArray(size)

            input.read(buffer)
            input.close()

            //очищаем список объектов на выходе
            features.clear()

            val br = ByteReader(buffer)

            //проверяем время изменения файла
            if (br.readLong() != file.lastModified()) {
                log += "Invalid SHP cache.\r\n"
                return false
            }

            //читаем все записи файла
            var tmpType = 0
            while (!br.isAtEnd()) {

                //тип кэш записи
                val featureType = br.readByte()
                tmpType = featureType.toInt()
                //приоритет отрисовки объекта
                val priority = br.readInt()

                //читаем разные типы записей
                when (featureType.toInt()) {
                    //точка
                    1 -> {
                        val feature = PointFeature(layerName, srid, withZ)
                        feature.y = br.readDouble()
                        feature.x = br.readDouble()
                        feature.radius = br.readDouble()
                        feature.angle = br.readDouble()
                        feature.priority = priority
                        features.add(feature)
                    }
                    //набор точек (Polyline)
                    2 -> {
                        val pCount = br.readInt()
                        val points = arrayListOf<PointFeature>()
                        for (i in 0 until pCount) {
                            val feature = PointFeature(layerName, srid, withZ)
                            feature.y = br.readDouble()
                            feature.x = br.readDouble()
                            feature.radius = br.readDouble()
                            feature.angle = br.readDouble()
                            points.add(feature)
                        }
                        val feature = Polyline(layerName, srid, withZ, points)
                        feature.priority = priority
                        features.add(feature)
                    }
                    //мультилиния
                    3 -> {
                        val feature = MultiPartFeature(layerName, srid, withZ)
                        val pCount = br.readInt()
                        for (i in 0 until pCount) {
                            val pqCount = br.readInt()
                            val points = arrayListOf<PointFeature>()
                            for (qI in 0 until pqCount) {
                                val point = PointFeature(layerName, srid, withZ)
                                point.y = br.readDouble()
                                point.x = br.readDouble()
                                point.radius = br.readDouble()
                                point.angle = br.readDouble()
                                points.add(point)
                            }
                            feature.parts.add(points)
                        }
                        feature.priority = priority
                        features.add(feature)
                    }
                    //полигон и мультиполигон
                    4 -> {
                        val feature = PolygonFeature(layerName, srid, withZ)
                        val pCount = br.readInt()
                        for (i in 0 until pCount) {
                            val pqCount = br.readInt()
                            val points = arrayListOf<PointFeature>()
                            for (qI in 0 until pqCount) {
                                val point = PointFeature(layerName, srid, withZ)
                                point.y = br.readDouble()
                                point.x = br.readDouble()
                                point.radius = br.readDouble()
                                point.angle = br.readDouble()
                                points.add(point)
                            }
                            feature.rings.add(points)
                        }
                        val iCount = br.readInt()
                        for (i in 0 until iCount) {
                            val pqCount = br.readInt()
                            val points = arrayListOf<PointFeature>()
                            for (qI in 0 until pqCount) {
                                val point = PointFeature(layerName, srid, withZ)
                                point.y = br.readDouble()
                                point.x = br.readDouble()
                                point.radius = br.readDouble()
                                point.angle = br.readDouble()
                                points.add(point)
                            }
                            feature.holes.add(points)
                        }
                        feature.priority = priority
                        features.add(feature)
                    }
                }

            }
            //тип геометрии
            geometryType = if (tmpType == 3) {
                GeometryType.LINE
            } else if (tmpType == 4) {
                GeometryType.POLYGON
            } else {
                GeometryType.POINT
            }

            return true

        } catch (ex: java.lang.Exception) {
            log += "Error loading SHP cache.\r\n"
            return false
        }
    }

    //загрузка шейп-данных
    fun load(): Boolean {

        // log is reset on each load, so its messages describe only the latest attempt.
        log = ""

        val res = false
        try {
            // Without a projection, the cache is neither read nor written, so every load parses
            // the .shp.
            if (prjWkt.isNullOrBlank()) {
                //читаем как есть, проекция не нужна
                return loadFile()

            } else {
                //проверяем наличие кэша
                if (File(file.absolutePath + ".cache").exists() && loadCache()) {
                    //кэш прочитан, все хорошо
                    return true

                } else {
                    //чтение данных шейп файла, если кэша нет или он не прочитан
                    return loadFile()
                }
            }

        } catch (ex: Exception) {
            // Any exception escaping the loaders yields false, since res is never changed.
            return res
        }
    }

    //сохранение кэш-данных шейп-файла
    fun saveCache(): Boolean {
        try {
            val list = arrayListOf<Byte>()

            //пишем время последнего изменения файла для проверки его актуальности:
            list.appendLong(file.lastModified())

            //записываем все объекты
            for (feature in features) {
                //записываем примитив
                if (feature is PointFeature) {
                    //тип кэш записи
                    val featureType: Byte = 1
                    list.add(featureType)
                    //приоритет отрисовки объекта
                    list.appendInt(feature.priority)
                    //данные шейп файла
                    list.appendDouble(feature.y)
                    list.appendDouble(feature.x)
                    list.appendDouble(feature.radius)
                    list.appendDouble(feature.angle)
                    //записываем набор точек
                } else if (feature is Polyline) {
                    //тип кэш записи
                    val featureType: Byte = 2
                    list.add(featureType)
                    //приоритет отрисовки объекта
                    list.appendInt(feature.priority)
                    //данные шейп файла
                    list.appendInt(feature.points.size)
                    for (j in feature.points) {
                        list.appendDouble(j.y)
                        list.appendDouble(j.x)
                        list.appendDouble(j.radius)
                        list.appendDouble(j.angle)
                    }
                    //записываем мультилинию
                } else if (feature is MultiPartFeature) {
                    //тип кэш записи
                    val featureType: Byte = 3
                    list.add(featureType)
                    //приоритет отрисовки объекта
                    list.appendInt(feature.priority)
                    //данные шейп файла
                    list.appendInt(feature.parts.size)
                    for (j in feature.parts) {
                        list.appendInt(j.size)
                        for (k in j) {
                            list.appendDouble(k.y)
                            list.appendDouble(k.x)
                            list.appendDouble(k.radius)
                            list.appendDouble(k.angle)
                        }
                    }
                    //записываем полигон и мультиполигон
                } else if (feature is PolygonFeature) {
                    //тип кэш записи
                    val featureType: Byte = 4
                    list.add(featureType)
                    //приоритет отрисовки объекта
                    list.appendInt(feature.priority)
                    //данные шейп файла
                    list.appendInt(feature.rings.size)
                    for (j in feature.rings) {
                        list.appendInt(j.size)
                        for (k in j) {
                            list.appendDouble(k.y)
                            list.appendDouble(k.x)
                            list.appendDouble(k.radius)
                            list.appendDouble(k.angle)
                        }
                    }

                    list.appendInt(feature.holes.size)
                    for (j in feature.holes) {
                        list.appendInt(j.size)
                        for (k in j) {
                            list.appendDouble(k.y)
                            list.appendDouble(k.x)
                            list.appendDouble(k.radius)
                            list.appendDouble(k.angle)
                        }
                    }
                }
            }

            //пишем итоговые данные в файл кэша
            val output = FileOutputStream(file.absolutePath + ".cache")
            // The cache file is opened only after every feature is encoded, so an exception during
            // encoding leaves any earlier cache file unchanged.
            val buffer = list.toByteArray()
            output.write(buffer)
            output.close()

        } catch (ex: Exception) {
            // Распечатываем текст исключения
            ex.printStackTrace()

            log += "Error saving SHP cache.\r\n"
            return false
        }

        return true

    }

}
