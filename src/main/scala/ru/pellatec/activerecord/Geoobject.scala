package ru.pellatec.activerecord
import scala.slick.driver.SQLiteDriver.simple._
import scala.slick.jdbc.StaticQuery.interpolation

object Geoobject extends ActiveRecord {
  type Document = ((Long, Byte), String)
  
  def find(ids: Seq[(Long, Byte)])(dbs: Seq[Database]): Iterator[Document] = {
    if(ids.isEmpty) return Iterator.empty // Отсеиваем заведомо пустые запросы
    val uniqueIds = ids.distinct
    dbs.par.flatMap { db =>
      // Ids are sent in chunks of MAX_ARGUMENTS_COUNT per database, so one call may run several
      // queries on each database.
      uniqueIds.grouped(MAX_ARGUMENTS_COUNT).flatMap {
        ids => queryGeoobjects(ids)(db)
      }  
    }.toIterator
  }
  
  private def queryGeoobjects(ids: Seq[(Long, Byte)])(implicit db: Database): List[Document] =
    db.withSession { implicit session: Session =>
      // A database without a document table adds nothing instead of failing the query.
      val hasDocuments = sql"""SELECT exists(
           SELECT * FROM sqlite_master WHERE type = 'table' AND name = 'document')""".as[Boolean].first
      if(hasDocuments) {
        val filter = ids.toSet
        val inIds = ids.map(_._1.toString).mkString(",") // Так в интерполятор подставится как набор значение
        // Only the numeric id goes into the IN list. The filter then drops rows whose (id,
        // provider) pair was not requested.
        sql"""
        select d.id, d.provider, c.content from document d join document_content c on d.content_id = c.id where d.id in (#$inIds)
      """.as[Document].list.filter { case (key, _) => filter.contains(key) }
      } else {
        List.empty[Document]
      }
    }
}
