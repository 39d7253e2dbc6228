/*
 * Handles label listing and deletion per namespace through ResourceLabelDirective. The list
 * endpoints map the directive's future straight into a success result. Deletion instead parses a
 * JSON body into LabelDto, gets a database action from the directive and runs it on the database
 * taken from DBExtension. Every action passes through realmAction.
 */
package controllers

import controllers.CommonLabelController.LabelDto
import extensions.DBExtension
import modules.ResourceLabelDirective
import modules.client.RealmAction
import modules.server.{Json4s, ServerResultDirective}
import org.apache.pekko.actor.ActorSystem
import org.json4s.jvalue2extractable
import play.api.mvc._
import slick.jdbc.{JdbcBackend, JdbcProfile}

import javax.inject._
import scala.concurrent.ExecutionContext

@Singleton
class CommonLabelController @Inject()(json4s: Json4s,
                                      realmAction: RealmAction,
                                      resultDirective: ServerResultDirective,
                                      labelDirective: ResourceLabelDirective,
                                      system: ActorSystem,
                                      cc: ControllerComponents)
                                     (implicit ec: ExecutionContext)
  extends AbstractController(cc) {

  /**
   * The database handle and the implicit Slick profile both come from the actor system's
   * DBExtension.
   */
  val jdbc: DBExtension = DBExtension(system)
  val db: JdbcBackend#DatabaseDef = jdbc.db
  implicit val profile: JdbcProfile = jdbc.profile

  def list(namespace: String): Action[AnyContent] = realmAction.async {
    val results = labelDirective.allLabels(namespace)
    results.map(it => resultDirective.success(it))
  }

  /**
   * ownerId stays optional and is handed to the directive unchanged.
   */
  def ownerList(namespace: String, catalog: String, ownerId: Option[String]): Action[AnyContent] = realmAction.async {
    val results = labelDirective.ownerLabels(namespace, catalog, ownerId)
    results.map(it => resultDirective.success(it))
  }

  def delete(namespace: String): Action[org.json4s.JValue] = realmAction.apply(json4s.parser).async { implicit request =>
    // A body lacking key or value fails at this extraction, before any database work.
    val dto = request.body.extract[LabelDto](resultDirective.formats, manifest[LabelDto])
    val result = labelDirective.deleteLabel(namespace, dto.key, dto.value)
    // The action's result is dropped, and the reply is an empty success once it finishes.
    db.run(result).map(_ => resultDirective.success())
  }
}

object CommonLabelController {

  case class LabelDto(key: String, value: String)

}
