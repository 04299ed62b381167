/*
 * Checks that a GraphTableScheme keeps its table type, vertex id type, label and key flags and its
 * ordered property list when it is written as text by toString and read back by fromJson. It also
 * checks the column count the scheme reports, both with properties and without them.
 */
package oracle.pgx.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

import org.junit.Test;

public class GraphTableSchemeTest {

  @Test
  public void schemeSurvivesJson() throws Exception {
    GraphTableScheme scheme = new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, IdType.INTEGER);
    scheme.setHasLabel(true);
    scheme.setLoadKey(true);
    scheme.addPropertyScheme("weight", PropertyType.DOUBLE)
        .addPropertyScheme("since", PropertyType.TIMESTAMP)
        .addPropertyScheme("met", PropertyType.LOCAL_DATE)
        .addPropertyScheme("note", PropertyType.STRING);

    GraphTableScheme back = GraphTableScheme.fromJson(scheme.toString());

    assertEquals(GraphTableScheme.Type.EDGE_TABLE, back.getTableType());
    assertEquals(IdType.INTEGER, back.getVertexIdType());
    assertTrue(back.getHasLabel());
    assertTrue(back.getLoadKey());
    assertEquals(describe(scheme), describe(back));
    // A bare edge table reports two columns (see the next test). Four properties on top of those
    // two leave two more, which go to the label and key flags set above.
    assertEquals(8, back.getNumCols());
  }

  @Test
  public void aSchemeWithoutPropertiesCountsItsColumns() {
    assertEquals(2, new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, IdType.LONG).getNumCols());
  }

  /**
   * Renders each property as name:type in list order, so comparing two results checks both which
   * properties there are and their order.
   */
  private static List<String> describe(GraphTableScheme scheme) {
    return scheme.getPropertySchemes().stream().map(p -> p.getName() + ":" + p.getType())
        .collect(Collectors.toList());
  }
}
