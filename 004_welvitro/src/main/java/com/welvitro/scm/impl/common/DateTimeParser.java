package com.welvitro.scm.impl.common;

import com.welvitro.util.NumberUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Finds the time in the string and parses it, then parses the text before it as a date and copies
 * that date's year, month and day onto the parsed time. Formats follow the default locale, with
 * special cases for some locales.
 */
public class DateTimeParser
{
  private static final Log LOG = LogFactory.getLog(DateTimeParser.class);

  /**
   * The greedy leading group makes the last "h:mm" in the string the time. The hour must follow a
   * character that is neither a digit nor ':', so a string that starts with the time does not
   * match. Group 6 accepts any single character before the fraction digits.
   */
  private static final Pattern PATTERN_TIME_PICKER = Pattern.compile("(.*)([^:\\d])(\\d\\d?):(\\d\\d)(:\\d\\d)?(.\\d+)?(.*)");
  /**
   * The designator must be followed by the end of the string or by whitespace. So an empty
   * trailer, or a bare " +0100", does not match.
   */
  private static final Pattern PATTERN_AMPM_TIMEZONE_PICKER = Pattern.compile("(\\s?)((\\D)\\.?)((\\D)\\.?)?(\\z|(\\s.*))");

  private static final Pattern PATTERN_COMMA_SEPARATED_DATE =
    Pattern.compile(".*\\d+\\s\\w+(, )\\d{4}+.*"); // e.g. "5 Jan, 2012"

  /**
   * Built lazily per instance using the default locale at first use. Later locale changes reach
   * the locale branches but not these cached lists.
   */
  private List<DateFormat> candidateDateFormats;
  private List<DateFormat> candidateTimeFormats;

  public Date parse(String dateTimeStr)
  {
    if (StringUtils.isEmpty(dateTimeStr))
      return null;

    // split the string into the date part before the time and the time part;
    // the time is parsed first and the parsed date is applied to it afterwards
    Matcher timeMatcher = PATTERN_TIME_PICKER.matcher(dateTimeStr);
    if (!timeMatcher.matches())
    {
      LOG.debug("Unable to parse string:'" + dateTimeStr + "'");
      return null;
    }

    Calendar time = null;

    // Example: for "Jan 5, 2012 3:45:10 PM", timeStr is "3:45:10", the date part is "Jan 5, 2012"
    // and the trailer is " PM".
    String timeStr = dateTimeStr.substring(timeMatcher.start(3), timeMatcher.start(7));
    // am/pm designators such as "11:36:44p.m." need to be normalized

    String dateStr = dateTimeStr.substring(0, timeMatcher.start(3)).trim();
    String ampm = null;
    // In en_IN the designator can end the date part instead of following the time. It keeps its
    // leading space, so timeStr becomes e.g. "3:45:10 PM".
    if (DateTimeParser.isLocaleIndia() && (dateStr.endsWith(" AM") || dateStr.endsWith(" PM")))
    {
      ampm = dateStr.substring(dateStr.length() - 3);
      dateStr = dateStr.substring(0, dateStr.length() - 3);
    }
    else
      ampm = normalizeAmPm(dateTimeStr.substring(timeMatcher.start(7)));

    // ampm is null when the trailer is empty or unsupported. The time is then parsed without a
    // designator.
    if (ampm != null)
    {
      timeStr = timeStr + ampm;

      // for locale "en_NZ" (New Zealand) the time is parsed with a fixed pattern
      if (isLocaleNewZealand())
      {
        // This pattern requires seconds. A time without them fails here and falls through to
        // parseTime.
        DateFormat df = new SimpleDateFormat("h:mm:ss a");
        try
        {
          df.parse(timeStr);
          time = df.getCalendar();
        }
        catch (ParseException e)
        {
          logDateFormatException(timeStr, df);
        }    
      }
    }

    if (time == null)
    {
      time = parseTime(timeStr);
      if (null == time)
        return null;
    }

    // Example: "Jan 5, 2012," becomes "Jan 5, 2012".
    dateStr = StringUtils.stripEnd(dateStr, ",");

    Date date = parseDate(dateStr);
    if (date == null)
    {
      // Test >> "5 Jan, 2012"
      // Expected >> "5 Jan 2012"
      Matcher m = PATTERN_COMMA_SEPARATED_DATE.matcher(dateStr);

      if (m.matches())
      {
        // Only the comma is removed and the following space is kept, so exactly one space remains.
        int commaIndex = m.start(1);
        dateStr = dateStr.substring(0, commaIndex) + dateStr.substring(commaIndex + 1);
        date = parseDate(dateStr);
      }
    }

    if (date == null)
      return null;

    // Hour, minute and second stay from the time calendar. The deprecated Date getters report
    // year, month and day in the default time zone.
    time.set(Calendar.YEAR, date.getYear() + 1900);
    time.set(Calendar.MONTH, date.getMonth());
    time.set(Calendar.DATE, date.getDate());

    // Covers formats that ignore the trailing designator. Example: "3:45:10 PM" read by "HH:mm:ss"
    // gives hour 3, which becomes 15. "12:xx PM" stays 12, and lowercase "pm" is not matched.
    if (timeStr.endsWith("PM") && time.get(Calendar.HOUR_OF_DAY) < 12)
      time.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY) + 12);

    return time.getTime();
  }


  /**
   * Returns the format's own Calendar, which that format's next parse overwrites. parse() only
   * runs date formats afterwards, which are separate instances, so the values survive.
   */
  protected Calendar parseTime(String timeStr)
  {
    // The most detailed styles come first. DateFormat.parse(String) ignores trailing text, so
    // "HH:mm" placed earlier would accept "13:45:10" and drop the seconds.
    for (DateFormat instance : getCandidateTimeFormats())
      try
      {
        instance.parse(timeStr);
        return instance.getCalendar();
      }
      catch (ParseException e)
      {
        logDateFormatException(timeStr, instance);
      }

    LOG.debug("Unable to parse time: '" + timeStr + "'");
    return null;
  }

  /**
   * Tries a locale-specific parser first, then the candidate formats, then the deprecated
   * Date(String), then a digits-only normalization. Returns null if all of them fail.
   */
  protected Date parseDate(String dateStr)
  {
    if (isLocaleRussian())
    {
      // for Russian locale, look for the month name in the genitive case
      Date date = parseRussianDate(dateStr);
      if (date != null)
        return date;
    }
    else if (Locale.TAIWAN.equals(Locale.getDefault()))
    {
      // for Taiwan only, implement support for non-standard formatting
      Date date = parseTaiwanese(dateStr);
      if (date != null)
        return date;
    }
    else if (Locale.CANADA.equals(Locale.getDefault()))
    {
      try
      {
        return new Date(dateStr);
      }
      catch (IllegalArgumentException e)
      {
        // the deprecated Date constructor throws IAE on ill-formatted dates; try the other formats
      }
    }
    else if (isLocaleIsrael() || containsHebrewMonth(dateStr))
    {
      // for Hebrew locale, implement support for months, following week day word
      LOG.debug("Attempting to parse Hebrew date:: " + dateStr);
      Date date = parseHebrewDate(dateStr);
      if (date != null)
        return date;
    }

    // The first format that accepts a prefix of the string wins, because parse(String) ignores the
    // unparsed rest.
    for (DateFormat instance : getCandidateDateFormats())
      try
      {
        return instance.parse(dateStr);
      }
      catch (ParseException e)
      {
        logDateFormatException(dateStr, instance);
      }

    try
    {
      return new Date(dateStr);
    }
    catch (IllegalArgumentException e)
    {
      // fall back to normalizing dates containing double-byte characters
    }

    // The three numbers keep their original order and are read with the locale's SHORT pattern.
    String normalizedStr = normalizeEncodedDateString(dateStr);
    if (normalizedStr != null)
    {
      DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
      try
      {
        return df.parse(normalizedStr);
      }
      catch (ParseException e)
      {
        logDateFormatException(normalizedStr, df);
      }
    }

    return null;
  }

  protected List<DateFormat> getCandidateDateFormats()
  {
    if (candidateDateFormats == null)
    {
      candidateDateFormats = Arrays.asList(
              DateFormat.getDateInstance(DateFormat.SHORT),
              DateFormat.getDateInstance(DateFormat.MEDIUM),
              DateFormat.getDateInstance(DateFormat.LONG),
              DateFormat.getDateInstance(DateFormat.FULL),
              new SimpleDateFormat("yyyy-MM-dd"));
    }

    return candidateDateFormats;
  }

  protected List<DateFormat> getCandidateTimeFormats()
  {
    if (candidateTimeFormats == null)
    {
      candidateTimeFormats = Arrays.asList(
              DateFormat.getTimeInstance(DateFormat.FULL),
              DateFormat.getTimeInstance(DateFormat.LONG),
              DateFormat.getTimeInstance(DateFormat.MEDIUM),
              DateFormat.getTimeInstance(DateFormat.SHORT),
              new SimpleDateFormat("HH:mm:ss"),
              new SimpleDateFormat("HH:mm"));
    }

    return candidateTimeFormats;
  }

  private static boolean isLocaleRussian()
  {
    return isLocale(Locale.getDefault(), "ru", "RU");
  }

  private static boolean isLocaleNewZealand()
  {
    return isLocale(Locale.getDefault(), "en", "NZ");
  }

  /**
   * Both language and country must match exactly. The variant is ignored.
   */
  private static boolean isLocale(Locale locale, String language, String country)
  {
    return StringUtils.equals(language, locale.getLanguage()) &&
           StringUtils.equals(country, locale.getCountry());
  }

  private static boolean isLocaleIndia()
  {
    return isLocale(Locale.getDefault(), "en", "IN");
  }
  
  /**
   * The array index is the zero-based month number expected by Date.
   */
  private static final String[] FORMATTED_HEBREW_MONTHS = {
    "ינואר", "פברואר", "מרץ", "אפריל", "מאי", "יוני", 
    "יולי", "אוגוסט", "ספטמבר", "אוקטובר", "נובמבר", "דצמבר"
  };

  private boolean containsHebrewMonth(String date)
  {
    for(String month : FORMATTED_HEBREW_MONTHS)
    {
      if(date.contains(month))
        return true;
    }
    return false;
  }

  /**
   * The groups are leading text, day, month and a 4-digit year. A date with nothing before the day
   * does not match.
   */
  public static final Pattern PATTERN_ISRAEL_LOCALE_MATCHER =
          Pattern.compile("(.+) (\\d+) (.+) (\\d{4})");

  /* Parses a date into a date object for Hebrew
   * @param dateStr
   * @return a date object
   */
  private static Date parseHebrewDate(String dateStr)
  {
    // matcher carves up the given date into 4 groups: week day, day, month, year
    Matcher matcher = PATTERN_ISRAEL_LOCALE_MATCHER.matcher(dateStr);
    if (!matcher.matches())
      return null;
    
    // pass the 3rd group: month
    int month = getHebrewMonth(matcher.group(3));
    if (month >= 0)
    {
      int year = NumberUtils.parseInteger(matcher.group(4), -1);
      int day = NumberUtils.parseInteger(matcher.group(2), -1);
      if (day >= 0 && year >= 0)
        return new Date(year - 1900, month, day);
    }
    
    LOG.debug("Unable to parse day and year in: " + dateStr);

    return null;
  }
  
  /**
   * The first name found anywhere in the string wins. Returns -1 when none is found.
   */
  private static int getHebrewMonth(String dateStr)
  {
    int month = 0;
    for (String monthName : FORMATTED_HEBREW_MONTHS)
    {
      if (StringUtils.contains(dateStr, monthName))
        return month;

      month++;
    }

    LOG.debug("Unrecognized Hebrew month in: " + dateStr);

    return -1;
  }

  private static boolean isLocaleIsrael()
  {
    /*
    *  Hebrew may be reported with either language code "he" or "iw"
    */
    return isLocale(Locale.getDefault(), "he", "IL") || isLocale(Locale.getDefault(), "iw", "IL");
  }

  /**
   * Normalizes the trailer of a time string so that it can be later parsed with standard DateFormat.
   * @param trailer     one-char or two-char (optionally dotted) am/pm portion of string, optionally
   *                    preceded by a space and followed by a time zone expression preceded by space (' ')
   * @return            the leading space (if any), the am/pm designator without dots (a one-char
   *                    a/p designator is expanded to am/pm keeping its case) and the remaining
   *                    time zone part unchanged; <code>null</code> if the trailer is not supported.
   */
  public static String normalizeAmPm(String trailer)
  {
    // A one-letter designator is expanded: " p.m. EST" gives " pm EST", and "P" gives "PM".
    Matcher ampmMatcher = PATTERN_AMPM_TIMEZONE_PICKER.matcher(trailer);
    if (ampmMatcher.matches())
    {
      StringBuilder ampm = new StringBuilder(ampmMatcher.group(1));
      if (ampmMatcher.group(4) != null) // if designator is two-character
      {
        // keep both designator characters without dots, e.g. "p.m." becomes "pm"
        ampm.append(ampmMatcher.group(3)).append(ampmMatcher.group(5));
      }
      else
      {
        // expand one-character a/p designators keeping their case
        switch (ampmMatcher.group(3).charAt(0))
        {
          case 'A':
            ampm.append("AM");
            break;
          case 'P':
            ampm.append("PM");
            break;
          case 'p':
            ampm.append("pm");
            break;
          case 'a':
            ampm.append("am");
            break;
          default:
            // Any other single letter is kept unchanged.
            ampm.append(ampmMatcher.group(3));
            break;
        }
      }
      if (ampmMatcher.group(7) != null)
        ampm.append(ampmMatcher.group(7));

      return ampm.toString();
    }
    else
      return null;
  }

  /**
   * Genitive month names. The index is the zero-based month.
   */
  private static final String[] FORMATTED_RUSSIAN_MONTHS = {
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря"};

  /**
   * @param dateStr a RU-formatted date string
   * @return a date object
   */
  private static Date parseRussianDate(String dateStr)
  {
    // Example: "5 января 2012 г." has month 0 and digit runs ["5", "2012"]. The time has already
    // been cut off by parse(), so only day and year digits are expected.
    int month = getRussianMonth(dateStr);
    if (month >= 0)
    {
      List<String> numericSubstrings = getNumericSubstrings(dateStr);
      if (numericSubstrings.size() == 2)
      {
        if (numericSubstrings.get(0).length() <= 2 && numericSubstrings.get(1).length() == 4)
        {
          int year = NumberUtils.parseInteger(numericSubstrings.get(1), -1);
          int day = NumberUtils.parseInteger(numericSubstrings.get(0), -1);
          if (day >= 0 && year >= 0)
            return new Date(year - 1900, month, day);
        }
      }

      LOG.debug("Unable to parse day and year in: " + numericSubstrings);
    }

    return null;
  }

  private static int getRussianMonth(String dateStr)
  {
    int month = 0;
    for (String monthName : FORMATTED_RUSSIAN_MONTHS)
    {
      if (StringUtils.contains(dateStr, monthName))
        return month;

      month++;
    }

    LOG.debug("Unrecognized Russian month in: " + dateStr);

    return -1;
  }

  private static final Pattern PATTERN_NUMERIC_SUBSTRING = Pattern.compile("\\d+");

  /**
   * A blank or null string gives an empty list.
   */
  private static List<String> getNumericSubstrings(String str)
  {
    List<String> numericSubstrings = new ArrayList<String>();
    if (StringUtils.isNotBlank(str))
    {
      Matcher m = PATTERN_NUMERIC_SUBSTRING.matcher(str);
      while (m.find())
        numericSubstrings.add(m.group());
    }

    return numericSubstrings;
  }

  /**
   * Year, month and day, then optionally h:m:s, separated by any non-digits. Only the date fields
   * are used.
   */
  private static final Pattern TAIWANESE_DATE_FORMAT =
    Pattern.compile("(\\d{4}+)\\D+(\\d{1,2}+)\\D+(\\d{1,2}+)(?:\\D+(\\d{1,2}):(\\d{1,2}):(\\d{1,2}))?\\D*");

  private static Date parseTaiwanese(String dateStr)
  {
    // year, month and day, optionally followed by the time
    Matcher m = TAIWANESE_DATE_FORMAT.matcher(dateStr.trim());

    if (m.matches())
    {
      int year = Integer.parseInt(m.group(1));
      int month = Integer.parseInt(m.group(2));
      int day = Integer.parseInt(m.group(3));

      // Date expects a zero-based month
      return new Date(year - 1900, month - 1, day);
    }
    else
      return null;
  }

  /**
   * Each non-ASCII character, together with the character after it whatever that is, becomes one
   * dash. With X and Z non-ASCII, "12XY5ZW" gives "12-5-", then "12-5". A non-ASCII last character
   * gives null.
   */
  static String normalizeDbcsDateString(String dateStr)
  {
    dateStr = dateStr.trim();

    StringBuilder sbcs = new StringBuilder();
    for (int i = 0; i < dateStr.length();)
    {
      char ch = dateStr.charAt(i);
      if (!CharUtils.isAscii(ch))
      {
        // replace the two characters of a double-byte symbol with a dash
        i++;
        if (i == dateStr.length()) // string ends in the middle of a double-byte symbol
          return null;
        sbcs.append('-');
        i++;
      }
      else
      {
        sbcs.append(ch);
        i++;
      }
    }

    // strip dash characters from beginning and end of string
    return StringUtils.strip(sbcs.toString(), "-");
  }

  private static final Pattern PATTERN_DATE_PICKER = Pattern.compile("([^\\d]*)(\\d+)[^\\d]+(\\d+)[^\\d]+(\\d+)(.*)");

  // normalizes a date possibly containing double-byte characters to "n-n-n"
  public static String normalizeEncodedDateString(String dateStr)
  {
    String dbcsString = normalizeDbcsDateString(dateStr);
    // On null, the untrimmed original string is matched instead.
    if (dbcsString != null)
      dateStr = dbcsString;

    Matcher m = PATTERN_DATE_PICKER.matcher(dateStr);

    if (!m.matches())
      return null;

    String normalizedStr = m.group(2) + '-' + m.group(3) + '-' + m.group(4);
    LOG.debug("Normalized '" + dateStr + "' to '" + normalizedStr + "'");

    return normalizedStr;
  }

  private static void logDateFormatException(String s, DateFormat df)
  {
    // Skips building the messages when debug logging is off.
    if (!LOG.isDebugEnabled())
      return;

    LOG.debug("Error parsing: '" + s + "'");

    if (df instanceof SimpleDateFormat)
    {
      String pattern = ((SimpleDateFormat)df).toPattern();
      LOG.debug("Pattern: [" + pattern + "]");
    }
    else
      LOG.debug("DateFormat type: [" + df.getClass().getName() + "]");

    LOG.debug("Locale: " + Locale.getDefault().getDisplayName());
  }
}
