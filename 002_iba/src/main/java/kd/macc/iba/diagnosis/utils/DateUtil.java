/*
 * Computes the calendar bounds of months, quarters, half years and years, and tests whether two
 * dates fall in the same one. Public methods convert Date to LocalDate in the system default time
 * zone and work on LocalDate, mostly through the private quarterOf, halfYearOf and yearOf helpers.
 * Methods that return Date[] convert the bounds back to midnight.
 */
package kd.macc.iba.diagnosis.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 期间的日历边界
 * 期间（pa_analysisperiod）的开始、结束日期都是当天零点：结束日期为最后一天的 00:00:00，
 * 返回 Date[] 的方法按同样的方式取值，返回 LocalDate[] 的方法返回 [第一天, 最后一天]。
 */
public class DateUtil {

  private DateUtil() {

  }

  /**
   * 开始日期和结束日期是否在同一年的同一个月
   */
  public static boolean isSameMonth(Date startDate, Date endDate) {
    LocalDate start = toLocalDate(startDate);
    LocalDate end = toLocalDate(endDate);
    return start.getYear() == end.getYear() && start.getMonthValue() == end.getMonthValue();
  }

  /**
   * 开始日期和结束日期是否在同一年的同一个季度
   */
  public static boolean isSameQuarter(Date startDate, Date endDate) {
    LocalDate start = toLocalDate(startDate);
    LocalDate end = toLocalDate(endDate);
    // Compares the first month of each quarter: 2024-05-10 and 2024-06-30 both give 4 and match,
    // while 2024-06-30 and 2024-07-01 give 4 and 7.
    return start.getYear() == end.getYear() && quarterFirstMonth(start) == quarterFirstMonth(end);
  }

  /**
   * 开始日期和结束日期是否都在同一年的上半年（1~6月）
   */
  public static boolean isSameHalfYear1(Date startDate, Date endDate) {
    LocalDate start = toLocalDate(startDate);
    LocalDate end = toLocalDate(endDate);
    // Only months are checked, so a start in March and an end in June of the same year match,
    // while any date after June fails.
    return start.getYear() == end.getYear() && start.getMonthValue() <= 6 && end.getMonthValue() <= 6;
  }

  /**
   * 开始日期和结束日期是否都在同一年的下半年（7~12月）
   */
  public static boolean isSameHalfYear2(Date startDate, Date endDate) {
    LocalDate start = toLocalDate(startDate);
    LocalDate end = toLocalDate(endDate);
    return start.getYear() == end.getYear() && start.getMonthValue() > 6 && end.getMonthValue() > 6;
  }

  /**
   * 日期所在月份的第一天和最后一天
   */
  public static LocalDate[] getMonthStartEndDate(LocalDate date) {
    LocalDate start = date.withDayOfMonth(1);
    // Adding a month to the first day and stepping back one day handles every month length:
    // 2024-02-15 gives 2024-02-01 to 2024-02-29.
    return new LocalDate[]{start, start.plusMonths(1).minusDays(1)};
  }

  public static LocalDate[] getMonthStartEndDate(Date date) {
    return getMonthStartEndDate(toLocalDate(date));
  }

  /**
   * 日期的上一个月的起止日期
   */
  public static Date[] getLastMonthBounds(Date date) {
    return toDates(getMonthStartEndDate(toLocalDate(date).withDayOfMonth(1).minusMonths(1)));
  }

  /**
   * 日期所在月份的上年同月的起止日期
   */
  public static Date[] getPreviousYearSamePeriodDates(Date date) {
    // Goes to the first of the month before subtracting the year, so 2024-02-29 gives 2023-02-01
    // to 2023-02-28.
    return toDates(getMonthStartEndDate(toLocalDate(date).withDayOfMonth(1).minusYears(1)));
  }

  /**
   * 以日期所在月份为最后一个月，往前推 months 个月的起止日期：
   * 开始为往前第 months 个月的第一天，结束为日期所在月份的最后一天（months 为 0 时即当月）
   */
  public static Date[] getPushForwardMonthStartEnd(Date date, int months) {
    // The range covers months plus one months: a date in March 2024 with months 2 gives 2024-01-01
    // to 2024-03-31, both at midnight.
    LocalDate[] month = getMonthStartEndDate(toLocalDate(date));
    return toDates(new LocalDate[]{month[0].minusMonths(months), month[1]});
  }

  /**
   * 日期所在季度的起止日期
   */
  public static LocalDate[] getQuarterStartAndEnd(Date date) {
    return quarterOf(toLocalDate(date));
  }

  /**
   * 日期所在季度的上一个季度的起止日期
   */
  public static LocalDate[] getPreviousQuarterRange(LocalDate date) {
    // Steps back three months from the quarter's first day and takes that quarter, so 2024-02-10
    // gives 2023-10-01 to 2023-12-31.
    return quarterOf(quarterOf(date)[0].minusMonths(3));
  }

  public static LocalDate[] getPreviousQuarterRange(Date date) {
    return getPreviousQuarterRange(toLocalDate(date));
  }

  /**
   * 日期所在季度的上年同季度的起止日期
   */
  public static LocalDate[] getLYSameQuarterStartEnd(LocalDate date) {
    return quarterOf(date.minusYears(1));
  }

  public static LocalDate[] getLYSameQuarterStartEnd(Date date) {
    return getLYSameQuarterStartEnd(toLocalDate(date));
  }

  /**
   * 日期所在半年的起止日期
   */
  public static Date[] getHalfYearBounds(Date date) {
    return toDates(halfYearOf(toLocalDate(date)));
  }

  /**
   * 日期所在半年的上一个半年的起止日期
   */
  public static LocalDate[] getPreviousHalfYearDates(LocalDate date) {
    // Works the same way for halves: 2024-03-15 starts its half on 2024-01-01, and six months back
    // gives 2023-07-01 to 2023-12-31.
    return halfYearOf(halfYearOf(date)[0].minusMonths(6));
  }

  public static LocalDate[] getPreviousHalfYearDates(Date date) {
    return getPreviousHalfYearDates(toLocalDate(date));
  }

  /**
   * 日期所在半年的上年同期半年的起止日期
   */
  public static LocalDate[] getPreviousYearHalfYearDates(Date date) {
    return halfYearOf(toLocalDate(date).minusYears(1));
  }

  /**
   * 日期所在半年内每个月的第一天
   */
  public static List<LocalDate> getHalfYearMonthsStarts(LocalDate date) {
    // Always returns six entries from the half's first month; for example, 2024-08-20 gives the
    // first days of July to December 2024.
    LocalDate start = halfYearOf(date)[0];
    List<LocalDate> months = new ArrayList<>(6);
    for (int i = 0; i < 6; i++) {
      months.add(start.plusMonths(i));
    }
    return months;
  }

  public static List<LocalDate> getHalfYearMonthsStarts(Date date) {
    return getHalfYearMonthsStarts(toLocalDate(date));
  }

  /**
   * 日期所在年度的起止日期
   */
  public static Date[] getYearBounds(Date date) {
    return toDates(yearOf(toLocalDate(date)));
  }

  /**
   * 日期所在年度的上一年度的起止日期
   */
  public static Date[] getLastYearBounds(Date date) {
    return toDates(yearOf(toLocalDate(date).minusYears(1)));
  }

  private static int quarterFirstMonth(LocalDate date) {
    // Integer division maps each month to 1, 4, 7 or 10: month 5 gives (5 - 1) / 3 * 3 + 1 = 4,
    // and month 12 gives 10.
    return (date.getMonthValue() - 1) / 3 * 3 + 1;
  }

  private static LocalDate[] quarterOf(LocalDate date) {
    LocalDate start = LocalDate.of(date.getYear(), quarterFirstMonth(date), 1);
    return new LocalDate[]{start, start.plusMonths(3).minusDays(1)};
  }

  private static LocalDate[] halfYearOf(LocalDate date) {
    LocalDate start = LocalDate.of(date.getYear(), date.getMonthValue() <= 6 ? 1 : 7, 1);
    return new LocalDate[]{start, start.plusMonths(6).minusDays(1)};
  }

  private static LocalDate[] yearOf(LocalDate date) {
    return new LocalDate[]{LocalDate.of(date.getYear(), 1, 1), LocalDate.of(date.getYear(), 12, 31)};
  }

  /**
   * Uses the system default zone, so the calendar day, and every bound built from it, depends on
   * the server's zone setting.
   */
  private static LocalDate toLocalDate(Date date) {
    // getTime 也适用于 java.sql.Date / Timestamp
    return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
  }

  private static Date[] toDates(LocalDate[] range) {
    return new Date[]{toDate(range[0]), toDate(range[1])};
  }

  private static Date toDate(LocalDate date) {
    return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
  }
}
