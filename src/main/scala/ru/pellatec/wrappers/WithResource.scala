/*
 * Runs a block on a resource and calls free once, whether the block returns or throws, then
 * returns or rethrows.
 */
package ru.pellatec.wrappers

object WithResource {
  def apply[T, U](resource: T, free: T => Unit)(block: T => U): U = {
    val result = try {
      block(resource)
    } catch {
      case e: Throwable => {
        free(resource)
        throw e
      }
    }
    free(resource)
    result
  }
}
