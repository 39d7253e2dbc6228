/*
 * Serves HTTP endpoints for the data sources of a namespace: paged listing, publication history,
 * lookup, create, update, publish, unpublish and delete. Queries run through Slick tables built on
 * the database from `DBExtension`. Group names come from `groupDirective`, and label ownership
 * from `labelDirective`. Whether a data source exists on the namespace's proxy server is checked
 * through `dataSourceDirective`. A row and its labels are always written together in one
 * transaction, and any proxy call is made before that transaction runs.
 */
package controllers

import commons.KeyValue
import commons.util.{Strings, UUIDs}
import extensions.DBExtension
import javax.inject.{Inject, Singleton}
import modules._
import modules.client.{RealmAction, RealmService}
import modules.server.{Json4s, ServerResultDirective}
import org.apache.pekko.actor.ActorSystem
import org.json4s.jvalue2extractable
import play.api.mvc.{AbstractController, ControllerComponents}
import protocol.DataSourceProtocol.{DataSource, SourceOptions}
import protocol.ResourceLabelProtocol.LabelCatalog
import protocol._

import scala.concurrent.{ExecutionContext, Future}

object DataSourceController {
  /**
   * Shape of the JSON body for `add` and `reset`. `sourceOptions` is left untyped because
   * `SourceOptions.fromJsonMap` turns it into typed options based on the source type.
   */
  final case class DataSourceDto(name: String, sourceType: String = "", sourceOptions: Any,
                                 group: Option[String] = None, desc: Option[String] = None, labels: Seq[KeyValue] = Seq.empty)
}

@Singleton
class DataSourceController @Inject()(json4s: Json4s, realmAction: RealmAction, realmService: RealmService,
                                     resultDirective: ServerResultDirective, labelDirective: ResourceLabelDirective,
                                     groupDirective: ResourceGroupDirective, namespaceDirective: NamespaceDirective,
                                     dataSourceDirective: DataSourceDirective, system: ActorSystem, cc: ControllerComponents)
                                    (implicit ec: ExecutionContext) extends AbstractController(cc) {

  /**
   * All actions share the database and profile taken from the actor system's extension, and
   * `tables` is built from them.
   */
  val jdbc = DBExtension(system)

  val db = jdbc.db
  val profile = jdbc.profile

  val tables = new DataSourceTables(db, profile)

  import controllers.DataSourceController._
  import namespaceDirective.format
  import profile.api._

  /**
   * Filters by namespace and deleted flag. Labels, group and keyword narrow the result only when
   * they are non-empty. The response holds the total match count together with one page of
   * records, newest first by create time.
   */
  def list(namespace: String, group: Option[String], kw: Option[String], labels: Option[String], deleted: Boolean, skip: Int, limit: Int) = realmAction.async { _ =>
    val query = tables.dataSources
      .filter(_.namespace === namespace)
      .filter(_.deleted === deleted)
      .filterIf(Strings.nonEmpty(labels)) { table =>
        // Keeps only data sources whose id appears among the label owners matching the split label
        // names in the data-source catalog.
        table.id.in(labelDirective.getOwnerId(namespace, Strings.split(labels.get), LabelCatalog.datasource))
      }
      .filterOpt(group.filter(Strings.nonEmpty)) { case (table, value) => table.group === value }
      .filterIf(Strings.nonEmpty(kw)) { table => table.name like s"%${kw.get}%" }

    for {
      (totalCount, records) <- db.run {
        // The count runs first, and the page query is skipped when nothing matches or `limit` is
        // not positive. For example, `limit` = 0 returns only `total_count` with an empty record
        // list.
        query.length.result.flatMap { totalCount =>
          (if (totalCount > 0 && limit > 0)
            query.sortBy(_.createTime.desc).drop(skip).take(limit).result else DBIO.successful(Seq.empty))
            .map { records => (totalCount, records) }
        }
      }

      // Group names are looked up in one call, only for records that have a non-empty group id.
      groupName <- groupDirective.groupNameOf(namespace, records.map(_.group).filter(value => Strings.nonEmpty(value)).map(_.get))

      // Records without a group look up a placeholder key instead of a real group id.
      results = records.map(DataSourceTables.toDataSource(_))
        .map(it => it.copy(groupName = groupName.get(it.group.getOrElse("dummy"))))
    } yield resultDirective.success(Map("total_count" -> totalCount, "records" -> results))
  }

  /**
   * Pages through the publication records of one data source, newest publish time first. It uses
   * the same count-then-page pattern as `list`, and the optional filters apply only when
   * non-empty.
   */
  def histories(namespace: String, id: String, kw: Option[String], publisher: Option[String], publishAction: Option[String], skip: Int, limit: Int) = realmAction.async { _ =>
    val query = tables.dataSourcePublications
      .filter(_.namespace === namespace)
      .filter(_.dataSourceId === id)
      .filterIf(Strings.nonEmpty(publishAction)) { table => table.publishAction === publishAction.get }
      .filterIf(Strings.nonEmpty(publisher)) { table => table.publisher === publisher.get }
      .filterIf(Strings.nonEmpty(kw)) { table => table.name like s"%${kw.get}%" }

    for {
      (totalCount, results) <- db.run {
        query.length.result.flatMap { totalCount =>
          (if (totalCount > 0 && limit > 0)
            query.sortBy(_.publishTime.desc).drop(skip).take(limit).result else DBIO.successful(Seq.empty))
            .map { records => (totalCount, records.map(DataSourceTables.toDataSourcePublication(_))) }
        }
      }
    } yield resultDirective.success(Map("total_count" -> totalCount, "records" -> results))
  }

  /**
   * Loads one data source through the directive, then fills in its group name from its group id.
   */
  def get(namespace: String, id: String) = realmAction.async { _ =>
    dataSourceDirective.dataSourceOf(namespace, id).flatMap { result =>
      groupDirective.groupNameOf(namespace, result.group)
        .map { groupName => resultDirective.success(result.copy(groupName = groupName)) }
    }
  }

  /**
   * Creates a data source with a fresh 32-character UUID, recording the requesting client as
   * operator.
   */
  def add(namespace: String) = realmAction.async(json4s.parser) { implicit request =>
    val dto = request.body.extract[DataSourceDto]

    for {
      // The name must be unique among non-deleted data sources in the namespace, otherwise the
      // request fails with `DataSourceExistsException`.
      _ <- db.run {
        tables.dataSources
          .filter(_.namespace === namespace)
          .filter(_.name === dto.name)
          .filter(_.deleted === false)
          .exists
          .result
      }.flatMap { if (_) Future.failed(new DataSourceExistsException(dto.name)) else Future.unit }

      // An absent or unknown group yields None, and the record then gets
      // `ResourceGroupProtocol.MaxSort` as its sort value.
      group <- groupDirective.groupOf(namespace, dto.group)

      result = DataSource(
        id = UUIDs.uuid32(),
        namespace = namespace,
        name = dto.name,
        desc = dto.desc,
        group = group.map(_.id),
        groupName = group.map(_.name),
        labels = dto.labels.distinct,
        sourceType = dto.sourceType,
        sourceOptions = SourceOptions.fromJsonMap(dto.sourceType, dto.sourceOptions),
        operator = request.client)

      // The insert and the label reset run in the same transaction, so a label failure also rolls
      // back the new row.
      actions = (tables.dataSources += DataSourceTables.toDataSourceRecord(result, group.map(_.sort).getOrElse(ResourceGroupProtocol.MaxSort))).flatMap { _ =>
        labelDirective.resetLabels(namespace, result.id, result.labels, LabelCatalog.datasource).map(_ => ())
      }

      _ <- db.run(actions.transactionally)
    } yield resultDirective.success(result)
  }

  /**
   * Replaces the editable fields of an existing data source; the stored source type is kept and
   * the DTO's `sourceType` is ignored.
   */
  def reset(namespace: String, id: String) = realmAction.async(json4s.parser) { implicit request =>
    val dto = request.body.extract[DataSourceDto]

    for {
      dataSource <- dataSourceDirective.dataSourceOf(namespace, id)

      // The name is checked only when it changes. Unlike `add`, this check has no deleted filter,
      // so soft-deleted rows holding the name also cause a conflict.
      _ <- (if (dataSource.name == dto.name) Future.successful(false) else
        db.run(tables.dataSources
          .filter(_.namespace === namespace)
          .filter(_.name === dto.name)
          .filterNot(_.id === id)
          .exists
          .result))
        .flatMap { if (_) Future.failed(new DataSourceExistsException(dto.name)) else Future.unit }

      group <- groupDirective.groupOf(namespace, dto.group)

      result = dataSource.copy(
        name = dto.name,
        sourceOptions = SourceOptions.fromJsonMap(dataSource.sourceType, dto.sourceOptions),
        group = group.map(_.id),
        groupName = group.map(_.name),
        desc = dto.desc,
        labels = dto.labels.distinct,
        modifyTime = System.currentTimeMillis,
        operator = request.client)

      record = DataSourceTables.toDataSourceRecord(result, group.map(_.sort).getOrElse(ResourceGroupProtocol.MaxSort))

      // Upserts the full record. The old labels are passed to `resetLabels` alongside the new
      // ones.
      actions = tables.dataSources.insertOrUpdate(record).flatMap { _ =>
        labelDirective.resetLabels(namespace, result.id, result.labels, LabelCatalog.datasource, dataSource.labels).map(_ => ())
      }

      _ <- db.run(actions.transactionally)
    } yield resultDirective.success(result)
  }

  /**
   * Publishing runs only after the one-time-password check in `checkOutOtp`.
   */
  def publish(namespace: String, id: String) = realmAction.async { implicit request =>
    realmService.checkOutOtp { _ =>
      for (result <- dataSourceDirective.publishDataSource(namespace, id)) yield resultDirective.success(result)
    }
  }

  /**
   * After the OTP check, clears the publish time and published flag and stamps the operator. A
   * Delete publication entry is recorded only when the data source exists on the proxy.
   */
  def unPublish(namespace: String, id: String) = realmAction.async { implicit request =>
    realmService.checkOutOtp { _ =>
      for {
        proxy <- namespaceDirective.proxyServerOf(namespace)

        (dataSource, existInProxy) <- dataSourceDirective.checkDataSource(proxy, id)

        result = dataSource.copy(
          publishTime = None,
          lastPublishTime = dataSource.publishTime.orElse(dataSource.lastPublishTime),
          published = false,
          operator = request.client)

        actions = tables.dataSources
          .filter(_.id === id)
          .map(it => (it.publishTime, it.lastPublishTime, it.published, it.operator))
          .update((result.publishTime, result.lastPublishTime, result.published, result.operator))
          .flatMap { _ =>
            (if (existInProxy)
              tables.dataSourcePublications += DataSourceTables.toDataSourcePublicationRecord(result, PublishAction.Delete, request.metadata)
            else DBIO.successful(())).map(_ => ())
          }

        // The proxy copy is removed before the local transaction runs, so a failed proxy call
        // leaves the database unchanged.
        _ <- if (existInProxy) dataSourceDirective.dataSourceClient.deleteDataSource(proxy, id) else Future.unit
        _ <- db.run(actions.transactionally)
      } yield resultDirective.success(result)
    }
  }

  /**
   * Deletes the data source, removing its labels and, when the proxy holds it, its proxy copy
   * along with a Delete publication entry.
   */
  def delete(namespace: String, id: String) = realmAction.async { implicit request =>
    realmService.checkOutOtp { _ =>
      for {
        proxy <- namespaceDirective.proxyServerOf(namespace)
        (dataSource, existInProxy) <- dataSourceDirective.checkDataSource(proxy, id)

        // never published anywhere: drop the row, otherwise keep it marked as deleted
        actions = (
          if (!existInProxy && !dataSource.lastPublishTime.exists(_ > 0))
            tables.dataSources.filter(_.id === id).delete else
            tables.dataSources
              .filter(_.id === id)
              .map(it => (it.deleted, it.modifyTime, it.publishTime, it.published, it.operator))
              .update((true, System.currentTimeMillis, None, false, request.client)))
          .flatMap { _ =>
            (if (existInProxy)
              tables.dataSourcePublications += DataSourceTables.toDataSourcePublicationRecord(dataSource, PublishAction.Delete, request.metadata)
            else DBIO.successful(())).flatMap { _ =>
              // Labels are removed in both the hard-delete and the soft-delete branch, inside the
              // same transaction.
              labelDirective.deleteLabels(namespace, id, dataSource.labels).map(_ => ())
            }
          }

        // As in `unPublish`, the proxy deletion completes before the database transaction starts.
        _ <- if (existInProxy) dataSourceDirective.dataSourceClient.deleteDataSource(proxy, id) else Future.unit
        _ <- db.run(actions.transactionally)
      } yield resultDirective.success()
    }
  }

}
