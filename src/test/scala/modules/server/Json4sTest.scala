/*
 * Feeds raw bodies to the Json4s body parser through a FakeRequest. Valid JSON must parse to a
 * Right, an empty body to Right(JNothing) rather than an error, and malformed JSON to a Left whose
 * result has status 400.
 */
package modules.server

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.stream.Materializer
import org.apache.pekko.util.ByteString
import org.json4s.{JInt, JNothing, JObject}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.http.DefaultHttpErrorHandler
import play.api.test.{FakeRequest, Helpers}

import scala.concurrent.Await
import scala.concurrent.duration._

class Json4sTest {

  @Test def parsesEmptyAndMalformedBodies(): Unit = {
    implicit val system: ActorSystem = ActorSystem("json4s")
    try {
      val json4s = new Json4s(Helpers.stubPlayBodyParsers(Materializer(system)), DefaultHttpErrorHandler)(system.dispatcher)
      // Await bounds each parse at five seconds, so a stuck stream fails the test with a timeout
      // instead of hanging it.
      def parse(body: String) = Await.result(json4s.parser(FakeRequest()).run(ByteString(body)), 5.seconds)
      assertEquals(Right(JObject("a" -> JInt(1))), parse("""{"a":1}"""))
      assertEquals(Right(JNothing), parse(""))
      assertEquals(Some(400), parse("{").left.toOption.map(_.header.status))
    } finally system.terminate()
  }
}
