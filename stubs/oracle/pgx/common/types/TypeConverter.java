// Stand-in for PGX, which is not served: conversions between PGX types.
package oracle.pgx.common.types;

import oracle.pgx.common.util.ErrorMessages;

public final class TypeConverter {

  private TypeConverter() {
  }

  /**
   * @param type the type of a property that holds vertex ids
   * @return the vertex id type of the same values
   * @throws IllegalArgumentException if vertex ids cannot be of that type
   */
  public static IdType getIdTypeForPropertyType(PropertyType type) {
    switch (type) {
      case INTEGER:
        return IdType.INTEGER;
      case LONG:
        return IdType.LONG;
      case STRING:
        return IdType.STRING;
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", type));
    }
  }
}
