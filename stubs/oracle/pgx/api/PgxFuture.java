// Stand-in for PGX, which is not served: a CompletableFuture whose chained stages are PgxFutures too.
package oracle.pgx.api;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;
import java.util.function.Function;

public class PgxFuture<T> extends CompletableFuture<T> {

  @Override
  public <U> CompletableFuture<U> newIncompleteFuture() {
    return new PgxFuture<>();
  }

  @Override
  public <U> PgxFuture<U> thenApply(Function<? super T, ? extends U> fn) {
    return (PgxFuture<U>) super.thenApply(fn);
  }

  @Override
  public <U> PgxFuture<U> thenApplyAsync(Function<? super T, ? extends U> fn, Executor executor) {
    return (PgxFuture<U>) super.thenApplyAsync(fn, executor);
  }

  @Override
  public <U> PgxFuture<U> thenCompose(Function<? super T, ? extends CompletionStage<U>> fn) {
    return (PgxFuture<U>) super.thenCompose(fn);
  }

  @Override
  public <U, V> PgxFuture<V> thenCombine(CompletionStage<? extends U> other,
      BiFunction<? super T, ? super U, ? extends V> fn) {
    return (PgxFuture<V>) super.thenCombine(other, fn);
  }
}
