package CyleLia;

/**
 * The helpers of Util under the name Utils; it adds nothing.
 */
public class Utils extends Util {
}
