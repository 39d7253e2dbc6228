/*
 * Serves the HTTP endpoints for a namespace's gateway services: paginated lists of services, hosts
 * and publication history, single reads, create and full replace, plugin updates, and publish,
 * unpublish and delete against the namespace's proxy server. Reads and writes are Slick queries on
 * ServiceTables and ResourceGroupTables, run on the database that DBExtension supplies. Groups,
 * upstreams, policies, labels, discovery and the proxy are reached through the injected
 * directives. Writes that touch several tables (service row, host rows, labels, publication log)
 * are composed into one DBIO and run transactionally. Publishing first publishes the service's
 * upstream, that upstream's discovery and its policy to the proxy, then adds or resets the service
 * on the proxy, then records the publish state.
 */
package controllers

import commons.KeyValue
import commons.util.{Strings, UUIDs}
import controllers.ServiceController.{ServiceDto, ServicePluginsDto}
import extensions.DBExtension
import javax.inject.{Inject, Singleton}
import modules.client.{RealmAction, RealmRequest, RealmService}
import modules.server.{Json4s, ServerResultDirective}
import modules._
import org.apache.pekko.actor.ActorSystem
import org.json4s.{JValue, jvalue2extractable}
import play.api.mvc._
import protocol.PluginProtocol.Plugin
import protocol.ResourceGroupProtocol.MaxSort
import protocol.ResourceLabelProtocol.LabelCatalog
import protocol.ServiceProtocol.{Service, ServiceRedirect, ServiceRequest, ServiceRewrite}
import protocol._

import scala.concurrent.{ExecutionContext, Future}

/**
 * One instance serves every request. Its only state is the database handle and table objects built
 * at construction, and every action shares them.
 */
@Singleton
class ServiceController @Inject()(
  json4s: Json4s,
  realmAction: RealmAction,
  realmService: RealmService,
  resultDirective: ServerResultDirective,
  labelDirective: ResourceLabelDirective,
  groupDirective: ResourceGroupDirective,
  namespaceDirective: NamespaceDirective,
  policyDirective: PolicyDirective,
  serviceDirective: ServiceDirective,
  upstreamDirective: UpstreamDirective,
  discoveryDirective: DiscoveryDirective,
  system: ActorSystem,
  cc: ControllerComponents,
)(implicit ec: ExecutionContext) extends AbstractController(cc) {
  import namespaceDirective.format

  /**
   * db and profile come from the same extension, so the queries built with this profile's api run
   * on this db.
   */
  val jdbc = DBExtension(system)
  val db = jdbc.db
  val profile = jdbc.profile
  import profile.api._
  /**
   * Both table sets use one db and profile, so list can join services to groups in a single query.
   */
  val tables = new ServiceTables(db, profile)
  val groupTables = new ResourceGroupTables(db, profile)

  /**
   * Returns the distinct host names bound to non-deleted services of the namespace as a paginated
   * result, optionally narrowed by a substring of the host.
   */
  def listHosts(
    namespace: String,
    kw: Option[String],
    skip: Int,
    limit: Int,
  ): Action[AnyContent] = {
    realmAction.async {
      // kw goes into the LIKE pattern unescaped, so any % or _ it contains acts as a wildcard.
      val query = tables.serviceHosts
        .filterIf(Strings.nonEmpty(kw)) { x => x.host like s"%${kw.get}%" }
        .filter { x =>
          // Host rows are limited by their owning service, which must be in this namespace and not
          // soft-deleted. The host row's own namespace column is not consulted here.
          x.serviceId in tables.services
            .filter(_.namespace === namespace)
            .filter(_.deleted === false)
            .map(_.id)
        }

      // Total is the count of distinct hosts. When it is 0 or limit is 0 or less, the page query
      // is skipped and the records are empty, but the total is still reported.
      db.run(query.distinctOn(_.host).length.result.flatMap { totalCount =>
        (if (totalCount > 0 && limit > 0) {
          // Only the host names are read, and the page is cut from the distinct, sorted names.
          query.map(_.host).distinct
            .sortBy(_.asc)
            .drop(skip).take(limit)
            .result
        } else DBIO.successful(Seq.empty)).map { records =>
          (totalCount, records)
        }
      }).map { case (totalCount, results) =>
        resultDirective.success(
          Map("total_count" -> totalCount, "records" -> results))
      }
    }
  }

  /**
   * Paginated service search in one namespace. Every optional filter applies only when its value
   * is non-empty, and deleted chooses between live and soft-deleted services.
   */
  def list(
    namespace: String,
    group: Option[String],
    id: Option[String],
    upstreamId: Option[String],
    pipelineId: Option[String],
    policyId: Option[String],
    host: Seq[String],
    kw: Option[String],
    labels: Option[String],
    deleted: Boolean,
    skip: Int,
    limit: Int,
  ): Action[AnyContent] = {
    realmAction.async {
      // Blank host parameters are dropped, and if none remain the host filter is skipped instead
      // of matching an empty set.
      val hosts = host.filter(Strings.nonEmpty)
      // The left join keeps services that have no group, or whose group row is absent, so the
      // group's sort can be used for ordering.
      val query = tables.services
        .joinLeft(groupTables.groups).on(_.group === _.id)
        .filter(_._1.namespace === namespace)
        .filter(_._1.deleted === deleted)
        .filterIf(Strings.nonEmpty(labels)) {
          // The label string is split with Strings.split, and the resulting labels are resolved to
          // the ids of services that carry them.
          _._1.id in labelDirective.getOwnerId(
            namespace,
            Strings.split(labels.get),
            LabelCatalog.service)
        }
        .filterOpt(group.filter(Strings.nonEmpty)) { _._1.group === _ }
        .filterOpt(id.filter(Strings.nonEmpty)) { _._1.id === _ }
        .filterOpt(upstreamId.filter(Strings.nonEmpty)) { _._1.upstreamId === _ }
        .filterOpt(pipelineId.filter(Strings.nonEmpty)) { _._1.pipelineId === _ }
        .filterIf(hosts.nonEmpty) {
          // Matches services that own at least one host row in this namespace whose host is among
          // the requested hosts.
          _._1.id in tables.serviceHosts
            .filter(_.namespace === namespace)
            .filter(_.host inSet hosts)
            .map(_.serviceId)
        }
        .filterOpt(policyId.filter(Strings.nonEmpty)) {
          _._1.policyId === _
        }
        .filterIf(Strings.nonEmpty(kw)) {
          _._1.name like s"%${kw.get}%"
        }

      db.run(query.length.result.flatMap { totalCount =>
        (if (totalCount > 0 && limit > 0) {
          // Ordering is by group sort ascending, then priority ascending, then newest createTime
          // first. Services without a group row sort as Int.MaxValue and so come after grouped
          // ones. For example, group sort 1 with priority 9 comes before group sort 2 with
          // priority 0.
          query.sortBy(r => (r._2.map(_.sort).getOrElse(Int.MaxValue).asc, r._1.priority.asc, r._1.createTime.desc))
            .drop(skip).take(limit)
            .map(_._1)
            .result
        } else DBIO.successful(Seq.empty))
          .map(records => (totalCount, records))
      }).flatMap { case (totalCount, records) =>
        // Group and upstream names are fetched in bulk for the page's non-empty ids only, which
        // avoids one lookup per record.
        for {
          groupName <- groupDirective.groupNameOf(
            namespace, records.map(_.group).filter(Strings.nonEmpty).map(_.get))
          upstreamName <- upstreamDirective.upstreamNameOf(
            namespace, records.map(_.upstreamId).filter(Strings.nonEmpty).map(_.get))
        } yield {
          // Each name is looked up by id in the returned map, so an id with no entry leaves the
          // name as None.
          val results = records
            .map(ServiceTables.toService(_))
            .map(it => it.copy(groupName = it.group.flatMap(groupName.get)))
            .map(it => it.copy(upstreamName = it.upstreamId.flatMap(upstreamName.get)))
          resultDirective.success(
            Map("total_count" -> totalCount, "records" -> results))
        }
      }
    }
  }

  /**
   * Publication log of one service, newest publish first, with optional filters on upstream,
   * pipeline, policy, publisher, action and name substring.
   */
  def histories(
    namespace: String,
    id: String,
    upstreamId: Option[String],
    pipelineId: Option[String],
    policyId: Option[String],
    kw: Option[String],
    publisher: Option[String],
    publishAction: Option[String],
    skip: Int,
    limit: Int,
  ): Action[AnyContent] = {
    realmAction.async {
      val query = tables.servicePublications
        .filter(_.namespace === namespace)
        .filter(_.serviceId === id)
        .filterOpt(upstreamId.filter(Strings.nonEmpty)) { _.upstreamId === _ }
        .filterOpt(pipelineId.filter(Strings.nonEmpty)) { _.pipelineId === _ }
        .filterOpt(policyId.filter(Strings.nonEmpty)) { _.policyId === _ }
        .filterIf(Strings.nonEmpty(publishAction)) {_.publishAction === publishAction.get }
        .filterIf(Strings.nonEmpty(publisher)) { _.publisher === publisher.get }
        .filterIf(Strings.nonEmpty(kw)) { _.name like s"%${kw.get}%" }

      // Same count-then-page pattern as the other lists: no page query runs when the count is 0 or
      // limit is not positive.
      db.run(query.length.result.flatMap { totalCount =>
        (if (totalCount > 0 && limit > 0) {
          query.sortBy(_.publishTime.desc)
            .drop(skip).take(limit)
            .result
        } else DBIO.successful(Seq.empty))
          .map(records => (totalCount, records.map(ServiceTables.toServicePublication(_))))
      }).map { case (totalCount, results) =>
        resultDirective.success(
          Map("total_count" -> totalCount, "records" -> results))
      }
    }
  }

  /**
   * Loads one service and fills in its group and upstream display names from their optional ids.
   */
  def get(namespace: String, id: String): Action[AnyContent] = {
    realmAction.async { _ =>
      for {
        result <- serviceDirective.serviceOf(namespace, id)
        groupName <- groupDirective.groupNameOf(namespace, result.group)
        upstreamName <- upstreamDirective.upstreamNameOf(namespace, result.upstreamId)
      } yield resultDirective.success(result.copy(groupName = groupName, upstreamName = upstreamName))
    }
  }

  /**
   * Creates a service from a ServiceDto. The steps run in a fixed order: check that a target is
   * given, check the name, resolve the group and upstream, check the upstream and policy ids, then
   * write in one transaction.
   */
  def add(namespace: String): Action[JValue] = {
    realmAction.async(json4s.parser) { implicit request: RealmRequest[JValue] =>
      val dto = request.body.extract[ServiceDto]

      for {
        // A service must name an upstream or a pipeline. When both are empty the request fails
        // before any database read.
        _ <- if (Strings.isEmpty(dto.upstreamId) && Strings.isEmpty(dto.pipelineId)) {
          Future.failed(new BadParameterException())
        } else Future.unit

        // Names must be unique among non-deleted services of the namespace, so the name of a
        // soft-deleted service can be used again.
        exists <- db.run(tables.services
          .filter(_.namespace === namespace)
          .filter(_.name === dto.name)
          .filter(_.deleted === false)
          .exists.result)
        _ <- if (exists) Future.failed(new ServiceExistsException(dto.name)) else Future.unit

        // Both lookups take the optional ids from the request, and their results supply the stored
        // group id, the group name, the upstream id and the upstream name.
        group <- groupDirective.groupOf(namespace, dto.group)
        upstream <- upstreamDirective.upstreamOf(namespace, dto.upstreamId)
        // sslPort of 0, a negative value or no value is stored as 0. Labels, hosts and paths are
        // deduplicated. When upstreamId is given, pipelineId is dropped: upstream u1 with pipeline
        // p1 stores pipelineId None. Plugins are keyed by name, so a later plugin with the same
        // name replaces an earlier one.
        result = Service(
          id = UUIDs.uuid32(),
          namespace = namespace,
          name = dto.name,
          desc = dto.desc,
          group = group.map(_.id),
          groupName = group.map(_.name),
          labels = dto.labels.distinct,
          sslPort = dto.sslPort.filter(_ > 0).getOrElse(0),
          sslPreferred = dto.sslPreferred,
          priority = dto.priority,
          protocols = dto.protocols,
          hosts = dto.hosts.distinct,
          paths = dto.paths.distinct,
          methods = dto.methods,
          upstreamId = upstream.map(_.id),
          upstreamName = upstream.map(_.name),
          pipelineId = if (Strings.nonEmpty(dto.upstreamId)) None else dto.pipelineId,
          policyId = dto.policyId,
          enableWebSocket = dto.enableWebSocket,
          enableTracing = dto.enableTracing,
          enableMetrics = dto.enableMetrics,
          enableLog = dto.enableLog,
          requestIdTrusted = dto.requestIdTrusted,
          requestIdRespond = dto.requestIdRespond,
          requestIdHeader = dto.requestIdHeader,
          requestOptions = dto.requestOptions,
          redirectOptions = dto.redirectOptions,
          rewriteOptions = dto.rewriteOptions,
          plugins = Plugin.fromJsonMap(dto.plugins)
            .map(it => (it.name, it)).toMap,
          operator = request.client,
        )

        // The result is discarded. The call matters only for whether it completes or fails, and a
        // failure stops the flow before any write.
        _ <- if (Strings.nonEmpty(dto.upstreamId))
          upstreamDirective.upstreamOf(namespace, dto.upstreamId.get)
        else Future.unit

        _ <- if (Strings.nonEmpty(result.policyId))
          policyDirective.policyOf(namespace, result.policyId.get)
        else Future.unit

        // Writes the service row with the group's sort (MaxSort when there is no group), then one
        // host row per host with a fresh id, then the labels. The transaction undoes all three if
        // any step fails.
        actions = for {
          _ <- tables.services += ServiceTables.toServiceRecord(
            result, group.map(_.sort).getOrElse(MaxSort))
          _ <- tables.serviceHosts ++= result.hosts.map ( host =>
            (host, result.id, result.namespace, UUIDs.uuid32()))
          _ <- labelDirective.resetLabels(
            namespace,
            result.id,
            result.labels,
            LabelCatalog.service)
        } yield ()

        _ <- db.run(actions.transactionally)
      } yield resultDirective.success(result)
    }
  }

  /**
   * Replaces every editable field of an existing service, keeping its id, namespace and publish
   * fields from the stored copy.
   */
  def reset(namespace: String, id: String): Action[JValue] = {
    realmAction.async(json4s.parser) { implicit request: RealmRequest[JValue] =>
      val dto = request.body.extract[ServiceDto]

      for {
        _ <- if (Strings.isEmpty(dto.upstreamId) && Strings.isEmpty(dto.pipelineId)) {
          Future.failed(new BadParameterException())
        } else Future.unit

        service <- serviceDirective.serviceOf(namespace, id)
        // The uniqueness query runs only when the name changes, and it excludes the service
        // itself.
        exists <- if (service.name == dto.name) Future.successful(false) else {
          db.run(tables.services
            .filter(_.namespace === namespace)
            .filter(_.name === dto.name)
            .filterNot(_.id === id)
            .filter(_.deleted === false)
            .exists.result)
        }
        _ <- if (exists) Future.failed(new ServiceExistsException(dto.name)) else Future.unit

        group <- groupDirective.groupOf(namespace, dto.group)
        upstream <- upstreamDirective.upstreamOf(namespace, dto.upstreamId)
        // modifyTime is set to the current time. upstreamId and pipelineId follow the same rule as
        // in add.
        result = service.copy(
          name = dto.name,
          desc = dto.desc,
          group = group.map(_.id),
          groupName = group.map(_.name),
          labels = dto.labels.distinct,
          sslPort = dto.sslPort.filter(_ > 0).getOrElse(0),
          sslPreferred = dto.sslPreferred,
          priority = dto.priority,
          protocols = dto.protocols,
          hosts = dto.hosts.distinct,
          paths = dto.paths.distinct,
          methods = dto.methods,
          upstreamId = upstream.map(_.id),
          upstreamName = upstream.map(_.name),
          pipelineId = if (Strings.nonEmpty(dto.upstreamId)) None else dto.pipelineId,
          policyId = dto.policyId,
          enableWebSocket = dto.enableWebSocket,
          enableTracing = dto.enableTracing,
          enableMetrics = dto.enableMetrics,
          enableLog = dto.enableLog,
          requestIdTrusted = dto.requestIdTrusted,
          requestIdRespond = dto.requestIdRespond,
          requestIdHeader = dto.requestIdHeader,
          requestOptions = dto.requestOptions,
          redirectOptions = dto.redirectOptions,
          rewriteOptions = dto.rewriteOptions,
          plugins = Plugin.fromJsonMap(dto.plugins)
            .map(it => (it.name, it)).toMap,
          modifyTime = System.currentTimeMillis,
          operator = request.client,
        )

        _ <- if (Strings.nonEmpty(dto.upstreamId))
          upstreamDirective.upstreamOf(namespace, dto.upstreamId.get)
        else Future.unit

        _ <- if (Strings.nonEmpty(result.policyId))
          policyDirective.policyOf(namespace, result.policyId.get)
        else Future.unit

        record = ServiceTables.toServiceRecord(
          result, group.map(_.sort).getOrElse(MaxSort))

        actions = for {
          // The service row is upserted, and its host rows are replaced by deleting all of them
          // and inserting the new list. The previous labels are passed along with the new ones to
          // the label reset.
          _ <- tables.services.insertOrUpdate(record)
          _ <- tables.serviceHosts.filter(_.serviceId === result.id).delete
          _ <- tables.serviceHosts ++= result.hosts.map ( host =>
            (host, result.id, result.namespace, UUIDs.uuid32()))
          _ <- labelDirective.resetLabels(
            namespace,
            result.id,
            result.labels,
            LabelCatalog.service,
            service.labels)
        } yield ()

        _ <- db.run(actions.transactionally)
      } yield resultDirective.success(result)
    }
  }

  /**
   * Overwrites only policyId, plugins and modifyTime of the matching service. A blank policyId is
   * stored as None, which clears the policy.
   */
  def resetPlugins(namespace: String, id: String): Action[JValue] = {
    realmAction.async(json4s.parser) { implicit request: RealmRequest[JValue] =>
      val dto = request.body.extract[ServicePluginsDto]
      // The updated row count is not examined, and the response echoes the request body.
      db.run(tables.services
        .filter(_.id === id)
        .filter(_.namespace === namespace)
        .map(it => (it.policyId, it.plugins, it.modifyTime))
        .update((
          dto.policyId.filter(Strings.nonEmpty),
          ServiceTables.toServicePlugins(dto.plugins),
          System.currentTimeMillis
        ))).map {_ =>
        resultDirective.success(dto)
      }
    }
  }

  /**
   * Publishes a service to the namespace's proxy server. The whole flow runs inside
   * realmService.checkOutOtp.
   */
  def publish(namespace: String, id: String): Action[AnyContent] = {
    realmAction.async { implicit request: RealmRequest[AnyContent] =>
      realmService.checkOutOtp { _ =>
        for {
          proxy <- namespaceDirective.proxyServerOf(namespace)
          (service, existInProxy) <- serviceDirective.checkService(proxy, id)
          // Dependencies go out first: the upstream, then the discovery linked to that upstream,
          // then the policy.
          _ <- if (Strings.nonEmpty(service.upstreamId)) {
            for {
              upstream <- upstreamDirective.publishUpstream(proxy, service.upstreamId.get)
              _ <- if (Strings.nonEmpty(upstream.discoveryId)) {
                discoveryDirective.publishDiscovery(proxy, upstream.discoveryId.get)
              } else Future.unit
            } yield ()
          } else Future.unit
          _ <- if (Strings.nonEmpty(service.policyId)) {
            policyDirective.publishPolicy(proxy, service.policyId.get)
          } else Future.unit
          // lastPublishTime takes the previous publishTime, or keeps the older lastPublishTime
          // when there was none. For example, publishTime 100 and lastPublishTime 50 become a
          // current publishTime and lastPublishTime 100.
          result = service.copy(
            published = true,
            publishTime = Some(System.currentTimeMillis),
            lastPublishTime = service.publishTime.orElse(service.lastPublishTime),
            operator = request.client,
          )
          // The proxy is called first, and only after it succeeds are the publish fields and the
          // publication log record written in one transaction.
          actions = for {
            _ <- tables.services
              .filter(_.id === id)
              .map(it => (it.publishTime, it.lastPublishTime, it.published, it.operator))
              .update((
                result.publishTime,
                result.lastPublishTime,
                result.published,
                result.operator,
              ))
            _ <- tables.servicePublications += ServiceTables.toServicePublicationRecord(
              result,
              if (existInProxy) PublishAction.Reset else PublishAction.Add,
              request.metadata
            )
          } yield ()
          // An existing proxy entry is reset with the new definition. Otherwise the service is
          // added.
          _ <- if (existInProxy) serviceDirective.serviceClient.resetService(
            proxy, result)
          else serviceDirective.serviceClient.addService(
            proxy, result)
          _ <- db.run(actions.transactionally)
        } yield resultDirective.success(result)
      }
    }
  }

  /**
   * Clears published and moves publishTime into lastPublishTime, so a later delete of this service
   * is a soft delete.
   */
  def unPublish(namespace: String, id: String): Action[JValue] = {
    realmAction.async(json4s.parser) { implicit request: RealmRequest[JValue] =>
      realmService.checkOutOtp { _ =>
        for {
          proxy <- namespaceDirective.proxyServerOf(namespace)
          (service, existInProxy) <- serviceDirective.checkService(proxy, id)
          result = service.copy(
            published = false,
            publishTime = None,
            lastPublishTime = service.publishTime.orElse(service.lastPublishTime),
            operator = request.client,
          )
          // Only the publish fields and the operator change, and the service row stays.
          actions = for {
            _ <- tables.services
              .filter(_.id === id)
              .map(it => (it.publishTime, it.lastPublishTime, it.published, it.operator))
              .update((result.publishTime, result.lastPublishTime, result.published, result.operator))
            // 仅当服务存在于网关内时才记录操作日志
            _ <- if (existInProxy) {
              tables.servicePublications += ServiceTables.toServicePublicationRecord(
                result,
                PublishAction.Delete,
                request.metadata
              )
            } else DBIO.successful(())
          } yield ()
          // Here the proxy delete runs before the local transaction, the reverse of the order in
          // publish.
          _ <- if (existInProxy) {
            serviceDirective.serviceClient.deleteService(proxy, id)
          } else Future.unit
          _ <- db.run(actions.transactionally)
        } yield resultDirective.success(result)
      }
    }
  }

  /**
   * Removes a service. The row is kept but flagged deleted when the service is on the proxy or has
   * a positive lastPublishTime. Otherwise the row is removed. A service that was never published
   * and is absent from the proxy is hard-deleted.
   */
  def delete(namespace: String, id: String): Action[AnyContent] = {
    realmAction.async { implicit request: RealmRequest[AnyContent] =>
      realmService.checkOutOtp { _ =>
        for {
          proxy <- namespaceDirective.proxyServerOf(namespace)
          (service, existInProxy) <- serviceDirective.checkService(proxy, id)
          actions = for {
            _ <- if (existInProxy || service.lastPublishTime.exists(_ > 0)) tables.services
              .filter(_.id === id)
              .map(it => (it.deleted, it.modifyTime))
              .update((true, System.currentTimeMillis)) else
              tables.services.filter(_.id === id).delete
            // Host rows are always removed, whichever kind of delete applies to the service row.
            _ <- tables.serviceHosts.filter(_.serviceId === id).delete
            // 仅当服务存在于网关内时才记录操作日志
            _ <- if (existInProxy) {
              tables.servicePublications += ServiceTables.toServicePublicationRecord(
                service,
                PublishAction.Delete,
                request.metadata
              )
            } else DBIO.successful(())
            // Removes the service's labels, using the labels it held before deletion.
            _ <- labelDirective.deleteLabels(
              namespace, id, service.labels)
          } yield ()
          // The proxy entry is removed before the database transaction runs.
          _ <- if (existInProxy) {
            serviceDirective.serviceClient.deleteService(proxy, id)
          } else Future.unit
          _ <- db.run(actions.transactionally)
        } yield resultDirective.success()
      }
    }
  }
}

/**
 * Request body shapes, extracted from JSON with json4s.
 */
object ServiceController {

  /**
   * Body for add and reset. name, sslPreferred, priority, protocols, hosts, paths and methods have
   * no defaults, so extraction fails when they are absent. The other fields fall back to their
   * defaults. plugins holds raw JSON values keyed by name, converted by Plugin.fromJsonMap.
   */
  final case class ServiceDto(
    name: String,
    desc: Option[String] = None,
    group: Option[String] = None,
    labels: Seq[KeyValue] = Seq.empty,
    sslPort: Option[Int] = None,
    sslPreferred: Boolean,
    priority: Int,
    protocols: Seq[String],
    hosts: Seq[String],
    paths: Seq[String],
    methods: Seq[String],
    upstreamId: Option[String] = None,
    pipelineId: Option[String] = None,
    policyId: Option[String] = None,
    enableWebSocket: Boolean = false,
    enableTracing: Boolean = false,
    enableMetrics: Boolean = false,
    enableLog: Boolean = false,
    requestIdTrusted: Boolean = false,
    requestIdRespond: Boolean = false,
    requestIdHeader: Option[String] = None,
    requestOptions: Option[ServiceRequest] = None,
    redirectOptions: Option[ServiceRedirect] = None,
    rewriteOptions: Option[ServiceRewrite] = None,
    plugins: Map[String, Any] = Map.empty,
  )

  /**
   * Body for resetPlugins. plugins is converted with ServiceTables.toServicePlugins, and a missing
   * or blank policyId clears the stored policy.
   */
  final case class ServicePluginsDto(
    policyId: Option[String] = None,
    plugins: Map[String, Any] = Map.empty,
  )

}
