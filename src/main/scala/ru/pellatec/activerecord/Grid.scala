/*
 * Fetches grid cell payloads from one or more databases and decodes them into Blob records. Cell
 * indexes are queried in chunks, with each database handled in parallel. An implicit row reader
 * passes each row's cell id and bytes to extractModels. That method's three nested readers share
 * one little-endian ByteBuffer, so each reader must consume exactly the bytes its size field
 * claims.
 */
package ru.pellatec.activerecord

import java.nio.{ByteOrder, ByteBuffer}
import scala.slick.jdbc.{GetResult, StaticQuery, JdbcBackend}

object Grid extends ActiveRecord {
  val SIZEOF_GEOMETRY_ID = java.lang.Long.SIZE / 8
  private val SIZEOF_CHAR_ID = 1
  private val SIZEOF_BLOB_SIZE = 2

  private val SIZEOF_LOCALE = 2
  private val SIZEOF_STYLE_ID = Integer.SIZE / 8
  private val SIZEOF_LAYER_ID = Integer.SIZE / 8
  private val SIZEOF_ZOOM = 1
  private val SIZEOF_SEGMENTS_COUNT = 2
  private val SIZEOF_TEXT_SIZE = 2
  private val SIZEOF_SEGMENT_STYLE = Integer.SIZE / 8
  private val SIZEOF_SEGMENT_TEXT_SIZE = 2

  // Reads little-endian layer records: layer id, layer size, then size-prefixed groups of models
  def extractModels(cellId: Int, optionalBytes: Array[Byte]): List[List[Blob]] = {
    // A null column value decodes as an empty buffer, giving Nil.
    val bytes = Option(optionalBytes).getOrElse(Array())
    val buffer: ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    def getModels(layer: Int)(restSize: Int, acc: List[Blob]): List[Blob] = {
      if (restSize > 0) {
        val id = buffer.getLong
        val provider = buffer.get()
        val geometryType = buffer.get()
        val blobSize = buffer.getShort
        val blob = new Array[Byte](blobSize)
        buffer.get(blob)
        // A record takes 12 header bytes plus its payload, so blobSize 5 uses 8+1+1+2+5 = 17
        // bytes.
        val size = SIZEOF_GEOMETRY_ID + SIZEOF_CHAR_ID + SIZEOF_CHAR_ID + SIZEOF_BLOB_SIZE + blobSize
        // Records are prepended, so each group lists them in reverse of their order in the bytes.
        getModels(layer)(restSize - size, Blob(id, provider, layer, geometryType, blob, cellId) :: acc)
      } else {
        // A record that crosses its group's boundary leaves restSize negative and fails here.
        assert(restSize == 0)
        acc
      }
    }

    def getLayers(layer: Int)(restSize: Int, acc: List[List[Blob]]): List[List[Blob]] = {
      if (restSize > 0) {
        val modelSize = buffer.getShort
        // SIZEOF_BLOB_SIZE covers this group's own size prefix.
        getLayers(layer)(restSize - modelSize - SIZEOF_BLOB_SIZE, getModels(layer)(modelSize, Nil) :: acc)
      } else {
        assert(restSize == 0)
        acc
      }
    }

    def get(acc: List[List[Blob]]): List[List[Blob]] = {
      if (buffer.hasRemaining) {
        val layer: Int = buffer.getInt
        val layerSize: Int = buffer.getInt
        // Groups from later layers end up in front of groups from earlier ones.
        get(getLayers(layer)(layerSize, Nil) ::: acc)
      } else acc
    }

    get(Nil)
  }

  private implicit val getModelsFromGrid = GetResult(r => {
    val cellId = r.nextInt()
    val bytes = r.nextBytes()
    extractModels(cellId, bytes)
  })

  def gridModels(indexes: Seq[Int])(dbs: Seq[JdbcBackend.Database]) = {
    dbs.par.flatMap(implicit db => {
      // MAX_ARGUMENTS_COUNT caps the placeholders per query, and the enclosing implicit db chooses
      // which database each chunk is sent to.
      indexes.grouped(MAX_ARGUMENTS_COUNT).flatMap(getGridBlobs)
    }).seq
  }

  private def getGridBlobs(indexes: Seq[Int])(implicit db: JdbcBackend.Database): scala.List[scala.List[Blob]] = {
    db.withSession { implicit session: JdbcBackend.Session =>
      val in: String = makeInQueryString(indexes.size)
      // Each row yields a list of groups, and flatten merges all rows into one list of groups.
      StaticQuery.query[Seq[Int], List[List[Blob]]]( s"""
        SELECT b.grid_id, c.blob FROM blob b JOIN blob_content c ON b.blob_id = c.id WHERE b.grid_id in ($in)
      """).apply(indexes).list.flatten
    }
  }
}
