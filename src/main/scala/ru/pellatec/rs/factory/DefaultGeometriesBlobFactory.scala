/*
 * Reads database locations from environment variables, opens SQLite databases from them and builds
 * a grid-based factory over their connections, to which every extract call is forwarded. The
 * folder and file list are required: if either is missing, an error is logged and the process
 * exits. The label-coordinates database is optional.
 */
package ru.pellatec.rs.factory
import ru.pellatec.rs.db.SqliteDb
import scala.concurrent.Future
import ru.pellatec.Boot

/**
 * Default implementation of extracting binary geometries, delegating to the grid factory
 */
object DefaultGeometriesBlobFactory extends GeometriesBlobFactory {

    /**
     * A missing variable logs an error and exits the process; the ??? only gives the block the
     * String type.
     */
    def databaseFolder: String = Option(System.getenv("DATABASE_FOLDER")).getOrElse {
      Boot.log.error("DATABASE_FOLDER wasn't set");
      System.exit(1);
      ???
    }

    /**
     * Splits a comma-separated value, so "a.db,b.db" yields Array("a.db", "b.db"); a missing
     * variable exits the process the same way as databaseFolder.
     */
    def databaseFiles: Array[String] = Option(System.getenv("DATABASE_FILES")).map(_.split(',')).getOrElse {
      Boot.log.error("DATABASE_FILES weren't set. Specify it like DATABASE_FILES=file1,file2,...");
      System.exit(1);
      ???
    }

    /**
     * With folder "/data" and files "a.db,b.db" this opens "/data/a.db" and "/data/b.db"; being a
     * def, each call opens new databases.
     */
    def geometriesDb = databaseFiles.map(databaseFolder + "/" + _).map(new SqliteDb(_))

    /**
     * A missing variable only logs a warning and yields None.
     */
    def labelCoordinatesDb = Option(System.getenv("DATABASE_LABELCOORDS")).map(new SqliteDb(_)).orElse {
      Boot.log.warn("Warning! DATABASE_LABELCOORDS does not set. Use DATABASE_LABELCOORDS=some render-server");
      None
    }

    /**
     * Built once when the object is initialized, so the environment checks, and any exit, happen
     * on first use of the object.
     */
    val factory: GeometriesBlobFactory =  new GeometriesBlobFactoryGrid(geometriesDb.map(_.connection), labelCoordinatesDb.map(_.connection))  
  
    override def extract(left:Double, top:Double, right:Double, bottom:Double, layers:Seq[Long], styles:Seq[Long], zoom:Int)(implicit alignedWrite: Boolean): Future[Array[Byte]] =
        factory.extract(left, top, right, bottom, layers, styles, zoom)(alignedWrite)
    
}
