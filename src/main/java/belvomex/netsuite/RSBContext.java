package belvomex.netsuite;

/**
 * What an operation sees while it runs: its inputs, its output item, the services of the runtime
 * and the other operations, called by name.
 */
public interface RSBContext {
	RSBItem createItem();

	RSBItem getInputItem();

	/** The input of that name (case-insensitive), its declared default, or null. */
	String getInput(String name) throws RSBException;

	/** The value of a repeated input at a 0-based index, or null. */
	String getInput(String name, int index) throws RSBException;

	int getInputCount(String name) throws RSBException;

	RSBItem getOutputItem();

	void setOutput(String name, String value) throws RSBException;

	/** Hands the output item to the caller and starts a new one. */
	void pushItem() throws RSBException;

	void pushItem(String title, String description) throws RSBException;

	/** "language.service" gives the RSBLanguageService of the connection. */
	Object getService(String name);

	void call(String op, RSBItem input) throws RSBException;

	void call(String op, RSBItem input, RSBCallback callback) throws RSBException;

	void call(String op, RSBItem input, RSBCallback callback, RSBItem output, String filter) throws RSBException;
}
