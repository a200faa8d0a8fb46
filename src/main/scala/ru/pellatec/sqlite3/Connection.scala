package ru.pellatec.sqlite3

import java.io.Closeable
import java.sql.{DriverManager, PreparedStatement, ResultSet}

import scala.collection.mutable.ListBuffer

/**
 * A SQLite database connection (sqlite-jdbc) with the query helpers the active records use.
 */
class Connection(val jdbc: java.sql.Connection) {

  def toList[T](sql: String)(extractor: ResultSet => T): List[T] = toList(sql, extractor, _ => ())

  def toList[T](sql: String, extractor: ResultSet => T, bind: PreparedStatement => Unit): List[T] =
    withPreparedStatement(sql) { statement =>
      bind(statement)
      Connection.toList(statement, extractor)
    }

  /**
   * Rows are read as the iterator is walked; closing it closes the statement.
   */
  def withClosableIterator[T](sql: String)(extractor: ResultSet => T): Iterator[T] with Closeable = {
    val statement = jdbc.prepareStatement(sql)
    val rs = statement.executeQuery()
    new Iterator[T] with Closeable {
      private var ahead = rs.next()
      def hasNext = ahead
      def next() = {
        val value = extractor(rs)
        ahead = rs.next()
        value
      }
      def close() = statement.close()
    }
  }

  /**
   * With storeInCache the statement stays open and belongs to the caller, who closes it.
   */
  def withPreparedStatement[T](sql: String, storeInCache: Boolean = false)(f: PreparedStatement => T): T = {
    val statement = jdbc.prepareStatement(sql)
    if (storeInCache) f(statement)
    else try f(statement) finally statement.close()
  }
}

object Connection {
  def sqlite(file: String): Connection = {
    Class.forName("org.sqlite.JDBC")
    new Connection(DriverManager.getConnection("jdbc:sqlite:" + file))
  }

  def toList[T](statement: PreparedStatement, extractor: ResultSet => T): List[T] = {
    val rs = statement.executeQuery()
    try {
      val rows = ListBuffer[T]()
      while (rs.next()) rows += extractor(rs)
      rows.toList
    } finally rs.close()
  }
}
