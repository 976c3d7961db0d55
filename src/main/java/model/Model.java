/*
 * Reads an assembly source file split into .text and .data sections, records labels and data
 * values, and expands each instruction once every label is known. The loaded program can then be
 * checked with verify, written out by assemble as two memory files, or run on a background thread
 * by runSimulation or stepSimulation. The labels, memory, registers, status, PC and instruction
 * list are static, so every Model instance shares them. setUp rebuilds that state and must succeed
 * before the other steps are used. All results and errors reach the GUI only as output, input and
 * program change events sent to the listeners.
 */
package model;

import exceptions.AssembulatorException;

import gui.ConsoleArea;
import gui.events.InputEvent;
import gui.events.OutputEvent;
import gui.events.ProgramChangeEvent;
import gui.listeners.InputListener;
import gui.listeners.OutputListener;
import gui.listeners.ProgramChangeListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;

public class Model {
	/* Constants */
	private static String INSTRUCTION_START = ".text";
	private static String DATA_START = ".data";
	/**
	 * Both output files start with this header and end with FOOTER, and each line between them has
	 * the form "index : 32 bits ;".
	 */
	private static String HEADER = 
			"WIDTH = 32;\n" +
			"DEPTH = 4096;\n" +
			"ADDRESS_RADIX = DEC;\n" +
			"DATA_RADIX = BIN;\n" +
			"CONTENT BEGIN;\n";
	private static String FOOTER = "END;\n";
	private static String STR_LBL = ".string";
	private static String WRD_LBL = ".word";
	private static String CHAR_LBL = ".char";
	

	
	/* Assembler Data */
	private static Map<String, Integer> instructionLabels;
	/**
	 * Both label maps go from a label name to an address counted from zero within its own section:
	 * instruction positions for instructionLabels, word indexes into memory for dataLabels.
	 */
	private static Map<String, Integer> dataLabels;
	/**
	 * Sparse word storage keyed by index; getMemory reads any absent index as 0.
	 */
	private static Map<Integer, Integer> memory;
	private static int[] regesters;
	private static int status;
	private static dataKeeper instructions;
	private InstructionParser ip;
	/**
	 * Index into instructions of the next instruction to execute, read by the simulation threads
	 * through getPC.
	 */
	private static int PC = 0;

	/* Flags */
	private volatile boolean running = false;
	/**
	 * These flags are volatile because runThread reads them in its loop while pauseSimulaton and
	 * stopSimulation write them from other threads.
	 */
	private volatile boolean paused = false;
	/**
	 * Set from outside through setWaiting while an input request is pending, and blocks run and
	 * step until it is cleared.
	 */
	private boolean waiting = false;
	

		
	/**
	 * setStatus fires a program change event here, but no listener can have been added yet, so
	 * nobody receives it.
	 */
	public Model() {
		instructionLabels = new HashMap<String, Integer>();
		dataLabels = new HashMap<String, Integer>();
		memory = new HashMap<Integer, Integer>();
		instructions = new dataKeeper();
		regesters = new int[32];
		setStatus(0);
		ip = new InstructionParser();
	}
	
	/**
	 * Returns true only when the file has a .text and a .data marker, one after the other in
	 * either order, and every data line and conversion succeeds. Any failure is reported as an
	 * output event before false is returned.
	 */
	public boolean setUp(String inputFile) {
		instructions = new dataKeeper();
		regesters = new int[32];
		setStatus(0);
		instructionLabels = new HashMap<String, Integer>();
		dataLabels = new HashMap<String, Integer>();
		memory = new HashMap<Integer, Integer>();

		String line = "";
		boolean text = false;
		boolean data = false;
		int i;
		int lineNumber = 0;
		
		try (BufferedReader reader = new BufferedReader(new FileReader(inputFile))) { // check for the existence of .text and .data in the correct order
			// and while its going compile data
			// Lines before the first marker are skipped, but they still count toward source line
			// numbers.
			while ( (line = reader.readLine()) != null && !line.equals(INSTRUCTION_START) && !line.equals(DATA_START)) {
				// Line numbers count from zero at the first file line, so a file that starts with
				// ".text" gives its next line the number 1.
				lineNumber++;
			}

			if (line == null || (!line.equals(INSTRUCTION_START) && !line.equals(DATA_START))) { // if neither
				this.fireOutputEvent(new OutputEvent(this, -1, "Missing " + INSTRUCTION_START + " and " + DATA_START + " flags", false, true, false));
				return false;
			} else if (line.equals(DATA_START)) {
				data = true;
			} else {
				text = true;
			}

			for (int j = 0; j < 2; j++) { // one pass per section, in the order they appear
				// Addresses restart at 0 in each section, so instruction indexes and data indexes
				// are numbered separately.
				i = 0;
				while ( (line = reader.readLine()) != null && !line.equals(INSTRUCTION_START) && !line.equals(DATA_START)) {
					lineNumber++;
					line = removeComments(line);

					// The label is recorded before the blank check, so a label alone on a line
					// ("loop:") gets the address of the next real line, because i does not advance
					// for it.
					if (hasLabel(line)) { // record labels at the current address
						 if (text) {
							 instructionLabels.put(getLabel(line), i);
						 } else {
							 dataLabels.put(getLabel(line), i);
						 }
					}
					line = removeLabel(line); // strip the label

					if (line.isEmpty()) { continue; } // skip blank lines

					if (text) { // data or text?
						instructions.add(line, lineNumber); // if text add the instruction
						// Advancing by ip.numInstruction keeps later labels in line with the
						// instructions that one source line will expand into.
						i += ip.numInstruction(line);
					} else {
						// data: write the values into memory
						if(line.startsWith(WRD_LBL)) {
							// For ".word 0x1F" this leaves "0x1F", and for ".word 12" it leaves
							// "12".
							line = line.substring(WRD_LBL.length() + 1); // removes the beginning .word and the extra 1 removes the following white space
							// Parsing as a long lets "0xFFFFFFFF" pass even though it is above
							// Integer.MAX_VALUE; the cast then stores it as -1.
							if (line.startsWith("0x")) {// use longs so that the correct value is read
								memory.put(i, (int)Long.parseLong(line.substring(2), 16));
							} else {
								memory.put(i, Integer.parseInt(line));
							}
						} else if (line.startsWith(CHAR_LBL)) {
							// ".char A" stores 65 at index i. A line with nothing after ".char"
							// throws StringIndexOutOfBoundsException, which the catch below
							// reports.
							memory.put(i, (int)line.charAt(CHAR_LBL.length() + 1)); // gets a char value just after the white space
						} else if (line.startsWith(STR_LBL)) { // write the string mips style
							// For ".string hi", 'h' goes to i and 'i' to i+1, the newline goes to
							// i+2, and the i++ after this branch makes i+3 the next free index.
							line = line.substring(STR_LBL.length() + 1).trim();
							for (int k = 0; k < line.length(); k++) {
								memory.put(i, (int)line.charAt(k));
								i++;
							}
							memory.put(i, (int)'\n'); // terminate the string with a newline
						} else {
							this.fireOutputEvent(new OutputEvent(this, lineNumber, "data line " + line + " does not contain a proper label", false, true, false));
							return false;
						}

						i++;
					}
				} // inner while

				if (j == 0) {
					// After the first pass the reader must have stopped on the other marker: .text
					// after a data section, or .data after a text section. Reaching the end of the
					// file, or meeting the same marker again, fails.
					if (line == null || ((!data || !line.equals(INSTRUCTION_START)) && (!text || !line.equals(DATA_START)))) {
						// if either order is diferent
						this.fireOutputEvent(new OutputEvent(this, lineNumber, "Missing or Duplicated " + INSTRUCTION_START + " or " + DATA_START + " flag", false, true, false));
						return false;
					}
					lineNumber++; // the marker line itself
					if (data) { // swap for the second pass
						data = false;
						text = true;
					} else {
						text = false;
						data = true;
					}
				}
			} // outer j
			
			
			
			int CurrentSP;
			int LN;
			// convert pseudo instructions after all labels are known
			for (CurrentSP = 0; instructions.size() > CurrentSP; CurrentSP++) {
				LN = instructions.getLN(CurrentSP);
				ArrayList<String> insts;
				try { insts = ip.convertedInstructions(instructions.get(CurrentSP), this); }
				catch (AssembulatorException e) { this.fireOutputEvent(new OutputEvent(this, instructions.getLN(CurrentSP), e.getMessage(), false, true, false)); return false; }
				instructions.set(CurrentSP, insts.get(0), LN);
				for (i = 1; i < insts.size(); i++) {
					CurrentSP++;
					instructions.add(insts.get(i), LN, CurrentSP);
				}
			}
			setPC(0);
			return true;

		} catch (FileNotFoundException e) {
			this.fireOutputEvent(new OutputEvent(this, -1, "File " + inputFile + " does not exist", false, true, false));
		} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
			this.fireOutputEvent(new OutputEvent(this, lineNumber, "data line " + line + " does not contain a proper value", false, true, false));
		} catch (IOException e1) { e1.printStackTrace(); }
		return false;
	}

	// test if all the instructions parse properly
	public boolean verify() {
		this.fireOutputEvent(new OutputEvent(this, -1, "", true, false, false)); // clear the console
		int i = 0;
		while(i < instructions.size()) {
			try {
				ip.parseInstruction(instructions.get(i), this);
				i++;
			} catch (AssembulatorException e) { 
				this.fireOutputEvent(new OutputEvent(this, instructions.getLN(i), e.getMessage(), false, true, false)); 
				return false; 
			}
		}			

		// The String overload attaches the current PC's source line when PC is inside the program,
		// and -1 otherwise.
		this.fireOutputEvent("Verification Successful");
		return true;
	}
	
	public boolean assemble(File outputFile) { return assemble(outputFile.getAbsolutePath()); }
	/**
	 * Writes outputFile + ".dmem.mif" for data and outputFile + ".imem.mif" for instructions.
	 * Returns false on the first instruction that fails to parse or on any write error.
	 */
	public boolean assemble(String outputFile) {
		this.fireOutputEvent(new OutputEvent(this, -1, "", true, false, false)); // clear the console
		
		String instruction;
		BufferedWriter dWriter;
	    BufferedWriter IWriter;
		
	    
		/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		// data memory map file dmem
		/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		
	    try {
		    dWriter = new BufferedWriter(new FileWriter(outputFile + ".dmem.mif"));
			dWriter.append(HEADER);
		    // Indexes run from 0 to memory.size() - 1, and getMemory writes 0 for any index in
		    // that range that was never set.
		    for (int i = 0; i < memory.size(); i++) {
		    	instruction = toBinary(getMemory(i), 32);
		    	// pad
		    	while (instruction.length() < 32) { instruction = "0" + instruction; }
		    	dWriter.write(i + " : " + instruction + " ;\n");
		    }
			dWriter.append(FOOTER);
		    dWriter.close();
		    // PC starts at 0 and advances once per instruction below, so each parseInstruction
		    // call sees PC equal to that instruction's index i.
		    setPC(0);
		    
		/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		// instruction memory map file imem
		/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		    
		    IWriter = new BufferedWriter(new FileWriter(outputFile + ".imem.mif"));
		    IWriter.append(HEADER);
			for (int i = 0; i < instructions.size(); i++) {
				try {
					instruction = ip.parseInstruction(instructions.get(i), this);
					IWriter.write(i + " : " + instruction + " ;\n");
				} catch (AssembulatorException e) { IWriter.close(); setPC(0); this.fireOutputEvent(new OutputEvent(this, -1, e.getMessage(), false, true, false)); return false; }
				setPC(getPC() + 1);
			}
			IWriter.append(FOOTER);
		    IWriter.close();
	    } catch (IOException e1) { this.fireOutputEvent(new OutputEvent(this, -1, "cannot write file, most likely it is being edited by another program", false, true, false)); return false;}
	    
	    setPC(0);
	    this.fireOutputEvent("Compilation Successful");
	    return true;
	} 
	
	
	/**
	 * Does nothing but report a message if a run is already going or input is pending. Otherwise
	 * it clears paused and starts runThread from the current PC.
	 */
	public void runSimulation() {
		if (running) {
			this.fireOutputEvent(new OutputEvent(this, -1, "\nAlready Running", false, true, false));
			return;
		}
		if (waiting) {
			this.fireOutputEvent(new OutputEvent(this, -1, "Waiting on input", false, false, true));
			return;
		}
		running = true;
		paused = false;
		Thread run = new runThread(this);
		run.start();
	}
	
	/**
	 * Runs exactly one instruction at the current PC on a new thread. It is refused while running
	 * or while input is pending, and it leaves paused set.
	 */
	public void stepSimulation() {
		if (running) {
			this.fireOutputEvent(new OutputEvent(this, -1, "\nRunning, pause before step", false, true, false));
			return;
		}
		if (waiting) {
			this.fireOutputEvent(new OutputEvent(this, -1, "Waiting on input", false, false, true));
			return;
		}

		this.fireOutputEvent(new OutputEvent(this, -1, "", false, false, false));
		
		paused = true;
		Thread run = new stepThread(this);
		run.start();
	}
	
	/**
	 * With paused set, runThread exits its loop without reporting success or clearing running, and
	 * PC stays put so run or step can resume there.
	 */
	public void pauseSimulaton() {
		paused = true;
		running = false;
	}
	
	/**
	 * Wakes every thread waiting on the ConsoleArea.class monitor. It then reports success if the
	 * current instruction is "j PC" and otherwise the line it halted at. Afterwards it resets PC
	 * and registers and clears memory, so the data section values are gone until setUp runs again.
	 */
	public void stopSimulation() {
		running = false;
		synchronized(ConsoleArea.class) {
			ConsoleArea.class.notifyAll();
		}
		int LN = instructions.getLN(getPC());
		this.fireOutputEvent(new OutputEvent(this, LN, "", false, true, false));
		if (instructions.get(getPC()).trim().equals("j PC")) {
			this.fireOutputEvent(new OutputEvent(this, LN, "Simulation Sucessfull", false, true, false));
		} else {
			this.fireOutputEvent(new OutputEvent(this, LN, "Halted at " + LN, false, true, false));
		}
		setPC(0);
		regesters = new int[32];
		memory.clear();
	}
	
	
    private class runThread extends Thread {
        private Model myModel;
        public runThread(Model m) {
        	myModel = m;
        }

        /**
         * Each loop pass sends the current instruction and its source line to the listeners before
         * it executes. "j PC" or "halt" (in any case) calls stopSimulation, which clears running
         * and so ends the loop. An instruction error is reported and the loop goes on.
         */
        public void run() {
        	while (instructions.size() > getPC() && running && !paused) {
        		try { 
        			fireProgramChangeEvent(new ProgramChangeEvent(this, -1, getStatus(), instructions.get(getPC())));
        			fireOutputEvent(new OutputEvent(this, instructions.getLN(getPC()), "", false, false, false));
        			if (instructions.get(getPC()).trim().equals("j PC") || instructions.get(getPC()).trim().toLowerCase().equals("halt")) {
        				stopSimulation();
        			} else {
        				ip.callInstruction(instructions.get(getPC()), myModel);
        			}
        		} catch (AssembulatorException e) { 
					fireOutputEvent(new OutputEvent(this, -1, e.getMessage(), false, true, false)); 
				}
        	}
        	// Reached without pausing, a loop that ends with running still true means PC ran past
        	// the last instruction, and that counts as success.
        	if (!paused) {
        		if (running == true) {
        			fireOutputEvent(new OutputEvent(this, -1, "", false, true, false));
        			fireOutputEvent(new OutputEvent(this, -1, "Simulation Sucessfull", false, true, false ));
        		}
        		running = false;
        	}
        }
    } 
    
    private class stepThread extends Thread {
        private Model myModel;
        public stepThread(Model m) {
        	myModel = m;
        }

        /**
         * Unlike runThread, this neither checks for "j PC" or "halt" nor checks that PC is inside
         * the program before it executes.
         */
        public void run() {
        	try { 
        		fireProgramChangeEvent(new ProgramChangeEvent(this, -1, getStatus(), instructions.get(getPC())));
        		fireOutputEvent(new OutputEvent(this, instructions.getLN(getPC()), "", false, false, false));
        		ip.callInstruction(instructions.get(getPC()), myModel);
        	} catch (AssembulatorException e) {
        		fireOutputEvent(new OutputEvent(this, -1, e.getMessage(), false, true, false)); }
        }
    }
    
    public boolean isRunning() {
    	return running;
    }
    
    public void setWaiting(boolean w) {
    	waiting = w;
    }
	
    /**
     * matches needs the whole line to fit, so the label must start at column 0: "loop: add" has a
     * label and "  loop:" does not.
     */
    private boolean hasLabel(String line) { return line.matches("\\w+:.*"); }
    
    private String removeLabel(String line) { 
    	if (!hasLabel(line)) return line.trim();
    	return line.substring(line.indexOf(":") + 1).trim(); }
    
    private String getLabel(String line) { 
    	if (!hasLabel(line)) return null;
    	return line.substring(0, line.indexOf(":")).trim(); }
    
    /**
     * A line without '#' comes back untrimmed, and removeLabel trims it afterwards.
     */
    private String removeComments(String line) { 
    	if (!line.contains("#")) return line;
    	return line.substring(0, line.indexOf("#")).trim(); }
    
    /**
     * With charLimit 32, substring(0) returns the whole binary string unchanged.
     */
    private String toBinary(int num, int charLimit) { return Integer.toBinaryString(num).substring(32 - charLimit); }

	public int getRegister(int reg) {
		return regesters[reg];
	}
	
	/**
	 * The event carries the register index so listeners can refresh that register.
	 */
	public void setRegister(int reg, int value) {
		regesters[reg] = value;
		fireProgramChangeEvent(new ProgramChangeEvent(this, reg, status, ""));
	}
	
	public int getMemory(int mem) {
		if (memory.containsKey(mem)) {
			return memory.get(mem);
		}
		return 0;
	}
	
	public void setMemory(int mem, int value) {
		memory.put(mem, value);
	}

	/**
	 * jump sets PC to an absolute index, branch moves it relative to the current PC, and
	 * incrementSP advances it by one. getSP simply returns PC.
	 */
	public void jump(int jumpTo){
		setPC(jumpTo);
	}
	
	public void branch(int amt){
		setPC(getPC() + amt);
	}

	public void incrementSP(){
		setPC(getPC() + 1);
	}

	public int getSP() {
		return getPC();
	}
	
	public void output(char output) {
		this.fireOutputEvent(new OutputEvent(this, -1, Character.toString(output), false, false, false));
	}
	
	/**
	 * Only fires an InputEvent naming the target register, and the listener is left to supply the
	 * value.
	 */
	public void input(int reg) {
		this.fireInputEvent(new InputEvent(this, reg));
	}

	/**
	 * Unboxing a missing label throws NullPointerException, so call hasDataLabel first. The same
	 * holds for getInstructionLabel.
	 */
	protected int getDataLabel(String Label) { return dataLabels.get(Label); }
	protected boolean hasDataLabel(String Label) { return dataLabels.containsKey(Label); }
	
	protected int getInstructionLabel(String Label) { return instructionLabels.get(Label); }
	protected boolean hasInstructionLabel(String Label) { return instructionLabels.containsKey(Label); }
	
	
	
	
	
	
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Listener code
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	EventListenerList OutputListeners = new EventListenerList();
	public void addOutputListener(OutputListener listener){ OutputListeners.add(OutputListener.class, listener); }
    public void removeOutputListener(OutputListener listener) { OutputListeners.remove(OutputListener.class, listener); }
	/**
	 * getListenerList returns alternating class and listener entries, which is why the loop steps
	 * by two.
	 */
	protected void fireOutputEvent(OutputEvent outputEvent) {
        Object[] listeners = OutputListeners.getListenerList();
        int numListeners = listeners.length;
        for (int i = 0; i < numListeners; i+=2) {
            if (listeners[i]==OutputListener.class) {
                ((OutputListener)listeners[i+1]).outputRecieved(outputEvent);
            }           
        }
    }
	protected void fireOutputEvent(String s) {
        Object[] listeners = OutputListeners.getListenerList();
        int numListeners = listeners.length;
        for (int i = 0; i < numListeners; i+=2) {
            if (listeners[i]==OutputListener.class) {
            	if(instructions.size() > getPC()) { 
                ((OutputListener)listeners[i+1]).outputRecieved(new OutputEvent(this, instructions.getLN(getPC()), s, false, true, false));
            	} else {
            		((OutputListener)listeners[i+1]).outputRecieved(new OutputEvent(this, -1, s, false, true, false));
            	}
            }
        }
    }

	
	
	EventListenerList InputListeners = new EventListenerList();
	public void addInputListener(InputListener listener){ InputListeners.add(InputListener.class, listener); }
    public void removeInputListener(InputListener listener) { InputListeners.remove(InputListener.class, listener); }
	protected void fireInputEvent(InputEvent inputEvent) {
        Object[] listeners = InputListeners.getListenerList();
        int numListeners = listeners.length;
        for (int i = 0; i < numListeners; i+=2) {
            if (listeners[i]==InputListener.class) {
                ((InputListener)listeners[i+1]).inputRecieved(inputEvent);
            }           
        }
    }

	
	
	
	EventListenerList ProgramChangeListeners = new EventListenerList();
	public void addProgramChangeListener(ProgramChangeListener listener){ ProgramChangeListeners.add(ProgramChangeListener.class, listener); }
    public void removeProgramChangeListener(ProgramChangeListener listener) { ProgramChangeListeners.remove(ProgramChangeListener.class, listener); }
	protected void fireProgramChangeEvent(ProgramChangeEvent programChangeEvent) {
        Object[] listeners = ProgramChangeListeners.getListenerList();
        int numListeners = listeners.length;
        for (int i = 0; i < numListeners; i+=2) {
            if (listeners[i]==ProgramChangeListener.class) {
                ((ProgramChangeListener)listeners[i+1]).ProgramUpdated(programChangeEvent);
            }           
        }
    }
	
	/**
	 * Status is static, and each change is sent to the program change listeners.
	 */
	public void setStatus(int status) {
		Model.status = status;
		fireProgramChangeEvent(new ProgramChangeEvent(this, -1, status, ""));
	}
	
	public static int getStatus() {
		return status;
	}
	
	/**
	 * Unlike setStatus and setRegister, changing PC fires no event.
	 */
	public static void setPC(int pC) {
		PC = pC;
	}
	
	public static int getPC() {
		return PC;
	}



}
