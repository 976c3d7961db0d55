package exceptions;

/**
 * A fault in the source program, with a message that names it and the text.
 */
public class AssembulatorException extends Exception {
	/**
	 * Messages begin with the fault's kind, such as "Unknown register: ", which tests match.
	 */
	public AssembulatorException(String message) {
		super(message);
	}
}
