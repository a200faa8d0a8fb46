/*
 * Computes shortest distances from query coordinates to a model geometry made of vertices, line
 * segments and triangles. Model-space results are multiplied by GLOBAL_SCALE. The main path is
 * distance: it builds lazy per-coordinate candidates against vertices, segments and floor
 * triangles, then merges them and keeps the smallest. When the geometry has a positive height and
 * a camera settings getter is supplied, a camera ray is cast per coordinate against vertical walls
 * extruded from the segments and against a roof made by lifting the floor triangles. Any hit there
 * overrides the other candidates with zero.
 */
package ru.pellatec.geocode

import com.vividsolutions.jts.geom.LineSegment
import georegression.metric.alg.DistancePointTriangle3D_F64
import georegression.metric.{Distance3D_F64, Intersection3D_F64}
import georegression.struct.line.LineSegment3D_F64
import georegression.struct.point.{ Point3D_F64, Vector3D_F64 }
import georegression.struct.shapes.Triangle3D_F64
import ru.pellatec.model.ModelMaker.{ Geometry, Vec3 }
import ru.pellatec.render.Camera
import ru.pellatec.render.Camera.Settings

object GeometryUtils {
  type Coordinate = com.vividsolutions.jts.geom.Coordinate
  /**
   * Applied inside distance and minDistanceInMeters only; minDistancesToGeometries and
   * minDistancesToTriangles return unscaled values.
   */
  final val GLOBAL_SCALE = 0.57

  final private val geometryFactory = new com.vividsolutions.jts.geom.GeometryFactory

  /**
   * minBy keeps the first of equal elements, so x1 wins a tie.
   */
  def nearestCoordinateWithDistance[T <: Coordinate](x1: (T, Double), x2: (T, Double)): (T, Double) = List(x1, x2).minBy(_._2)

  /** Returns the shortest distance from each coordinate to the geometries */
  def minDistancesToGeometries[T <: Coordinate](coordinates: Seq[T], geometries: Seq[Triangle3D_F64]): Iterator[(T, Option[Double])] = {
    // The iterator is lazy, so nothing is computed until it is consumed; an empty geometries
    // sequence yields None for that coordinate.
    coordinates.toIterator.map { xy =>
      val point = new Point3D_F64(xy.x, xy.y, xy.z)

      val distance = geometries.map { geometry =>
        Distance3D_F64.distance(geometry, point)
      }.reduceLeftOption(math.min)

      xy -> distance
    }
  }

  def toStr(p: Point3D_F64) = "(" + p.x + ", " + p.y + ", " + p.z + ")"
  def toStr(tri: Triangle3D_F64): String = "==(" + toStr(tri.getV0()) + " " + toStr(tri.getV1()) + " " + toStr(tri.getV2()) + ")=="

  def minDistancesToTriangles[T <: Coordinate](coordinates: Seq[T], triangles: Seq[Triangle3D_F64]): Iterator[(T, Option[Double])] = {
    // alg and closestPoint are mutable and reused for every triangle and coordinate; closestPoint
    // is overwritten by each closestPoint call, so its length is read before the next triangle.
    val alg = new DistancePointTriangle3D_F64()
    val closestPoint = new Point3D_F64()

    coordinates.toIterator.map { xy =>
      val point = new Point3D_F64(xy.x, xy.y, xy.z)

      val distance = triangles.map { triangle =>
        alg.setTriangle(triangle.v0, triangle.v1, triangle.v2)
        alg.closestPoint(point, closestPoint)
        // Squared lengths are compared and the root is taken once on the minimum, e.g. 9 and 16
        // give min 9, then 3.
        new LineSegment3D_F64(point, closestPoint).getLength2
      }.reduceLeftOption(math.min).map(x => math.sqrt(x))

      xy -> distance
    }
  }

  private def toJtsCoord(vec: Vec3): Coordinate = new Coordinate(vec._1, vec._2, vec._3)
  private def toGeoRegressionCoord(vec: Vec3): Point3D_F64 = new Point3D_F64(vec._1, vec._2, vec._3)

  def makeTriangles(geometry: Geometry): Seq[Triangle3D_F64] = makeTriangles(geometry.triangles)
  /**
   * The sum of absolute differences is zero only when all three components are exactly equal, with
   * no tolerance.
   */
  def samePoints(p1: Vec3, p2: Vec3) = math.abs(p1._1 - p2._1) + math.abs(p1._2 - p2._2) + math.abs(p1._3 - p2._3) == 0d
  /**
   * Builds a triple product a·(b×c) with c = (b.x, b.y, 1) and treats a magnitude up to 1e-4 as
   * null. For example, p1=(0,0,0), p2=(1,0,0), p3=(2,0,0) gives b×c=(0,-2,0) and a product of 0,
   * so the triangle is null. With p3=(0,1,0), b×c=(1,0,0) and the product is 1, so the triangle is
   * kept.
   */
  def isNullTriangle(p1: Vec3, p2: Vec3, p3: Vec3): Boolean = {
    val a = new Vector3D_F64(p2._1 - p1._1, p2._2 - p1._2, p2._3 - p1._3)
    val b = new Vector3D_F64(p3._1 - p1._1, p3._2 - p1._2, p3._3 - p1._3)
    val c = new Vector3D_F64(b.getX(), b.getY(), 1)

    math.abs(a.dot(b.cross(c))) <= 1e-4
  }
  /**
   * Vertices are read in consecutive triples, so the array length is expected to be a multiple of
   * three. Triples containing NaN or judged null are dropped.
   */
  def makeTriangles(triangles: Array[Vec3]): Seq[Triangle3D_F64] = triangles.grouped(3).flatMap { coords =>
    if (coords.exists(v => v._1.isNaN || v._2.isNaN || v._3.isNaN)) None
    else if (isNullTriangle(coords(0), coords(1), coords(2))) None
    else {
      val triangleCoords = coords.map(toGeoRegressionCoord)
      Some(new Triangle3D_F64(triangleCoords(0), triangleCoords(1), triangleCoords(2)))
    }
  }.toSeq

  /**
   * Builds a vertical quad from z=0 up to height over the segment's x,y (its z is ignored), split
   * into two triangles along the diagonal p1–p3.
   */
  def zTrianglesFromSegment(line: LineSegment, height: Double): Seq[Triangle3D_F64] = {
    val p1 = new Point3D_F64(line.p0.x, line.p0.y, 0)
    val p2 = new Point3D_F64(line.p1.x, line.p1.y, 0)
    val p3 = new Point3D_F64(p2.x, p2.y, height)
    val p4 = new Point3D_F64(p1.x, p1.y, height)
    Array(new Triangle3D_F64(p1, p2, p3), new Triangle3D_F64(p3, p4, p1))
  }

  /**
    * Calculates the shortest distance from given points to the geometry.
    */
  def distanceVec3(coordinates: Seq[Vec3], geometry: Geometry): Option[(Coordinate, Double)] = distance(coordinates.map(toJtsCoord), geometry)
  def distance[T <: Coordinate](coordinates: Seq[T], geometry: Geometry, cameraSettingsGetter: Option[Coordinate => (Settings, Coordinate, Coordinate)] = None): Option[(T, Double)] = {
    val coordinatesWithDistanceToPoints = coordinates.toIterator.map { xy =>
      xy -> minDistanceInMeters(xy, geometry.points)
    }

    // Vertices are paired into segments, and the pattern only matches pairs, so geometry.lines
    // needs an even length.
    val lines = geometry.lines.grouped(2).map { case Array(first, second) =>
      new LineSegment(toJtsCoord(first), toJtsCoord(second))
    }.toList

    val coordinatesWithDistanceToLines = coordinates.toIterator.map { xy =>
      xy -> lines.map(_.distance(xy)).reduceLeftOption(math.min).map(_ * GLOBAL_SCALE)
    }

    val floor = makeTriangles(geometry)
    val coordinatesWithDistanceToTriangles = minDistancesToTriangles(coordinates, floor).map { case (xy, distance) => xy -> distance.map(_ * GLOBAL_SCALE) }

    // flatMap drops None entries, so a source with no elements adds nothing; if every source is
    // empty, the final result is None.
    val minSeq = (
      coordinatesWithDistanceToPoints ++ coordinatesWithDistanceToTriangles ++ coordinatesWithDistanceToLines
    ).flatMap(x => x._2.map(dist => x._1 -> dist))

    val distanceToWallAndRoof = {
      val toWallAndRoof = if (geometry.height > 0) distancesToWallAndRoof(coordinates, lines, floor, geometry.height, cameraSettingsGetter)
      else None

      // a camera ray hitting a wall or the roof counts as zero distance
      toWallAndRoof.flatMap { seq =>
        // Returns the first coordinate in input order whose ray hit anything, with distance 0.0
        // whatever the hit distance was.
        seq.flatMap(x => x._2.map(_ => x._1 -> 0.0d)).headOption
      }
    }

    // The wall or roof result takes precedence; otherwise the overall nearest candidate is
    // returned.
    distanceToWallAndRoof.orElse(minSeq.reduceLeftOption(nearestCoordinateWithDistance))
  }

  private def pointWithHeight(point: Point3D_F64, height: Double): Point3D_F64 = new Point3D_F64(point.getX, point.getY, height)
  private def triangleWithHeight(triangle: Triangle3D_F64, height: Double): Triangle3D_F64 = {
    val v0 = pointWithHeight(triangle.getV0, height)
    val v1 = pointWithHeight(triangle.getV1, height)
    val v2 = pointWithHeight(triangle.getV2, height)
    new Triangle3D_F64(v0, v1, v2)
  }

  private def distanceToIntersection(triangle: Triangle3D_F64, cameraRay: LineSegment3D_F64): Option[Double] = {
    val intersectionPoint = new Point3D_F64()
    // A positive return code from the library counts as a hit; the distance is measured from the
    // ray's start point A.
    if (Intersection3D_F64.intersection(triangle, cameraRay, intersectionPoint) > 0) {
      Some(new LineSegment3D_F64(cameraRay.getA, intersectionPoint).getLength)
    } else None
  }

  private def project(camera: Camera, point: Point3D_F64): Point3D_F64 = toGeoRegressionCoord(
    camera.project((point.getX, point.getY, point.getZ))
  )

  /**
   * Each vertex is mapped independently through camera.project.
   */
  private def project(camera: Camera, triangle: Triangle3D_F64): Triangle3D_F64 = {
    val v0 = project(camera, triangle.getV0)
    val v1 = project(camera, triangle.getV1)
    val v2 = project(camera, triangle.getV2)
    new Triangle3D_F64(v0, v1, v2)
  }

  private def distancesToWallAndRoof[T <: Coordinate](
    coordinates: Seq[T],
    lines: Seq[LineSegment],
    floor: Seq[Triangle3D_F64],
    height: Double,
    cameraSettingsGetter: Option[Coordinate => (Camera.Settings, Coordinate, Coordinate)]
  ): Option[Seq[(T, Option[Double])]] = {

    // A None getter makes the whole result None, which distance treats as no wall or roof hit.
    cameraSettingsGetter.map { settingsGetter =>
      val roof = floor.map(triangle => triangleWithHeight(triangle, height))

      coordinates.map { coord =>
        val (cameraSettings, viewportCoord, offset) = settingsGetter(coord)

        val distances = Camera.withSettings(cameraSettings) { camera =>
          // The ray endpoints from the camera are shifted in x and y by the getter's offset, while
          // z is kept as returned.
          val (p01, p11) = camera.getLineToPlane((viewportCoord.x, viewportCoord.y), 0.0f)

          val a = (p01._1 + offset.x, offset.y + p01._2, p01._3)
          val b = (p11._1 + offset.x, offset.y + p11._2, p11._3)

          val cameraRay = new LineSegment3D_F64(toGeoRegressionCoord(a), toGeoRegressionCoord(b))

          val toWall = lines.flatMap(line =>
            zTrianglesFromSegment(line, height).flatMap(t =>
              distanceToIntersection(t, cameraRay)
            )
          )

          val toRoof = roof.flatMap(t => distanceToIntersection(t, cameraRay))

          toWall ++ toRoof
        }

        // Keeps the nearest hit across all walls and roof triangles; None when the ray hits none
        // of them.
        val distance = if (distances.nonEmpty) Some(distances.min) else None

        coord -> distance
      }
    }
  }

  private def minDistanceInMeters(xy: Coordinate, vertexes: Seq[(Double, Double, Double)]): Option[Double] = {
    if (vertexes.nonEmpty) {
      // Only x and y are compared, with z ignored. Squared distances are compared and hypot is
      // taken once: xy=(0,0) and vertex (3,4,z) give 5, scaled to 2.85.
      val min = vertexes.minBy { case (vX, vY, vZ) =>
        (xy.x - vX) * (xy.x - vX) + (xy.y - vY) * (xy.y - vY)
      }

      // model distances are converted back with the global scale
      Some(math.hypot(xy.x - min._1, xy.y - min._2) * GLOBAL_SCALE)
    } else None
  }

}
