/*
 * Supplies the session key name and the session max age in milliseconds, read from
 * play.http.session.maxAge or defaulting to 30 minutes (1800000).
 */
package modules.client

import play.api.Configuration

import javax.inject.{Inject, Singleton}
import scala.concurrent.duration.DurationInt

@Singleton
class RealmSettings @Inject()(config: Configuration) {

  val sessionId = "@@session"

  val sessionMaxAge: Long = config.getOptional[scala.concurrent.duration.Duration]("play.http.session.maxAge")
    .fold(30.minutes.toMillis)(_.toMillis)

}
