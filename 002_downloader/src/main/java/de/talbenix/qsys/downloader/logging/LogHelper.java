/*
 * Formats log lines to standard output, filtered by a bitmask of enabled levels. Each level owns
 * one bit, and the predefined masks include that level plus every more severe one. Static methods
 * check the mutable DEFAULT_BITMASK on each call, while instances fix their mask at construction,
 * so setDefaultLogLevel affects instances created afterwards only. Both paths end in one private
 * log method that filters and prints.
 */
package de.talbenix.qsys.downloader.logging;

import org.apache.commons.lang3.StringUtils;

public class LogHelper {

  public static enum LogLevel {
    ERROR(1),
    WARN(2),
    INFO(3),
    DEBUG(4),
    TRACE(5);

    final int bitRepresentation;
    final String prefix;

    private LogLevel(int level) {
      // Shifting by the level number gives ERROR 2, WARN 4, INFO 8, DEBUG 16, TRACE 32; bit 0 is
      // never used.
      this.bitRepresentation = 1 << level;
      this.prefix = name();
    }

    String getPrefix() {
      return prefix;
    }

    /**
     * Example: INFO_BITMASK is 2|4|8 = 14, and TRACE's 32 & 14 is 0, so trace messages are
     * suppressed.
     */
    boolean doLog(final int bitmask) {
      return (bitmask & this.bitRepresentation) != 0;
    }

    public int bit() {
      return this.bitRepresentation;
    }
  }

  /**
   * Each mask is cumulative: TRACE_BITMASK is 2|4|8|16|32 = 62.
   */
  public static final int TRACE_BITMASK = LogLevel.ERROR.bit() | LogLevel.WARN.bit() | LogLevel.INFO.bit()
      | LogLevel.DEBUG.bit() | LogLevel.TRACE.bit();

  public static final int DEBUG_BITMASK = LogLevel.ERROR.bit() | LogLevel.WARN.bit() | LogLevel.INFO.bit()
      | LogLevel.DEBUG.bit();

  public static final int INFO_BITMASK = LogLevel.ERROR.bit() | LogLevel.WARN.bit() | LogLevel.INFO.bit();

  public static final int WARN_BITMASK = LogLevel.ERROR.bit() | LogLevel.WARN.bit();

  public static final int ERROR_BITMASK = LogLevel.ERROR.bit();

  /**
   * Starts at WARN (value 6); changed only by setDefaultLogLevel.
   */
  private static int DEFAULT_BITMASK = WARN_BITMASK;

  /**
   * Matches the trimmed name case-insensitively against the level names, so " debug " selects
   * DEBUG_BITMASK.
   */
  public static void setDefaultLogLevel(String logLevel) {
    logLevel = StringUtils.trimToEmpty(logLevel);
    // Null, blank or unrecognized names leave the current default unchanged.
    if (!StringUtils.isBlank(logLevel)) {
      if (LogLevel.ERROR.name().equalsIgnoreCase(logLevel)) {
        DEFAULT_BITMASK = ERROR_BITMASK;
      }
      if (LogLevel.WARN.name().equalsIgnoreCase(logLevel)) {
        DEFAULT_BITMASK = WARN_BITMASK;
      }
      if (LogLevel.INFO.name().equalsIgnoreCase(logLevel)) {
        DEFAULT_BITMASK = INFO_BITMASK;
      }
      if (LogLevel.DEBUG.name().equalsIgnoreCase(logLevel)) {
        DEFAULT_BITMASK = DEBUG_BITMASK;
      }
      if (LogLevel.TRACE.name().equalsIgnoreCase(logLevel)) {
        DEFAULT_BITMASK = TRACE_BITMASK;
      }
    }
  }

  /**
   * Reads DEFAULT_BITMASK at call time, so these static methods follow later setDefaultLogLevel
   * changes.
   */
  public static void trace(Class<?> clazz, String message, Object... args) {
    log(DEFAULT_BITMASK, clazz, LogLevel.TRACE, message, args);
  }

  public static void debug(Class<?> clazz, String message, Object... args) {
    log(DEFAULT_BITMASK, clazz, LogLevel.DEBUG, message, args);
  }

  public static void info(Class<?> clazz, String message, Object... args) {
    log(DEFAULT_BITMASK, clazz, LogLevel.INFO, message, args);
  }

  public static void warn(Class<?> clazz, String message, Object... args) {
    log(DEFAULT_BITMASK, clazz, LogLevel.WARN, message, args);
  }

  public static void error(Class<?> clazz, String message, Object... args) {
    log(DEFAULT_BITMASK, clazz, LogLevel.ERROR, message, args);
  }

  private static void log(int bitmask, Class<?> clazz, LogLevel loglevel, String message, Object... args) {
    if (!loglevel.doLog(bitmask)) {
      return;
    }
    // Formatting happens only after the level check, so suppressed messages cost no String.format
    // work.
    String formattedMessage = String.format(message, args);
    // Prints date and time, level name, thread id, the class's canonical name and the message,
    // ending in a newline.
    System.out.printf("%1$tF %1$tT %2$s [%3$d] %4$s - %5$s\n",
        System.currentTimeMillis(), loglevel.getPrefix(), Thread.currentThread().getId(), clazz.getCanonicalName(), formattedMessage);
  }

  private final Class<?> clazz;
  private final int bitmask;

  public LogHelper(Class<?> clazz) {
    this.clazz = clazz;
    // Copies the default now; later setDefaultLogLevel calls do not change this instance.
    this.bitmask = DEFAULT_BITMASK;
  }


  /**
   * Allows any bit combination, e.g. ERROR.bit() | DEBUG.bit() = 18 logs errors and debug but not
   * warnings or info.
   */
  public LogHelper(Class<?> clazz, int bitmask) {
    this.clazz = clazz;
    this.bitmask = bitmask;
  }

  public void trace(String message, Object... args) {
    log(bitmask, clazz, LogLevel.TRACE, message, args);
  }

  public void debug(String message, Object... args) {
    log(bitmask, clazz, LogLevel.DEBUG, message, args);
  }

  public void info(String message, Object... args) {
    log(bitmask, clazz, LogLevel.INFO, message, args);
  }

  public void warn(String message, Object... args) {
    log(bitmask, clazz, LogLevel.WARN, message, args);
  }

  public void error(String message, Object... args) {
    log(bitmask, clazz, LogLevel.ERROR, message, args);
  }

  /**
   * Uses this instance's mask, not the current default.
   */
  public boolean isLoglevelEnabled(LogLevel loglevel) {
    return loglevel.doLog(bitmask);
  }

  public boolean isTraceEnabled() {
    return isLoglevelEnabled(LogLevel.TRACE);
  }
  public boolean isDebugEnabled() {
    return isLoglevelEnabled(LogLevel.DEBUG);
  }
  public boolean isInfoEnabled() {
    return isLoglevelEnabled(LogLevel.INFO);
  }
  public boolean isWarnEnabled() {
    return isLoglevelEnabled(LogLevel.WARN);
  }
  public boolean isErrorEnabled() {
    return isLoglevelEnabled(LogLevel.ERROR);
  }
}
