// Stand-in for PGX, which is not served: a function that Spark can ship to its tasks.
package oracle.pgx.common.util.function;

import java.io.Serializable;
import java.util.function.Function;

public interface SerializableFunction<T, R> extends Function<T, R>, Serializable {
}
