/*
 * Checks timestamp periods from either end, placeholder formatting with a literal $ and backslash,
 * megabyte sizes and probe endpoints.
 */
package commons.util

import commons.util.Timestamps.timestampOps
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import protocol.UpstreamProtocol.{HttpProbe, TcpProbe}

import java.util.Locale

class UtilsTest {

  @Test def periodsTheSameEitherWay(): Unit = {
    // The two instants lie 1 day 1h 1m 10s apart, on two calendar days.
    val List(early, late) = List("20240305100030", "20240306110140").map(Timestamps.parseToMillis(_, "yyyyMMddHHmmss"))
    assertEquals(early.minutePeriodBetween(late), late.minutePeriodBetween(early))
    assertEquals(early.hourPeriodBetween(late), late.hourPeriodBetween(early))
    assertEquals(List("20240305", "20240306"), late.dayPeriodBetween(early).map(_.yyyyMMdd))
    // a split starts at the earlier instant and ends at the later one
    val split = late.splitByDayPeriod(early)
    assertEquals((early, late), (split.head.start, split.last.end))
  }

  @Test def textAndSizes(): Unit = {
    assertEquals("Total $5 \\ each", Strings.format("Total {price} \\ {unit}", Map("price" -> "$5", "unit" -> "each")))
    val locale = Locale.getDefault
    Locale.setDefault(Locale.GERMANY)
    // The default locale is switched to one with a comma decimal separator and restored in
    // finally; 1572864 bytes is 1.5 × 1048576.
    try assertEquals(1.5, FileSizes.toMegaByte(1572864)) finally Locale.setDefault(locale)
    assertEquals(List("10.0.0.1:8080", "10.0.0.1:8080"),
      List(HttpProbe(Some("10.0.0.1"), Some(8080)).endpoint, TcpProbe(Some("10.0.0.1"), Some(8080)).endpoint))
  }
}
