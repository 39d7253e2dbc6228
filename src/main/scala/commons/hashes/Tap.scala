/*
 * Wraps input streams, readers and Sources so that everything read through them is also fed into a
 * MutableDigest, hashing content while it is consumed. The byte-stream and Source taps collect
 * bytes in a 1024-byte buffer that is flushed before any hash read or write. ReaderTap encodes
 * each chunk with its codec and adds it to the digest at once. Mark and reset throw, so data
 * cannot be replayed.
 */
package commons.hashes

import java.io.{InputStream, Reader}

import scala.collection.mutable.ArrayBuffer
import scala.io.{Codec, Source}

trait Tap extends Digest

trait BufferedTap extends Tap {
	protected def digest: MutableDigest
	
	private val buffer = new ArrayBuffer[Byte]
	
	override def name: String = digest.name
	
	/**
	 * Hands a copy of the buffer to the digest, then drops exactly that many bytes. Does nothing
	 * when the buffer is empty.
	 */
	private def flush(): Unit = if (buffer.nonEmpty) {
		val data = buffer.clone().toArray
		digest.add(data, data.length)
		buffer.dropInPlace(data.length)
	}
	
	protected def addByteToDigest(byte: Byte): Byte = {
		buffer += byte
		// A 3000-byte read flushes twice at 1024 and leaves 952 bytes until the hash is requested.
		if (buffer.size >= 1024)
			flush()
		byte
	}
	
	override def hash: Hash = {
		flush()
		digest.hash
	}
	
	override def hash_=(vs: Hash): Boolean = {
		flush()
		digest.hash = vs
	}
	
}

class InputStreamTap(protected override val digest: MutableDigest, private val stream: InputStream) extends InputStream with BufferedTap {
	override def read(): Int = {
		val b = stream.read()
		// End of stream (-1) is returned without touching the digest.
		if (b >= 0) addByteToDigest(b.toByte)
		b
	}
	
	override def available(): Int = stream.available()
	
	override def close(): Unit = stream.close()
	
	override def markSupported(): Boolean = false
	
	override def mark(readlimit: Int): Nothing = throw new UnsupportedOperationException
	
	override def reset(): Nothing = throw new UnsupportedOperationException
}

class ReaderTap(protected val digest: MutableDigest, private val reader: Reader, private val codec: Codec) extends Reader with Tap {
	override def name: String = digest.name
	
	override def hash: Hash = digest.hash
	
	override def hash_=(vs: Hash): Boolean = digest.hash = vs
	
	override def read(cbuf: Array[Char], off: Int, len: Int): Int = {
		val count = reader.read(cbuf, off, len)
		if (count > 0) {
			// Only the characters actually read are encoded: a count of 3 from off 5 covers
			// cbuf(5) to cbuf(7).
			val bytes = new String(cbuf, off, count).getBytes(codec.charSet)
			digest.add(bytes, bytes.length)
		}
		count
	}
	
	override def ready(): Boolean = reader.ready()
	
	override def close(): Unit = reader.close()
	
	override def markSupported(): Boolean = false
	
	override def mark(readlimit: Int): Nothing = throw new UnsupportedOperationException
	
	override def reset(): Nothing = throw new UnsupportedOperationException
	
	def mkString: String = {
		val result = new StringBuilder
		val buffer = new Array[Char](1024)
		var count = read(buffer, 0, 1024)
		
		while (count != -1) {
			result.appendAll(buffer, 0, count)
			count = read(buffer, 0, 1024)
		}
		// The loop stops at -1, and the tap closes the underlying reader.
		close()
		result.toString()
	}
}

class SourceTap(protected override val digest: MutableDigest, private val source: Source, private val codec: Codec) extends Source with BufferedTap {
	override protected val iter: Iterator[Char] = new Iterator[Char] {
		override def hasNext: Boolean = source.hasNext
		
		override def next(): Char = {
			val c = source.next()
			// Each character is encoded on its own, and its bytes go through the shared buffer.
			c.toString.getBytes(codec.charSet) foreach addByteToDigest
			c
		}
	}
}
