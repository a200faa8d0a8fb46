/*
 * Loads the single grid configuration into a sys.Grid, reading the bounds and cell counts by
 * column position.
 */
package ru.pellatec.rs.activerecord

import java.sql.ResultSet

import ru.pellatec.sqlite3.Connection

object Grid extends ActiveRecord {

  def load(implicit connection: Connection) =
    // Only the first row is used, and head throws if grid_config is empty.
    connection.toList(
      "select left, top, right, bottom, cols, rows from grid_config")(extractGrid _).head

  private def extractGrid(rs: ResultSet) = {
    new ru.pellatec.rs.sys.Grid(
      left = rs.getDouble(1), top = rs.getDouble(2),
      right = rs.getDouble(3), bottom = rs.getDouble(4),
      cols = rs.getInt(5), rows = rs.getInt(6)
    )
  }
}
