/*
 * Reads and writes namespace data through Slick queries on tables built from a database extension.
 * The tables cover admins, namespaces, links that grant an admin a namespace, and the proxy and
 * dapr servers of each namespace. Lookups run their queries at once and return Futures that fail
 * with domain exceptions when nothing matches. Writers instead return unrun DBIO actions, so
 * callers can compose them and run them together. addNamespace mixes both: its existence checks
 * run immediately, while its inserts come back as one deferred action.
 */
package modules

import commons.util.{Strings, UUIDs}
import controllers.NamespaceAdminController.AdminDto
import controllers.NamespaceController.{DaprServerDto, NamespaceDto, ProxyServerDto}
import extensions.DBExtension
import modules.client.{RealmRequest, RealmService}
import modules.security.SecurityDirective
import org.apache.pekko.actor.ActorSystem
import org.json4s.{DefaultFormats, Formats}
import protocol.NamespaceProtocol._
import protocol._

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Random

@Singleton
class NamespaceDirective @Inject()(realmService: RealmService,
                                   securityDirective: SecurityDirective,
                                   system: ActorSystem) {

  /**
   * Created on first use, so the database extension is only reached once a query actually runs.
   */
  lazy val jdbc = DBExtension(system)
  lazy val db = jdbc.db
  lazy val profile = jdbc.profile
  lazy val tables = new NamespaceTables(db, profile)

  implicit val format: DefaultFormats.type = DefaultFormats

  import NamespaceTables._
  import profile.api._
  import system.dispatcher

  /**
   * Matches only non-deleted admins and returns None when there is none rather than failing.
   * addNamespace relies on this to reject a username that is already taken.
   */
  def adminOpt(username: String)(implicit ec: ExecutionContext): Future[Option[NamespaceAdmin]] = {
    for {
      record <- db.run(tables.namespaceAdmins
        .filter(_.username === username)
        .filter(_.deleted === false)
        .take(1).result.headOption)
    } yield for {r <- record} yield toNamespaceAdmin(r)
  }

  /**
   * The disabled filter is applied only when a value is given, so None matches both states. If no
   * non-deleted row matches, the Future fails with AdminNotFoundException.
   */
  def adminOf(id: String, disabled: Option[Boolean] = None)(implicit ec: ExecutionContext): Future[NamespaceAdmin] = {
    for {
      record <- db.run(tables.namespaceAdmins
        .filter(_.id === id)
        .filterIf(disabled.nonEmpty)(_.disabled === disabled.get)
        .filter(_.deleted === false)
        .take(1).result.headOption)
      result <- if (record.isDefined) Future.successful(toNamespaceAdmin(record.get))
      else Future.failed(new AdminNotFoundException())
    } yield result
  }

  /**
   * Delegates with no admin and keeps only the Namespace from the resulting pair.
   */
  def addNamespace(namespace: NamespaceDto, proxies: Seq[ProxyServerDto], daprs: Seq[DaprServerDto])
                  (implicit formats: Formats): Future[DBIOAction[Namespace, NoStream, Effect.Write]] = {
    addNamespace(namespace, proxies, daprs, None).map(_.map(result => result._1))
  }

  /**
   * The namespace check counts rows whatever their deleted flag, so a soft-deleted name still
   * blocks reuse. Both checks complete before any action is returned. Nothing is written until the
   * caller runs the action.
   */
  def addNamespace(namespace: NamespaceDto, proxies: Seq[ProxyServerDto], daprs: Seq[DaprServerDto], admin: Option[AdminDto])
                  (implicit formats: Formats): Future[DBIOAction[(Namespace, Option[NamespaceAdmin]), NoStream, Effect.Write]] = {
    for {
      // 1.namespace exists
      exists <- db.run(tables.namespaces.filter(x => x.namespace === namespace.namespace).exists.result)
      _ <- if (exists) Future.failed(new NamespaceExistsException(namespace.namespace))
      else Future.unit
      // 2.admin exists
      adminAction <- if (admin.nonEmpty) adminOpt(admin.get.username).flatMap {
        adminOpt =>
          if (adminOpt.isDefined) Future.failed(new AdminExistsException())
          else Future.unit
      }.map {
        _ =>
          // 3. admin save
          val password = securityDirective.strengthen(admin.get.username,
            securityDirective.decryptPassword(admin.get.username, admin.get.password))
          // Each new admin gets a fresh id from UUIDs.uuid32, which is also the id used by its
          // namespace link.
          val adm = NamespaceAdmin(id = UUIDs.uuid32(), admin.get.name, admin.get.username,
            password.password, allowNodes = admin.get.allowNodes, blockNodes = admin.get.blockNodes)
          (tables.namespaceAdmins += toNamespaceAdminRecord(adm))
            .flatMap(_ => addNamespaceLink(namespace.namespace, adm.id).map(_ => Some(adm)))
      } else Future.successful(DBIO.successful(None))
      // 4. namespace save
      actions = for {
        // The composed action runs in this order: admin insert and link, then the server
        // replacement, then the namespace row. The stored Namespace carries the deduplicated
        // server lists that were actually written.
        adm <- adminAction
        (proxyServers, daprServers) <- resetProxyAndDapr(namespace.namespace, proxies, daprs)
        result = Namespace(namespace = namespace.namespace, name = namespace.name, desc = namespace.desc,
          disabled = namespace.disabled, proxies = proxyServers, daprs = daprServers,
          prometheus = namespace.prometheus, zipkin = namespace.zipkin)
        _ <- tables.namespaces += toNamespaceRecord(result)
      } yield (result, adm)
    } yield actions
  }

  /**
   * Replaces rather than merges: it deletes every server row of the namespace, then inserts the
   * distinct given ones with their position as index. For example, proxies [A, B, A] become [A, B]
   * stored at indices 0 and 1. An empty list skips the insert and leaves the namespace with no
   * servers of that kind.
   */
  def resetProxyAndDapr(namespace: String, proxies: Seq[ProxyServerDto], daprs: Seq[DaprServerDto]): DBIOAction[(Seq[ProxyServer], Seq[DaprServer]), NoStream, Effect.Write] = {
    //  proxies
    val pp = proxies.distinct.map { it => ProxyServer(namespace, it.server, it.http, it.https) }
    val px = tables.proxyServers.filter(_.namespace === namespace).delete.flatMap { _ =>
      (if (pp.nonEmpty) tables.proxyServers ++= pp.zipWithIndex.map(it => toProxyServerRecord(it._1, it._2)) else DBIO.successful(())).map(_ => ())
    }
    //  daprs
    val dd = daprs.distinct.map { it => DaprServer(namespace, it.server) }
    val dx = tables.daprServers.filter(_.namespace === namespace).delete.flatMap { _ =>
      (if (dd.nonEmpty) tables.daprServers ++= dd.zipWithIndex.map(it => toDaprServerRecord(it._1, it._2)) else DBIO.successful(())).map(_ => ())
    }
    // Proxies are rewritten before daprs, and the result is the lists that were written.
    px.flatMap(_ => dx.map(_ => (pp, dd)))
  }

  /**
   * Going through namespaceOf applies the admin access check before a URI is picked.
   */
  def prometheusUri(namespace: String)(implicit formats: Formats, request: RealmRequest[_]): Future[String] = {
    for {
      ns <- namespaceOf(namespace)
      uri <- prometheusUri(ns)
    } yield uri
  }

  def prometheusUri(namespace: Namespace): Future[String] = {
    val uri: Option[String] = namespace.prometheus
      .map(_.uri)
      .map(it => Strings.split(it)(";"))
      .map(it => Random.shuffle(it.toList))
      .flatMap(_.headOption)
    for {
      // 1.prometheus-uri is empty
      _ <- if (Strings.isEmpty(uri)) Future.failed(new PrometheusUriIsEmptyException())
      else Future.unit
    } yield uri.map(it => if (it.endsWith("/")) it.substring(0, it.length - 1) else it).get
  }

  /**
   * Works like the Prometheus lookup: pick one URI separated by ";" at random and trim a trailing
   * "/". An empty pick fails with ZipkinUriIsEmptyException.
   */
  def zipkinUri(namespace: Namespace): Future[String] = {
    val uri: Option[String] = namespace.zipkin
      .map(_.uri)
      .map(it => Strings.split(it)(";"))
      .map(it => Random.shuffle(it.toList))
      .flatMap(_.headOption)
    for {
      // 1.zipkin-uri is empty
      _ <- if (Strings.isEmpty(uri)) Future.failed(new ZipkinUriIsEmptyException())
      else Future.unit
    } yield uri.map(it => if (it.endsWith("/")) it.substring(0, it.length - 1) else it).get
  }

  /**
   * By default any disabled state matches and only non-deleted rows count. An admin request must
   * first hold a link from its clientId to the namespace, and the deleted filter applies to that
   * link too. A missing link fails with the same NamespaceNotFoundException as a missing
   * namespace.
   */
  def namespaceOf(namespace: String, disabled: Option[Boolean] = None, deleted: Option[Boolean] = Some(false))
                 (implicit formats: Formats, request: RealmRequest[_]): Future[Namespace] = {
    if (request.isAdmin) {
      for {
        exists <- db.run(tables.namespaceLinks
          .filter(_.namespace === namespace)
          .filter(_.adminId === request.clientId)
          .filterIf(deleted.nonEmpty)(_.deleted === deleted.get)
          .exists.result)
        _ <- if (exists) Future.unit
        else Future.failed(new NamespaceNotFoundException(namespace))
        record <- db.run(tables.namespaces
          .filter(_.namespace === namespace)
          .filterIf(disabled.nonEmpty)(_.disabled === disabled.get)
          .filterIf(deleted.nonEmpty)(_.deleted === deleted.get)
          .take(1).result.headOption)
        // Wrapping the conversion in Future runs it on the dispatcher, so a conversion error
        // becomes a failed Future.
        result <- if (record.isDefined) Future(toNamespace(record.get))
        else Future.failed(new NamespaceNotFoundException(namespace))
      } yield result
    } else {
      for {
        record <- db.run(tables.namespaces
          .filter(_.namespace === namespace)
          .filterIf(disabled.nonEmpty)(_.disabled === disabled.get)
          .filterIf(deleted.nonEmpty)(_.deleted === deleted.get)
          .take(1).result.headOption)
        result <- if (record.isDefined) Future(toNamespace(record.get))
        else Future.failed(new NamespaceNotFoundException(namespace))
      } yield result
    }
  }

  /**
   * Names with no matching row are silently dropped, and row order is the database's, not the
   * input's. The limit equals the number of names, so an empty input returns no rows.
   */
  def namespacesOf(namespaces: Seq[String], disabled: Option[Boolean] = None, deleted: Option[Boolean] = Some(false))
                  (implicit formats: Formats): Future[Seq[Namespace]] = {
    for {
      records <- db.run(tables.namespaces
        .filter(_.namespace inSet namespaces)
        .filterIf(disabled.nonEmpty)(_.disabled === disabled.get)
        .filterIf(deleted.nonEmpty)(_.deleted === deleted.get)
        .take(namespaces.size).result)
    } yield records.map(toNamespace)
  }

  /**
   * Counts rows under the same filter defaults as the lookups: any disabled state, non-deleted
   * only.
   */
  def namespacesCount(disabled: Option[Boolean] = None, deleted: Option[Boolean] = Some(false))
                     (implicit formats: Formats): Future[Int] = {
    for {
      result <- db.run(tables.namespaces
        .filterIf(disabled.nonEmpty)(_.disabled === disabled.get)
        .filterIf(deleted.nonEmpty)(_.deleted === deleted.get)
        .length.result)
    } yield result
  }

  /**
   * Reads only links that are not deleted; namespacesOf then keeps only non-deleted namespaces.
   */
  def adminNamespacesOf(adminId: String)(implicit formats: Formats): Future[Seq[Namespace]] = {
    for {
      namespaces <- db.run(tables.namespaceLinks.filter(_.adminId === adminId).filter(_.deleted === false).map(_.namespace).result)
      results <- namespacesOf(namespaces)
    } yield results
  }

  /**
   * Uses one link query (links not deleted) for all ids and one namespace query for the distinct
   * names, then joins them in memory. For example, links (a1,n1), (a1,n2), (a2,n1) with n2 deleted
   * give a1 -> [n1] and a2 -> [n1]. Ids with no links are absent from the map.
   */
  def adminNamespacesOf(adminIds: Seq[String])(implicit formats: Formats): Future[Map[String, Seq[Namespace]]] = {
    for {
      records <- db.run(tables.namespaceLinks.filter(_.adminId inSet adminIds).filter(_.deleted === false)
        .map(it => (it.adminId, it.namespace)).result)
      namespaces = records.map(_._2).distinct
      map = records.groupBy(_._1).map(it => (it._1, it._2.map(_._2)))
      namespaceResults <- namespacesOf(namespaces)
      namespaceMap = namespaceResults.map(it => (it.namespace, it)).toMap
      results = map.map(it => (it._1, it._2.map(namespaceMap.get).filter(_.nonEmpty).map(_.get)))
    } yield results
  }

  /**
   * Only the deleted filter is applied, and only when given; disabled namespaces are always
   * included.
   */
  def queryAllNamespace(deleted: Option[Boolean])(implicit formats: Formats): Future[Seq[Namespace]] = {
    for {
      record <- db.run(tables.namespaces
        .filterIf(deleted.nonEmpty)(_.deleted === deleted.get)
        .result)
    } yield record.map(toNamespace)
  }

  /**
   * The deleted flag filters the links, not the namespaces, while disabled filters the namespaces.
   * With no links, the second query is skipped.
   */
  def adminQueryNamespace(adminId: String, disabled: Option[Boolean], deleted: Option[Boolean])(implicit formats: Formats): Future[Seq[Namespace]] = {
    for {
      namespaces <- db.run(tables.namespaceLinks
        .filter(_.adminId === adminId)
        .filterIf(deleted.nonEmpty)(_.deleted === deleted.get)
        .map(_.namespace).result)
      results <- if (namespaces.nonEmpty)
        db.run(tables.namespaces
          .filterIf(disabled.nonEmpty)(_.disabled === disabled.get)
          .filter(_.namespace inSet namespaces).result
          .map(records => records.map(toNamespace))) else Future.successful(Seq.empty)
    } yield results
  }

  /**
   * Upserts the link row and returns an unrun action for the caller to compose.
   */
  def addNamespaceLink(namespace: String, adminId: String) = {
    tables.namespaceLinks.insertOrUpdate(NamespaceLinkRecord(namespace, adminId))
  }

  /**
   * Hard-deletes every link of the admin, then inserts the given ones. An empty list leaves the
   * admin with no links.
   */
  def addNamespaceLinks(namespaces: Seq[String], adminId: String) = {
    for {
      _ <- tables.namespaceLinks.filter(_.adminId === adminId).delete
      _ <- if (namespaces.nonEmpty) tables.namespaceLinks ++= namespaces.map { namespace => NamespaceLinkRecord(namespace, adminId) }
      else DBIO.successful(())
    } yield ()
  }

  /**
   * Soft delete by upsert, so a deleted row is created even where no link existed before.
   */
  def deleteNamespaceLink(namespace: String, adminId: String) = {
    tables.namespaceLinks.insertOrUpdate(NamespaceLinkRecord(namespace, adminId, deleted = true))
  }

  /**
   * Marks every link of the admin deleted in one update, keeping the rows.
   */
  def deleteNamespaceLink(adminId: String) = {
    tables.namespaceLinks.filter(_.adminId === adminId).map(_.deleted).update(true)
  }

  /**
   * Picks one server row at random. No rows fails with ProxyServerNotFoundException.
   */
  def daprServerOf(namespace: String): Future[DaprServer] = {
    for {
      records <- db.run(tables.daprServers.filter(_.namespace === namespace).result)
      record = Random.shuffle(records).headOption
      result <- if (record.isDefined) Future(toDaprServer(record.get))
      else Future.failed(new ProxyServerNotFoundException(namespace))
    } yield result
  }

  /**
   * Picks one proxy row at random, or fails with ProxyServerNotFoundException when none exist.
   */
  def proxyServerOf(namespace: String): Future[ProxyServer] = {
    for {
      records <- db.run(tables.proxyServers.filter(_.namespace === namespace).result)
      record = Random.shuffle(records).headOption
      result <- if (record.isDefined) Future(toProxyServer(record.get))
      else Future.failed(new ProxyServerNotFoundException(namespace))
    } yield result
  }

}
