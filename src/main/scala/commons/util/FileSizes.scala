/*
 * Turns byte counts into readable sizes with base-1024 units, or into megabytes rounded to two
 * decimals.
 */
package commons.util

import java.text.{DecimalFormat, DecimalFormatSymbols}
import java.util.Locale

object FileSizes {
  val Units = Array[String]("B", "KB", "MB", "GB", "TB", "PB")

  def toString(size: Long): String = {
    if (size < 1024) return size + " B"
    // The unit index is the floor of the base-1024 logarithm, e.g. 1536 bytes gives index 1 and
    // prints 1.5 KB.
    val digitGroups = (Math.log10(size) / Math.log10(1024)).toInt
    val value = new DecimalFormat("#,##0.##").format(size / Math.pow(1024, digitGroups))
    s"$value ${Units(digitGroups)}"
  }

  def toMegaByte(size: Long): Double = {
    if (size <= 0) return 0
    // no grouping separator and a dot for decimals, so the text parses back as a number
    new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(size / Math.pow(1024, 2)).toDouble
  }
}
