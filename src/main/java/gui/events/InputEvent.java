package gui.events;

import java.util.EventObject;

/**
 * A request for a number from the user, to be stored in register.
 */
public class InputEvent extends EventObject {
	private int register;

	/**
	 * The source is the Model; ConsoleArea casts it back to store the number.
	 */
	public InputEvent(Object source, int register) {
		super(source);
		this.register = register;
	}

	public int getRegister() { return register; }
}
