/*
 * Generic bridge over two context types, so callers can work with Spark without naming the classes
 * of a given version. Implementations turn one context into the other, report the version, and
 * split a list into a SparkRddAdapter.
 */
package oracle.pgx.api.internal;

import java.util.List;

/**
 * Spark Adapter to be implemented for different Spark versions
 *
 */
public interface SparkAdapter<JavaSparkContextType, SQLContextType> {

    String extractSparkVersion(JavaSparkContextType sparkContext);

    JavaSparkContextType createSparkContextFromSQLContext(SQLContextType sqlContext);

    SQLContextType createSqlContextFromSparkContext(JavaSparkContextType javaSparkContext);

    <T> SparkRddAdapter<T> parallelize(JavaSparkContextType javaSparkContext, List<T> list, int numSlices);

    /**
     * Boxed Integer return, so the contract allows null.
     */
    Integer defaultParallelism(JavaSparkContextType javaSparkContext);
}
