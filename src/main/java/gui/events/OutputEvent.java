package gui.events;

import java.util.EventObject;

/**
 * Text for the console. lineNumber is the 0-based source line to highlight, -1 for none; clear
 * empties the console first; newLine ends the text with a line break; alert marks a notice meant
 * for a dialog rather than the console.
 */
public class OutputEvent extends EventObject {
	private int lineNumber;
	private String text;
	private boolean clear;
	private boolean newLine;
	private boolean alert;

	/**
	 * Listeners split on the flags: ConsoleArea skips alerts, MainWindow shows alerts in a dialog
	 * and highlights lineNumber when it is 0 or more.
	 */
	public OutputEvent(Object source, int lineNumber, String text, boolean clear, boolean newLine, boolean alert) {
		super(source);
		this.lineNumber = lineNumber;
		this.text = text;
		this.clear = clear;
		this.newLine = newLine;
		this.alert = alert;
	}

	public int getLineNumber() { return lineNumber; }
	public String getText() { return text; }
	public boolean isClear() { return clear; }
	public boolean isNewLine() { return newLine; }
	public boolean isAlert() { return alert; }
}
