package modules.client

/**
 * 主体验证0TP.
 *
 * @param pinId [[String]] PIN
 * @param owner [[String]] 所有人
 * @param createTime [[Long]] 创建时间
 * @param expireTime [[Long]] 过期时间
 */
final case class SubjectPin(
    pinId: String,
    owner: String,
    settings: Map[String, String],
    createTime: Long,
    expireTime: Long)
