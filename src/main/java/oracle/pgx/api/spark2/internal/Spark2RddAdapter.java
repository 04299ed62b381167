package oracle.pgx.api.spark2.internal;

import java.io.Serializable;
import java.util.Iterator;

import oracle.pgx.api.internal.SparkRddAdapter;
import oracle.pgx.common.util.function.SerializableBiFunction;
import oracle.pgx.common.util.function.SerializableFunction;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function2;

/**
 * Adapter to a spark2 JavaRDD<T> type
 *
 * @param <T> The row tuple type (e.g. a subclass of GraphTableTuple)
 */
public final class Spark2RddAdapter<T> implements SparkRddAdapter<T> {

    /**
     * Every transformation wraps the RDD Spark returns in a new adapter, and this field is never
     * reassigned.
     */
    private final JavaRDD<T> rdd;

    public Spark2RddAdapter(JavaRDD<T> actualRdd) {
        this.rdd = actualRdd;
    }

    public JavaRDD<T> getRdd() {
        return this.rdd;
    }

    @Override
    public <R> Spark2RddAdapter<R> map(SerializableFunction<T, R> f) {
        // make sure to create a (actually) serializable function in order to be allow to serialize the containing
        // RDD so it can get sent to the cluster.
        return new Spark2RddAdapter<>(rdd.map((org.apache.spark.api.java.function.Function<T, R> & Serializable) f::apply));
    }

    @Override
    public <R> Spark2RddAdapter<R> mapPartitionsWithIndex(SerializableBiFunction<Integer, Iterator<T>, Iterator<R>> f, boolean preservesPartitioning) {
        // make sure to create a (actually) serializable function in order to be allow to serialize the containing
        // RDD so it can get sent to the cluster.
        return new Spark2RddAdapter<>(rdd.mapPartitionsWithIndex((Integer i, Iterator<T> iterator) -> f.apply(i, iterator), preservesPartitioning));
    }

    @Override
    public T reduce(SerializableBiFunction<T, T, T>  f) {
        // make sure to create a (actually) serializable function in order to be allow to serialize the containing
        // RDD so it can get sent to the cluster.
        return rdd.reduce((Function2<T, T, T> & java.io.Serializable) (T t1, T t2) -> f.apply(t1, t2));
    }

    @Override
    public Spark2RddAdapter<T> filter(SerializableFunction<T, Boolean> p) {
        return new Spark2RddAdapter<>(rdd.filter((org.apache.spark.api.java.function.Function<T, Boolean> & Serializable) p::apply));
    }

    @Override
    public SparkRddAdapter<T> cache() {
        // Marks the underlying RDD as persisted and wraps the RDD that cache returns.
        return new Spark2RddAdapter<T>(rdd.cache());
    }

    @Override
    public long count() {
        return rdd.count();
    }

    @Override
    public int getNumPartitions() {
        return rdd.getNumPartitions();
    }

    @Override
    public <RddType> RddType get() {
        // The cast is unchecked. A caller asking for the wrong type gets a ClassCastException at
        // its own assignment.
        return (RddType) rdd;
    }
}
