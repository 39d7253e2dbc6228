package extensions

/** 哈希输出格式
 *  定义哈希值的BaseN转换输出格式：
 *    Hex
 *    Base64
 *    Base64Url
 */
object HashFormat extends Enumeration {
    type Format = Value
    val Hex: Format = Value
    val Base64: Format = Value
    val Base64Url: Format = Value
}
