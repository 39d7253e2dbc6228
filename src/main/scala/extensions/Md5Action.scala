package extensions

import commons.hashes.Algo

/** Md5加强行为
 * 对特定字串执行Md5哈希算法计算并返回BaseN格式化后的哈希值摘要
 * @param raw 原文
 * @param iterations 迭代轮数，默认值为1
 * @param salt 盐值子串
 * @param format 输出格式，默认值为Base64格式
 */
final case class Md5Action(raw: String,
                           iterations: Int = 1,
                           salt: Option[String] = None,
                           format: HashFormat.Format = HashFormat.Base64) extends HashAction[String] {

   /** 执行哈希运算
    * 调用Hasher执行哈希运算
    * @param hasher 哈希运算机
    * @return 哈希摘要
    */
   override def run(hasher: Hasher): String = hasher.sum(Algo.md5, raw, iterations, salt, format)
}
