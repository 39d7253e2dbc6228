/*
 * Authenticates realm users and keeps their login state in database rows. checkIn verifies a
 * username and password against either the global user table or the namespace admin table, stores
 * a Subject row and puts its id into the session under settings.sessionId; checkSubject later
 * loads that row, rejects it once expired and extends its expiry as it ages, and checkOut deletes
 * it. A separate flow issues two-minute PINs: checkInOtp stores one and writes its id into the
 * session as @auth_id, and checkOutOtp must find it again for the same client.
 */
package modules.client

import javax.inject.{Inject, Singleton}
import modules.NamespaceTables
import modules.security.SecurityTables._
import modules.security.{Credentials, SecurityDirective, SecurityTables}
import modules.server.ServerResultDirective
import org.apache.pekko.actor.ActorSystem
import org.json4s.jackson.Serialization
import org.json4s.{DefaultFormats, Formats, jackson}
import play.api.mvc.{Result, Session}
import protocol._
import commons.util.Strings
import extensions.{DBAction, DBExtension}

import scala.concurrent.{ExecutionContext, Future}
import slick.jdbc.JdbcProfile
import commons.util.UUIDs.uuid48

import scala.util.Try

/**
 * 领域集合服务.
 */
@Singleton
class RealmService @Inject() (
    settings: RealmSettings,
    securityDirective: SecurityDirective,
    resultDirective: ServerResultDirective,
    system: ActorSystem) {

  /** 扩展 */
  val jdbc: DBExtension = DBExtension(system)

  /** 数据库 */
  val db: JdbcProfile#Backend#Database = jdbc.db

  /** 数据库方言 */
  val profile: JdbcProfile = jdbc.profile
  import profile.api._

  /** 数据表汇总 */
  val tables = new SecurityTables(db, profile)

  /** 数据表汇总 */
  val namespaceTables = new NamespaceTables(db, profile)

  /**
   * Implicit json4s formats used when reading and writing the JSON text columns for node lists,
   * session maps and pin settings.
   */
  implicit val format: DefaultFormats.type = DefaultFormats

  /** 检验身份令牌 */
  def checkSubject(subjectId: String): Future[Subject] = {
    val action = DBAction.sequence { implicit ec =>
      for {
        record <- tables.securitySubjects.filter(_.id === subjectId).take(1).result.headOption
        // This step fails before any record.get below runs, so later steps see an existing row;
        // toSubject throws if the stored role is neither admin nor global.
        result <- if (record.isDefined) DBIO.successful(toSubject(record.get)) else DBIO.failed(new SubjectNotFoundException)
        // An expired row is logged and reported as not found; it is not deleted here.
        _ <- if (record.get.expireTime < System.currentTimeMillis()) {
          system.log.error("Subject expired: {}.", Serialization.write(record.get))
          DBIO.failed(new SubjectNotFoundException)
        } else DBIO.successful({})
        // Sliding renewal: once at most half of survivalMills remains, expiry moves to now plus
        // survivalMills. Example: survivalMills 3600000 with 1500000 left gives 1500000 <=
        // 1800000, so the row gets a full hour again.
        _ <- if (record.get.expireTime - System.currentTimeMillis() <= (result.survivalMills / 2)) {
          val updated = record.get.copy(expireTime = result.survivalMills + System.currentTimeMillis())
          // updated only feeds this log line; the stored change is the column update below.
          system.log.info("Refresh subject: {}.", Serialization.write(updated))
          tables.securitySubjects.filter(_.id === subjectId).map(_.expireTime).update(result.survivalMills + System.currentTimeMillis())
        } else DBIO.successful({})
      } yield result
    }

    // Running transactionally keeps the read and the expiry update together.
    db.run(action.transactionally)
  }

  /** 校验用户身份 */
  def checkPassword(uid: String, password: String, globalAdmin: Boolean): Future[Boolean] = {
    // uid is matched against the row id, not the username; globalAdmin picks securityUsers,
    // otherwise namespaceAdmins, and soft-deleted rows count as absent.
    if (globalAdmin) {
      val action = DBAction.sequence { implicit ec =>
        for {
          record <- tables.securityUsers.filter(_.id === uid).filter(_.deleted === false).take(1).result.headOption
          // A missing row fails the future with CredentialsIncorrectException, whereas a wrong
          // password yields false.
          _ <- if (record.isEmpty) DBIO.failed(new CredentialsIncorrectException) else DBIO.successful({})
        } yield {
          // The verify result is the future's value, so callers must test it rather than rely on
          // failure.
          securityDirective.verify(record.get.username, password, Credentials(record.get.username, record.get.password))
        }
      }
      db.run(action.transactionally)
    } else {
      val action = DBAction.sequence { implicit ec =>
        for {
          record <- namespaceTables.namespaceAdmins.filter(_.id === uid).filter(_.deleted === false).take(1).result.headOption
          _ <- if (record.isEmpty) DBIO.failed(new CredentialsIncorrectException) else DBIO.successful({})
        } yield {
          securityDirective.verify(record.get.username, password, Credentials(record.get.username, record.get.password))
        }
      }
      db.run(action.transactionally)
    }
  }

  /** 检查OTP */
  def checkOutOtp(block: SubjectPin => Future[Result])(implicit request: RealmRequest[_], ec: ExecutionContext): Future[Result] = {
    // An absent or empty @auth_id means no pin was issued to this session, so the caller must
    // verify the password first.
    request.session.get("@auth_id").filter(Strings.nonEmpty) match {
      case Some(id) =>
        for {
          // The pin counts only if it was issued to the same clientId and has not yet expired.
          pin <- db.run(tables.securityPins.filter(_.pinId === id).filter(_.owner === request.clientId).filter(_.expireTime > System.currentTimeMillis()).take(1).result.headOption)
          // 清理过期的 PIN，不等待其完成
          _ = db.run(tables.securityPins.filter(_.expireTime <= System.currentTimeMillis()).delete)
          // block runs only with a live pin, and its Result becomes this method's result.
          _ <- if (pin.isEmpty) Future.failed(new NeedVerifyPasswordException()) else Future.unit
          result <- block(toSubjectPin(pin.get))
        } yield result
      case None =>
        Future.failed(new NeedVerifyPasswordException())
    }
  }

  /** 颁发OTP */
  def checkInOtp(implicit request: RealmRequest[_], ec: ExecutionContext, formats: Formats): Future[Result] = {
    // Pins live 120000 ms, two minutes, from creation, belong to the caller's clientId and carry
    // no settings.
    val pin = SubjectPin(uuid48(), request.clientId, Map.empty, System.currentTimeMillis(), System.currentTimeMillis() + 120000)
    // The pin id goes into the response with its expiry and into the session as @auth_id, which
    // checkOutOtp reads back.
    db.run(tables.securityPins += toSubjectPinRecord(pin))
      .map(_ => resultDirective.success(Map("pin" -> pin.pinId, "expire_at" -> pin.expireTime))
        .withSession(request.session + ("@auth_id" -> pin.pinId)))
  }

  /** 退出领域 */
  def checkOut(request: CheckOutRequest)(implicit ec: ExecutionContext): Future[CheckOutResult] = {
    // Deleting an unknown subject id affects zero rows and still reports success.
    db.run(tables.securitySubjects.filter(_.id === request.subjectId).delete).map { _ =>
      CheckOutSuccess(null)
    }.recover {
      // Database errors become a CheckOutFailure value, so the returned future itself succeeds.
      case e => CheckOutFailure(e)
    }
  }

  /** 进入领域 */
  def checkIn(request: CheckInRequest)(implicit ec: ExecutionContext): Future[CheckInResult] = {
    for {
      // The returned session carries the new subject id under settings.sessionId.
      principal <- checkPrincipal(request)
    } yield CheckInSuccess(principal, request.session + (settings.sessionId -> principal.id))
  }.recover {
    // Any failure, including CredentialsIncorrectException from checkPrincipal, becomes a
    // CheckInFailure value.
    case e => CheckInFailure(e)
  }

  /** 检查图片验证码是否合法 */
  private def checkCaptcha(session: play.api.mvc.Session, captcha: String, nonce: String)(implicit ec: ExecutionContext): Future[Unit] = {
    // The captcha must belong to the owner named in this session, so one issued for another
    // session does not match.
    val owner = session.get("captcha_owner").filter(Strings.nonEmpty)
    for {
      _ <- if (Strings.isEmpty(owner)) Future.failed(new CaptchaIncorrectException) else Future.unit
      _ <- if (Strings.isEmpty(captcha)) Future.failed(new CaptchaIncorrectException) else Future.unit
      // Captcha text, nonce and owner must all match a single stored row.
      captchaRecord <- db.run(tables.securityCaptchas.filter(_.captcha === captcha).filter(_.nonce === nonce).filter(_.owner === owner).take(1).result.headOption)
      // A matched captcha row is deleted, so each captcha passes only once.
      _ <- if (captchaRecord.isEmpty) Future.failed(new CaptchaIncorrectException)
      else db.run(tables.securityCaptchas.filter(_.id === captchaRecord.get.id).delete)
    } yield captchaRecord.get
  }

  /** 检查账号密码是否合法 */
  private def checkPrincipal(request: CheckInRequest): Future[Subject] = {
    // Both branches look up by username, skip soft-deleted rows and report every failure as
    // CredentialsIncorrectException, so a caller cannot tell an unknown user from a wrong
    // password.
    if (request.globalAdmin) {
      val action = DBAction.sequence { implicit ec =>
        for {
          record <- tables.securityUsers.filter(_.username === request.username).filter(_.deleted === false).take(1).result.headOption
          _ <- if (record.isEmpty) DBIO.failed(new CredentialsIncorrectException()) else DBIO.successful({})
          ok = securityDirective.verify(request.username, request.password, Credentials(record.get.username, record.get.password))
          _ <- if (ok) DBIO.successful({}) else DBIO.failed(new CredentialsIncorrectException)
          // Global subjects get empty node lists and live settings.sessionMaxAge milliseconds.
          subject = Subject(record.get.id, record.get.username, SubjectRole.Global, Seq.empty, Seq.empty, survivalMills = settings.sessionMaxAge)
          // toSubjectRecord stamps expireTime as now plus survivalMills at insert time.
          _ <- tables.securitySubjects += toSubjectRecord(subject)
          // Subjects that expired more than 172800000 ms, 48 hours, ago are purged on each login.
          _ <- tables.securitySubjects.filter(_.expireTime < (System.currentTimeMillis() - 172800000)).delete
        } yield subject
      }

      // transactionally ties the insert and the purge, so if either fails neither is kept.
      db.run(action.transactionally)
    } else {
      val action = DBAction.sequence { implicit ec =>
        for {
          record <- namespaceTables.namespaceAdmins.filter(_.username === request.username).filter(_.deleted === false).take(1).result.headOption
          principal <- if (record.isEmpty) DBIO.failed(new CredentialsIncorrectException()) else DBIO.successful(record.get)
          // Disabled admins are rejected before the password check, with the same exception as a
          // wrong password.
          _ <- if (principal.disabled) DBIO.failed(new CredentialsIncorrectException()) else DBIO.successful({})
          ok = securityDirective.verify(request.username, request.password, Credentials(principal.username, principal.password))
          _ <- if (ok) DBIO.successful({}) else DBIO.failed(new CredentialsIncorrectException)
          // allowNodes and blockNodes are stored on the admin as JSON arrays; malformed JSON fails
          // the check-in.
          subject = Subject(principal.id, principal.username, SubjectRole.Admin, Serialization.read[Seq[String]](principal.allowNodes),
            Serialization.read[Seq[String]](principal.blockNodes), survivalMills = settings.sessionMaxAge)
          _ <- tables.securitySubjects += toSubjectRecord(subject)
          _ <- tables.securitySubjects.filter(_.expireTime < (System.currentTimeMillis() - 172800000)).delete
        } yield subject
      }

      db.run(action.transactionally)
    }
  }

  /** 转换主体记录 */
  private def toSubject(record: SecuritySubjectRecord): Subject = Subject(clientId = record.clientId,
    clientName = record.clientName,
    role = SubjectRole.withName(record.role),
    allowNodes = jackson.Serialization.read[Seq[String]](record.allowNodes),
    blockNodes = jackson.Serialization.read[Seq[String]](record.blockNodes),
    session = jackson.Serialization.read[Map[String, String]](record.session),
    survivalMills = record.survivalMills,
    id = record.id)

  /** 转换主体记录 */
  private def toSubjectRecord(record: Subject): SecuritySubjectRecord = SecuritySubjectRecord(clientId = record.clientId,
    clientName = record.clientName, role = record.role.toString,
    allowNodes = jackson.Serialization.write(record.allowNodes),
    blockNodes = jackson.Serialization.write(record.blockNodes),
    session = jackson.Serialization.write(record.session),
    survivalMills = record.survivalMills,
    expireTime = System.currentTimeMillis() + record.survivalMills,
    id = record.id)

  /** 转换主体PIN记录 */
  def toSubjectPinRecord(record: SubjectPin)(implicit formats: Formats): SecurityPinRecord = SecurityPinRecord(
    pinId = record.pinId,
    owner = record.owner,
    settings = jackson.Serialization.write(record.settings),
    createTime = record.createTime,
    expireTime = record.expireTime)

  /** 转换主体PIN记录 */
  def toSubjectPin(record: SecurityPinRecord)(implicit formats: Formats): SubjectPin = SubjectPin(
    pinId = record.pinId,
    owner = record.owner,
    settings = Try(jackson.Serialization.read[Map[String, String]](record.settings)).getOrElse(Map.empty),
    createTime = record.createTime,
    expireTime = record.expireTime)

}
