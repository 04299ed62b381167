/*
 * Holds one edge row for a Spark graph loader: an optional edge key plus source and destination
 * vertex ids that share one type (long, int or String). Ids come in by parsing text columns in
 * setIds or by reading a DataInput or ByteBuffer, and go out through the matching writeIds
 * methods. For DataInput, the scheme's load-key flag and vertex id type set the layout. The
 * ByteBuffer form always carries the key and a type tag. isTupleValid checks the ids after
 * loading, and compareTo orders edges by source, then destination, then the parent's ordering.
 */
package oracle.pgx.api;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;

import org.apache.commons.lang3.NotImplementedException;

public class GraphEdgeTableTuple extends GraphTableTuple implements Serializable {

  /**
   * Long.MAX_VALUE marks "no key set"; a real key equal to it is treated as absent by
   * writeIds(DataOutput) and isTupleValid.
   */
  private static final long INVALID_EDGE_KEY = Long.MAX_VALUE;

  /**
   * Stays at the sentinel until setKey, readIds, or setIds with the load-key flag assigns it.
   */
  private long edgeKey = INVALID_EDGE_KEY;
  private Comparable srcId;
  private Comparable dstId;

  /**
   * Sets the source and destination vertex ids of this edge.
   */
  public void setId(Comparable srcId, Comparable dstId) {
    this.srcId = srcId;
    this.dstId = dstId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getKey() {
    return edgeKey;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void setKey(long key) {
    this.edgeKey = key;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Comparable getId() {
    throw new NotImplementedException(ErrorMessages.getMessage("NOT_IMPLEMENTED"));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Comparable getSrcId() {
    return srcId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Comparable getDstId() {
    return dstId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GraphTableScheme.Type getType() {
    return GraphTableScheme.Type.EDGE_TABLE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeIds(DataOutput output) throws IOException {
    // The key is written only when set, but readIds(DataInput) reads it only when
    // scheme.getLoadKey() is true, so the two must agree or every later field shifts by 8 bytes.
    if (edgeKey != INVALID_EDGE_KEY) {
      output.writeLong(edgeKey);
    }
    // Both ids must have the same runtime type; a Long source with an Integer destination, for
    // example, falls through to the exception.
    if (srcId instanceof Long && dstId instanceof Long) {
      output.writeLong((Long) srcId);
      output.writeLong((Long) dstId);
    } else if (srcId instanceof Integer && dstId instanceof Integer) {
      output.writeInt((Integer) srcId);
      output.writeInt((Integer) dstId);
    } else if (srcId instanceof String && dstId instanceof String) {
      // writeUTF emits a 2-byte length and modified UTF-8, so each id is limited to 65535 encoded
      // bytes; readUTF in readIds mirrors this.
      output.writeUTF((String) srcId);
      output.writeUTF((String) dstId);
    } else {
      throw new PgxSparkRuntimeException(ErrorMessages.getMessage(
          "UNSUPPORTED_KEY_TYPE", srcId.getClass() + ", " + dstId.getClass()));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void readIds(DataInput input, GraphTableScheme scheme) throws IOException {
    if (scheme.getLoadKey()) {
      edgeKey = input.readLong();
    }
    final IdType idType = scheme.getVertexIdType();
    switch (idType) {
      case LONG:
        srcId = input.readLong();
        dstId = input.readLong();
        break;
      case INTEGER:
        srcId = input.readInt();
        dstId = input.readInt();
        break;
      case STRING:
        srcId = input.readUTF();
        dstId = input.readUTF();
        break;
      default:
        throw new PgxSparkRuntimeException(ErrorMessages.getMessage(
            "UNSUPPORTED_KEY_TYPE", scheme.getVertexIdType()));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeIds(ByteBuffer output) {
    // The ByteBuffer layout is an 8-byte key (written even when unset), a 4-byte IdType ordinal,
    // then both ids; two Long ids take 8+4+8+8 = 28 bytes.
    output.putLong(edgeKey);
    if (srcId instanceof Long && dstId instanceof Long) {
      // The ordinal tag lets readIds(ByteBuffer) decode without a scheme, which requires the same
      // IdType constant order on writer and reader.
      output.putInt(IdType.LONG.ordinal());
      output.putLong((Long)srcId);
      output.putLong((Long)dstId);
    } else if (srcId instanceof Integer && dstId instanceof Integer) {
      output.putInt(IdType.INTEGER.ordinal());
      output.putInt((Integer)srcId);
      output.putInt((Integer)dstId);
    } else if (srcId instanceof String && dstId instanceof String) {
      output.putInt(IdType.STRING.ordinal());
      // readIds decodes each string as a 4-byte length followed by that many UTF-8 bytes, so
      // putString's output must match that layout.
      putString(output, (String) srcId);
      putString(output, (String) dstId);
    } else {
      throw new PgxSparkRuntimeException(ErrorMessages.getMessage(
          "UNSUPPORTED_KEY_TYPE", srcId.getClass() + ", " + dstId.getClass()));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void readIds(ByteBuffer input) {
    edgeKey = input.getLong();
    // A tag outside the IdType range throws ArrayIndexOutOfBoundsException here, before the switch
    // is reached.
    final IdType idType = IdType.values()[input.getInt()];
    switch (idType) {
      case LONG:
        srcId = input.getLong();
        dstId = input.getLong();
        break;
      case INTEGER:
        srcId = input.getInt();
        dstId = input.getInt();
        break;
      case STRING:
        int length = input.getInt();
        byte[] array = new byte[length];
        input.get(array);
        this.srcId = new String(array, StandardCharsets.UTF_8);
        length = input.getInt();
        array = new byte[length];
        input.get(array);
        this.dstId = new String(array, StandardCharsets.UTF_8);
        break;
      default:
        throw new PgxSparkRuntimeException(ErrorMessages.getMessage(
            "UNSUPPORTED_KEY_TYPE", idType));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int setIds(String[] columns, GraphTableScheme scheme) {
    // targetIdx counts consumed columns, and the return value tells the caller where the remaining
    // columns start; with the load-key flag and LONG ids, columns "7", " 1 ", "2" give key 7,
    // source 1, destination 2, and the method returns 3.
    int targetIdx = 0;
    // read edge id if necessary
    if(scheme.getLoadKey()) {
      // trim lets padded fields parse; a non-numeric value throws NumberFormatException.
      this.edgeKey = Long.parseLong(columns[targetIdx++].trim());
    }
    // read vertex ids
    final IdType idType = scheme.getVertexIdType();
    if (idType == IdType.LONG) {
      this.srcId = Long.parseLong(columns[targetIdx++].trim());
      this.dstId = Long.parseLong(columns[targetIdx++].trim());
    } else if (idType == IdType.INTEGER) {
      this.srcId = Integer.parseInt(columns[targetIdx++].trim());
      this.dstId = Integer.parseInt(columns[targetIdx++].trim());
    } else if (idType == IdType.STRING) {
      // String ids are trimmed as well, so surrounding whitespace never becomes part of an id.
      this.srcId = columns[targetIdx++].trim();
      this.dstId = columns[targetIdx++].trim();
    } else {
      throw new PgxSparkRuntimeException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", idType));
    }
    return targetIdx;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isTupleValid(boolean hasLabel, boolean isLoadKey)
      throws IllegalAccessException, InvocationTargetException {
    // The parent's check runs first, and a false result returns before the ids are examined.
    if (!super.isTupleValid(hasLabel, isLoadKey)) {
      return false;
    }

    if (srcId == null) {
      throw new PgxSparkRuntimeException(ErrorMessages.getMessage("SPARK_LOADER_NULL_SOURCE_VERTEX_ID_FOUND"));
    }
    if (dstId == null) {
      throw new PgxSparkRuntimeException(ErrorMessages.getMessage("SPARK_LOADER_NULL_DESTINATION_VERTEX_ID_FOUND"));
    }

    // A missing key is an error only when keys are being loaded; "missing" means the key still
    // equals the sentinel.
    if ((isLoadKey) && (edgeKey == INVALID_EDGE_KEY)) {
      throw new PgxSparkRuntimeException(ErrorMessages.getMessage("SPARK_LOADER_NULL_EDGE_ID_FOUND"));
    }
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int compareTo(GraphTableTuple tuple) {
    // Uses raw Comparable, so ids of different types throw ClassCastException; sources 1 and 2
    // give a negative result, while equal sources and destinations defer to the parent.
    if (getSrcId().equals(tuple.getSrcId())) {
      if (getDstId().equals(tuple.getDstId())) {
        return super.compareTo(tuple);
      } else {
        return getDstId().compareTo(tuple.getDstId());
      }
    } else {
      return getSrcId().compareTo(tuple.getSrcId());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // The edge key is not included in the text.
    return "Edge[srcId: " + getSrcId() + ", dstId: " + getDstId() + "]";
  }
}
