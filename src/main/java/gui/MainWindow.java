/*
 * Builds the editor window and drives a Model from its buttons; each verify, assemble, run or step
 * first saves the editor to a file for the Model to load. The window and its ConsoleArea listen to
 * the Model's events. The window keeps only the latest line and instruction, and folds bursts of
 * events into one refresh on the Swing event thread. The paused flag decides whether Run and Step
 * resume the loaded program or reload it.
 */
package gui;

import gui.events.OutputEvent;
import gui.events.ProgramChangeEvent;
import gui.listeners.OutputListener;
import gui.listeners.ProgramChangeListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

import model.InstructionParser;
import model.Model;

/**
 * The program's window: an editor, the buttons that drive the Model, the console and the registers.
 */
public class MainWindow extends JFrame implements OutputListener, ProgramChangeListener {
	private Model model;
	private JTextArea editor = new JTextArea(25, 60);
	private ConsoleArea console = new ConsoleArea();
	private DefaultTableModel registers = new DefaultTableModel(new String[] { "#", "Name", "Value" }, 0);
	private JLabel status = new JLabel("Status: 0");
	private JLabel next = new JLabel("Next:");
	private JFileChooser chooser = new JFileChooser(".");
	private File file;
	/**
	 * True after Step, or after a Pause during a run, so the next Run or Step continues without
	 * reloading; Stop clears it.
	 */
	private boolean paused = false;
	/**
	 * Set where events arrive and read inside refresh on the event thread, hence volatile; -1
	 * means no line to highlight.
	 */
	private volatile int line = -1;
	private volatile String instruction = "";
	/**
	 * True while a refresh task is queued and not yet started.
	 */
	private AtomicBoolean refreshQueued = new AtomicBoolean();

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			Model model = new Model();
			MainWindow window = new MainWindow(model);
			// The console handles both printed text and input requests; the window takes alerts,
			// highlighted lines and program changes.
			model.addOutputListener(window.console);
			model.addInputListener(window.console);
			model.addOutputListener(window);
			model.addProgramChangeListener(window);
			window.setVisible(true);
		});
	}

	public MainWindow(Model model) {
		super("Assembler");
		this.model = model;
		editor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
		console.setRows(8);
		// One row per register from 0 to 31; column 2 holds the value that refresh overwrites.
		for (int r = 0; r < 32; r++) registers.addRow(new Object[] { r, "$" + InstructionParser.REGISTER_NAMES.get(r), 0 });
		JPanel buttons = new JPanel();
		button(buttons, "Open", () -> open());
		button(buttons, "Save", () -> save());
		button(buttons, "Verify", () -> { if (load()) model.verify(); });
		button(buttons, "Assemble", () -> {
			// This save dialog only picks the output name; file, where the source is saved, is
			// left as it was.
			if (load() && chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) model.assemble(chooser.getSelectedFile());
		});
		button(buttons, "Run", () -> {
			// && binds tighter than ||, so a paused program resumes at once; otherwise save, setUp
			// and verify must all succeed before running.
			if (paused || load() && model.verify()) {
				paused = false;
				model.runSimulation();
			}
		});
		button(buttons, "Step", () -> {
			if (paused || load() && model.verify()) {
				paused = true;
				model.stepSimulation();
			}
		});
		button(buttons, "Pause", () -> {
			// Only a running simulation becomes paused; one that is already paused stays so.
			paused |= model.isRunning();
			model.pauseSimulaton();
		});
		button(buttons, "Stop", () -> {
			// Stop reaches the Model only when something is running or paused.
			if (model.isRunning() || paused) model.stopSimulation();
			paused = false;
		});
		JPanel state = new JPanel(new BorderLayout());
		JPanel labels = new JPanel(new GridLayout(2, 1));
		labels.add(status);
		labels.add(next);
		state.add(labels, BorderLayout.NORTH);
		state.add(new JScrollPane(new JTable(registers)), BorderLayout.CENTER);
		JSplitPane code = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(editor), new JScrollPane(console));
		code.setResizeWeight(0.75);
		add(buttons, BorderLayout.NORTH);
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, code, state), BorderLayout.CENTER);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		pack();
	}

	private void button(JPanel panel, String name, Runnable action) {
		JButton button = new JButton(name);
		button.addActionListener(e -> action.run());
		panel.add(button);
	}

	private void open() {
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
		try (Reader reader = new FileReader(chooser.getSelectedFile())) {
			editor.read(reader, null);
			file = chooser.getSelectedFile();
		} catch (IOException e) { JOptionPane.showMessageDialog(this, e.getMessage()); }
	}

	/**
	 * The first save asks for a file and later ones overwrite it without asking; false on cancel
	 * or write failure makes load fail too.
	 */
	private boolean save() {
		if (file == null) {
			if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return false;
			file = chooser.getSelectedFile();
		}
		try (Writer writer = new FileWriter(file)) {
			editor.write(writer);
			return true;
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
			return false;
		}
	}

	/**
	 * file is non-null here because save returned true.
	 */
	private boolean load() { return save() && model.setUp(file.getPath()); }

	public void outputRecieved(OutputEvent e) {
		if (e.isAlert()) {
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, e.getText()));
		} else if (e.getLineNumber() >= 0) {
			line = e.getLineNumber();
			refresh();
		}
	}

	public void ProgramUpdated(ProgramChangeEvent e) {
		if (!e.getInstruction().isEmpty()) instruction = e.getInstruction();
		refresh();
	}

	/** Shows the latest line, registers, status and instruction; a run's many events fold into one refresh. */
	private void refresh() {
		// The first caller after a refresh starts finds false and queues the task, and later calls
		// return at once. Nothing is lost, since the task reads the current values.
		if (refreshQueued.getAndSet(true)) return;
		SwingUtilities.invokeLater(() -> {
			// Cleared before reading, so an event that arrives during this refresh queues another.
			refreshQueued.set(false);
			for (int r = 0; r < 32; r++) registers.setValueAt(model.getRegister(r), r, 2);
			status.setText("Status: " + Model.getStatus());
			next.setText("Next: " + instruction);
			if (line < 0) return;
			try {
				int start = editor.getLineStartOffset(line);
				editor.getHighlighter().removeAllHighlights();
				editor.getHighlighter().addHighlight(start, editor.getLineEndOffset(line), new DefaultHighlighter.DefaultHighlightPainter(Color.YELLOW));
				editor.setCaretPosition(start);
			} catch (BadLocationException ble) { } // a line the editor no longer has
		});
	}
}
