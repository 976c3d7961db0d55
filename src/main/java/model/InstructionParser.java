package model;

import exceptions.AssembulatorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts, expands, encodes and executes the instructions of ISA.md. One reading of an instruction's
 * operands, read(), serves both encoding and executing.
 */
public class InstructionParser {
	/** The registers' usual names, by number. */
	public static final List<String> REGISTER_NAMES = Arrays.asList("zero", "at", "v0", "v1", "a0", "a1", "a2", "a3",
			"t0", "t1", "t2", "t3", "t4", "t5", "t6", "t7", "s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7",
			"t8", "t9", "k0", "k1", "gp", "sp", "fp", "ra");

	/*
	 * mnemonic, operands, opcode and funct. Operands: d s t are the rd rs rt registers, a the shift
	 * amount, i an immediate or offset, b a branch target and j a jump target.
	 */
	private static final Map<String, String[]> FORMATS = new HashMap<String, String[]>();
	static {
		// Entries with a fourth field have opcode 0 and end in a funct; letters give source order,
		// so "lw tis" reads lw $t, offset($s).
		for (String format : new String[] { "add dst 0 32", "sub dst 0 34", "and dst 0 36", "or dst 0 37", "slt dst 0 42",
				"sll dta 0 0", "srl dta 0 2", "jr s 0 8", "addi tsi 8", "ori tsi 13", "lui ti 15", "lw tis 35", "sw tis 43",
				"beq stb 4", "bne stb 5", "j j 2", "jal j 3", "in t 62", "out s 63" }) {
			// Keyed by lower-case mnemonic, and lookups lower-case the first token, so case never
			// matters.
			FORMATS.put(format.split(" ")[0], format.split(" "));
		}
	}

	/* operand count, then the machine instructions, split by ';'. %H and %L are li's halves. */
	private static final Map<String, String> PSEUDO = Map.of(
			"li", "2 lui %1, %H;ori %1, %1, %L",
			"la", "2 addi %1, $0, %2",
			"move", "2 add %1, %2, $0",
			"blt", "3 slt $at, %1, %2;bne $at, $0, %3",
			"bgt", "3 slt $at, %2, %1;bne $at, $0, %3",
			"halt", "0 j PC");

	/**
	 * Must match the length convertedInstructions returns, e.g. 2 for li, 1 for la, since label
	 * addresses count these words.
	 */
	public int numInstruction(String line) {
		String pseudo = PSEUDO.get(tokens(line)[0].toLowerCase());
		return pseudo == null ? 1 : pseudo.split(";").length;
	}

	public ArrayList<String> convertedInstructions(String line, Model m) throws AssembulatorException {
		String[] t = tokens(line);
		String pseudo = PSEUDO.get(t[0].toLowerCase());
		ArrayList<String> result = new ArrayList<String>();
		if (pseudo == null) {
			// Machine instructions pass through unchecked; read() checks them when they are
			// encoded or run.
			result.add(line);
			return result;
		}
		// The first character of a PSEUDO entry is its operand count; li needs 2 operands, so 3
		// tokens.
		if (t.length - 1 != pseudo.charAt(0) - '0') throw new AssembulatorException("Wrong number of operands: " + line);
		if (pseudo.contains("%H")) {
			int value = number(t[2], m);
			// 0xFFFF0001 gives %H 65535, with >>> so no sign comes down, and %L 1.
			pseudo = pseudo.replace("%H", Integer.toString(value >>> 16)).replace("%L", Integer.toString(value & 0xFFFF));
		}
		// Operands are substituted as typed, so a label in la stays for the machine instruction to
		// resolve.
		for (int k = 1; k < t.length; k++) { pseudo = pseudo.replace("%" + k, t[k]); }
		// substring(2) drops the count digit and its space.
		result.addAll(Arrays.asList(pseudo.substring(2).split(";")));
		return result;
	}

	/** The instruction as 32 '0'/'1' characters. */
	public String parseInstruction(String line, Model m) throws AssembulatorException {
		String[] t = tokens(line);
		String[] format = format(t);
		int[] f = read(line, t, format[1], m);
		int op = Integer.parseInt(format[2]);
		int word = op << 26 | (format[1].equals("j") ? f[4]
				: f[0] << 21 | f[1] << 16 | (op == 0 ? f[2] << 11 | f[3] << 6 | Integer.parseInt(format[3]) : f[4] & 0xFFFF));
		// toBinaryString drops leading zeros; padding restores all 32 bits.
		return String.format("%32s", Integer.toBinaryString(word)).replace(' ', '0');
	}

	public void callInstruction(String line, Model m) throws AssembulatorException {
		String[] t = tokens(line);
		int[] f = read(line, t, format(t)[1], m);
		// s is rs's value and r is rt's; fields an instruction lacks stay 0, so they read $0.
		int s = m.getRegister(f[0]);
		int r = m.getRegister(f[1]);
		switch (t[0].toLowerCase()) {
		case "add": arithmetic(m, f[2], (long) s + r); break;
		case "sub": arithmetic(m, f[2], (long) s - r); break;
		// long sums let arithmetic() see signed overflow, e.g. 0x7FFFFFFF + 1.
		case "addi": arithmetic(m, f[1], (long) s + f[4]); break;
		case "and": write(m, f[2], s & r); break;
		case "or": write(m, f[2], s | r); break;
		case "slt": write(m, f[2], s < r ? 1 : 0); break;
		case "sll": write(m, f[2], r << f[3]); break;
		case "srl": write(m, f[2], r >>> f[3]); break;
		// ori zero-extends its immediate, so 0xFFFF ORs in 65535 where addi would add -1.
		case "ori": write(m, f[1], s | (f[4] & 0xFFFF)); break;
		case "lui": write(m, f[1], f[4] << 16); break;
		// The address is rs plus the offset; with no base, as in "lw $t3, b", rs is $0.
		case "lw": write(m, f[1], m.getMemory(s + f[4])); break;
		case "sw": m.setMemory(s + f[4], r); break;
		// The input is stored through setRegister, not write(), so $0 is put back to 0 afterwards.
		case "in": m.input(f[1]); if (f[1] == 0) { m.setRegister(0, 0); } break;
		case "out": m.output((char) s); break;
		// f[4] is target - (PC + 1), so f[4] + 1 is the distance from this instruction; return
		// skips incrementSP.
		case "beq": if (s == r) { m.branch(f[4] + 1); return; } break;
		case "bne": if (s != r) { m.branch(f[4] + 1); return; } break;
		case "jr": m.jump(s); return;
		// Links the address after this one, then falls through into j.
		case "jal": write(m, 31, m.getSP() + 1); // and on to j
		case "j": m.jump(f[4]); return;
		}
		// Reached by every instruction except taken branches and jumps.
		m.incrementSP();
	}

	/** A write to $0 is dropped. */
	private void write(Model m, int reg, int value) {
		if (reg != 0) m.setRegister(reg, value);
	}

	/** Writes the result and sets the status to 1 on signed overflow, else 0. */
	private void arithmetic(Model m, int reg, long value) {
		write(m, reg, (int)value);
		// 0x7FFFFFFF + 1 = 2^31 does not fit an int, giving status 1; 0x7FFFFFFF - 1 fits, giving
		// 0.
		m.setStatus(value != (int)value ? 1 : 0);
	}

	/**
	 * Spaces, commas and brackets all separate, so "0($a0)" gives "0" and "$a0".
	 */
	private String[] tokens(String line) { return line.trim().split("[\\s,()]+"); }

	private String[] format(String[] t) throws AssembulatorException {
		String[] format = FORMATS.get(t[0].toLowerCase());
		if (format == null) throw new AssembulatorException("Unknown instruction: " + t[0]);
		return format;
	}

	/** The operands as {rs, rt, rd, shift amount, immediate or target}, each cut to its field. */
	private int[] read(String line, String[] t, String operands, Model m) throws AssembulatorException {
		int n = t.length - 1;
		// lw and sw may omit the base register: "lw $t3, b" has two operands and uses $0.
		if (n != operands.length() && !(operands.equals("tis") && n == 2)) throw new AssembulatorException("Wrong number of operands: " + line);
		int[] f = new int[5];
		for (int k = 0; k < n; k++) {
			char c = operands.charAt(k);
			// Each field is cut to its width: shift 5 bits (33 becomes 1); immediate and branch
			// offset sign-extended 16 bits (0xFFFF becomes -1); jump 26 bits. s, t and d fill
			// f[0], f[1] and f[2].
			if (c == 'a') f[3] = number(t[k + 1], m) & 31;
			else if (c == 'i') f[4] = (short) number(t[k + 1], m);
			else if (c == 'b') f[4] = (short) (target(t[k + 1], m) - (Model.getPC() + 1));
			else if (c == 'j') f[4] = target(t[k + 1], m) & 0x3FFFFFF;
			else f["std".indexOf(c)] = register(t[k + 1]);
		}
		return f;
	}

	private int register(String op) throws AssembulatorException {
		String name = op.startsWith("$") ? op.substring(1) : "";
		// $ with one or two digits is a number, otherwise a name from REGISTER_NAMES; an operand
		// without $ and $32 both fail.
		int n = name.matches("\\d{1,2}") ? Integer.parseInt(name) : REGISTER_NAMES.indexOf(name);
		if (n < 0 || n > 31) throw new AssembulatorException("Unknown register: " + op);
		return n;
	}

	private int target(String op, Model m) throws AssembulatorException {
		// PC names the current instruction, so halt's "j PC" jumps to itself.
		if (op.equals("PC")) return Model.getPC();
		if (!m.hasInstructionLabel(op)) throw new AssembulatorException("Unknown label: " + op);
		return m.getInstructionLabel(op);
	}

	/** A decimal or 0x hex number, or a data label's address. */
	private int number(String op, Model m) throws AssembulatorException {
		// A data label is looked up before trying the text as a number.
		if (m.hasDataLabel(op)) return m.getDataLabel(op);
		try {
			// Parsed as long and then cast, so 0xFFFFFFFF gives -1 instead of failing.
			return (int) (op.startsWith("0x") ? Long.parseLong(op.substring(2), 16) : Long.parseLong(op));
		} catch (NumberFormatException e) {
			// A word-like operand is reported as an unknown label, anything else as a bad number,
			// e.g. "12z".
			throw new AssembulatorException((op.matches("[A-Za-z_]\\w*") ? "Unknown label: " : "Bad number: ") + op);
		}
	}
}
