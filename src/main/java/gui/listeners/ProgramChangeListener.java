/*
 * Receives notice that registers, status or the next instruction changed.
 */
package gui.listeners;

import gui.events.ProgramChangeEvent;

import java.util.EventListener;

public interface ProgramChangeListener extends EventListener {
	public void ProgramUpdated(ProgramChangeEvent e);
}
