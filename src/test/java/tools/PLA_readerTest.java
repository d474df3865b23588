package tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

class PLA_readerTest {

	private static void find_buttons(Container container, Map<String, JToggleButton> buttons) {
		for (Component c : container.getComponents()) {
			if (c instanceof JToggleButton) buttons.put(((JToggleButton) c).getText(), (JToggleButton) c);
			else if (c instanceof Container) find_buttons((Container) c, buttons);
		}
	}

	private static String outputs(Map<String, JToggleButton> b) {
		return (b.get("D 2").isSelected() ? "1" : "0") + (b.get("D 1").isSelected() ? "1" : "0");
	}

	@Test
	void the_outputs_of_every_row_whose_terms_match_the_inputs_light_up() {
		PLA_reader pla = new PLA_reader();
		pla.pla_format.read((".i 3\n.o 2\n.p 3\n1-0 10\r\n-11 01\n111 11\n.e\n").getBytes());
		Map<String, JToggleButton> b = new HashMap<>();
		find_buttons(pla.frame.getContentPane(), b);
		assertEquals(5, b.size());

		assertEquals("00", outputs(b));
		b.get("A 3").setSelected(true);                // 100: row 1
		assertEquals("10", outputs(b));
		b.get("A 2").setSelected(true);                // 110: row 1 ("-" takes either)
		assertEquals("10", outputs(b));
		b.get("A 1").setSelected(true);                // 111: rows 2 and 3, ORed
		assertEquals("11", outputs(b));
		b.get("A 3").setSelected(false);               // 011: row 2
		assertEquals("01", outputs(b));
	}

	private static String label_beside(JToggleButton button) {
		Container box = button.getParent();
		return ((JLabel) box.getComponent(box.getComponentZOrder(button) + 1)).getText();
	}

	@Test
	void the_label_lines_right_after_the_rows_name_the_inputs_in_order() {
		PLA_reader pla = new PLA_reader();
		pla.pla_format.read((".i 2\n.o 1\n.p 1\n11 1\n.a FIRST\n.a SECOND\n").getBytes());
		Map<String, JToggleButton> b = new HashMap<>();
		find_buttons(pla.frame.getContentPane(), b);
		assertEquals("FIRST", label_beside(b.get("A 2")));
		assertEquals("SECOND", label_beside(b.get("A 1")));
	}

	@Test
	void a_row_with_an_invalid_bit_ends_the_table() {
		PLA_reader pla = new PLA_reader();
		pla.pla_format.read((".i 2\n.o 1\n.p 2\n1x 1\n11 1\n").getBytes());
		Map<String, JToggleButton> b = new HashMap<>();
		find_buttons(pla.frame.getContentPane(), b);
		b.get("A 1").setSelected(true);
		b.get("A 2").setSelected(true);
		assertEquals(false, b.get("D 1").isSelected());
	}
}
