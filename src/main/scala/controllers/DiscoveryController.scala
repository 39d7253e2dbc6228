/*
 * Serves the HTTP endpoints for discoveries in a namespace: paged listing and publication history,
 * fetching one, creating, replacing, publishing, unpublishing and deleting. Reads and writes go
 * through Slick tables built over the database that DBExtension exposes for the actor system.
 * Labels are kept in step by labelDirective inside the same transaction as the discovery row.
 * Group ids are turned into display names by groupDirective. Unpublish and delete first ask
 * discoveryDirective whether the proxy server holds the discovery, remove it there, and only then
 * commit the database changes.
 */
package controllers

import org.apache.pekko.actor.ActorSystem
import commons.KeyValue
import commons.util.{Strings, UUIDs}
import controllers.DiscoveryController.DiscoveryDto
import extensions.DBExtension
import modules._
import modules.client.{RealmAction, RealmService}
import modules.server.ServerResultDirective
import org.json4s._
import protocol.DiscoveryProtocol.{Discovery, DiscoveryOptions}
import protocol.ResourceLabelProtocol.LabelCatalog
import protocol._
import play.api.mvc.{AbstractController, Action, AnyContent, ControllerComponents}
import slick.jdbc.JdbcProfile

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

@Singleton
class DiscoveryController @Inject()(json4s: server.Json4s,
                                    realmAction: RealmAction,
                                    realmService: RealmService,
                                    resultDirective: ServerResultDirective,
                                    labelDirective: ResourceLabelDirective,
                                    groupDirective: ResourceGroupDirective,
                                    namespaceDirective: NamespaceDirective,
                                    discoveryDirective: DiscoveryDirective,
                                    system: ActorSystem,
                                    cc: ControllerComponents)
                                   (implicit ec: ExecutionContext)
  extends AbstractController(cc) {

  /**
   * The database handle and profile come from one extension, so the profile.api import below and
   * both table sets share the same driver and connection.
   */
  val jdbc = DBExtension(system)
  val db: JdbcProfile#Backend#Database = jdbc.db
  val profile: JdbcProfile = jdbc.profile

  import profile.api._
  import namespaceDirective.format

  val tables = new DiscoveryTables(db, profile)
  val groupTables = new ResourceGroupTables(db, profile)


  /**
   * Empty or blank optional parameters are ignored, not matched literally. The total is counted
   * before paging, so total_count reflects every match and not just the returned page.
   */
  def list(namespace: String, group: Option[String], id: Option[String], kw: Option[String], labels: Option[String],
           deleted: Boolean, skip: Int, limit: Int): Action[AnyContent] = realmAction.async { _ =>
    // A left join keeps discoveries that have no group or whose group row is missing; the joined
    // group is used only for sorting.
    val query = tables.discoveries.joinLeft(groupTables.groups).on(_.group === _.id)
      .filter(_._1.namespace === namespace)
      .filter(_._1.deleted === deleted)
      .filterIf(Strings.nonEmpty(labels)) {
        // The label string is split and resolved to datasource owner ids as a subquery. This
        // filter is built only when labels is non-empty, so labels.get is never reached on None.
        case ((discovery, _)) => discovery.id.in(labelDirective
          .getOwnerId(namespace, Strings.split(labels.get), LabelCatalog.datasource))
      }
      .filterOpt(id.filter(Strings.nonEmpty)) {
        case (t, id) => t._1.id === id
      }
      .filterOpt(group.filter(Strings.nonEmpty)) {
        case (t, group) => t._1.group === group
      }
      .filterIf(Strings.nonEmpty(kw)) {
        // The keyword goes into a LIKE pattern unescaped, so any % or _ it contains also act as
        // wildcards.
        case ((discovery, _)) => discovery.name like s"%${kw.get}%"
      }

    val action = for {
      totalCount <- query.length.result
      // The page query is skipped when nothing matches or limit is not positive. For example,
      // limit=0 returns only total_count with empty records.
      records <- if (totalCount > 0 && limit > 0) {
        // Ungrouped rows sort as Int.MaxValue, so they come after every grouped row; within the
        // same group sort, newer discoveries come first.
        query
          .sortBy(t => (t._2.map(_.sort).getOrElse(Int.MaxValue).asc, t._1.createTime.desc))
          .drop(skip).take(limit).map(_._1).result
      } else DBIO.successful(Seq.empty[DiscoveryTables.DiscoveryRecord])
    } yield (totalCount, records)

    for {
      (totalCount, records) <- db.run(action)
      // The group lookup receives only the distinct set of present group ids from this page. A
      // discovery whose group has no entry in the returned map gets groupName None.
      groupName <- groupDirective.groupNameOf(namespace, records.map(_.group).filter(Strings.nonEmpty).map(_.get))
      results = records.map(DiscoveryTables.toDiscovery).map(it => it.copy(groupName = it.group.flatMap(key => groupName.get(key))))
    } yield resultDirective.success(Map("total_count" -> totalCount, "records" -> results))
  }

  /**
   * Publication history for one discovery, newest publishTime first, with the same count-then-page
   * rule as list.
   */
  def histories(namespace: String,
                id: String,
                kw: Option[String],
                publisher: Option[String],
                publishAction: Option[String],
                skip: Int, limit: Int): Action[AnyContent] = realmAction.async { _ =>
    val query = tables.discoveryPublications
      .filter(_.namespace === namespace)
      .filter(_.discoveryId === id)
      .filterIf(Strings.nonEmpty(publishAction))(_.publishAction === publishAction.get)
      .filterIf(Strings.nonEmpty(publisher))(_.publisher === publisher.get)
      .filterIf(Strings.nonEmpty(kw))(_.name like s"%${kw.get}%")

    val actions = for {
      totalCount <- query.length.result
      records <- if (totalCount > 0 && limit > 0) {
        query.sortBy(_.publishTime.desc).drop(skip).take(limit).result
      } else DBIO.successful(Seq.empty[DiscoveryTables.DiscoveryPublicationRecord])
    } yield (totalCount, records.map(DiscoveryTables.toDiscoveryPublication))

    for {
      (totalCount, results) <- db.run(actions)
    } yield resultDirective.success(Map("total_count" -> totalCount, "records" -> results))
  }

  def get(namespace: String, id: String): Action[AnyContent] = realmAction.async { _ =>
    for {
      result <- discoveryDirective.discoveryOf(namespace, id)
      // The stored group name may be stale, so it is replaced with a fresh lookup of the
      // discovery's group id.
      groupName <- groupDirective.groupNameOf(namespace, result.group)
    } yield resultDirective.success(result.copy(groupName = groupName))
  }

  /**
   * A request for a new discovery gets a fresh 32-character uuid and de-duplicated labels. Its
   * driver options are parsed according to the requested driver type.
   */
  def add(namespace: String): Action[JValue] = realmAction.async(json4s.parser) { implicit request =>
    val dto = request.body.extract[DiscoveryDto]
    for {
      // check discovery name exists
      exists <- db.run(tables.discoveries.filter(_.namespace === namespace).filter(_.name === dto.name)
        .filter(_.deleted === false).exists.result)
      _ <- if (exists) Future.failed(new DiscoveryExistsException(dto.name)) else Future.unit

      group <- groupDirective.groupOf(namespace, dto.group)
      result = Discovery(UUIDs.uuid32(), namespace = namespace, name = dto.name, desc = dto.desc,
        group = group.map(_.id), groupName = group.map(_.name), labels = dto.labels.distinct,
        driverType = dto.driverType, driverOptions = DiscoveryOptions.fromJsonMap(dto.driverType, dto.driverOptions),
        services = dto.services, operator = request.client)
      actions = for {
        // Ungrouped discoveries store ResourceGroupProtocol.MaxSort as their sort value. The row
        // insert and the label reset commit or roll back together.
        _ <- tables.discoveries += DiscoveryTables.toDiscoveryRecord(result, group.map(_.sort).getOrElse(ResourceGroupProtocol.MaxSort))
        _ <- labelDirective.resetLabels(namespace, result.id, result.labels, LabelCatalog.datasource)
      } yield ()
      _ <- db.run(actions.transactionally)
    } yield resultDirective.success(result)
  }

  /**
   * Replaces the editable fields of an existing discovery. The driver type is never changed: the
   * new options are parsed against the stored type, and any driverType in the body is ignored.
   */
  def reset(namespace: String, id: String): Action[JValue] = realmAction.async(json4s.parser) { implicit request =>
    val dto = request.body.extract[DiscoveryDto]
    for {
      discovery <- discoveryDirective.discoveryOf(namespace, id)
      // When the name is unchanged, no query is run. Otherwise any other row with that name in the
      // namespace blocks the change, whether or not it is marked deleted.
      exists <- if (discovery.name == dto.name) Future.successful(false) else {
        db.run(tables.discoveries.filter(_.namespace === namespace)
          .filter(_.name === dto.name).filterNot(_.id === id).exists.result)
      }
      _ <- if (exists) Future.failed(new DiscoveryExistsException(dto.name)) else Future.unit
      group <- groupDirective.groupOf(namespace, dto.group)
      result = discovery.copy(name = dto.name, desc = dto.desc, group = group.map(_.id), groupName = group.map(_.name),
        labels = dto.labels.distinct, driverType = discovery.driverType,
        driverOptions = DiscoveryOptions.fromJsonMap(discovery.driverType, dto.driverOptions),
        services = dto.services, modifyTime = System.currentTimeMillis(), operator = request.client)
      record = DiscoveryTables.toDiscoveryRecord(result, group.map(_.sort).getOrElse(ResourceGroupProtocol.MaxSort))
      actions = for {
        _ <- tables.discoveries.insertOrUpdate(record)
        // The previous labels are passed so that labelDirective can work out what to remove. This
        // happens in the same transaction as the upsert.
        _ <- labelDirective.resetLabels(namespace, result.id, result.labels, LabelCatalog.datasource, discovery.labels)
      } yield ()
      _ <- db.run(actions.transactionally)
    } yield resultDirective.success(result)
  }

  def publish(namespace: String, id: String): Action[AnyContent] = realmAction.async { implicit request =>
    // Publishing runs only inside realmService.checkOutOtp, so the request must pass its
    // one-time-password check first.
    realmService.checkOutOtp { _ =>
      discoveryDirective.publishDiscovery(namespace, id).map(result => resultDirective.success(result))
    }
  }

  def unPublish(namespace: String, id: String): Action[AnyContent] = realmAction.async { implicit request =>
    realmService.checkOutOtp { _ =>
      for {
        proxy <- namespaceDirective.proxyServerOf(namespace)
        (discovery, existsInProxy) <- discoveryDirective.checkDiscovery(proxy, id)
        // Only the publish times, published and operator are written back (publishTime moves into
        // lastPublishTime). Other fields of the fetched discovery stay as they are in the database.
        result = discovery.copy(published = false, publishTime = None,
          lastPublishTime = discovery.publishTime.orElse(discovery.lastPublishTime), operator = request.client)
        actions = for {
          _ <- tables.discoveries.filter(_.id === id)
            .map(it => (it.publishTime, it.lastPublishTime, it.published, it.operator))
            .update((result.publishTime, result.lastPublishTime, result.published, result.operator))
          // A Delete history entry is recorded only when the proxy actually held the discovery.
          _ <- if (existsInProxy) {
            tables.discoveryPublications += DiscoveryTables.toDiscoveryPublicationRecord(result, PublishAction.Delete, request.metadata)
          } else DBIO.successful(())
        } yield ()
        // The proxy deletion completes before the database transaction starts; if it fails, no
        // database change is made.
        _ <- if (existsInProxy) discoveryDirective.discoveryClient.deleteDiscovery(proxy, id) else Future.unit
        _ <- db.run(actions.transactionally)
      } yield resultDirective.success(result)
    }
  }

  /**
   * Like unPublish, this endpoint goes through the one-time-password check.
   */
  def delete(namespace: String, id: String): Action[AnyContent] = realmAction.async { implicit request =>
    realmService.checkOutOtp { _ =>
      for {
        proxy <- namespaceDirective.proxyServerOf(namespace)
        (discovery, existsInProxy) <- discoveryDirective.checkDiscovery(proxy, id)
        actions = for {
          _ <- {
            // never published: drop the row, otherwise only mark it as deleted
            if (existsInProxy == false && !discovery.lastPublishTime.exists(_ > 0)) {
              tables.discoveries.filter(_.id === id).delete
            } else {
              tables.discoveries.filter(_.id === id)
                .map(it => (it.deleted, it.modifyTime, it.publishTime, it.published, it.operator))
                .update((true, System.currentTimeMillis(), None, false, request.client))
            }
          }
          _ <- if (existsInProxy) {
            tables.discoveryPublications += DiscoveryTables.toDiscoveryPublicationRecord(discovery, PublishAction.Delete, request.metadata)
          } else DBIO.successful(())
          // Labels are removed in both the hard-delete and soft-delete cases.
          _ <- labelDirective.deleteLabels(namespace, id, discovery.labels)
        } yield ()
        _ <- if (existsInProxy) discoveryDirective.discoveryClient.deleteDiscovery(proxy, id) else Future.unit
        _ <- db.run(actions.transactionally)
      } yield resultDirective.success()
    }
  }

}

object DiscoveryController {

  /**
   * JSON body for add and reset. driverOptions is left untyped and parsed later by
   * DiscoveryOptions.fromJsonMap. name, driverOptions and services have no defaults, so the body
   * must supply them.
   */
  final case class DiscoveryDto(name: String,
                                desc: Option[String] = None,
                                group: Option[String] = None,
                                labels: Seq[KeyValue] = Seq.empty,
                                driverType: String = "",
                                driverOptions: Any,
                                services: Seq[String])

}
