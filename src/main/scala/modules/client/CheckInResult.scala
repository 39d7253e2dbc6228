/*
 * Outcomes of checkIn; success carries the new subject and its updated session.
 */
package modules.client

import play.api.mvc.Session

trait CheckInResult

final case class CheckInSuccess(subject: Subject, session: Session) extends CheckInResult
