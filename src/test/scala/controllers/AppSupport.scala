package controllers

import org.json4s.{DefaultFormats, Formats, JValue}
import org.json4s.jackson.JsonMethods
import org.junit.jupiter.api.{AfterAll, TestInstance}
import play.api.Application
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.mvc.{Result, Session}
import play.api.test.FakeRequest
import play.api.test.Helpers._
import stubs.{DaprServerStub, ProxyServerStub}

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.{IvParameterSpec, SecretKeySpec}
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/**
 * The whole application (routes, filters, modules) on an H2 database in memory, one per test
 * class, and a client that calls it the way a browser does: JSON or form bodies, and the session
 * cookie that each answer sets carried into the next call.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class AppSupport {
  implicit val formats: Formats = DefaultFormats

  /** Settings this test class needs beside the defaults. */
  protected def settings: Map[String, Any] = Map.empty

  lazy val app: Application = new GuiceApplicationBuilder()
    .configure("beldelin.extensions.db.h2.db.url" -> s"jdbc:h2:mem:${getClass.getSimpleName};DB_CLOSE_DELAY=-1")
    .configure(settings)
    .build()

  @AfterAll def stopApp(): Unit = app.stop()

  /** The proxy and Dapr stand-ins, each started on a free port when a test first needs it. */
  lazy val proxy: ProxyServerStub = new ProxyServerStub
  lazy val proxyPort: Int = Await.result(ProxyServerStub.start(0, proxy)(app.actorSystem), 30.seconds).localAddress.getPort
  lazy val dapr: DaprServerStub = new DaprServerStub
  lazy val daprPort: Int = Await.result(DaprServerStub.start(0, dapr)(app.actorSystem), 30.seconds).localAddress.getPort

  final case class Answer(code: Int, json: JValue, session: Session, result: Result) {
    def status: BigInt = (json \ "status").extract[BigInt]
    def result(field: String): JValue = json \ "result" \ field
  }

  /** Calls the application; `json` is sent as a JSON body, `form` as a form body. */
  def call(method: String, path: String, json: String = null, session: Session = Session(),
           form: Map[String, String] = Map.empty): Answer = {
    val request = FakeRequest(method, path).withSession(session.data.toSeq: _*)
    val routed = if (form.nonEmpty) route(app, request.withFormUrlEncodedBody(form.toSeq: _*))
    else route(app, request.withHeaders(CONTENT_TYPE -> JSON).withBody(Option(json).getOrElse("")))
    // as the server does, a failed action goes to the application's error handler
    val sent = routed.getOrElse(sys.error(s"no route for $method $path"))
      .recoverWith { case e => app.errorHandler.onServerError(request, e) }(app.actorSystem.dispatcher)
    val result = Await.result(sent, 30.seconds)
    val body = contentAsString(sent)(30.seconds, app.materializer)
    val parsed = if (result.body.contentType.exists(_.startsWith(JSON))) JsonMethods.parse(body) else org.json4s.JString(body)
    Answer(result.header.status, parsed, result.newSession.getOrElse(session), result)
  }

  /** What a client does to a password before it sends it: see the README. */
  def encrypt(username: String, password: String): String = {
    val key = MessageDigest.getInstance("SHA-256").digest(username.getBytes("UTF-8"))
    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key.take(16)))
    Base64.getEncoder.encodeToString(cipher.doFinal(password.getBytes("UTF-8")))
  }

  /** Sets the application up: global admin root, namespace dev and its admin alice. */
  def initialize(proxyPort: Int = 1, daprPort: Int = 1): Answer =
    call("POST", "/initialize",
      s"""{"globalAdmin":{"username":"root","password":"${encrypt("root", "Passw0rd")}","name":"Root"},
         |"admin":{"namespaces":[],"name":"Alice","username":"alice","password":"${encrypt("alice", "Alice123")}"},
         |"namespace":{"namespace":"dev","name":"Development"},
         |"proxies":[{"server":{"host":"127.0.0.1","port":$proxyPort,"deadline":3}}],
         |"daprs":[{"server":{"host":"127.0.0.1","port":$daprPort,"deadline":3}}]}""".stripMargin)

  def login(username: String, password: String, global: Boolean = false): Answer =
    call("POST", if (global) "/global-login" else "/login",
      form = Map("username" -> username, "password" -> encrypt(username, password)))

  /** The session after the one-time check (POST /checkin) with the signed-in user's password. */
  def checkin(username: String, password: String, session: Session): Session =
    call("POST", "/checkin", s"""{"password":"${encrypt(username, password)}"}""", session).session

  /** A session of alice, the admin of namespace dev, that has passed the one-time check. */
  def aliceWithOtp(): Session = checkin("alice", "Alice123", login("alice", "Alice123").session)

  /** Calls on namespace dev's resources of a kind: add, a verb on one (publish, delete...), a GET, its publish history. */
  def add(kind: String, body: String, alice: Session) = call("POST", s"/admin/$kind?namespace=dev", body, alice)
  def on(kind: String, id: String, verb: String, alice: Session) = call("POST", s"/admin/$kind/$id/$verb?namespace=dev", session = alice)
  def get(path: String, alice: Session) = call("GET", s"/admin/$path${if (path.contains('?')) "&" else "?"}namespace=dev", session = alice)
  def actions(kind: String, id: String, alice: Session) = each(get(s"$kind/$id/histories", alice).result("records"), "publish_action")

  /** The `field` of each element of a JSON array, e.g. the names of `result.records`. */
  def each(array: JValue, field: String = "name"): List[String] = array.children.map(it => (it \ field).extract[String])
}
