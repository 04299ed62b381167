// Stand-in for PGX, which is not served: reads a JSON list of property configs.
package oracle.pgx.common.pojo;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.pgx.config.GraphPropertyConfig;

public class GraphPropertyConfigListDeserializer extends JsonDeserializer<ArrayList<GraphPropertyConfig>> {

  @Override
  public ArrayList<GraphPropertyConfig> deserialize(JsonParser parser, DeserializationContext context)
      throws IOException {
    List<Map<String, Object>> maps = parser.readValueAs(new TypeReference<List<Map<String, Object>>>() { });
    ArrayList<GraphPropertyConfig> properties = new ArrayList<>();
    for (Map<String, Object> map : maps) {
      properties.add(GraphPropertyConfig.parse(map, false, null));
    }
    return properties;
  }
}
