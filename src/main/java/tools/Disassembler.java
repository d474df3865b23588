/*
 * A Swing debugging monitor for the emulated machine. Each line typed in the command box is split
 * into words, and its hex arguments are parsed. process_command then sends it to CPU, memory, file
 * or breakpoint actions and appends the result to a read-only text area. A side table holds a
 * disassembly of the whole address space, rebuilt by update_disassembler; d_rows maps each address
 * to its row, so breakpoints can be shown as selected rows. Stepping by cycle (run) or by
 * instruction (execute_instructions) drives the clock directly and records the current
 * instruction's PC and cycle for the table. The arg field is shared state: process_command sets
 * it, and check_valid_arg, load and cd read it, so they only work on the command being processed.
 */
package tools;

import common.Memory;
import common.ROM;
import common.Support_Cycle;
import common.custom.Custom_table;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

import output.VDU;

public class Disassembler {

	// //////////////////////
	// SUPPORT VARIABLES
	// //////////////////////

	private final String[] command_history = new String[32];
	/**
	 * history is the cursor moved by the arrow keys; history_top is the slot the next new command
	 * is written to, and it stops at the last index once the array is full.
	 */
	private int history = 0, history_top = 0;
	private JLabel register_labels, register_values;
	/**
	 * Text put into the command box after a successful command; only "a" with an argument sets it,
	 * and it is cleared after use.
	 */
	private String next_command = "";
	private final Memory memory;
	private final JFrame frame = new JFrame();
	private final JTextArea textArea = new JTextArea();
	private final JTextField command_box = new JTextField();
	/**
	 * Words of the command currently being processed, read by check_valid_arg, load and cd.
	 */
	private String[] arg = new String[0];
	private final Custom_table table;
	/**
	 * Row in the disassembly table for each 16-bit address, or -1 when no instruction row starts
	 * at that address; refilled by update_disassembler.
	 */
	private final int[] d_rows = new int[0x10000];
	private final JScrollPane sp;
	private String last_command = "";
	private final String welcome_text;
	private File current_dir;
	private File[] files;
	private Memory debug_pla; // pla in focus for debugging

	public Disassembler(Memory memory) {
		this.memory = memory;
		// Must run before registers() below, which reads debug_pla.cpu, and it installs the
		// breakpoint handler on the starting pla.
		switch_pla(memory);
		current_dir = new File(System.getProperty("user.dir")); // start in the
																// working
																// directory
		files = current_dir.listFiles();

		// Closing the window clears debug mode on the clock signal, the same as the "x" command,
		// without otherwise touching the monitor state.
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				memory.clock_signal.debug(false);
			}
		});

		// cycle_step and instruction_step are instance field initializers, so they are already set
		// when the constructor body runs even though they are declared further down.
		Action[] actions = new Action[] { cycle_step, instruction_step };
		JToolBar toolbar = new JToolBar();
		for (Action action : actions)
			toolbar.add(action);
		toolbar.setFloatable(false);

		textArea.setFont(VDU.getFont("monospaced"));
		textArea.setEditable(false);
		textArea.setBackground(Color.BLACK);
		textArea.setForeground(Color.WHITE);
		welcome_text = "Z64K " + memory.get_name()
				+ " Emulator [Beta Version 2017.07.09]\n"
				+ "Copyright (c) 2014-2017 Jane Doe\n\n";
		textArea.setText(welcome_text);

		String[] column_names = { "", "" };
		// Column 0 shows the cycle count of the current instruction's row, and column 1 shows the
		// disassembly text.
		int[][] column_width = { { 1, 30 }, { 1, 30 } };
		table = new Custom_table(column_width, column_names, "monospaced");
		table.setTableHeader(null);

		// Toggles the breakpoint at the address taken from the first four hex characters of the
		// hovered row; for example, a row starting "c000" flips breakpoint[0xc000]. The selection
		// is then rebuilt.
		table.action_on_right_click = new Support_Cycle() {
			@Override
			public void execute() {
				String loc = (String) table.tablemodel.getValueAt(table.hover,
						1);
				int location = Integer.parseInt(loc.substring(0, 4), 16);
				debug_pla.breakpoint[location & 0xffff] = !debug_pla.breakpoint[location & 0xffff];
				update_disassemble_table();
			}
		};

		// Clicks and drags would change the selection, so it is reset at once to the breakpoint
		// rows, keeping the selection a display of breakpoints only.
		table.action_on_left_click = table.action_on_double_click = new Support_Cycle() {
			@Override
			public void execute() {
				update_disassemble_table();
			}
		};

		table.action_on_drag = new Support_Cycle() {
			@Override
			public void execute() {
				update_disassemble_table();
			}
		};

		table.setBackground(new Color(245, 245, 245));
		table.setForeground(Color.black);
		table.setSelectionBackground(Color.RED);
		table.setSelectionForeground(Color.BLACK);
		// disable arrow keys
		InputMap input_map = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		input_map.put(KeyStroke.getKeyStroke("DOWN"), "none");
		input_map.put(KeyStroke.getKeyStroke("UP"), "none");

		JPanel box = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.NONE;

		// Registers span the top; the toolbar is at (1,1); the table fills column 0 for rows 1–3;
		// the text area is at (1,2) and the command box at (1,3).
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 2;
		box.add(registers(), constraints);

		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		box.add(toolbar, constraints);

		constraints.fill = GridBagConstraints.VERTICAL;
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.gridheight = 3;
		constraints.weighty = 1;
		sp = new JScrollPane(table);
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		// Fixing the minimum at the preferred size stops GridBagLayout from collapsing the table
		// when the window is too small.
		sp.setMinimumSize(sp.getPreferredSize());
		box.add(sp, constraints);

		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.gridx = 1;
		constraints.gridy = 2;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		int width = textArea.getFontMetrics(textArea.getFont()).charWidth('W');
		int height = textArea.getFontMetrics(textArea.getFont()).getHeight();
		JScrollPane TAsp = new JScrollPane(textArea);
		// Sized for 80 columns by 25 lines, using the width of 'W' in the monospaced font.
		TAsp.setPreferredSize(new Dimension(80 * width, 25 * height));
		box.add(TAsp, constraints);

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.gridx = 1;
		constraints.gridy = 3;
		command_box.setFont(VDU.getFont("monospaced"));

		String key_down = "arrow-down", key_up = "arrow-up";
		Action action_down = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				// Moves toward newer entries, at most up to history_top, whose slot is reset to ""
				// after each command, so the last Down press empties the box.
				if (history < history_top) {
					history++;
					command_box.setText(command_history[history]);
				}
			}
		};

		Action action_up = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				// Moves toward older entries and stops at index 0.
				if (history > 0) {
					history--;
					command_box.setText(command_history[history]);
				}
			}
		};

		// Assigning the action to the key combination
		command_box.getActionMap().put(key_down, action_down);
		command_box.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), key_down);

		command_box.getActionMap().put(key_up, action_up);
		command_box.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
				key_up);

		// Enter on an empty box repeats last_command, and only commands that process_command
		// accepts are stored. A command equal to the previous entry is not stored again, and in
		// that case the cursor is not reset either.
		command_box.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Get text
				if (command_box.getText().equals(""))
					command_box.setText(last_command);
				if (process_command(command_box.getText())) {
					// add text to command_history
					last_command = command_box.getText();
					if (history_top != 0
							&& last_command.equals(command_history[history_top - 1]))
						;
					else {
						command_history[history_top] = command_box.getText();
						// With 32 slots, the 32nd command is written at index 31 and then shifted
						// to 30 by update_history, so history_top stays 31 and the oldest entry is
						// dropped.
						if (history_top + 1 < command_history.length)
							history_top++;
						else
							update_history();
						history = history_top; // reset the history cursor
					}

					// clear command_box
					command_history[history_top] = "";
					command_box.setText(next_command);
					next_command = "";
				}
			}
		});
		box.add(command_box, constraints);

		frame.add(box);
		frame.validate();
		frame.pack();
	}

	/**
	 * The file name comes from arg[1] relative to current_dir. A third hex word is prepended as a
	 * two-byte little-endian address; for example, "l prog 801" gives data[0]=0x01 and
	 * data[1]=0x08. Loads whose address plus length exceeds 0x1ffff are rejected. With no file
	 * name it returns "", and the command still counts as valid.
	 */
	private String load(int[] args) {
		if (arg.length < 2)
			return "";
		String file = current_dir.getAbsolutePath() + File.separator + arg[1];
		if (!new File(file).exists())
			return "File " + arg[1] + " not found";
		int[] file_content = ROM.read(file);
		int[] data;
		if (check_valid_arg(2)) {
			if (args[2] + file_content.length > 0x1ffff)
				return "File too large";
			data = new int[file_content.length + 2];
			data[0] = args[2] & 0xff;
			data[1] = (args[2] >> 8) & 0xff;
			System.arraycopy(file_content, 0, data, 2, file_content.length);
		} else
			data = file_content;
		memory.loadfile(data, true, 0, false);
		return arg[1] + " loaded";
	}

	/**
	 * Installed on the focused pla. It asks the clock to stop and then opens the monitor, but only
	 * if the window is hidden, so a hit while already open does not reset its state.
	 */
	private final Support_Cycle break_point = new Support_Cycle() {
		@Override
		public void execute() {
			memory.clock_signal.stop_and_execute(new Support_Cycle() {
				@Override
				public void execute() {
					if (!frame.isVisible())
						monitorON();
				}
			}, false);
		}
	};

	/**
	 * Redirects every later command to the given pla and installs the breakpoint handler on it.
	 */
	private void switch_pla(Memory pla) {
		debug_pla = pla;
		pla.set_break_point_handler(break_point);
	}

	/**
	 * PC of the instruction being executed and the cycles since its fetch (at most 8);
	 * update_disassembler uses both to mark and label the current row.
	 */
	private int current_instruction_PC;
	private int instruction_cycle;

	/**
	 * Words that are not lowercase hex stay 0 in args, and args[0] is always 0. Both arrays are
	 * also handed to the CPU so its assemble and list code can read them. Only a true result adds
	 * the line to history; the "cls", "r", "z" and "c" branches return early without echoing.
	 */
	private boolean process_command(String command) {
		String output = "";
		debug_pla.cpu.arg = arg = command.split("\\s+");
		int[] args = debug_pla.cpu.args = new int[arg.length];
		boolean valid_command = false;

		for (int pos = 1; pos < args.length; pos++)
			if (check_valid_arg(pos))
				args[pos] = Integer.parseInt(arg[pos], 16);

		if (arg.length > 0)
			if (arg[0].equals("cls")) {
				textArea.setText("");
				return true;
			} else if (arg[0].equals("dir")) {
				output = directory();
				valid_command = true;
			} else if (args.length > 1 && arg[0].equals("cd")) {
				output = cd();
				valid_command = true;
			} else if (args.length == 1 && arg[0].equals("cd..")) {
				output = cd();
				valid_command = true;
			} else if (arg[0].equals("d")) { // D 8000
				if (check_valid_arg(1))
					debug_pla.cpu.debug_PC = args[1];
				// Without an address, disassembly starts at the current debug_PC; 20 is the
				// instruction count passed.
				output = debug_pla.cpu.disassemble(debug_pla.cpu.debug_PC, 20);
				valid_command = true;
			} else if (arg[0].equals("m")) {
				if (check_valid_arg(1))
					debug_pla.cpu.debug_PC = args[1];
				output = debug_pla.cpu.memout(debug_pla.cpu.debug_PC) + "\n";
				valid_command = true;
			} else if (arg[0].equals("g") && check_valid_arg(1)) {
				debug_pla.cpu.debug_PC = args[1];
				debug_pla.cpu.jump();
				debug_pla.clock_signal.debug(false);
				frame.setVisible(false);
				valid_command = true;
			} else if (arg[0].equals("j") && check_valid_arg(1)) {
				debug_pla.cpu.debug_PC = args[1];
				debug_pla.cpu.jump();
				update_disassembler.execute();
				valid_command = true;
			} else if (arg[0].equals("s") && arg.length > 3
					&& check_valid_arg(1) && check_valid_arg(2)) {
				write_to_bin(args[1], args[2], arg[3]);
				valid_command = true;
			} else if (arg[0].equals("r") && check_valid_arg(1)) {
				run(args[1]);
				update_disassembler.execute();
				setcursor();
				return true;
			} else if (arg[0].equals("cpu")) {
				output = "cpu=" + debug_pla.cpu.get_name();
				valid_command = true;
			} else if (arg[0].equals("z") && check_valid_arg(1)) {
				execute_instructions(args[1]);
				update_disassembler.execute();
				setcursor();
				return true;
			} else if (arg[0].equals("switch") && check_valid_arg(1)) {
				switch_pla(memory.get_pla(args[1]));
				valid_command = true;
				update_disassembler.execute();
			} else if (arg[0].equals("b")) {
				if (check_valid_arg(1)) {
					debug_pla.breakpoint[args[1] & 0xffff] = !debug_pla.breakpoint[args[1] & 0xffff];
					update_disassemble_table();
				} else
					for (int address = 0; address < 0x10000; address++)
						if (debug_pla.breakpoint[address])
							output += "\nBreakpoint:"
									+ debug_pla.cpu.hex(4, address);
				valid_command = true;
			} else if (arg[0].equals("c")) {
				if (check_valid_arg(1))
					memory.video_chip.clearscreen(args[1]);
				else
					memory.video_chip.clearscreen(0);
				return true;
			} else if (arg[0].equals("x")) {
				memory.clock_signal.debug(false);
				frame.setVisible(false);
				valid_command = true;
			} else if (arg[0].equals("a")) {
				// With any hex argument, the assembler's result is placed in the command box for
				// the next line; otherwise listing runs with readmode 1, which is restored to 0
				// afterwards.
				if (check_valid_arg(1))
					next_command = debug_pla.cpu.assemble();
				else {
					debug_pla.cpu.readmode = 1;
					output = debug_pla.cpu.list();
					debug_pla.cpu.readmode = 0;
				}
				valid_command = true;
			} else if (arg[0].equals("l")) {
				output = load(args);
				valid_command = true;
			} else if (arg[0].equals("p") && check_valid_arg(1)
					&& check_valid_arg(2)) {
				debug_pla.bank.setByte(args[1], args[2]);
				valid_command = true;
			} else if (arg[0].equals("al") && check_valid_arg(1)
					&& arg.length == 3) {
				memory.label_available[args[1] & 0xffff] = true;
				memory.label[args[1] & 0xffff] = arg[2];
				valid_command = true;
			} else {
				// Unknown words go to memory.command, whose result is bit flags: any positive
				// value means handled, 0x2 asks for a table rebuild and 0x4 means memory.output
				// holds text to show.
				int mem_command = memory.command(arg);
				if (mem_command > 0) {
					valid_command = true;
					if ((mem_command & 0x2) == 0x2)
						update_disassembler.execute();
					if ((mem_command & 0x4) == 0x4)
						output = memory.output;
				}
			}

		if (valid_command) {
			textArea.append(">" + command + "\n" + output);
			setcursor();
		}

		return valid_command;
	}

	private void write_to_bin(int start, int end, String filename) {
		// Reports to standard output, not the monitor text area.
		byte[] data = memory.get_ram(start, end - start);
		if (data.length > 0) {
			VDU.writefile(current_dir + File.separator + filename, data);
			System.out.println("SUCCESS!!");
		} else
			System.out.println("FAIL!!");
	}

	private void run(int number) {
		// Each step prints the state and then runs clock cycles until the master tick has changed
		// and the pla reports a valid cycle. Afterwards the cycle count resets on a fetch, or
		// grows by one on a RDY cycle up to 8.
		for (int i = 0; i < number; i++) {
			int current_tick = debug_pla.master_clock.tick;
			textArea.append(debug_pla.debug() + "\n");
			while (current_tick == debug_pla.master_clock.tick
					|| !debug_pla.valid_cycle())
				memory.clock_signal.clock_cycle.execute();
			// updates instruction cycle: when fetch_cycle set to 0 otherwise
			// increment by 1 each rdy cycle
			if (debug_pla.cpu.clock_cycle.is_fetch_cycle()) {
				instruction_cycle = 0;
				current_instruction_PC = debug_pla.cpu.PC;
			} else if (debug_pla.cpu.data_bus.RDY && instruction_cycle < 8)
				instruction_cycle++;
		}
		update_disassembler.execute();
	}

	private void execute_instructions(int instructions) {
		// wait for first instruction fetch
		while (!debug_pla.cpu.clock_cycle.is_fetch_cycle()
				|| !debug_pla.valid_cycle())
			memory.clock_signal.clock_cycle.execute();

		for (int i = 0; i < instructions; i++) {
			textArea.append(debug_pla.debug() + "\n");

			int current_tick = debug_pla.master_clock.tick;

			do
				memory.clock_signal.clock_cycle.execute();
			while (current_tick == debug_pla.master_clock.tick
					|| !debug_pla.cpu.clock_cycle.is_fetch_cycle()
					|| !debug_pla.valid_cycle());
		}

		// After stepping, the CPU sits at a fetch, so the current instruction is at cycle 0.
		current_instruction_PC = debug_pla.cpu.PC;
		instruction_cycle = 0;

		update_disassembler.execute();
	}

	private String directory() {
		int file_count = 0, dir_count = 0;
		String dir = "\n Directory of " + current_dir.getAbsolutePath() + "\n\n";
		// Uses the listing cached by the constructor or the last successful cd, so new files
		// appear only after cd.
		for (File file : files) {
			if (file.isDirectory()) {
				dir += " <DIR> ";
				dir_count++;
			} else {
				dir += "       ";
				file_count++;
			}
			dir += file.getName() + "\n";
		}
		dir += padded("" + file_count, 5) + " File(s)\n";
		dir += padded("" + dir_count, 5) + " Dir(s)\n";
		return dir;
	}

	/**
	 * Pads on the left; for example, ("3", 5) gives "    3".
	 */
	private String padded(String s, int size) {
		while (s.length() < size)
			s = " " + s;
		return s;
	}

	private String cd() {
		File new_file;
		String cd;
		// At the root, getParentFile is null and the directory stays the same.
		if (arg[0].equals("cd..") || arg[1].equals("..")) {
			new_file = current_dir.getParentFile();
			if (new_file == null)
				new_file = current_dir;
			current_dir = new_file;
			files = current_dir.listFiles();
		} else if ((new_file = new File(current_dir.getAbsoluteFile() + "/"
				+ arg[1])).isDirectory()
				|| (new_file = new File(arg[1])).isDirectory()) {
			current_dir = new_file;
			files = current_dir.listFiles();
		}

		if (!new_file.isDirectory())
			cd = "\nThe system cannot find the path specified";
		else
			cd = "\n" + current_dir.getAbsolutePath();

		return cd;
	}

	private final Action cycle_step = new AbstractAction("C") {
		@Override
		public void actionPerformed(ActionEvent e) {
			run(1);
			setcursor();
		}
	};

	private final Action instruction_step = new AbstractAction("I") {
		@Override
		public void actionPerformed(ActionEvent e) {
			execute_instructions(1);
			setcursor();
		}
	};

	/**
	 * The selection equals the set breakpoints that have a row; addresses inside an instruction
	 * (d_rows -1) are not shown.
	 */
	private void update_disassemble_table() {
		ListSelectionModel model = table.getSelectionModel();
		model.clearSelection();
		for (int address = 0; address < 0x10000; address++)
			if (debug_pla.breakpoint[address] && d_rows[address] != -1)
				model.addSelectionInterval(d_rows[address], d_rows[address]);
	}

	private void update_history() { // expects full history
		// Shifts entries one place toward index 0, dropping the oldest; the last slot keeps a copy
		// until the caller overwrites it.
		System.arraycopy(command_history, 1, command_history, 0,
				command_history.length - 1);
	}

	private int current_row = 0;

	/**
	 * Enters debug mode, shows the window, refreshes registers and video, and treats the current
	 * PC as a fresh instruction at cycle 0 before rebuilding the table.
	 */
	public void monitorON() {
		memory.clock_signal.debug(true);
		register_labels.setText(debug_pla.cpu.get_state_labels());
		register_values.setText(debug_pla.cpu.get_state_values());
		frame.setVisible(true);
		setcursor();
		memory.video_chip.video_out.refresh();
		// set current instruction and cycle
		current_instruction_PC = debug_pla.cpu.PC;
		instruction_cycle = 0;

		update_disassembler.execute();
	}

	private final Support_Cycle update_disassembler = new Support_Cycle() {
		@Override
		public void execute() {
			// debug_PC is saved and restored so "d" and "m" keep their position across rebuilds.
			int saved_debug_PC = debug_pla.cpu.debug_PC;
			debug_pla.cpu.debug_PC = 0;
			table.tablemodel.setRowCount(0);
			for (int index = 0; index < d_rows.length; index++)
				d_rows[index] = -1;
			int row = 0;
			current_row=0;
			boolean current_found=false;
			debug_pla.cpu.debugger_overflow = false;
			// Walks from address 0 and relies on get_disassemble advancing debug_PC and setting
			// debugger_overflow at the end of memory. The first row at or past
			// current_instruction_PC becomes current_row.
			while (!debug_pla.cpu.debugger_overflow) {
				if(!current_found && debug_pla.cpu.debug_PC>=current_instruction_PC){
					current_row = row;
					current_found=true;
				}
				d_rows[debug_pla.cpu.debug_PC] = row++;
				Object[] row_data = { " ", debug_pla.cpu.get_disassemble() };
				table.tablemodel.addRow(row_data);
			}
			if(current_found)
				table.setValueAt("" + instruction_cycle, current_row, 0);

			update_disassemble_table();
			// Scrolls so the current instruction's row is at the top of the view.
			sp.getViewport().setViewPosition(
					new Point(0, current_row * table.getRowHeight()));
			command_box.requestFocus();
			frame.repaint();
			debug_pla.cpu.debug_PC = saved_debug_PC;
		}
	};

	private boolean check_valid_arg(int pos) {
		// Accepts only lowercase hex and checks the index: "c000" is accepted, while "C000" or a
		// missing word gives false.
		return arg.length > pos && arg[pos].matches("[0-9a-f]+");
	}

	private void setcursor() {
		// Moves the caret to the end so the newest output is visible, refreshes the register
		// display and returns focus to the command box.
		textArea.setCaretPosition(textArea.getDocument().getLength());
		register_labels.setText(debug_pla.cpu.get_state_labels());
		register_values.setText(debug_pla.cpu.get_state_values());
		command_box.requestFocus();
	}

	private JPanel registers() {

		JPanel registers = new JPanel();
		JPanel state = new JPanel();

		state.setLayout(new BoxLayout(state, BoxLayout.PAGE_AXIS));

		register_labels = new JLabel(debug_pla.cpu.get_state_labels());
		register_labels.setFont(VDU.getFont("monospaced"));

		// Stays empty until setcursor or monitorON fills in the values.
		register_values = new JLabel();
		register_values.setFont(VDU.getFont("monospaced"));

		state.add(register_labels);
		state.add(register_values);

		registers.add(state);
		return registers;
	}
}
