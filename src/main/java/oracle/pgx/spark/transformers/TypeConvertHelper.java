/*
 * Converts column types between Spark SQL and PGX in both directions: Spark DataType instances map
 * to PGX property or ID types, and PGX types map back to the matching Spark DataType class.
 * Property conversions cover boolean, integer, long, float, double, string and date, while ID
 * conversions cover only integer, long and string. Any other type raises
 * UnsupportedOperationException.
 */
package oracle.pgx.spark.transformers;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

import org.apache.spark.sql.types.BooleanType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DateType;
import org.apache.spark.sql.types.DoubleType;
import org.apache.spark.sql.types.FloatType;
import org.apache.spark.sql.types.IntegerType;
import org.apache.spark.sql.types.LongType;
import org.apache.spark.sql.types.StringType;

public class TypeConvertHelper {

  /**
   * Matches by instanceof, so any instance of a listed Spark type maps. A null argument fails
   * every check and then throws NullPointerException while the message is built.
   */
  public static PropertyType sparkDataTypeToPgxPropertyType(DataType dataType) {
    if (dataType instanceof BooleanType) {
      return PropertyType.BOOLEAN;
    } else if (dataType instanceof IntegerType) {
      return PropertyType.INTEGER;
    } else if (dataType instanceof LongType) {
      return PropertyType.LONG;
    } else if (dataType instanceof FloatType) {
      return PropertyType.FLOAT;
    } else if (dataType instanceof DoubleType) {
      return PropertyType.DOUBLE;
    } else if (dataType instanceof StringType) {
      return PropertyType.STRING;
    } else if (dataType instanceof DateType) {
      return PropertyType.DATE;
    } else {
      throw new UnsupportedOperationException("UNSUPPORTED_PROPERTY_TYPE: " + dataType.simpleString());
    }
  }

  /**
   * Narrower than the property mapping: a DoubleType or DateType column, for example, converts as
   * a property but is rejected here as an ID.
   */
  public static IdType sparkDataTypeToPgxIdType(DataType dataType) {
    if (dataType instanceof IntegerType) {
      return IdType.INTEGER;
    } else if (dataType instanceof LongType) {
      return IdType.LONG;
    } else if (dataType instanceof StringType) {
      return IdType.STRING;
    } else {
      throw new UnsupportedOperationException("UNSUPPORTED_PROPERTY_TYPE: " + dataType.simpleString());
    }
  }

  /**
   * Returns a Class rather than a DataType instance. Each case reverses
   * sparkDataTypeToPgxPropertyType, so converting a supported type there and back gives the same
   * type.
   */
  public static Class<? extends DataType> pgxPropertyTypeToSparkDataType(PropertyType propType) {
    switch (propType) {
      case BOOLEAN:
        return BooleanType.class;
      case INTEGER:
        return IntegerType.class;
      case LONG:
        return LongType.class;
      case FLOAT:
        return FloatType.class;
      case DOUBLE:
        return DoubleType.class;
      case STRING:
        return StringType.class;
      case DATE:
        return DateType.class;
      default:
        throw new UnsupportedOperationException("UNSUPPORTED_PROPERTY_TYPE: " + propType);
    }
  }

  /**
   * A null type throws NullPointerException at the switch before it reaches default.
   */
  public static Class<? extends DataType> pgxIdTypeToSparkDataType(IdType type) {
    switch (type) {
      case INTEGER:
        return IntegerType.class;
      case LONG:
        return LongType.class;
      case STRING:
        return StringType.class;
      default:
        throw new UnsupportedOperationException("UNEXPECTED_TYPE: " + type);
    }
  }
}
