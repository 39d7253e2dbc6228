/*
 * Wraps epoch-millisecond Long values in Timestamp so they can be formatted, read as calendar
 * fields, snapped to the start or end of a minute, hour, day, week, month or year, compared in
 * whole units, and cut into calendar buckets. Most conversions go through nscala-time's
 * toDateTime, so they use the JVM default time zone. The Timestamps trait holds constants and the
 * implicit conversion. Timestamp imports that conversion, so its own methods can call period and
 * format methods on plain Longs. The xxxPeriodBetween methods build one bucket per unit, and the
 * splitByXxxPeriod methods then clamp the first and last buckets to the given endpoints.
 */
package commons.util

import java.time.ZoneId
import java.util.TimeZone

import org.joda.time._
import org.joda.time.format.{DateTimeFormat, ISODateTimeFormat}

/**
 * Timestamp constants and the implicit conversion to [[Timestamp]].
 */
trait Timestamps {
  /**
   * The constant MinValue.
   */
  val MinValue: Long = -1L

  /**
   * The constant MaxValue.
   */
  val MaxValue: Long = 9999999999999L

  /**
   * The constant offset.
   */
  val offset: Long = TimeZone.getTimeZone(ZoneId.systemDefault()).getRawOffset

  /**
   * Any Long with this in scope gains the Timestamp methods; Timestamp relies on it internally,
   * for example in start.minuteBetween(end).
   */
  implicit def timestampOps(timestamp: Long): Timestamp = new Timestamp(timestamp)

}

/**
 * parse uses a Joda pattern, by default "yyyyMMdd", and yields a DateTime in the default zone.
 * Joda throws IllegalArgumentException when the text does not match the pattern.
 */
object Timestamps extends Timestamps {
  /**
   * parse
   *
   * @param formatter ,example: yyyyMMddHHmmssSSS yyyy-MM-dd HH:mm:ss.SSS yyyy-MM-dd yyyy/MM/dd ...
   */
  def parse(time: String, formatter: String ="yyyyMMdd"):DateTime = DateTime.parse(time, DateTimeFormat.forPattern(formatter))

  /**
   * parse
   *
   * @param formatter ,example: yyyyMMddHHmmssSSS yyyy-MM-dd HH:mm:ss.SSS yyyy-MM-dd yyyy/MM/dd ...
   */
  def parseToMillis(time: String, formatter: String ="yyyyMMdd"):Long = parse(time, formatter).getMillis

}

object Timestamp {

  import com.github.nscala_time.time.Imports._

  def apply(timestamp: Long): Timestamp = new Timestamp(timestamp)

  /**
   * Filled by dimension; month runs 1 to 12.
   */
  final case class Dimension(second: Int, minute: Int, hour: Int, day: Int, month: Int, year: Int)

  /**
   * Each field is a prefix of one 14-digit string, so all six come from the same instant.
   */
  final case class Format(yyyyMMddHHmmss: String, yyyyMMddHHmm: String, yyyyMMddHH: String, yyyyMMdd: String, yyyyMM: String, yyyy: String)

  /**
   * start and end are epoch millis. The fields slice the 12-character label at fixed positions, so
   * "202403051427" gives year "2024" and minute "27"; a shorter label makes substring throw.
   */
  final case class MinutePeriod(yyyyMMddHHmm: String, start: Long, end: Long) {
    /**
     * start and end are rendered through toDateTime, so they print as ISO text with the zone
     * offset.
     */
    override def toString: String = s"$yyyyMMddHHmm:[${start.toDateTime}, ${end.toDateTime}]"

    val year: String = yyyyMMddHHmm.substring(0, 4)
    val month: String = yyyyMMddHHmm.substring(4, 6)
    val day: String = yyyyMMddHHmm.substring(6, 8)
    val hour: String = yyyyMMddHHmm.substring(8, 10)
    val minute: String = yyyyMMddHHmm.substring(10)
  }

  final case class HourPeriod(yyyyMMddHH: String, start: Long, end: Long) {
    override def toString: String = s"$yyyyMMddHH:[${start.toDateTime}, ${end.toDateTime}]"

    val year: String = yyyyMMddHH.substring(0, 4)
    val month: String = yyyyMMddHH.substring(4, 6)
    val day: String = yyyyMMddHH.substring(6, 8)
    val hour: String = yyyyMMddHH.substring(8)
  }

  final case class DayPeriod(yyyyMMdd: String, start: Long, end: Long) {
    override def toString: String = s"$yyyyMMdd:[${start.toDateTime}, ${end.toDateTime}]"

    val year: String = yyyyMMdd.substring(0, 4)
    val month: String = yyyyMMdd.substring(4, 6)
    val day: String = yyyyMMdd.substring(6)
  }

  /**
   * The label is only the ISO week number, such as "10", with no year, so the same week number in
   * different years gives equal labels.
   */
  final case class WeekPeriod(weekOfYear: String, start: Long, end: Long) {
    override def toString: String = s"$weekOfYear:[${start.toDateTime}, ${end.toDateTime}]"
  }

  final case class MonthPeriod(yyyyMM: String, start: Long, end: Long) {
    override def toString: String = s"$yyyyMM:[${start.toDateTime}, ${end.toDateTime}]"

    val year: String = yyyyMM.substring(0, 4)
    val month: String = yyyyMM.substring(4)
  }

  final case class YearPeriod(yyyy: String, start: Long, end: Long) {
    override def toString: String = s"$yyyy:[${start.toDateTime}, ${end.toDateTime}]"

    /**
     * The whole label is the year.
     */
    val year: String = yyyy
  }

}

/**
 * timestamp is epoch millis.
 */
class Timestamp(timestamp: Long) {

  import com.github.nscala_time.time.Imports._
  import Timestamps._

  def dateTime = new DateTime(timestamp)

  /**
   * getRawOffset leaves out daylight saving. With a +08:00 zone this subtracts 28800000.
   */
  def UTC = timestamp - Timestamps.offset

  def format(format: String) = timestamp.toDateTime.toString(format)

  /**
   * Formats once and slices the result, so every field agrees even though time moves on between
   * calls.
   */
  def formats = {
    val d = timestamp.toDateTime.toString("yyyyMMddHHmmss")
    Timestamp.Format(d, d.substring(0, 12), d.substring(0, 10), d.substring(0, 8), d.substring(0, 6), d.substring(0, 4))
  }

  def hourOfDay = timestamp.toDateTime.hourOfDay.get

  /**
   * Joda numbering: 1 is Monday and 7 is Sunday.
   */
  def dayOfWeek = timestamp.toDateTime.dayOfWeek.get

  def dayOfMonth = timestamp.toDateTime.dayOfMonth.get

  def dayOfYear = timestamp.toDateTime.dayOfYear.get

  /**
   * ISO week-of-weekyear, so early January days can fall in week 52 or 53.
   */
  def weekOfYear = timestamp.toDateTime.weekOfWeekyear.get

  def monthOfYear = timestamp.toDateTime.monthOfYear.get

  def year = timestamp.toDateTime.year.get

  def dimension = {
    val d = timestamp.toDateTime
    Timestamp.Dimension(d.secondOfMinute.get, d.minuteOfHour.get, d.hourOfDay.get, d.dayOfMonth.get, d.month.get, d.year.get)

  }

  def minutePeriod = Timestamp.MinutePeriod(yyyyMMddHHmm, beginOfMinute, endOfMinute)

  def hourPeriod = Timestamp.HourPeriod(yyyyMMddHH, beginOfHour, endOfHour)

  def dayPeriod = Timestamp.DayPeriod(yyyyMMdd, beginOfDay, endOfDay)

  def weekPeriod = Timestamp.WeekPeriod(weekOfYear.toString, beginOfWeek, endOfWeek)

  def monthPeriod = Timestamp.MonthPeriod(yyyyMM, beginOfMonth, endOfMonth)

  def yearPeriod = Timestamp.YearPeriod(yyyy, beginOfYear, endOfYear)

  /**
   * The arguments are ordered so the count is never negative. Partial minutes are dropped:
   * 10:00:30 to 10:02:10 gives 1.
   */
  def minuteBetween(endTimestamp: Long) = {
    val start = math.min(timestamp, endTimestamp)
    val end = math.max(timestamp, endTimestamp)
    Minutes.minutesBetween(start.toDateTime, end.toDateTime).getMinutes
  }

  def hourBetween(endTimestamp: Long) = {
    val start = math.min(timestamp, endTimestamp)
    val end = math.max(timestamp, endTimestamp)
    Hours.hoursBetween(start.toDateTime, end.toDateTime).getHours
  }

  def dayBetween(endTimestamp: Long) = {
    val start = math.min(timestamp, endTimestamp)
    val end = math.max(timestamp, endTimestamp)
    Days.daysBetween(start.toDateTime, end.toDateTime).getDays
  }

  def weekBetween(endTimestamp: Long) = {
    val start = math.min(timestamp, endTimestamp)
    val end = math.max(timestamp, endTimestamp)
    Weeks.weeksBetween(start.toDateTime, end.toDateTime).getWeeks
  }

  def monthBetween(endTimestamp: Long) = {
    val start = math.min(timestamp, endTimestamp)
    val end = math.max(timestamp, endTimestamp)
    Months.monthsBetween(start.toDateTime, end.toDateTime).getMonths
  }

  def yearBetween(endTimestamp: Long) = {
    val start = math.min(timestamp, endTimestamp)
    val end = math.max(timestamp, endTimestamp)
    Years.yearsBetween(start.toDateTime, end.toDateTime).getYears
  }

  /**
   * Steps from the earlier instant one minute at a time. Take 10:00:30 to 10:02:10: the
   * whole-minute count is 1, and beginOfMinute of the earlier instant plus 1 minute is 10:01, not
   * 10:02, so the count becomes 2. Range(0, 3) then gives 10:00:30, 10:01:30 and 10:02:30, which
   * map to buckets 10:00, 10:01 and 10:02.
   */
  def minutePeriodBetween(endTimestamp: Long): Seq[Timestamp.MinutePeriod] = {
    val start = math.min(timestamp, endTimestamp)
    val end = math.max(timestamp, endTimestamp)
    val period = start.minuteBetween(end)
    // count one more period when the end falls into a later bucket than the whole periods reach
    val _period = if ((start.beginOfMinute + period.minute.millis).yyyyMMddHHmm != end.yyyyMMddHHmm) period + 1 else period

    Range(0, _period + 1)
      .map { it => (start.toDateTime + it.minute).toDate.getTime }
      .map(_.minutePeriod)
  }

  /**
   * The range always yields at least one bucket. A single bucket takes both given endpoints, the
   * earlier as its start. Otherwise only the first bucket's start and the last bucket's end are
   * replaced (by the earlier and the later endpoint), and the inner
   * buckets stay whole.
   */
  def splitByMinutePeriod(endTimestamp: Long): Seq[Timestamp.MinutePeriod] = {
    val result = minutePeriodBetween(endTimestamp)
    if (result.nonEmpty)
      if (result.size == 1) {
        result.head.copy(start = math.min(timestamp, endTimestamp), end = math.max(timestamp, endTimestamp)) :: Nil
      } else {
        val head = result.head
        val last = result.last
        head.copy(start = math.min(timestamp, endTimestamp)) +: result.filter(it => it != head && it != last) :+
          last.copy(end = math.max(timestamp, endTimestamp))
      }

    else result
  }

  /**
   * Same stepping as minutePeriodBetween, but by hours and compared on yyyyMMddHH labels.
   */
  def hourPeriodBetween(endTimestamp: Long): Seq[Timestamp.HourPeriod] = {
    val start = math.min(timestamp, endTimestamp)
    val end = math.max(timestamp, endTimestamp)
    val period = start.hourBetween(end)
    val _period = if ((start.beginOfHour + period.hour.millis).yyyyMMddHH != end.yyyyMMddHH) period + 1 else period

    Range(0, _period + 1)
      .map { it => (start.toDateTime + it.hour).toDate.getTime }
      .map(_.hourPeriod)
  }

  def splitByHourPeriod(endTimestamp: Long): Seq[Timestamp.HourPeriod] = {
    val result = hourPeriodBetween(endTimestamp)
    if (result.nonEmpty)
      if (result.size == 1) {
        result.head.copy(start = math.min(timestamp, endTimestamp), end = math.max(timestamp, endTimestamp)) :: Nil
      } else {
        val head = result.head
        val last = result.last
        head.copy(start = math.min(timestamp, endTimestamp)) +: result.filter(it => it != head && it != last) :+
          last.copy(end = math.max(timestamp, endTimestamp))
      }
    else result
  }

  /**
   * Adds days through DateTime, so the step is a calendar day rather than a fixed number of
   * millis.
   */
  def dayPeriodBetween(endTimestamp: Long): Seq[Timestamp.DayPeriod] = {
    val start = math.min(timestamp, endTimestamp)
    val end = math.max(timestamp, endTimestamp)
    val period = start.dayBetween(end)
    val _period = if ((start.beginOfDay.toDateTime + period.day).toDate.getTime.yyyyMMdd != end.yyyyMMdd) period + 1 else period

    Range(0, _period + 1)
      .map { it => (start.toDateTime + it.day).toDate.getTime }
      .map(_.dayPeriod)
  }

  def splitByDayPeriod(endTimestamp: Long): Seq[Timestamp.DayPeriod] = {
    val result = dayPeriodBetween(endTimestamp)
    if (result.nonEmpty)
      if (result.size == 1) {
        result.head.copy(start = math.min(timestamp, endTimestamp), end = math.max(timestamp, endTimestamp)) :: Nil
      } else {
        val head = result.head
        val last = result.last
        head.copy(start = math.min(timestamp, endTimestamp)) +: result.filter(it => it != head && it != last) :+
          last.copy(end = math.max(timestamp, endTimestamp))
      }
    else result
  }

  /**
   * Decides the extra bucket by comparing week numbers; the check starts from the earlier
   * instant's beginOfDay.
   */
  def weekPeriodBetween(endTimestamp: Long): Seq[Timestamp.WeekPeriod] = {
    val start = math.min(timestamp, endTimestamp)
    val end = math.max(timestamp, endTimestamp)
    val period = start.weekBetween(end)
    val _period = if ((start.beginOfDay.toDateTime + period.week).toDate.getTime.weekPeriod.weekOfYear != end.weekPeriod.weekOfYear) period + 1 else period

    Range(0, _period + 1)
      .map { it => (start.toDateTime + it.week).toDate.getTime }
      .map(_.weekPeriod)
  }

  def splitByWeekPeriod(endTimestamp: Long): Seq[Timestamp.WeekPeriod] = {
    val result = weekPeriodBetween(endTimestamp)
    if (result.nonEmpty)
      if (result.size == 1) {
        result.head.copy(start = math.min(timestamp, endTimestamp), end = math.max(timestamp, endTimestamp)) :: Nil
      } else {
        val head = result.head
        val last = result.last
        head.copy(start = math.min(timestamp, endTimestamp)) +: result.filter(it => it != head && it != last) :+
          last.copy(end = math.max(timestamp, endTimestamp))
      }
    else result
  }

  /**
   * Joda month addition clamps to the month's length, so stepping from Jan 31 lands on the end of
   * February.
   */
  def monthPeriodBetween(endTimestamp: Long): Seq[Timestamp.MonthPeriod] = {
    val start = math.min(timestamp, endTimestamp)
    val end = math.max(timestamp, endTimestamp)
    val period = start.monthBetween(end)
    val _period = if ((start.beginOfDay.toDateTime + period.month).toDate.getTime.yyyyMM != end.yyyyMM) period + 1 else period

    Range(0, _period + 1)
      .map { it => (start.toDateTime + it.month).toDate.getTime }
      .map(_.monthPeriod)
  }

  def splitByMonthPeriod(endTimestamp: Long): Seq[Timestamp.MonthPeriod] = {
    val result = monthPeriodBetween(endTimestamp)
    if (result.nonEmpty)
      if (result.size == 1) {
        result.head.copy(start = math.min(timestamp, endTimestamp), end = math.max(timestamp, endTimestamp)) :: Nil
      } else {
        val head = result.head
        val last = result.last
        head.copy(start = math.min(timestamp, endTimestamp)) +: result.filter(it => it != head && it != last) :+
          last.copy(end = math.max(timestamp, endTimestamp))
      }
    else result
  }

  /**
   * Same stepping by years, with the extra bucket decided on yyyy labels.
   */
  def yearPeriodBetween(endTimestamp: Long): Seq[Timestamp.YearPeriod] = {
    val start = math.min(timestamp, endTimestamp)
    val end = math.max(timestamp, endTimestamp)
    val period = start.yearBetween(end)
    val _period = if ((start.beginOfDay.toDateTime + period.year).toDate.getTime.yyyy != end.yyyy) period + 1 else period

    Range(0, _period + 1)
      .map { it => (start.toDateTime + it.year).toDate.getTime }
      .map(_.yearPeriod)
  }

  def splitByYearPeriod(endTimestamp: Long): Seq[Timestamp.YearPeriod] = {
    val result = yearPeriodBetween(endTimestamp)
    if (result.nonEmpty)
      if (result.size == 1) {
        result.head.copy(start = math.min(timestamp, endTimestamp), end = math.max(timestamp, endTimestamp)) :: Nil
      } else {
        val head = result.head
        val last = result.last
        head.copy(start = math.min(timestamp, endTimestamp)) +: result.filter(it => it != head && it != last) :+
          last.copy(end = math.max(timestamp, endTimestamp))
      }
    else result
  }

  /**
   * Default-zone text with no separators, such as "20240305142709123".
   */
  def yyyyMMddHHmmssSSS = timestamp.toDateTime.toString("yyyyMMddHHmmssSSS")

  /**
   * ISO shape, such as "2024-03-05T14:27:09.123"; the shorter UTC variants below drop trailing
   * fields.
   */
  def UTCyyyyMMddHHmmssSSS = ISODateTimeFormat.dateHourMinuteSecondMillis().print(timestamp)

  def yyyyMMddHHmmss = timestamp.toDateTime.toString("yyyyMMddHHmmss")

  def UTCyyyyMMddHHmmss = ISODateTimeFormat.dateHourMinuteSecond().print(timestamp)

  def yyyyMMddHHmm = timestamp.toDateTime.toString("yyyyMMddHHmm")

  def UTCyyyyMMddHHmm = ISODateTimeFormat.dateHourMinute().print(timestamp)

  def yyyyMMddHH = timestamp.toDateTime.toString("yyyyMMddHH")

  def UTCyyyyMMddHH = ISODateTimeFormat.dateHour().print(timestamp)

  def yyyyMMdd = timestamp.toDateTime.toString("yyyyMMdd")

  def UTCyyyyMMdd = ISODateTimeFormat.date().print(timestamp)

  def yyyyMM = timestamp.toDateTime.toString("yyyyMM")

  def UTCyyyyMM = ISODateTimeFormat.yearMonth().print(timestamp)

  def yyyy = timestamp.toDateTime.toString("yyyy")

  def UTCyyyy = ISODateTimeFormat.year().print(timestamp)

  /**
   * Keeps the minute and clears seconds and millis; endOfMinute sets them to 59.999, so both
   * bounds are inclusive.
   */
  def beginOfMinute = timestamp.toDateTime.second(0).millis(0).toDate.getTime

  def endOfMinute = timestamp.toDateTime.second(59).millis(999).toDate.getTime

  def beginOfHour = timestamp.toDateTime.minute(0).second(0).millis(0).toDate.getTime

  def endOfHour = timestamp.toDateTime.minute(59).second(59).millis(999).toDate.getTime

  /**
   * Midnight in the default zone; endOfDay is 23:59:59.999 of the same date.
   */
  def beginOfDay = timestamp.toDateTime.hour(0).minute(0).second(0).millis(0).toDate.getTime

  def endOfDay = timestamp.toDateTime.hour(23).minute(59).second(59).millis(999).toDate.getTime

  /**
   * Weeks start on Monday. A Thursday (4) goes back 3 days to Monday 00:00, and a Monday is only
   * cleared to midnight.
   */
  def beginOfWeek = {
    val dateTime = timestamp.toDateTime
    val dayOfWeek = dateTime.dayOfWeek().get()

    (if (dayOfWeek <= 1) dateTime.hour(0).minute(0).second(0).millis(0)
    else (dateTime.hour(0).minute(0).second(0).millis(0) - (dayOfWeek - 1).days)).toDate.getTime
  }

  /**
   * Moves forward to Sunday (7) at 23:59:59.999; a Sunday moves 0 days.
   */
  def endOfWeek = {
    val dateTime = timestamp.toDateTime
    val dayOfWeek = dateTime.dayOfWeek().get()
    (dateTime.hour(23).minute(59).second(59).millis(999) + (7 - dayOfWeek).days).toDate.getTime
  }

  def beginOfMonth = timestamp.toDateTime.day(1).hour(0).minute(0).second(0).millis(0).toDate.getTime

  /**
   * Adds a month, then goes back that date's day-of-month to land on this month's last day. March
   * 15 becomes April 15, minus 15 days gives March 31. Jan 31, 2024 becomes Feb 29, minus 29 days
   * gives Jan 31.
   */
  def endOfMonth = {
    val d = timestamp.toDateTime.hour(23).minute(59).second(59).millis(999) + 1.months
    (d - d.dayOfMonth().get.days).toDate.getTime
  }

  /**
   * Jan 1 at 00:00 of the same year.
   */
  def beginOfYear = timestamp.toDateTime.month(1).day(1).hour(0).minute(0).second(0).millis(0).toDate.getTime

  /**
   * Dec 31 at 23:59:59.999 of the same year.
   */
  def endOfYear = timestamp.toDateTime.month(12).day(31).hour(23).minute(59).second(59).millis(999).toDate.getTime

}
