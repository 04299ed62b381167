/*
 * Implements the SparkAdapter contract on the Spark 2 Java API by forwarding to JavaSparkContext
 * and SQLContext. It converts between the two context types in both directions and wraps
 * parallelized lists in Spark2RddAdapter, so callers see only SparkRddAdapter.
 */
package oracle.pgx.api.spark2.internal;

import java.util.List;

import oracle.pgx.api.internal.SparkAdapter;
import oracle.pgx.api.internal.SparkRddAdapter;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SQLContext;

/**
 * Access all the Spark 2 features the PGX.Spark API needs
 */
public final class Spark2Adapter implements SparkAdapter<JavaSparkContext, SQLContext> {

    @Override
    public String extractSparkVersion(JavaSparkContext javaSparkContext) {
        return javaSparkContext.version();
    }

    @Override
    public JavaSparkContext createSparkContextFromSQLContext(SQLContext sqlContext) {
        // Wraps the SQL context's existing SparkContext in a Java-friendly handle rather than
        // starting a new Spark context.
        return new JavaSparkContext(sqlContext.sparkContext());
    }

    @Override
    public SQLContext createSqlContextFromSparkContext(JavaSparkContext javaSparkContext) {
        return new SQLContext(javaSparkContext);
    }

    @Override
    public <T> SparkRddAdapter<T> parallelize(JavaSparkContext sc, List<T> list, int numSlices) {
        // numSlices sets the partition count of the resulting RDD.
        return new Spark2RddAdapter<>(sc.parallelize(list, numSlices));
    }

    @Override
    public Integer defaultParallelism(JavaSparkContext ctx) {
        return ctx.defaultParallelism();
    }
}
