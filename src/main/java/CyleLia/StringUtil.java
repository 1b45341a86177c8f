package CyleLia;

/**
 * The helpers of Util under the name StringUtil; it adds nothing.
 */
public class StringUtil extends Util {
}
