/*
 * Maps zoom levels to URL patterns read from redirectRuleForZoom in config/rules.conf, then fills
 * a pattern with a random server letter and the tile coordinates.
 */
package ru.pellatec.rs.db

import java.io.File

import com.typesafe.config.ConfigFactory
import xitrum.root

import scala.collection.JavaConverters._

object RedirectRule {

  private final val servers = Array("a", "b", "c")

  private final val redirectRule = {
    val config = ConfigFactory.parseFile(new File(new File(root, "config"), "rules.conf"))
    config.getConfig("redirectRuleForZoom")
      .entrySet().asScala
      .map(entry => parseZoom(entry.getKey) -> entry.getValue.unwrapped().asInstanceOf[String])
      .toMap
  }

  /**
   * The quotes are stripped because numeric config keys are written quoted, and toInt throws on a
   * key that is not a number.
   */
  private def parseZoom(key: String) = key.replaceAll("\"", "").toInt

  def redirectFor(zoom: Int, x: Int, y: Int): Option[String] = {
    redirectRule.get(zoom).map(
      pattern => {
        // A rounded random value from 0 to 100, taken modulo 3, picks "a", "b" or "c".
        val server = servers (Math.round(Math.random() * 100).toInt % servers.length)
        // replaceFirst substitutes only the first occurrence of each token, and the tokens are
        // treated as regular expressions.
        pattern
          .replaceFirst(":s", server)
          .replaceFirst(":z", zoom.toString)
          .replaceFirst(":x", x.toString)
          .replaceFirst(":y", y.toString)
      }
    )
  }

}
