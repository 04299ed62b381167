/*
 * Chainable wrapper over a distributed collection of T. Transformations return new adapters, while
 * reduce and count produce values. get hands back the wrapped object typed to whatever the caller
 * asks for.
 */
package oracle.pgx.api.internal;

import java.util.Iterator;

import oracle.pgx.common.util.function.SerializableBiFunction;
import oracle.pgx.common.util.function.SerializableFunction;

public interface SparkRddAdapter<T> {

    <R> SparkRddAdapter<R> map(final SerializableFunction<T, R> mapper);

    <R> SparkRddAdapter<R> mapPartitionsWithIndex(final SerializableBiFunction<Integer, Iterator<T>, Iterator<R>> fun, boolean preservePartitioning);

    /**
     * Folds elements pairwise with the given function into one T.
     */
    T reduce(SerializableBiFunction<T, T, T> bi);

    SparkRddAdapter<T> filter(final SerializableFunction<T, Boolean> pred);

    SparkRddAdapter<T> cache();

    long count();

    int getNumPartitions();

    <RddType> RddType get();
}
