/*
 * Serves HTTP actions for admin accounts: a paged list of namespace admins with their namespaces,
 * and paged listing, creation, renaming, soft deletion and password reset of global admins kept in
 * the security users table. Every action is wrapped in realmAction and runs Slick queries through
 * the database and profile taken from DBExtension. The steps are chained in Future
 * for-comprehensions, so a failed Future carrying a protocol exception ends the chain early.
 * Incoming passwords are passed through decryptPassword and then strengthen before they are
 * stored, and the password is always blanked to an empty string in responses.
 */
package controllers

import commons.util.Strings
import controllers.GlobalAdminController.{GlobalAdminDto, ResetCredentialsDto, ResetGlobalAdminDto}
import extensions.DBExtension
import javax.inject.{Inject, Singleton}
import modules.client.{RealmAction, RealmService}
import modules.NamespaceDirective
import modules.NamespaceTables
import modules.security.SecurityDirective
import modules.security.SecurityTables
import modules.server.{Json4s, ServerResultDirective}
import modules.security.SecurityUser
import org.apache.pekko.actor.ActorSystem
import org.json4s.{DefaultFormats, jvalue2extractable}
import play.api.mvc.AbstractController
import play.api.mvc.ControllerComponents
import protocol.DeleteLastGlobalAdminException
import protocol.GlobalAdminExistsException
import protocol.GlobalAdminNotFoundException
import protocol.GlobalAdminOpsNotSupportException

import scala.concurrent.ExecutionContext
import scala.concurrent.Future

@Singleton class GlobalAdminController @Inject() (
  json4s:             Json4s,
  realmAction:        RealmAction,
  realmService:       RealmService,
  resultDirective:    ServerResultDirective,
  securityDirective:  SecurityDirective,
  namespaceDirective: NamespaceDirective,
  system:             ActorSystem,
  cc:                 ControllerComponents
)(implicit ec:        ExecutionContext) extends AbstractController(cc) {
  /**
   * Built once, because the controller is a singleton, so every request shares the same database
   * handle and table definitions.
   */
  val jdbc = DBExtension(system)
  val db = jdbc.db
  val profile = jdbc.profile
  val tables = new SecurityTables(db, profile)
  val namespaceTables = new NamespaceTables(db, profile)
  /**
   * Needed by extract on the json4s request bodies below.
   */
  implicit val format: DefaultFormats.type = DefaultFormats
  import profile.api._
  import tables.securityUsers
  import resultDirective.{failure, success}
  import securityDirective.{decryptPassword, strengthen}

  def listAdmin(
    kw:      Option[String],
    deleted: Option[Boolean],
    skip:    Int,
    limit:   Int
  ) = realmAction.async { _ =>
    import namespaceDirective.adminNamespacesOf
    import namespaceTables.namespaceAdmins
    // Filters by deleted only when that parameter is given, and by a substring match on name only
    // when kw is non-empty.
    val query = namespaceAdmins
      .filterIf(deleted.nonEmpty)(_.deleted === deleted.get)
      .filterIf(Strings.nonEmpty(kw))(it => (it.name like s"%${kw.get}%"))
    for {
      (totalCount, results) <- db.run(for {
        // The total is counted over the whole filtered set before paging. The page query is
        // skipped when nothing matches or limit is zero or less. For example, 25 matches with skip
        // 20 and limit 10 return the 5 oldest records, since rows are ordered newest first.
        totalCount <- query.length.result
        records <- {
          if (totalCount > 0 && limit > 0) {
            query.sortBy(_.createTime.desc).drop(skip).take(limit).result
          } else DBIO.successful(Seq.empty)
        }
        // passwords are never returned to the client
        results = records.map(NamespaceTables.toNamespaceAdmin).map(_.copy(password = ""))
      } yield (totalCount, results))
      // Namespaces are looked up only for the ids on the current page.
      namespaces <- adminNamespacesOf(results.map(_.id))
    } yield success(Map(
      "total_count" -> totalCount,
      "records" -> results,
      "namespaces" -> namespaces
    ))
  }

  /**
   * Uses the same counting and paging as listAdmin, but over global admins and with no namespace
   * lookup.
   */
  def listGlobalAdmin(kw: Option[String], deleted: Option[Boolean], skip: Int, limit: Int) = realmAction.async {
    _ =>
      val query = securityUsers
        .filterIf(deleted.nonEmpty)(_.deleted === deleted.get)
        .filterIf(Strings.nonEmpty(kw))(it => (it.name like s"%${kw.get}%"))
      for {
        (totalCount, results) <- db.run(for {
          totalCount <- query.length.result
          records <- {
            if (totalCount > 0 && limit > 0) {
              query.sortBy(_.createTime.desc).drop(skip).take(limit).result
            } else DBIO.successful(Seq.empty)
          }
        } yield (totalCount, records.map(SecurityTables.toSecurityUser).map(_.copy(password = ""))))
      } yield success(Map("total_count" -> totalCount, "records" -> results))
  }

  def addGlobalAdmin() = realmAction.async(json4s.parser) { implicit request =>
    import commons.util.UUIDs.uuid32
    val dto = request.body.extract[GlobalAdminDto]
    for {
      // The uniqueness check has no deleted filter, so a soft-deleted admin still keeps its
      // username taken.
      exists <- db.run(securityUsers.filter(_.username === dto.username).exists.result)
      _ <- if (exists) Future.failed(new GlobalAdminExistsException()) else Future.unit
      // The decrypted password is strengthened with the username, and only the resulting password
      // field is stored.
      password = strengthen(dto.username, decryptPassword(dto.username, dto.password))
      globalAdmin = SecurityUser(uuid32(), dto.name, dto.username, password.password)
      _ <- db.run(securityUsers += SecurityTables.toSecurityUserRecord(globalAdmin))
    } yield success(globalAdmin.copy(password = ""))
  }

  def resetGlobalAdmin(id: String) = realmAction.async(json4s.parser) { implicit request =>
    val dto = request.body.extract[ResetGlobalAdminDto]
    for {
      // Only admins that are not soft-deleted can be renamed. Any other id ends in
      // GlobalAdminNotFoundException.
      record <- db.run(securityUsers.filter(_.id === id).filter(_.deleted === false).take(1).result.headOption)
      globalAdmin <- {
        if (record.isDefined) Future.successful(SecurityTables.toSecurityUser(record.get))
        else Future.failed(new GlobalAdminNotFoundException())
      }
      result = globalAdmin.copy(name = dto.name, modifyTime = System.currentTimeMillis())
      record = SecurityTables.toSecurityUserRecord(result)
      // Only name and modifyTime are written, so the stored password and other columns stay
      // unchanged.
      _ <- db.run(securityUsers.filter(_.id === id).map(it => (it.name, it.modifyTime)).update(record.name, record.modifyTime))
    } yield success(result.copy(password = ""))
  }

  def deleteGlobalAdmin(id: String) = realmAction.async(json4s.parser) { implicit request =>
    // Deleting your own id returns a failure result at once, before any OTP check or database
    // access.
    if (request.clientId == id) Future.successful(failure(new GlobalAdminOpsNotSupportException()))
    else realmService.checkOutOtp { _ =>
      for {
        record <- db.run(securityUsers.filter(_.id === id).filter(_.deleted === false).take(1).result.headOption)
        globalAdmin <- {
          if (record.isDefined) Future.successful(SecurityTables.toSecurityUser(record.get))
          else Future.failed(new GlobalAdminNotFoundException())
        }
        _ <- {
          // A second self-check on the username, for a caller whose clientName matches the target
          // even though the ids differ.
          if (globalAdmin.username == request.clientName) Future.failed(new GlobalAdminOpsNotSupportException())
          else Future.unit
        }
        // at least one other active global admin has to remain
        count <- db.run(securityUsers.filter(_.deleted === false).take(2).length.result)
        _ <- if (count > 1) Future.unit else Future.failed(new DeleteLastGlobalAdminException())
        // Soft delete: the row stays and is only flagged deleted with a new modifyTime.
        _ <- db.run(securityUsers
          .filter(_.id === id)
          .map(it => (it.deleted, it.modifyTime))
          .update(true, System.currentTimeMillis()))
      } yield success()
    }
  }

  def resetGlobalAdminCredentials(id: String) = realmAction.async(json4s.parser) { implicit request =>
    val dto = request.body.extract[ResetCredentialsDto]
    for {
      record <- db.run(securityUsers.filter(_.id === id).filter(_.deleted === false).take(1).result.headOption)
      globalAdmin <- {
        if (record.isDefined) Future.successful(SecurityTables.toSecurityUser(record.get))
        else Future.failed(new GlobalAdminNotFoundException())
      }
      // Decryption uses the caller's clientName, while strengthening uses the target admin's
      // username.
      password = strengthen(globalAdmin.username, decryptPassword(request.clientName, dto.newPassword))
      _ <- db.run(securityUsers
        .filter(_.id === globalAdmin.id)
        .map(it => (it.password, it.modifyTime))
        .update(password.password, System.currentTimeMillis()))
    } yield success()
  }
}

/**
 * Request body shapes read with extract. Missing allowNodes defaults to the single wildcard "*",
 * and missing blockNodes defaults to empty.
 */
object GlobalAdminController {

  final case class AdminDto(
    username:   String,
    password:   String,
    name:       String,
    allowNodes: Seq[String] = Seq("*"),
    blockNodes: Seq[String] = Seq.empty
  )

  final case class ResetAdminDto(
    name:       String,
    allowNodes: Seq[String] = Seq("*"),
    blockNodes: Seq[String] = Seq.empty
  )

  final case class GlobalAdminDto(username: String, password: String, name: String)

  final case class ResetGlobalAdminDto(name: String)

  final case class ResetCredentialsDto(password: String, newPassword: String)

}
