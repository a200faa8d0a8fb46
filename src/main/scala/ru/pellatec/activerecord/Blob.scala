/*
 * Immutable record of one decoded geometry and its raw bytes.
 */
package ru.pellatec.activerecord

case class Blob(geometryId: Long, provider: Byte, layerId: Long, geometryType: Short, data: Array[Byte], gridId: Int = 0)
