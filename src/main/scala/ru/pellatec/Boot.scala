package ru.pellatec

import com.typesafe.config.ConfigFactory
import io.netty.handler.codec.http.HttpMethod.GET
import ru.pellatec.geocode.Reverse
import ru.pellatec.rs.action.GetTile
import xitrum.{Log, Route, Server}

/**
 * Starts the map server: tiles at /:z/:x/:y and reverse geocoding at /reverse.
 */
object Boot extends Log {
  def main(args: Array[String]): Unit = {
    ru.pellatec.render._native.loadLibraries
    Server.start(ConfigFactory.load().getInt("port"), Seq(
      Route[Reverse](GET, "/reverse"),
      Route[GetTile](GET, "/:z/:x/:y")))
  }
}
