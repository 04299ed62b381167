/*
 * Checks the type mappings between Spark SQL data types, PGX property and id types, and Java
 * classes, in both directions where both exist. Each supported pair is asserted index by index
 * through parallel arrays, and a separate test expects UnsupportedOperationException for a type
 * with no mapping.
 */
package oracle.pgx.spark.transformers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Date;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.junit.Test;

public class TypeConvertHelperTest {

  @Test
  public void sparkTypesMapToPgxTypesAndBack() {
    DataType[] sparkTypes = {DataTypes.BooleanType, DataTypes.IntegerType, DataTypes.LongType,
        DataTypes.FloatType, DataTypes.DoubleType, DataTypes.StringType, DataTypes.DateType};
    PropertyType[] pgxTypes = {PropertyType.BOOLEAN, PropertyType.INTEGER, PropertyType.LONG,
        PropertyType.FLOAT, PropertyType.DOUBLE, PropertyType.STRING, PropertyType.DATE};
    for (int i = 0; i < sparkTypes.length; i++) {
      assertEquals(pgxTypes[i], TypeConvertHelper.sparkDataTypeToPgxPropertyType(sparkTypes[i]));
      // The reverse mapping is checked with isInstance, so it passes when the returned value
      // accepts the Spark type object as an instance, not when it equals it.
      assertTrue(TypeConvertHelper.pgxPropertyTypeToSparkDataType(pgxTypes[i]).isInstance(sparkTypes[i]));
    }
    DataType[] sparkIdTypes = {DataTypes.IntegerType, DataTypes.LongType, DataTypes.StringType};
    IdType[] pgxIdTypes = {IdType.INTEGER, IdType.LONG, IdType.STRING};
    for (int i = 0; i < sparkIdTypes.length; i++) {
      assertEquals(pgxIdTypes[i], TypeConvertHelper.sparkDataTypeToPgxIdType(sparkIdTypes[i]));
      assertTrue(TypeConvertHelper.pgxIdTypeToSparkDataType(pgxIdTypes[i]).isInstance(sparkIdTypes[i]));
    }
  }

  @Test
  public void javaClassesMapToPgxTypes() {
    // Primitive and boxed classes are mixed (boolean, Integer, long, Float), so both forms are
    // expected to give the same property type.
    Class<?>[] classes = {boolean.class, Integer.class, long.class, Float.class, double.class, String.class,
        java.sql.Date.class, LocalDate.class, LocalTime.class, Timestamp.class, OffsetTime.class,
        OffsetDateTime.class};
    // The test relies on the enum's declaration order: both have twelve entries, so index 6 pairs
    // java.sql.Date with DATE and index 9 pairs Timestamp with TIMESTAMP, and reordering either
    // side breaks it.
    PropertyType[] pgxTypes = PropertyType.values();
    for (int i = 0; i < classes.length; i++) {
      assertEquals(pgxTypes[i], PgxTypeConvertHelper.classTypeToPgxPropertyType(classes[i]));
    }
    // java.util.Date and LocalDateTime map onto the same types as java.sql.Date and Timestamp, so
    // the class mapping is many to one and has no reverse test.
    assertEquals(PropertyType.DATE, PgxTypeConvertHelper.classTypeToPgxPropertyType(Date.class));
    assertEquals(PropertyType.TIMESTAMP, PgxTypeConvertHelper.classTypeToPgxPropertyType(LocalDateTime.class));
    assertEquals(IdType.INTEGER, PgxTypeConvertHelper.classTypeToPgxIdType(int.class));
    assertEquals(IdType.LONG, PgxTypeConvertHelper.classTypeToPgxIdType(Long.class));
    assertEquals(IdType.STRING, PgxTypeConvertHelper.classTypeToPgxIdType(String.class));
  }

  @Test
  public void unsupportedTypesAreRefused() {
    assertThrows(UnsupportedOperationException.class,
        () -> TypeConvertHelper.sparkDataTypeToPgxPropertyType(DataTypes.BinaryType));
    assertThrows(UnsupportedOperationException.class,
        () -> TypeConvertHelper.sparkDataTypeToPgxIdType(DataTypes.DoubleType));
    // TIME is a valid PGX property type, yet the Spark direction has no counterpart for it, so it
    // is refused there.
    assertThrows(UnsupportedOperationException.class,
        () -> TypeConvertHelper.pgxPropertyTypeToSparkDataType(PropertyType.TIME));
    assertThrows(UnsupportedOperationException.class,
        () -> PgxTypeConvertHelper.classTypeToPgxPropertyType(byte[].class));
    assertThrows(UnsupportedOperationException.class,
        () -> PgxTypeConvertHelper.classTypeToPgxIdType(Double.class));
  }
}
