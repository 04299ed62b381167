// Stand-in for PGX, which is not served: a three-argument function.
package oracle.pgx.common.util.function;

@FunctionalInterface
public interface TriFunction<A, B, C, R> {

  R apply(A a, B b, C c);
}
