/*
 * Serves the HTTP endpoints that list, read, create, replace, publish, unpublish and delete
 * policies within a namespace. Each action runs under realmAction.async and reads or writes policy
 * rows through Slick tables built on the database shared by the DBExtension. Group names, labels,
 * the proxy server and publish state come from the injected directives. Create and replace check
 * that the name is unique, build a Policy, then write the row and its labels in one transaction.
 * Unpublish and delete ask the proxy whether it holds the policy and remove it there first, so a
 * failed proxy call stops the database work from running.
 */
package controllers

import commons.KeyValue
import commons.util.{Strings, UUIDs}
import extensions.DBExtension
import controllers.PolicyController.PolicyDto
import modules.client.{RealmAction, RealmService}
import modules.server.{Json4s, ServerResultDirective}
import modules._
import org.apache.pekko.actor.ActorSystem
import org.json4s.jvalue2extractable
import play.api.mvc.{AbstractController, ControllerComponents}
import protocol.ResourceGroupProtocol.MaxSort
import protocol.ResourceLabelProtocol.LabelCatalog
import protocol.{PolicyExistsException, PolicyProtocol, PublishAction}

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

//noinspection TypeAnnotation
@Singleton
class PolicyController @Inject()(json4s: Json4s,
                                realmAction: RealmAction,
                                realmService: RealmService,
                                resultDirective: ServerResultDirective,
                                labelDirective: ResourceLabelDirective,
                                groupDirective: ResourceGroupDirective,
                                namespaceDirective: NamespaceDirective,
                                policyDirective: PolicyDirective,
                                system: ActorSystem,
                                cc: ControllerComponents)
                               (implicit ec: ExecutionContext)
  extends AbstractController(cc) {

  import namespaceDirective.format

  /**
   * The profile must be set before `import profile.api._`, because that import brings in the query
   * syntax used by every action below.
   */
  val jdbc = DBExtension(system)
  val db = jdbc.db
  val profile = jdbc.profile

  import profile.api._

  /**
   * Both table wrappers share the same db and profile, so the join in list compiles into a single
   * query.
   */
  val tables = new PolicyTables(db, profile)

  val groupTables = new ResourceGroupTables(db, profile)

  /**
   * Empty or absent id, group, kw and labels are ignored rather than matching empty values. The
   * labels filter is a subquery of owner ids returned by labelDirective for the comma-split label
   * list.
   */
  def list(namespace: String,
           group: Option[String],
           id: Option[String],
           kw: Option[String],
           labels: Option[String],
           deleted: Boolean,
           skip: Int,
           limit: Int) = realmAction.async { _ =>
    val query = tables.policies
      .joinLeft(groupTables.groups).on(_.group === _.id)
      .filter(_._1.namespace === namespace)
      .filter(_._1.deleted === deleted)
      .filterIf(Strings.nonEmpty(labels))(_._1.id.in(
        labelDirective.getOwnerId(namespace, Strings.split(labels.get), LabelCatalog.policy)
      ))
      .filterOpt(id.filter(Strings.nonEmpty))(_._1.id === _)
      .filterOpt(group.filter(Strings.nonEmpty))(_._1.group === _)
      .filterIf(Strings.nonEmpty(kw))(_._1.name like s"%${kw.get}%")

    // The count and the page are read in one db.run. When the count is 0, or limit is 0 or less,
    // the page query is skipped and the records are empty.
    for {
      (totalCount, records) <- db.run(for {
        totalCount <- query.length.result
        records <- if (totalCount > 0 && limit > 0)
          // Rows are ordered by their joined group's sort value ascending, with ungrouped rows
          // last through Int.MaxValue, then newest first. For example, a policy in a group with
          // sort 2 comes before any policy with no group.
          query
            .sortBy(t => (t._2.map(_.sort).getOrElse(Int.MaxValue).asc, t._1.createTime.desc))
            .drop(skip).take(limit)
            .map(_._1)
            .result
        else DBIO.successful(Seq.empty)
      } yield (totalCount, records))
      // Only the group ids that are present are looked up, in one call for the whole page.
      groupName <- groupDirective.groupNameOf(namespace, records.map(_.group).filter(Strings.nonEmpty).map(_.get))
      // A group id with no entry in the returned map leaves groupName as None.
      results = records.map(PolicyTables.toPolicy).map(it => it.copy(groupName = it.group.flatMap(groupName.get)))
    } yield {
      resultDirective.success(Map("total_count" -> totalCount, "records" -> results))
    }
  }

  def histories(namespace: String, id: String, kw: Option[String], publisher: Option[String],
                publishAction: Option[String],
                skip: Int,
                limit: Int) = realmAction.async { _ =>
    // History is scoped to one policy. The optional filters are skipped when their parameter is
    // absent or empty.
    val query = tables.policyPublications
      .filter(_.namespace === namespace)
      .filter(_.policyId === id)
      .filterIf(Strings.nonEmpty(publishAction))(_.publishAction === publishAction.get)
      .filterIf(Strings.nonEmpty(publisher))(_.publisher === publisher.get)
      .filterIf(Strings.nonEmpty(kw))(_.name like s"%${kw.get}%")

    for {
      (totalCount, results) <- db.run(for {
        totalCount <- query.length.result
        // This uses the same count-then-page pattern as list, with the newest publication first.
        records <- if (totalCount > 0 && limit > 0)
          query
            .sortBy(_.publishTime.desc)
            .drop(skip).take(limit)
            .result
        else DBIO.successful(Seq.empty)
      } yield (totalCount, records.map(PolicyTables.toPolicyPublication)))
    } yield {
      resultDirective.success(Map("total_count" -> totalCount, "records" -> results))
    }
  }

  def get(namespace: String, id: String) = realmAction.async { _ =>
    for {
      result <- policyDirective.policyOf(namespace, id)
      groupName <- groupDirective.groupNameOf(namespace, result.group)
    } yield {
      resultDirective.success(result.copy(groupName = groupName))
    }
  }

  def add(namespace: String) = realmAction.async(json4s.parser) { implicit request =>
    val dto = request.body.extract[PolicyDto]

    for {
      // Only non-deleted policies block the name, so the name of a soft-deleted policy can be
      // reused. An existing live name fails the future with PolicyExistsException before anything
      // is written.
      _ <- db.run(tables.policies
        .filter(_.namespace === namespace)
        .filter(_.name === dto.name)
        .filter(_.deleted === false)
        .exists
        .result
      ).flatMap(if (_) Future.failed(new PolicyExistsException(dto.name)) else Future.unit)
      group <- groupDirective.groupOf(namespace, dto.group)
      result = {
        val id = UUIDs.uuid32()
        // When the group is absent, both groupId and groupName are None and the stored sort falls
        // back to MaxSort.
        val (groupId, groupName) = (group.map(_.id), group.map(_.name))
        val labels = dto.labels.distinct
        // Plugins are keyed by name. If two plugins share a name, toMap keeps the last one.
        val plugins = protocol.PluginProtocol.Plugin.fromJsonMap(dto.plugins)
          .map(it => (it.name, it))
          .toMap
        PolicyProtocol.Policy(
          id = id,
          namespace = namespace,
          name = dto.name,
          desc = dto.desc,
          group = groupId,
          groupName = groupName,
          labels = labels,
          plugins = plugins,
          operator = request.client
        )
      }
      // The row insert and the label reset are committed together. If either fails, neither is
      // kept.
      _ <- db.run((for {
        _ <- tables.policies += PolicyTables.toPolicyRecord(result, group.map(_.sort).getOrElse(MaxSort))
        _ <- labelDirective.resetLabels(namespace, result.id, result.labels, LabelCatalog.policy)
      } yield ()).transactionally)
    } yield {
      resultDirective.success(result)
    }
  }

  def reset(namespace: String, id: String) = realmAction.async(json4s.parser) { implicit request =>
    val dto = request.body.extract[PolicyDto]

    for {
      policy <- policyDirective.policyOf(namespace, id)
      // The uniqueness check runs only when the name changes, and it excludes this policy's own
      // row. Keeping the same name therefore never conflicts.
      _ <- (if (policy.name != dto.name) db.run(tables.policies
        .filter(_.namespace === namespace)
        .filter(_.name === dto.name)
        .filterNot(_.id === id)
        .filter(_.deleted === false)
        .exists
        .result
      ) else Future.successful(false))
        .flatMap(if (_) Future.failed(new PolicyExistsException(dto.name)) else Future.unit)
      group <- groupDirective.groupOf(namespace, dto.group)
      result = {
        val (groupId, groupName) = (group.map(_.id), group.map(_.name))
        val labels = dto.labels.distinct
        val plugins = protocol.PluginProtocol.Plugin.fromJsonMap(dto.plugins)
          .map(it => (it.name, it))
          .toMap
        // The existing policy is copied, so its id, creation data and publish state are kept. Only
        // the editable fields, modifyTime and operator are replaced.
        policy.copy(
          name = dto.name,
          desc = dto.desc,
          group = groupId,
          groupName = groupName,
          labels = labels,
          plugins = plugins,
          modifyTime = System.currentTimeMillis,
          operator = request.client
        )
      }
      _ <- db.run((for {
        // insertOrUpdate writes the whole row, which also refreshes the stored group sort value.
        _ <- tables.policies
          .insertOrUpdate(PolicyTables.toPolicyRecord(result, group.map(_.sort).getOrElse(MaxSort)))
        // The previous labels are passed along with the new ones.
        _ <- labelDirective.resetLabels(namespace, result.id, result.labels, LabelCatalog.policy, policy.labels)
      } yield ()).transactionally)
    } yield {
      resultDirective.success(result)
    }
  }

  def publish(namespace: String, id: String) = realmAction.async { implicit request =>
    // Publishing runs only inside realmService.checkOutOtp.
    realmService.checkOutOtp(_ => {
      for {
        result <- policyDirective.publishPolicy(namespace, id)
      } yield {
        resultDirective.success(result)
      }
    })
  }

  def unPublish(namespace: String, id: String) = realmAction.async { implicit request =>
    realmService.checkOutOtp(_ => {
      for {
        proxy <- namespaceDirective.proxyServerOf(namespace)
        (policy, existInProxy) <- policyDirective.checkPolicy(proxy, id)
        // The returned policy reflects the cleared publish state even when the proxy never held
        // it.
        result = policy.copy(
          published = false,
          publishTime = None,
          lastPublishTime = policy.publishTime.orElse(policy.lastPublishTime),
          operator = request.client
        )
        // This only describes the database changes. Nothing runs until db.run below, after the
        // proxy call has succeeded.
        actions = for {
          _ <- tables.policies
            .filter(_.id === id)
            .map(it => (it.publishTime, it.lastPublishTime, it.published, it.operator))
            .update((result.publishTime, result.lastPublishTime, result.published, result.operator))
          // A Delete publication record is written only when the proxy actually held the policy.
          _ <- if (existInProxy) {
            tables.policyPublications +=
              PolicyTables.toPolicyPublicationRecord(result, PublishAction.Delete, request.metadata)
          } else DBIO.successful(())
        } yield ()
        _ <- if (existInProxy) {
          policyDirective.policyClient.deletePolicy(proxy, id)
        } else Future.unit
        _ <- db.run(actions.transactionally)
      } yield {
        resultDirective.success(result)
      }
    })
  }

  def delete(namespace: String, id: String) = realmAction.async { implicit request =>
    realmService.checkOutOtp { _ =>
      for {
        proxy <- namespaceDirective.proxyServerOf(namespace)
        (policy, existInProxy) <- policyDirective.checkPolicy(proxy, id)
        // This runs before any row, label or proxy change is made.
        _ <- policyDirective.preDeletePolicy(policy)
        actions = for {
          // a policy that was never published is removed, otherwise it is only marked as deleted
          _ <- if (!existInProxy && !policy.lastPublishTime.exists(_ > 0)) {
            // For example, a policy that is absent from the proxy and whose lastPublishTime is None
            // or 0 is removed. Any policy that was published at some point is soft-deleted instead,
            // with its publish fields cleared so that its history stays meaningful.
            tables.policies
              .filter(_.id === id)
              .delete
          } else {
            tables.policies
              .filter(_.id === id)
              .map(it => (it.deleted, it.modifyTime, it.publishTime, it.published, it.operator))
              .update((true, System.currentTimeMillis, None, false, request.client))
          }
          _ <- if (existInProxy) {
            tables.policyPublications +=
              PolicyTables.toPolicyPublicationRecord(policy, PublishAction.Delete, request.metadata)
          } else DBIO.successful(())
          // Labels are removed in both the hard-delete and soft-delete cases.
          _ <- labelDirective.deleteLabels(namespace, id, policy.labels)
        } yield ()
        // The proxy removal happens before the transaction, so a proxy failure leaves the database
        // untouched.
        _ <- if (existInProxy) {
          policyDirective.policyClient.deletePolicy(proxy, id)
        } else Future.unit
        _ <- db.run(actions.transactionally)
      } yield {
        resultDirective.success()
      }
    }
  }

}

object PolicyController {

  /**
   * Only name is required. Plugins arrive as a raw JSON map and are converted with
   * Plugin.fromJsonMap, and label duplicates are dropped by add and reset.
   */
  final case class PolicyDto(name: String,
                             plugins: Map[String, Any] = Map.empty,
                             desc: Option[String] = None,
                             labels: Seq[KeyValue] = Seq.empty,
                             group: Option[String] = None)

}
