package CyleLia;

/**
 * The helpers of Util under the name CoreUtil; it adds nothing.
 */
public class CoreUtil extends Util {
}
