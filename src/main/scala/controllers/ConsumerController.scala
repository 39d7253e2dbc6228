/*
 * Serves the HTTP endpoints for consumers within a namespace: paged listing, publication history,
 * single lookup, create, replace, publish to the namespace's proxy server, withdraw from it, and
 * delete. Every handler runs inside realmAction. Write handlers compose Slick DBIO steps in a
 * for-comprehension and run them with transactionally, so the consumer row, its labels and any
 * history row commit or roll back together. Group names are resolved through groupDirective after
 * the query rather than in SQL. Proxy calls run before the local transaction, so a failed proxy
 * call leaves the database untouched.
 */
package controllers

import commons.KeyValue
import commons.util.{Strings, UUIDs}
import controllers.ConsumerController.ConsumerDto
import extensions.DBExtension
import javax.inject.{Inject, Singleton}
import modules.{ConsumerDirective, ConsumerGroupDirective, ConsumerTables, NamespaceDirective, ResourceGroupDirective, ResourceGroupTables, ResourceLabelDirective}
import modules.client.{RealmAction, RealmService}
import modules.server.{Json4s, ServerResultDirective}
import org.apache.pekko.actor.ActorSystem
import play.api.mvc.{AbstractController, ControllerComponents}
import protocol.ConsumerProtocol.Consumer
import protocol.{ConsumerExistsException, PublishAction, ResourceLabelProtocol}
import protocol.PluginProtocol.Plugin
import protocol.ResourceGroupProtocol.MaxSort

import scala.concurrent.{ExecutionContext, Future}

@Singleton
class ConsumerController @Inject()(json4s: Json4s,
                                   realmAction: RealmAction,
                                   realmService: RealmService,
                                   resultDirective: ServerResultDirective,
                                   labelDirective: ResourceLabelDirective,
                                   groupDirective: ResourceGroupDirective,
                                   namespaceDirective: NamespaceDirective,
                                   consumerDirective: ConsumerDirective,
                                   consumerGroupDirective: ConsumerGroupDirective,
                                   system: ActorSystem,
                                   cc: ControllerComponents)
                                  (implicit ec: ExecutionContext) extends AbstractController(cc) {

  import namespaceDirective.format
  import resultDirective._
  import ConsumerTables._

  /**
   * One database handle and Slick profile, taken from the actor system, are shared by both table
   * sets below; the profile.api import after it supplies the query operators.
   */
  val jdbc = DBExtension(system)
  val db = jdbc.db
  val profile = jdbc.profile

  import profile.api._

  val tables = new ConsumerTables(db, profile)
  val groupTables = new ResourceGroupTables(db, profile)

  def list(namespace: String,
           group: Option[String],
           id: Option[String],
           kw: Option[String],
           labels: Option[String],
           deleted: Boolean,
           skip: Int,
           limit: Int) = realmAction.async { _ =>
    // The left join keeps consumers with no group or a missing group. Each filterIf or filterOpt
    // is skipped when its input is absent or empty. For example, kw "pay" becomes the pattern
    // "%pay%", a substring match on the name. labels restricts rows to ids returned by the label
    // owner subquery.
    val query = tables.consumers
      .joinLeft(groupTables.groups).on(_.group === _.id)
      .filter(_._1.namespace === namespace)
      .filter(_._1.deleted === deleted)
      .filterIf(Strings.nonEmpty(labels))(_._1.id.in(
        labelDirective.getOwnerId(namespace, Strings.split(labels.get), ResourceLabelProtocol.LabelCatalog.consumer)))
      .filterOpt(id.filter(Strings.nonEmpty))(_._1.id === _)
      .filterOpt(group.filter(Strings.nonEmpty))(_._1.group === _)
      .filterIf(Strings.nonEmpty(kw))(it => (it._1.name like s"%${kw.get}%"))

    // Counts first, then fetches a page only when there is something to return; limit 0 yields the
    // total with an empty record list. Rows sort by the joined group's sort ascending, with
    // ungrouped rows mapped to Int.MaxValue so they come last, and newest first within a tie.
    val action = for {
      totalCount <- query.length.result
      records <- {
        if (totalCount > 0 && limit > 0)
          query
            .sortBy(it => (it._2.map(_.sort).getOrElse(Int.MaxValue).asc, it._1.createTime.desc))
            .drop(skip).take(limit).map(_._1).result
        else DBIO.successful(Seq.empty)
      }
    } yield (totalCount, records)

    // Group ids from the page are looked up in one call. A consumer whose id is missing from the
    // returned map gets groupName None, and the map itself is dropped once it has been applied.
    db.run(action).flatMap { case (totalCount, records) =>
      groupDirective
        .groupNameOf(namespace, records.map(_.group).collect { case Some(it) => it })
        .map { groupName =>
          records
            .map(it => toConsumer(it))
            .map(it => it.copy(groupName = it.group.flatMap(id => groupName.get(id))))
        }
        .map { results =>
          success(Map("total_count" -> totalCount, "records" -> results))
        }
    }
  }

  /**
   * Publication history of one consumer, optionally narrowed by action, publisher or a name
   * substring, newest publishTime first, with the same count-then-page rule as list.
   */
  def histories(namespace: String,
                id: String,
                kw: Option[String],
                publisher: Option[String],
                publishAction: Option[String],
                skip: Int,
                limit: Int) = realmAction.async { _ =>
    val query = tables.consumerPublications
      .filter(_.namespace === namespace)
      .filter(_.consumerId === id)
      .filterIf(Strings.nonEmpty(publishAction))(_.publishAction === publishAction.get)
      .filterIf(Strings.nonEmpty(publisher))(_.publisher === publisher.get)
      .filterIf(Strings.nonEmpty(kw))(_.name like s"%${kw.get}%")
    val action = for {
      totalCount <- query.length.result
      records <- {
        if (totalCount > 0 && limit > 0)
          query.sortBy(_.publishTime.desc).drop(skip).take(limit).result
        else DBIO.successful(Seq.empty)
      }
    } yield (totalCount, records.map(toConsumerPublication))
    db.run(action).map { case (totalCount, results) =>
      success(Map("total_count" -> totalCount, "records" -> results))
    }
  }

  /**
   * Fetches the consumer, then overwrites its groupName with the name currently looked up for its
   * group.
   */
  def get(namespace: String, id: String) = realmAction.async { _ =>
    consumerDirective.consumerOf(namespace, id)
      .flatMap(result => groupDirective.groupNameOf(namespace, result.group)
        .map(groupName => success(result.copy(groupName = groupName))))
  }

  /**
   * Creates a consumer under a fresh uuid32 id. Names must be unique only among non-deleted
   * consumers of the namespace, so a soft-deleted row never blocks reuse. The check fails with
   * ConsumerExistsException before any write. Labels are de-duplicated. Plugins are keyed by name,
   * so with two plugins of one name the later one wins.
   */
  def add(namespace: String) = realmAction.async(json4s.parser) { request =>

    val dto = request.body.extract[ConsumerDto]

    for {
      _ <- db.run(tables.consumers
        .filter(_.namespace === namespace).filter(_.name === dto.name).filter(_.deleted === false)
        .exists.result)
        .flatMap(if (_) Future.failed(new ConsumerExistsException(dto.name)) else Future.unit)
      group <- groupDirective.groupOf(namespace, dto.group)
      result = Consumer(
        id = UUIDs.uuid32(),
        namespace = namespace,
        name = dto.name,
        desc = dto.desc,
        group = group.map(_.id), groupName = group.map(_.name),
        labels = dto.labels.distinct,
        consumerGroup = dto.consumerGroup,
        consumerGroupName = None,
        plugins = Plugin.fromJsonMap(dto.plugins).map(it => (it.name, it)).toMap,
        operator = request.client
      )
      // insert the consumer, then reset its labels
      actions = for {
        // The row stores the group's sort, or MaxSort when there is no group. The insert and the
        // label reset share one transaction, so a label failure undoes the insert.
        _ <- tables.consumers += toConsumerRecord(result, group.map(_.sort).getOrElse(MaxSort))
        _ <- labelDirective.resetLabels(namespace, result.id, result.labels,
          ResourceLabelProtocol.LabelCatalog.consumer)
      } yield ()
      // execute
      _ <- db.run(actions.transactionally)

    } yield success(result)

  }

  /**
   * Replaces the editable fields of an existing consumer. id, createTime and publish state carry
   * over from the loaded record through copy. The uniqueness query runs only when the name
   * changes, and it excludes this consumer's own row.
   */
  def reset(namespace: String, id: String) = realmAction.async(json4s.parser) { request =>
    val dto = request.body.extract[ConsumerDto]
    for {
      consumer <- consumerDirective.consumerOf(namespace, id)
      _ <- (if (consumer.name == dto.name) Future.successful(false)
      else db.run(tables.consumers
        .filter(_.namespace === namespace).filter(_.name === dto.name)
        .filterNot(_.id === id)
        .filter(_.deleted === false)
        .exists.result))
        .flatMap(if (_) Future.failed(new ConsumerExistsException(dto.name)) else Future.unit)
      group <- groupDirective.groupOf(namespace, dto.group)
      result = consumer.copy(
        name = dto.name,
        desc = dto.desc,
        group = group.map(_.id),
        groupName = group.map(_.name),
        labels = dto.labels.distinct,
        consumerGroup = dto.consumerGroup,
        plugins = Plugin.fromJsonMap(dto.plugins).map(it => (it.name, it)).toMap,
        modifyTime = System.currentTimeMillis(),
        operator = request.client
      )
      // save the consumer, then replace its old labels
      actions = for {
        // An upsert keyed by the record. Passing the consumer's previous labels lets resetLabels
        // replace them instead of only adding new ones.
        _ <- tables.consumers.insertOrUpdate(toConsumerRecord(result, group.map(_.sort).getOrElse(MaxSort)))
        _ <- labelDirective.resetLabels(namespace, result.id, result.labels,
          ResourceLabelProtocol.LabelCatalog.consumer, consumer.labels)
      } yield ()
      // execute
      _ <- db.run(actions.transactionally)

    } yield success(result)
  }

  /**
   * Runs only after checkOutOtp accepts the request. checkConsumer returns the stored consumer and
   * whether the proxy already holds it. A referenced consumer group is published before the
   * consumer, and existInProxy tells publishConsumer which case it is in.
   */
  def publish(namespace: String, id: String) = realmAction.async { request =>
    realmService.checkOutOtp(
      _ => for {
        proxy <- namespaceDirective.proxyServerOf(namespace)
        // check consumer
        (consumer, existInProxy) <- consumerDirective.checkConsumer(proxy, id)
        // publish consumer group
        _ <- (if (Strings.nonEmpty(consumer.consumerGroup))
          consumerGroupDirective.publishConsumerGroup(proxy, consumer.consumerGroup.get)(request)
        else Future.unit)
        // publish consumer
        result <- consumerDirective.publishConsumer(proxy, consumer, existInProxy)(request)
      } yield success(result))(request, ec)
  }

  /**
   * Also OTP-gated. The proxy copy is deleted before the transaction runs, so a failed proxy call
   * leaves the stored row still marked published.
   */
  def unPublish(namespace: String, id: String) = realmAction.async { request =>
    realmService.checkOutOtp(
      _ => for {
        proxy <- namespaceDirective.proxyServerOf(namespace)
        (consumer, existInProxy) <- consumerDirective.checkConsumer(proxy, id)
        // do record
        result = consumer.copy(
          published = false, publishTime = None,
          lastPublishTime = consumer.publishTime.orElse(consumer.lastPublishTime),
          operator = request.client)
        // Clears published and moves publishTime into lastPublishTime. A Delete history row is
        // written only when the proxy held the consumer.
        action = for {
          _ <- tables.consumers
            .filter(_.id === id)
            .map(it => (it.publishTime, it.lastPublishTime, it.published, it.operator))
            .update((result.publishTime, result.lastPublishTime, result.published, result.operator))
          _ <- if (existInProxy)
            tables.consumerPublications += toConsumerPublicationRecord(result, PublishAction.Delete, request.metadata)(format, request)
          else DBIO.successful(())
        } yield ()
        // if exist on server , do remove
        _ <- if (existInProxy) consumerDirective.consumerClient.deleteConsumer(proxy, id)
        else Future.unit
        // execute action
        _ <- db.run(action.transactionally)
      } yield success(result))(request, ec)
  }

  /**
   * As with publish and unpublish, the OTP check applies here. The proxy copy is removed first when
   * present, then the local changes run in one transaction.
   */
  def delete(namespace: String, id: String) = realmAction.async { request =>
    realmService.checkOutOtp { _ =>
      for {
        proxy <- namespaceDirective.proxyServerOf(namespace)
        (consumer, existInProxy) <- consumerDirective.checkConsumer(proxy, id)
        // do record: mark as deleted once published, otherwise remove the row
        action = for {
          // A consumer is only marked deleted when it is in the proxy or has a positive
          // lastPublishTime, which keeps its history reachable through list with deleted=true.
          // Otherwise, for example when lastPublishTime is None or 0, the row is removed outright.
          _ <- if (existInProxy || consumer.lastPublishTime.exists(_ > 0))
            tables.consumers
              .filter(_.id === id)
              .map(it => (it.deleted, it.modifyTime, it.publishTime, it.published, it.operator))
              .update(true, System.currentTimeMillis(), None, false, request.client)
          else tables.consumers.filter(_.id === id).delete
          _ <- if (existInProxy)
            tables.consumerPublications += toConsumerPublicationRecord(consumer, PublishAction.Delete, request.metadata)(format, request)
          else DBIO.successful(())
          // Labels are removed in both branches, whether the row was marked deleted or removed.
          _ <- labelDirective.deleteLabels(namespace, id, consumer.labels)
        } yield ()
        // if exist on server , do remove
        _ <- if (existInProxy) consumerDirective.consumerClient.deleteConsumer(proxy, id)
        else Future.unit
        // execute action
        _ <- db.run(action.transactionally)
      } yield success()
    }(request, ec)
  }

}

/**
 * Holds the request body shape shared by add and reset.
 */
object ConsumerController {

  /**
   * Only name is required. The plugins map holds raw parsed JSON, which Plugin.fromJsonMap turns
   * into plugin values.
   */
  final case class ConsumerDto(name: String,
                               desc: Option[String] = None,
                               group: Option[String] = None,
                               labels: Seq[KeyValue] = Seq.empty,
                               consumerGroup: Option[String] = None,
                               plugins: Map[String, Any] = Map.empty)

}
