package CyleLia;

/**
 * The helpers of Util under the name CoreUtils; it adds nothing.
 */
public class CoreUtils extends Util {
}
