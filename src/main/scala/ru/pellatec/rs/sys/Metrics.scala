/*
 * Mixes Xitrum logging with timing: debug and info run the by-name block once through time, then
 * log the message with the elapsed wall-clock milliseconds and return the block's result.
 */
package ru.pellatec.rs.sys

import xitrum.Log

/**
 * Mixin Xitrum Log and add time measurement.
 */
trait Metrics extends Log {
  def debug[T](message: String)(block: => T): T = {
    val (executionTime, result) = time[T](block)
    Log.debug(message + s" [completed in ${executionTime}ms]")
    result
  }

  def info[T](message: String)(block: => T): T = {
    val (executionTime, result) = time[T](block)
    Log.info(message + s" [completed in ${executionTime}ms]")
    result
  }

  def time[T](block: => T): (Long, T) = {
    val startAt = System.currentTimeMillis
    val result = block
    (System.currentTimeMillis - startAt, result)
  }
}
