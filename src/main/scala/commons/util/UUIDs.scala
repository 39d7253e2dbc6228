/*
 * Produces random identifier strings of fixed length from java.util.UUID. They come either as hex
 * text or packed into a 64-character alphabet, and the object exposes the trait's methods without
 * mixing in.
 */
package commons.util

trait UUIDs {

  private val CompressChars: String = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

  def uuid48(): String = uuid32() + Strings.alphanumeric(16)

  def uuid36(): String = java.util.UUID.randomUUID().toString

  def uuid32(): String = uuid36().replaceAll("-", "")

  def uuid22(): String = {
    val uuid = java.util.UUID.randomUUID()
    compressLong(uuid.getMostSignificantBits, enhance = true) + compressLong(uuid.getLeastSignificantBits, enhance = true)
  }

  /**
   * Emits 11 characters per long, the low 6 bits last, with two random high bits when enhance is
   * set. For example, key 0 without enhance yields eleven 'A'.
   */
  private def compressLong(key: Long, enhance: Boolean): String = {
    val prefix = if (enhance) (Math.random() * 4).toLong << 62 else 0
    var result = String.valueOf(CompressChars(key.toInt & 0x3f))
    var k = (key >>> 2 | prefix) >>> 4
    for (_ <- 1 to 10) {
      result = CompressChars(k.toInt & 0x3f) + result
      k >>>= 6
    }
    result
  }
}

object UUIDs extends UUIDs
