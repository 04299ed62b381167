// Stand-in for PGX, which is not served: the types of a vertex or edge property.
package oracle.pgx.common.types;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Locale;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.util.ErrorMessages;

public enum PropertyType {
  BOOLEAN, INTEGER, LONG, FLOAT, DOUBLE, STRING, DATE, LOCAL_DATE, TIME, TIMESTAMP, TIME_WITH_TIMEZONE,
  TIMESTAMP_WITH_TIMEZONE;

  /**
   * @return the value that stands for a missing value of this type
   */
  public Object getDefaultValue() {
    switch (this) {
      case BOOLEAN:
        return false;
      case INTEGER:
        return 0;
      case LONG:
        return 0L;
      case FLOAT:
        return 0f;
      case DOUBLE:
        return 0d;
      case STRING:
        return "";
      case DATE:
        return new Date(0);
      case LOCAL_DATE:
        return LocalDate.ofEpochDay(0);
      case TIME:
        return LocalTime.MIDNIGHT;
      case TIMESTAMP:
        return LocalDateTime.of(LocalDate.ofEpochDay(0), LocalTime.MIDNIGHT);
      case TIME_WITH_TIMEZONE:
        return OffsetTime.of(LocalTime.MIDNIGHT, ZoneOffset.UTC);
      default:
        return OffsetDateTime.of(LocalDate.ofEpochDay(0), LocalTime.MIDNIGHT, ZoneOffset.UTC);
    }
  }

  /**
   * Parses a value of this type from text; dates and times are in ISO-8601 form, and a
   * timestamp may have a space instead of the 'T'.
   *
   * @param text the text of the value
   * @return the value
   * @throws GmParseException if the text is not a value of this type
   */
  public Object parse(String text) throws GmParseException {
    String value = text.trim();
    try {
      switch (this) {
        case BOOLEAN:
          return Boolean.parseBoolean(value);
        case INTEGER:
          return Integer.parseInt(value);
        case LONG:
          return Long.parseLong(value);
        case FLOAT:
          return Float.parseFloat(value);
        case DOUBLE:
          return Double.parseDouble(value);
        case STRING:
          return text;
        case DATE:
          return Date.from(LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant());
        case LOCAL_DATE:
          return LocalDate.parse(value);
        case TIME:
          return LocalTime.parse(value);
        case TIMESTAMP:
          return LocalDateTime.parse(value.replace(' ', 'T'));
        case TIME_WITH_TIMEZONE:
          return OffsetTime.parse(value);
        default:
          return OffsetDateTime.parse(value.replace(' ', 'T'));
      }
    } catch (RuntimeException e) {
      throw new GmParseException(ErrorMessages.getMessage("INVALID_PROPERTY_VALUE", text, this));
    }
  }

  @Override
  public String toString() {
    return name().toLowerCase(Locale.ROOT);
  }
}
