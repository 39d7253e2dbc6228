package modules.client

import commons.util.UUIDs

/**
 * 主体模型.
 *
 * @param clientId [[String]] 客户标识
 * @param clientName [[String]] 客户名称
 * @param role [[SubjectRole]] 客户角色
 * @param allowNodes [[Seq]] 允许的节点
 * @param blockNodes [[Seq]] 阻止的节点
 * @param session [[Map]] 会话
 * @param id [[String]] 记录标识
 */
final case class Subject(
    clientId: String,
    clientName: String,
    role: SubjectRole.Type,
    allowNodes: Seq[String],
    blockNodes: Seq[String],
    session: Map[String, String] = Map.empty,
    survivalMills: Long,
    id: String = UUIDs.uuid48())
