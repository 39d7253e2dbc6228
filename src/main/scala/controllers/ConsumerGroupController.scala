/*
 * Serves the HTTP endpoints for consumer groups in a namespace: paged listing, publication
 * history, detail, create, update, publish to a proxy, withdraw from a proxy, and delete. Every
 * action runs through realmAction, and the publish, withdraw and delete actions also pass an OTP
 * check through realmService. Stored rows are read and written with Slick against tables built from the
 * actor system's DBExtension. The directives resolve resource groups, labels, namespaces and proxy
 * state. Writes that touch more than one table are grouped into a single transaction so that rows
 * and labels change together.
 */
package controllers

import commons.KeyValue
import commons.util.{Strings, UUIDs}
import controllers.ConsumerGroupController.ConsumerGroupDto
import extensions.DBExtension
import modules.ConsumerGroupTables.toConsumerGroup
import modules._
import modules.client.{RealmAction, RealmRequest, RealmService}
import modules.server.{Json4s, ServerResultDirective}
import org.apache.pekko.actor.ActorSystem
import org.json4s.{JValue, jvalue2extractable}
import protocol.ConsumerGroupProtocol.ConsumerGroup
import protocol.PluginProtocol.Plugin
import protocol.ResourceLabelProtocol.LabelCatalog
import protocol._
import play.api.mvc.{AbstractController, Action, AnyContent, ControllerComponents}
import slick.jdbc.JdbcProfile

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

@Singleton
class ConsumerGroupController @Inject()(json4s: Json4s,
                                        realmAction: RealmAction,
                                        realmService: RealmService,
                                        resultDirective: ServerResultDirective,
                                        labelDirective: ResourceLabelDirective,
                                        groupDirective: ResourceGroupDirective,
                                        namespaceDirective: NamespaceDirective,
                                        consumerGroupDirective: ConsumerGroupDirective,
                                        system: ActorSystem,
                                        cc: ControllerComponents)
                                       (implicit ec: ExecutionContext) extends AbstractController(cc) {

  import namespaceDirective.format

  /**
   * Connection and profile come from the extension once at construction, and both table helpers
   * share them, so every query below uses the same database.
   */
  val jdbc: DBExtension = DBExtension(system)
  val db: JdbcProfile#Backend#Database = jdbc.db
  val profile: JdbcProfile = jdbc.profile
  val tables = new ConsumerGroupTables(db, profile)
  val groupTables = new ResourceGroupTables(db, profile)

  import resultDirective.success
  import profile.api._

  /**
   * 获取消费组列表
   */
  def list(namespace: String, group: Option[String], id: Option[String], kw: Option[String],
           labels: Option[String], deleted: Boolean, skip: Int, limit: Int): Action[AnyContent] = realmAction.async { _ =>
    // The left join keeps consumer groups that have no resource group, so the right side is
    // optional. Each optional filter applies only when its parameter is present and non-empty.
    val query = tables.consumerGroups
      .joinLeft(groupTables.groups).on(_.group === _.id)
      .filter(_._1.namespace === namespace)
      .filter(_._1.deleted === deleted)
      .filterIf(Strings.nonEmpty(labels)) {
        // The label filter becomes a subquery on owner ids returned by the label directive for the
        // consumer catalog, so a group matches only if it is among those owners.
        _._1.id.in(labelDirective.getOwnerId(namespace, Strings.split(labels.get), LabelCatalog.consumer))
      }
      .filterOpt(id.filter(Strings.nonEmpty)) {
        (it, q) => it._1.id === q
      }
      .filterOpt(group.filter(Strings.nonEmpty)) {
        (it, q) => it._1.group === q
      }
      .filterIf(Strings.nonEmpty(kw)) {
        // The keyword is placed between wildcards, so "ord" matches any name containing "ord".
        _._1.name like s"%${kw.get}%"
      }
    // The count and the page are read in one db.run, so total_count reflects every match even when
    // only one page of records is returned.
    for {
      (totalCount, records) <- db.run(for {
        totalCount <- query.length.result
        // The page query is skipped when nothing matches or limit is 0, so limit=0 gives the total
        // alone with an empty records list.
        records <- if (totalCount > 0 && limit > 0) {
          // Groups are ordered by their resource group's sort value; rows without a group get
          // Int.MaxValue and so sort last, and ties go newest first.
          query
            .sortBy(it => (it._2.map(_.sort).getOrElse(Int.MaxValue).asc, it._1.createTime.desc))
            .drop(skip).take(limit).map(_._1).result
        } else DBIO.successful(Seq.empty)
      } yield (totalCount, records))
      // Group names are looked up in a single call for the distinct non-empty group ids on the
      // page, not one call per record.
      groupName <- groupDirective.groupNameOf(namespace, records.map(_.group).filter(Strings.nonEmpty).map(_.get))
      // A record whose group id has no entry in the returned map gets no groupName.
      results = records.map(toConsumerGroup).map(it => it.copy(groupName = it.group.flatMap(groupName.get)))
    } yield {
      success(Map("total_count" -> totalCount, "records" -> results))
    }
  }

  /**
   * 获取消费组推送历史记录
   */
  def histories(namespace: String, id: String, kw: Option[String], publisher: Option[String],
                publishAction: Option[String], skip: Int, limit: Int): Action[AnyContent] = realmAction.async { _ =>
    // History rows are always limited to one consumer group in one namespace; the action,
    // publisher and keyword filters are optional.
    val query = tables.consumerGroupPublications
      .filter(_.namespace === namespace)
      .filter(_.consumerGroupId === id)
      .filterIf(Strings.nonEmpty(publishAction))(_.publishAction === publishAction.get)
      .filterIf(Strings.nonEmpty(publisher))(_.publisher === publisher.get)
      .filterIf(Strings.nonEmpty(kw))(_.name like s"%${kw.get}%")
    for {
      (totalCount, results) <- db.run(for {
        totalCount <- query.length.result
        // Newest publications come first, and the paging rules match those in list.
        records <- if (totalCount > 0 && limit > 0) query.sortBy(_.publishTime.desc).drop(skip).take(limit).result
        else DBIO.successful(Seq.empty)
      } yield (totalCount, records.map(ConsumerGroupTables.toConsumerGroupPublication)))
    } yield {
      success(Map("total_count" -> totalCount, "records" -> results))
    }
  }

  /**
   * 获取消费组详情
   */
  def get(namespace: String, id: String): Action[AnyContent] = realmAction.async { _ =>
    for {
      result <- consumerGroupDirective.consumerGroupOf(namespace, id)
      // The group name is resolved again here, so the detail view shows the group's current name.
      groupName <- groupDirective.groupNameOf(namespace, result.group)
    } yield {
      success(result.copy(groupName = groupName))
    }
  }

  /**
   * 创建消费组
   */
  def add(namespace: String): Action[JValue] = realmAction.async(json4s.parser) { implicit request: RealmRequest[JValue] =>
    val dto = request.body.extract[ConsumerGroupDto]
    for {
      // A name must be unique among non-deleted groups in the namespace, so a soft-deleted group's
      // name can be used again.
      exists <- db.run(tables.consumerGroups
        .filter(_.namespace === namespace)
        .filter(_.name === dto.name)
        .filter(_.deleted === false).exists.result)
      _ <- if (exists) Future.failed(new ConsumerGroupExistsException(dto.name)) else Future.unit
      group <- groupDirective.groupOf(namespace, dto.group)
      // The id is generated here, duplicate labels are removed, and plugins are keyed by plugin
      // name, so a later plugin with the same name replaces an earlier one.
      result = ConsumerGroup(
        id = UUIDs.uuid32(),
        namespace = namespace,
        name = dto.name,
        desc = dto.desc,
        group = group.map(_.id),
        groupName = group.map(_.name),
        labels = dto.labels.distinct,
        plugins = Plugin.fromJsonMap(dto.plugins).map(it => it.name -> it).toMap,
        operator = request.client)
      actions = for {
        // A group without a resource group is stored with MaxSort, which places it after grouped
        // rows when list sorts.
        _ <- tables.consumerGroups += ConsumerGroupTables.toConsumerGroupRecord(result, group
          .map(_.sort).getOrElse(ResourceGroupProtocol.MaxSort))
        _ <- labelDirective.resetLabels(namespace, result.id, result.labels, LabelCatalog.consumer)
      } yield ()
      // The insert and the label reset commit or roll back together.
      _ <- db.run(actions.transactionally)
    } yield {
      success(result)
    }
  }

  /**
   * 更新消费组
   */
  def reset(namespace: String, id: String): Action[JValue] = realmAction.async(json4s.parser) { implicit request: RealmRequest[JValue] =>
    val dto = request.body.extract[ConsumerGroupDto]
    for {
      consumerGroup <- consumerGroupDirective.consumerGroupOf(namespace, id)
      // The uniqueness query runs only when the name changes, and it excludes this row.
      exists <- if (consumerGroup.name == dto.name) Future.successful(false) else {
        db.run(tables.consumerGroups
          .filter(_.namespace === namespace)
          .filter(_.name === dto.name)
          .filterNot(_.id === id)
          .filter(_.deleted === false).exists.result)
      }
      _ <- if (exists) Future.failed(new ConsumerGroupExistsException(dto.name)) else Future.unit
      group <- groupDirective.groupOf(namespace, dto.group)
      result = consumerGroup.copy(
        name = dto.name,
        desc = dto.desc,
        group = group.map(_.id),
        groupName = group.map(_.name),
        labels = dto.labels.distinct,
        plugins = Plugin.fromJsonMap(dto.plugins).map(it => it.name -> it).toMap,
        modifyTime = System.currentTimeMillis(),
        operator = request.client)
      actions = for {
        // The upsert writes the whole record, so every field taken from the DTO replaces the
        // stored value, and a missing desc or group clears it.
        _ <- tables.consumerGroups
          .insertOrUpdate(ConsumerGroupTables.toConsumerGroupRecord(result, group
            .map(_.sort).getOrElse(ResourceGroupProtocol.MaxSort)))
        // The previous labels are passed so the label directive can compare them with the new set.
        _ <- labelDirective.resetLabels(namespace, result.id, result.labels, LabelCatalog.consumer, consumerGroup.labels)
      } yield ()
      _ <- db.run(actions.transactionally)
    } yield {
      success(result)
    }
  }

  /**
   * 推送消费组到集群
   */
  def publish(namespace: String, id: String): Action[AnyContent] = realmAction.async { implicit request: RealmRequest[AnyContent] =>
    // The publish steps run only inside the OTP check callback.
    realmService.checkOutOtp(_ => {
      for {
        proxy <- namespaceDirective.proxyServerOf(namespace)
        (consumerGroup, existInProxy) <- consumerGroupDirective.checkConsumerGroup(proxy, id)
        result <- consumerGroupDirective.publishConsumerGroup(proxy, consumerGroup, existInProxy)
      } yield {
        success(result)
      }
    })
  }

  /**
   * 从集群中删除消费组
   */
  def unPublish(namespace: String, id: String): Action[AnyContent] = realmAction.async { implicit request: RealmRequest[AnyContent] =>
    realmService.checkOutOtp(_ => {
      for {
        proxy <- namespaceDirective.proxyServerOf(namespace)
        (consumerGroup, existInProxy) <- consumerGroupDirective.checkConsumerGroup(proxy, id)
        // Only the publish times, published and operator change; publishTime moves into lastPublishTime.
        result = consumerGroup.copy(
          published = false,
          publishTime = None,
          lastPublishTime = consumerGroup.publishTime.orElse(consumerGroup.lastPublishTime),
          operator = request.client)
        actions = for {
          _ <- tables.consumerGroups.filter(_.id === id)
            .map(r => (r.publishTime, r.lastPublishTime, r.published, r.operator))
            .update(result.publishTime, result.lastPublishTime, result.published, result.operator)
          // A Delete history entry is written only when the proxy actually held the group.
          _ <- if (existInProxy) tables.consumerGroupPublications += ConsumerGroupTables
            .toConsumerGroupPublicationRecord(result, PublishAction.Delete, request.metadata) else DBIO.successful(())
        } yield ()
        // The proxy is called before the transaction runs, so a failed proxy call leaves the
        // stored row unchanged.
        _ <- if (existInProxy) consumerGroupDirective.consumerGroupClient
          .deleteConsumerGroup(proxy, id) else Future.unit
        _ <- db.run(actions.transactionally)
      } yield success(result)
    })
  }

  /**
   * 删除消费组
   */
  def delete(namespace: String, id: String): Action[AnyContent] = realmAction.async { implicit request: RealmRequest[AnyContent] =>
    realmService.checkOutOtp { _ =>
      for {
        proxy <- namespaceDirective.proxyServerOf(namespace)
        (consumerGroup, existInProxy) <- consumerGroupDirective.checkConsumerGroup(proxy, id)
        actions = for {
          // A group that is not in the proxy and has never been published (lastPublishTime missing
          // or not above 0) is removed outright; any other group is only marked deleted, which keeps
          // its row for history.
          _ <- if (!existInProxy && !consumerGroup.lastPublishTime.exists(_ > 0)) {
            tables.consumerGroups.filter(_.id === id).delete
          } else {
            tables.consumerGroups.filter(_.id === id)
              .map(r => (r.deleted, r.modifyTime, r.publishTime, r.published, r.operator))
              .update(true, System.currentTimeMillis(), None, false, request.client)
          }
          _ <- if (existInProxy) tables.consumerGroupPublications += ConsumerGroupTables
            .toConsumerGroupPublicationRecord(consumerGroup, PublishAction.Delete, request.metadata) else DBIO.successful(())
          // Labels are removed in both cases.
          _ <- labelDirective.deleteLabels(namespace, id, consumerGroup.labels)
        } yield ()
        // As in unPublish, the proxy is changed first and the rows are changed afterwards.
        _ <- if (existInProxy) consumerGroupDirective.consumerGroupClient.deleteConsumerGroup(proxy, id)
        else Future.unit
        _ <- db.run(actions.transactionally)
      } yield success()
    }
  }

}

object ConsumerGroupController {

  /**
   * Request body for add and reset; any field left out of the JSON falls back to its default, so
   * an empty body needs only a name.
   */
  final case class ConsumerGroupDto(name: String,
                                    desc: Option[String] = None,
                                    group: Option[String] = None,
                                    labels: Seq[KeyValue] = Seq.empty,
                                    plugins: Map[String, Any] = Map.empty)

}
