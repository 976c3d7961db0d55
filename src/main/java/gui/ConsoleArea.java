package gui;

import gui.events.InputEvent;
import gui.events.OutputEvent;
import gui.listeners.InputListener;
import gui.listeners.OutputListener;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import model.Model;

/**
 * The console: shows what the program prints and reads the numbers it asks for. The user types at
 * the end, and Enter hands the line over to the thread waiting on the ConsoleArea.class monitor.
 */
public class ConsoleArea extends JTextArea implements OutputListener, InputListener {
	private int inputStart = -1; // where the typed line begins, -1 when no input is asked for
	private String typed;

	public ConsoleArea() {
		setEditable(false);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Only Enter while a number is being asked for is taken; other keys act as usual.
				if (e.getKeyCode() != KeyEvent.VK_ENTER || inputStart < 0) return;
				e.consume();
				synchronized(ConsoleArea.class) {
					// Only the text after inputStart counts, trimmed, so "  42 " gives "42".
					typed = getText().substring(inputStart).trim();
					ConsoleArea.class.notifyAll();
				}
				append("\n");
			}
		});
	}

	public void outputRecieved(OutputEvent e) {
		if (e.isAlert()) return;
		SwingUtilities.invokeLater(() -> {
			if (e.isClear()) setText("");
			append(e.getText() + (e.isNewLine() ? "\n" : ""));
		});
	}

	public void inputRecieved(InputEvent e) {
		Model model = (Model)e.getSource();
		// The waiting flag covers the whole wait, so the Model can tell a step is blocked on
		// input.
		model.setWaiting(true);
		synchronized(ConsoleArea.class) {
			while (true) {
				// Cleared each round, so a wake-up with no Enter reads as null and ends the wait.
				typed = null;
				SwingUtilities.invokeLater(() -> {
					inputStart = getDocument().getLength();
					setEditable(true);
					setCaretPosition(inputStart);
					requestFocusInWindow();
				});
				// wait releases the monitor so the key handler can store typed and notify; an
				// interrupt also gives up.
				try { ConsoleArea.class.wait(); } catch (InterruptedException ie) { break; }
				if (typed == null) break; // woken by stopSimulation: give up
				try {
					model.setRegister(e.getRegister(), Integer.parseInt(typed));
					break;
				} catch (NumberFormatException nfe) {
					// Copied because typed is reset on the next round, possibly before this lambda
					// runs.
					final String text = typed;
					SwingUtilities.invokeLater(() -> append(text + " is not a number, enter a decimal number\n"));
				}
			}
		}
		SwingUtilities.invokeLater(() -> {
			inputStart = -1;
			setEditable(false);
		});
		model.setWaiting(false);
	}
}
