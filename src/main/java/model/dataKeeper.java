/*
 * Keeps instructions and their source line numbers in two parallel lists; every add and set
 * changes both at the same index, so the lists stay equal in length.
 */
package model;

import java.util.ArrayList;

/**
 * The program's instructions, each with the 0-based source line it came from.
 */
public class dataKeeper {
	private ArrayList<String> instructions = new ArrayList<String>();
	private ArrayList<Integer> lineNumbers = new ArrayList<Integer>();

	public void add(String instruction, int lineNumber) {
		add(instruction, lineNumber, size());
	}

	/**
	 * Inserting shifts later entries in both lists; index may run from 0 to size().
	 */
	public void add(String instruction, int lineNumber, int index) {
		instructions.add(index, instruction);
		lineNumbers.add(index, lineNumber);
	}

	public String get(int index) { return instructions.get(index); }
	public int getLN(int index) { return lineNumbers.get(index); }

	public void set(int index, String instruction, int lineNumber) {
		instructions.set(index, instruction);
		lineNumbers.set(index, lineNumber);
	}

	public int size() { return instructions.size(); }
}
