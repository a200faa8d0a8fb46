/*
 * Answers reverse-geocoding requests: each latlon point is widened into a square of half-side
 * round, the grid cells overlapping those squares are found, and their stored model blobs are
 * turned into geometries. Each geoobject gets the nearest point and distance to the input
 * coordinates, measured through a camera projection for 3D layers when a zoom is given. Matching
 * JSON documents are loaded, given a "geocode" field and streamed back as a chunked JSON array.
 * The companion object holds the per-zoom camera pitch and height used by the layer filter and the
 * camera setup.
 */
package ru.pellatec.geocode

import com.vividsolutions.jts.geom.{Coordinate => JtsCoordinate}
import org.json4s.JsonDSL._
import org.json4s.jackson.JsonMethods
import org.json4s.JNothing
import ru.pellatec.activerecord.{Blob, Geoobject, Grid => GridAR}
import ru.pellatec.configuration.Configuration._
import ru.pellatec.grid.Grid.Bound
import ru.pellatec.model.ModelMaker
import ru.pellatec.render.Camera
import ru.pellatec.rs.crs.CRS.tileSize
import ru.pellatec.rs.crs.CRS
import xitrum.FutureAction
import xitrum.exception.MissingParam

object Reverse {
  val VIEWPORT_SIZE = (256, 256)
  private final val DEFAULT_LIMIT = 100
  private final val DEFAULT_ROUND = 100d
  private final val MAX_ROUND = 250d

  private final val fov = 45
  private final val halfTanFov = Math.tan(fov / 2.0 * Math.PI / 180)

  private val zoomToHeight = cameraSettings.zoomRange.map(zoom => heightForZoom(zoom)).toArray
  /**
   * cameraSettingsForCoords indexes this array directly by zoom, so entry i matches zoom i only
   * when zoomRange starts at 0, and a zoom past the end throws.
   */
  private val zoomToPitch = cameraSettings.zoomRange.map(zoom => pitchForZoom(zoom)).toArray

  /**
   * halfTanFov is tan(22.5°), about 0.414, so the height is about 1.21 × tileSize(zoom).
   */
  private def heightForZoom(zoom: Int) = tileSize(zoom) / 2 / halfTanFov
  /**
   * Only zooms strictly above slopePitchZoomLevel get the slope pitch; the boundary level itself
   * uses the default pitch.
   */
  private def pitchForZoom(zoom: Int) = if (zoom > cameraSettings.slopePitchZoomLevel) {
    cameraSettings.slopePitchDegrees
  } else {
    cameraSettings.defaultPitchDegrees
  }

  /**
   * Gives None when no zoom is given or the pitch for it is 90 or more; otherwise gives a function
   * that turns a coordinate into camera settings, its pixel position in the 256×256 viewport and
   * the tile origin.
   */
  def cameraSettingsForCoords(zoom: Option[Int]) = {
    zoom.filter(zoom => zoomToPitch(zoom) < 90).map { zoom =>
      val pitch = zoomToPitch(zoom).toDouble

      val rotation = Camera.Rotation(pitch.toFloat, 180f)

      // The y scale is divided by sin(pitch) to stretch the foreshortened axis, e.g. at pitch 30
      // it is 512 / tileSize against 256 / tileSize for x; z is 2.3 times the y scale.
      val scale = (
        VIEWPORT_SIZE._1 / tileSize(zoom),
        VIEWPORT_SIZE._2 / (Math.sin(Math.PI / 180 * pitch) * tileSize(zoom)),
        2.3 * (VIEWPORT_SIZE._2 / (Math.sin(Math.PI / 180 * pitch) * tileSize(zoom)))
      )

      (coord: JtsCoordinate) => {
        val tile = CRS.tile(zoom, coord.x, coord.y)

        val bounds = CRS.tileBounds(zoom, tile._1, tile._2)

        val offsetX = bounds.minX
        val offsetY = bounds.minY

        // The target is the tile centre relative to the tile origin, whose offset is truncated to
        // an integer first.
        val cameraX = bounds.centerX - offsetX.toInt
        val cameraY = bounds.centerY - offsetY.toInt
        val target = (cameraX * scale._1, cameraY * scale._2, 0.0)

        val x = (coord.x - offsetX) / tileSize(zoom) * VIEWPORT_SIZE._1
        // y is flipped so the tile's top edge maps to 0; a point on minY lands at 256.
        val y = (1.0 - (coord.y - offsetY) / tileSize(zoom)) * VIEWPORT_SIZE._2

        (Camera.Settings(
          rotation,
          target,
          scale,
          VIEWPORT_SIZE,
          75,
          -1000,
          1000,
          400
        ), new JtsCoordinate(x, y), new JtsCoordinate(offsetX, offsetY))
      }
    }
  }
}

class Reverse extends FutureAction {
  override def execute() {
    setCors()

    try {
      val token = param[String]("token")

      // Values that fail to parse are dropped by flatMap, so a request whose latlon values all
      // fail is treated as missing.
      val coordinates = params[String]("latlon").flatMap(Coordinate.parseLatLon)
      // The cap applies before dividing by GLOBAL_SCALE (0.57). The default 100 gives about 175.4
      // and the cap of 250 gives about 438.6.
      val round = scala.math.min(paramo[Double]("round").getOrElse(Reverse.DEFAULT_ROUND), Reverse.MAX_ROUND) / GeometryUtils.GLOBAL_SCALE
      val locale = param[String]("locale")
      val offset = paramo[Int]("offset").getOrElse(0)
      val limit = paramo[Int]("limit").getOrElse(Reverse.DEFAULT_LIMIT)

      if (coordinates.isEmpty) {
        throw MissingParam("latlon")
      }

      // distinct makes a cell shared by nearby points load only once.
      val indexes = coordinates
        .map(xy => bound(xy, round))
        .flatMap(grid.indexes)
        .distinct

      val models = GridAR.gridModels(indexes)(databases)

      // Implicit is used in makeGeoobjects
      ModelMaker { implicit modelMaker =>
        // The smallest left and smallest top over all loaded cells form the origin that
        // getModelGeometry measures from.
        val bounds = indexes.map(grid.bounds)
        val left = bounds.minBy(_.left).left
        val top = bounds.minBy(_.top).top
        val modelsOffset = (left, top)

        val zoom = paramo[Int]("zoom")

        val geoobjectsWithDistance = makeGeoobjects(coordinates, models, modelsOffset, offset, limit, zoom)
        val geoobjects = Geoobject.find(geoobjectsWithDistance.keys.toSeq)(databases)

        val documents = geoobjects
          .filter { case ((geometryId, provider), content) => geoobjectsWithDistance.contains((geometryId, provider)) }
          .map { case ((geometryId, provider), content) =>
            // Each document must parse to a JSON object; anything else fails the cast and ends in
            // a 500 response.
            JsonMethods.parse(content).asInstanceOf[org.json4s.JsonAST.JObject] ~ ("geocode" -> geoobjectsWithDistance((geometryId, provider))) }
          .map(JsonMethods.render(_))
          .map(JsonMethods.pretty)

        respondDocuments(documents)
      }
    } catch {
      // A missing parameter answers 400 with its name; any other failure is logged and answers
      // 500.
      case e: MissingParam =>
        response.setStatus(io.netty.handler.codec.http.HttpResponseStatus.BAD_REQUEST)
        respondText("Param '" + e.getMessage + "' is missing\n")
      case e: Throwable =>
        e.printStackTrace()
        log.error(e.getMessage)
        respond500Page()
    }
  }

  def setCors() = {
    response.headers().set("Access-Control-Allow-Origin", "*")
    response.headers().set("Access-Control-Allow-Credentials", "true")
    response.headers().set("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept")
  }

  private def makeGeoobjects(coordinates: Seq[Coordinate],
                             models: Seq[scala.List[Blob]],
                             offset: (Double, Double),
                             skip: Int,
                             limit: Int,
                             zoom: Option[Int] = None)(implicit modelMaker: ModelMaker) = {

    // Clip by layer ids visible on certain zoom
    val visibleLayersForZoom = visibleLayerIds(zoom)

    // The skip and limit apply before grouping, so the result can hold fewer entries than the limit.
    val geoobjectsWithGeometry = models.flatMap { model =>
      // Each blob list must belong to one geometry and provider, since its head supplies the key.
      assert(model.forall(_.geometryId == model.head.geometryId))
      assert(model.forall(_.provider == model.head.provider))
      val filteredModel = visibleLayersForZoom.map { visibleLayers =>
        // Blobs on layers unknown to sldStyles are kept whatever the zoom.
        model.filter(model => visibleLayers.contains(model.layerId) || !sldStyles.allLayers.contains(model.layerId.toInt))
      }.getOrElse(model)
      if (filteredModel.nonEmpty) {
        val modelGeometry = modelMaker.getModelGeometry(filteredModel.toArray, offset)
        modelGeometry.map((model.head.geometryId, model.head.provider, _))
      } else {
        None
      }
    }.drop(skip).take(limit)

    geoobjectsWithGeometry
      .map { geoobjectWithGeometry =>
      val (geometryId, provider, geometry) = geoobjectWithGeometry
      val cameraSettingsGetter = if (sldStyles.all3dLayers.contains(geometry.layerId)) {
        Reverse.cameraSettingsForCoords(zoom)
      } else {
        None
      }
      ((geometryId, provider), GeometryUtils.distance(coordinates, geometry, cameraSettingsGetter))
    }
      .groupBy(_._1)
      .map { element =>
      val (geometryId, provider) = element._1
      val geometriesWithDistance = element._2.map(_._2)
      // A missing distance ranks as Double.MaxValue, so any found distance wins; if none is found,
      // "geocode" becomes JNothing.
      val nearest = geometriesWithDistance.minBy {
        case Some((coordinate, distance)) => distance
        case None => Double.MaxValue
      }
      val distance = nearest
        .map { case (coordinate, distance) =>
          ("lat" -> coordinate.lat) ~
            ("lon" -> coordinate.lon) ~
            ("distance" -> distance)
        }
        .getOrElse(JNothing)
      ((geometryId, provider), distance)
    }
      .toMap
  }

  /**
   * Writes "[", the first document, then each further one prefixed by a comma, then "]"; an empty
   * iterator gives "[]".
   */
  private def respondDocuments(documents: Iterator[String]) = {
    setChunked()

    respondText("[", "application/json")

    if (documents.hasNext) {
      val document = documents.next()
      respondText(document)
      documents.foreach(document => respondText("," + document))
      respondText("]")
    } else {
      respondText("]")
    }

    respondLastChunk()
  }

  /**
   * The search area is a square, not a circle, so corners reach about 1.41 times the radius.
   */
  private def bound(xy: Coordinate, radius: Double) = {
    Bound(
      xy.x - radius,
      xy.y - radius,
      xy.x + radius,
      xy.y + radius
    )
  }

  /**
   * Uses the same height formula as the camera, so layer visibility follows camera height; with no
   * zoom the result is None and nothing is filtered.
   */
  private def visibleLayerIds(zoom: Option[Int]): Option[Set[Long]] = {
    zoom
      .map(Reverse.heightForZoom)
      .map(height => sldStyles.visibleLayerIds(height.toFloat).map(_.toLong).toSet)
  }

}
