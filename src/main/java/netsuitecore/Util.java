package netsuitecore;

/**
 * The helpers of CyleLia.Util under the name netsuitecore.Util; it adds nothing.
 */
public class Util extends CyleLia.Util {
}
