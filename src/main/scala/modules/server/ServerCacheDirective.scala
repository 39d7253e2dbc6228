/*
 * Reports whether the server has been set up, meaning at least one security user row exists, and
 * caches that answer in the common cache. The database handle and tables are built lazily from the
 * actor system on the first check.
 */
package modules.server

import modules.security.SecurityTables
import extensions.DBExtension

import javax.inject.{ Inject, Singleton }
import org.apache.pekko.actor.ActorSystem
import play.cache.NamedCache
import play.api.cache.AsyncCacheApi
import scala.concurrent.{ ExecutionContext, Future }
import scala.concurrent.duration._

@Singleton
class ServerCacheDirective @Inject() (
  @NamedCache("common-cache") cache: AsyncCacheApi,
  system: ActorSystem
) {

  private val Key = "@@initialized"

  lazy val jdbc = DBExtension(system)
  lazy val db = jdbc.db
  lazy val profile = jdbc.profile

  lazy val tables = new SecurityTables(db, profile)
  import tables._
  import profile.api._

  def isServerInitialized(implicit c: ExecutionContext): Future[Boolean] = {
    // A true answer stays cached for 60 seconds, so later calls skip the database until it
    // expires.
    cache.getOrElseUpdate[Boolean](Key, 60.seconds) {
      db.run(securityUsers.exists.result)
    } map {
      case true => true
      case _ =>
        // not initialized yet: drop the cached value so the next call checks again
        cache.remove(Key)
        false
    }
  }

}
