/*
 * Answers every check with a fixed 200 plain-text reply and consults no other component.
 */
package controllers

import play.api.mvc._

import javax.inject._

/** health checker controller. */
@Singleton
class HealthCheckerController @Inject()(cc: ControllerComponents) extends AbstractController(cc) {

  /** Create an Action that check health and serves HTTP code 200 back to the client. */
  def check: Action[AnyContent] = Action {
    Ok("Service healthy.")
  }
}
