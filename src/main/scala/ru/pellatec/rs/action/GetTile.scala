/*
 * Serves a tile as a PNG in two round trips to GlContext. It first asks for the visible layers and
 * styles at the view height. It then extracts geometry for the tile and asks for a render. The
 * rendered bytes arrive as a message and are sent back with an image/png header.
 */
package ru.pellatec.rs.action

import scala.util.Failure
import ru.pellatec.rs.crs.CRS
import ru.pellatec.rs.factory.DefaultGeometriesBlobFactory
import ru.pellatec.rs.sys.Metrics
import ru.pellatec.rs.GlContext

class GetTile extends TileRequest with Metrics {

  def execute() = {
    respondTile()
  }

  private def respondTile() = {
    // Captured before the first request so that the logged time covers both round trips.
    val startResponseTime = System.currentTimeMillis
    // Ask GlContext for visible layers/styles first, then render the tile and send the PNG back
    context.become {
      case bs: Array[Byte] => {
        log.info("Common response time: " + (System.currentTimeMillis() - startResponseTime) + " ms")
        response.headers.add("Content-Type", "image/png")
        respondBinary(bs)
      }

      case GlContext.VisibleLayersAndStylesResponse(layers, styles) => {
        val bounds = CRS.tileBounds(zoom,x,y)
        // Geometry is extracted for the zoom-enlarged area, but the render request is given the
        // original tile bounds.
        val enlarge = enlargeForZoom(bounds)
        val futureBlob =  DefaultGeometriesBlobFactory.extract(enlarge.minX,
          enlarge.minY,
          enlarge.maxX,
          enlarge.maxY,
          layers,
          styles,
          zoom)(false)

        futureBlob.map{blob=>
          GlContext.renderRequest(GlContext.RequireRender(
            self,
            blob,
            bounds,
            viewHeight,
            pitch,
            getColors))
        }.onComplete{
          // A failed extraction or render request becomes a 500 response; on success nothing is
          // sent here, because the image arrives later as Array[Byte].
          case Failure(error)=>{
            log.error("Render exception", error)
            respond500Page()
          }
          case _ =>
        }
      }
      case Failure(any)=> respond500Page()
    }
    // Sent only after the handler above is installed, so the reply is routed to it.
    GlContext.renderRequest(GlContext.RequireVisibleLayersAndStyles(self, viewHeight))
  }

  /**
   * Falls back to 0 when the colors parameter is absent.
   */
  private def getColors:Int = paramo[Int]("colors").getOrElse(0)
}
