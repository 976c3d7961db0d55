package gui.events;

import java.util.EventObject;

/**
 * The program's state changed. register is the register that changed, -1 for none; instruction is
 * the instruction about to run, or "".
 */
public class ProgramChangeEvent extends EventObject {
	private int register;
	private int status;
	private String instruction;

	/**
	 * MainWindow keeps its last instruction when this one is empty and rereads every register
	 * instead of using register.
	 */
	public ProgramChangeEvent(Object source, int register, int status, String instruction) {
		super(source);
		this.register = register;
		this.status = status;
		this.instruction = instruction;
	}

	public int getRegister() { return register; }
	public int getStatus() { return status; }
	public String getInstruction() { return instruction; }
}
