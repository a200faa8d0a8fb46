/*
 * Builds one serialized blob of map geometries for a bounding box by querying several SQLite
 * geometry connections in parallel on a fixed thread pool. Construction reads the grid layout from
 * the first connection, hands it to GlContext, and merges land ranges from every connection. Each
 * query thread reuses a prepared statement cached for its own thread and connection pair. Land
 * models and optional labels are added after all queries finish.
 */
package ru.pellatec.rs.factory

import java.sql.PreparedStatement

import ru.pellatec.PermanentThreadsPool
import ru.pellatec.rs.GlContext
import ru.pellatec.rs.activerecord.{Grid, Raw}
import ru.pellatec.sqlite3.Connection
import com.google.common.collect.ImmutableRangeSet
import xitrum.Log

import scala.collection.concurrent
import scala.concurrent.{ExecutionContext, Future}

/**
 * Cache key: case-class equality makes the same thread and connection map to the same entry.
 */
case class ThreadLocalConnectionContext(thread: Thread, connection: Connection)

class GeometriesBlobFactoryGrid(geometryConnections: Seq[Connection], labelsConnection: Option[Connection]) extends GeometriesBlobFactory with Log {

  private val DB_PARALLELISM_FACTOR = 2
  /**
   * For example, 8 cores give 16 pool threads.
   */
  private val DATABASE_PARALLELISM = Runtime.getRuntime.availableProcessors * DB_PARALLELISM_FACTOR
  private implicit val permanentPool = ExecutionContext.fromExecutor(new PermanentThreadsPool(DATABASE_PARALLELISM))

  private val grid = info("Loading grid info") {
    // Needs at least one geometry connection, since head throws on an empty sequence.
    val gridConfig = Grid.load(geometryConnections.head)
    log.info(s"gridConfig cols: ${gridConfig.cols} rows: ${gridConfig.rows} bounds: ${gridConfig.left}, ${gridConfig.top}, ${gridConfig.right}, ${gridConfig.bottom}")
    GlContext.useGrid(gridConfig)
    gridConfig
  }

  private val landRange: ImmutableRangeSet[Integer] = info("Loading landRange from database") {
    // Each connection adds its land ranges to one shared builder, built once.
    geometryConnections.foldLeft(new ImmutableRangeSet.Builder[Integer]())((builder, connection) => {
      Raw.landRangeSet(builder)(connection)
    }).build()
  }

  // prepared statements are cached per thread and connection
  private val threadSafeStatements = concurrent.TrieMap[ThreadLocalConnectionContext, PreparedStatement]()

  private def getContextStatement(context: ThreadLocalConnectionContext) = {
    // The statement is created only the first time a context asks for it, then reused.
    threadSafeStatements.getOrElseUpdate(context, Raw.gridGeometriesForBoundsQuery()(context.connection))
  }

  override def extract(left: Double, top: Double, right: Double, bottom: Double, layers: Seq[Long],
              styles: Seq[Long], zoom: Int)(implicit alignedWrite: Boolean): Future[Array[Byte]] = {

    val layersFilter = layers.toSet
    geometryConnections.map(connection => {
      Future {
        info("Query time") {
          val statement = getContextStatement(ThreadLocalConnectionContext(Thread.currentThread(), connection))
          // Layer ids are narrowed from Long to Int here.
          Raw.gridModelsForBounds(left, top, right, bottom, layersFilter.map(_.toInt))(grid, statement).toList
        }
      }
    })
      .foldLeft(Future.successful(List.empty[List[List[Raw]]]))((acc, queryFuture) => {
        // Chains the futures in order, so any failed query fails the whole result. Prepending
        // reverses connection order.
        acc.flatMap(geometryGroups => queryFuture.map(result => result :: geometryGroups))
      })
      .map(geometryGroups => {
        val landBlobs = Raw.landModelsForBounds(left, top, right, bottom, landRange)(grid)
        val labels = labelsConnection.map(connection => {
          Raw.gridLabelsForBounds(left, top, right, bottom, layersFilter.map(_.toInt), zoom)(grid, connection)
        }).getOrElse(Nil)

        val gridBlobs = mergeGeometries(geometryGroups)
        // Output order is grid geometries, then land, then labels.
        val all = gridBlobs ::: landBlobs ::: labels
        serialize(all)
      })
  }

  private def info[T](message: String)(block: => T) = {
    val startAt = System.currentTimeMillis()
    log.info(message)
    val t = block
    log.info(message + (", done in " + (System.currentTimeMillis() - startAt) + "ms"))
    t
  }

  private def mergeGeometries(geometries: List[List[List[Raw]]]) = {
    // Drops empty groups after flattening the per-connection lists.
    geometries.flatten.filter(_.nonEmpty)
  }
}
