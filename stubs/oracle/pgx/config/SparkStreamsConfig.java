// Stand-in for PGX, which is not served: the settings of the streams between Spark and PGX.
package oracle.pgx.config;

public final class SparkStreamsConfig {

  private SparkStreamsConfig() {
  }

  /**
   * The settings that have a default value.
   */
  public enum Field {
    MAX_ROW_SIZE_IN_BYTES(64 * 1024 * 1024);

    private final Object defaultVal;

    Field(Object defaultVal) {
      this.defaultVal = defaultVal;
    }

    public Object getDefaultVal() {
      return defaultVal;
    }
  }
}
