/*
 * The bytes of a digest with their lower-case hex form; Hash(hex) parses two hex digits per byte.
 */
package commons.hashes

class Hash(b: Array[Byte]) {
  def bytes(): Array[Byte] = b

  def hex(): String = b.map("%02x".format(_)).mkString
}

object Hash {
  def apply(hex: String): Hash = new Hash(hex.grouped(2).map(Integer.parseInt(_, 16).toByte).toArray)

  def hashToString(hash: Hash): String = hash.hex()
}
