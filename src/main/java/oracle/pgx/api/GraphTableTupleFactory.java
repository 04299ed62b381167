package oracle.pgx.api;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphPropertyConfig;

/**
 * Class to convert POJOs (row of the input table) to a GraphTableTuple and vice versa.
 */
public class GraphTableTupleFactory implements Serializable {
  // methods are not serializable: writeObject writes each as its class, name and parameter types
  private transient Method[] getMethods;
  private transient Method setLabel;
  private transient Method newInstanceMethod;
  private transient Method[] setMethods;

  /**
   * Factory constructor.
   * @param newInstanceMethod A java reflection method invoked on the row factory. Returns a new row instance.
   * @param setLabel A java reflection method to set the label.
   * @param setMethods Array containing java reflection methods to set the values of the columns.
   */
  public GraphTableTupleFactory(Method newInstanceMethod, Method setLabel, Method[] setMethods) {
    this(null, newInstanceMethod, setLabel, setMethods);
  }

  /**
   * Factory constructor.
   * @param getMethods Array containing java reflection methods to get the values of the columns.
   */
  public GraphTableTupleFactory(Method[] getMethods) {
    this(getMethods, null, null, null);
  }

  /**
   * Factory constructor.
   * @param getMethods Array containing java reflection methods to get the values of the columns.
   * @param newInstanceMethod A java reflection method invoked on the row factory. Returns a new row instance.
   * @param setLabel A java reflection method to set the label.
   * @param setMethods Array containing java reflection methods to set the values of the columns.
   */
  public GraphTableTupleFactory(Method[] getMethods, Method newInstanceMethod, Method setLabel,
      Method[] setMethods) {
    this.getMethods = getMethods;
    this.newInstanceMethod = newInstanceMethod;
    this.setLabel = setLabel;
    this.setMethods = setMethods;
  }

  /**
   * Fields are written in a fixed order (get methods, then setLabel and newInstanceMethod as one
   * pair, then set methods), and readObject must read them back in that same order. A null array
   * is written as null, and a null method inside an array is written as a null entry.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    // The middle array is never null, so readObject can always index its two slots, though either
    // slot may hold null.
    for (Method[] methods : new Method[][] {getMethods, {setLabel, newInstanceMethod}, setMethods}) {
      out.writeObject(methods == null ? null : Arrays.stream(methods)
          .map(m -> m == null ? null : new Object[] {m.getDeclaringClass(), m.getName(), m.getParameterTypes()})
          .toArray(Object[][]::new));
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    getMethods = readMethods(in);
    // Slot 0 is setLabel and slot 1 is newInstanceMethod, matching the order in writeObject.
    Method[] labelAndNewInstance = readMethods(in);
    setLabel = labelAndNewInstance[0];
    newInstanceMethod = labelAndNewInstance[1];
    setMethods = readMethods(in);
  }

  private static Method[] readMethods(ObjectInputStream in) throws IOException, ClassNotFoundException {
    Object[][] signatures = (Object[][]) in.readObject();
    if (signatures == null) {
      return null;
    }
    Method[] methods = new Method[signatures.length];
    for (int i = 0; i < signatures.length; i++) {
      try {
        // The lookup uses the declaring class and getDeclaredMethod, so it finds the exact method
        // that was written, including non-public ones.
        methods[i] = signatures[i] == null ? null : ((Class<?>) signatures[i][0])
            .getDeclaredMethod((String) signatures[i][1], (Class<?>[]) signatures[i][2]);
      } catch (NoSuchMethodException e) {
        // A method that no longer exists on its class fails deserialization as an IOException
        // rather than leaving a null method behind.
        throw new InvalidClassException(e.getMessage());
      }
    }
    return methods;
  }

  /**
   * This method inspects the values of a given POJO (row of the input table)
   * and fills the appropriate fields of the graph tuple accordingly.
   *
   * @param row the input POJO for this row
   * @param tableScheme information about the input table of the row
   * @param <T> the type of the POJO
   * @return the tuple filled with the appropriates vertex/edge id, key, label and properties
   */
  public <T> GraphTableTuple getTuple(final T row, GraphTableScheme tableScheme)
      throws IllegalAccessException, InvocationTargetException {
    List<GraphPropertyConfig> propertyConfigs = tableScheme.getPropertySchemes();
    return tableScheme.getTableType() == GraphTableScheme.Type.VERTEX_TABLE
        ? getVertexTableTuple(row, tableScheme, propertyConfigs)
        : getEdgeTableTuple(row, tableScheme, propertyConfigs);
  }

  private <T> GraphTableTuple getVertexTableTuple(final T row,  GraphTableScheme tableScheme, List<GraphPropertyConfig> propertyConfigs)
      throws IllegalAccessException, InvocationTargetException {
    // Vertex columns put the id first, then the label if there is one, then the properties. With a
    // label, properties start at index 2.
    int propertyStartIndex = 1;
    if (tableScheme.getHasLabel()) {
      propertyStartIndex++;
    }
    GraphTableTuple tuple =
        getVertexTuple(row, tableScheme.getHasLabel(), tableScheme.getVertexIdType());
    getProperties(row, propertyStartIndex, tuple, propertyConfigs);
    return tuple;
  }

  private <T> GraphTableTuple getEdgeTableTuple(final T row, GraphTableScheme tableScheme, List<GraphPropertyConfig> propertyConfigs)
      throws IllegalAccessException, InvocationTargetException {
    // Edge columns put source and destination first, then the key and label if present, then the
    // properties. For example, with both a key and a label, properties start at index 4.
    int propertyStartIndex = 2;
    if (tableScheme.getHasLabel()) {
      propertyStartIndex++;
    }
    if (tableScheme.getLoadKey()) {
      propertyStartIndex++;
    }
    GraphTableTuple tuple = getEdgeTuple(row, tableScheme.getHasLabel(), tableScheme.getVertexIdType(), tableScheme.getLoadKey());
    getProperties(row, propertyStartIndex, tuple, propertyConfigs);
    return tuple;
  }

  private <T> void getProperties(final T row, int propertyStartIndex, GraphTableTuple tuple, List<GraphPropertyConfig> propertyConfigs)
      throws IllegalAccessException, InvocationTargetException {
    // The get methods from the start index onward must line up one to one with propertyConfigs, or
    // get throws IndexOutOfBoundsException.
    for (int i = propertyStartIndex; i < getMethods.length; i++) {
      // The getter is invoked a second time to read the value. A Timestamp is stored as a
      // LocalDateTime, and getRow converts it back.
      if(getMethods[i].invoke(row) instanceof Timestamp) {
        tuple.addProperty(propertyConfigs.get(i - propertyStartIndex).getType(),
            ((Timestamp) getMethods[i].invoke(row)).toLocalDateTime());
      } else {
        tuple.addProperty(propertyConfigs.get(i - propertyStartIndex).getType(), getMethods[i].invoke(row));
      }
    }
  }

  private <T> GraphVertexTableTuple getVertexTuple(final T row, boolean hasLabel, IdType idType)
      throws IllegalAccessException, InvocationTargetException {
    GraphVertexTableTuple tuple = new GraphVertexTableTuple();

    // Only INTEGER, LONG and STRING ids are accepted; any other id type throws.
    switch (idType) {
      case INTEGER:
      case LONG:
      case STRING:
        tuple.setId((Comparable) getMethods[GraphTableTuple.VERTEX_ID_METHOD_INDEX].invoke(row));
        if (hasLabel) {
          tuple.setLabel((String) getMethods[GraphTableTuple.VERTEX_LABEL_METHOD_INDEX].invoke(row));
        }
        return tuple;
      default:
        throw new PgxSparkRuntimeException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", idType));
    }
  }

  private <T> GraphEdgeTableTuple getEdgeTuple(final T row, boolean hasLabel, IdType idType, boolean isLoadKey)
      throws IllegalAccessException, InvocationTargetException {
      GraphEdgeTableTuple tuple = new GraphEdgeTableTuple();

      switch (idType) {
        case INTEGER:
        case LONG:
        case STRING:
          tuple.setId((Comparable) getMethods[GraphTableTuple.EDGE_SRCID_METHOD_INDEX].invoke(row),
              (Comparable) getMethods[GraphTableTuple.EDGE_DESTID_METHOD_INDEX].invoke(row));
          if (isLoadKey) {
            tuple.setKey((Long)getMethods[GraphTableTuple.EDGE_ID_METHOD_INDEX].invoke(row));
          }
          if (hasLabel) {
            // With no key column, the label sits directly after source and destination, at index
            // 2.
            tuple.setLabel((String) getMethods[isLoadKey ? GraphTableTuple.EDGE_LABEL_METHOD_INDEX : 2].invoke(row));
          }
          return tuple;
        default:
          throw new PgxSparkRuntimeException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", idType));
      }
  }

  /**
   * This method fills the given POJO with the information contained in the
   * tuple.
   *
   * @param graphTableTuple an object storing id, key, label and properties of the vertex/edge
   * @param beanClass the vertex or edge table POJO
   * @param rowFactory if not null, will be used to get new instances of the row
   * @param tableScheme information about the input table of the graph tuple
   * @return the POJO corresponding to the vertex/edge table
   */
  public <T> T getRow(GraphTableTuple graphTableTuple, Class<T> beanClass, Object rowFactory, GraphTableScheme tableScheme)
      throws InstantiationException, IllegalAccessException, InvocationTargetException {
    T instance;
    // A row factory takes precedence over the bean's constructor. Its result is cast without a
    // check.
    if (rowFactory != null) {
        instance = (T)newInstanceMethod.invoke(rowFactory);
    } else {
      try {
        // Without a row factory, the bean class needs a no-argument constructor.
        instance = beanClass.newInstance();
      } catch (InstantiationException e) {
        throw new InstantiationException(ErrorMessages
            .getMessage("SPARK_LOADER_NO_DEFAULT_CONSTRUCTOR_DEFINED", beanClass.getName()));
      }
    }
    // This requires set methods, so a factory built from get methods alone cannot produce rows.
    int propertyStartIndex = 1;

    if (tableScheme.getTableType() == GraphTableScheme.Type.VERTEX_TABLE) {
      if (tableScheme.getHasLabel()) {
        propertyStartIndex++;
      }
      setMethods[GraphTableTuple.VERTEX_ID_METHOD_INDEX].invoke(instance, graphTableTuple.getId());
    } else {
      propertyStartIndex++;
      if (tableScheme.getHasLabel()) {
        propertyStartIndex++;
      }
      if (tableScheme.getLoadKey()) {
        propertyStartIndex++;
        setMethods[GraphTableTuple.EDGE_ID_METHOD_INDEX].invoke(instance, graphTableTuple.getKey());
      }
      setMethods[GraphTableTuple.EDGE_SRCID_METHOD_INDEX].invoke(instance, graphTableTuple.getSrcId());
      setMethods[GraphTableTuple.EDGE_DESTID_METHOD_INDEX].invoke(instance, graphTableTuple.getDstId());
    }
    if (tableScheme.getHasLabel()) {
        // The label is set through setLabel, not through setMethods, even though its column still
        // moves the property start index.
        setLabel.invoke(instance, graphTableTuple.getLabel());
    }
    List<Serializable> properties = graphTableTuple.getProperties();
    for(int i=propertyStartIndex; i < setMethods.length; i++){
      Class<?>[] params = setMethods[i].getParameterTypes();
      // Each property setter must take at least one parameter. A Timestamp parameter expects the
      // stored property to be a LocalDateTime.
      if (params[0].equals(Timestamp.class)) {
        setMethods[i].invoke(instance, Timestamp.valueOf((LocalDateTime) properties.get(i - propertyStartIndex)));
      } else {
        setMethods[i].invoke(instance, properties.get(i - propertyStartIndex));
      }
    }
    return instance;
  }
}
