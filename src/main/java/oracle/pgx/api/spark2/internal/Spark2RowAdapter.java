/*
 * Wraps one Spark SQL Row behind the SparkRowAdapter interface and forwards every call to that row
 * by column index.
 */
package oracle.pgx.api.spark2.internal;

import oracle.pgx.api.internal.SparkRowAdapter;

import org.apache.spark.sql.Row;

/**
 * Access all the Spark 2 features the PGX.Spark API needs
 */
public final class Spark2RowAdapter implements SparkRowAdapter {

    private final Row row;

    public Spark2RowAdapter(Row row) {
        this.row = row;
    }

    @Override
    public int length() {
        return row.length();
    }

    @Override
    public Object get(int i) {
        return row.get(i);
    }

    @Override
    public Integer getInt(int i) {
        // Row.getInt returns a primitive, so the null check comes first and lets a null column
        // come back as null; the long, double and float getters below follow the same rule.
        return row.isNullAt(i) ? null : row.getInt(i);
    }

    @Override
    public Long getLong(int i) {
        return row.isNullAt(i) ? null : row.getLong(i);
    }

    @Override
    public Double getDouble(int i) {
        return row.isNullAt(i) ? null : row.getDouble(i);
    }

    @Override
    public Float getFloat(int i) {
        return row.isNullAt(i) ? null : row.getFloat(i);
    }

    @Override
    public String getString(int i) {
        return row.getString(i);
    }
}
