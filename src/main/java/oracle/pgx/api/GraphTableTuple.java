/*
 * Represents one row of a vertex or edge shadow table and moves it between three forms: parsed
 * text columns, a stream written with DataOutput, and a self-describing ByteBuffer record.
 * set(String[], scheme) fills the ids through the subclass's setIds, then the optional label, then
 * one parsed value per scheme property. flat and unflat write and read ids, label and raw property
 * values with no type tags, so the reader must use a scheme with the same label flag and property
 * types in the same order. toByteArray, set(ByteBuffer) and createTuple use a leading type byte, a
 * label-presence byte, a short property count and an int type ordinal before each value, so they
 * decode without a scheme. The label and the property list are the state these paths share.
 */
package oracle.pgx.api;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.GmParseException;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.config.GraphPropertyConfig;

/**
 * The base class of a tuple (row) of a shadow (vertex or edge) table.
 */
public abstract class GraphTableTuple implements Serializable, Comparable<GraphTableTuple> {
    /**
     * The ordinal of this enum is written as a single byte in the ByteBuffer form: 0 means no
     * label follows, 1 means a length-prefixed label follows, so reordering the constants changes
     * the encoded format.
     */
    private enum LabelExist {
        NOT_EXIST, EXIST,
    }

    /**
     * Identifies the serialized form of this class for Java serialization.
     */
    public static final long serialVersionUID = -648992233749558348L;
    public static final int VERTEX_ID_METHOD_INDEX = 0;
    public static final int EDGE_ID_METHOD_INDEX = 2;
    public static final int EDGE_SRCID_METHOD_INDEX = 0;
    public static final int EDGE_DESTID_METHOD_INDEX = 1;
    public static final int VERTEX_LABEL_METHOD_INDEX = 1;
    public static final int EDGE_LABEL_METHOD_INDEX = 3;

    /**
     * The value byte of this type is the first byte of the ByteBuffer form; set(ByteBuffer) checks
     * it and createTuple uses it to choose the subclass.
     */
    public abstract GraphTableScheme.Type getType();

    public abstract long getKey();

    public abstract void setKey(long key);

    public abstract Comparable getId();

    public abstract Comparable getSrcId();

    public abstract Comparable getDstId();

    /**
     * The write and read methods for ids must produce and consume the same bytes, because the
     * label and properties are read right after them.
     */
    public abstract void writeIds(DataOutput output) throws IOException;

    public abstract void writeIds(ByteBuffer byteBuffer);

    public abstract void readIds(DataInput input, GraphTableScheme scheme) throws IOException;

    public abstract void readIds(ByteBuffer byteBuffer);

    /**
     * Returns the index of the first column not consumed by the ids; set uses it to locate the
     * label and property columns.
     */
    public abstract int setIds(String[] columns, GraphTableScheme scheme);

    /**
     * Null until the first addProperty or setProperties call; getNumProperties and the writers
     * treat null as an empty list. Values are kept in scheme property order.
     */
    private ArrayList<Serializable> properties;
    /**
     * Null means the tuple has no label; the ByteBuffer form records whether it is present, while
     * the stream form relies on the scheme's label flag.
     */
    private String label;

    public String getLabel() {
        return label;
    }

    /**
     * Set the label of the tuple.
     *
     * @param label
     *            the label of the tuple
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Set the values of the tuple based on the source table's column values.
     *
     * @param columns
     *            the columns' values of the source table row from which the tuple was read
     * @param scheme
     *            the tuple shadow table's scheme
     */
    public void set(String[] columns, GraphTableScheme scheme) {
        try {
            // For example, if setIds returns 2 and the scheme has a label, the label is columns[2]
            // and the properties are columns[3] through the end.
            int startIdx = setIds(columns, scheme);
            if (scheme.getHasLabel()) {
                setLabel(columns[startIdx++]);
            }
            // Takes every remaining column; parseProperties rejects the row unless their count
            // equals the number of scheme properties.
            setProperties(parseProperties(Arrays.copyOfRange(columns, startIdx, columns.length), scheme));
        } catch (GmParseException e) {
            // Wraps the checked parse error so callers of set need not declare it.
            throw new PgxSparkRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Set the fields in this tuple using the specified {@link ByteBuffer}
     *
     * @param byteBuffer
     *            the {@link ByteBuffer} that contains the values
     */
    protected GraphTableTuple set(ByteBuffer byteBuffer) {
        // Reading the type byte advances the buffer; a mismatch with this subclass's type throws
        // before ids or properties are read.
        byte tupleType = byteBuffer.get();
        if (tupleType != getType().value) {
            throw new PgxSparkRuntimeException(ErrorMessages.getMessage(
                                                                        "SPARK_LOADER_TUPLE_TYPE_MISMATCH",
                                                                        getType(),
                                                                        tupleType));
        }
        // Empties the earlier properties so a reused tuple does not append to them; the label is
        // replaced only when the buffer marks it present.
        clear();
        // Ids, label and properties are read in the same order toByteArray writes them.
        readIds(byteBuffer);
        readLabel(byteBuffer);
        readProperty(byteBuffer);
        return this;
    }

    /**
     * Flat the tuple into a DataOutputStream
     *
     * @param output
     *            the target output for the tuple
     */
    public void flat(DataOutputStream output) throws IOException {
        // The stream form has no count and no type tags: ids, the label only when non-null, then
        // each value in list order. unflat rebuilds types from the scheme, so the Java type at
        // each position must match the scheme's property type there.
        writeIds(output);
        writeLabel(output);
        if (properties != null) {
            for (Serializable obj : properties) {
                if (obj instanceof Boolean) {
                    output.writeBoolean((boolean) obj);
                } else if (obj instanceof Integer) {
                    output.writeInt((int) obj);
                } else if (obj instanceof Long) {
                    output.writeLong((long) obj);
                } else if (obj instanceof Float) {
                    output.writeFloat((float) obj);
                } else if (obj instanceof Double) {
                    output.writeDouble((double) obj);
                } else if (obj instanceof Date) {
                    // A Date is written as milliseconds since the epoch.
                    output.writeLong(((Date) obj).getTime());
                } else if (obj instanceof String) {
                    // writeUTF stores a two-byte length and modified UTF-8, so strings longer than
                    // 65535 encoded bytes throw UTFDataFormatException.
                    output.writeUTF((String) obj);
                } else if (obj instanceof LocalDate) {
                    // A LocalDate is written as its epoch-day count; toIntExact throws
                    // ArithmeticException if that count does not fit in an int.
                    output.writeInt(Math.toIntExact(((LocalDate) obj).getLong(ChronoField.EPOCH_DAY)));
                } else if (obj instanceof LocalTime) {
                    // Milliseconds since midnight always fit in an int, at most 86,399,999.
                    output.writeInt(((LocalTime) obj).get(ChronoField.MILLI_OF_DAY));
                } else if (obj instanceof LocalDateTime) {
                    output.writeLong(TemporalTypeUtils
                            .getMillisFromTimestamp((LocalDateTime) obj));
                } else if (obj instanceof OffsetTime) {
                    // Two ints follow: the local time of day in milliseconds, then the offset in
                    // seconds, for example 7200 for +02:00.
                    output.writeInt(((OffsetTime) obj).toLocalTime().get(ChronoField.MILLI_OF_DAY));
                    output.writeInt(((OffsetTime) obj).getOffset().getTotalSeconds());
                } else if (obj instanceof OffsetDateTime) {
                    // The millis come from the local date-time, so the offset is not applied to
                    // them; it is written separately as seconds.
                    output.writeLong(TemporalTypeUtils
                            .getMillisFromTimestamp(((OffsetDateTime) obj).toLocalDateTime()));
                    output.writeInt(((OffsetDateTime) obj).getOffset().getTotalSeconds());
                } else {
                    // Any other type, such as Short, stops the write with an exception; a null
                    // element reaches getClass and throws NullPointerException.
                    throw new UnsupportedOperationException(ErrorMessages.getMessage(
                                                                                     "UNSUPPORTED_SOLUTION_TYPE",
                                                                                     obj.getClass()));
                }
            }
        }
    }

    /**
     * Unflat the tuple from a DataInputStream
     *
     * @param input
     *            the source input that contains the tuple's values
     * @param scheme
     *            the tuple shadow table's scheme
     */
    public void unflat(DataInputStream input, GraphTableScheme scheme) throws IOException {
        // Mirrors flat: ids, then the label only when the scheme has one. Values are appended with
        // addProperty, so properties already in the tuple are kept.
        readIds(input, scheme);
        readLabel(input, scheme);
        // The number of values to read comes from the scheme, not from the stream.
        for (GraphPropertyConfig property : scheme.getPropertySchemes()) {
            switch (property.getType()) {
                case BOOLEAN:
                    addProperty(input.readBoolean());
                    break;
                case INTEGER:
                    addProperty(input.readInt());
                    break;
                case LONG:
                    addProperty(input.readLong());
                    break;
                case FLOAT:
                    addProperty(input.readFloat());
                    break;
                case DOUBLE:
                    addProperty(input.readDouble());
                    break;
                case STRING:
                    addProperty(input.readUTF());
                    break;
                case DATE:
                    addProperty(new Date(input.readLong()));
                    break;
                case LOCAL_DATE:
                    addProperty(TemporalTypeUtils.parseLocalDate(input.readInt()));
                    break;
                case TIME:
                    addProperty(TemporalTypeUtils.parseTimeFromMillis(input.readInt()));
                    break;
                case TIMESTAMP:
                    addProperty(TemporalTypeUtils.parseTimestamp(input.readLong()));
                    break;
                case TIME_WITH_TIMEZONE:
                    // Time is read before zone, matching the order flat writes them.
                    int time = input.readInt();
                    int zone = input.readInt();
                    addProperty(TemporalTypeUtils.parseTimeWithTimezone(time, zone));
                    break;
                case TIMESTAMP_WITH_TIMEZONE:
                    long timestamp = input.readLong();
                    // Reuses the zone variable declared in the previous case, which is legal
                    // because all switch cases share one scope.
                    zone = input.readInt();
                    addProperty(TemporalTypeUtils.parseTimestampWithTimezone(timestamp, zone));
                    break;
                default:
                    throw new UnsupportedOperationException(ErrorMessages.getMessage(
                                                                                     "UNSUPPORTED_SOLUTION_TYPE",
                                                                                     property.getType()));
            }
        }
    }

    /**
     * Write the tuple to a {@link ByteBuffer}
     *
     * @param byteBuffer
     *            the target buffer for the tuple
     */
    public int toByteArray(ByteBuffer byteBuffer) {
        // Records the start so the method can return the bytes written. The buffer needs room for
        // the whole record, otherwise BufferOverflowException is thrown after a partial write.
        int mark = byteBuffer.position();
        byteBuffer.put(getType().value);
        writeIds(byteBuffer);
        writeLabel(byteBuffer);
        writeProperty(byteBuffer);
        return byteBuffer.position() - mark;
    }

    /**
     * Clear all fields of the tuple.
     */
    public void clear() {
        // Only properties are emptied; the ids and the label are left as they are.
        if (properties != null) {
            properties.clear();
        }
    }

    /**
     * Add a property to tuple's property list. If the property is null, its value will be converted to the
     * default value of the PropertyType.
     *
     * @param propertyType
     *            the type of property
     * @param property
     *            the value of the property
     * @return this tuple being modified by adding the a new property to it
     */
    public GraphTableTuple addProperty(PropertyType propertyType, Object property) {
        // Replacing null with the type's default keeps every later value at its scheme position.
        if (property == null) {
            addProperty(propertyType.getDefaultValue());
        } else {
            addProperty(property);
        }
        return this;
    }

    /**
     * Add a property to tuple's property list.
     *
     * @param property
     *            the value of the property
     * @return this tuple being modified by adding the a new property to it
     */
    public GraphTableTuple addProperty(Object property) {
        if (properties == null) {
            properties = new ArrayList<>();
        }
        // A value that is not Serializable throws ClassCastException here.
        properties.add((Serializable) property);
        return this;
    }

    /**
     * Set properties variable
     *
     * @param properties
     *            the list of properties
     */
    public void setProperties(ArrayList<Serializable> properties) {
        // Stores the given list itself, so later addProperty calls change the caller's list too.
        this.properties = properties;
    }

    /**
     * Get list of properties
     *
     * @return the list of properties of the tuple
     */
    public List<Serializable> getProperties() {
        // Returns the internal list, or null when no property was ever added or set.
        return properties;
    }

    /**
     * Get the number of properties in the tuple
     *
     * @return the number of properties in the tuple
     */
    public int getNumProperties() {
        return (properties == null) ? 0 : properties.size();
    }

    private ArrayList<Serializable> parseProperties(String[] properties,
            GraphTableScheme scheme)
                    throws GmParseException {
        int i = 0;
        // For example, a scheme with 3 properties and a row with 2 property columns throws before
        // any value is parsed.
        if (properties.length != scheme.getPropertySchemes().size()) {
            throw new GmParseException(ErrorMessages.getMessage(
                                                                "PROPERTY_COUNT_MISMATCH",
                                                                "",
                                                                scheme.getPropertySchemes().size(),
                                                                properties.length));
        }
        ArrayList<Serializable> props = new ArrayList<>(scheme.getPropertySchemes().size());
        for (GraphPropertyConfig conf : scheme.getPropertySchemes()) {
            PropertyType type = conf.getType();
            // i walks the columns in the same order as the scheme properties, so column k is
            // parsed with property k's type.
            Serializable prop = (Serializable) type.parse(properties[i++]);
            props.add(prop);
        }
        return props;
    }

    private int writeLabel(ByteBuffer byteBuffer) {
        int mark = byteBuffer.position();
        // For example, the label "person" is written as flag byte 1, an int 6 and 6 UTF-8 bytes,
        // so the method returns 11; with no label it writes one byte 0 and returns 1.
        if (getLabel() == null) {
            byteBuffer.put((byte) LabelExist.NOT_EXIST.ordinal());
        } else {
            byteBuffer.put((byte) LabelExist.EXIST.ordinal());
            putString(byteBuffer, getLabel());
        }
        return byteBuffer.position() - mark;
    }

    private void writeLabel(DataOutput output) throws IOException {
        // The stream form writes no presence flag; readLabel relies on the scheme to know whether
        // a label follows.
        if (getLabel() != null) {
            output.writeUTF(getLabel());
        }
    }

    private void readLabel(ByteBuffer input) {
        // The byte is used as an index into the enum values, so a byte other than 0 or 1 throws
        // ArrayIndexOutOfBoundsException.
        LabelExist exist = LabelExist.values()[input.get()];
        if (exist == LabelExist.EXIST) {
            setLabel(getString(input));
        }
    }

    private void readLabel(DataInput input, GraphTableScheme scheme) throws IOException {
        if (scheme.getHasLabel()) {
            setLabel(input.readUTF());
        }
    }

    private void readProperty(ByteBuffer byteBuffer) {
        // Each property then starts with an int type ordinal, so the record decodes without a
        // scheme.
        short numProps = byteBuffer.getShort();
        for (int i = 0; i < numProps; ++i) {
            // The ordinal indexes PropertyType.values(), so the enum order must be the same on the
            // writing and reading side.
            PropertyType propType = PropertyType.values()[byteBuffer.getInt()];
            switch (propType) {
                case BOOLEAN:
                    // Any positive byte reads as true; the writer only produces 1 or 0.
                    addProperty(byteBuffer.get() > 0 ? Boolean.TRUE : Boolean.FALSE);
                    break;
                case INTEGER:
                    addProperty(byteBuffer.getInt());
                    break;
                case LONG:
                    addProperty(byteBuffer.getLong());
                    break;
                case FLOAT:
                    addProperty(byteBuffer.getFloat());
                    break;
                case DOUBLE:
                    addProperty(byteBuffer.getDouble());
                    break;
                case STRING:
                    addProperty(getString(byteBuffer));
                    break;
                case DATE:
                    addProperty(new Date(byteBuffer.getLong()));
                    break;
                case LOCAL_DATE:
                    addProperty(TemporalTypeUtils.parseLocalDate(byteBuffer.getInt()));
                    break;
                case TIME:
                    addProperty(TemporalTypeUtils.parseTimeFromMillis(byteBuffer.getInt()));
                    break;
                case TIMESTAMP:
                    addProperty(TemporalTypeUtils.parseTimestamp(byteBuffer.getLong()));
                    break;
                case TIME_WITH_TIMEZONE:
                    // Java evaluates arguments left to right, so the time int is read before the
                    // offset int, as writeProperty puts them.
                    addProperty(TemporalTypeUtils.parseTimeWithTimezone(byteBuffer.getInt(),
                                                                        byteBuffer.getInt()));
                    break;
                case TIMESTAMP_WITH_TIMEZONE:
                    addProperty(TemporalTypeUtils.parseTimestampWithTimezone(byteBuffer.getLong(),
                                                                             byteBuffer.getInt()));
                    break;
                default:
                    throw new UnsupportedOperationException(ErrorMessages.getMessage(
                                                                                     "UNSUPPORTED_SOLUTION_TYPE",
                                                                                     propType));
            }
        }
    }

    /**
     * Layout: a short count, then for each value an int type ordinal and the value bytes; a null
     * list writes count 0 and returns 2.
     */
    private int writeProperty(ByteBuffer byteBuffer) {
        int mark = byteBuffer.position();
        if (properties == null) {
            byteBuffer.putShort((short) 0);
        } else {
            byteBuffer.putShort((short) properties.size());
            for (Serializable obj : properties) {
                if (obj instanceof Boolean) {
                    byteBuffer.putInt(PropertyType.BOOLEAN.ordinal());
                    // equals(true) autoboxes the literal, so only Boolean.TRUE produces byte 1.
                    byteBuffer.put(obj.equals(true) ? (byte) 1 : (byte) 0);
                } else if (obj instanceof Integer) {
                    byteBuffer.putInt(PropertyType.INTEGER.ordinal());
                    byteBuffer.putInt((int) obj);
                } else if (obj instanceof Long) {
                    byteBuffer.putInt(PropertyType.LONG.ordinal());
                    byteBuffer.putLong((long) obj);
                } else if (obj instanceof Float) {
                    byteBuffer.putInt(PropertyType.FLOAT.ordinal());
                    byteBuffer.putFloat((float) obj);
                } else if (obj instanceof Double) {
                    byteBuffer.putInt(PropertyType.DOUBLE.ordinal());
                    byteBuffer.putDouble((double) obj);
                } else if (obj instanceof Date) {
                    byteBuffer.putInt(PropertyType.DATE.ordinal());
                    byteBuffer.putLong(((Date) obj).getTime());
                } else if (obj instanceof String) {
                    byteBuffer.putInt(PropertyType.STRING.ordinal());
                    // Strings use the int-length UTF-8 form of putString rather than writeUTF, so
                    // they have no 65535-byte limit here.
                    putString(byteBuffer, (String) obj);
                } else if (obj instanceof LocalDate) {
                    byteBuffer.putInt(PropertyType.LOCAL_DATE.ordinal());
                    byteBuffer.putInt(Math.toIntExact(((LocalDate) obj).getLong(ChronoField.EPOCH_DAY)));
                } else if (obj instanceof LocalTime) {
                    byteBuffer.putInt(PropertyType.TIME.ordinal());
                    byteBuffer.putInt(((LocalTime) obj).get(ChronoField.MILLI_OF_DAY));
                } else if (obj instanceof LocalDateTime) {
                    byteBuffer.putInt(PropertyType.TIMESTAMP.ordinal());
                    byteBuffer.putLong(TemporalTypeUtils
                            .getMillisFromTimestamp((LocalDateTime) obj));
                } else if (obj instanceof OffsetTime) {
                    byteBuffer.putInt(PropertyType.TIME_WITH_TIMEZONE.ordinal());
                    byteBuffer.putInt(((OffsetTime) obj).toLocalTime().get(ChronoField.MILLI_OF_DAY));
                    byteBuffer.putInt(((OffsetTime) obj).getOffset().getTotalSeconds());
                } else if (obj instanceof OffsetDateTime) {
                    byteBuffer.putInt(PropertyType.TIMESTAMP_WITH_TIMEZONE.ordinal());
                    byteBuffer.putLong(TemporalTypeUtils.getMillisFromTimestamp(
                                                                                ((OffsetDateTime) obj)
                                                                                        .toLocalDateTime()));
                    byteBuffer.putInt(((OffsetDateTime) obj).getOffset().getTotalSeconds());
                } else {
                    throw new UnsupportedOperationException(ErrorMessages.getMessage(
                                                                                     "UNSUPPORTED_SOLUTION_TYPE",
                                                                                     obj.getClass()));
                }
            }
        }
        // The returned size lets toByteArray report the full record length.
        return byteBuffer.position() - mark;
    }

    /**
     * Writes a 4-byte byte count and then the UTF-8 bytes; for example "é" encodes to 2 bytes, so
     * 6 bytes are written in total.
     */
    protected static void putString(ByteBuffer byteBuffer, String string) {
        final byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        byteBuffer.putInt(bytes.length);
        byteBuffer.put(bytes);
    }

    /**
     * Reads exactly the stored number of bytes; BufferUnderflowException is thrown if fewer
     * remain.
     */
    protected static String getString(ByteBuffer byteBuffer) {
        int length = byteBuffer.getInt();
        final byte[] array = new byte[length];
        byteBuffer.get(array);
        return new String(array, StandardCharsets.UTF_8);
    }

    /**
     * Create a new Tuple, either a vertex or edge tuple depending on the first byte value.
     *
     * @param byteBuffer
     *            the data for this tuple
     *
     * @return a new Tuple, or null if the first byte matches no tuple type
     */
    public static GraphTableTuple createTuple(ByteBuffer byteBuffer) {
        // mark, get and reset peek at the type byte without consuming it, because set(ByteBuffer)
        // reads and checks that byte itself.
        byteBuffer.mark();
        byte typeByte = byteBuffer.get();
        byteBuffer.reset();
        if (typeByte == GraphTableScheme.Type.VERTEX_TABLE.value) {
            return new GraphVertexTableTuple().set(byteBuffer);
        }
        if (typeByte == GraphTableScheme.Type.EDGE_TABLE.value) {
            return new GraphEdgeTableTuple().set(byteBuffer);
        }
        // For an unknown type byte the buffer position is left at the start of the record.
        return null;
    }

    /**
     * Validate that the tuple has a label when a label is required.
     *
     * @return true if the tuple is valid
     * @throws PgxSparkRuntimeException
     *             if a label is required but missing
     */
    public boolean isTupleValid(boolean hasLabel, boolean isLoadKey)
            throws IllegalAccessException, InvocationTargetException {
        // Only the label is checked; the result is true whenever no exception is thrown.
        if (hasLabel) {
            if (label == null) {
                throw new PgxSparkRuntimeException(ErrorMessages.getMessage(
                                                                            "SPARK_LOADER_NULL_LABEL_FOUND"));
            }
        }

        return true;
    }

    @Override
    public int compareTo(GraphTableTuple tuple) {
        // Orders tuples by their properties alone; ids and label are ignored.
        int numProps = this.getNumProperties();
        int targetProps = tuple.getNumProperties();

        // With equal nonzero counts, the first unequal pair decides; for example (1, "a") against
        // (1, "b") compares "a" with "b" and returns a negative value. Values at the same position
        // must be mutually comparable, otherwise ClassCastException is thrown, and a null property
        // throws NullPointerException at equals.
        if (numProps == targetProps && numProps > 0) {
            Iterator<Serializable> targetProperties = tuple.getProperties().iterator();

            for (Serializable property : this.getProperties()) {
                Serializable targetProperty = targetProperties.next();
                if (!property.equals(targetProperty)) {
                    return ((Comparable) property).compareTo(targetProperty);
                }
            }
            return 0;
        }

        // Different counts order by count, so a tuple with 2 properties sorts before one with 3;
        // two tuples without properties compare as 0.
        return Integer.compare(numProps, targetProps);
    }
}
