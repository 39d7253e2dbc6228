/*
 * Adds and removes PKCS#7-style padding for a 32-byte block size.
 */
package commons.util

object PKCS7Padding {

  val BlockSize = 32

  def pad(input: Array[Byte]): Array[Byte] = {
    // Aligned input still gains a full block, e.g. 32 bytes become 64, while 20 bytes get 12 bytes
    // of value 12.
    val padByte = BlockSize - (input.length % BlockSize)
    input ++ Array.fill(padByte)(padByte.toByte)
  }

  def unpad(input: Array[Byte]): Array[Byte] = {
    val padByte = input.lastOption.getOrElse(0.toByte)
    val length = input.length

    if (padByte <= 0 || padByte > length)
      throw new Exception("The input was shorter than the padding byte indicates")

    if (!(input takeRight padByte).containsSlice(Array.fill(padByte)(padByte)))
      throw new Exception("Padding format is not as being expected")

    input take (length - padByte)
  }
}
