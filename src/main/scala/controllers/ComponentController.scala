/*
 * Serves the HTTP endpoints for the components of a namespace: filtered, paged listing;
 * publication history; single lookup; create; edit; publish; unpublish; and delete. Reads and
 * writes use Slick queries on ComponentTables. Every write combines the component row with its
 * label changes and, for publishing actions, a publication record, all in one transaction.
 * Publish, unpublish and delete first pass through checkOutOtp. They then resolve the namespace's
 * Dapr server with daprServerOf and call componentClient against it, so the database and the remote
 * side change together.
 */
package controllers

import commons.KeyValue
import commons.util.{Strings, UUIDs}
import extensions.DBExtension
import modules.{ComponentDirective, NamespaceDirective, ResourceGroupDirective, ResourceLabelDirective, ComponentTables}
import modules.client.RealmAction
import modules.client.RealmService
import modules.server.{Json4s, ServerResultDirective}
import org.apache.pekko.actor.ActorSystem
import org.json4s.jvalue2extractable
import play.api.mvc.{AbstractController, ControllerComponents}
import protocol.ComponentProtocol.{Component, ComponentOptions}
import protocol.PublishAction.{Delete, Reset}
import protocol.ResourceGroupProtocol.MaxSort
import protocol.ResourceLabelProtocol.LabelCatalog
import protocol.ComponentExistsException

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

object ComponentController {

  /**
   * Request body shared by add and reset; labels are deduplicated before storing, and
   * componentOptions is converted by ComponentOptions.fromJsonMap according to componentType.
   */
  final case class ComponentDto(
    name: String,
    desc: Option[String] = None,
    group: Option[String] = None,
    labels: Seq[KeyValue] = Seq.empty,
    componentType: String, componentOptions: Any
  )

}

@Singleton
class ComponentController @Inject()(json4s: Json4s, realmAction: RealmAction, realmService: RealmService,
                                    resultDirective: ServerResultDirective, labelDirective: ResourceLabelDirective,
                                    groupDirective: ResourceGroupDirective, namespaceDirective: NamespaceDirective,
                                    componentDirective: ComponentDirective, system: ActorSystem, cc: ControllerComponents)
                                   (implicit ec: ExecutionContext)
  extends AbstractController(cc) {

  import ComponentController.ComponentDto
  import componentDirective.componentClient
  import labelDirective.{deleteLabels, resetLabels, getOwnerId}
  import namespaceDirective.{daprServerOf, format}
  import realmAction.async
  import realmService.checkOutOtp
  import resultDirective.success
  import json4s.parser

  /**
   * Built once per singleton from the actor system's DB extension; the profile.api import below
   * needs profile to exist first.
   */
  val jdbc = DBExtension(system)
  val db = jdbc.db
  val profile = jdbc.profile
  val tables = new ComponentTables(db, profile)

  import profile.api._

  def list(namespace: String, group: Option[String], kw: Option[String], labels: Option[String],
           deleted: Boolean, skip: Int, limit: Int) = async { _ =>
    // Optional filters are skipped when empty: labels is split and mapped to owner ids in the
    // consumer catalog, an empty group string is ignored, and kw becomes a substring LIKE match.
    val query = tables.components.filter(_.namespace === namespace).filter(_.deleted === deleted)
      .filterIf(Strings.nonEmpty(labels))(_.id.in(getOwnerId(namespace, Strings.split(labels.get), LabelCatalog.consumer)))
      .filterOpt(group.filter(Strings.nonEmpty))((it, q) => it.group === q)
      .filterIf(Strings.nonEmpty(kw))(_.name like s"%${kw.get}%")
    for {
      (totalCount, records) <- db.run(for {
        // The total ignores paging and reflects all filters, so clients can page with skip and
        // limit.
        totalCount <- query.length.result
        // The page query is skipped when nothing matches or limit is zero; limit 0 therefore
        // returns only the count with empty records.
        records <- if (totalCount > 0 && limit > 0) {
          query.sortBy(_.createTime.desc).drop(skip).take(limit).result
        } else DBIO.successful(Seq.empty)
      } yield (totalCount, records))
      // Group names are fetched in one call, only for records whose group is set and non-empty.
      groupName <- groupDirective.groupNameOf(namespace, records.map(_.group).filter(Strings.nonEmpty).map(_.get))
      // Records without a group look up a placeholder key, and Map.get yields None for any key not
      // returned, leaving groupName empty.
      results = records.map(ComponentTables.toComponent)
        .map(it => it.copy(groupName = groupName.get(it.group.getOrElse("dummy"))))
    } yield {
      success(Map("total_count" -> totalCount, "records" -> results))
    }
  }

  def histories(namespace: String, id: String, kw: Option[String], publisher: Option[String],
                publishAction: Option[String], skip: Int, limit: Int) = async { _ =>
    // Scoped to one component's publications; publishAction and publisher filters apply only when
    // given.
    val query = tables.componentPublications.filter(_.namespace === namespace).filter(_.componentId === id)
      .filterIf(Strings.nonEmpty(publishAction))(_.publishAction === publishAction.get)
      .filterIf(Strings.nonEmpty(publisher))(_.publisher === publisher.get)
      .filterIf(Strings.nonEmpty(kw))(_.name like s"%${kw.get}%")
    for {
      (totalCount, results) <- db.run(for {
        totalCount <- query.length.result
        records <- if (totalCount > 0 && limit > 0) {
          // Newest publication first, then paged the same way as list.
          query.sortBy(_.publishTime.desc).drop(skip).take(limit).result
        } else DBIO.successful(Seq.empty)
      } yield (totalCount, records.map(ComponentTables.toComponentPublication)))
    } yield {
      success(Map("total_count" -> totalCount, "records" -> results))
    }
  }

  def get(namespace: String, id: String) = async { _ =>
    for {
      // groupName is not kept in the stored record, so it is filled in here from the group lookup.
      result <- componentDirective.componentOf(namespace, id)
      groupName <- groupDirective.groupNameOf(namespace, result.group)
    } yield success(result.copy(groupName = groupName))
  }

  def add(namespace: String) = async(parser) { implicit request =>
    val dto = request.body.extract[ComponentDto]
    for {
      // Name uniqueness counts only non-deleted components in the namespace, so a soft-deleted
      // component's name can be reused.
      exists <- db.run(tables.components.filter(_.namespace === namespace)
        .filter(_.name === dto.name).filter(_.deleted === false).exists.result)
      // Fails the request before any write when the name is taken.
      _ <- if (exists) Future.failed(new ComponentExistsException(dto.name)) else Future.unit
      group <- groupDirective.groupOf(namespace, dto.group)
      result = Component(id = UUIDs.uuid32(), namespace = namespace,
        name = dto.name, desc = dto.desc, group = group.map(_.id), groupName = group.map(_.name),
        labels = dto.labels.distinct, componentType = dto.componentType,
        componentOptions = ComponentOptions.fromJsonMap(dto.componentType, dto.componentOptions),
        operator = request.client)
      actions = for {
        // The record takes its sort from the resolved group, or MaxSort when there is no group;
        // the insert and the label reset commit together or not at all.
        _ <- tables.components += ComponentTables.toComponentRecord(result, group.map(_.sort).getOrElse(MaxSort))
        _ <- resetLabels(namespace, result.id, result.labels, LabelCatalog.consumer)
      } yield ()
      _ <- db.run(actions.transactionally)
    } yield success(result)
  }

  def reset(namespace: String, id: String) = async(parser) { implicit request =>
    val dto = request.body.extract[ComponentDto]
    for {
      component <- componentDirective.componentOf(namespace, id)
      // An unchanged name needs no check; otherwise the check excludes this component's own id so
      // it cannot conflict with itself.
      exists <- {
        if (component.name == dto.name) Future.successful(false)
        else db.run(tables.components.filter(_.namespace === namespace).filter(_.name === dto.name)
          .filterNot(_.id === id).filter(_.deleted === false).exists.result)
      }
      _ <- if (exists) Future.failed(new ComponentExistsException(dto.name)) else Future.unit
      group <- groupDirective.groupOf(namespace, dto.group)
      // Copies over the stored component, so id, namespace, type and publish fields are kept while
      // the edited fields and modifyTime are replaced.
      result = component.copy(name = dto.name, desc = dto.desc, labels = dto.labels.distinct,
        group = group.map(_.id), groupName = group.map(_.name),
        componentOptions = ComponentOptions.fromJsonMap(dto.componentType, dto.componentOptions),
        modifyTime = System.currentTimeMillis(), operator = request.client)
      actions = for {
        // insertOrUpdate overwrites the existing row by key.
        _ <- tables.components.insertOrUpdate(ComponentTables.toComponentRecord(result,
          group.map(_.sort).getOrElse(MaxSort)))
        // The previous labels are passed along with the new ones for the label reset.
        _ <- resetLabels(namespace, result.id, result.labels, LabelCatalog.consumer, component.labels)
      } yield ()
      _ <- db.run(actions.transactionally)
    } yield success(result)
  }

  def publish(namespace: String, id: String) = async { implicit request =>
    checkOutOtp { _ =>
      for {
        daprServer <- daprServerOf(namespace)
        component <- componentDirective.componentOf(namespace, id)
        // lastPublishTime takes the outgoing publishTime when there is one; e.g. publishTime
        // Some(100) and lastPublishTime Some(50) give lastPublishTime Some(100) and a fresh
        // publishTime.
        result = component.copy(published = true, publishTime = Some(System.currentTimeMillis()),
          lastPublishTime = component.publishTime.orElse(component.lastPublishTime), operator = request.client)
        actions = for {
          // Only the publish columns and operator are updated, so edits made elsewhere are not
          // overwritten.
          _ <- tables.components.filter(_.id === id).map(it => (it.publishTime, it.lastPublishTime,
            it.published, it.operator)).update((result.publishTime, result.lastPublishTime,
            result.published, result.operator))
          _ <- tables.componentPublications += ComponentTables.toComponentPublicationRecord(result, Reset,
            request.metadata)
        } yield ()
        // resetComponent runs before the transaction, so a failing remote call leaves the row
        // unchanged and stores no Reset record.
        _ <- componentClient.resetComponent(daprServer, result)
        _ <- db.run(actions.transactionally)
      } yield success(result)
    }
  }

  def unPublish(namespace: String, id: String) = async { implicit request =>
    checkOutOtp { _ =>
      for {
        daprServer <- daprServerOf(namespace)
        component <- componentDirective.componentOf(namespace, id)
        // The publishTime moves into lastPublishTime, so the delete branch still sees this component
        // as once published.
        result = component.copy(publishTime = None, lastPublishTime = component.publishTime.orElse(component.lastPublishTime),
          published = false, operator = request.client)
        actions = for {
          _ <- tables.components.filter(_.id === id).map(it => (it.publishTime, it.lastPublishTime, it.published, it.operator))
            .update((result.publishTime, result.lastPublishTime, result.published, result.operator))
          _ <- tables.componentPublications += ComponentTables.toComponentPublicationRecord(result,
            Delete, request.metadata)
        } yield ()
        // The remote delete runs first; if it fails the future fails and no database change is
        // made.
        _ <- componentClient.deleteComponent(daprServer, id)
        _ <- db.run(actions.transactionally)
      } yield success(result)
    }
  }

  def delete(namespace: String, id: String) = async { implicit request =>
    checkOutOtp { _ =>
      for {
        daprServer <- daprServerOf(namespace)
        component <- componentDirective.componentOf(namespace, id)
        actions = for {
          _ <- {
            // components that are or ever were published are only marked as deleted
            if (component.published || component.lastPublishTime.exists(_ > 0)) {
              // Soft delete also clears publishTime and published and records the time and
              // operator; an unpublished component with lastPublishTime None or 0 is hard
              // deleted.
              tables.components.filter(_.id === id).map(it => (it.deleted, it.modifyTime,
                it.publishTime, it.published, it.operator))
                .update((true, System.currentTimeMillis(), None, false, request.client))
            } else tables.components.filter(_.id === id).delete
          }
          // Written in both branches from the component as read before the change, keeping a
          // Delete entry in the history.
          _ <- tables.componentPublications += ComponentTables.toComponentPublicationRecord(
            component, Delete, request.metadata)
          _ <- deleteLabels(namespace, id, component.labels)
        } yield ()
        // As in unPublish, the remote component is removed before the transaction, so a remote
        // failure leaves the database untouched.
        _ <- componentClient.deleteComponent(daprServer, id)
        _ <- db.run(actions.transactionally)
      } yield success()
    }
  }

}
