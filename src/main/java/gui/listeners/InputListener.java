/*
 * Receives requests for a typed number; ConsoleArea's handler blocks until answered.
 */
package gui.listeners;

import gui.events.InputEvent;

import java.util.EventListener;

public interface InputListener extends EventListener {
	public void inputRecieved(InputEvent e);
}
