/*
 * Maps four security record types (users, captchas, subjects and pins) to Slick tables and creates
 * any of those tables that the database lacks. The companion object holds the plain row case
 * classes and two converters between the user row and SecurityUser. The class binds the table
 * definitions to the injected database and profile, so every column type and query comes from that
 * one profile. The setup method reads the database's table list first and then creates only the
 * tables that are absent, so it can run at every start.
 */
package modules.security

import commons.util.UUIDs
import modules.security.SecurityTables._

import scala.concurrent.{ExecutionContext, Future}

object SecurityTables {

  /**
   * The default arguments are evaluated on each construction, so every new record gets a fresh
   * 32-character id and the current millisecond time for both timestamps.
   */
  final case class SecurityUserRecord(name: String, username: String, password: String,
                                      createTime: Long = System.currentTimeMillis(),
                                      modifyTime: Long = System.currentTimeMillis(),
                                      deleted: Boolean = false, id: String = UUIDs.uuid32)

  /**
   * Copies all seven fields unchanged, deleted flag included, and moves id from the last position
   * to the first.
   */
  def toSecurityUser(record: SecurityUserRecord): SecurityUser = {
    SecurityUser(record.id, record.name, record.username, record.password,
      record.createTime, record.modifyTime, record.deleted)
  }

  /**
   * Passes every field explicitly, so no default fires; converting a record to SecurityUser and
   * back gives an equal record.
   */
  def toSecurityUserRecord(record: SecurityUser): SecurityUserRecord = {
    SecurityUserRecord(record.name, record.username, record.password,
      record.createTime, record.modifyTime, record.deleted, record.id)
  }

  /**
    * 登录验证码表
    *
    * @param captcha    验证码
    * @param owner      验证码所属用户
    * @param nonce      客户端唯一标识
    * @param expireTime 过期时间
    * @param id         主键
    */
  final case class SecurityCaptchaRecord(captcha: String, owner: String, nonce: String,
                                         expireTime: Long, id: String = UUIDs.uuid32)

  /**
    * Subject表
    *
    * @param clientId       客户端ID
    * @param clientName     客户端名称
    * @param role           用户角色
    * @param allowNodes     允许访问的节点（path字符串，JSON数组）
    * @param blockNodes     拒绝访问的节点（path字符串，JSON数组）
    * @param session        Subject的JSON字符串
    * @param survivalMills  存活的毫秒数
    * @param expireTime     过期时间
    * @param id             主键
    * @param createTime     创建时间
    */
  final case class SecuritySubjectRecord(clientId: String, clientName: String, role: String,
                                         allowNodes: String, blockNodes: String,
                                         session: String, survivalMills: Long, expireTime: Long,
                                         id: String = UUIDs.uuid32, createTime: Long = System.currentTimeMillis)

  /**
    * Web API授权表
    *
    * @param pinId 客户端Pin ID
    * @param owner 配置所属用户
    * @param settings 客户端配置信息，JSON字符串
    * @param expireTime 过期时间
    */
  final case class SecurityPinRecord(pinId: String, owner: String, settings: String,
                                     createTime: Long, expireTime: Long)

}

/**
 * Importing profile.api makes Tag, column, index and DBIO come from the injected profile, so the
 * same table definitions work with any JdbcProfile given here.
 */
class SecurityTables(val db: slick.jdbc.JdbcBackend#DatabaseDef,
                     val profile: slick.jdbc.JdbcProfile) {

  import profile.api._

  class SecurityUserRecords(tag: Tag) extends Table[SecurityUserRecord](tag, "security_users") {

    def name = column[String]("name", O.Length(200))

    def username = column[String]("username", O.Length(200))

    def password = column[String]("password", O.Length(200))

    def createTime = column[Long]("create_time")

    def modifyTime = column[Long]("modify_time")

    def deleted = column[Boolean]("deleted", O.Default(false))

    /**
     * A length of 64 leaves room for the 32-character ids that the record defaults produce.
     */
    def id = column[String]("_id", O.Length(64), O.PrimaryKey)

    /**
     * The database rejects a second row with the same username, so duplicate usernames fail on
     * insert rather than being merged.
     */
    def index_1 = index("security_users_idx_1", username, unique = true)

    /**
     * The tuple order must match the case class parameter order exactly, because tupled and
     * unapply convert positionally; reordering either side silently swaps same-typed columns.
     */
    override def * = {
      (name, username, password, createTime, modifyTime, deleted, id) <>
        (SecurityUserRecord.tupled, SecurityUserRecord.unapply)
    }

  }

  val securityUsers = TableQuery(new SecurityUserRecords(_))

  class SecuritySubjectRecords(tag: Tag) extends Table[SecuritySubjectRecord](tag, "security_subjects") {

    def clientId = column[String]("client_id", O.Length(200))

    def clientName = column[String]("client_name", O.Length(200))

    def role = column[String]("role", O.Length(100))

    def allowNodes = column[String]("allow_nodes")

    def blockNodes = column[String]("block_nodes")

    def session = column[String]("session")

    def survivalMills = column[Long]("survival_mills")

    def expireTime = column[Long]("expire_time")

    def createTime = column[Long]("create_time")

    def id = column[String]("_id", O.Length(64), O.PrimaryKey)

    override def * = {
      (clientId, clientName, role, allowNodes, blockNodes, session,
        survivalMills, expireTime, id, createTime) <>
        (SecuritySubjectRecord.tupled, SecuritySubjectRecord.unapply)
    }

  }

  val securitySubjects = TableQuery(new SecuritySubjectRecords(_))

  class SecurityCaptchaRecords(tag: Tag) extends Table[SecurityCaptchaRecord](tag, "security_captchas") {

    def captcha = column[String]("captcha", O.Length(100))

    def owner = column[String]("owner", O.Length(200))

    def nonce = column[String]("nonce", O.Length(48))

    def expireTime = column[Long]("expire_time")

    def id = column[String]("_id", O.Length(64), O.PrimaryKey)

    /**
     * A composite index whose leading column is captcha, so it helps lookups that filter on
     * captcha, alone or together with nonce and owner.
     */
    def index_1 = index("captchas_idx_1", (captcha, nonce, owner))

    override def * = {
      (captcha, owner, nonce, expireTime, id) <>
        (SecurityCaptchaRecord.tupled, SecurityCaptchaRecord.unapply)
    }
  }

  val securityCaptchas = TableQuery(new SecurityCaptchaRecords(_))

  class SecurityPinRecords(tag: Tag) extends Table[SecurityPinRecord](tag, "security_pins") {

    /**
     * The pin id itself is stored in the _id primary key column, so pins have no separate
     * generated key and a duplicate pinId fails on insert.
     */
    def pinId = column[String]("_id", O.Length(64), O.PrimaryKey)

    def owner = column[String]("owner", O.Length(100))

    def settings = column[String]("settings", O.Length(200))

    def createTime = column[Long]("create_time")

    def expireTime = column[Long]("expire_time")

    override def * = {
      (pinId, owner, settings, createTime, expireTime) <>
        (SecurityPinRecord.tupled, SecurityPinRecord.unapply)
    }

    /**
     * Indexes expire_time so that queries by expiry time need not scan the whole table.
     */
    def index_1 = index("security_pins_idx_1", expireTime)

  }

  val securityPins = TableQuery(new SecurityPinRecords(_))

  /**
    * 初始化数据库表结构
    */
  def setup(tableSchema: Option[String] = None, tablePattern: Option[String] = None)
           (implicit ec: ExecutionContext): Future[Unit] = {
    // tableSchema is passed as both the catalog and the schema argument; a missing pattern becomes
    // "%", which matches every table name.
    db.run(slick.jdbc.meta.MTable.getTables(tableSchema, tableSchema,
      tablePattern.orElse(Some("%")), None)
    ).flatMap { tables =>
      // Each check compares exact table-name strings, and a create action is queued only when no
      // listed table has that name.
      var actions = Vector.empty[DBIOAction[Unit, NoStream, Effect.Schema]]

      if (!tables.exists(_.name.name == securityCaptchas.baseTableRow.tableName)) {
        actions = actions :+ securityCaptchas.schema.createIfNotExists
      }
      if (!tables.exists(_.name.name == securitySubjects.baseTableRow.tableName)) {
        actions = actions :+ securitySubjects.schema.createIfNotExists
      }
      if (!tables.exists(_.name.name == securityUsers.baseTableRow.tableName)) {
        actions = actions :+ securityUsers.schema.createIfNotExists
      }
      if (!tables.exists(_.name.name == securityPins.baseTableRow.tableName)) {
        actions = actions :+ securityPins.schema.createIfNotExists
      }

      // If all four tables already exist, nothing more is sent to the database; otherwise DBIO.seq
      // runs the queued creates in order (captchas, subjects, users, pins) and stops at the first
      // failure, which fails the returned Future.
      if (actions.isEmpty) {
        Future.unit
      } else {
        db.run(DBIO.seq(actions: _*))
      }
    }
  }

}
