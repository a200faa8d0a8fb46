// Stand-in for the xitrum web framework, which no registry here serves: only the members this
// project calls, on slf4j.
import org.slf4j.{Logger, LoggerFactory}

package object xitrum {
  /** The working folder, which config/ and public/ are read from. */
  def root: String = System.getProperty("user.dir")
}

package xitrum {
  trait Log {
    lazy val log: Logger = LoggerFactory.getLogger(getClass)
  }

  object Log extends Log {
    def debug(message: String): Unit = log.debug(message)

    def info(message: String): Unit = log.info(message)
  }

  package exception {
    /** getMessage is the name of the missing parameter. */
    case class MissingParam(name: String) extends Exception(name)
  }
}
