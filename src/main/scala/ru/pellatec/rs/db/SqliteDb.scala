package ru.pellatec.rs.db

import java.io.{File, IOException}

import ru.pellatec.sqlite3.Connection

class SqliteDb(dataBaseFile: String) {
  // The file is checked before connecting, so a missing path fails with an IOException.
  if(!new File(dataBaseFile).exists()) throw new IOException(s"File $dataBaseFile does not exists")
  val connection = Connection.sqlite(dataBaseFile)
}
