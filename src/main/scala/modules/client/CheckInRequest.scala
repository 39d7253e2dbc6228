/*
 * Check-in input: session, credentials, and whether to authenticate a global user.
 */
package modules.client

import play.api.mvc.Session

final case class CheckInRequest(
    session: Session,
    username: String,
    password: String,
    globalAdmin: Boolean)
