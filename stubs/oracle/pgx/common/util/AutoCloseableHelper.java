// Stand-in for PGX, which is not served: closes several resources at once.
package oracle.pgx.common.util;

public final class AutoCloseableHelper {

  private AutoCloseableHelper() {
  }

  /**
   * Closes every resource that is not null, even when closing one fails; the first failure is
   * thrown after all were closed, the later ones suppressed in it.
   *
   * @param exceptionType the type of exception that is thrown as it is; others are wrapped
   * @param closeables the resources to close, null ones are passed over
   */
  public static <E extends Exception> void closeAll(Class<E> exceptionType, AutoCloseable... closeables)
      throws E {
    Exception failure = null;
    for (AutoCloseable closeable : closeables) {
      try {
        if (closeable != null) {
          closeable.close();
        }
      } catch (Exception e) {
        if (failure == null) {
          failure = e;
        } else {
          failure.addSuppressed(e);
        }
      }
    }
    if (exceptionType.isInstance(failure)) {
      throw exceptionType.cast(failure);
    } else if (failure != null) {
      throw new IllegalStateException(failure);
    }
  }
}
