/*
 * A Digest names its algorithm and yields the Hash of what it has seen; assigning a Hash compares
 * it with the current one. MutableDigest is fed bytes through add and reads the algorithm's result
 * when hash is asked, so asking twice without new bytes may not give the same result.
 */
package commons.hashes

trait Digest {
  def name: String

  def hash: Hash

  def hash_=(vs: Hash): Boolean = hash.hex() == vs.hex()
}

class MutableDigest(val name: String, update: (Array[Byte], Int) => Unit, result: () => Array[Byte]) extends Digest {
  def add(bytes: Array[Byte], len: Int): Unit = update(bytes, len)

  def hash: Hash = new Hash(result())
}
