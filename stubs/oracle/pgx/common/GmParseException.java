// Stand-in for PGX, which is not served: the checked exception for a value that cannot be parsed.
package oracle.pgx.common;

public class GmParseException extends Exception {

  public GmParseException(String message) {
    super(message);
  }
}
