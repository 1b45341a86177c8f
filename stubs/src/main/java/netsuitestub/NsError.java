package netsuitestub;

/**
 * A refusal by the stand-in with a NetSuite-style code: a SOAP fault for the whole request, or a
 * statusDetail of type ERROR for one record of a list.
 */
final class NsError extends RuntimeException {
  final String code;

  NsError(String code, String message) {
    super(message);
    this.code = code;
  }
}
