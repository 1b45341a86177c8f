package belvomex.netsuite;

/**
 * An operation that scripts call by name: info() describes its inputs and outputs, exec() runs it.
 */
public interface RSBOperation {
	String info();

	void exec(RSBContext context) throws RSBException;
}
