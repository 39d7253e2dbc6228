/*
 * Serves fixed lookup data over HTTP: the plugin list, the component list, and a map of validation
 * regexes, operators, environments and scopes. Every action runs through realmAction and ignores
 * the request. Each action returns an already completed future holding ServerResultDirective's
 * success wrapper.
 */
package controllers

import controllers.CommonConstantController.Constants
import modules.client.RealmAction
import modules.server.ServerResultDirective
import play.api.mvc._
import protocol.ComponentProtocol.Components
import protocol.ExpressionProtocol.{PasswordRegex, UsernameRegex, environMap, opMap, scopes}
import protocol.PluginProtocol.Plugins

import javax.inject._
import scala.concurrent.{ExecutionContext, Future}

class CommonConstantController @Inject()(realmAction: RealmAction,
                                         resultDirective: ServerResultDirective,
                                         cc: ControllerComponents)
                                        (implicit ec: ExecutionContext)
  extends AbstractController(cc) {

  def plugins(): Action[AnyContent] = realmAction.async { _ =>
    Future.successful(resultDirective.success(Plugins))
  }

  def constants(): Action[AnyContent] = realmAction.async { _ =>
    Future.successful(resultDirective.success(Constants))
  }

  def components(): Action[AnyContent] = realmAction.async { _ =>
    Future.successful(resultDirective.success(Components))
  }
}

@Singleton
object CommonConstantController {

  /**
   * Built once, on first access to the object; the keys are the field names clients receive.
   */
  val Constants: Map[String, Any] = Map(
    "username_regex" -> UsernameRegex,
    "password_regex" -> PasswordRegex,
    "ops" -> opMap,
    "environs" -> environMap,
    "scopes" -> scopes)
}
