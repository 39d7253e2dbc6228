/*
 * Serves realm-authenticated endpoints that let a client change its password, re-verify its
 * current password before `realmService.checkInOtp`, and report a pin's expiry through
 * `checkOutOtp`. `realmAction` supplies the client id, name, subject and role on each request.
 * Submitted passwords are decrypted with the client name before checking. Global-role clients are
 * stored in `securityUsers`, all others in `namespaceAdmins`.
 */
package controllers

import javax.inject.{Inject, Singleton}
import controllers.CredentialsController.{AuthCredentialsDto, ResetCredentialsDto}
import extensions.DBExtension
import modules.NamespaceDirective
import modules.NamespaceTables
import modules.client.{RealmAction, RealmRequest, RealmService, SubjectRole}
import modules.security.{SecurityDirective, SecurityTables}
import modules.server.{Json4s, ServerResultDirective}
import org.apache.pekko.actor.ActorSystem
import org.json4s.{DefaultFormats, JValue, jvalue2extractable}
import play.api.mvc.AnyContent
import play.api.mvc.{AbstractController, ControllerComponents}
import protocol.CredentialsIncorrectException

import scala.concurrent.{ExecutionContext, Future}

/**
 * Request bodies are extracted into these with json4s, so the JSON keys must match the field
 * names.
 */
object CredentialsController {
  final case class ResetCredentialsDto(password: String, newPassword: String)
  final case class AuthCredentialsDto(password: String)
}

@Singleton
class CredentialsController @Inject()(
    json4s: Json4s,
    realmAction: RealmAction,
    realmService: RealmService,
    resultDirective: ServerResultDirective,
    securityDirective: SecurityDirective,
    namespaceDirective: NamespaceDirective,
    system: ActorSystem,
    cc: ControllerComponents
)(implicit ec: ExecutionContext) extends AbstractController(cc){

  val jdbc = DBExtension(system)
  val db = jdbc.db
  val profile = jdbc.profile
  import profile.api._

  val tables = new SecurityTables(db, profile)
  val namespaceTables = new NamespaceTables(db, profile)
  /**
   * This is a second `SecurityTables` on the same db as `tables`; `resetCredentials` reads users
   * through `tables` and subjects through this one.
   */
  val securityTables = new SecurityTables(db, profile)

  /**
   * `extract` relies on these formats, and it throws when a field is missing.
   */
  implicit val format = DefaultFormats

  def resetCredentials = realmAction.async(json4s.parser) { request: RealmRequest[JValue] =>
    val dto = request.body.extract[ResetCredentialsDto]
    val isGlobal = request.subjectRole == SubjectRole.Global

    // The old password is checked first, so a failed check ends the comprehension before any
    // update runs.
    for {
      _ <- realmService
        .checkPassword(request.clientId, securityDirective.decryptPassword(request.clientName, dto.password), isGlobal)
        .flatMap {
          case true => Future.unit
          case false => Future.failed(new CredentialsIncorrectException())
        }
      // Only the `password` field of the strengthened result is stored, with the same `modifyTime`
      // written beside it.
      password = securityDirective.strengthen(request.clientName, securityDirective.decryptPassword(request.clientName, dto.newPassword)).password
      modifyTime = System.currentTimeMillis
      _ <- if (isGlobal) {
        // The update matches rows by id, and a count of zero still ends in success.
        db.run(tables.securityUsers.filter {_.id === request.clientId}.map { f => (f.password, f.modifyTime) }.update((password, modifyTime)))
      } else {
        // besides the new password, expire the other sessions of this namespace admin
        db.run(namespaceTables.namespaceAdmins.filter {_.id === request.clientId}.map { f => (f.password, f.modifyTime) }.update((password, modifyTime)).flatMap(_ =>
          securityTables.securitySubjects.filter {_.clientId === request.clientId}.filterNot {_.id === request.subjectId}.map {_.expireTime}.update(System.currentTimeMillis).map(_ => ())
        ))
      }
    } yield resultDirective.success()
  }

  def checkin = realmAction.async(json4s.parser) { implicit request: RealmRequest[JValue] =>
    val dto = request.body.extract[AuthCredentialsDto]
    val isGlobal = request.subjectRole == SubjectRole.Global

    for {
      _ <- realmService
        .checkPassword(request.clientId, securityDirective.decryptPassword(request.clientName, dto.password), isGlobal)
        .flatMap {
          case true => Future.unit
          case false => Future.failed(new CredentialsIncorrectException())
        }
      // This is reached only after the password matched, and its result becomes the response.
      result <- realmService.checkInOtp
    } yield result
  }

  def auth = realmAction.async { implicit request: RealmRequest[AnyContent] =>
    // The callback receives the pin and answers with its `expireTime` under `expire_at`.
    realmService.checkOutOtp { pin =>
      Future.successful(resultDirective.success(Map("expire_at" -> pin.expireTime)))
    }
  }

}
