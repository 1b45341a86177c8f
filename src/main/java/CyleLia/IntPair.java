package CyleLia;

/**
 * Holds a pair of int values.
 */
class IntPair {
    private int first = 0;
    private int second = 0;

    /**
     * Both values are set only here; no member changes them later.
     */
    IntPair(int a, int b) {
        first = a;
        second = b;
    }

}
