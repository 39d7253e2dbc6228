/*
 * Serves the HTTP endpoints for namespace admin accounts: listing, fetching, creating, editing,
 * enabling, disabling, soft deletion and password resets. Each action runs inside realmAction and
 * reads or writes the admin and namespace-link tables with Slick, using the database taken from
 * the actor system's DBExtension. Disabling, deleting or re-keying an admin also pushes the
 * expireTime of that admin's securitySubjects rows to the current time, which ends those sessions.
 * Replies go through resultDirective, and any admin that is returned has its password blanked.
 */
package controllers

import commons.util.UUIDs
import extensions.DBExtension
import javax.inject.{Inject, Singleton}
import modules.NamespaceTables.{toNamespaceAdmin, toNamespaceAdminRecord}
import modules.client.{RealmAction, RealmService}
import modules.security.{SecurityDirective, SecurityTables}
import modules.server.{Json4s, ServerResultDirective}
import modules.{NamespaceDirective, NamespaceTables}
import org.apache.pekko.actor.ActorSystem
import org.json4s.{DefaultFormats, jvalue2extractable}
import play.api.mvc.{AbstractController, ControllerComponents}
import protocol.NamespaceProtocol.NamespaceAdmin
import protocol.AdminExistsException
import slick.jdbc.JdbcProfile
import scala.concurrent.{ExecutionContext, Future}

@Singleton
class NamespaceAdminController @Inject()(json4s: Json4s,
                                         realmAction: RealmAction,
                                         realmService: RealmService,
                                         resultDirective: ServerResultDirective,
                                         securityDirective: SecurityDirective,
                                         namespaceDirective: NamespaceDirective,
                                         system: ActorSystem,
                                         cc: ControllerComponents)
                                        (implicit ec: ExecutionContext)
  extends AbstractController(cc) {

  import NamespaceAdminController._

  /**
   * The database handle and profile come from one DBExtension instance, so every query below runs
   * against the same database and the same Slick dialect.
   */
  val jdbc: DBExtension = DBExtension(system)
  val db: JdbcProfile#Backend#Database = jdbc.db
  val profile: JdbcProfile = jdbc.profile

  import profile.api._

  /**
   * Both table holders share the controller's db and profile, which lets their queries be combined
   * into one DBIO and one transaction.
   */
  val namespaceTables: NamespaceTables = new NamespaceTables(db, profile)
  val securityTables: SecurityTables = new SecurityTables(db, profile)

  /**
   * The body extract calls in add, reset and resetCredentials need these implicit formats.
   */
  implicit val format: DefaultFormats.type = DefaultFormats

  /**
   * The first query gets the admin ids linked to the namespace, and the second loads those admins
   * newest first. When deleted is None, both live and soft-deleted admins come back; Some(false)
   * returns only live ones. total_count is just the size of the loaded list.
   */
  def list(namespace: String, deleted: Option[Boolean]) = realmAction.async { request =>
    for {
      adminIds <- db.run {
        namespaceTables.namespaceLinks
          .filter(_.namespace === namespace).map(_.adminId).result
      }
      results <- {
        // If no links exist, the admin query is skipped and an empty list is returned, so the
        // reply is total_count 0.
        if (adminIds.nonEmpty) {
          db.run {
            namespaceTables.namespaceAdmins
              .filter(_.id inSet adminIds)
              .filterIf(deleted.nonEmpty) {
                // filterIf only applies this filter when deleted is non-empty, so deleted.get is
                // never called on None.
                _.deleted === deleted.get
              }.sortBy(_.createTime.desc).result
          }.map(_.map(toNamespaceAdmin(_).copy(password = "")))
        } else {
          Future.successful(Seq.empty[NamespaceAdmin])
        }
      }
    } yield {
      resultDirective.success(Map(
        "total_count" -> results.size,
        "records" -> results
      ))
    }
  }

  /**
   * @param id 管理员ID
   */
  def get(id: String) = realmAction.async { request =>
    // A missing or soft-deleted admin gives "admin" -> None, but the namespace lookup for the id
    // still runs.
    for {
      admin <- db.run {
        namespaceTables.namespaceAdmins
          .filter(_.id === id).filter(_.deleted === false)
          .take(1).result.headOption
      }
      namespaces <- namespaceDirective.adminNamespacesOf(id)
    } yield resultDirective.success(Map(
      "admin" -> admin.map(toNamespaceAdmin(_).copy(password = "")),
      "namespaces" -> namespaces
    ))
  }

  /**
   *
   * 请求
   * {
   *   "namespaces": ["default"],  // 管理的分区
   *   "name": "Test",             // 显示名
   *   "username": "xxxxxx",       // 用户名
   *   "password": "xxxxxx",       // 密码
   *   "disabled": false,          // 是否禁用
   *   "allowNodes": ["*"],        // 允许的节点
   *   "blockNodes": []            // 拒绝的节点
   * }
   *
   */
  def add() = realmAction.async(json4s.parser) { request =>
    val dto = request.body.extract[AdminDto]
    for {
      // The requested namespaces are resolved first, then the username is checked. An existing
      // username makes the future fail with AdminExistsException before anything is written.
      namespaces <- namespaceDirective.namespacesOf(dto.namespaces)
      adminOpt <- namespaceDirective.adminOpt(dto.username)
      _ <- {
        if (adminOpt.isDefined) {
          Future.failed(new AdminExistsException())
        } else {
          Future.unit
        }
      }
      // The submitted password is decrypted, then strengthened together with the username. Only
      // the resulting password field is stored.
      password = {
        securityDirective.strengthen(dto.username,
          securityDirective.decryptPassword(dto.username, dto.password))
      }
      // The new admin gets a fresh id from UUIDs.uuid32 and keeps the DTO's defaults: not
      // disabled, allowNodes "*", and no blocked nodes.
      admin = NamespaceAdmin(id = UUIDs.uuid32(), name = dto.name, username = dto.username,
        password = password.password, allowNodes = dto.allowNodes, blockNodes = dto.blockNodes, disabled = dto.disabled)
      // The admin insert and its link rows run in one transaction, so a failed link insert also
      // rolls back the admin row.
      actions = for {
        _ <- (namespaceTables.namespaceAdmins += toNamespaceAdminRecord(admin))
        _ <- {
          namespaceDirective.addNamespaceLinks(namespaces.map(_.namespace), admin.id)
        }
      } yield ()
      _ <- db.run(actions.transactionally)
    } yield {
      // The created admin is returned with its password set to an empty string.
      resultDirective.success(admin.copy(password = ""))
    }
  }

  /**
   *
   * 请求
   * {
   *   "namespaces": ["default"],  // 管理的分区
   *   "name": "Test",             // 显示名
   *   "allowNodes": ["*"],        // 允许的节点
   *   "blockNodes": []            // 拒绝的节点
   * }
   *
   */
  def reset(id: String) = realmAction.async(json4s.parser) { request =>
    // Only the name, node lists, disabled flag and modifyTime are changed. The username and
    // password stay as they are.
    val dto = request.body.extract[ResetAdminDto]
    for {
      admin <- namespaceDirective.adminOf(id)
      namespaces <- namespaceDirective.namespacesOf(dto.namespaces)
      result = admin.copy(
        name = dto.name,
        allowNodes = dto.allowNodes,
        blockNodes = dto.blockNodes,
        modifyTime = System.currentTimeMillis,
        disabled = dto.disabled
      )
      record = toNamespaceAdminRecord(result)
      actions = for {
        _ <- {
          namespaceTables.namespaceAdmins
            .filter(_.id === id)
            .map { t =>
              (t.name, t.allowNodes, t.blockNodes, t.modifyTime, t.disabled)
            }
            .update((record.name, record.allowNodes, record.blockNodes, record.modifyTime, record.disabled))
        }
        // Links for the requested namespaces are added for this admin in the same transaction as
        // the row update.
        _ <- {
          namespaceDirective.addNamespaceLinks(namespaces.map(_.namespace), admin.id)
        }
        _ <- {
          // When the edit disables the admin, every session of that admin expires at the edit's
          // modifyTime. Re-enabling does not bring those sessions back.
          if (record.disabled) {
            securityTables.securitySubjects
              .filter(_.clientId === admin.id)
              .map(_.expireTime)
              .update(record.modifyTime)
          } else DBIO.successful(())
        }
      } yield ()
      _ <- db.run(actions.transactionally)
    } yield {
      resultDirective.success(result.copy(password = ""))
    }
  }

  /**
   * Enabling changes only the flag and modifyTime, and leaves existing sessions untouched.
   */
  def enable(id: String) = realmAction.async { request =>
    for {
      admin <- namespaceDirective.adminOf(id)
      result = admin.copy(
        modifyTime = System.currentTimeMillis,
        disabled = false
      )
      record = toNamespaceAdminRecord(result)
      _ <- db.run {
        namespaceTables.namespaceAdmins
          .filter(_.id === id)
          .map { t =>
            (t.disabled, t.modifyTime)
          }
          .update(record.disabled, record.modifyTime)
      }
    } yield {
      resultDirective.success(result.copy(password = ""))
    }
  }

  /**
   * Disabling sets the flag and modifyTime, then expires all of this admin's sessions at that same
   * timestamp.
   */
  def disable(id: String) = realmAction.async {
    for {
      admin <- namespaceDirective.adminOf(id)
      result = admin.copy(
        modifyTime = System.currentTimeMillis,
        disabled = true
      )
      record = toNamespaceAdminRecord(result)
      // The two updates are chained into a single DBIO and run as one db.run call.
      _ <- db.run {
        for {
          _ <- {
            namespaceTables.namespaceAdmins
              .filter(_.id === id)
              .map { t =>
                (t.disabled, t.modifyTime)
              }
              .update(record.disabled, record.modifyTime)
          }
          _ <- {
            securityTables.securitySubjects
              .filter(_.clientId === admin.id)
              .map(_.expireTime)
              .update(record.modifyTime)
          }
        } yield ()
      }
    } yield {
      resultDirective.success(result.copy(password = ""))
    }
  }

  /**
   * Soft deletion marks the row as deleted, removes its namespace links and expires its sessions
   * in one transaction. All of it runs inside realmService.checkOutOtp, which receives the request
   * and execution context explicitly.
   */
  def delete(id: String) = realmAction.async(json4s.parser) { request =>
    realmService.checkOutOtp { _ =>
      for {
        admin <- namespaceDirective.adminOf(id)
        actions = for {
          _ <- {
            namespaceTables.namespaceAdmins
              .filter(_.id === id)
              .map { t =>
                (t.deleted, t.modifyTime)
              }.update((true, System.currentTimeMillis))
          }
          _ <- namespaceDirective.deleteNamespaceLink(admin.id)
          _ <- {
            securityTables.securitySubjects
              .filter(_.clientId === admin.id)
              .map(_.expireTime)
              .update(System.currentTimeMillis)
          }
        } yield ()
        _ <- db.run(actions.transactionally)
      } yield {
        resultDirective.success()
      }
    }(request, ec)
  }

  def resetCredentials(id: String) = realmAction.async(json4s.parser) { request =>
    val dto = request.body.extract[ResetCredentialsDto]
    for {
      admin <- namespaceDirective.adminOf(id)
      // The new password goes through the same decrypt-and-strengthen step as in add, keyed by the
      // stored username rather than by anything in the request.
      password = {
        securityDirective.strengthen(admin.username,
          securityDirective.decryptPassword(admin.username, dto.password))
      }
      _ <- db.run {
        for {
          _ <- {
            namespaceTables.namespaceAdmins
              .filter(_.id === id)
              .map { t =>
                (t.password, t.modifyTime)
              }
              .update(password.password, System.currentTimeMillis)
          }
          // 保留当前会话
          _ <- {
            // Every session of the admin is expired except the caller's own, identified by
            // request.subjectId.
            securityTables.securitySubjects
              .filter(_.clientId === admin.id)
              .filterNot(_.id === request.subjectId)
              .map(_.expireTime)
              .update(System.currentTimeMillis)
          }
        } yield ()
      }
    } yield {
      resultDirective.success()
    }
  }

}

/**
 * Holds the request bodies parsed by the add, reset and resetCredentials actions.
 */
object NamespaceAdminController {

  /**
   * Body for add. If a field is left out, the account defaults to enabled, allows all nodes
   * through "*", and blocks no nodes.
   */
  final case class AdminDto(namespaces: Seq[String],
                            name: String,
                            username: String,
                            password: String,
                            disabled: Boolean = false,
                            allowNodes: Seq[String] = Seq("*"),
                            blockNodes: Seq[String] = Seq.empty)

  /**
   * Body for reset. It has no username or password, so these can only change through add and
   * resetCredentials.
   */
  final case class ResetAdminDto(namespaces: Seq[String],
                                name: String,
                                disabled: Boolean = false,
                                allowNodes: Seq[String] = Seq("*"),
                                blockNodes: Seq[String] = Seq.empty)

  /**
   * Body for resetCredentials, holding the password in the same form that add accepts.
   */
  final case class ResetCredentialsDto(password: String)

}
