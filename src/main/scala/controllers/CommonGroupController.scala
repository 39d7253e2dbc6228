/*
 * Provides the HTTP handlers for a namespace's resource groups: look up one or all, create, edit,
 * swap the sort order of two, and delete. Every handler runs inside realmAction, and JSON bodies
 * are parsed by json4s into the DTOs in the companion object. Reads go through groupDirective,
 * while writes run Slick actions on the shared database handle against tables.groups. Create and
 * edit first pass through verifyGroup, which rejects an out-of-range sort and any name or sort
 * clash within the namespace.
 */
package controllers

import controllers.CommonGroupController.{GroupDto, SwapGroupDto}
import extensions.DBExtension
import modules.{ResourceGroupDirective, ResourceGroupTables, ServiceTables, UpstreamTables}
import modules.client.RealmAction
import modules.server.{Json4s, ServerResultDirective}
import org.apache.pekko.actor.ActorSystem
import org.json4s.JsonAST.JValue
import protocol.ResourceGroupProtocol.{Group, MaxSort}
import protocol.{BadParameterException, GroupInUsedException, GroupNameExistsException, GroupNotFoundException, GroupPriorityExistsException}
import slick.jdbc.JdbcProfile
import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}
import play.api.mvc.{AbstractController, Action, AnyContent, ControllerComponents}

/**
 * 资源组管理.
 *
 * @param json4s          [[Json4s]]
 * @param realmAction     [[RealmAction]]
 * @param resultDirective [[ServerResultDirective]]
 * @param groupDirective  [[ResourceGroupDirective]]
 * @param system          [[ActorSystem]]
 * @param cc              [[ControllerComponents]]
 * @param ec              [[ExecutionContext]]
 */
@Singleton
class CommonGroupController @Inject()(json4s: Json4s,
                                     realmAction: RealmAction,
                                     resultDirective: ServerResultDirective,
                                     groupDirective: ResourceGroupDirective,
                                     system: ActorSystem,
                                     cc: ControllerComponents)(implicit ec: ExecutionContext) extends AbstractController(cc) {

  /**
   * The database handle and Slick profile come from the actor-system extension, so every handler
   * in this singleton shares one database.
   */
  val jdbc = DBExtension(system)

  val db = jdbc.db
  val profile: JdbcProfile = jdbc.profile

  import profile.api.*

  val tables = new ResourceGroupTables(db, profile)
  val serviceTables = new ServiceTables(db, profile)
  val upstreamTables = new UpstreamTables(db, profile)

  import json4s._
  import resultDirective._

  /**
   * 资源组详情
   *
   * @param namespace 名称空间
   * @param id        资源组唯一标识
   */
  def group(namespace: String, id: String): Action[AnyContent] = {
    // groupOf yields an Option, and an empty result becomes a failed GroupNotFoundException, so
    // result.get is reached only when a group exists.
    realmAction.async {
      groupDirective.groupOf(namespace, id).flatMap { result =>
        (if (result.isEmpty) Future.failed[Unit](new GroupNotFoundException()) else Future.unit).map {
          _ => resultDirective.success(result.get)
        }
      }
    }
  }

  /**
   * 资源组列举
   *
   * @param namespace 名称空间
   * @param kw        关键字
   */
  def groups(namespace: String, kw: Option[String]): Action[AnyContent] = realmAction.async {
    groupDirective.allGroup(namespace, kw).map {
      results => resultDirective.success(results)
    }
  }

  /**
   * 资源组添加
   *
   * @param namespace 名称空间
   */
  def add(namespace: String): Action[JValue] = realmAction.async(json4s.parser) {
    implicit request =>
      // The namespace comes from the path, not the body, so a client cannot create a group in
      // another namespace through the JSON.
      val dto = request.body.extract[GroupDto]
      val result = Group(
        namespace = namespace,
        name = dto.name,
        sort = dto.sort,
        desc = dto.desc
      )
      // The insert runs only if verification succeeded, and the response echoes the Group built
      // here.
      verifyGroup(result).flatMap {
        _ => db.run(tables.groups += ResourceGroupTables.toRecord(result))
      }.map {
        _ => resultDirective.success(result)
      }
  }

  /**
   * 资源组修改
   *
   * @param namespace 名称空间
   * @param id        资源组唯一标识
   */
  def reset(namespace: String, id: String): Action[JValue] = realmAction.async(json4s.parser) {
    implicit request =>
      val dto = request.body.extract[GroupDto]
      groupDirective.groupOf(namespace, id).flatMap {
        group =>
          (if (group.isEmpty) Future.failed(new GroupNotFoundException()) else Future.unit).map {
            // Only name, sort and desc are replaced, while the stored group's id and namespace are
            // kept, so verifyGroup can exclude this same record from its clash checks.
            _ => group.get.copy(
              name = dto.name,
              sort = dto.sort,
              desc = dto.desc
            )
          }.flatMap {
            result =>
              verifyGroup(result).map {
                // The upsert action is built only after verification passes and then runs as one
                // transaction.
                _ => tables.groups.insertOrUpdate(ResourceGroupTables.toRecord(result)).map(_ => ())
              }.flatMap { actions => db.run(actions.transactionally) }.map { _ => resultDirective.success(result) }
          }
      }
  }

  /**
   * 资源组交换顺序
   *
   * @param namespace 名称空间
   */
  def swap(namespace: String): Action[JValue] = realmAction.async(json4s.parser) {
    implicit request =>
      val dto = request.body.extract[SwapGroupDto]
      for {
        // Both groups are looked up one after the other, and either lookup being empty fails the
        // whole swap.
        up <- groupDirective.groupOf(namespace, dto.up)
        down <- groupDirective.groupOf(namespace, dto.down)
        _ <- if (up.isDefined && down.isDefined) Future.unit else Future.failed(new GroupNotFoundException())
        // The sorts are exchanged: if up has sort 1 and down has sort 2, newUp gets 2 and newDown
        // gets 1.
        newUp = up.get.copy(sort = down.get.sort)
        newDown = down.get.copy(sort = up.get.sort)
        actions = for {
          // Both rows are deleted and reinserted with the swapped sorts inside one transaction, so
          // they change together or not at all. verifyGroup is skipped because the namespace's set
          // of sorts is unchanged.
          _ <- tables.groups.filter(record => record.id.inSet(Seq(dto.up, dto.down))).delete
          _ <- tables.groups ++= Seq(newUp, newDown).map(ResourceGroupTables.toRecord)
        } yield ()
        _ <- db.run(actions.transactionally)
      } yield resultDirective.success()
  }

  /**
   * 资源组删除
   *
   * @param namespace 名称空间
   * @param id        资源组唯一标识
   * @param force     是否需要强制删除
   */
  def delete(namespace: String, id: String, force: Boolean): Action[AnyContent] = realmAction.async {
    groupDirective.groupOf(namespace, id).flatMap {
      group => if (group.isEmpty) Future.failed(new GroupNotFoundException()) else Future.successful(group.get)
    }.flatMap {
      // Without force, a group that live services or upstreams still name is kept.
      result => if (force) Future.successful(result) else db.run((
        serviceTables.services.filter(_.group === id).filter(_.deleted === false).exists ||
          upstreamTables.upstreams.filter(_.group === id).filter(_.deleted === false).exists).result)
        .flatMap(inUse => if (inUse) Future.failed(new GroupInUsedException()) else Future.successful(result))
    }.map {
      result =>
        // The lookups above must succeed before the delete runs, and the response returns the group
        // as it was before removal.
        val actions = tables.groups.filter(_.id === id).delete.map(_ => ())
        (result, actions)
    }.flatMap {
      case (result, actions) => db.run(actions.transactionally).map(_ => resultDirective.success(result))
    }
  }

  /**
   * 组验证
   *
   * @param group ${Group}
   * @return [[Future]]
   * @note 如果存在将返回已存在的错误
   */
  private def verifyGroup(group: Group): Future[Unit] = {
    for {
      // A sort equal to MaxSort still passes, and only larger values are rejected.
      _ <- if (group.sort > MaxSort) Future.failed(new BadParameterException()) else Future.unit
      // The name must be unique within the namespace. Rows with this group's own id are excluded,
      // so editing a group without renaming it does not clash with itself.
      _ <- db.run(
        tables.groups.filter(_.namespace === group.namespace)
          .filter(_.name === group.name)
          .filter(_.id =!= group.id)
          .exists.result
      ).flatMap {
        case true => Future.failed(new GroupNameExistsException(group.name))
        case _ => Future.unit
      }
      // The same rule applies to sort. The checks run in order, so a name clash is reported before
      // a sort clash.
      _ <- db.run(
        tables.groups.filter(_.namespace === group.namespace)
          .filter(_.sort === group.sort)
          .filter(_.id =!= group.id).exists.result
      ).flatMap {
        case true => Future.failed(new GroupPriorityExistsException(group.sort))
        case _ => Future.unit
      }
    } yield ()
  }

}

/**
 * Holds the request bodies read by add, reset and swap.
 */
object CommonGroupController {

  /**
   * 资源组添加/修改参数
   *
   * @param name 名称
   * @param sort 顺序
   * @param desc 备注
   */
  final case class GroupDto(name: String, sort: Int, desc: Option[String] = None)

  /**
   * 资源组交换顺序参数
   *
   * @param up   游标向上的资源唯一标识
   * @param down 游标向下的资源唯一标识
   */
  final case class SwapGroupDto(up: String, down: String)

}
