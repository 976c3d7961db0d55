/*
 * Receives console text, lines to highlight and alerts from the model.
 */
package gui.listeners;

import gui.events.OutputEvent;

import java.util.EventListener;

public interface OutputListener extends EventListener {
	public void outputRecieved(OutputEvent e);
}
