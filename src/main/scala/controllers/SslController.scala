/*
 * Serves the HTTP endpoints for a namespace's SSL certificate entries: paged listing, publication
 * history, a single lookup, create, replace, and publish, unpublish or delete against the
 * namespace's proxy server. Queries run through Slick tables built on the database from
 * DBExtension. Certificate and key parsing and the proxy pushes go through sslDirective.sslClient,
 * with the proxy chosen per namespace. Each action is one chain of futures, so a failed check such
 * as a duplicate name or an invalid certificate stops every later step, including the database
 * writes. Database changes that belong together run in one transaction.
 */
package controllers

import commons.KeyValue
import commons.util.{Strings, UUIDs}
import extensions.DBExtension
import modules.client.{RealmAction, RealmService, SubjectPin}
import modules.{NamespaceDirective, ResourceGroupDirective, ResourceLabelDirective, SslDirective, SslTables}
import modules.server.{Json4s, ServerResultDirective}
import org.apache.pekko.actor.ActorSystem
import org.json4s.{JValue, jvalue2extractable}
import play.api.mvc.{AbstractController, Action, AnyContent, ControllerComponents}
import protocol.{PublishAction, ResourceGroupProtocol, ResourceLabelProtocol, SslExistsException, SslInvalidException, SslProtocol}
import slick.jdbc.JdbcProfile

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

@Singleton
class SslController @Inject()(json4s: Json4s,
                              realmAction: RealmAction,
                              realmService: RealmService,
                              resultDirective: ServerResultDirective,
                              labelDirective: ResourceLabelDirective,
                              groupDirective: ResourceGroupDirective,
                              namespaceDirective: NamespaceDirective,
                              sslDirective: SslDirective,
                              system: ActorSystem,
                              cc: ControllerComponents)
                             (implicit ec: ExecutionContext) extends AbstractController(cc) {

  import SslController._
  import namespaceDirective.format

  /**
   * db and profile both come from this extension and feed both table sets, which lets ssls and the
   * group table be joined in a single query.
   */
  val jdbc = DBExtension(system)

  val db = jdbc.db

  val profile: JdbcProfile = jdbc.profile

  val tables = new SslTables(db, profile)
  /**
   * Only list uses this, through a left join that reads each group's sort order.
   */
  val groupTables = new modules.ResourceGroupTables(db, profile)

  import profile.api._
  import tables._

  /**
   * Counts the matching rows first and runs the page query only when the count is positive and
   * limit is above zero, so total_count is returned even for an empty page. For example, 25
   * matches with skip 20 and limit 10 yield 5 records.
   */
  def list(namespace: String,
           group: Option[String],
           id: Option[String],
           kw: Option[String],
           labels: Option[String],
           deleted: Boolean,
           skip: Int,
           limit: Int): Action[AnyContent] = realmAction.async { _ =>

    // The left join keeps certificates that have no group. The label filter keeps only ids
    // returned by the label owner lookup, and each optional filter is applied only when its value
    // is non-empty.
    val query = ssls.joinLeft(groupTables.groups).on(_.group === _.id)
      .filter(_._1.namespace === namespace)
      .filter(_._1.deleted === deleted)
      .filterIf(Strings.nonEmpty(labels)) { q =>
        q._1.id.in(labelDirective.getOwnerId(namespace, Strings.split(labels.get), ResourceLabelProtocol.LabelCatalog.ssl))
      }
      .filterOpt(id.filter(Strings.nonEmpty)) { (q, id) => q._1.id === id }
      .filterOpt(group.filter(Strings.nonEmpty)) { (q, group) => q._1.group === group }
      .filterIf(Strings.nonEmpty(kw)) { q => q._1.name like s"%${kw.get}%" }

    for {
      (totalCount, records) <- db.run {
        // Count and page run in one db.run, chained with flatMap. Rows sort by group sort
        // ascending, with ungrouped rows given Int.MaxValue so they come last, then newest
        // createTime first.
        query.length.result.flatMap { totalCount =>
          (if (totalCount > 0 && limit > 0) query
            .sortBy(s => (s._2.map(_.sort).getOrElse(Int.MaxValue).asc, s._1.createTime.desc))
            .drop(skip)
            .take(limit)
            .map(_._1)
            .result else DBIO.successful(Seq.empty[SslTables.SslRecord]))
            .map(records => (totalCount, records))
        }
      }

      // Group names are fetched only for records that carry a non-empty group id.
      groupNames <- groupDirective.groupNameOf(namespace, records.map(_.group).filter(Strings.nonEmpty).map(_.get))

    } yield {

      // A group id with no entry in the returned map leaves groupName as None.
      val results = records.map(SslTables.toSsl).map(it => it.copy(groupName = it.group.flatMap(groupNames.get)))
      resultDirective.success(Map("total_count" -> totalCount, "records" -> results))
    }
  }

  /**
   * Uses the same count-then-page pattern as list, over publication records for one certificate,
   * newest publishTime first.
   */
  def histories(namespace: String,
                id: String,
                kw: Option[String],
                publisher: Option[String],
                publishAction: Option[String],
                skip: Int,
                limit: Int): Action[AnyContent] = realmAction.async { _ =>

    val query = sslPublications
      .filter(_.namespace === namespace)
      .filter(_.sslId === id)
      .filterIf(Strings.nonEmpty(publishAction)) { q => q.publishAction === publishAction.get }
      .filterIf(Strings.nonEmpty(publisher)) { q => q.publisher === publisher.get }
      .filterIf(Strings.nonEmpty(kw)) { q => q.name like s"%${kw.get}%" }

    for {
      (totalCount, records) <- db.run {
        query.length.result.flatMap { totalCount =>
          (if (totalCount > 0 && limit > 0) query
            .sortBy(_.publishTime.desc)
            .drop(skip)
            .take(limit)
            .result else DBIO.successful(Seq.empty[SslTables.SslPublicationRecord]))
            .map(records => totalCount -> records.map(SslTables.toSslPublication))
        }
      }
    } yield {

      resultDirective.success(
        Map(
          "total_count" -> totalCount,
          "records" -> records))
    }
  }

  /**
   * Fetches the entry through sslDirective, then fills in its group's name from the optional group
   * id.
   */
  def get(namespace: String, id: String): Action[AnyContent] = realmAction.async { _ =>

    for {
      result <- sslDirective.sslOf(namespace, id)
      groupName <- groupDirective.groupNameOf(namespace, result.group)
    } yield resultDirective.success(result.copy(groupName = groupName))
  }

  /**
   * Creates an entry only when no non-deleted entry in the namespace has the same name, so names
   * held only by soft-deleted rows can be reused.
   */
  def add(namespace: String): Action[JValue] = realmAction.async(json4s.parser) { implicit request =>

    val dto = request.body.extract[SslDto]

    for {
      exists <- db.run(ssls.filter(_.namespace === namespace)
        .filter(_.name === dto.name)
        .filter(_.deleted === false)
        .exists
        .result)

      _ <- if (exists) Future.failed(new SslExistsException(dto.name)) else Future.unit

      group <- groupDirective.groupOf(namespace, dto.group)
      proxy <- namespaceDirective.proxyServerOf(namespace)
      // The certificate text is parsed through the namespace's proxy. The first parsed certificate
      // supplies notBefore and notAfter.
      certs <- sslDirective.sslClient.parseCertificate(proxy, dto.cert)

      _ <- if (certs.isEmpty) Future.failed(new SslInvalidException) else Future.unit

      (effectTime, expireTime) = (certs.head.effectTime, certs.head.expireTime)

      // A fresh id comes from UUIDs.uuid32. Duplicate labels are dropped with distinct before they
      // are saved.
      result = SslProtocol.Ssl(
        id = UUIDs.uuid32(),
        namespace = namespace,
        name = dto.name,
        desc = dto.desc,
        group = group.map(_.id),
        groupName = group.map(_.name),
        labels = dto.labels.distinct,
        ca = dto.ca,
        key = dto.key,
        cert = dto.cert,
        snis = dto.snis,
        notBefore = effectTime,
        notAfter = expireTime,
        operator = request.client
      )

      actions = for {
        // The record takes the group's sort, or ResourceGroupProtocol.MaxSort when no group is
        // given.
        _ <- ssls += SslTables.toSslRecord(result, group.map(_.sort).getOrElse(ResourceGroupProtocol.MaxSort))
        _ <- labelDirective.resetLabels(namespace, result.id, result.labels, ResourceLabelProtocol.LabelCatalog.ssl)
      } yield ()

      // Running inside a transaction means that if the label reset fails, the inserted row is
      // rolled back too.
      _ <- db.run(actions.transactionally)

    } yield resultDirective.success(result)
  }

  /**
   * Replaces an existing entry's editable fields and keeps its id, namespace and publication
   * fields.
   */
  def reset(namespace: String, id: String): Action[JValue] = realmAction.async(json4s.parser) { implicit request =>

    val dto = request.body.extract[SslDto]

    for {
      ssl <- sslDirective.sslOf(namespace, id)

      // The duplicate-name query is skipped when the name is unchanged. Otherwise it excludes this
      // entry's own id.
      exists <- if (ssl.name == dto.name) Future.successful(false)
      else db.run(ssls.filter(_.namespace === namespace)
        .filter(_.name === dto.name)
        .filterNot(_.id === id)
        .filter(_.deleted === false)
        .exists
        .result)

      _ <- if (exists) Future.failed(new SslExistsException(dto.name)) else Future.unit

      group <- groupDirective.groupOf(namespace, dto.group)
      proxy <- namespaceDirective.proxyServerOf(namespace)

      // Unlike add, this also parses the private key, and an empty result fails with
      // SslInvalidException before the certificate is checked.
      pk <- sslDirective.sslClient.parsePrivateKey(proxy, dto.key)

      _ <- if (pk.isEmpty) Future.failed(new SslInvalidException) else Future.unit

      certs <- sslDirective.sslClient.parseCertificate(proxy, dto.cert)

      _ <- if (certs.isEmpty) Future.failed(new SslInvalidException) else Future.unit

      (effectTime, expireTime) = (certs.head.effectTime, certs.head.expireTime)

      result = ssl.copy(
        name = dto.name,
        desc = dto.desc,
        group = group.map(_.id),
        groupName = group.map(_.name),
        labels = dto.labels.distinct,
        ca = dto.ca,
        key = dto.key,
        cert = dto.cert,
        snis = dto.snis,
        notBefore = effectTime,
        notAfter = expireTime,
        modifyTime = System.currentTimeMillis,
        operator = request.client
      )

      actions = for {
        // insertOrUpdate writes over the existing row. The old labels are passed to resetLabels
        // along with the new ones.
        _ <- ssls.insertOrUpdate(SslTables.toSslRecord(result, group.map(_.sort).getOrElse(ResourceGroupProtocol.MaxSort)))
        _ <- labelDirective.resetLabels(namespace, result.id, result.labels, ResourceLabelProtocol.LabelCatalog.ssl, ssl.labels)
      } yield ()

      _ <- db.run(actions.transactionally)

    } yield resultDirective.success(result)
  }

  /**
   * Requires the OTP check from realmService. checkSsl reports whether the proxy already holds
   * this certificate, which decides between a Reset and an Add both for the history record and for
   * the proxy call.
   */
  def publish(namespace: String, id: String): Action[AnyContent] = realmAction.async { implicit request =>

    realmService.checkOutOtp({ _: SubjectPin =>

      for {
        proxy <- namespaceDirective.proxyServerOf(namespace)
        (ssl, existInProxy) <- sslDirective.checkSsl(proxy, id)

        // lastPublishTime takes the previous publishTime when there is one, and otherwise keeps
        // the old lastPublishTime. For example, publishTime Some(100) becomes lastPublishTime
        // Some(100).
        result = ssl.copy(
          published = true,
          publishTime = Some(System.currentTimeMillis),
          lastPublishTime = ssl.publishTime.orElse(ssl.lastPublishTime),
          operator = request.client
        )

        actions = for {
          _ <- ssls
            .filter(_.id === id)
            .map(param => (param.publishTime, param.lastPublishTime, param.published, param.operator))
            .update((result.publishTime, result.lastPublishTime, result.published, result.operator))

          _ <- sslPublications += SslTables.toSslPublicationRecord(namespace,
            result,
            if (existInProxy) PublishAction.Reset else PublishAction.Add,
            request.metadata)

        } yield ()

        // The proxy call runs before the transaction. A failed push therefore fails the response
        // and leaves the row as it was.
        _ <- if (existInProxy) sslDirective.sslClient.resetSsl(proxy, result) else sslDirective.sslClient.addSsl(proxy, result)

        _ <- db.run(actions.transactionally)

      } yield resultDirective.success(result)

    })
  }

  /**
   * Clears the published flag and moves publishTime into lastPublishTime. A Delete history record
   * is written only when the proxy held the certificate.
   */
  def unPublish(namespace: String, id: String): Action[AnyContent] = realmAction.async { implicit request =>

    realmService.checkOutOtp({ _: SubjectPin =>

      for {
        proxy <- namespaceDirective.proxyServerOf(namespace)
        (ssl, existInProxy) <- sslDirective.checkSsl(proxy, id)

        result = ssl.copy(
          published = false,
          publishTime = None,
          lastPublishTime = ssl.publishTime.orElse(ssl.lastPublishTime),
          operator = request.client
        )

        actions = for {
          _ <- ssls.filter(_.id === id)
            .map(param => (param.publishTime, param.lastPublishTime, param.published, param.operator))
            .update((result.publishTime, result.lastPublishTime, result.published, result.operator))

          _ <- if (!existInProxy) DBIO.successful(()) else {
            sslPublications += SslTables.toSslPublicationRecord(namespace, result, PublishAction.Delete, request.metadata)
          }

        } yield ()

        // Here the proxy deletion runs before the database transaction, so a failed deletion
        // leaves the row unchanged.
        _ <- if (existInProxy) sslDirective.sslClient.deleteSsl(proxy, id) else Future.unit

        _ <- db.run(actions.transactionally)

      } yield resultDirective.success(result)

    })
  }

  /**
   * Removes the certificate from the proxy when present, then deletes or soft-deletes its row in
   * one transaction.
   */
  def delete(namespace: String, id: String): Action[AnyContent] = realmAction.async { implicit request =>

    realmService.checkOutOtp { _ =>
      for {

        proxy <- namespaceDirective.proxyServerOf(namespace)
        (ssl, existInProxy) <- sslDirective.checkSsl(proxy, id)

        actions = for {

          // not in the proxy and never published: remove the row, otherwise mark it as deleted
          _ <- if (!existInProxy && !ssl.lastPublishTime.exists(_ > 0L)) {

            // For example, an entry that is absent from the proxy and has lastPublishTime None or
            // Some(0) is removed outright.
            ssls.filter(_.id === id).delete
          } else {

            // The soft delete keeps the row for history. It stays visible to list when deleted=true,
            // but it no longer blocks name reuse.
            ssls.filter(_.id === id)
              .map(param => (param.deleted, param.modifyTime, param.publishTime, param.published, param.operator))
              .update((true, System.currentTimeMillis, None, false, request.client))
          }

          _ <- if (!existInProxy) DBIO.successful(()) else {
            // The history record is built from the state before deletion, as returned by checkSsl.
            sslPublications += SslTables.toSslPublicationRecord(namespace, ssl, PublishAction.Delete, request.metadata)
          }

          _ <- labelDirective.deleteLabels(namespace, id, ssl.labels)

        } yield ()

        _ <- if (existInProxy) sslDirective.sslClient.deleteSsl(proxy, id) else Future.unit

        _ <- db.run(actions.transactionally)

      } yield resultDirective.success()
    }
  }

}

object SslController {

  /**
   * Request body for add and reset, extracted with json4s. Omitted optional fields fall back to
   * these defaults.
   */
  final case class SslDto(name: String,
                          key: String,
                          cert: String,
                          snis: Seq[String],
                          ca: Option[String] = None,
                          desc: Option[String] = None,
                          labels: Seq[KeyValue] = Seq.empty,
                          group: Option[String] = None)

}
