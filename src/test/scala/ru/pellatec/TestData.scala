package ru.pellatec

import java.io.File
import java.net.{HttpURLConnection, URL}
import java.nio.{ByteBuffer, ByteOrder}

import ru.pellatec.sqlite3.Connection

import scala.io.Source

/** Databases from the shipped schema, blobs in the stored formats, and requests to the running server. */
object TestData {
  def database(file: File): Connection = {
    file.getParentFile.mkdirs()
    file.delete()
    val connection = Connection.sqlite(file.getPath)
    val schema = Source.fromFile("src/main/resources/schema.sql").mkString
    schema.split(";").map(_.trim).filter(_.nonEmpty).foreach(connection.jdbc.createStatement().executeUpdate)
    connection
  }

  def insert(connection: Connection, sql: String, values: Any*): Unit = connection.withPreparedStatement(sql) { statement =>
    values.zipWithIndex.foreach { case (value, index) => statement.setObject(index + 1, value) }
    statement.executeUpdate()
  }

  /** A geometry blob: the float count, then the floats (x,y pairs and an optional height). */
  def geometry(floats: Float*): Array[Byte] = {
    val buffer = little(4 + 4 * floats.size).putInt(floats.size)
    floats.foreach(buffer.putFloat)
    buffer.array
  }

  /** A cell blob with one layer holding one group: the models (type, data) of one object. */
  def cellBlob(layer: Int, id: Long, models: (Int, Array[Byte])*): Array[Byte] = {
    val group = models.map(_._2.length + 12).sum
    val buffer = little(8 + 2 + group).putInt(layer).putInt(2 + group).putShort(group.toShort)
    models.foreach { case (geometryType, data) =>
      buffer.putLong(id).put(1: Byte).put(geometryType.toByte).putShort(data.length.toShort).put(data)
    }
    buffer.array
  }

  def little(size: Int): ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

  lazy val server: Unit = Boot.main(Array())

  /** Status, content type and body of a GET to the server that Boot started, or to one on another port. */
  def get(path: String, port: String = System.getProperty("port")): (Int, String, Array[Byte]) = {
    server
    val connection = new URL("http://localhost:" + port + path).openConnection().asInstanceOf[HttpURLConnection]
    connection.setReadTimeout(10000)
    val stream = if (connection.getResponseCode < 400) connection.getInputStream else connection.getErrorStream
    val body = Iterator.continually(stream.read()).takeWhile(_ >= 0).map(_.toByte).toArray
    (connection.getResponseCode, connection.getContentType, body)
  }
}
