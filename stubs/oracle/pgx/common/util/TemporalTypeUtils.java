// Stand-in for PGX, which is not served: the wire encodings of temporal values (UTC milliseconds).
package oracle.pgx.common.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;

public final class TemporalTypeUtils {

  private TemporalTypeUtils() {
  }

  public static long getMillisFromTimestamp(LocalDateTime timestamp) {
    return timestamp.toInstant(ZoneOffset.UTC).toEpochMilli();
  }

  public static LocalDate parseLocalDate(int epochDay) {
    return LocalDate.ofEpochDay(epochDay);
  }

  public static LocalTime parseTimeFromMillis(int millisOfDay) {
    return LocalTime.ofNanoOfDay(millisOfDay * 1_000_000L);
  }

  public static LocalDateTime parseTimestamp(long millis) {
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC);
  }

  public static OffsetTime parseTimeWithTimezone(int millisOfDay, int offsetSeconds) {
    return OffsetTime.of(parseTimeFromMillis(millisOfDay), ZoneOffset.ofTotalSeconds(offsetSeconds));
  }

  public static OffsetDateTime parseTimestampWithTimezone(long millis, int offsetSeconds) {
    return OffsetDateTime.of(parseTimestamp(millis), ZoneOffset.ofTotalSeconds(offsetSeconds));
  }
}
