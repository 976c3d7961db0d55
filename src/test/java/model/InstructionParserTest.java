/*
 * Checks InstructionParser's encoding, fault messages, pseudo-instruction expansion and execution.
 * Before each test, a Model loads a tiny program whose data labels a and b sit at 0 and 1, and
 * whose text labels start and end sit at 0 and 1.
 */
package model;

import static org.junit.Assert.*;

import exceptions.AssembulatorException;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstructionParserTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	InstructionParser ip = new InstructionParser();
	Model model = new Model();

	@Before public void load() throws Exception {
		File source = folder.newFile();
		Files.write(source.toPath(), Arrays.asList(".data", "a: .word 1", "b: .word 2", ".text", "start: halt", "end: halt"));
		assertTrue(model.setUp(source.getPath()));
	}

	/**
	 * Parsed as unsigned, since words such as 0xF8080000 have the top bit set and would overflow
	 * parseInt.
	 */
	int word(String line) throws AssembulatorException { return Integer.parseUnsignedInt(ip.parseInstruction(line, model), 2); }

	@Test public void encodesEachFormat() throws Exception {
		// rt 9, rd 8, shift 4: 9<<16 | 8<<11 | 4<<6 is 0x94100.
		assertEquals(0x00094100, word("sll $t0, $t1, 4"));
		assertEquals(0x03E00008, word("jr $ra"));
		assertEquals(0x3508FFFF, word("ori $t0, $t0, 0xFFFF"));
		// Two operands are accepted for this form: rs stays 0, rt is 8, and the offset is b's
		// address, 1.
		assertEquals(0xAC080001, word("sw $t0, b"));
		assertEquals(0x2008FFFF, word("addi $t0, $0, -1"));
		// The offset is end (1) minus PC + 1 (1), so 0.
		assertEquals(0x15000000, word("bne $t0, $0, end"));
		assertEquals(0x0C000001, word("jal end"));
		assertEquals(0xF8080000, word("in $t0"));
		assertEquals(0xFD000000, word("out $t0"));
		// Mnemonics ignore case, registers may be given by number, and commas are optional.
		assertEquals(word("add $t0, $t1, $t2"), word("ADD $8 $9 $10"));
	}

	@Test public void namesEachFault() {
		for (String[] fault : new String[][] { { "mul $t0, $t1", "Unknown instruction" }, { "add $t0, $t1", "Wrong number of operands" },
				{ "add $t0, $t1, $x9", "Unknown register" }, { "j nowhere", "Unknown label" }, { "addi $t0, $0, 12z", "Bad number" } }) {
			try {
				ip.parseInstruction(fault[0], model);
				fail(fault[0]);
			} catch (AssembulatorException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith(fault[1]));
			}
		}
	}

	@Test public void expandsPseudoInstructions() throws Exception {
		// 0xFFFF0001 splits into a high half of 65535 and a low half of 1.
		assertEquals(Arrays.asList("lui $t0, 65535", "ori $t0, $t0, 1"), ip.convertedInstructions("li $t0, 0xFFFF0001", model));
		assertEquals(Arrays.asList("addi $a0, $0, b"), ip.convertedInstructions("la $a0, b", model));
		assertEquals(Arrays.asList("add $t0, $t1, $0"), ip.convertedInstructions("move $t0, $t1", model));
		assertEquals(Arrays.asList("slt $at, $t1, $t0", "bne $at, $0, end"), ip.convertedInstructions("bgt $t0, $t1, end", model));
		assertEquals(Arrays.asList("j PC"), ip.convertedInstructions("HALT", model));
		assertEquals(Arrays.asList("sub $t0, $t1, $t2"), ip.convertedInstructions("sub $t0, $t1, $t2", model));
		assertEquals(2, ip.numInstruction("blt $t0, $t1, end"));
		assertEquals(1, ip.numInstruction("la $a0, b"));
	}

	@Test public void executesEachInstruction() throws Exception {
		// Traced: $t0 = -8; $t1 = -8 >>> 28 = 15; $t2 = 1; the write to $0 is dropped; -8 is
		// stored at 0 + 1, b's address, and loaded back into $t3; $t4 = 0x10000; $t5 = -8 & 15 =
		// 8; $t6 = 15 | 1 = 15; $t7 = 0; beq falls through.
		String[] program = { "addi $t0, $0, -8", "srl $t1, $t0, 28", "slt $t2, $t0, $0", "addi $0, $0, 5", "sw $t0, 0($t2)",
				"lw $t3, b", "lui $t4, 1", "and $t5, $t0, $t1", "or $t6, $t1, $t2", "sub $t7, $t0, $t0", "beq $t0, $0, start" };
		for (String line : program) ip.callInstruction(line, model);
		assertArrayEquals(new int[] { 0, -8, 15, 1, -8, 0x10000, 8, 15, 0 }, new int[] { model.getRegister(0), model.getRegister(8),
				model.getRegister(9), model.getRegister(10), model.getRegister(11), model.getRegister(12), model.getRegister(13),
				model.getRegister(14), model.getRegister(15) });
		assertEquals(program.length, Model.getPC());
		// jal saves PC + 1 = 12 in $ra and jumps to end, 1.
		ip.callInstruction("jal end", model);
		assertEquals(program.length + 1, model.getRegister(31));
		// At PC 1 the offset is 0 - (1 + 1) = -2, which lands on start.
		ip.callInstruction("bne $t0, $0, start", model);
		assertEquals(0, Model.getPC());
		ip.callInstruction("lui $t1, 0x8000", model);
		// 0x80000000 - 0x10000 overflows a signed int, so the status becomes 1.
		ip.callInstruction("sub $t1, $t1, $t4", model);
		assertEquals(1, Model.getStatus());
		ip.callInstruction("jr $ra", model);
		assertEquals(program.length + 1, Model.getPC());
	}
}
