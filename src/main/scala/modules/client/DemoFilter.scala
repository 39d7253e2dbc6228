/*
 * Blocks requests in demo mode unless their path is exempt or their HTTP method is allowed,
 * answering them with a PilotDemoException failure.
 */
package modules.client

import javax.inject._
import play.api.mvc._

import modules.server.ServerResultDirective
import protocol.PilotDemoException

@Singleton
class DemoFilter @Inject()(resultDirective: ServerResultDirective,
                           settings: DemoSettings) extends EssentialFilter {

  private val excluded: Seq[String] = Seq("/logout", "/login", "/global-login")
  private val excludedAdmin: Seq[String] = Seq("/logout ", "/global");

  override def apply(next: EssentialAction) = EssentialAction { implicit request =>
    val s = request.path
    (excluded.exists(s.contains), excludedAdmin.exists(s.contains)) match {
      case _ if !settings.demoOn => next(request)
      case (_, true) if !settings.demoAdmin => next(request)
      case (false, _) =>
        if (settings.demoMethods.contains(request.method))
          next(request)
        else
          play.api.libs.streams.Accumulator.done(resultDirective.failure(new PilotDemoException()))
      case (_, _) => next(request)
    }
  }

}
