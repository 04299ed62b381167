// Stand-in for PGX, which is not served: error messages, here the message key and its arguments.
package oracle.pgx.common.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class ErrorMessages {

  private ErrorMessages() {
  }

  public static String getMessage(String key, Object... args) {
    if (args.length == 0) {
      return key;
    }
    return key + ": " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "));
  }
}
