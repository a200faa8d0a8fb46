/*
 * Binds every element of an Int or Long sequence to successive Slick parameters, pairing with
 * makeInQueryString's placeholders for IN lists.
 */
package ru.pellatec.activerecord

import scala.slick.jdbc.SetParameter

trait ActiveRecord {

  final val MAX_ARGUMENTS_COUNT = 999

  def seqParam[A](implicit pconv: SetParameter[A]): SetParameter[Seq[A]] = SetParameter[Seq[A]] {
    case (seq, pp) =>
      // Each element fills the next positional placeholder, so placeholder count must equal
      // sequence length.
      for (a <- seq) pconv(a, pp)
  }

  implicit def setLongList = seqParam[Long](SetParameter.SetLong)

  implicit def setIntList = seqParam[Int](SetParameter.SetInt)

  /**
   * Builds one placeholder per value: 3 gives "?,?,?"; 0 gives an empty string.
   */
  def makeInQueryString(size: Int) = ("?," * size).dropRight(1)
}
