/*
 * Runs Model end to end. Each test writes source lines to a temporary file and loads it, then
 * checks memory, labels, faults, assembled files or simulations through the output and
 * program-change events it records. Simulations proceed asynchronously, so tests poll with waitFor
 * and rely on their timeouts to fail rather than hang.
 */
package model;

import static org.junit.Assert.*;

import gui.ConsoleArea;
import gui.events.OutputEvent;
import gui.events.ProgramChangeEvent;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	Model model = new Model();
	/**
	 * Synchronized because events may arrive from the simulation thread; printed also locks the
	 * list while iterating it.
	 */
	List<OutputEvent> output = Collections.synchronizedList(new ArrayList<OutputEvent>());
	List<ProgramChangeEvent> changes = Collections.synchronizedList(new ArrayList<ProgramChangeEvent>());

	@Before public void listen() {
		model.addOutputListener(output::add);
		model.addProgramChangeListener(changes::add);
	}

	boolean setUp(String... lines) throws Exception {
		File source = folder.newFile();
		Files.write(source.toPath(), Arrays.asList(lines));
		return model.setUp(source.getPath());
	}

	void run(String... lines) throws Exception {
		assertTrue(setUp(lines));
		assertTrue(model.verify());
		model.runSimulation();
		waitFor(() -> !model.isRunning());
	}

	/**
	 * Polls every 5 ms with no limit of its own.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		while (!condition.getAsBoolean()) Thread.sleep(5);
	}

	OutputEvent last() { return output.get(output.size() - 1); }

	String printed() {
		StringBuilder text = new StringBuilder();
		synchronized (output) { for (OutputEvent e : output) text.append(e.getText()); }
		return text.toString();
	}

	@Test public void loadsDataAndLabelsAfterPseudoInstructions() throws Exception {
		// Expected memory: w at 0 is -1, c at 1 is 'A', the string's 'h', 'i' and a closing '\n'
		// fill 2 to 4, and n at 5 is -7. li counts as two instructions, so after is at 2.
		assertTrue(setUp(".data", "w: .word 0xFFFFFFFF", "c: .char A", "s: .string hi", "n: .word -7",
				".text", "\tli $t0, 0x12345678 # two instructions", "after: halt"));
		assertArrayEquals(new int[] { -1, 'A', 'h', 'i', '\n', -7 }, new int[] { model.getMemory(0), model.getMemory(1),
				model.getMemory(2), model.getMemory(3), model.getMemory(4), model.getMemory(5) });
		assertEquals(5, model.getDataLabel("n"));
		assertEquals(2, model.getInstructionLabel("after"));
	}

	@Test public void reportsLoadErrors() throws Exception {
		assertFalse(setUp("add $t0, $t0, $t0"));
		assertTrue(last().getText().startsWith("Missing .text and .data"));
		assertFalse(setUp(".text", "add $t0, $t0, $t0"));
		assertTrue(last().getText().startsWith("Missing or Duplicated"));
		// Line numbers are 0-based, so 1 is the x: 5 line.
		assertFalse(setUp(".data", "x: 5", ".text"));
		assertEquals(1, last().getLineNumber());
		assertTrue(last().getText().contains("does not contain a proper label"));
		assertFalse(model.setUp(new File(folder.getRoot(), "none.s").getPath()));
		assertTrue(last().getText().endsWith("does not exist"));
	}

	@Test public void verifyReportsTheLineOfAnError() throws Exception {
		assertTrue(setUp(".data", "x: .word 1", ".text", "add $t0, $t1, $t2", "li $t0, 5", "bogus $t0"));
		assertFalse(model.verify());
		assertEquals(5, last().getLineNumber());
		assertTrue(last().getText().contains("bogus"));
	}

	@Test public void assemblesBothMemoryFiles() throws Exception {
		// The beq at index 2 jumps back to start, which gives offset 0 - (2 + 1) = -3, or 0xFFFD
		// in the word.
		assertTrue(setUp(".data", ".word 5", ".text", "start: add $t0, $t1, $t2", "lw $t0, 4($sp)", "beq $t0, $0, start", "j start"));
		File out = new File(folder.getRoot(), "prog");
		// The output files are named by appending .dmem.mif and .imem.mif to this path.
		assertTrue(model.assemble(out));
		List<String> dmem = Files.readAllLines(new File(out.getPath() + ".dmem.mif").toPath());
		List<String> imem = Files.readAllLines(new File(out.getPath() + ".imem.mif").toPath());
		assertTrue(dmem.contains("0 : 00000000000000000000000000000101 ;"));
		int[] words = { 0x012A4020, 0x8FA80004, 0x1100FFFD, 0x08000000 };
		for (int i = 0; i < words.length; i++) {
			String bits = String.format("%32s", Integer.toBinaryString(words[i])).replace(' ', '0');
			assertTrue(imem.contains(i + " : " + bits + " ;"));
		}
		assertEquals("END;", imem.get(imem.size() - 1));
		assertEquals("Compilation Successful", last().getText());
	}

	@Test(timeout = 5000) public void runsToHaltPrintingAString() throws Exception {
		// $t1 holds 10, so the loop stops after printing the newline that ends the stored string.
		run(".data", "s: .string ok", "nl: .word 10", ".text", "la $a0, s", "lw $t1, nl",
				"loop: lw $t0, 0($a0)", "out $t0", "addi $a0, $a0, 1", "bne $t0, $t1, loop", "halt");
		assertTrue(printed().contains("ok\n"));
		assertEquals("Simulation Sucessfull", last().getText());
	}

	@Test(timeout = 5000) public void stepsOneInstruction() throws Exception {
		// .data may come after .text.
		assertTrue(setUp(".text", "addi $t0, $0, 7", "halt", ".data"));
		model.stepSimulation();
		waitFor(() -> Model.getPC() == 1);
		assertEquals(7, model.getRegister(8));
		assertTrue(changes.stream().anyMatch(e -> e.getInstruction().equals("addi $t0, $0, 7")));
	}

	@Test(timeout = 5000) public void pausesAndStops() throws Exception {
		// An endless loop: after a pause the counter must stop moving, and Stop reports Halted at
		// and resets $t0 to 0.
		assertTrue(setUp(".text", "loop: addi $t0, $t0, 1", "j loop", ".data"));
		model.runSimulation();
		waitFor(() -> model.getRegister(8) > 0);
		model.pauseSimulaton();
		assertFalse(model.isRunning());
		Thread.sleep(50);
		int count = model.getRegister(8);
		Thread.sleep(50);
		assertEquals(count, model.getRegister(8));
		model.stopSimulation();
		assertTrue(last().getText().startsWith("Halted at "));
		assertEquals(0, model.getRegister(8));
	}

	/**
	 * abc is refused and asked for again, and 42 lands in $s0. The second in then blocks, Run is
	 * refused meanwhile, and Stop abandons the read, so $s1 stays 0.
	 */
	@Test(timeout = 5000) public void readsInputThroughTheConsole() throws Exception {
		ConsoleArea console = new ConsoleArea();
		model.addInputListener(console);
		model.addOutputListener(console);
		assertTrue(setUp(".data", ".text", "in $s0", "in $s1", "halt"));
		model.stepSimulation();
		type(console, "abc");
		type(console, "42");
		waitFor(() -> model.getRegister(16) == 42);
		assertTrue(console.getText().contains("abc is not a number"));
		waitFor(() -> Model.getPC() == 1);
		model.stepSimulation();
		waitFor(console::isEditable);
		model.runSimulation(); // refused while the step waits
		assertFalse(model.isRunning());
		assertEquals("Waiting on input", last().getText());
		model.stopSimulation(); // gives up waiting
		waitFor(() -> !console.isEditable());
		assertEquals(0, model.getRegister(17));
	}

	/**
	 * Waits for the console to ask, then types and presses Enter on the event thread. It marks the
	 * console read-only so the next call waits for a fresh request.
	 */
	void type(ConsoleArea console, String text) throws Exception {
		waitFor(console::isEditable);
		SwingUtilities.invokeAndWait(() -> {
			console.append(text);
			console.getKeyListeners()[0].keyPressed(new KeyEvent(console, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			console.setEditable(false); // until the console asks again
		});
	}

	@Test(timeout = 5000) public void setsTheOverflowStatus() throws Exception {
		// 0x7FFFFFFF + 1 overflows and sets status 1; adding -1 does not, and that run's addi sets
		// the status back to 0.
		run(".data", ".text", "li $t0, 0x7FFFFFFF", "addi $t1, $t0, 1");
		assertEquals(1, Model.getStatus());
		run(".data", ".text", "li $t0, 0x7FFFFFFF", "addi $t1, $t0, -1");
		assertEquals(0, Model.getStatus());
	}
}
