/*
 * Exercises vertex and edge GraphTableTuple values in four ways. First, a binary round trip:
 * toByteArray writes into a ByteBuffer and createTuple reads it back. Second, a stream round trip:
 * flat writes and unflat reads back, which needs a target tuple and a scheme. Third, parsing split
 * text columns with set against a scheme. Fourth, ordering by compareTo. The helpers build a
 * scheme with one property of each PropertyType and compare two tuples by type, ids, label and
 * properties.
 */
package oracle.pgx.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

import org.junit.Test;

public class GraphTableTupleTest {

  // one value of every property type, in the order of PropertyType
  private static final List<Object> VALUES = Arrays.asList(true, 7, 1L << 40, 1.5f, 2.25, "caf\u00e9",
      new Date(1_234_567_890_123L), LocalDate.of(1969, 7, 20), LocalTime.of(10, 15, 30, 123_000_000),
      LocalDateTime.of(2020, 2, 29, 23, 59, 58, 7_000_000), OffsetTime.of(8, 0, 0, 0, ZoneOffset.ofHours(2)),
      OffsetDateTime.of(1999, 12, 31, 22, 0, 1, 0, ZoneOffset.ofHoursMinutes(-5, -30)));

  @Test
  public void tuplesSurviveBothEncodings() throws Exception {
    GraphVertexTableTuple vertex = new GraphVertexTableTuple();
    vertex.setId(3L);
    vertex.setLabel("person");
    GraphEdgeTableTuple edge = new GraphEdgeTableTuple();
    edge.setId("a", "b");
    edge.setKey(42);
    edge.setLabel("knows");
    VALUES.forEach(value -> {
      vertex.addProperty(value);
      edge.addProperty(value);
    });

    assertSameTuple(vertex, throughBytes(vertex));
    assertSameTuple(edge, throughBytes(edge));
    // The edge key has to be checked on its own because assertSameTuple does not compare keys.
    assertEquals(42, throughBytes(edge).getKey());

    GraphTableScheme vertexScheme = schemeOfAllTypes(GraphTableScheme.Type.VERTEX_TABLE, IdType.LONG);
    // String ids fit this edge's source and destination, "a" and "b"; the vertex keeps long id 3.
    GraphTableScheme edgeScheme = schemeOfAllTypes(GraphTableScheme.Type.EDGE_TABLE, IdType.STRING);
    // With the key flag set, the key written by flat comes back from unflat, as the check on
    // edgeBack's key shows.
    edgeScheme.setLoadKey(true);
    GraphEdgeTableTuple edgeBack = (GraphEdgeTableTuple) throughStream(edge, new GraphEdgeTableTuple(), edgeScheme);
    assertSameTuple(vertex, throughStream(vertex, new GraphVertexTableTuple(), vertexScheme));
    assertSameTuple(edge, edgeBack);
    assertEquals(42, edgeBack.getKey());
  }

  @Test
  public void setReadsTheColumnsOfATextLine() {
    GraphTableScheme scheme = new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, IdType.LONG);
    scheme.setLoadKey(true);
    scheme.setHasLabel(true);
    scheme.addPropertyScheme("weight", PropertyType.DOUBLE).addPropertyScheme("since", PropertyType.TIMESTAMP);

    GraphEdgeTableTuple edge = new GraphEdgeTableTuple();
    // The split gives six columns in this order: key, source, destination, label, then the two
    // properties. The source column is " 1" with a leading space and still reads as 1L.
    edge.set("5, 1,2,knows,0.5,2020-01-02 03:04:05".split(","), scheme);

    assertEquals(5, edge.getKey());
    assertEquals(1L, edge.getSrcId());
    assertEquals(2L, edge.getDstId());
    assertEquals("knows", edge.getLabel());
    // Each property text is converted to its scheme type: "0.5" becomes a Double and the timestamp
    // text becomes a LocalDateTime.
    assertEquals(Arrays.asList(0.5, LocalDateTime.of(2020, 1, 2, 3, 4, 5)), edge.getProperties());

    // Five columns against a scheme that expects six leave one property short. set rejects this
    // with a PROPERTY_COUNT_MISMATCH message.
    PgxSparkRuntimeException e = assertThrows(PgxSparkRuntimeException.class,
        () -> new GraphEdgeTableTuple().set("5,1,2,knows,0.5".split(","), scheme));
    assertTrue(e.getMessage(), e.getMessage().startsWith("PROPERTY_COUNT_MISMATCH"));
  }

  @Test
  public void tuplesOfTheSameIdCompareByTheirProperties() {
    GraphVertexTableTuple oslo = new GraphVertexTableTuple();
    oslo.setId(1L);
    oslo.addProperty("Oslo");
    GraphVertexTableTuple bergen = new GraphVertexTableTuple();
    bergen.setId(1L);
    bergen.addProperty("Bergen");
    // With equal ids the properties decide the order: "Oslo" sorts after "Bergen", in both
    // directions.
    assertTrue(oslo.compareTo(bergen) > 0);
    assertTrue(bergen.compareTo(oslo) < 0);

    GraphVertexTableTuple bare = new GraphVertexTableTuple();
    bare.setId(1L);
    GraphVertexTableTuple otherBare = new GraphVertexTableTuple();
    otherBare.setId(1L);
    // Equal ids and no properties compare as equal.
    assertEquals(0, bare.compareTo(otherBare));
  }

  /**
   * Names each property p plus its ordinal, so the scheme lists every PropertyType in enum order,
   * the same order as VALUES.
   */
  private static GraphTableScheme schemeOfAllTypes(GraphTableScheme.Type type, IdType idType) {
    GraphTableScheme scheme = new GraphTableScheme(type, idType);
    scheme.setHasLabel(true);
    for (PropertyType propertyType : PropertyType.values()) {
      scheme.addPropertyScheme("p" + propertyType.ordinal(), propertyType);
    }
    return scheme;
  }

  private static GraphTableTuple throughBytes(GraphTableTuple tuple) {
    // 4096 bytes is room enough for these tuples. toByteArray returns the number of bytes used,
    // and only that prefix is wrapped. createTuple rebuilds the right tuple subtype from the bytes
    // with no scheme.
    ByteBuffer buffer = ByteBuffer.allocate(4096);
    int size = tuple.toByteArray(buffer);
    return GraphTableTuple.createTuple(ByteBuffer.wrap(buffer.array(), 0, size));
  }

  /**
   * Unlike the byte encoding, reading back needs a target of the right subtype supplied by the
   * caller, plus a scheme.
   */
  private static GraphTableTuple throughStream(GraphTableTuple tuple, GraphTableTuple target, GraphTableScheme scheme)
      throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    tuple.flat(new DataOutputStream(bytes));
    target.unflat(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), scheme);
    return target;
  }

  /**
   * Vertices are compared by id and edges by source and destination; edge keys are left to the
   * callers.
   */
  private static void assertSameTuple(GraphTableTuple expected, GraphTableTuple actual) {
    assertEquals(expected.getType(), actual.getType());
    if (expected.getType() == GraphTableScheme.Type.VERTEX_TABLE) {
      assertEquals(expected.getId(), actual.getId());
    } else {
      assertEquals(expected.getSrcId(), actual.getSrcId());
      assertEquals(expected.getDstId(), actual.getDstId());
    }
    assertEquals(expected.getLabel(), actual.getLabel());
    assertEquals(expected.getProperties(), actual.getProperties());
  }
}
