/*
 * Provides a Swing editor that colours assembly source as it is typed and assembles it, in two
 * passes, into a 64K image. Every document edit calls markup, which re-reads the touched lines
 * through processline; processline splits each line into label, opcode or directive and operand,
 * and hands off to foundopcode, checkspecial or insertlabel. The pass field decides what that same
 * parse does: 0 only colours, 1 records labels and advances the program counter, 2 writes bytes
 * into ram and reports errors. assemble() runs passes 1 and 2 over the whole text, and the output
 * methods copy ram[start..address_top) into CPU memory, a .prg or .bin file, or a returned array.
 */
package tools;

import common.Microprocessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import output.VDU;

public class Assembler extends JFrame {
	// ***************************************** SETUP VARIABLES
	private String filename = "./" + "default";
	/**
	 * Folder used to resolve the file names given to bin and include; only Open changes it.
	 */
	private String directory = ".";
	/**
	 * Lowest origin set by a "*" line; stays 0 when the source never sets one.
	 */
	private int start;
	private final Microprocessor cpu;
	private final MutableAttributeSet comment, validopcode, invalidopcodeargument, data, labelcolor, blank, error;
	/**
	 * 0 while editing (colour only), 1 to collect labels and sizes, 2 to emit bytes and print
	 * errors.
	 */
	private int pass = 0;
	private boolean pcset = false;
	/**
	 * Exclusive end of the output range: the highest program counter reached across all origin
	 * changes.
	 */
	private int address_top = 0;
	/**
	 * Memory image filled in pass 2 (bin data is copied in passes 1 and 2); not cleared between
	 * assemblies.
	 */
	private final int[] ram = new int[65536];
	/**
	 * Set by any error() call; assemble() clears it after pass 1, so only pass-2 errors make the
	 * build fail.
	 */
	private boolean failed;
	// ***************************************** INTERNAL VARIABLES
	private int start_of_field, end_of_section;
	/**
	 * line_pos is the cursor inside the current line; start_of_line is that line's offset in the
	 * document, added when styling.
	 */
	private int line_pos, start_of_line;
	private String text, line, opcode, operand;
	private int operandvalue = 0;
	/**
	 * Counted only in pass 2, so error messages carry the line within the current file; saved and
	 * restored around include.
	 */
	private int linenumber;
	/**
	 * Include nesting depth; formattext styles nothing above level 0, because included lines have
	 * no position in the document.
	 */
	private int filelevel = 0;

// ********************************************** ASSEMBLER SUBROUTINES
	private void insertlabel(String label, String hexvalue) {
		// Nothing is defined while editing, or when convertnumber could not give a value (empty or
		// ".").
		if (pass == 0 || hexvalue.equals("") || hexvalue.equals("."))
			return;
		int value = Integer.parseInt(hexvalue, 16);
		// "*" is the origin directive: before moving pc, the old pc is kept in address_top if it
		// is higher, so an earlier block's end is not lost.
		if (label.equals("*")) {
			if (address_top < cpu.constant.pc)
				address_top = cpu.constant.pc;
			cpu.constant.pc = value;
			System.out.println("PC=" + cpu.hex(2, cpu.constant.pc));
			// start follows the lowest origin seen, e.g. "* = $c000" and later "* = $0800" give
			// start 0x0800.
			if (pcset == false || cpu.constant.pc < start) {
				start = cpu.constant.pc;
				pcset = true;
			}}
		else {
			// Labels are inserted only in pass 1, so pass 2 can read every label, including ones
			// defined further down.
			if (pass == 1) {
				cpu.constant.insertlabel(label, hexvalue);
				System.out.println(label + "=$" + hexvalue);
			}}
		formattext(labelcolor);
	}
	/**
	 * Styles the span from start_of_field to the cursor in the current line; callers set
	 * start_of_field before scanning a field.
	 */
	private void formattext(MutableAttributeSet format) {
		if (filelevel == 0 && start_of_field < line_pos)
			doc.setCharacterAttributes(start_of_line + start_of_field, line_pos - start_of_field, format, false);
	}
	/**
	 * An empty msg only colours the field; messages print only in pass 2, so each problem is
	 * reported once.
	 */
	private void error(String msg) {
		formattext(error);
		failed = true;
		if (pass == 2 && !Objects.equals(msg, ""))
			System.out.println(filename + ":" + msg + " at line number " + linenumber);
	}
	private void skip_spaces() {
		while (line_pos < line.length() && (line.charAt(line_pos) == ' ' || line.charAt(line_pos) == '\t'))
			line_pos++;
	}
	/**
	 * Letters from 96 up to 'z' keep only their low five bits, e.g. 'a' (97) becomes 1; every
	 * other character passes through unchanged.
	 */
	private int charcodes(int input) {
		if (input >= 96 && input <= 'z')
			input = (input & 31);
		return (input);
	}
	// ****************************************************************** CHECK SPECIAL CODES
	private boolean checkspecial(String s) {
		if (s.equalsIgnoreCase("byte") || s.equalsIgnoreCase("byt") || s.equalsIgnoreCase("by") || s.equalsIgnoreCase("scr")) {
			formattext(data);
			operand = getoperand();
			String[] values = operand.split("\\s*,\\s*");
			for (String value:values) {
				if (value.length() > 0) {
					// A quoted string gives one byte per character between the quotes; pc advances
					// in pass 1 as well, so label addresses agree with pass 2.
					if (value.charAt(0) == '"') {
						if (value.charAt(value.length() - 1) != '"') {
							error("Unclosed string");
							return (false);
						}
						for (int p = 1; p < value.length() - 1; p++) {
							if (pass == 2)
								ram[cpu.constant.pc] = charcodes(value.charAt(p));
							if (pass > 0)
								cpu.constant.inc_pc();
						}}
					else {
						// Numbers are converted only in pass 2, when forward labels are known;
						// pass 1 just counts one byte for the value.
						if (pass == 2) {
							String hex_value = cpu.constant.convertnumber(value, true);
							if (Objects.equals(hex_value, "") || Objects.equals(hex_value, ".")) {
								error("Invalid value '" + value + "'");
								return (false);
							}
							ram[cpu.constant.pc] = Integer.parseInt(hex_value, 16);
						}
						if (pass > 0)
							cpu.constant.inc_pc();
					}}
				formattext(data);
			}
			return (false);
		}
		else if (s.equalsIgnoreCase("align")) {
			formattext(data);
			operand = getoperand();
			String hex_value = cpu.constant.convertnumber(operand, true);
			if (Objects.equals(hex_value, "") || Objects.equals(hex_value, ".")) {
				error("Invalid value '" + operand + "'");
				return (false);
			}
			// The mask rounds pc up to the next multiple of alignment, which holds for powers of
			// two: pc 0x1003 with align 4 gives 0x1006 & ~3 = 0x1004.
			int alignment = Integer.parseInt(hex_value, 16);
			cpu.constant.pc += alignment - 1;
			cpu.constant.pc = cpu.constant.pc & ~(alignment - 1) & 0xFFFF;
			System.out.println("Align:" + alignment + "," + (~(alignment - 1) & 0xFFFF) + " " + cpu.hex(4, cpu.constant.pc));
			formattext(data);
			return (false);
		}
		else if (s.equalsIgnoreCase("bin")) {
			boolean error = false;
			formattext(data);
			operand = getoperand();
			// The operand must be a quoted name of at least one character, e.g. "a" with quotes is
			// length 3.
			if (operand.length() < 3 || operand.charAt(0) != '"' || operand.charAt(operand.length() - 1) != '"') {
				error("Incomplete file name");
				return (false);
			}
			// File bytes are placed at pc in both passes, so pass 1 moves pc by the file length
			// and later labels stay correct.
			if (pass > 0) {
				String fn = directory + "/" + operand.substring(1, operand.length() - 1);
				try {
					System.out.println(fn);
					for (byte b : Files.readAllBytes(Paths.get(fn))) {
						ram[cpu.constant.pc] = b & 0xff;
						cpu.constant.inc_pc();
					}}
				catch (IOException e) {
					error = true;
				}
				if (error)
					error("Editor can't find the file called " + fn);
				else
					formattext(data);
				return (false);
			}
			return (false);
		}
		else if (s.equalsIgnoreCase("include") || s.equalsIgnoreCase("src")) {
			boolean error = false;
			formattext(data);
			operand = getoperand();
			if (operand.length() < 3 || operand.charAt(0) != '"' || operand.charAt(operand.length() - 1) != '"') {
				error("Incomplete file name");
				return (false);
			}
			// Each included line runs through processline with the outer line's state saved;
			// restoring line, filename, linenumber and line_pos lets the outer line finish its own
			// scan. Nested includes resolve against the same directory.
			if (pass > 0) {
				filelevel++;
				String filename_bk = filename;
				filename = operand.substring(1, operand.length() - 1);
				String fn = directory + "/" + filename;
				int line_pos_bk = line_pos;
				int linenumber_bk = linenumber;
				String line_bk = line;
				linenumber = 0;
				try {
					System.out.println(fn);
					for (String included_line : Files.readAllLines(Paths.get(fn))) {
						this.line = included_line;
						processline();
					}}
				catch (IOException e) {
					error = true;
				}
				line = line_bk;
				filename = filename_bk;
				linenumber = linenumber_bk;
				line_pos = line_pos_bk;
				filelevel--;
				if (error)
					error("Editor can't find the file called " + fn);
				else
					formattext(data);
				return (false);
			}
			return (false);
		}
		return (true);
	}

	/**
	 * Takes everything from the first non-blank character up to ';' or newline, trimmed, and sets
	 * start_of_field so the following formattext colours it.
	 */
	private String getoperand() {
		skip_spaces();
		start_of_field = line_pos;
		while (line_pos < line.length() && line.charAt(line_pos) != ';' && line.charAt(line_pos) != '\n')
			line_pos++;
		return (start_of_field < line_pos ? line.substring(start_of_field, line_pos).trim() : "");
	}
	/**
	 * Rewrites the operand into a canonical string with hex numbers, then cpu.find fills cpu.args
	 * and cpu.validargs from opcode plus that string. Three shapes: "#value", "(value...)" and
	 * "value" with an optional ",..." suffix. In pass 1 an unresolved label (".") gets a
	 * placeholder, ffff for the plain shape, so "lda label,x" becomes "lda$ffff,x" and is sized as
	 * a 16-bit address.
	 */
	private void foundopcode() {
		// --------------------------------------------------- Scan for operand type
		formattext(validopcode);
		operand = getoperand();
		String hex_operand = "";
		if (operand.length() > 0) {
			char c = operand.charAt(0);
			int end;
			String hex_value;
			if (c == '#') {
				hex_operand = "#";
				hex_value = cpu.constant.convertnumber(operand.substring(1), false);
				if (pass == 1 && Objects.equals(hex_value, "."))
					hex_value = "ff";
				hex_operand += "$" + hex_value;
			}
			else if (c == '(') {
				hex_operand = "(";
				for (end = 1; end < operand.length() && operand.charAt(end) != ',' && operand.charAt(end) != ')'; end++)
					;
				hex_value = cpu.constant.convertnumber(operand.substring(1, end), true);
				if (pass == 1 && Objects.equals(hex_value, "."))
					hex_value = "ff";
				// The jmp indirect form takes a 16-bit address, so a two-digit value is widened:
				// "(12)" is encoded as "($0012)".
				if (opcode.equals("jmp") && hex_value.length() == 2)
					hex_value = "00" + hex_value;
				hex_operand = hex_operand + "$" + hex_value;
				if (end < operand.length())
					hex_operand = hex_operand + operand.substring(end);
			}
			else {
				for (end = 0; end < operand.length() && operand.charAt(end) != ','; end++)
					;
				hex_value = cpu.constant.convertnumber(operand.substring(0, end), true);
				if (pass == 1 && Objects.equals(hex_value, "."))
					hex_value = "ffff";
				hex_operand = "$" + hex_value;
				if (end < operand.length())
					hex_operand = hex_operand + operand.substring(end);
			}}
		cpu.find(opcode + hex_operand);
		boolean error;
		if (error = (cpu.validargs == 0))
			error("Invalid Operand for Opcode '" + opcode + "'");
		// An opcode byte whose low five bits are 16 is taken as a relative branch: the 16-bit
		// target becomes one signed offset byte, so one byte fewer is emitted. Example: pc 0x1000,
		// target 0x1010 gives 0x1010 - 0x1002 = 14; target 0x0FF0 gives -18, stored as 238. The
		// range is checked only in pass 2, because pass-1 targets may be placeholders.
		if ((cpu.args[0] & 31) == 16) {
			cpu.validargs--;
			int offset = (cpu.args[2] << 8 | cpu.args[1]) - (cpu.constant.pc + 2);
			if (pass == 2 && (offset < -128 || offset > 127))
				error("Branch out of range");
			cpu.args[1] = offset & 255;
		}
		// Bytes are stored only in pass 2, but pc advances in both passes so that pass-1 label
		// values match.
		for (int l = 0; l < cpu.validargs; l++) {
			if (pass == 2)
				ram[cpu.constant.pc] = cpu.args[l];
			if (pass > 0)
				cpu.constant.inc_pc();
		}
		formattext(operandvalue >= 0 && !error ? validopcode : invalidopcodeargument);
	}
	/**
	 * Returns 0 at the end of the line, which processline reads as nothing following a label.
	 */
	private char getnextchar() {
		return (line_pos < line.length() ? line.charAt(line_pos) : 0);
	}
	/**
	 * Skips a leading '.' or '!', then returns "*" for the origin, an identifier starting with a
	 * letter, "" at a comment or newline, or "0" when the character cannot start a word (a syntax
	 * error). The prefix makes ".byte" and "byte" equivalent.
	 */
	private String getword() {
		if (line_pos >= line.length())
			return "";
		char c = line.charAt(line_pos);
		if (c == '.' || c == '!') {
			line_pos++;
			if (line_pos >= line.length() || line.charAt(line_pos) == '\n') {
				error("No Label");
				return ("");
			}
			c = line.charAt(line_pos);
		}
		if (c == '*') {
			line_pos++;
			return ("*");
		}
		start_of_field = line_pos;
		boolean valid = (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z');
		if (valid) {
			line_pos++;
			while (valid && line_pos < line.length()) {
				c = line.charAt(line_pos);
				valid = (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_');
				if (valid)
					line_pos++;
			}
			return line.substring(start_of_field, line_pos);
		}
		return (c == ';' || c == '\n' ? "" : "0");
	}
	/**
	 * Re-parses every line from the newline before offset to the newline after offset+strlength,
	 * after resetting their style to blank. The scan starts on that preceding newline itself,
	 * which processline reads as an empty line. parser_pos moves by line_pos, which processline
	 * leaves just past the line's newline.
	 */
	private void markup(int offset, int strlength) throws BadLocationException {
		int parser_pos;
		if (doc.getLength() > 0) {
			cpu.args = new int[3];
			text = doc.getText(0, doc.getLength());
			start_of_field = parser_pos = findPreviousNewline(text, offset);
			if (parser_pos < 0)
				parser_pos = 0;
			end_of_section = findNextNewline(text, offset + strlength);
			doc.setCharacterAttributes(parser_pos, end_of_section - parser_pos, blank, false);
			start_of_field = 0;
			while (parser_pos <= end_of_section) {
				start_of_line = parser_pos;
				line = getline();
				processline();
				parser_pos += line_pos;
			}}
	}
	/**
	 * Returns text from start_of_line up to and including the next '\n', but never at or past
	 * end_of_section.
	 */
	private String getline() {
		int start = start_of_line;
		int end = start_of_line;
		boolean valid = true;
		while (valid)
			if (!(valid = end < end_of_section && text.charAt(end++) != '\n'))
				break;
		return (text.substring(start, end));
	}
	/**
	 * A first word that is an opcode is encoded, and a directive is handled by checkspecial. Any
	 * other word is a label: alone it takes pc, followed by '=' it takes the operand value (so "*
	 * = $c000" sets the origin), otherwise it takes pc and the next word must be an opcode or
	 * directive, as in "loop: dex". A trailing ';' comment is coloured last.
	 */
	private void processline() {
		char nextchar;
		if (pass == 2)
			linenumber++;
		operandvalue = 0;
		line_pos = 0;
		skip_spaces();
		String label = getword();
		if (Objects.equals(label, ""))
			;
		else if (Objects.equals(label, "0")) {
			error("Syntax Error");
			getoperand();
			error("");
		}
		else {
			if (cpu.validopcodes.containsKey(label.toUpperCase())) {
				opcode = label;
				foundopcode();
			}
			else if (checkspecial(label)) {
				nextchar = getnextchar();
				// A ':' or one blank after the label is consumed before deciding what follows.
				if (nextchar == ':' || nextchar == ' ' || nextchar == '\t') {
					line_pos++;
					skip_spaces();
					nextchar = getnextchar();
				}
				if (nextchar == 0) {
					insertlabel(label, cpu.hex(4, cpu.constant.pc));
				}
				else if (nextchar == '=') {
					opcode = "EQU";
					line_pos++;
					formattext(labelcolor);
					insertlabel(label, cpu.constant.convertnumber(getoperand(), true));
				}
				else {
					insertlabel(label, cpu.hex(4, cpu.constant.pc));
					start_of_field = line_pos;
					opcode = getword();
					if (opcode.equals(";"))
						opcode = "";
					if (!opcode.equals("")) {
						if (cpu.validopcodes.containsKey(opcode.toUpperCase()))
							foundopcode();
						else if (checkspecial(opcode)) {
							error("Syntax Error");
							getoperand();
							error("");
						}}
					else {
						if (!getoperand().equals(""))
							error("Syntax Error");
					}}}}
		skip_spaces();
		if (line_pos < line.length() && line.charAt(line_pos) == ';') {
			start_of_field = line_pos;
			while (line_pos < line.length() && line.charAt(line_pos) != '\n')
				line_pos++;
			formattext(comment);
		}
		// Steps over the newline so that markup's next parser_pos is the start of the following
		// line.
		line_pos++;
	}

//***************************************************************************
// Re-run the markup whenever the document text changes
	private final DefaultStyledDocument doc = new DefaultStyledDocument() {
		// Every insertion re-marks the affected lines with the current pass; outside assemble()
		// the pass is 0, so edits only recolour.
		@Override
		public void insertString(int offset, String insertedText, AttributeSet attributes) throws BadLocationException {
			super.insertString(offset, insertedText, attributes);
			markup(offset, insertedText.length()); // calls the markup method
		}
		@Override
		public void remove(int offs, int len) throws BadLocationException {
			super.remove(offs, len);
			markup(offs, 0);
		}};
	private final JTextPane area = new JTextPane(doc) {
		// Tracks the viewport width only while the text fits, so long lines scroll sideways
		// instead of wrapping.
		@Override
		public boolean getScrollableTracksViewportWidth() {
			Component parent = getParent();
			ComponentUI ui = getUI();
			return parent == null || ui.getPreferredSize(this).width <= parent.getSize().width;
		}};
	private final JFileChooser dialog = new JFileChooser();
	private String currentFile = "Untitled";
	private boolean changed = false;
	/**
	 * Builds the styles, the text pane with a TextLineNumber row header, the menus and the
	 * toolbar; the frame starts hidden and Save/Save as stay disabled until a key is pressed.
	 */
	public Assembler(Microprocessor cpu) {
		this.cpu = cpu;
		comment = setfont(Color.RED, false, false, false);
		validopcode = setfont(Color.BLUE, false, true, false);
		invalidopcodeargument = setfont(Color.BLUE, true, false, true);
		data = setfont(Color.GREEN, false, false, false);
		labelcolor = setfont(Color.GRAY, false, false, false);
		blank = setfont(Color.BLACK, false, false, false);
		error = setfont(Color.BLACK, true, false, true);
		area.setFont(VDU.getFont("monospaced"));
		JScrollPane scrollPane = new JScrollPane(area);
		TextLineNumber tln = new TextLineNumber(area);
		scrollPane.setRowHeaderView(tln);
		scrollPane.setPreferredSize(new Dimension(600, 400));
		add(scrollPane, BorderLayout.CENTER);
		JMenuBar JMB = new JMenuBar();
		setJMenuBar(JMB);
		JMenu file = new JMenu("File"), edit = new JMenu("Edit"), assemble = new JMenu("Assemble");
		JMB.add(file);
		JMB.add(edit);
		JMB.add(assemble);
		file.add(Open);
		file.add(Save);
		file.add(Quit);
		file.add(SaveAs);
		file.addSeparator();
		// Removes the icons from the first four File items (Open, Save, Quit, Save as); the
		// toolbar keeps its own.
		for (int i = 0; i < 4; i++)
			file.getItem(i).setIcon(null);
		edit.add(Cut);
		edit.add(Copy);
		edit.add(Paste);
		edit.getItem(0).setText("Cut out");
		edit.getItem(1).setText("Copy");
		edit.getItem(2).setText("Paste");
		assemble.add(Assemble);
		assemble.add(Assemble_to_file);
		assemble.add(Assemble_to_bin);
		JToolBar tool = new JToolBar();
		tool.add(Open);
		tool.add(Save);
		tool.addSeparator();
		JButton cut = tool.add(Cut);
		JButton cop = tool.add(Copy);
		JButton pas = tool.add(Paste);
		// Toolbar edit buttons show only an icon, with no text.
		cut.setText(null);
		cut.setIcon(new ImageIcon("cut.gif"));
		cop.setText(null);
		cop.setIcon(new ImageIcon("copy.gif"));
		pas.setText(null);
		pas.setIcon(new ImageIcon("paste.gif"));
		Save.setEnabled(false);
		SaveAs.setEnabled(false);
		pack();
		area.addKeyListener(changeTracker);
		setTitle(currentFile);
		setVisible(false);
	}
	private SimpleAttributeSet setfont(Color c, boolean italic, boolean bold, boolean underline) {
		SimpleAttributeSet newfont = new SimpleAttributeSet();
		newfont.addAttribute(StyleConstants.Foreground, c);
		newfont.addAttribute(StyleConstants.Italic, italic);
		newfont.addAttribute(StyleConstants.Bold, bold);
		newfont.addAttribute(StyleConstants.Underline, underline);
		return (newfont);
	}
	/**
	 * Index of the last '\n' before index, or -1 when there is none.
	 */
	private int findPreviousNewline(String text, int index) {
		while (--index >= 0)
			if (text.charAt(index) == '\n')
				break;
		return index;
	}
	/**
	 * Index of the first '\n' at or after index, or text length when there is none.
	 */
	private int findNextNewline(String text, int index) {
		while (index < text.length()) {
			if (text.charAt(index) == '\n')
				break;
			index++;
		}
		return index;
	}
	/**
	 * Only key presses mark the text as changed; text set by readInFile or assemble(byte[]) does
	 * not.
	 */
	private final KeyListener changeTracker = new KeyAdapter() {
		@Override
		public void keyPressed(KeyEvent e) {
			changed = true;
			Save.setEnabled(true);
			SaveAs.setEnabled(true);
		}};
// ------------------------------------------------------------------------------------------------
// ------------------------------------------------------------------------------------------------
	private void assemble() {
		try {
			cpu.constant.overflow = false;
			linenumber = 0;
			pcset = false;
			failed = false;
			start = 0;
			address_top = 0;
			cpu.constant.reset();
			pass = 1; // First Pass
			cpu.constant.pc = 0;
			markup(0, doc.getLength());
			failed = false;
			pass = 2; // Second Pass
			cpu.constant.pc = 0;
			markup(0, doc.getLength());
			if (address_top < cpu.constant.pc)
				address_top = cpu.constant.pc;
			// When cpu.constant.overflow is set, the range is taken to run to the end of memory.
			if (cpu.constant.overflow)
				address_top = 65536;
			pass = 0;
			System.out.println(start + "==>" + address_top);
		}
		catch (BadLocationException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Prefixes the image with its start address, low byte first (start 0xC000 gives 0x00, 0xC0),
	 * then loads it into CPU memory.
	 */
	private void assemble_to_memory() {
		assemble();
		if (failed || address_top == 0) {
			System.out.println("FAILED");
			return;
		}
		int[] data = new int[address_top - start + 2];
		data[0] = start & 255;
		data[1] = start >> 8;
		System.arraycopy(ram, start, data, 2, address_top - start);
		cpu.memory.loadfile(data, true, 0, false);
		System.out.println("SUCCESS!! ");
	}
	/**
	 * Writes the same two-byte-header layout to the base name with ".prg".
	 */
	private void assemble_to_file() {
		assemble();
		if (failed || address_top == 0)
			System.out.println("FAILED");
		else {
			byte[] data = new byte[2 + (address_top - start)];
			data[0] = (byte) (start & 255);
			data[1] = (byte) (start >> 8);
			for (int l = start; l < address_top; l++)
				data[2 + (l - start)] = (byte) ram[l];
			VDU.writefile(filename + ".prg", data);
			System.out.println("SUCCESS!!");
		}}
	/**
	 * Writes the raw bytes without an address header, to the base name with ".bin".
	 */
	private void assemble_to_bin() {
		assemble();
		if (failed || address_top == 0)
			System.out.println("FAILED");
		else {
			byte[] data = new byte[address_top - start];
			for (int l = start; l < address_top; l++)
				data[l - start] = (byte) ram[l];
			VDU.writefile(filename + ".bin", data);
			System.out.println("SUCCESS!!");
		}}
// ****************************************************** Menu items
	private final Action Assemble = new AbstractAction("Assemble to C64", new ImageIcon("open.gif")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			assemble_to_memory();
		}};
	private final Action Assemble_to_file = new AbstractAction("Assemble to file", new ImageIcon("open.gif")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			assemble_to_file();
		}};
	private final Action Assemble_to_bin = new AbstractAction("Assemble to binary file", new ImageIcon("open.gif")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			assemble_to_bin();
		}};
	/**
	 * Field initializers run before the constructor body, so these actions exist when the menus
	 * are built.
	 */
	private final Action Open = new AbstractAction("Open", new ImageIcon("open.gif")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			saveOld();
			if (dialog.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
				// pass 1 is set during loading, so the markup triggered by setText also records
				// labels and follows bin/include files.
				pass=1;
				filename = dialog.getSelectedFile().getAbsolutePath();
				directory=dialog.getSelectedFile().getParentFile().getAbsolutePath();
				readInFile(filename);
				// Splits at the last dot only, e.g. "/src/game.asm" becomes "/src/game";
				// currentFile keeps the full name.
				String[] t = filename.split("\\.(?=[^\\.]+$)"); // divide in filename and extension
				filename = t[0];
				pass=0;
      }
			SaveAs.setEnabled(true);
		}};
	private final Action Save = new AbstractAction("Save", new ImageIcon("save.gif")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			// An untitled buffer goes through the Save dialog instead.
			if (!currentFile.equals("Untitled"))
				saveFile(currentFile);
			else
				saveFileAs();
		}};
	private final Action SaveAs = new AbstractAction("Save as...") {
		@Override
		public void actionPerformed(ActionEvent e) {
			saveFileAs();
		}};
	private final Action Quit = new AbstractAction("Quit") {
		@Override
		public void actionPerformed(ActionEvent e) {
			saveOld();
			// Hides the frame without disposing it, so it can be shown again with its text.
			setVisible(false); // hides the frame
		}};
// ***************************************** Menu item actions
	private final ActionMap area_actions = area.getActionMap();
	private final Action Cut = area_actions.get("cut-to-clipboard");
	private final Action Copy = area_actions.get("copy-to-clipboard");
	private final Action Paste = area_actions.get("paste-from-clipboard");
// ************************ Methods
	private void saveFileAs() {
		if (dialog.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			filename = dialog.getSelectedFile().getAbsolutePath();
			saveFile(filename);
			String[] t=filename.split("\\.(?=[^\\.]+$)"); // divide in filename and extension
			filename=t[0];
    }}
	private void saveOld() {
		// Asks only when changed; answering yes saves to the current file, or prompts when it is
		// untitled.
		if (changed && JOptionPane.showConfirmDialog(this, "Would you like to save " + currentFile + " ?", "Save", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			if (!currentFile.equals("Untitled"))
				saveFile(currentFile);
			else
				saveFileAs();
	}
// *************************************************** Utility methods
	private void readInFile(String fileName) {
		try {
			// Replacing the text fires insertString, so the whole file is re-marked; a read
			// failure leaves the editor text as it was.
			area.setText(new String(Files.readAllBytes(Paths.get(fileName))));
			currentFile = fileName;
			setTitle(currentFile);
			changed = false;
		}
		catch (IOException e) {
			Toolkit.getDefaultToolkit().beep();
			JOptionPane.showMessageDialog(this, "Editor can't find the file called " + fileName);
	}}
// ******************************************************************************************************** ASSEMBLER
	public int[] assemble(byte[] data) {
		area.setText(new String(data));
		assemble();
		if (failed || address_top == 0) {
			System.out.println("FAILED");
			return (new int[0]);
		}
		int[] return_data = new int[address_top - start];
		System.arraycopy(ram, start, return_data, 0, address_top - start);
		System.out.println("SUCCESS!! Total bytes=" + return_data.length);
		return (return_data);
	}
	private void saveFile(String fileName) {
		// Writes the pane's text; on success the buffer counts as saved and Save is disabled until
		// the next key press.
		try (FileWriter w = new FileWriter(fileName)) {
			area.write(w);
			w.close();
			currentFile = fileName;
			setTitle(currentFile);
			changed = false;
			Save.setEnabled(false);
		}
		catch (IOException e) {
			Toolkit.getDefaultToolkit().beep();
			JOptionPane.showMessageDialog(this, "Editor can't save the file called " + fileName);
		}
	}
}
