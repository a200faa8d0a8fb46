/*
 * Loads a Typesafe Config file from a home directory and layers an optional environment-specific
 * variant over it. parseWithEnv checks that the base file exists, derives the variant's file name
 * and passes both to parse. parse merges whichever files exist so the variant's keys win.
 * Substitutions are resolved only after the merge.
 */
package ru.pellatec.env

import com.typesafe.config.ConfigFactory._
import com.typesafe.config.Config
import java.io.File
import com.typesafe.config.ConfigParseOptions

trait ConfigurationFactory {

  val options = ConfigParseOptions.defaults()

  /**
   * Example:
   *
   * val config = parseWithEnv(
   *   config = "nms-config.conf",
   *   home = "/path/to/config/default",
   *   environment ="ci")
   */
  def parseWithEnv(
    config: String,
    home: String = sys.env.get("JS_CONFIGURATION_HOME").getOrElse(throw new IllegalStateException("Enviroment variable JS_CONFIGURATION_HOME is not set")),
    environment: String = sys.env.get("JS_CONFIGURATION_ENVIRONMENT").getOrElse("default")): Config = {

    val homeFile = new File(home)
    val file = new File(homeFile, config)
    if (!file.exists()) throw new IllegalStateException(s"Config file ${file.toString} does not exists")
    // Inserts -environment before the last extension, so nms-config.conf with ci becomes
    // nms-config-ci.conf.
    val environmentFile = new File(homeFile, config.replaceFirst("(\\.[^\\.]*$)", s"-$environment$$1"))

    parse(Seq(
      environmentFile,
      file))
      .resolve()
  }
  
  private def parse(file: Seq[File]): Config = {
    val filtered = file.filter(_.exists())
    val configs = filtered.map(x => parseFileAnySyntax(x, options))
    val head = configs.head
    val tail = configs.tail
    tail.foldLeft(head) { (union, config) => union.withFallback(config) }
  }

}
