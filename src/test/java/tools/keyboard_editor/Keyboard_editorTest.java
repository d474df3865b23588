package tools.keyboard_editor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import input.Keyboard;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.im.InputContext;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

import output.VDU;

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

	private static AbstractButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && ((AbstractButton) c).getText().equals(text)) return (AbstractButton) c;
			AbstractButton found = c instanceof Container ? button((Container) c, text) : null;
			if (found != null) return found;
		}
		return null;
	}

	@Test
	void a_remapped_key_is_saved_for_the_locale_and_used_at_the_next_start_and_reset_restores_the_default() throws Exception {
		File saved = new File("./keyboard/" + InputContext.getInstance().getLocale() + ".kb");
		byte[] before = saved.exists() ? Files.readAllBytes(saved.toPath()) : null;
		boolean folder = saved.getParentFile().exists();
		try {
			Keyboard_editor editor = new Keyboard_editor();
			AbstractButton a = button(editor.frame, "kb_a");
			a.setSelected(true);
			for (KeyListener l : a.getKeyListeners())
				l.keyPressed(new KeyEvent(a, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F12, KeyEvent.CHAR_UNDEFINED));
			button(editor.frame, VDU.messages.getString("save")).doClick();
			assertEquals(320, saved.length());
			button(editor.frame, VDU.messages.getString("reset")).doClick();
			assertEquals(KeyEvent.VK_A, Keyboard.keyboard_keys.kb_a.keyboard_mapping);

			editor = new Keyboard_editor(); // the next start
			assertEquals(KeyEvent.VK_F12, Keyboard.keyboard_keys.kb_a.keyboard_mapping);
			button(editor.frame, VDU.messages.getString("reset")).doClick();
			button(editor.frame, VDU.messages.getString("save")).doClick();
			assertArrayEquals(Keyboard_editor.class.getResourceAsStream("default.kb").readAllBytes(), Files.readAllBytes(saved.toPath()));
			assertEquals(KeyEvent.VK_A, Keyboard.keyboard_keys.kb_a.keyboard_mapping);
		} finally {
			if (before != null) Files.write(saved.toPath(), before);
			else saved.delete();
			if (!folder) saved.getParentFile().delete();
			new Keyboard_editor();
		}
	}
}
