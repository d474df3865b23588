package tools.keyboard_editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import input.Keyboard;

import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class Keyboard_editorTest {

	@Test
	void the_default_key_map_makes_the_pc_s_letters_digits_and_return_press_the_commodore_s() {
		new Keyboard_editor(); // loads default.kb into Keyboard.keyboard_keys, as the settings do
		String keys = "abcdefghijklmnopqrstuvwxyz0123456789E"; // 'E' is RETURN in the machines' matrices
		char[][] matrix = new char[8][8];
		for (int i = 0; i < 64; i++) matrix[i >> 3][i & 7] = i < keys.length() ? keys.charAt(i) : ' ';
		Keyboard keyboard = new Keyboard();
		keyboard.initialise(matrix, null);
		JPanel source = new JPanel();
		for (int i = 0; i < keys.length(); i++) {
			char c = keys.charAt(i);
			int code = c == 'E' ? KeyEvent.VK_ENTER : Character.toUpperCase(c);
			int row = 7 - (i >> 3), bit = 1 << (7 - (i & 7));
			keyboard.keyPressed(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED,
					KeyEvent.KEY_LOCATION_STANDARD));
			assertEquals(0xff & ~bit, keyboard.PA[row], "key " + c);
			keyboard.keyReleased(new KeyEvent(source, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED,
					KeyEvent.KEY_LOCATION_STANDARD));
			assertEquals(0xff, keyboard.PA[row], "key " + c);
		}
	}
}
