package oracle.pgx.api;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.pgx.common.pojo.GraphPropertyConfigListDeserializer;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.config.AbstractSparkGraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.spark.transformers.PgxTypeConvertHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The GraphTableScheme class represents the schema of a graph table.
 */
public class GraphTableScheme implements Serializable {

  private static final Logger LOG = LoggerFactory.getLogger(GraphTableScheme.class);

  /**
   * These defaults match the no-argument constructor's documented vertex table with STRING IDs.
   */
  private Type tableType = Type.VERTEX_TABLE;
  private IdType vertexIdType = IdType.STRING;
  private boolean hasLabel = false;
  private boolean loadKey = false;
  @JsonDeserialize(using = GraphPropertyConfigListDeserializer.class)
  private ArrayList<GraphPropertyConfig> propertySchemes;

  /**
   * The type of the table; either a vertex table, or an edge table.
   */
  public enum Type {
    /**
     * A vertex table, with an optional key, an id, an optional label and properties.
     */
    VERTEX_TABLE((byte) 1),

    /**
     * An edge table, with an optional key, a srcId, a dstId, an optional label and properties.
     */
    EDGE_TABLE((byte) 2);

    byte value;

    Type(byte value) {
      this.value = value;
    }

    /**
     * Returns the byte value of this type.
     *
     * @return the byte value
     */
    public byte getValue() {
      return this.value;
    }
  }

  /**
   * Create an instance of GraphTableScheme with VERTEX_TABLE, STRING vertex ID.
   */
  public GraphTableScheme() {
  }

  /**
   * Create an instance of GraphTableScheme.
   *
   * @param type table type (VERTEX_TABLE or EDGE_TABLE)
   * @param idType vertex ID type (STRING, INTEGER, LONG)
   */
  public GraphTableScheme(final Type type, final IdType idType) {
    setType(type, idType);
  }

  /**
   * Create an instance of GraphTableScheme from a graph configuration.
   *
   * @param type table type (VERTEX_TABLE or EDGE_TABLE)
   * @param config {@link oracle.pgx.config.AbstractSparkGraphConfig pgx-config}
   */
  public GraphTableScheme(final Type type, final AbstractSparkGraphConfig config) {
    // Both table kinds take the vertex ID type from the config. The key, label and property
    // settings come from the vertex or edge side according to type.
    setType(type, config.getVertexIdType());
    // get and set config
    if (type == Type.VERTEX_TABLE) {
      setLoadKey(config.isLoadVertexKeys());
      setHasLabel(config.isVertexLabelsLoadingEnabled());
      setPropertySchemes(config.getVertexProps());
    } else {
      setLoadKey(config.isLoadEdgeKeys());
      setHasLabel(config.isEdgeLabelLoadingEnabled());
      setPropertySchemes(config.getEdgeProps());
    }
  }

  private void setType(final Type type, final IdType idType) {
    setTableType(type);
    setVertexIdType(idType);
  }

  /**
   * Sets to indicate whether there is a label column.
   *
   * @param hasLabel True if there is a label column.
   */
  public void setHasLabel(final boolean hasLabel) {
    this.hasLabel = hasLabel;
  }

  /**
   * @return True if there is a label column.
   */
  public boolean getHasLabel() {
    return this.hasLabel;
  }

  /**
   * Sets to indicate whether there is a key column.
   *
   * @param loadKey True if there is a key column.
   */
  public void setLoadKey(final boolean loadKey) {
    this.loadKey = loadKey;
  }

  /**
   * @return True if there is a key column.
   */
  public boolean getLoadKey() {
    return this.loadKey;
  }

  /**
   * Sets the table type.
   *
   * @param type Table type
   */
  public void setTableType(final Type type) {
    this.tableType = type;
  }

  /**
   * @return Table type
   */
  public Type getTableType() {
    return this.tableType;
  }

  /**
   * Set a vertex ID type.
   *
   * @param type ID type
   */
  public void setVertexIdType(final IdType type) {
    this.vertexIdType = type;
  }

  /**
   * @return Vertex ID type
   */
  public IdType getVertexIdType() {
    return this.vertexIdType;
  }

  /**
   *
   * @return The name of the label column.
   */
  public String getLabelColName() {
    if (getTableType() == Type.VERTEX_TABLE) {
      return TableColumnNames.getDefaultVertexLabelColName();
    } else {
      return TableColumnNames.getDefaultEdgeLabelColName();
    }
  }

  /**
   * Get property schemes.
   *
   * @return list of property configs
   */
  public ArrayList<GraphPropertyConfig> getPropertySchemes() {
    // A null list is replaced lazily, for example after JSON input without properties. The
    // returned list is the live one, so changes to it alter this scheme.
    if (propertySchemes == null) {
      propertySchemes = new ArrayList<>();
    }
    return propertySchemes;
  }

  /**
   * Set property schemes.
   *
   * @param properties list of property configs
   * @return Updated GraphTableScheme with given property definitions.
   */
  public GraphTableScheme setPropertySchemes(final List<GraphPropertyConfig> properties) {
    // The caller's list is copied, so later changes to it do not reach this scheme. A null
    // argument throws NullPointerException.
    this.propertySchemes = new ArrayList<>(properties);
    return this;
  }

  /**
   * Add a property scheme.
   *
   * @param property a property config
   * @return Updated GraphTableScheme with a new an additional property definition.
   */
  public GraphTableScheme addPropertyScheme(final GraphPropertyConfig property) {
    if (propertySchemes == null) {
      propertySchemes = new ArrayList<>();
    }
    propertySchemes.add(property);
    return this;
  }

  /**
   * Convenience methods to add additional property scheme to this config.
   *
   * @param name Name of property
   * @param type Type of property
   * @return Updated GraphTableScheme with a new an additional property definition.
   */
  public GraphTableScheme addPropertyScheme(final String name, final Object type) {
    if (propertySchemes == null) {
      propertySchemes = new ArrayList<>();
    }
    Map map = new HashMap<>();
    map.put("name", name);
    // The type is passed on by its toString form, so a null type throws NullPointerException.
    map.put("type", type.toString());
    propertySchemes.add(GraphPropertyConfig.parse(map, false, null));
    return this;
  }

  /**
   * Returns the number of properties.
   *
   * @return number of property columns in the above table schema
   */
  public int getNumProps() {
    return getPropertySchemes().size();
  }

  /**
   * Generate the number of columns in a row.
   *
   * @return number of columns in the above table schema
   */
  public int getNumCols() {
    // For example, an edge table with a key, a label and 3 properties gives 1 + 2 + 1 + 3 = 7
    // columns. A vertex table with neither a key nor a label has just its property count.
    int numCols = 0;
    if (getLoadKey()) {
      numCols++;
    }
    if (getTableType() == Type.EDGE_TABLE) {
      numCols += 2;
    }
    if (getHasLabel()) {
      numCols += 1;
    }
    numCols += getNumProps();
    return numCols;
  }

  /**
   * Extract {@link oracle.pgx.api.GraphTableScheme Graph table schema} from a given class.
   *
   * All field names must be exactly matched with getter/setter prefixed by get/set.
   *
   * getter for vertex must be formally like this:
   *
   *  [PropertyType1] getProperty1()
   *        :
   *  [PropertyTypeN] getPropertyN()
   *  Id getId()
   *  Label getLabel()  // optional
   *
   * getter for edge must be formally like this:
   *
   *  [PropertyType1] getProperty1()
   *        :
   *  [PropertyTypeN] getPropertyN()
   *  Id getSrcId()
   *  Id getDstId()
   *  Label getLabel()  // optional
   *
   * @param beanClass {@link Class} type to be extracted
   * @param <T> type
   * @return a GraphTableScheme based on the given class
   * @throws IllegalClassFormatException
   */
  public static <T> GraphTableScheme extractScheme (Class<T> beanClass) throws IllegalClassFormatException, NoSuchMethodException {
    // Only methods declared on the bean class itself count, so getters inherited from a superclass
    // are ignored. Reflection returns them in no fixed order, which means property order in the
    // resulting scheme follows that order too.
    Method[] getMethods = Arrays.stream(beanClass.getDeclaredMethods())
            .filter(m -> m.getName().startsWith("get"))
            .toArray(Method[]::new);
    GraphTableScheme tableScheme = new GraphTableScheme();
    Type schemeType;
    IdType idType;
    String labelFieldName;
    Method[] propertyMethods;
    // A single getId, matched ignoring case, marks a vertex table and takes precedence over the
    // edge checks. The later lookup uses the exact name getId, so any other casing fails there
    // with NoSuchMethodException.
    if (Arrays.stream(getMethods).filter(e -> e.getName().compareToIgnoreCase("getId") == 0).count() == 1) {
      // vertex table
      Method getId = beanClass.getDeclaredMethod("getId");
      schemeType = Type.VERTEX_TABLE;
      idType = PgxTypeConvertHelper.classTypeToPgxIdType(getId.getReturnType());
      labelFieldName = TableColumnNames.getDefaultVertexLabelColName();
      propertyMethods = Arrays.stream(getMethods)
              .filter(e -> (e.getName().compareToIgnoreCase("getId") != 0))
              .toArray(Method[]::new);
    } else if (Arrays.stream(getMethods).filter(e -> e.getName().compareToIgnoreCase("getSrcId") == 0).count() == 1
            && Arrays.stream(getMethods).filter(e -> e.getName().compareToIgnoreCase("getDstId") == 0).count() == 1) {
      // edge table
      Method getSrcId = beanClass.getDeclaredMethod("getSrcId");
      Method getDstId = beanClass.getDeclaredMethod("getDstId");
      // An edge key column is recorded only when getEdgeId exists. Vertex tables built here never
      // set loadKey.
      if (Arrays.stream(getMethods).filter(e -> e.getName().compareToIgnoreCase("getEdgeId") == 0).count() == 1) {
        tableScheme.setLoadKey(true);
      }
      labelFieldName = TableColumnNames.getDefaultEdgeLabelColName();
      // Both endpoints are stored under one vertex ID type, so their getters must return the same
      // class.
      if(!getSrcId.getReturnType().equals(getDstId.getReturnType())) {
        throw new IllegalClassFormatException("types of srcId and dstId should be same");
      }
      schemeType = Type.EDGE_TABLE;
      idType = PgxTypeConvertHelper.classTypeToPgxIdType(getSrcId.getReturnType());
      propertyMethods = Arrays.stream(getMethods)
              .filter(e -> !((e.getName().equals("getSrcId"))
                      || (e.getName().compareToIgnoreCase("getDstId") == 0)
                      || (e.getName().compareToIgnoreCase("getEdgeId") == 0)))
              .toArray(Method[]::new);
    } else {
      throw new NoSuchMethodException("no id method is given");
    }
    // This is applied after detection so the label and property loop below sees the final table
    // type.
    tableScheme.setType(schemeType, idType);
    for (Method m: propertyMethods) {
      String mName = m.getName().substring("get".length());
      Class type = m.getReturnType();
      // The stored property name is the field's declared spelling, matched to the getter ignoring
      // case. If no field matches, get() throws NoSuchElementException.
      String name = Arrays.stream(beanClass.getDeclaredFields())
              .filter(f -> f.getName().compareToIgnoreCase(mName) == 0)
              .findFirst().get().getName();
      // A field named like the default label column becomes the label flag instead of a property,
      // so it is not counted twice in getNumCols.
      if (name.equals(labelFieldName)) {
        tableScheme.setHasLabel(true);
      } else {
        tableScheme.addPropertyScheme(name, PgxTypeConvertHelper.classTypeToPgxPropertyType(type));
      }
      LOG.debug(name + ": " + type + ", " + PgxTypeConvertHelper.classTypeToPgxPropertyType(type));
    }
    return tableScheme;
  }

  /**
   * Extract getter functions from a given class.
   *
   * All field names must be exactly matched with getter/setter prefixed by get/set.
   *
   * getter must be formally like this:
   *
   * [propertyType1] getProperty1()
   *       :
   * [propertyTypeN] getPropertyN()
   *
   * @param beanClass {@link Class} type to be extracted
   * @param scheme {@link GraphTableScheme} with methods are not included in this class, like label
   * @param <T> type
   * @return a list of getter methods
   * @throws NoSuchMethodException
   * @throws IllegalClassFormatException
   */
  public static <T> Method[] extractGetFunctions(Class<T> beanClass, final GraphTableScheme scheme)
          throws NoSuchMethodException, IllegalClassFormatException {
    return extractFunctions(beanClass, scheme, "get");
  }

  /**
   * Extract setter functions from a given class.
   *
   * All field names must be exactly matched with getter/setter prefixed by get/set.
   *
   * setter must be formally like this:
   *
   * void setProperty1([propertyType1] v1)
   *       :
   * void setPropertyN([propertyTypeN] vN)
   *
   * @param beanClass {@link Class} type to be extracted
   * @param scheme {@link GraphTableScheme} with methods are not included in this class, like label
   * @param <T> type
   * @return a list of setter methods
   * @throws NoSuchMethodException
   * @throws IllegalClassFormatException
   */
  public static <T> Method[] extractSetFunctions(Class<T> beanClass, final GraphTableScheme scheme)
          throws NoSuchMethodException, IllegalClassFormatException {
    return extractFunctions(beanClass, scheme, "set");
  }

  /**
   * Methods come back in a fixed order: the id method (or SrcId, DstId, then EdgeId when loadKey
   * is set), then the label when hasLabel is set, then one method per property in the scheme's
   * order. All name matching ignores case.
   */
  static public <T> Method[] extractFunctions(Class<T> beanClass, final GraphTableScheme scheme, final String prefix)
          throws NoSuchMethodException, IllegalClassFormatException {
    ArrayList<Method> array = new ArrayList<>();
    String labelFieldName;
    if (scheme.getTableType() == Type.VERTEX_TABLE) {
      labelFieldName = TableColumnNames.getDefaultVertexLabelColName();
      List<Method> list = Arrays.stream(beanClass.getDeclaredMethods())
              .filter(f -> f.getName().compareToIgnoreCase(prefix+"Id") == 0)
              .collect(Collectors.toList());
      // Id and label methods must match exactly one declared method. None raises
      // NoSuchMethodException, and more than one raises IllegalClassFormatException.
      if (list.size() == 0) {
        throw new NoSuchMethodException("no id method is given");
      } else if (list.size() > 1) {
        throw new IllegalClassFormatException("ambiguous id methods: "+list);
      } else {
        array.add(list.get(0));
      }
    } else {
      labelFieldName = TableColumnNames.getDefaultEdgeLabelColName();
      List<String> idMethods = new ArrayList<>();
      idMethods.add("SrcId");
      idMethods.add("DstId");
      // The key method is required only when the scheme says keys are loaded, mirroring
      // extractScheme.
      if(scheme.getLoadKey()) {
        idMethods.add("EdgeId");
      }
      for (String suffix: idMethods) {
        List<Method> list = Arrays.stream(beanClass.getDeclaredMethods())
                .filter(f -> f.getName().compareToIgnoreCase(prefix + suffix) == 0)
                .collect(Collectors.toList());
        if (list.size() == 0) {
          throw new NoSuchMethodException("no id method is given");
        } else if (list.size() > 1) {
          throw new IllegalClassFormatException("ambiguous id methods: "+list);
        } else {
          array.add(list.get(0));
        }
      }
    }
    if (scheme.hasLabel) {
      List<Method> list = Arrays.stream(beanClass.getDeclaredMethods())
              .filter(f -> f.getName().compareToIgnoreCase(prefix+labelFieldName) == 0)
              .collect(Collectors.toList());
      if (list.size() == 0) {
        throw new NoSuchMethodException("no label method is given");
      } else if (list.size() > 1) {
        throw new IllegalClassFormatException("ambiguous label methods: "+list);
      } else {
        array.add(list.get(0));
      }
    }
    // For properties, the first case-insensitive match is taken with no ambiguity check. A missing
    // method throws NoSuchElementException.
    for (GraphPropertyConfig config: scheme.getPropertySchemes()) {
      String name = config.getName();
      array.add(Arrays.stream(beanClass.getDeclaredMethods())
            .filter(f -> f.getName().compareToIgnoreCase(prefix + name) == 0)
            .findFirst().get());
    }
    return array.toArray(new Method[array.size()]);
  }

  @Override
  public String toString() {
    try {
      // The JSON form doubles as the string form. fromJson reads this format back.
      return JsonUtil.toJson(this);
    } catch (IOException e) {
      // toString cannot throw checked exceptions, so serialization failures surface unchecked.
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Creates a GraphTableScheme from a JSON string representation.
   *
   * @param json the JSON string representation
   * @return the GraphTableScheme
   * @throws IOException
   */
  public static GraphTableScheme fromJson(String json) throws IOException {
    return JsonUtil.fromJson(json, GraphTableScheme.class);
  }

}
