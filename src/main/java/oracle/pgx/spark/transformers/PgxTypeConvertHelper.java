/*
 * Maps a Java class to a PGX property type or ID type by exact class equality. Boxed and primitive
 * forms map to the same type, and subclasses are not matched. Any class without a mapping raises
 * UnsupportedOperationException carrying the class name.
 */
package oracle.pgx.spark.transformers;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Date;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

public class PgxTypeConvertHelper {


  /**
   * Both java.util.Date and java.sql.Date map to DATE. Timestamp is matched by its own branch and
   * maps to TIMESTAMP, like LocalDateTime, even though it extends java.util.Date.
   */
  public static <T> PropertyType classTypeToPgxPropertyType(Class<T> dataType) {
    if (dataType.equals(Boolean.class) || dataType.equals(boolean.class)) {
      return PropertyType.BOOLEAN;
    } else if (dataType.equals(Integer.class) || dataType.equals(int.class)) {
      return PropertyType.INTEGER;
    } else if (dataType.equals(Long.class) || dataType.equals(long.class)) {
      return PropertyType.LONG;
    } else if (dataType.equals(Float.class) || dataType.equals(float.class)) {
      return PropertyType.FLOAT;
    } else if (dataType.equals(Double.class) || dataType.equals(double.class)) {
      return PropertyType.DOUBLE;
    } else if (dataType.equals(String.class)) {
      return PropertyType.STRING;
    } else if (dataType.equals(Date.class) || dataType.equals(java.sql.Date.class)) {
      return PropertyType.DATE;
    } else if (dataType.equals(LocalDate.class)) {
      return PropertyType.LOCAL_DATE;
    } else if (dataType.equals(LocalTime.class)) {
      return PropertyType.TIME;
    } else if (dataType.equals(LocalDateTime.class) || dataType.equals(Timestamp.class)) {
      return PropertyType.TIMESTAMP;
    } else if (dataType.equals(OffsetTime.class)) {
      return PropertyType.TIME_WITH_TIMEZONE;
    } else if (dataType.equals(OffsetDateTime.class)) {
      return PropertyType.TIMESTAMP_WITH_TIMEZONE;
    } else {
      throw new UnsupportedOperationException("UNSUPPORTED_PROPERTY_TYPE: " + dataType.getName());
    }
  }

  /**
   * ID types are narrower than property types: only int, long and String are accepted, so
   * Boolean.class or Double.class throws here even though both are valid property types.
   */
  public static <T> IdType classTypeToPgxIdType(Class<T> dataType) {
    if (dataType.equals(Integer.class) || dataType.equals(int.class)) {
      return IdType.INTEGER;
    } else if (dataType.equals(Long.class) || dataType.equals(long.class)) {
      return IdType.LONG;
    } else if (dataType.equals(String.class)) {
      return IdType.STRING;
    } else {
      throw new UnsupportedOperationException("UNSUPPORTED_PROPERTY_TYPE: " + dataType.getName());
    }
  }
}
