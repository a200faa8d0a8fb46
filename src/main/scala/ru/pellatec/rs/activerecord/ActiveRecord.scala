/*
 * Helpers for SQL placeholder strings and for mapping JDBC nulls to Option.
 */
package ru.pellatec.rs.activerecord

import java.sql.ResultSet

trait ActiveRecord {

  def makeInQueryString(size: Int) = {
    ("?," * size).dropRight(1)
  }

  def makeBetweenQueryString(name: String, size: Int) = {
    (s" OR (${name} BETWEEN ? AND ?)" * size).dropWhile(_ != '(')
  }

  def optional[T](rs: ResultSet, value:T): Option[T] = if (rs.wasNull()) Option.empty[T] else Some(value)
}
