// Stand-in for the xitrum web framework: actions answer one request each over Netty, with
// the parameters, responses and failure answers that this project's actions use.
package xitrum

import java.nio.charset.StandardCharsets.UTF_8

import akka.actor.Actor
import io.netty.buffer.Unpooled
import io.netty.channel.{ChannelFutureListener, ChannelHandlerContext}
import io.netty.handler.codec.http._
import io.netty.handler.codec.http.HttpHeaderNames._
import io.netty.handler.codec.http.HttpResponseStatus._
import xitrum.exception.MissingParam

import scala.concurrent.ExecutionContext
import scala.reflect.ClassTag

/** What the server hands an action: the channel to answer on and the path and query parameters. */
case class Env(ctx: ChannelHandlerContext, params: Map[String, Seq[String]])

trait Action extends Log {
  private var env: Env = _
  private var chunked = false
  private var headersSent = false
  private var done = false

  val response: HttpResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, OK)

  def execute(): Unit

  /** Answers 400 for a missing parameter and 500 for any other failure, closing the response. */
  private[xitrum] def run(env: Env): Unit = {
    this.env = env
    try execute() catch { case e: Throwable => fail(e) }
  }

  private[xitrum] def fail(error: Throwable): Unit = error match {
    case MissingParam(name) if !headersSent =>
      response.setStatus(BAD_REQUEST)
      respondText("Param '" + name + "' is missing\n")
    case _ =>
      log.error("Action failed", error)
      respond500Page()
  }

  def param[T: ClassTag](key: String): T = params[T](key).head

  def params[T: ClassTag](key: String): Seq[T] = env.params.getOrElse(key, throw MissingParam(key)).map(convert[T])

  def paramo[T: ClassTag](key: String): Option[T] = env.params.get(key).map(values => convert[T](values.head))

  private def convert[T](value: String)(implicit tag: ClassTag[T]): T = (tag.runtimeClass match {
    case java.lang.Integer.TYPE => value.toInt
    case java.lang.Double.TYPE => value.toDouble
    case _ => value
  }).asInstanceOf[T]

  def setChunked(): Unit = chunked = true

  def respondText(text: Any, contentType: String = "text/plain; charset=UTF-8"): Unit =
    respond(text.toString.getBytes(UTF_8), contentType)

  def respondBinary(bytes: Array[Byte]): Unit = respond(bytes, "application/octet-stream")

  def respondLastChunk(): Unit = finish(LastHttpContent.EMPTY_LAST_CONTENT)

  def respond500Page(): Unit = synchronized {
    if (headersSent) finish(LastHttpContent.EMPTY_LAST_CONTENT)
    else {
      response.setStatus(INTERNAL_SERVER_ERROR)
      respondText("Internal Server Error\n")
    }
  }

  private def respond(bytes: Array[Byte], contentType: String): Unit = synchronized {
    if (!done) {
      if (!headersSent) {
        if (!response.headers.contains(CONTENT_TYPE)) response.headers.set(CONTENT_TYPE, contentType)
        if (chunked) response.headers.set(TRANSFER_ENCODING, HttpHeaderValues.CHUNKED)
        else response.headers.set(CONTENT_LENGTH, bytes.length)
        response.headers.set(CONNECTION, HttpHeaderValues.CLOSE)
        env.ctx.write(response)
        headersSent = true
      }
      val content = Unpooled.wrappedBuffer(bytes)
      if (chunked) env.ctx.writeAndFlush(new DefaultHttpContent(content))
      else finish(new DefaultLastHttpContent(content))
    }
  }

  private def finish(last: LastHttpContent): Unit = synchronized {
    if (!done) {
      done = true
      env.ctx.writeAndFlush(last).addListener(ChannelFutureListener.CLOSE)
      onDone()
    }
  }

  protected def onDone(): Unit = ()
}

/** An action whose execute() runs on a thread pool. */
trait FutureAction extends Action

/** An action that is an actor: execute() runs on its first message, later messages go to `become`. */
trait ActorAction extends Actor with Action {
  implicit def executionContext: ExecutionContext = context.dispatcher

  def receive = {
    case env: Env => run(env)
  }

  override def aroundReceive(receive: Actor.Receive, message: Any): Unit =
    try super.aroundReceive(receive, message) catch { case e: Throwable => fail(e) }

  override protected def onDone(): Unit = context.system.stop(self)
}
