/*
 * Ends the current subject's realm session, using the subject id that RealmAction attaches to the
 * request for checkOut. Whether checkout succeeds or throws, the response starts a new empty Play
 * session, so the client's session is cleared even on failure. Failures are logged and returned as
 * a failure result.
 */
package controllers

import javax.inject.{Inject, Singleton}
import modules.client.{CheckOutRequest, RealmAction, RealmService}
import modules.server.ServerResultDirective
import org.apache.pekko.actor.ActorSystem
import play.api.mvc.{AbstractController, ControllerComponents}

import scala.concurrent.ExecutionContext

@Singleton
class LogoutController @Inject()(realmAction: RealmAction,
                                 realmService: RealmService,
                                 resultDirective: ServerResultDirective,
                                 system: ActorSystem,
                                 cc: ControllerComponents
                                )(implicit ec: ExecutionContext)
  extends AbstractController(cc) {

  def logout = realmAction.async { req =>
    realmService.checkOut(CheckOutRequest(req.subjectId))
      .map(_ => resultDirective.success().withNewSession)
      .recover { case e =>
        system.log.warning("Logout occur an error:")
        e.printStackTrace()
        resultDirective.failure(e).withNewSession
      }
  }

}
