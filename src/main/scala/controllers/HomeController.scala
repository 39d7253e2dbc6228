/*
 * Handles the admin entry points: redirects to the admin and global index pages, reports whether
 * the system is set up, performs one-time setup, and issues image captchas. Both setup and captcha
 * issuance first check whether any security user exists. Setup is rejected once a user exists, and
 * captchas are refused until one does. Setup runs the global admin insert and the namespace
 * actions in one transaction, and a captcha is stored under a fresh owner id that is also written
 * to the session.
 */
package controllers

import commons.util.Strings
import commons.util.UUIDs
import extensions.DBExtension
import modules.NamespaceDirective
import modules.client.RealmService
import modules.security.SecurityCaptchaDirective
import modules.security.SecurityDirective
import modules.security.SecurityTables
import modules.security.SecurityUser
import modules.server.Json4s
import modules.server.ServerDownloadDirective
import modules.server.ServerResultDirective
import modules.server.ServerSettings
import org.apache.pekko.actor.ActorSystem
import org.json4s.JValue
import org.json4s.jvalue2extractable
import play.api.http.HeaderNames
import play.api.mvc.AbstractController
import play.api.mvc.Action
import play.api.mvc.AnyContent
import play.api.mvc.ControllerComponents
import play.api.mvc.Results
import protocol.BadParameterException
import protocol.ExpressionProtocol
import protocol.PilotInitializedException
import protocol.PilotUnInitializationException
import slick.jdbc.JdbcProfile

import java.time.ZoneId
import java.time.ZonedDateTime
import javax.inject.Inject
import javax.inject.Singleton
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.concurrent.duration.DurationInt

/**
 * Request shapes for initialize, extracted from the JSON body by json4s. When proxies and daprs
 * are absent, they default to empty.
 */
object HomeController {
  final case class GlobalAdminDto(username: String, password: String, name: String)
  final case class InitPilotDto(
    globalAdmin: GlobalAdminDto,
    admin: NamespaceAdminController.AdminDto,
    namespace: NamespaceController.NamespaceDto,
    proxies: Seq[NamespaceController.ProxyServerDto] = Seq.empty,
    daprs: Seq[NamespaceController.DaprServerDto] = Seq.empty)
}

@Singleton
class HomeController @Inject() (
  json4s: Json4s,
  settings: ServerSettings,
  realmService: RealmService,
  resultDirective: ServerResultDirective,
  securityDirective: SecurityDirective,
  captchaDirective: SecurityCaptchaDirective,
  downloader: ServerDownloadDirective,
  namespaceDirective: NamespaceDirective,
  system: ActorSystem,
  cc: ControllerComponents)(implicit ec: ExecutionContext) extends AbstractController(cc) {
  import HomeController._
  import modules.security.SecurityTables._

  /**
   * The database handle and profile come from DBExtension. The profile.api import below is needed
   * for the `===` and `+=` used in the queries.
   */
  val jdbc = DBExtension(system)
  val db = jdbc.db
  val profile: JdbcProfile = jdbc.profile
  val tables: SecurityTables = new SecurityTables(db, profile)

  import profile.api._
  import namespaceDirective.format

  /**
   * Redirect to admin index page.
   */
  def root(): Action[AnyContent] = Action {
    // The Expires header is set to a fixed past instant and Last-Modified is removed, so clients
    // treat the redirect as already stale and do not cache it.
    Results.Redirect(settings.adminIndex)
      .withDateHeaders(HeaderNames.EXPIRES -> ZonedDateTime.of(2020, 1, 1, 8, 8, 8, 0, ZoneId.systemDefault()))
      .discardingHeader(HeaderNames.LAST_MODIFIED)
  }

  /**
   * Redirect fuzzy admin path to admin index page.
   */
  def redirect(path: String): Action[AnyContent] = Action {
    // The path argument is ignored, so every matching path lands on the admin index.
    Results.Redirect(settings.adminIndex)
      .withDateHeaders(HeaderNames.EXPIRES -> ZonedDateTime.of(2020, 1, 1, 8, 8, 8, 0, ZoneId.systemDefault()))
      .discardingHeader(HeaderNames.LAST_MODIFIED)
  }

  /**
   * Redirect to global index page.
   */
  def global(): Action[AnyContent] = Action {
    Results.Redirect(settings.globalIndex)
      .withDateHeaders(HeaderNames.EXPIRES -> ZonedDateTime.of(2020, 1, 1, 8, 8, 8, 0, ZoneId.systemDefault()))
      .discardingHeader(HeaderNames.LAST_MODIFIED)
  }

  /**
   * Initialized is true as soon as at least one security user exists. The reply also carries the
   * unfiltered namespace count and the username and password regexes, so the client can validate
   * input before calling initialize.
   */
  def initialized(): Action[AnyContent] = Action.async { _ =>
    for {
      init <- db.run(tables.securityUsers.exists.result)
      namespaces <- namespaceDirective.namespacesCount(None, None)
    } yield resultDirective.success(Map(
      "initialized" -> init,
      "namespaces" -> namespaces,
      "context_path" -> settings.contextPath,
      "timestamp" -> System.currentTimeMillis(),
      "username_regex" -> ExpressionProtocol.UsernameRegex,
      "password_regex" -> ExpressionProtocol.PasswordRegex))
  }

  def initialize(): Action[JValue] = Action.async(json4s.parser) { implicit request =>
    val dto = request.body.extract[InitPilotDto]
    for {
      // check initialized
      init <- db.run(tables.securityUsers.exists.result)
      // A second setup fails with PilotInitializedException before anything is written.
      _ <- if (init) Future.failed(new PilotInitializedException()) else Future.unit
      exists <- db.run(tables.securityUsers.filter(_.username === dto.globalAdmin.username).exists.result)
      _ <- if (exists) Future.failed(new PilotInitializedException()) else Future.unit
      // The password arrives encrypted. It is decrypted with the username, then strengthened, and
      // only the strengthened value is stored.
      password = securityDirective.strengthen(
        dto.globalAdmin.username,
        securityDirective.decryptPassword(dto.globalAdmin.username, dto.globalAdmin.password))
      // define global admin
      globalAdmin = SecurityUser(
        UUIDs.uuid32(),
        dto.globalAdmin.name,
        dto.globalAdmin.username,
        password.password)
      // This line only builds a DBIO description, and nothing is inserted until db.run below.
      addGlobalAdmin = tables.securityUsers += toSecurityUserRecord(globalAdmin)
      // This yields a DBIO whose result pairs the created namespace with the optional namespace
      // admin, read as result._1 and result._2.
      addNamespace <- namespaceDirective.addNamespace(dto.namespace, dto.proxies, dto.daprs, Some(dto.admin))
      actions = for {
        _ <- addGlobalAdmin
        result <- addNamespace
      } yield result
      // If any namespace step fails, the transaction rolls back the global admin insert too. The
      // system then stays uninitialized, so setup can be retried.
      result <- db.run(actions.transactionally)
    } yield resultDirective.success(Map(
      "global_admin" -> globalAdmin.copy(password = ""),
      "namespace" -> result._1,
      "admin" -> result._2.map(_.copy(password = ""))))
  }

  def issueCaptcha(
    nonce: String,
    bits: Int = 4,
    survivalSeconds: Int = 120,
    width: Int = 120,
    height: Int = 40,
    noiseTimes: Int = 0): Action[AnyContent] = Action.async { implicit request =>
    // A fresh owner id per request keys the stored captcha, names the file, and goes into the
    // session as captcha_owner.
    val owner = UUIDs.uuid32()
    for {
      // check captcha nonce request parameter is valid
      _ <- if (Strings.isEmpty(nonce) || nonce.length < 16) Future.failed(new BadParameterException()) else Future.unit
      // check security user is initialized
      init <- db.run(tables.securityUsers.exists.result)
      _ <- if (init) Future.unit else Future.failed(new PilotUnInitializationException())
      // define captcha code and save it.
      captcha = Strings.number(if (bits <= 0) 4 else if (bits > 8) 8 else bits)
      // Expiry is the current millis plus survivalSeconds in millis. The default of 120 gives now
      // plus 120000.
      captchaRecord = SecurityCaptchaRecord(captcha.toString, owner, nonce, System.currentTimeMillis() + survivalSeconds.seconds.toMillis)
      _ <- db.run(tables.securityCaptchas += captchaRecord)
      // delete expired captcha.
      _ = db.run(tables.securityCaptchas.filter(_.expireTime <= System.currentTimeMillis()).delete)
      // This renders the code as image bytes with the requested size and noise passes.
      bytes = captchaDirective.issue(captcha.toString, width, height, noiseTimes)
    } yield {
      // download captcha png file.
      downloader.byteDownload(
        bytes,
        s"captcha-$owner-$bits-$survivalSeconds.png").addingToSession("captcha_owner" -> owner)
    }
  }
}
