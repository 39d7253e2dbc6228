package extensions

import commons.hashes.Algo

/** Md5验证行为
 * 基于Md5算法验证原文哈希摘要的一致性
 * @param strengthened 强化值
 * @param raw 原文
 * @param iterations 迭代轮数
 * @param salt 盐子串
 * @param format 输出格式，默认值为Base64格式
 */
final case class Md5VerifyAction(strengthened: String,
                                 raw: String,
                                 iterations: Int = 1,
                                 salt: Option[String] = None,
                                 format: HashFormat.Format = HashFormat.Base64) extends HashAction[Boolean] {

   /** 执行验证运算
    * 验证原文经过哈希计算后是否等同于强化值
    * @param hasher 哈希运算机
    * @return 是否一致，true表示哈希摘要相一致、false表示哈希摘要不一致
    */
   override def run(hasher: Hasher): Boolean = hasher.verify(Algo.md5, strengthened, raw, iterations, salt, format)
}
