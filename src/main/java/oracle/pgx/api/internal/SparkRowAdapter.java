/*
 * Serializable, position-indexed row view whose typed getters return boxed values, so null is
 * possible.
 */
package oracle.pgx.api.internal;

import java.io.Serializable;

public interface SparkRowAdapter extends Serializable {
    int length();

    Object get(int i);

    Integer getInt(int i);

    Long getLong(int i);

    Double getDouble(int i);

    Float getFloat(int i);

    String getString(int i);
}
