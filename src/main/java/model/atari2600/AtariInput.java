/*
 * Turns key presses and releases into emulated console input. Numpad keys and right Control clear
 * bits of the inherited joystick value while held, and function keys flip or hold bits of SWCHB.
 * Other keys update flags, including the public swap and mouse fields.
 */
package model.atari2600;

import input.Keyboard;

import java.awt.event.KeyEvent;

public class AtariInput extends Keyboard {
	/**
	 * Starts at 0xb, with bits 0, 1 and 3 set. F7 and F8 hold bits 1 and 0 low only while down.
	 */
	public int SWCHB = 0xb;
	private boolean F1, F9;
	public boolean swap;
	public int mouse;

	public AtariInput() {
	}

	@Override
	public void get_key(KeyEvent event, boolean key_state) {
		switch (event.getKeyCode()) {
		case KeyEvent.VK_CONTROL:
			if (event.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT)
				joystick(16, key_state);
			break;
		case KeyEvent.VK_ALT:
			// A second Alt event that arrives while alt_on is still set calls reset_keyboard
			// before alt_on takes the new state.
			if (alt_on)
				reset_keyboard();
			alt_on = key_state;
			break;
		case KeyEvent.VK_F1:
			if (key_state) {
				F1 = !F1;
				update = true;
			}
			break;
		case KeyEvent.VK_F2:
			if (key_state)
				SWCHB = SWCHB ^ 0x08;
			break;
		case KeyEvent.VK_F11:
			if (key_state) {
				swap = true;
				// Alternates between 0 and 1 on each press.
				mouse = (mouse + 1) & 1;
			}
			break;
		case KeyEvent.VK_F7:
			SWCHB = key_state ? (SWCHB & 0xfd) : SWCHB | 0x02;
			break;
		case KeyEvent.VK_F8:
			SWCHB = key_state ? (SWCHB & 0xfe) : SWCHB | 0x01;
			break;
		case KeyEvent.VK_F9:
			if (key_state)
				F9 = !F9;
			break;
		case KeyEvent.VK_F3:
			if (key_state)
				SWCHB = SWCHB ^ 0x40;
			break;
		case KeyEvent.VK_F6:
			if (key_state)
				SWCHB = SWCHB ^ 0x80;
			break;
		case KeyEvent.VK_NUMPAD8:
			joystick(1, key_state);
			break;
		case KeyEvent.VK_NUMPAD6:
			joystick(8, key_state);
			break;
		case KeyEvent.VK_NUMPAD2:
			joystick(2, key_state);
			break;
		case KeyEvent.VK_NUMPAD4:
			joystick(4, key_state);
			break;
		case KeyEvent.VK_NUMPAD9:
			joystick(9, key_state);
			break;
		case KeyEvent.VK_NUMPAD3:
			joystick(10, key_state);
			break;
		case KeyEvent.VK_NUMPAD1:
			joystick(6, key_state);
			break;
		case KeyEvent.VK_NUMPAD7:
			joystick(5, key_state);
			break;
		}
	}

	private void joystick(int joy, boolean key_state) {
		int value = joystick.getValue();
		// Active-low: a press clears the bits and a release sets them. For example, 0xff with
		// NUMPAD9 (9) pressed gives 0xf6, so a diagonal clears two direction bits at once.
		value = key_state ? (value & ~joy) : value | joy;
		joystick.setValue(value);
	}
}
