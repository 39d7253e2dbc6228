/*
 * Reads and rewrites key/value labels attached to owners within a namespace, through a table set
 * built lazily from DBExtension on the actor system. allLabels and ownerLabels run their queries
 * and return Futures mapped on the system dispatcher. getOwnerId, deleteLabel, deleteLabels and
 * resetLabels return unrun queries or DB actions that the caller must run or compose. resetLabels
 * chains deleteLabels before its own delete and insert.
 */
package modules

import commons.KeyValue
import commons.util.Strings
import extensions.DBExtension
import org.apache.pekko.actor.ActorSystem
import play.api.inject.{Binding, Module}
import play.api.{Configuration, Environment}
import protocol.ResourceGroupProtocol.MaxSort
import protocol.ResourceLabelProtocol.Label

import javax.inject.{Inject, Singleton}
import scala.concurrent.Future

@Singleton
class ResourceLabelDirective @Inject() (system: ActorSystem) {
  import ResourceLabelTables._

  import system.dispatcher
  /**
   * Nothing touches the database extension until first use, and db, profile and tables are all
   * derived from it.
   */
  lazy val jdbc = DBExtension(system)
  lazy val db = jdbc.db
  lazy val profile = jdbc.profile
  lazy val tables = new ResourceLabelTables(db = db, profile = profile)
  import profile.api._

  def allLabels(namespace: String): Future[Seq[Label]] =
    db.run(tables.labels.filter(_.namespace === namespace).result).map { records =>
      // Duplicate labels are dropped after each row is mapped to a Label.
      records.map(ResourceLabelTables.toLabel).distinct
    }

  def ownerLabels(
      namespace: String,
      catalog: String,
      ownerId: Option[String] = None): Future[Seq[Label]] =
    db.run(
        tables.labels
          .filter(_.namespace === namespace)
          .filter(_.ownerCatalog === catalog)
          .filterIf(Strings.nonEmpty(ownerId))(_.ownerId === ownerId.get)
          .result)
      .map { records =>
        records.map(ResourceLabelTables.toLabel).distinct
      }

  /**
   * Yields the distinct owners that carry any of the given keys, as a query that still needs
   * db.run.
   */
  def getOwnerId(namespace: String, keys: Seq[String], catalog: String) =
    tables.labels
      .filter(_.namespace === namespace)
      .filter(_.ownerCatalog === catalog)
      .filter(_.key.inSet(keys.distinct))
      .map(_.ownerId)
      .distinct

  def resetLabels(
      namespace: String,
      ownerId: String,
      labels: Seq[KeyValue],
      catalog: String,
      oldLabels: Seq[KeyValue] = Seq.empty) = {
    // Old labels that are not in the new set are deleted first.
    val checkLabels = oldLabels.filterNot(labels.contains(_))
    deleteLabels(
      namespace = namespace,
      ownerId = ownerId,
      labels = checkLabels).flatMap { _ =>
      (if (labels.nonEmpty) {
         val records = labels.distinct.map { it =>
           LabelRecord(
             namespace = namespace,
             key = it.key,
             value = it.value,
             sort = MaxSort,
             ownerCatalog = catalog,
             ownerId = ownerId)
         }
         // Keys and values are matched separately, so for labels (a,1),(b,2) a row (a,2) is
         // deleted too, before the new rows are inserted with sort 99999.
         tables.labels
           .filter(_.namespace === namespace)
           .filter(_.ownerId === ownerId)
           .filter(_.key.inSet(labels.map(_.key)))
           .filter(_.value.inSet(labels.map(_.value)))
           .delete
           .flatMap { _ =>
             (tables.labels ++= records).map(_ => {})
           }
       } else {
         DBIO.successful({})
       }).map(_ => {})
    }
  }

  /**
   * Matches every owner and catalog in the namespace.
   */
  def deleteLabel(namespace: String, key: String, value: String) =
    tables.labels
      .filter(_.namespace === namespace)
      .filter(_.key === key)
      .filter(_.value === value)
      .delete
      .map(_ => {})

  /**
   * An empty label list skips the delete.
   */
  def deleteLabels(
      namespace: String,
      ownerId: String,
      labels: Seq[KeyValue]) =
    (if (labels.nonEmpty)
       tables.labels
         .filter(_.namespace === namespace)
         .filter(_.ownerId === ownerId)
         .filter(_.key.inSet(labels.map(_.key)))
         .filter(_.value.inSet(labels.map(_.value)))
         .delete
     else DBIO.successful({})).map(_ => {})
}

class ResourceLabelModule extends Module {

  /**
   * eagerly() creates the directive at application start, but its tables are still built only on
   * first use.
   */
  override def bindings(environment: Environment, configuration: Configuration): Seq[Binding[_]] = Seq(
    bind[ResourceLabelDirective].toSelf.eagerly()
  )
}
