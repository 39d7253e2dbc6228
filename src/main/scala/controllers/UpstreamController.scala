/*
 * Serves HTTP endpoints for the upstreams of a namespace: paged lists of upstreams, of their
 * endpoint hosts and of their publish history, plus reading, creating, replacing, publishing,
 * unpublishing and deleting a single upstream. JSON bodies are extracted into UpstreamDto,
 * normalised by dropping blank hosts and duplicate endpoints and labels, and turned into
 * UpstreamProtocol values. All database work uses Slick queries over UpstreamTables and
 * ResourceGroupTables, sharing the one db from DBExtension. Writes that touch the upstream row,
 * its endpoint rows, its labels and its publication history are grouped into one transaction.
 * Publish and unpublish run only inside realmService.checkOutOtp, and proxy calls happen before
 * the local transaction runs.
 */
package controllers

import commons.KeyValue
import commons.util.{Strings, UUIDs}
import extensions.DBExtension
import modules.client.{RealmAction, RealmService, SubjectPin}
import modules._
import modules.server.{Json4s, ServerResultDirective}
import org.apache.pekko.actor.ActorSystem
import org.json4s._
import protocol.{PublishAction, ResourceGroupProtocol, ResourceLabelProtocol, UpstreamExistsException, UpstreamProtocol}
import play.api.mvc.AbstractController
import play.api.mvc.ControllerComponents

import javax.inject.Inject
import javax.inject.Singleton
import scala.concurrent.ExecutionContext
import scala.concurrent.Future

object UpstreamController {

  /**
   * Request body for add and reset; every field except name, type and protocol has a constructor
   * default, such as retries 0, timeout 1000 and -1 for both idleTimeout and connectTimeout.
   */
  final case class UpstreamDto(
      name: String,
      `type`: String,
      protocol: String,
      retries: Int = 0,
      timeout: Int = 1000,
      idleTimeout: Int = -1,
      connectTimeout: Int = -1,
      discoveryId: Option[String] = None,
      discoveryService: Option[String] = None,
      nodes: Seq[EndpointDto] = Seq.empty,
      livenessProbe: Option[UpstreamProtocol.LivenessProbe] = None,
      activenessProbe: Option[UpstreamProtocol.ActivenessProbe] = None,
      desc: Option[String] = None,
      labels: Seq[KeyValue] = Seq.empty,
      group: Option[String] = None)

  /**
   * Equality and hashing use only host and port, so the distinct calls in add and reset keep the
   * first entry for each host:port and drop later ones, even when their weight, down or backup
   * differ. For example, [a:80 weight 100, a:80 weight 50] keeps only the weight 100 entry.
   */
  final case class EndpointDto(host: String, port: Int, weight: Int = 100, down: Boolean = false, backup: Boolean = false) {
    /**
     * The "host:port" strings are what add and reset pass to request.check before any database
     * work.
     */
    def endpoint: String = s"$host:$port"

    // Two endpoints are the same when host and port match
    def canEqual(other: Any): Boolean = other.isInstanceOf[EndpointDto]

    /**
     * Must agree with equals, so weight, down and backup are left out. The fold works out to 31 *
     * host.hashCode + port, for example 31 * h + 8080, wrapping on Int overflow.
     */
    override def hashCode(): Int = {
      val state = Seq(host, port)
      state.map(_.hashCode()).foldLeft(0)((a, b) => 31 * a + b)
    }

    /**
     * Mirrors hashCode; two DTOs that differ only in weight or flags compare equal.
     */
    override def equals(other: Any): Boolean = other match {
      case that: EndpointDto =>
        that.canEqual(this) && host == that.host && port == that.port
      case _ => false
    }
  }
}

@Singleton
class UpstreamController @Inject() (
    json4s: Json4s,
    realmAction: RealmAction,
    realmService: RealmService,
    resultDirective: ServerResultDirective,
    labelDirective: ResourceLabelDirective,
    groupDirective: ResourceGroupDirective,
    namespaceDirective: NamespaceDirective,
    upstreamDirective: UpstreamDirective,
    discoveryDirective: DiscoveryDirective,
    system: ActorSystem,
    cc: ControllerComponents)(implicit ec: ExecutionContext)
    extends AbstractController(cc) {

  import UpstreamController._

  /**
   * The one database handle and profile used by every action; the table objects below are built
   * once for this singleton controller.
   */
  val jdbc = DBExtension(system)
  val db = jdbc.db
  val profile = jdbc.profile
  val tables = new UpstreamTables(db, profile)
  val groupTables = new ResourceGroupTables(db, profile)

  import profile.api._
  import namespaceDirective.format

  /**
   * Returns the endpoint hosts used by live upstreams of the namespace, optionally narrowed to
   * hosts containing kw, along with a total that counts each host once.
   */
  def listHosts(namespace: String, kw: Option[String], skip: Int, limit: Int) = realmAction.async {
    val query = tables.upstreamEndpoints
      .filterIf(Strings.nonEmpty(kw)) { case e => e.host like s"%${kw.get}%" }
      .filter { e =>
        // This subquery keeps only endpoints whose upstream is in this namespace and is not
        // soft-deleted.
        e.upstreamId in tables.upstreams
          .filter(_.namespace === namespace)
          .filter(_.deleted === false)
          .map(_.id)
      }

    for {
      (totalCount, results) <- db.run(for {
        // The count runs first, and the page query is skipped when it is zero or when limit is not
        // positive. For example, limit=0 returns just the total with an empty records list.
        totalCount <- query.distinctOn(_.host).length.result
        records <- {
          if (totalCount > 0 && limit > 0) {
            query
              .map(_.host)
              .distinct
              .sortBy(_.asc)
              .drop(skip)
              .take(limit)
              .result
          } else {
            DBIO.successful(Seq.empty)
          }
        }
      } yield (totalCount, records))
    } yield {
      // Every list endpoint answers with the same two keys, total_count and records.
      resultDirective.success(
        Map(
          "total_count" -> totalCount,
          "records" -> results))
    }
  }

  /**
   * Lists upstreams of one namespace with optional filters. The left join keeps ungrouped
   * upstreams, and the deleted flag chooses between live and soft-deleted rows.
   */
  def list(
      namespace: String,
      group: Option[String],
      id: Option[String],
      host: Seq[String],
      kw: Option[String],
      labels: Option[String],
      deleted: Boolean,
      skip: Int,
      limit: Int) = realmAction.async { implicit request =>
    // Blank host parameters are removed so that the host filter below applies only when at least
    // one real host is given.
    val hosts = host
      .filter(Strings.nonEmpty)

    val query = tables.upstreams
      .joinLeft(groupTables.groups)
      .on(_.group === _.id)
      .filter { case (u, _) => u.namespace === namespace }
      .filter { case (u, _) => u.deleted === deleted }
      .filterIf(Strings.nonEmpty(labels)) {
        case (u, _) =>
          // Keeps only upstreams that labelDirective reports as owners of the requested labels in
          // the upstream label catalog.
          u.id in labelDirective.getOwnerId(
            namespace,
            Strings.split(labels.get),
            ResourceLabelProtocol.LabelCatalog.upstream)
      }
      .filterOpt(id.filter(Strings.nonEmpty))((t, q) => t._1.id === q)
      .filterOpt(group.filter(Strings.nonEmpty))((t, q) => t._1.group === q)
      .filterIf(hosts.nonEmpty) {
        case (u, _) =>
          // Matches upstreams with at least one endpoint in this namespace whose host is any of
          // the requested hosts.
          u.id in tables.upstreamEndpoints
            .filter(_.namespace === namespace)
            .filter(_.host inSet hosts)
            .map(_.upstreamId)
      }
      .filterIf(Strings.nonEmpty(kw)) { case (u, _) => u.name like s"%${kw.get}%" }

    for {
      (totalCount, records) <- db.run(for {
        totalCount <- query.length.result
        records <- {
          if (totalCount > 0 && limit > 0) {
            query
              .sortBy {
                // Ungrouped rows sort as Integer.MAX_VALUE, so upstreams in groups with sort 5,
                // then 10, come before ungrouped ones; within equal sort, newest createTime comes
                // first.
                case (u, g) =>
                  (g.map(_.sort).getOrElse(Integer.MAX_VALUE).asc, u.createTime.desc)
              }
              .drop(skip)
              .take(limit)
              .map(_._1)
              .result
          } else {
            DBIO.successful(Seq.empty)
          }
        }
      } yield (totalCount, records))
      // Group and discovery names are fetched in bulk, only for ids that appear on this page. An
      // id with no match becomes None through the map lookup below.
      groupNames <- groupDirective
        .groupNameOf(namespace, records.map(_.group).collect { case t if t.isDefined => t.get })
      discoveryNames <- discoveryDirective.discoveryGroup(
        namespace,
        records.map(_.discoveryId).collect { case t if t.isDefined => t.get }.toSet)
      // Names are attached after the stored record is converted; they are not columns of the
      // upstream row.
      results = records
        .map(UpstreamTables.toUpstream)
        .map { it =>
          it.copy(
            groupName = it.group.flatMap(groupNames.get),
            discoveryName = it.discoveryId.flatMap(discoveryNames.get))
        }
    } yield {
      resultDirective.success(
        Map(
          "total_count" -> totalCount,
          "records" -> results))
    }
  }

  /**
   * Publication history of one upstream, newest publishTime first. Each optional filter applies
   * only when its value is non-empty.
   */
  def histories(
      namespace: String,
      id: String,
      kw: Option[String],
      publisher: Option[String],
      publishAction: Option[String],
      skip: Int,
      limit: Int) = realmAction.async { implicit request =>
    val query = tables.upstreamPublications
      .filter(_.namespace === namespace)
      .filter(_.upstreamId === id)
      .filterIf(Strings.nonEmpty(publishAction)) { case r => r.publishAction === publishAction.get }
      .filterIf(Strings.nonEmpty(publisher)) { case r => r.publisher === publisher.get }
      .filterIf(Strings.nonEmpty(kw)) { case r => r.name like s"%${kw.get}%" }

    for {
      (totalCount, records) <- db.run(for {
        totalCount <- query.length.result
        records <- {
          if (totalCount > 0 && limit > 0) {
            query
              .sortBy(_.publishTime.desc)
              .drop(skip)
              .take(limit)
              .result
          } else {
            DBIO.successful(Seq.empty)
          }
        }
      } yield (totalCount, records.map(UpstreamTables.toUpstreamPublication)))
    } yield {
      resultDirective.success(
        Map(
          "total_count" -> totalCount,
          "records" -> records))
    }
  }

  /**
   * The discovery lookup runs only when discoveryId is non-empty; if no discovery is found,
   * discoveryName stays None.
   */
  def get(namespace: String, id: String) = realmAction.async { implicit request =>
    for {
      result <- upstreamDirective.upstreamOf(namespace, id)
      groupName <- groupDirective.groupNameOf(namespace, result.group)
      discovery <- if (Strings.nonEmpty(result.discoveryId)) {
        discoveryDirective.discoveryOpt(namespace, result.discoveryId.get)
      } else Future.successful(None)
    } yield {
      resultDirective.success(result.copy(
        groupName = groupName,
        discoveryName = discovery.map(_.name)))
    }
  }

  /**
   * Looks up the namespace's proxy server and the upstream, then returns whatever the upstream
   * client reports after refreshing its endpoints on that proxy.
   */
  def endpoints(namespace: String, id: String) = realmAction.async { implicit request =>
    for {
      proxy <- namespaceDirective.proxyServerOf(namespace)
      upstream <- upstreamDirective.upstreamOf(namespace, id)
      result <- upstreamDirective.upstreamClient.refreshUpstreamEndpoints(proxy, upstream)
    } yield {
      resultDirective.success(result)
    }
  }

  /**
   * Creates an upstream. Its name must be unique among non-deleted upstreams of the namespace, so
   * a soft-deleted upstream with the same name does not block it.
   */
  def add(namespace: String) = realmAction.async(json4s.parser) { implicit request =>
    val dto = request.body.extract[UpstreamDto]
    request.check(dto.nodes.map(_.endpoint))
    for {
      exists <- db.run(
        tables.upstreams
          .filter(_.namespace === namespace)
          .filter(_.name === dto.name)
          .filter(_.deleted === false)
          .exists
          .result)
      // A failed future here ends the comprehension, so nothing is written.
      _ <- if (exists) Future.failed(new UpstreamExistsException(dto.name)) else Future.unit
      // The resolved group supplies id, name and the sort stored on the record; with no group the
      // sort falls back to ResourceGroupProtocol.MaxSort.
      group <- groupDirective.groupOf(namespace, dto.group)
      result = {
        // Nodes with an empty host are dropped, then duplicate host:port pairs are removed,
        // keeping the first (see EndpointDto.equals). A fresh 32-character id is generated for the
        // upstream.
        UpstreamProtocol.Upstream(
          id = UUIDs.uuid32(),
          namespace = namespace,
          name = dto.name,
          `type` = dto.`type`,
          desc = dto.desc,
          group = group.map(_.id),
          groupName = group.map(_.name),
          labels = dto.labels.distinct,
          protocol = dto.protocol,
          nodes = dto.nodes.filter(it => Strings.nonEmpty(it.host)).distinct.map { it =>
            UpstreamProtocol.Endpoint(
              host = it.host,
              port = it.port,
              weight = it.weight,
              down = it.down,
              backup = it.backup)
          },
          discoveryId = dto.discoveryId,
          discoveryName = None,
          discoveryService = dto.discoveryService,
          retries = dto.retries,
          timeout = dto.timeout,
          idleTimeout = dto.idleTimeout,
          connectTimeout = dto.connectTimeout,
          livenessProbe = dto.livenessProbe,
          activenessProbe = dto.activenessProbe,
          operator = request.client)
      }
      // The upstream row, its endpoint rows and its labels are built as one DBIO and run
      // transactionally at the end, so a failure in any step rolls back the others.
      actions = for {
        _ <- tables.upstreams += UpstreamTables.toUpstreamRecord(
          result,
          group.map(_.sort).getOrElse(ResourceGroupProtocol.MaxSort))
        _ <- tables.upstreamEndpoints ++= result.nodes.map(UpstreamTables.toEndpointRecord(result, _))
        _ <- labelDirective.resetLabels(
          namespace,
          result.id,
          result.labels,
          ResourceLabelProtocol.LabelCatalog.upstream)
      } yield ()
      _ <- db.run(actions.transactionally)
    } yield {
      resultDirective.success(result)
    }
  }

  /**
   * Replaces the editable fields of an existing upstream. Fields not set in the copy below, such
   * as id, namespace and publish state, keep their stored values.
   */
  def reset(namespace: String, id: String) = realmAction.async(json4s.parser) { implicit request =>
    val dto = request.body.extract[UpstreamDto]
    request.check(dto.nodes.map(_.endpoint))
    for {
      upstream <- upstreamDirective.upstreamOf(namespace, id)
      // The uniqueness query runs only when the name changes, and it excludes this upstream's own
      // id.
      exists <- if (dto.name == upstream.name) Future.successful(false)
      else
        db.run(
          tables.upstreams
            .filter(_.namespace === namespace)
            .filter(_.name === dto.name)
            .filterNot(_.id === id)
            .filter(_.deleted === false)
            .exists
            .result)
      _ <- if (exists) Future.failed(new UpstreamExistsException(dto.name)) else Future.unit
      group <- groupDirective.groupOf(namespace, dto.group)
      // modifyTime is set to the current time and operator to the caller.
      result = {
        upstream.copy(
          name = dto.name,
          `type` = dto.`type`,
          desc = dto.desc,
          group = group.map(_.id),
          groupName = group.map(_.name),
          labels = dto.labels.distinct,
          protocol = dto.protocol,
          nodes = dto.nodes.filter(it => Strings.nonEmpty(it.host)).distinct.map { it =>
            UpstreamProtocol.Endpoint(
              host = it.host,
              port = it.port,
              weight = it.weight,
              down = it.down,
              backup = it.backup)
          },
          discoveryId = dto.discoveryId,
          discoveryService = dto.discoveryService,
          retries = dto.retries,
          timeout = dto.timeout,
          idleTimeout = dto.idleTimeout,
          connectTimeout = dto.connectTimeout,
          livenessProbe = dto.livenessProbe,
          activenessProbe = dto.activenessProbe,
          modifyTime = System.currentTimeMillis(),
          operator = request.client)
      }
      record = UpstreamTables.toUpstreamRecord(
        result,
        group.map(_.sort).getOrElse(ResourceGroupProtocol.MaxSort))
      actions = for {
        // Upserts the row by its key, so the existing record is overwritten in place.
        _ <- tables.upstreams.insertOrUpdate(record)
        // Old endpoint rows are deleted before the new ones are inserted; in the reverse order the
        // delete would also remove the fresh rows. Nodes removed from the DTO therefore disappear.
        _ <- tables.upstreamEndpoints
          .filter(_.upstreamId === result.id)
          .filter(_.namespace === result.namespace)
          .delete
        _ <- tables.upstreamEndpoints ++= result.nodes.map(UpstreamTables.toEndpointRecord(result, _))
        // The previous labels are passed as well, so resetLabels can compare the old set with the
        // new one.
        _ <- labelDirective.resetLabels(
          namespace,
          result.id,
          result.labels,
          ResourceLabelProtocol.LabelCatalog.upstream,
          upstream.labels)
      } yield ()
      _ <- db.run(actions.transactionally)
    } yield {
      resultDirective.success(result)
    }
  }

  /**
   * Publishes an upstream to the namespace's proxy after an OTP check. checkUpstream returns the
   * stored upstream and whether the proxy already holds it. A referenced discovery is published
   * before the upstream that names it.
   */
  def publish(namespace: String, id: String) = realmAction.async(json4s.parser) { implicit request =>
    realmService.checkOutOtp((_: SubjectPin) =>
      for {
        proxy <- namespaceDirective.proxyServerOf(namespace)
        (upstream, existInProxy) <- upstreamDirective.checkUpstream(proxy, id)
        _ <- if (Strings.nonEmpty(upstream.discoveryId)) {
          discoveryDirective.publishDiscovery(proxy, upstream.discoveryId.get)
        } else Future.unit
        result <- upstreamDirective.publishUpstream(proxy, upstream, existInProxy)
      } yield resultDirective.success(result))
  }

  /**
   * Clears the publish state locally and, when the proxy holds the upstream, removes it there and
   * records a Delete publication.
   */
  def unPublish(namespace: String, id: String) = realmAction.async { implicit request =>
    realmService.checkOutOtp((_: SubjectPin) =>
      for {
        proxy <- namespaceDirective.proxyServerOf(namespace)
        (upstream, existInProxy) <- upstreamDirective.checkUpstream(proxy, id)
        result = upstream.copy(
          published = false,
          publishTime = None,
          lastPublishTime = upstream.publishTime.orElse(upstream.lastPublishTime),
          operator = request.client)
        actions = for {
          _ <- tables.upstreams
            .filter(_.id === id)
            .map { c => (c.publishTime, c.lastPublishTime, c.published, c.operator) }
            .update(result.publishTime, result.lastPublishTime, result.published, result.operator)
          _ <- {
            if (existInProxy) {
              tables.upstreamPublications += UpstreamTables.toUpstreamPublicationRecord(
                result,
                PublishAction.Delete,
                request.metadata)
            } else DBIO.successful(())
          }
        } yield ()
        // The proxy delete happens before the transaction runs; if it fails, the future fails and
        // no local change is made.
        _ <- {
          if (existInProxy) {
            upstreamDirective.upstreamClient.deleteUpstream(proxy, id)
          } else Future.unit
        }
        _ <- db.run(actions.transactionally)
      } yield resultDirective.success(result))
  }

  /**
   * Deletes an upstream; preDeleteUpstream runs before any change, and a failure there stops the
   * whole deletion.
   */
  def delete(namespace: String, id: String) = realmAction.async { implicit request =>
    realmService.checkOutOtp { _ =>
      for {
        proxy <- namespaceDirective.proxyServerOf(namespace)
        (upstream, existInProxy) <- upstreamDirective.checkUpstream(proxy, id)
        _ <- upstreamDirective.preDeleteUpstream(upstream)
        actions = for {
          _ <-
            if (existInProxy || upstream.lastPublishTime.exists(_ > 0L)) {
              tables.upstreams
                .filter(_.id === id)
                .map(record => (record.deleted, record.modifyTime))
                .update((true, System.currentTimeMillis()))
            } else {
              tables.upstreams.filter(_.id === id).delete
            }
          _ <- tables.upstreamEndpoints.filter(_.upstreamId === id).delete
          _ <- {
            if (existInProxy) {
              tables.upstreamPublications += UpstreamTables.toUpstreamPublicationRecord(
                upstream,
                PublishAction.Delete,
                request.metadata)
            } else DBIO.successful(())
          }
          _ <- labelDirective.deleteLabels(namespace, id, upstream.labels)
        } yield ()
        _ <- {
          // As in unPublish, the proxy is updated before the local transaction, which runs only if
          // this call succeeds.
          if (existInProxy) {
            upstreamDirective.upstreamClient.deleteUpstream(proxy, id)
          } else Future.unit
        }
        _ <- db.run(actions.transactionally)
      } yield resultDirective.success()
    }
  }
}
