/*
 * Holds one vertex row of a graph table, whose only identity is a single id that is an Integer,
 * Long or String. setIds fills the id from text columns, while the two writeIds/readIds pairs move
 * it through a DataOutput or DataInput or a ByteBuffer. The DataInput reader takes the id type
 * from the scheme, and the ByteBuffer reader takes it from a tag written by writeIds(ByteBuffer).
 * Validity checks and ordering handle the id first and then defer to the parent class.
 */
package oracle.pgx.api;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;

import org.apache.commons.lang3.NotImplementedException;

public class GraphVertexTableTuple extends GraphTableTuple implements Serializable {

  /**
   * Must be an Integer, Long or String for writeIds to succeed; a null value makes isTupleValid
   * throw.
   */
  public Comparable id;

  @Override
  public long getKey() {
    throw new NotImplementedException(ErrorMessages.getMessage("NOT_IMPLEMENTED"));
  }

  @Override
  public void setKey(long key) {
    throw new NotImplementedException(ErrorMessages.getMessage("NOT_IMPLEMENTED"));
  }

  public void setId(Comparable id) {
    this.id = id;
  }

  @Override
  public Comparable getId() {
    return id;
  }

  @Override
  public Comparable getSrcId() {
    throw new NotImplementedException(ErrorMessages.getMessage("NOT_IMPLEMENTED"));
  }

  @Override
  public Comparable getDstId() {
    throw new NotImplementedException(ErrorMessages.getMessage("NOT_IMPLEMENTED"));
  }

  @Override
  public GraphTableScheme.Type getType() {
    return GraphTableScheme.Type.VERTEX_TABLE;
  }

  @Override
  public void writeIds(DataOutput output) throws IOException {
    // This form writes no type tag, so the matching readIds must learn the type from the scheme; a
    // Long id writes just its 8 bytes.
    if (id instanceof Long) {
      output.writeLong((Long)id);
    } else if (id instanceof Integer) {
      output.writeInt((Integer)id);
    } else if (id instanceof String) {
      output.writeUTF((String)id);
    } else {
      throw new PgxSparkRuntimeException(
          ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", id.getClass()));
    }
  }

  @Override
  public void readIds(DataInput input, GraphTableScheme scheme) throws IOException {
    IdType keyType = scheme.getVertexIdType();
    switch (keyType) {
      case INTEGER:
        id = input.readInt();
        break;
      case LONG:
        id = input.readLong();
        break;
      case STRING:
        id = input.readUTF();
        break;
      default:
        throw new PgxSparkRuntimeException(
            ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", scheme.getVertexIdType()));
    }
  }

  @Override
  public void writeIds(ByteBuffer output) {
    if (id instanceof Long) {
      // The IdType ordinal goes first so readIds(ByteBuffer) can choose the type without a scheme;
      // a Long id takes 4 bytes of tag plus 8 of value.
      output.putInt(IdType.LONG.ordinal());
      output.putLong((Long)id);
    } else if (id instanceof Integer) {
      output.putInt(IdType.INTEGER.ordinal());
      output.putInt((Integer)id);
    } else if (id instanceof String) {
      output.putInt(IdType.STRING.ordinal());
      putString(output, (String)id);
    } else {
      throw new PgxSparkRuntimeException(
          ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", id.getClass()));
    }
  }

  @Override
  public void readIds(ByteBuffer input) {
    // Reads the tag written by writeIds(ByteBuffer); an ordinal outside IdType's range throws
    // ArrayIndexOutOfBoundsException before the switch.
    IdType idType = IdType.values()[input.getInt()];
    switch (idType) {
      case INTEGER:
        id = input.getInt();
        break;
      case LONG:
        id = input.getLong();
        break;
      case STRING:
        id = getString(input);
        break;
      default:
        throw new PgxSparkRuntimeException(
            ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", idType));
    }
  }

  @Override
  public int setIds(String[] columns, final GraphTableScheme scheme) {
    IdType idType = scheme.getVertexIdType();
    switch (idType) {
      case INTEGER:
        // Only the first column is read, trimmed of surrounding whitespace; a non-numeric value
        // throws NumberFormatException.
        id = Integer.parseInt(columns[0].trim());
        break;
      case LONG:
        id = Long.parseLong(columns[0].trim());
        break;
      case STRING:
        id = columns[0].trim();
        break;
      default:
        throw new PgxSparkRuntimeException(
            ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", idType));
    }
    // Returns 1, matching the single column read above.
    return 1;
  }

  @Override
  public boolean isTupleValid(boolean hasLabel, boolean isLoadKey)
      throws IllegalAccessException, InvocationTargetException {
    if (!super.isTupleValid(hasLabel, isLoadKey)) {
      return false;
    }
    // A null id raises an error instead of returning false, and it is checked only after the
    // parent checks pass.
    if (this.id == null) {
      throw new PgxSparkRuntimeException(
          ErrorMessages.getMessage("SPARK_LOADER_NULL_VERTEX_ID_FOUND"));
    }
    return true;
  }

  @Override
  public int compareTo(GraphTableTuple tuple) {
    // Orders by id and uses the parent comparison only on equal ids. An Integer 1 and a Long 1 are
    // not equal, and their compareTo throws ClassCastException.
    if (this.getId().equals(tuple.getId())) {
      return super.compareTo(tuple);
    } else {
      return this.getId().compareTo(tuple.getId());
    }
  }

  @Override
  public String toString() {
    return "Vertex" +
        "[id: " + this.getId() + "]";
  }
}
