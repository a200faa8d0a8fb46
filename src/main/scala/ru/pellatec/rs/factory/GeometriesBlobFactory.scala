/*
 * Declares the extraction contract for a bounding box, layers, styles and zoom, and provides a
 * little-endian serializer for implementations. serialize first computes the exact buffer size
 * through totalSize and chunkSize, then writes one chunk per group: a header, then each blob's
 * cell id, type, length, bytes and optional padding. The same implicit alignedWrite flag drives
 * both sizing and writing, so they agree on padding.
 */
package ru.pellatec.rs.factory

import java.nio.ByteBuffer
import java.nio.ByteOrder
import ru.pellatec.rs.activerecord.Raw
import scala.concurrent.Future

trait GeometriesBlobFactory { 
    
  final protected val GEOMETRY_ID_FIELD_SIZE    = 8
  final protected val LAYER_ID_FIELD_SIZE        = 8
  final protected val GEOMETRY_TYPE_FIELD_SIZE  = 4
  final protected val CHUNK_LENGTH_FIELD_SIZE    = 4
  final protected val LENGTH_FIELD_SIZE          = 4
  final protected val CELL_ID_FIELD_SIZE        = 4
  /**
   * 8 + 8 + 4 + 4 = 24 bytes, covering the chunk length, geometry id, layer id and blob count
   * written at the start of each chunk.
   */
  final protected val HEADER_SIZE = GEOMETRY_ID_FIELD_SIZE + LAYER_ID_FIELD_SIZE + CHUNK_LENGTH_FIELD_SIZE + LENGTH_FIELD_SIZE
  final protected val C_STRING_TERMINATOR: Byte = 0

  def extract(left:Double, top:Double, right:Double, bottom:Double, layers:Seq[Long], styles:Seq[Long], zoom:Int)(implicit alignedWrite: Boolean): Future[Array[Byte]]
  
  def serialize(grouped: Iterable[List[Raw]])(implicit alignedWrite: Boolean): Array[Byte] = {

    // The buffer is sized exactly, so any write not counted by chunkSize would overflow it.
    val chunks = ByteBuffer.allocate(totalSize(grouped)).order(ByteOrder.LITTLE_ENDIAN)

    grouped.foreach{ blobs =>
      // Each group must be non-empty, and all its blobs must share one geometry and layer id, as
      // the asserts check.
      val geometryId = blobs.head.geometryId
      val layerId = blobs.head.layerId

      // The chunk length includes its own 24-byte header.
      chunks.putInt(chunkSize(blobs))
      chunks.putLong(geometryId)
      chunks.putLong(layerId)
      chunks.putInt(blobs.size)

      blobs.foreach{ blob =>
        assert(geometryId == blob.geometryId)
        assert(layerId == blob.layerId)  
        
        chunks.putInt(blob.gridId)
        chunks.putInt(blob.geometryType)
        chunks.putInt(blob.data.length)
        chunks.put(blob.data)
        // pad the data up to a 4-byte boundary
        for (_ <- 0 to unalignedSize(blob.data.length) - 1) {
          chunks.put(0: Byte)
        }
      }
  
    }

    chunks.array
  }

  private def totalSize(groups: Iterable[List[Raw]])(implicit alignedWrite: Boolean): Int = groups.foldLeft(0) { (acc, group) => acc + chunkSize(group) }  
  /**
   * One 5-byte blob with alignedWrite gives 24 + 4 + 4 + 4 + 5 + 3 = 44.
   */
  private def chunkSize(group: List[Raw])(implicit alignedWrite: Boolean): Int = HEADER_SIZE + group.foldLeft(0){ (size, blob) => size + CELL_ID_FIELD_SIZE + GEOMETRY_TYPE_FIELD_SIZE + LENGTH_FIELD_SIZE + blob.data.length + unalignedSize(blob.data.length) }
  /**
   * For length 5 this gives (4 - 1) % 4 = 3; for length 8, (4 - 0) % 4 = 0.
   */
  private def unalignedSize(length: Int)(implicit alignedWrite: Boolean): Int = if (alignedWrite) (4 - length % 4) % 4 else 0
    
}
