// Stand-in for PGX, which is not served: the name and type of a vertex or edge property.
package oracle.pgx.config;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import oracle.pgx.common.types.PropertyType;

public class GraphPropertyConfig implements Serializable {

  private final String name;
  private final PropertyType type;

  GraphPropertyConfig(String name, PropertyType type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public PropertyType getType() {
    return type;
  }

  /**
   * Reads a property config from its map form: "name", and "type" as a type name in any case.
   *
   * @param map the entries of the config
   * @param strict whether unknown entries are refused (the stand-in reads only name and type)
   * @param parentPath the path that relative paths start from (the stand-in has none)
   * @return the property config
   */
  public static GraphPropertyConfig parse(Map<String, Object> map, boolean strict, String parentPath) {
    return new GraphPropertyConfig((String) map.get("name"),
        PropertyType.valueOf(map.get("type").toString().toUpperCase(Locale.ROOT)));
  }
}
