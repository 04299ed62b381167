/*
 * Holds what the Spark tests in this package share: one local Spark context with two threads, an
 * SQLContext on it, and one PgxSparkContext bound to a session of a ServerInstance built with
 * false. All three are created once, when the class is first used. It also provides assertion and
 * formatting helpers that make results comparable regardless of order, and the bean classes the
 * tests load and write.
 */
package oracle.pgx.api.spark2;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.ServerInstance;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.junit.function.ThrowingRunnable;

/**
 * The one Spark context of the test JVM, a PgxSparkContext on a stand-in PGX server, and the
 * beans that the tests load and store.
 */
final class SparkTestSupport {

  /**
   * local[2] runs Spark inside this JVM with two threads. The UI is off and the driver binds to
   * localhost.
   */
  static final JavaSparkContext SC = new JavaSparkContext(new SparkConf()
      .setMaster("local[2]").setAppName("pgx-spark tests").set("spark.ui.enabled", "false")
      .set("spark.driver.host", "localhost").set("spark.driver.bindAddress", "localhost"));
  static final SQLContext SQL = new SQLContext(SC);
  /**
   * Built with false; the read test shows that a ServerInstance built with true is refused by
   * PgxSparkContext.
   */
  static final PgxSparkContext PGX = new PgxSparkContext(SC, new ServerInstance(false).createSession("tests"));

  private SparkTestSupport() {
  }

  /**
   * Asserts that the call fails with an exception whose message, or a cause's, holds the key.
   */
  static void assertFailsWith(String key, ThrowingRunnable call) {
    // Any Throwable counts as failure. The key is searched in every message of the cause chain, so
    // it is found even when the failure arrives wrapped.
    Throwable failure = assertThrows(Throwable.class, call);
    StringBuilder messages = new StringBuilder();
    for (Throwable t = failure; t != null; t = t.getCause()) {
      // A null message appends the text "null".
      messages.append(t.getMessage()).append('\n');
    }
    // On failure, the joined messages become the assertion message.
    assertTrue(messages.toString(), messages.toString().contains(key));
  }

  /**
   * @return each tuple as its ids, label and properties, sorted
   */
  static List<String> describe(List<? extends GraphTableTuple> tuples) {
    // Vertices show their id and edges source->destination. For example, vertex 1 labelled person
    // with properties Alice and 1990-04-01 becomes "1 person [Alice, 1990-04-01]".
    return tuples.stream().map(t -> (t.getType() == GraphTableScheme.Type.VERTEX_TABLE
        ? t.getId() : t.getSrcId() + "->" + t.getDstId()) + " " + t.getLabel() + " " + t.getProperties())
        .sorted().collect(Collectors.toList());
  }

  /**
   * @return the values sorted by their text; beans compare by their text, rows by their values
   */
  static <T> List<?> sorted(List<T> values) {
    // Sorts by String.valueOf, so numbers order as text: ids 10 and 2 put "10 ..." before "2 ...".
    List<T> sorted = values.stream().sorted(Comparator.comparing(String::valueOf)).collect(Collectors.toList());
    // Rows are kept as rows so they compare with RowFactory rows; other values become strings.
    // Only the first element's type is checked, so an empty list throws IndexOutOfBoundsException
    // here.
    return sorted.get(0) instanceof Row ? sorted : sorted.stream().map(String::valueOf).collect(Collectors.toList());
  }

  /**
   * Vertex bean with a public no-argument constructor and getters and setters for id, label, name
   * and age. Its toString text is what the write tests compare against.
   */
  public static class Person implements Serializable {
    private long id;
    private String label;
    private String name;
    private int age;

    public Person() {
    }

    Person(long id, String label, String name, int age) {
      this.id = id;
      this.label = label;
      this.name = name;
      this.age = age;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }

    @Override
    public String toString() {
      return id + " " + label + " " + name + " " + age;
    }
  }

  /** An edge bean with a key and a label. */
  public static class Knows implements Serializable {
    private long edgeId;
    private long srcId;
    private long dstId;
    private String label;
    private double weight;

    public Knows() {
    }

    Knows(long edgeId, long srcId, long dstId, String label, double weight) {
      this.edgeId = edgeId;
      this.srcId = srcId;
      this.dstId = dstId;
      this.label = label;
      this.weight = weight;
    }

    public long getEdgeId() { return edgeId; }
    public void setEdgeId(long edgeId) { this.edgeId = edgeId; }
    public long getSrcId() { return srcId; }
    public void setSrcId(long srcId) { this.srcId = srcId; }
    public long getDstId() { return dstId; }
    public void setDstId(long dstId) { this.dstId = dstId; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public double getWeight() { return weight; }
    public void setWeight(double weight) { this.weight = weight; }

    @Override
    public String toString() {
      // Text that sorted compares. For example, edge 10 from 1 to 2 labelled knows with weight
      // 0.25 prints as "10 1->2 knows 0.25".
      return edgeId + " " + srcId + "->" + dstId + " " + label + " " + weight;
    }
  }

  /** An edge bean with a label and no key. */
  public static class Likes implements Serializable {
    private long srcId;
    private long dstId;
    private String label;
    private Timestamp since;

    public Likes() {
    }

    Likes(long srcId, long dstId, String label, Timestamp since) {
      this.srcId = srcId;
      this.dstId = dstId;
      this.label = label;
      this.since = since;
    }

    public long getSrcId() { return srcId; }
    public void setSrcId(long srcId) { this.srcId = srcId; }
    public long getDstId() { return dstId; }
    public void setDstId(long dstId) { this.dstId = dstId; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public Timestamp getSince() { return since; }
    public void setSince(Timestamp since) { this.since = since; }

    @Override
    public String toString() {
      // Timestamp.toString prints fractional seconds, so a half second shows as ".5" in the text
      // that sorted compares.
      return srcId + "->" + dstId + " " + label + " " + since;
    }
  }
}
