/*
 * Reads geocoder.conf from the directory named by JS_CONFIGURATION_HOME, opens one SQLite database
 * per listed file, and builds grid, camera and style settings. The fields initialize top to
 * bottom: config, then folder check, then databases, then the grid read from them, so reordering
 * them breaks initialization; any failure throws IllegalStateException on first access to the
 * object.
 */
package ru.pellatec.configuration

import ru.pellatec.env.ConfigurationFactory
import java.io.File
import scala.slick.driver.SQLiteDriver.simple._
import scala.slick.jdbc.JdbcBackend
import ru.pellatec.grid.Grid
import ru.pellatec.rs.CameraSettings
import ru.pellatec.render.SldStyles

object Configuration extends ConfigurationFactory {
  import com.typesafe.config.{ Config, ConfigFactory }
  ConfigFactory.load()

  def isValid = true
  
  private val config: Config = {
    val jsConfigurationHome: String = sys.env.getOrElse("JS_CONFIGURATION_HOME",
      throw new IllegalStateException("Enviroment variable JS_CONFIGURATION_HOME is not set"))
    parseWithEnv("geocoder.conf", jsConfigurationHome)
  }

  private val databaseFolder = config.getString("databaseFolder")
  /**
   * The comma-separated value is split without trimming, so "a.db, b.db" gives " b.db" with a
   * leading space.
   */
  private val databaseFiles = config.getString("databaseFiles").split(",")

  if (!new File(databaseFolder).isDirectory()) {
    throw new IllegalStateException(s"Database folder '${databaseFolder}' does not exists")
  }

  val databases: Array[JdbcBackend.DatabaseDef] =
    databaseFiles map { fileName =>
      val file = new File(databaseFolder, fileName)
      if(!file.isFile()) {
        throw new IllegalStateException(s"Database folder '${file.getCanonicalPath}' does not exists")
      }
      JdbcBackend.Database.forURL("jdbc:sqlite:" + file.getAbsolutePath(), driver = "org.sqlite.JDBC")
    }

  /**
   * Настройки сетки извлекаются из первой базы, в которой их найдем.
   */
  val grid = databases.toStream.map {
    // The stream is lazy, so databases after the first one returning a grid_config row are not
    // queried; firstOption reads only its first row.
    _ withSession { implicit session: Session =>
      import scala.slick.jdbc.StaticQuery
      val sql = "select left, top, right, bottom, rows, cols from grid_config"
      StaticQuery.queryNA[(Double, Double, Double, Double, Int, Int)](sql).firstOption
    }
  } collectFirst {
    case Some((left, top, right, bottom, rows, cols)) => new Grid(left, top, right, bottom, rows, cols)
  } getOrElse (throw new IllegalStateException("Specified databases do not contain grid parameters"))

  val cameraSettings = CameraSettings(config.getConfig("camera"))
  
  val sldStyles = new SldStyles(new File(config.getString("sldPath")))
}
