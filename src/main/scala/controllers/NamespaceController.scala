/*
 * Play endpoints for the namespace lifecycle: listing, creating, resetting, enabling and
 * disabling, soft deletion, binding admins, and replacing the proxy and Dapr server lists of a
 * namespace. Each action runs inside realmAction, loads or checks the namespace through
 * namespaceDirective, builds Slick DBIO steps against the table wrappers created below, and wraps
 * the outcome with resultDirective.success. Steps that touch several tables are combined and run
 * with transactionally, so they commit or roll back as one unit. The recover action also reads
 * resources from the namespace's first proxy over gRPC and copies them into the local tables.
 * Destructive actions go through realmService.checkOutOtp, and deleting a namespace or its proxies
 * calls client.clientOff once the database work has succeeded.
 */
package controllers

import org.apache.pekko.actor.ActorSystem
import commons.util.UUIDs
import controllers.NamespaceController.{AddNamespaceDto, BindNamespaceDto, DaprServerDto, InitNamespaceDto, NamespaceDto, ProxyServerDto, ResetDaprServerDto, ResetNamespaceDto, ResetProxyServerDto, UnBindNamespaceDto}
import controllers.NamespaceAdminController.AdminDto
import extensions.DBExtension
import beldelin.proxy.v1.{ListConsumerGroupRequest, ListConsumerRequest, ListDiscoveryRequest, ListPolicyRequest, ListServiceRequest, ListSslRequest, ListUpstreamRequest, ParseCertificateRequest}
import modules.NamespaceTables.{NamespaceLinkRecord, toDaprServerRecord, toNamespaceRecord, toProxyServerRecord}
import modules.client._
import modules.server.{Json4s, ServerResultDirective}
import modules._
import org.json4s.jackson.Serialization
import org.json4s.jvalue2extractable
import protocol.NamespaceProtocol._
import play.api.mvc.{AbstractController, ControllerComponents}
import slick.jdbc.JdbcProfile

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

@Singleton
class NamespaceController @Inject()(json4s: Json4s,
                                    realmAction: RealmAction,
                                    realmService: RealmService,
                                    resultDirective: ServerResultDirective,
                                    namespaceDirective: NamespaceDirective,
                                    system: ActorSystem,
                                    cc: ControllerComponents)
                                   (implicit ec: ExecutionContext) extends AbstractController(cc) {

    import namespaceDirective.format

    /**
     * Every table wrapper below is built on this one db and profile, which is what lets actions
     * from different wrappers share a single transaction.
     */
    val jdbc = DBExtension(system)
    val db: JdbcProfile#Backend#Database = jdbc.db
    val profile: JdbcProfile = jdbc.profile

    import profile.api._

    /**
     * These wrappers only build queries; nothing touches the database until a composed action is
     * passed to db.run.
     */
    val tables = new NamespaceTables(db, profile)
    val discoveryTables = new DiscoveryTables(db, profile)
    val upstreamTables = new UpstreamTables(db, profile)
    val policyTables = new PolicyTables(db, profile)
    val serviceTables = new ServiceTables(db, profile)
    val sslTables = new SslTables(db, profile)
    val consumerGroupTables = new ConsumerGroupTables(db, profile)
    val consumerTables = new ConsumerTables(db, profile)
    val realmTables = new modules.security.SecurityTables(db, profile)
    /**
     * The gRPC client lookup: clientOf gives a client for one proxy server, and
     * clientOff(namespace) is called after a namespace or its proxies are removed.
     */
    val client = ProxyGrpcClient(system)

    /**
     * Ignores the caller and returns every namespace that matches the optional deleted filter;
     * total_count is simply the size of the returned records, because nothing is paged.
     */
    def listAll(deleted: Option[Boolean]) = realmAction.async { _ =>
        namespaceDirective.queryAllNamespace(deleted).map(results => {
            resultDirective.success(Map(
                "total_count" -> results.size,
                "records" -> results
            ))
        })
    }

    /**
     * Unlike listAll, the query is scoped by request.clientId, so two callers can get different
     * results for the same filters.
     */
    def list(disabled: Option[Boolean], deleted: Option[Boolean]) = realmAction.async { request =>
        namespaceDirective.adminQueryNamespace(request.clientId, disabled, deleted).map(results => {
            resultDirective.success(Map(
                "total_count" -> results.size,
                "records" -> results
            ))
        })
    }

    /**
     * Returns the one namespace that namespaceOf resolves, passing the optional deleted filter
     * straight through.
     */
    def get(namespace: String, deleted: Option[Boolean]) = realmAction.async { implicit request =>
        namespaceDirective.namespaceOf(namespace, deleted = deleted).map(result => {
            resultDirective.success(result)
        })
    }

    /**
     * Creates a namespace together with its first admin; addNamespace yields a DBIO whose result
     * pairs the namespace with an optional admin.
     */
    def init() = realmAction.async(json4s.parser) { request =>
        val dto = request.body.extract[InitNamespaceDto]
        for {
            actions <- namespaceDirective.addNamespace(dto.namespace, dto.proxies, dto.daprs, Some(dto.admin))
            // Namespace, servers and admin are committed in one transaction; in the response the
            // admin's password field is overwritten before it is returned.
            result <- db.run(actions.transactionally)
        } yield resultDirective.success(Map(
            "namespace" -> result._1,
            "admin" -> result._2.map(it => it.copy(password = ""))
        ))
    }

    /**
     * Same path as init but without an admin, so the directive's result is returned unchanged.
     */
    def add() = realmAction.async(json4s.parser) { implicit request =>
        val dto = request.body.extract[AddNamespaceDto]
        for {
            actions <- namespaceDirective.addNamespace(dto.namespace, dto.proxies, dto.daprs)
            result <- db.run(actions.transactionally)
        } yield resultDirective.success(result)
    }

    /**
     * Rewrites name, desc, disabled, prometheus, zipkin and the proxy and Dapr lists of an
     * existing namespace; all other fields of the loaded record are kept.
     */
    def reset(namespace: String) = realmAction.async(json4s.parser) { implicit request =>
        val dto = request.body.extract[ResetNamespaceDto]
        for {
            ns <- namespaceDirective.namespaceOf(namespace)
            actions = for {
                (proxies, daprs) <- namespaceDirective.resetProxyAndDapr(ns.namespace, dto.proxies, dto.daprs)
                // The key stays ns.namespace, so the namespace field inside the request DTO is
                // never used to rename the namespace.
                result = ns.copy(name = dto.namespace.name, desc = dto.namespace.desc,
                    modifyTime = System.currentTimeMillis(),
                    disabled = dto.namespace.disabled,
                    proxies = proxies, daprs = daprs, prometheus = dto.namespace.prometheus, zipkin = dto.namespace.zipkin)
                record = toNamespaceRecord(result)
                _ <- tables.namespaces.insertOrUpdate(record)
            } yield result
            // The proxy and Dapr rewrite from resetProxyAndDapr and the insertOrUpdate of the
            // namespace row commit together or not at all.
            result <- db.run(actions.transactionally)
        } yield resultDirective.success(result)
    }

    // Pulls the namespace's resources from its first proxy and replaces the stored copies with them
    def recover(namespace: String) = realmAction.async(json4s.parser) { implicit request =>
        for {
            ns <- namespaceDirective.namespaceOf(namespace)
            // Only the first proxy is consulted; with an empty proxy list, head throws and the
            // Future fails before any gRPC call is made.
            proxyClient = client.clientOf(ns.proxies.head)

            // The list calls run one after another, because each is a flatMap step of this
            // for-comprehension; every converted item is stamped with the path namespace and
            // request.client.
            discoveryResp <- proxyClient.listDiscovery(ListDiscoveryRequest())
            discoveryResults = discoveryResp.results.map(it => ProxyUtils.toDiscovery(namespace, request.client, it))

            upstreamResp <- proxyClient.listUpstream(ListUpstreamRequest())
            upstreamResults = upstreamResp.results.map(it => ProxyUtils.toUpstream(namespace, request.client, it))

            policyResp <- proxyClient.listPolicy(ListPolicyRequest())
            policyResults = policyResp.results.map(it => ProxyUtils.toPolicy(namespace, request.client, it))

            serviceResp <- proxyClient.listService(ListServiceRequest())
            serviceResults = serviceResp.results.map(it => ProxyUtils.toService(namespace, request.client, it))

            sslResp <- proxyClient.listSsl(ListSslRequest())
            sslResults = sslResp.results.map(it => ProxyUtils.toSsl(namespace, request.client, it))
            // validity period comes from the proxy's parsing of each certificate, -1 when it yields none
            certSsls <- Future.traverse(sslResults) { it =>
                // Future.traverse keeps the order of sslResults, and a single failed parse call
                // fails the whole recover before any database write.
                proxyClient.parseCertificate(ParseCertificateRequest(it.cert))
                    .map(_.results)
                    .map { certs =>
                        // When the proxy returns several certificates, only the first one sets
                        // both bounds.
                        val effect = certs.headOption.map(_.effectTime).getOrElse(-1L)
                        val expire = certs.headOption.map(_.expireTime).getOrElse(-1L)
                        it.copy(notBefore = effect, notAfter = expire)
                    }
            }

            consumerGroupResp <- proxyClient.listConsumerGroup(ListConsumerGroupRequest())
            consumerGroupResults = consumerGroupResp.results.map(it => ProxyUtils.toConsumerGroup(namespace, request.client, it))

            consumerResp <- proxyClient.listConsumer(ListConsumerRequest())
            consumerResults = consumerResp.results.map(it => ProxyUtils.toConsumer(namespace, request.client, it))

            // For each resource kind, stored rows of this namespace whose ids the proxy returned
            // are deleted and then reinserted from the proxy's copy; local rows the proxy did not
            // return are left as they are.
            actions = for {
                // Example: stored ids {a, b} and proxy ids {b, c} leave a untouched, delete and
                // reinsert b, and insert c.
                _ <- discoveryTables.discoveries.filter(_.namespace === namespace).filter(_.id.inSet(discoveryResults.map(_.id).toSet)).delete
                _ <- discoveryTables.discoveries ++= discoveryResults.map(it => DiscoveryTables.toDiscoveryRecord(it, 0))

                // Endpoint rows are keyed by upstreamId, so they are cleared before their
                // upstreams and rebuilt from each upstream's nodes.
                _ <- upstreamTables.upstreamEndpoints.filter(_.namespace === namespace).filter(_.upstreamId.inSet(upstreamResults.map(_.id).toSet)).delete
                _ <- upstreamTables.upstreams.filter(_.namespace === namespace).filter(_.id.inSet(upstreamResults.map(_.id).toSet)).delete
                _ <- upstreamTables.upstreamEndpoints ++= upstreamResults.flatMap(up => up.nodes.map(it => UpstreamTables.toEndpointRecord(up, it)))
                _ <- upstreamTables.upstreams ++= upstreamResults.map(it => UpstreamTables.toUpstreamRecord(it, 0))

                _ <- policyTables.policies.filter(_.namespace === namespace).filter(_.id.inSet(policyResults.map(_.id).toSet)).delete
                _ <- policyTables.policies ++= policyResults.map(it => PolicyTables.toPolicyRecord(it, 0))

                // Service hosts are cleared by serviceId first; every reinserted host row gets a
                // fresh uuid32, so host row ids change on each recover.
                _ <- serviceTables.serviceHosts.filter(_.namespace === namespace).filter(_.serviceId.inSet(serviceResults.map(_.id).toSet)).delete
                _ <- serviceTables.services.filter(_.namespace === namespace).filter(_.id.inSet(serviceResults.map(_.id).toSet)).delete
                _ <- serviceTables.serviceHosts ++= serviceResults.flatMap(svc => svc.hosts.map(host => (host, svc.id, svc.namespace, UUIDs.uuid32())))
                _ <- serviceTables.services ++= serviceResults.map(it => ServiceTables.toServiceRecord(it, 0))

                // Uses certSsls rather than sslResults, so the stored rows carry the validity
                // times parsed above.
                _ <- sslTables.ssls.filter(_.namespace === namespace).filter(_.id.inSet(certSsls.map(_.id).toSet)).delete
                _ <- sslTables.ssls ++= certSsls.map(it => SslTables.toSslRecord(it, 0))

                _ <- consumerGroupTables.consumerGroups.filter(_.namespace === namespace).filter(_.id.inSet(consumerGroupResults.map(_.id).toSet)).delete
                _ <- consumerGroupTables.consumerGroups ++= consumerGroupResults.map(it => ConsumerGroupTables.toConsumerGroupRecord(it, 0))

                _ <- consumerTables.consumers.filter(_.namespace === namespace).filter(_.id.inSet(consumerResults.map(_.id).toSet)).delete
                _ <- consumerTables.consumers ++= consumerResults.map(it => ConsumerTables.toConsumerRecord(it, 0))
            } yield ()

            // Any failing delete or insert rolls back every kind at once; the response body is
            // Unit.
            result <- db.run(actions.transactionally)
        } yield resultDirective.success(result)
    }

    /**
     * Updates only the disabled and modifyTime columns; the response is the loaded namespace with
     * the same two values changed, so it matches what was written.
     */
    def enable(namespace: String) = realmAction.async { implicit request =>
        for {
            ns <- namespaceDirective.namespaceOf(namespace)
            result = ns.copy(disabled = false, modifyTime = System.currentTimeMillis())
            record = toNamespaceRecord(result)
            _ <- db.run {
                tables.namespaces.filter(_.namespace === namespace)
                    .map(it => (it.disabled, it.modifyTime))
                    .update((record.disabled, record.modifyTime))
            }
        } yield resultDirective.success(result)
    }

    /**
     * Mirror of enable, setting disabled to true.
     */
    def disable(namespace: String) = realmAction.async { implicit request =>
        for {
            ns <- namespaceDirective.namespaceOf(namespace)
            result = ns.copy(disabled = true, modifyTime = System.currentTimeMillis())
            record = toNamespaceRecord(result)
            _ <- db.run {
                tables.namespaces.filter(_.namespace === namespace)
                    .map(it => (it.disabled, it.modifyTime))
                    .update((record.disabled, record.modifyTime))
            }
        } yield resultDirective.success(result)
    }

    /**
     * Soft delete: the namespace row is flagged both disabled and deleted, and its admin links are
     * flagged deleted, while its proxy and Dapr server rows are physically removed.
     */
    def delete(namespace: String) = realmAction.async(json4s.parser) { implicit request =>
        // The whole body is handed to realmService.checkOutOtp, so none of the steps below run
        // outside it.
        realmService.checkOutOtp { _ =>
            for {
                // The loaded namespace is discarded; this step only makes the request fail for a
                // namespace that namespaceOf cannot resolve.
                _ <- namespaceDirective.namespaceOf(namespace)

                actions = for {
                    _ <- tables.namespaces.filter(_.namespace === namespace)
                        .map(it => (it.disabled, it.deleted, it.modifyTime))
                        .update((true, true, System.currentTimeMillis()))
                    _ <- tables.namespaceLinks.filter(_.namespace === namespace)
                        .map(it => it.deleted)
                        .update(true)
                    _ <- tables.proxyServers.filter(_.namespace === namespace).delete
                    _ <- tables.daprServers.filter(_.namespace === namespace).delete
                } yield ()

                // clientOff is inside map, so it runs only after the transaction has committed.
                _ <- db.run(actions.transactionally).map(_ => client.clientOff(namespace))
            } yield resultDirective.success()
        }
    }

    /**
     * Existing link rows for the given admins, including ones flagged deleted, are removed before
     * fresh records are inserted, so binding the same admin again still leaves one row.
     */
    def bind(namespace: String) = realmAction.async(json4s.parser) { implicit request =>
        val dto = request.body.extract[BindNamespaceDto]
        for {
            _ <- namespaceDirective.namespaceOf(namespace)
            records = dto.adminIds.map(adminId => NamespaceLinkRecord(namespace, adminId))
            actions = for {
                _ <- tables.namespaceLinks.filter(_.namespace === namespace).filter(_.adminId.inSet(dto.adminIds)).delete
                _ <- tables.namespaceLinks ++= records
            } yield ()

            _ <- db.run(actions.transactionally)
        } yield resultDirective.success()
    }

    /**
     * Soft unbind: matching links are flagged deleted rather than removed; an empty adminIds list
     * updates no rows and still reports success.
     */
    def unbind(namespace: String) = realmAction.async(json4s.parser) { implicit request =>
        val dto = request.body.extract[UnBindNamespaceDto]
        for {
            _ <- namespaceDirective.namespaceOf(namespace)
            _ <- db.run {
                tables.namespaceLinks.filter(_.namespace === namespace)
                    .filter(_.adminId.inSet(dto.adminIds))
                    .map(_.deleted)
                    .update(true)
            }
        } yield resultDirective.success()
    }

    /**
     * The proxy server rows are replaced wholesale, and each record gets its position in the
     * request list as its second argument.
     */
    def resetProxyServer(namespace: String) = realmAction.async(json4s.parser) { implicit request =>
        val dto = request.body.extract[ResetProxyServerDto]
        for {
            ns <- namespaceDirective.namespaceOf(namespace)

            proxyServers = dto.proxies.map(it => ProxyServer(namespace, it.server, it.http, it.https))
            result = ns.copy(modifyTime = System.currentTimeMillis(), proxies = proxyServers)

            actions = for {
                _ <- tables.proxyServers.filter(_.namespace === namespace).delete
                _ <- tables.proxyServers ++= proxyServers.zipWithIndex.map(it => toProxyServerRecord(it._1, it._2))
                // The namespace row also keeps the proxy list as JSON, written with the imported
                // format, and it is updated in the same transaction as the proxy table so the two
                // agree.
                _ <- tables.namespaces.filter(_.namespace === namespace)
                    .map(it => (it.modifyTime, it.proxies))
                    .update((result.modifyTime, Serialization.write(result.proxies)))
            } yield ()

            _ <- db.run(actions.transactionally)
        } yield resultDirective.success(result)
    }

    /**
     * OTP-guarded; clears both the proxy server rows and the JSON proxy column, then releases the
     * namespace's client after the commit.
     */
    def deleteProxyServer(namespace: String) = realmAction.async(json4s.parser) { implicit request =>
        realmService.checkOutOtp { _ =>
            for {
                ns <- namespaceDirective.namespaceOf(namespace)
                // Serialization.write of the empty list stores an empty JSON array, which keeps
                // the column parseable.
                result = ns.copy(modifyTime = System.currentTimeMillis(), proxies = Seq.empty)
                actions = for {
                    _ <- tables.proxyServers.filter(_.namespace === namespace).delete
                    _ <- tables.namespaces.filter(_.namespace === namespace)
                        .map(it => (it.modifyTime, it.proxies))
                        .update((result.modifyTime, Serialization.write(result.proxies)))
                } yield ()
                _ <- db.run(actions.transactionally).map(_ => client.clientOff(namespace))
            } yield resultDirective.success(result)
        }
    }

    /**
     * Same replace-all pattern as resetProxyServer, applied to the Dapr server table and the daprs
     * JSON column.
     */
    def resetDaprServer(namespace: String) = realmAction.async(json4s.parser) { implicit request =>
        val dto = request.body.extract[ResetDaprServerDto]
        for {
            ns <- namespaceDirective.namespaceOf(namespace)

            daprServers = dto.daprs.map(it => DaprServer(namespace, it.server))
            result = ns.copy(modifyTime = System.currentTimeMillis(), daprs = daprServers)

            actions = for {
                _ <- tables.daprServers.filter(_.namespace === namespace).delete
                _ <- tables.daprServers ++= daprServers.zipWithIndex.map(it => toDaprServerRecord(it._1, it._2))
                _ <- tables.namespaces.filter(_.namespace === namespace)
                    .map(it => (it.modifyTime, it.daprs))
                    .update((result.modifyTime, Serialization.write(result.daprs)))
            } yield ()

            _ <- db.run(actions.transactionally)
        } yield resultDirective.success(result)
    }

    /**
     * Clears the Dapr rows and column under OTP; unlike deleteProxyServer, no client call follows
     * the transaction.
     */
    def deleteDaprServer(namespace: String) = realmAction.async(json4s.parser) { implicit request =>
        realmService.checkOutOtp { _ =>
            for {
                ns <- namespaceDirective.namespaceOf(namespace)

                result = ns.copy(modifyTime = System.currentTimeMillis(), daprs = Seq.empty)
                actions = for {
                    _ <- tables.daprServers.filter(_.namespace === namespace).delete
                    _ <- tables.namespaces.filter(_.namespace === namespace)
                        .map(it => (it.modifyTime, it.daprs))
                        .update((result.modifyTime, Serialization.write(result.daprs)))
                } yield ()
                _ <- db.run(actions.transactionally)
            } yield resultDirective.success(result)
        }
    }
}

/**
 * Request body shapes read with json4s extract in the actions above; fields that declare defaults
 * may be left out of the JSON.
 */
object NamespaceController {

    /**
     * Shared by init, add and reset; the namespace field is the key for creation, but reset keeps
     * the existing key.
     */
    final case class NamespaceDto(namespace: String,
                                  name: String,
                                  desc: Option[String] = None,
                                  disabled: Boolean = false,
                                  prometheus: Option[PrometheusServer] = None,
                                  zipkin: Option[ZipkinServer] = None)

    final case class BindNamespaceDto(adminIds: Seq[String])

    final case class UnBindNamespaceDto(adminIds: Seq[String])

    /**
     * When the http and https endpoints are left out, they default to all interfaces on ports 80
     * and 443.
     */
    final case class ProxyServerDto(server: GrpcServer,
                                    http: Endpoint = Endpoint("0.0.0.0", 80),
                                    https: Endpoint = Endpoint("0.0.0.0", 443))

    final case class DaprServerDto(server: GrpcServer)

    /**
     * Only init takes an admin; the admin is created in the same transaction as the namespace.
     */
    final case class InitNamespaceDto(admin: AdminDto,
                                      namespace: NamespaceDto,
                                      proxies: Seq[ProxyServerDto] = Seq.empty,
                                      daprs: Seq[DaprServerDto] = Seq.empty)

    final case class AddNamespaceDto(namespace: NamespaceDto,
                                     proxies: Seq[ProxyServerDto] = Seq.empty,
                                     daprs: Seq[DaprServerDto] = Seq.empty)

    /**
     * Only the name, desc, disabled, prometheus and zipkin fields of namespace are applied by
     * reset, along with both server lists.
     */
    final case class ResetNamespaceDto(namespace: NamespaceDto,
                                       proxies: Seq[ProxyServerDto] = Seq.empty,
                                       daprs: Seq[DaprServerDto] = Seq.empty)

    /**
     * An empty or missing list clears every proxy server of the namespace, because reset deletes
     * all existing rows before inserting.
     */
    final case class ResetProxyServerDto(proxies: Seq[ProxyServerDto] = Seq.empty)

    /**
     * Same as ResetProxyServerDto: an empty list leaves the namespace with no Dapr servers.
     */
    final case class ResetDaprServerDto(daprs: Seq[DaprServerDto] = Seq.empty)
}
