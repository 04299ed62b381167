// Stand-in for PGX, which is not served: a two-argument function that Spark can ship to its tasks.
package oracle.pgx.common.util.function;

import java.io.Serializable;
import java.util.function.BiFunction;

public interface SerializableBiFunction<T, U, R> extends BiFunction<T, U, R>, Serializable {
}
