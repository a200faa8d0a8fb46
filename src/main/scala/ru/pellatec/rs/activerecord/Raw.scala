package ru.pellatec.rs.activerecord

import java.nio.{ByteBuffer, ByteOrder}
import java.sql.{PreparedStatement, ResultSet}

import ru.pellatec.rs.sys.Grid
import ru.pellatec.rs.RenderConfig
import ru.pellatec.sqlite3.Connection

/**
  * Geometry models.
  */
case class Raw(geometryId : Long, layerId : Long, geometryType : Short, data : Array[Byte], gridId: Int = 0)
case class TextualGeometry(geometryId : Long, layerId : Long, geometry : Option[Array[Byte]],
                                 label : Option[Array[Byte]], x : Option[Float], y : Option[Float])

/**
  * Mock pseudo-geometry for land (is always rendered under the model's geometries)
  */
object LandBlob {
  private final val LAND_LAYER_ID = 1344444415L
  private final val NATIVE_TYPE : Short = 0x12.shortValue
  /**
   * A land placeholder always has id 0 and empty data, and only gridId varies.
   */
  def apply(gridId: Int) = Raw(0, LAND_LAYER_ID, NATIVE_TYPE, Array.empty[Byte], gridId)
}
/**
  * Provides methods for scanning [[Raw]] models from database
  *
  * @see [[ActiveRecord]]
  */
object Raw extends ActiveRecord with Serializable {

  /**
    * Various limit for scanning in [[Raw]] ActiveRecord object.
    * `MAX_QUERY_PARAMETERS` - affects queries by cell indexes (`getModelsForCells`)
    * `GRID_QUERY_SIZE` - affects `gridModelsForBounds` and its prepared queries
    */
  private val MAX_QUERY_PARAMETERS = 999
  private val GRID_QUERY_SIZE = 32
  // empty interval used to pad grid queries up to GRID_QUERY_SIZE intervals
  private val EMPTY_RANGE = Range(1, -1)

  /**
    * Sizes of corresponding datatypes in binary format
    */
  private val SIZEOF_GEOMETRY_ID = 8
  private val SIZEOF_CHAR_ID = 1
  private val SIZEOF_BLOB_SIZE = 2

  /**
    * Column numbers of interval bounds in land range resultset
    */
  private val COL_BEGIN_RANGE = 1
  private val COL_END_RANGE = 2

  /**
    * Reads two columns of given resultset as interval
    *
    * @param rs resultset
    * @return one-to-one mapping with interval on Integer set
    */
  private def getInt2(rs: ResultSet) : (Int, Int) = {
     (rs.getInt(COL_BEGIN_RANGE), rs.getInt(COL_END_RANGE))
  }

  // numbers of recursive substitution steps from built-in config
  private val RECURSION_STEPS = RenderConfig.getRecursionSteps

  // default name of table containing grid-geometry binary data
  private val DEFAULT_GRID_TABLE = "grid_blobs"

  // amount of grid cells to extend grid bounds with
  private val EXTEND_CELLS_AMOUNT = 1

  /**
    * Scans resultset of binary geometry data to build List of Raw models
    *
    * @param layers layer ids to filter binary data by
    * @param rs resultset of single binary row
    * @return list of models
    */
  private def getModelsFromGrid(layers : Set[Int])(rs: ResultSet) : List[List[Raw]] = {
    val gridId = rs.getInt(1)
    // A NULL blob yields no models.
    val data = Option(rs.getBytes(2))
    data match {
      case Some(bytes) =>
        // The blob is little-endian, and the nested readers below share this one buffer, so each
        // read moves a single position forward and the order of calls must follow the byte layout.
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

        @scala.annotation.tailrec
        def getModels(layer: Int, restSize : Int, acc: List[Raw] = List.empty) : List[Raw] = {
          if (restSize > 0) {
            val id = buffer.getLong
            buffer.get // unused byte
            val geometryType = buffer.get
            val blobSize = buffer.getShort
            val bytes = new Array[Byte](blobSize)
            buffer.get(bytes)
            // One record is an 8-byte id, two single bytes, a 2-byte size and the payload:
            // blobSize 20 uses 32 bytes.
            val size = SIZEOF_GEOMETRY_ID + SIZEOF_CHAR_ID + SIZEOF_CHAR_ID + SIZEOF_BLOB_SIZE + blobSize
            // skip geometry with this id
            if (id != 7750160) {
              getModels(layer, restSize - size, Raw(id, layer, geometryType, bytes, gridId) :: acc)
            } else {
              getModels(layer, restSize - size, acc)
            }
          } else {
            // Record sizes must add up exactly to the declared size, otherwise the layout was read
            // out of step.
            assert(restSize == 0)
            acc
          }
        }

        @scala.annotation.tailrec
        def getLayers(layer: Int, restSize: Int, acc: List[List[Raw]] = List.empty) : List[List[Raw]] = {
          if (restSize > 0) {
            val modelSize = buffer.getShort
            // A group uses its Short length prefix plus its payload: modelSize 32 takes 34 bytes
            // off restSize.
            getLayers(layer, restSize - modelSize - SIZEOF_BLOB_SIZE, getModels(layer, modelSize) :: acc)
          } else {
            assert(restSize == 0)
            acc
          }
        }

        /**
          * Tail-recursive scanning buffer, reading models of geometry lines
          *
          * @param acc accumulator with List[Raw] type
          * @return
          */
        @scala.annotation.tailrec
        def getGridModels(acc: List[List[Raw]] = List.empty) : List[List[Raw]] = {
          // The top level repeats an Int layer id and an Int layer size followed by that many
          // payload bytes, until the buffer is used up.
          if (!buffer.hasRemaining) acc
          else {
            val layer = buffer.getInt()
            val layerSize = buffer.getInt()
            getGridModels(
              if (layers.contains(layer)) {
                // Prepending reverses the order of groups relative to the blob.
                getLayers(layer, layerSize) ::: acc
              } else {
                // Layers not in `layers` are skipped by advancing past their payload, so layerSize
                // must count only the bytes after its 8-byte header.
                buffer.position(buffer.position() + layerSize)
                acc
              }
            )
          }
        }

        getGridModels()
      case None =>
        Nil
    }
  }

  /**
    * Collects land grid id ranges to build coverage of land RangeSet
    */
  def landRangeSet(builder: com.google.common.collect.ImmutableRangeSet.Builder[Integer])(implicit connection: Connection) = {
    val rs = com.google.common.collect.TreeRangeSet.create[Integer]()
    val it = connection.withClosableIterator("SELECT from_grid_id, to_grid_id from land_range")(getInt2)
    try it.foreach { case (from, to) =>
      // Closed ranges include both ends. TreeRangeSet merges overlapping ranges, so [1,5] and
      // [4,9] become [1,9].
      rs.add(com.google.common.collect.Range.closed[Integer](from, to))
    } finally {
      // Closing releases the cursor held by the iterator.
      it.close()
    }
    builder.addAll(rs)
    builder
  }
  /**
    * Query for grid bounds
    *
    * Results in entire grid row with binary data.
    *
    * @param connection SQLite3 database connection
    * @return prepared statement
    */
def gridModelsForBoundsQuery(tableName : String)(implicit connection : Connection) : PreparedStatement = {
    val betweenPredicate = makeBetweenQueryString("grid_id", GRID_QUERY_SIZE)
    connection.withPreparedStatement(s"SELECT grid_id, blob FROM $tableName where ($betweenPredicate)", storeInCache = true)(identity)
  }
  /**
    * Query for grid bounds
    *
    * Results in entire grid row with binary data.
    *
    * @param connection SQLite3 database connection
    * @return prepared statement
    */
  def gridGeometriesForBoundsQuery()(implicit connection : Connection) : PreparedStatement = {
    val betweenPredicate = makeBetweenQueryString("grid_id", GRID_QUERY_SIZE)
    connection.withPreparedStatement(
      s"""
         SELECT b.grid_id AS grid_id, c.blob AS blob
         FROM blob b
         JOIN blob_content c ON b.blob_id = c.id
         WHERE ($betweenPredicate)""", storeInCache = true)(identity)
  }

  /**
    * Select geometry models within given `left, top, right, bottom` Mercator bounds
    *
    * Starts by selecting intervals on xy axes of rectangle and ends with flat mapping ResultSet into [[Raw]] models
    * sequence
    *
    * @param left left bound
    * @param top top bound
    * @param right right bound
    * @param bottom bottom bound
    * @param grid implicit [[Grid]] instance to build grid index on given Mercator bounds
    * @param statement implicit prepared grid-query statement {{{SELECT b.grid_id AS grid_id, c.blob AS blob FROM ...}}}
    * @return [[Raw]] models within geographic extent
    */
  def gridModelsForBounds(left: Double, top: Double, right: Double, bottom: Double, layers : Set[Int])(implicit grid: Grid, statement: PreparedStatement): Seq[List[Raw]] = {
    val intervals = grid.indexesIntervalsExtended(left, top, right, bottom, EXTEND_CELLS_AMOUNT).toSeq
    // grouping given intervals to sequence of fixed number of intervals
    val groupedIntervals = intervals.grouped(GRID_QUERY_SIZE).toSeq
    // iterating over groups
    groupedIntervals.flatMap(intervals => {
      // filling tail of list of intervals with empty ranges
      val queryIntervals = if (intervals.size < GRID_QUERY_SIZE) {
        // Padding keeps every one of the GRID_QUERY_SIZE interval slots bound, so the one cached
        // statement fits any group; EMPTY_RANGE binds start 1 and end -2.
        intervals ++ (0 until (GRID_QUERY_SIZE - intervals.size)).map( _ => EMPTY_RANGE)
      } else intervals
      // check intervals number to be correct, must not append more than GRID_QUERY_SIZE
      assert(queryIntervals.size == GRID_QUERY_SIZE)
      // storing numbers to prepared statement
      queryIntervals.zipWithIndex.foreach {case (interval, index) =>
        // Interval i takes parameters 2i+1 and 2i+2: i = 0 uses 1 and 2, i = 31 uses 63 and 64.
        // Range ends are exclusive, so Range(10, 15) binds 10 and 14.
        statement.setInt(index * 2 + 1, interval.start)
        statement.setInt(index * 2 + 2, interval.end - 1)
      }
      // performing query, building Raw geometries out of binary data
      Connection.toList(statement, rs => getModelsFromGrid(layers)(rs)).flatten
    })
  }

  private def getModelsForCells(indexes: Seq[Int], layers : Set[Int], table: String)
                               (implicit connection : Connection): Seq[List[Raw]] = {
    val extractor = getModelsFromGrid(layers)(_ : ResultSet)
    // 1. group indexes
    val groupedIndices = indexes.grouped(MAX_QUERY_PARAMETERS).toSeq
    groupedIndices.flatMap { group =>
      val in = makeInQueryString(group.size)
      val models = connection.toList(s"SELECT grid_id, blob FROM $table where grid_id in ($in)", extractor, statement => {
        // JDBC parameter indices start at 1.
        group.zipWithIndex.foreach { case (id, index) => statement.setInt(index + 1, id) }
      })
      models.flatten
    }
  }

  def extractLabelCells(model : Raw) : Seq[Int] = {
    val glyphBuffer = ByteBuffer.wrap(model.data).order(ByteOrder.LITTLE_ENDIAN)

    /**
      * Tail-recursive scanning buffer, reading grid indexes as Sequence of Int, ignoring other information
      *
      * @param acc accumulator with Seq[Int] type
      * @return accumulator filled with data
      */
    @scala.annotation.tailrec
    def getLabelSegments(acc: List[Int]) : Seq[Int] = {
        // A segment is a Short element count; each element is an Int cell count, that many
        // little-endian Int cell ids, then an Int header size whose bytes are skipped. With
        // cellsCount 3, 12 bytes of ids are read. An empty data array makes this first read throw
        // BufferUnderflowException.
        val elementsCount = glyphBuffer.getShort
        val labelCellsIndices = (1 to elementsCount).flatMap { _ =>
          val cellsCount = glyphBuffer.getInt
          val cellIndices = new Array[Byte](cellsCount * 4)
          glyphBuffer.get(cellIndices)
          val headerSize = glyphBuffer.getInt
          glyphBuffer.position(glyphBuffer.position() + headerSize)
          // asIntBuffer keeps the little-endian order set on the wrapping buffer.
          val intBuffer = ByteBuffer.wrap(cellIndices).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
          val result = Array.ofDim[Int](cellsCount)
          intBuffer.get(result)
          result
        }.toList
      if(glyphBuffer.hasRemaining) {
        getLabelSegments(acc ++ labelCellsIndices)
      } else {
        acc ++ labelCellsIndices
      }
    }

    getLabelSegments(Nil)
  }

  def gridLabelsForBounds(left: Double, top: Double, right: Double, bottom: Double, layers : Set[Int], zoom : Int)
                         (implicit grid: Grid, connection: Connection) = {
    // 0. prepare
    val tableName = s"$DEFAULT_GRID_TABLE$zoom"
    val statement = gridModelsForBoundsQuery(tableName)
    // 1. get cells for extent
    val indexes = grid.indexes(left, top, right, bottom).toSet
    // `exclude` starts empty, so the result holds only cells reached through labels, and the
    // starting indexes appear only if a label points back to them. With zero steps the result is
    // empty and no label models are loaded.
    def recursionStep(step : Int, newCellIndexes : Set[Int], exclude: Set[Int]) : Set[Int] = {
      if (step == 0) exclude
      else {
        // 2. get models
        val models = getModelsForCells(newCellIndexes.toList, layers, tableName).flatten
        // 3. extract labels, save its' grid cells
        val uniqueCells = models.flatMap(model => extractLabelCells(model)).toSet
        // 4. find new cells, store them to query next
        val newIndexes = uniqueCells diff exclude
        // 5. save old and new cells in set
        recursionStep(step - 1, newIndexes, exclude ++ newIndexes)
      }
    }

    val newIndices = recursionStep(RECURSION_STEPS, indexes, Set.empty).toSeq
    val labelModels = getModelsForCells(newIndices, layers, tableName).toList
    statement.close()
    labelModels
  }

  def landModelsForBounds(left: Double, top: Double, right: Double, bottom: Double, landRange: com.google.common.collect.ImmutableRangeSet[Integer])(implicit grid: Grid) = {
    val intervals = grid.indexesIntervals(left, top, right, bottom).toSeq
    // Every grid id inside each interval is tested, and each land cell becomes its own
    // single-element list.
    val blobs = intervals.flatMap(interval => interval.toIterator)
      .filter(gridId => landRange.contains(gridId))
      .map(gridId => LandBlob(gridId)).toList
    blobs.map(_ :: Nil)
  }
}
