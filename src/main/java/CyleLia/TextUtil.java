package CyleLia;

/**
 * The helpers of Util under the name TextUtil; it adds nothing.
 */
public class TextUtil extends Util {
}
