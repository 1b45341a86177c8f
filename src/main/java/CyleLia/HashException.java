package CyleLia;

/**
 * Unchecked error of a hash function that cannot be had.
 */
class HashException extends RuntimeException {

	HashException(Throwable cause) {
		super(cause);
	}
}
