/*
 * Handles two login endpoints that differ only in the flag passed to the realm check-in. Each
 * binds a form from the request, decrypts the submitted password together with the username, and
 * asks RealmService to check in against the current session. A successful check-in yields a
 * success result with the subject's role and client details and installs the session the service
 * returned. A failed check-in fails the future with the service's exception, and a form that does
 * not bind is answered as incorrect credentials.
 */
package controllers

import javax.inject.{Inject, Singleton}
import modules.client.{CheckInFailure, CheckInRequest, CheckInSuccess, RealmService}
import modules.security.SecurityDirective
import modules.server.{ServerResultDirective, ServerSettings}
import org.apache.pekko.actor.ActorSystem
import play.api.data.Form
import play.api.data.Forms._
import play.api.mvc.{AbstractController, ControllerComponents}
import protocol.CredentialsIncorrectException

import scala.concurrent.{ExecutionContext, Future}

object LoginController {

  final case class AdminLogin(
                               username: String,
                               password: String,
                               captcha: Option[String],
                               nonce: Option[String]
                             )

  final case class GlobalAdminLogin(
                                     username: String,
                                     password: String,
                                     captcha: Option[String],
                                     nonce: Option[String]
                                   )

  /**
   * Binding fails when username or password is missing or empty, while an absent captcha or nonce
   * simply binds to None.
   */
  val adminLoginForm: Form[AdminLogin] = Form(
    mapping(
      "username" -> nonEmptyText,
      "password" -> nonEmptyText,
      "captcha" -> optional(text),
      "nonce" -> optional(text)
    )(AdminLogin.apply)(AdminLogin.unapply)
  )

  val globalAdminLoginForm: Form[GlobalAdminLogin] = Form(
    mapping(
      "username" -> nonEmptyText,
      "password" -> nonEmptyText,
      "captcha" -> optional(text),
      "nonce" -> optional(text)
    )(GlobalAdminLogin.apply)(GlobalAdminLogin.unapply)
  )

}

@Singleton
class LoginController @Inject()(realmService: RealmService,
                                serverSettings: ServerSettings,
                                serverResults: ServerResultDirective,
                                securityDirective: SecurityDirective,
                                system: ActorSystem,
                                cc: ControllerComponents
                               )(implicit ec: ExecutionContext)
  extends AbstractController(cc) {

  import LoginController._

  def adminLogin = Action.async { implicit request =>
    val successFunc = { (dto: AdminLogin) =>
      // The last argument is false here and true in globalAdminLogin, which is the only difference
      // between the two check-in requests.
      realmService.checkIn(CheckInRequest(
        request.session,
        dto.username,
        securityDirective.decryptPassword(dto.username, dto.password),
        false)
      ).flatMap {
        // withSession replaces the whole session cookie with the one from check-in, so earlier
        // session values remain only if that returned session still holds them.
        case CheckInSuccess(subject, session) =>
          Future.successful(
            serverResults.success(Map(
              "role" -> subject.role.toString,
              "client_id" -> subject.clientId,
              "client_name" -> subject.clientName,
              "context_path" -> serverSettings.contextPath,
              "timestamp" -> System.currentTimeMillis(),
            )).withSession(session)
          )
        // The exception is not turned into a result here; the failed future leaves the response to
        // whatever handles failed actions.
        case CheckInFailure(e) => Future.failed(e)
      }
    }

    // Every binding error, such as an empty password, gets the same credentials-incorrect
    // response, so the client cannot tell which field was rejected.
    val errorFunc = { (_: Form[AdminLogin]) =>
      Future.successful(serverResults.failure(new CredentialsIncorrectException()))
    }

    adminLoginForm.bindFromRequest().fold(errorFunc, successFunc)
  }

  def globalAdminLogin = Action.async { implicit request =>
    val successFunc = { (dto: GlobalAdminLogin) =>
      // Same flow as adminLogin, but the check-in flag is true.
      realmService.checkIn(CheckInRequest(
        request.session,
        dto.username,
        securityDirective.decryptPassword(dto.username, dto.password),
        true)
      ).flatMap {
        case CheckInSuccess(subject, session) =>
          Future.successful(serverResults.success(Map(
            "role" -> subject.role.toString,
            "client_id" -> subject.clientId,
            "client_name" -> subject.clientName,
            "context_path" -> serverSettings.contextPath,
            "timestamp" -> System.currentTimeMillis(),
          )).withSession(session))
        case CheckInFailure(e) => Future.failed(e)
      }
    }

    val errorFunc = { (_: Form[GlobalAdminLogin]) =>
      Future.successful(serverResults.failure(new CredentialsIncorrectException()))
    }

    globalAdminLoginForm.bindFromRequest().fold(errorFunc, successFunc)
  }

}
