/*
 * Serves rendering requests as futures on a pool of at most six threads, each thread holding its
 * own lazily created native renderer. renderRequest acts as a message handler. A render message
 * loads the buffer for the given bounds, draws, encodes a PNG and replies with the bytes. A layers
 * message replies with the layers and styles visible at a view height. Errors reach the requester
 * as a Failure.
 */
package ru.pellatec.rs

import akka.actor.ActorRef
import ru.pellatec.PermanentThreadsPool
import ru.pellatec.rs._native.RS
import ru.pellatec.rs.crs.CRS.Bounds
import ru.pellatec.rs.sys.{Grid, Metrics}

import scala.concurrent.{ExecutionContext, ExecutionContextExecutor, Future}
import scala.util.{Failure, Success}

object GlContext extends Metrics {
  private val MAXIMUM_RENDER_THREADS: Int = 6
  /**
   * Caps the pool at the core count: 8 cores give 6 threads, 4 cores give 4.
   */
  private val RENDER_PARALLELISM = Math.min(Runtime.getRuntime.availableProcessors(), MAXIMUM_RENDER_THREADS)
  implicit private val executionContext: ExecutionContextExecutor = ExecutionContext.fromExecutor(new PermanentThreadsPool(RENDER_PARALLELISM))

  private val nativeRender: ThreadLocal[RS] = new ThreadLocal[RS]()

  // Each thread lazily creates and initialises its own native renderer
  private def render: RS =
    // ThreadLocal yields null on a thread's first call, so Option falls through to creation; the
    // object lock makes renderer creation one thread at a time.
    Option(nativeRender.get()).getOrElse {
      synchronized {
        val rs = new RS(BASE_FOLDER, VBO_SIZE, WIDTH, HEIGHT, SAMPLES)
        initRender(rs)
        nativeRender.set(rs)
        rs
      }
    }

  def renderRequest: PartialFunction[Any, Unit] = {
    case RequireRender(sender, buffer, bounds: Bounds, viewHeight, pitch, colors) =>
      val minX  = bounds.minX
      val minY  = bounds.minY
      val maxX  = bounds.maxX
      val maxY  = bounds.maxY

      // Every render call in this future runs on the same pool thread, so prepare, draw, encode
      // and dispose all use one renderer.
      Future {
        val image = info("fill buffers and render time") {
          render.prepareData(buffer, minX, minY, maxX, maxY, viewHeight, pitch)
          render.renderImage
        }

        val bytes = info("PNG time") {
          render.imageToPng(image, colors)
        }

        render.disposeImage(image)

        bytes
      }.onComplete {
        // Replies go to the ActorRef carried in the message, not to an implicit sender.
        case Success(bytes) => sender ! bytes
        case Failure(error: Throwable) =>
          log.error("Rendering error", error)
          sender ! Failure(error)
      }
    // Both lists are computed inside the future on the requested view height, and any exception is
    // returned as Failure.
    case RequireVisibleLayersAndStyles(sender, viewHeight) =>
      Future {
        sender ! VisibleLayersAndStylesResponse(
          layers = render.visibleLayers(viewHeight),
          styles = render.visibleStyles(viewHeight)
        )
      }.onFailure { case error => sender ! Failure(error) }
  }

  /**
   * If the renderer is not ready, the exception leaves nativeRender unset, so the thread's next
   * request retries creation.
   */
  private def initRender(rs: RS): Unit = {
    rs.beginSession()

    if (rs.isReady) {
      log.info(s"Samples: $SAMPLES")
      val glInfo = RS.getGLInfo
      log.info(s"OpenGL vendor: ${ glInfo.getVendor }")
      log.info(s"OpenGL version: ${ glInfo.getVersion }")
      log.info(s"OpenGL renderer: ${ glInfo.getRenderer }")
      log.info(s"Available video memory: ${ glInfo.getGpuMemorySize }")
      log.info(s"OpenGL extensions: ${ glInfo.getExtensions }")
      log.info(s"OpenGL max texture size: ${ glInfo.getMaxTextureSize }")
    } else {
      val errorMessage: String = "There is no ready render native library"
      log.error(errorMessage)
      throw new IllegalStateException(errorMessage)
    }
  }

  private val BASE_FOLDER = "etc"
  private val VBO_SIZE = 32 * 1024 * 1024
  private val WIDTH = 256
  private val HEIGHT = 256
  /**
   * Sample count comes from WEB_RENDER_SERVER_SAMPLES, defaulting to 4.
   */
  private val SAMPLES = scala.sys.env.getOrElse("WEB_RENDER_SERVER_SAMPLES", "4").toInt

  final case class RequireVisibleLayersAndStyles(sender: ActorRef, viewHeight: Double)

  final case class RequireRender(sender: ActorRef, blob: Array[Byte], bounds: Bounds, viewHeight: Double, pitch: Double, colors: Int)

  final case class VisibleLayersAndStylesResponse(layers: Array[Long], styles: Array[Long])

  case object Shutdown

  /**
   * Forwards the grid to RS's static configureGrid, so it is not tied to any one thread's
   * renderer.
   */
  def useGrid(grid: Grid): Unit = RS.configureGrid(grid.left, grid.top, grid.right, grid.bottom, grid.rows, grid.cols)
}
