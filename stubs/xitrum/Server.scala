// Stand-in for the xitrum web framework: the HTTP server (Netty) that routes requests to actions.
package xitrum

import akka.actor.{ActorSystem, Props}
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.{Channel, ChannelFutureListener, ChannelHandlerContext, ChannelInitializer, SimpleChannelInboundHandler}
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http._

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}
import scala.reflect.ClassTag

/** A route: method, path pattern whose `:name` segments become parameters, and the action class. */
case class Route(method: HttpMethod, pattern: String, action: Class[_ <: Action]) {
  private val segments = pattern.split("/")

  def matches(method: HttpMethod, path: String): Option[Map[String, Seq[String]]] = {
    val parts = path.split("/")
    if (method != this.method || parts.length != segments.length) None
    else segments.zip(parts).foldLeft(Option(Map.empty[String, Seq[String]])) {
      case (found, (segment, part)) if segment.startsWith(":") => found.map(_ + (segment.drop(1) -> Seq(part)))
      case (found, (segment, part)) => found.filter(_ => segment == part)
    }
  }
}

object Route {
  def apply[A <: Action](method: HttpMethod, pattern: String)(implicit tag: ClassTag[A]): Route =
    Route(method, pattern, tag.runtimeClass.asInstanceOf[Class[_ <: Action]])
}

object Server extends Log {
  private lazy val actors = ActorSystem("xitrum")
  private val pool = ExecutionContext.global

  /** Binds the port and serves the routes until the process ends. */
  def start(port: Int, routes: Seq[Route]): Channel = {
    val channel = new ServerBootstrap()
      .group(new NioEventLoopGroup(1), new NioEventLoopGroup())
      .channel(classOf[NioServerSocketChannel])
      .childHandler(new ChannelInitializer[SocketChannel] {
        def initChannel(ch: SocketChannel): Unit = ch.pipeline()
          .addLast(new HttpServerCodec(), new HttpObjectAggregator(1024 * 1024), new Dispatcher(routes))
      })
      .bind(port).sync().channel()
    log.info(s"Listening on port $port")
    channel
  }

  private class Dispatcher(routes: Seq[Route]) extends SimpleChannelInboundHandler[FullHttpRequest] {
    def channelRead0(ctx: ChannelHandlerContext, request: FullHttpRequest): Unit = {
      val decoder = new QueryStringDecoder(request.uri)
      val query = decoder.parameters.asScala.map { case (key, values) => key -> values.asScala.toList }.toMap
      routes.toStream.flatMap(route => route.matches(request.method, decoder.path).map(route -> _)).headOption match {
        case Some((route, pathParams)) =>
          val env = Env(ctx, query ++ pathParams)
          if (classOf[ActorAction].isAssignableFrom(route.action)) actors.actorOf(Props(route.action)) ! env
          else Future(route.action.newInstance().run(env))(pool)
        case None =>
          val response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND,
            Unpooled.copiedBuffer("Not Found\n", java.nio.charset.StandardCharsets.UTF_8))
          response.headers.set(HttpHeaderNames.CONTENT_LENGTH, response.content.readableBytes)
          ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
      }
    }
  }
}
