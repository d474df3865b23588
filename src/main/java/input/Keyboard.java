/*
 * Emulates an 8x8 key matrix driven by AWT key events and by scripted text, plus a joystick driven
 * by numpad keys. initialise gives each keyboard_keys constant a row and column from a character
 * matrix. keyPressed and keyReleased go through get_key to update_ports, which clears bits on
 * press and sets them on release in PA (indexed by row) and in its transpose PAr. port0 and port1
 * answer reads by ANDing in the entries picked by the other port's low bits, with caps lock
 * treated as a held left shift for the length of each read. initautoinput and repeated autoinput
 * calls type a string one press and one release at a time.
 */
package input;

import common.Support_Cycle;
import common.pin.Input;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * All key state is active low: 0xff in an entry means no key in that row or column is held, and a
 * cleared bit means a held key.
 */
public class Keyboard extends Inputdevice implements KeyListener
{
	/**
	 * Gates check_extra in get_key; while it is false, every event goes straight to the matrix
	 * lookup.
	 */
	public boolean extra_keys_on = false;
	/**
	 * Run by keyPressed for each non-ALT key pressed while ALT mode is on, after alt_command is
	 * set, so the handler can read which key it was.
	 */
	public Support_Cycle alt_key = new Support_Cycle();
	/**
	 * Follows any Ctrl key; the event still goes on to the matrix and joystick lookups afterwards.
	 */
	public boolean CTRL;
	/**
	 * Key code of the last key pressed together with ALT; -1 until the first such combination.
	 */
	public int alt_command = -1;
	/**
	 * True between an ALT press and its release; while true, keyPressed sends keys to alt_key
	 * instead of the matrix.
	 */
	protected boolean alt_on;
	/**
	 * Triggered once per non-numpad Page Up press; when null, Page Up is still consumed but does
	 * nothing.
	 */
	private Input restorekey;
	protected boolean update;

	private char[][] matrix;

	/**
	 * PA[r] bit c is cleared while the key at row r, column c is held; port1 ANDs these in for
	 * each selected row.
	 */
	public final int[] PA =
	{ 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff };
	/**
	 * Transpose of PA (PAr[c] bit r), updated by every write to PA so that port0 can scan in the
	 * other direction.
	 */
	protected final int[] PAr =
	{ 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff };

	private int[] shift_mapping = new int[6];
	private boolean includeshift = false;
	/**
	 * Separate device whose value gets the numpad and right Ctrl joystick bits from get_key.
	 */
	public final Inputdevice joystick;

	public Keyboard()
	{
		this.joystick = new Inputdevice();
	}

	/**
	 * Must run before any key event, since until key_setup fills them every keyboard_keys constant
	 * sits at row 0, column 0. matrix must be at least 8 by 8.
	 */
	public void initialise(final char[][] matrix, final Input restorekey)
	{
		this.matrix = matrix;
		this.restorekey = restorekey;
		this.convertMatrix();
	}

	/**
	 * If a constant's character appears in two cells, the later cell in row-major order overwrites
	 * the earlier one.
	 */
	private void convertMatrix()
	{
		for (int row = 0; row < 8; row++)
		{
			for (int column = 0; column < 8; column++)
			{
				this.key_setup(row, column);
			}
		}
	}

	/**
	 * Marks every key released and clears the restore latch and ALT mode; get_key calls it when
	 * ALT is released, to drop keys still down.
	 */
	public void reset_keyboard()
	{

		for (int k = 0; k < 8; k++)
		{
			this.PA[k] = 0xff;
			this.PAr[k] = 0xff;
		}
		this.restoreON = false;
		this.alt_on = false;
	}

	/**
	 * Constant order matters: the ordinals 0 to 63 are the codes used by input, inputextra and
	 * updatekeyboard, and they fit in six bits, so the 64 and 128 flags never collide with them.
	 */
	public enum keyboard_keys
	{
		kb_0, kb_1, kb_2, kb_3, kb_4, kb_5, kb_6, kb_7, kb_8, kb_9, kb_a, kb_b, kb_c, kb_d, kb_e, kb_f, kb_g, kb_h, kb_i, kb_j, kb_k, kb_l, kb_m, kb_n, kb_o, kb_p, kb_q, kb_r, kb_s, kb_t, kb_u, kb_v, kb_w, kb_x, kb_y, kb_z, leftward_arrow, plus, minus, kb_at, asterix, equal, colon, semicolon, comma, period, forward_slash, space, inst_del, control, crsr_u_d, kb_return, clr_home, pound, f1_f2, f3_f4, f5_f6, f7_f8, crsr_l_r, l_shift, r_shift, upward_arrow, cbm, run_stop;
		/**
		 * Compared with the event's key code in get_key; the extended key code is also accepted
		 * when the plain key code is 0.
		 */
		public int keyboard_mapping;
		/**
		 * Only events that report this location match, which is how left and right Shift are told
		 * apart.
		 */
		public int location = KeyEvent.KEY_LOCATION_STANDARD;
		/**
		 * Position written by key_setup: key[0] is the PA index and key[1] the bit. Enum constants
		 * are singletons, so this state is shared by every Keyboard instance.
		 */
		final int key[] = new int[2];

	}

	/**
	 * Host keys with no matrix key of their own, each pressing its target key with left shift
	 * added; e.g. F2 presses f1_f2 plus shift, and VK_LEFT presses crsr_l_r plus shift.
	 */
	public enum shifted_extra_keyboard_keys
	{
		f2(keyboard_keys.f1_f2, KeyEvent.VK_F2), f4(keyboard_keys.f3_f4, KeyEvent.VK_F4), f6(keyboard_keys.f5_f6, KeyEvent.VK_F6), f8(keyboard_keys.f7_f8, KeyEvent.VK_F8), up(keyboard_keys.crsr_u_d, KeyEvent.VK_UP), right(keyboard_keys.crsr_l_r, KeyEvent.VK_LEFT);
		public int keyboard_mapping;
		public int location = KeyEvent.KEY_LOCATION_STANDARD;
		keyboard_keys key;

		private shifted_extra_keyboard_keys(final keyboard_keys key, final int mapping)
		{
			this.key = key;
			this.keyboard_mapping = mapping;
		}
	}

	/**
	 * Positions are mirrored: matrix cell row 1, column 2 gives key[0] = 6 and key[1] = 5. Any
	 * character not listed, 'X' included, falls through to run_stop.
	 */
	private void key_setup(final int row, final int column)
	{

		keyboard_keys key;
		switch (this.matrix[row][column])
		{
		case ' ':
			key = keyboard_keys.space;
			break;
		case '\'':
			key = keyboard_keys.semicolon;
			break;
		case ',':
			key = keyboard_keys.comma;
			break;
		case '-':
			key = keyboard_keys.plus;
			break;
		case '.':
			key = keyboard_keys.period;
			break;
		case '/':
			key = keyboard_keys.forward_slash;
			break;
		case '0':
			key = keyboard_keys.kb_0;
			break;
		case '1':
			key = keyboard_keys.kb_1;
			break;
		case '2':
			key = keyboard_keys.kb_2;
			break;
		case '3':
			key = keyboard_keys.kb_3;
			break;
		case '4':
			key = keyboard_keys.kb_4;
			break;
		case '5':
			key = keyboard_keys.kb_5;
			break;
		case '6':
			key = keyboard_keys.kb_6;
			break;
		case '7':
			key = keyboard_keys.kb_7;
			break;
		case '8':
			key = keyboard_keys.kb_8;
			break;
		case '9':
			key = keyboard_keys.kb_9;
			break;
		case ';':
			key = keyboard_keys.colon;
			break;
		case '=':
			key = keyboard_keys.minus;
			break;
		case 'B':
			key = keyboard_keys.inst_del;
			break;
		case 'C':
			key = keyboard_keys.control;
			break;
		case 'D':
			key = keyboard_keys.crsr_u_d;
			break;
		case 'E':
			key = keyboard_keys.kb_return;
			break;
		case 'H':
			key = keyboard_keys.clr_home;
			break;
		case 'L':
			key = keyboard_keys.pound;
			break;
		case 'M':
			key = keyboard_keys.f1_f2;
			break;
		case 'N':
			key = keyboard_keys.f3_f4;
			break;
		case 'O':
			key = keyboard_keys.f5_f6;
			break;
		case 'P':
			key = keyboard_keys.f7_f8;
			break;
		case 'R':
			key = keyboard_keys.crsr_l_r;
			break;
		case 'S':
			key = keyboard_keys.l_shift;
			// Shift and cbm get a side here, so get_key matches them only on that side of the host
			// keyboard.
			key.location = KeyEvent.KEY_LOCATION_LEFT;
			break;
		case 'T':
			key = keyboard_keys.r_shift;
			key.location = KeyEvent.KEY_LOCATION_RIGHT;
			break;
		case 'U':
			key = keyboard_keys.upward_arrow;
			break;
		case 'V':
			key = keyboard_keys.cbm;
			key.location = KeyEvent.KEY_LOCATION_LEFT;
			break;
		case '[':
			key = keyboard_keys.kb_at;
			break;
		case ']':
			key = keyboard_keys.asterix;
			break;
		case '`':
			key = keyboard_keys.leftward_arrow;
			break;
		case 'a':
			key = keyboard_keys.kb_a;
			break;
		case 'b':
			key = keyboard_keys.kb_b;
			break;
		case 'c':
			key = keyboard_keys.kb_c;
			break;
		case 'd':
			key = keyboard_keys.kb_d;
			break;
		case 'e':
			key = keyboard_keys.kb_e;
			break;
		case 'f':
			key = keyboard_keys.kb_f;
			break;
		case 'g':
			key = keyboard_keys.kb_g;
			break;
		case 'h':
			key = keyboard_keys.kb_h;
			break;
		case 'i':
			key = keyboard_keys.kb_i;
			break;
		case 'j':
			key = keyboard_keys.kb_j;
			break;
		case 'k':
			key = keyboard_keys.kb_k;
			break;
		case 'l':
			key = keyboard_keys.kb_l;
			break;
		case 'm':
			key = keyboard_keys.kb_m;
			break;
		case 'n':
			key = keyboard_keys.kb_n;
			break;
		case 'o':
			key = keyboard_keys.kb_o;
			break;
		case 'p':
			key = keyboard_keys.kb_p;
			break;
		case 'q':
			key = keyboard_keys.kb_q;
			break;
		case 'r':
			key = keyboard_keys.kb_r;
			break;
		case 's':
			key = keyboard_keys.kb_s;
			break;
		case 't':
			key = keyboard_keys.kb_t;
			break;
		case 'u':
			key = keyboard_keys.kb_u;
			break;
		case 'v':
			key = keyboard_keys.kb_v;
			break;
		case 'w':
			key = keyboard_keys.kb_w;
			break;
		case 'x':
			key = keyboard_keys.kb_x;
			break;
		case 'y':
			key = keyboard_keys.kb_y;
			break;
		case 'z':
			key = keyboard_keys.kb_z;
			break;
		case '|':
			key = keyboard_keys.equal;
			break;
		default:
			key = keyboard_keys.run_stop;
			break;
		}
		key.key[0] = (7 - row);
		key.key[1] = (7 - column);
	}

	/**
	 * Maps a matrix character to its keyboard_keys ordinal, or -1 if the character is unknown.
	 * Capital letters here are special keys ('B' is inst_del), not letters.
	 */
	private int input(final char keyvalue)
	{
		int key = -1;
		switch (keyvalue)
		{
		case ' ':
			key = keyboard_keys.space.ordinal();
			break;
		case '\'':
			key = keyboard_keys.semicolon.ordinal();
			break;
		case ',':
			key = keyboard_keys.comma.ordinal();
			break;
		case '-':
			key = keyboard_keys.plus.ordinal();
			break;
		case '.':
			key = keyboard_keys.period.ordinal();
			break;
		case '/':
			key = keyboard_keys.forward_slash.ordinal();
			break;
		case '0':
			key = keyboard_keys.kb_0.ordinal();
			break;
		case '1':
			key = keyboard_keys.kb_1.ordinal();
			break;
		case '2':
			key = keyboard_keys.kb_2.ordinal();
			break;
		case '3':
			key = keyboard_keys.kb_3.ordinal();
			break;
		case '4':
			key = keyboard_keys.kb_4.ordinal();
			break;
		case '5':
			key = keyboard_keys.kb_5.ordinal();
			break;
		case '6':
			key = keyboard_keys.kb_6.ordinal();
			break;
		case '7':
			key = keyboard_keys.kb_7.ordinal();
			break;
		case '8':
			key = keyboard_keys.kb_8.ordinal();
			break;
		case '9':
			key = keyboard_keys.kb_9.ordinal();
			break;
		case ';':
			key = keyboard_keys.colon.ordinal();
			break;
		case '=':
			key = keyboard_keys.minus.ordinal();
			break;
		case 'B':
			key = keyboard_keys.inst_del.ordinal();
			break;
		case 'C':
			key = keyboard_keys.control.ordinal();
			break;
		case 'D':
			key = keyboard_keys.crsr_u_d.ordinal();
			break;
		case 'E':
			key = keyboard_keys.kb_return.ordinal();
			break;
		case 'H':
			key = keyboard_keys.clr_home.ordinal();
			break;
		case 'L':
			key = keyboard_keys.pound.ordinal();
			break;
		case 'M':
			key = keyboard_keys.f1_f2.ordinal();
			break;
		case 'N':
			key = keyboard_keys.f3_f4.ordinal();
			break;
		case 'O':
			key = keyboard_keys.f5_f6.ordinal();
			break;
		case 'P':
			key = keyboard_keys.f7_f8.ordinal();
			break;
		case 'R':
			key = keyboard_keys.crsr_l_r.ordinal();
			break;
		case 'S':
			key = keyboard_keys.l_shift.ordinal();
			break;
		case 'T':
			key = keyboard_keys.r_shift.ordinal();
			break;
		case 'U':
			key = keyboard_keys.upward_arrow.ordinal();
			break;
		case 'V':
			key = keyboard_keys.cbm.ordinal();
			break;
		case 'X':
			key = keyboard_keys.run_stop.ordinal();
			break;
		case '[':
			key = keyboard_keys.kb_at.ordinal();
			break;
		case ']':
			key = keyboard_keys.asterix.ordinal();
			break;
		case '`':
			key = keyboard_keys.leftward_arrow.ordinal();
			break;
		case 'a':
			key = keyboard_keys.kb_a.ordinal();
			break;
		case 'b':
			key = keyboard_keys.kb_b.ordinal();
			break;
		case 'c':
			key = keyboard_keys.kb_c.ordinal();
			break;
		case 'd':
			key = keyboard_keys.kb_d.ordinal();
			break;
		case 'e':
			key = keyboard_keys.kb_e.ordinal();
			break;
		case 'f':
			key = keyboard_keys.kb_f.ordinal();
			break;
		case 'g':
			key = keyboard_keys.kb_g.ordinal();
			break;
		case 'h':
			key = keyboard_keys.kb_h.ordinal();
			break;
		case 'i':
			key = keyboard_keys.kb_i.ordinal();
			break;
		case 'j':
			key = keyboard_keys.kb_j.ordinal();
			break;
		case 'k':
			key = keyboard_keys.kb_k.ordinal();
			break;
		case 'l':
			key = keyboard_keys.kb_l.ordinal();
			break;
		case 'm':
			key = keyboard_keys.kb_m.ordinal();
			break;
		case 'n':
			key = keyboard_keys.kb_n.ordinal();
			break;
		case 'o':
			key = keyboard_keys.kb_o.ordinal();
			break;
		case 'p':
			key = keyboard_keys.kb_p.ordinal();
			break;
		case 'q':
			key = keyboard_keys.kb_q.ordinal();
			break;
		case 'r':
			key = keyboard_keys.kb_r.ordinal();
			break;
		case 's':
			key = keyboard_keys.kb_s.ordinal();
			break;
		case 't':
			key = keyboard_keys.kb_t.ordinal();
			break;
		case 'u':
			key = keyboard_keys.kb_u.ordinal();
			break;
		case 'v':
			key = keyboard_keys.kb_v.ordinal();
			break;
		case 'w':
			key = keyboard_keys.kb_w.ordinal();
			break;
		case 'x':
			key = keyboard_keys.kb_x.ordinal();
			break;
		case 'y':
			key = keyboard_keys.kb_y.ordinal();
			break;
		case 'z':
			key = keyboard_keys.kb_z.ordinal();
			break;
		case '|':
			key = keyboard_keys.equal.ordinal();
			break;
		default:
			break;
		}
		return key;
	}

	// +64 adds shift, +128 adds the CBM key
	private int inputextra(final char keyvalue)
	{
		int key = -1;
		if (keyvalue >= '\u00c1' && keyvalue <= '\u00da')
		{
			key = keyvalue - '\u00c1' + keyboard_keys.kb_a.ordinal() + 64; // shifted letters
		}
		else
		{
			// autoinput tries this table before input, so characters found in both take this
			// mapping: '-' is minus here but plus in input, and '\'' is shift 7 here.
			switch (keyvalue)
			{
			case '\n':
				key = keyboard_keys.kb_return.ordinal();
				break;
			case '@':
				key = keyboard_keys.kb_at.ordinal();
				break;
			case '!':
				key = keyboard_keys.kb_1.ordinal() + 64;
				break;
			case '"':
				key = keyboard_keys.kb_2.ordinal() + 64;
				break;
			case '%':
				key = keyboard_keys.kb_5.ordinal() + 64;
				break;
			case '&':
				key = keyboard_keys.kb_6.ordinal() + 64;
				break;
			case '\'':
				key = keyboard_keys.kb_7.ordinal() + 64;
				break;
			case '(':
				key = keyboard_keys.kb_8.ordinal() + 64;
				break;
			case ')':
				key = keyboard_keys.kb_9.ordinal() + 64;
				break;
			case '*':
				key = keyboard_keys.asterix.ordinal();
				break;
			case '+':
				key = keyboard_keys.plus.ordinal();
				break;
			case '-':
				key = keyboard_keys.minus.ordinal();
				break;
			case ':':
				key = keyboard_keys.colon.ordinal();
				break;
			case '[':
				key = keyboard_keys.colon.ordinal() + 64;
				break;
			case ']':
				key = keyboard_keys.semicolon.ordinal() + 64;
				break;
			case '\u00a3':
				key = keyboard_keys.kb_t.ordinal() + 128;
				break;
			case '\u00a5':
				key = keyboard_keys.kb_g.ordinal() + 128;
				break;
			case '\u00aa':
				key = keyboard_keys.kb_n.ordinal() + 128;
				break;
			case '\u00ad':
				key = keyboard_keys.kb_z.ordinal() + 128;
				break;
			case '\u00af':
				key = keyboard_keys.kb_p.ordinal() + 128;
				break;
			case '\u00bd':
				key = keyboard_keys.kb_x.ordinal() + 128;
				break;
			case '\u00db':
				key = keyboard_keys.plus.ordinal() + 64;
				break;
			default:
				break;
			}
		}
		return key;
	}

	/**
	 * Typed events are ignored; the matrix follows press and release events only.
	 */
	@Override
	public void keyTyped(final KeyEvent kevt)
	{
	}

	/**
	 * Latch that makes a held Page Up trigger restorekey once rather than on each auto-repeat
	 * press; cleared on release or by reset_keyboard.
	 */
	private boolean restoreON = false;

	/**
	 * Hook for subclasses: returning true consumes the event before any matrix lookup. This
	 * version claims nothing.
	 */
	protected boolean check_extra(final KeyEvent ke, final boolean pressed)
	{
		return false;
	}

	@Override
	public void keyPressed(final KeyEvent e)
	{
		// In ALT mode, ALT's own auto-repeat is skipped so it does not overwrite alt_command, and
		// other keys never reach the matrix.
		if (this.alt_on)
		{
			if (e.getKeyCode() != KeyEvent.VK_ALT)
			{
				this.alt_command = e.getKeyCode();
				this.alt_key.execute();
			}
		}
		else if (e.getKeyCode() == KeyEvent.VK_PAGE_UP && e.getKeyLocation() != KeyEvent.KEY_LOCATION_NUMPAD)
		{
			if (!this.restoreON && this.restorekey != null)
			{
				this.restorekey.trigger();
				this.restoreON = true;
			}
			// Consumed even when restorekey is null or already latched.
			e.consume();
		}
		else
		{
			this.get_key(e, true);
		}
	}

	@Override
	public void keyReleased(final KeyEvent ke)
	{
		// Only the non-numpad Page Up is the restore key; a numpad Page Up release falls through
		// to the joystick lookup.
		if (ke.getKeyCode() == KeyEvent.VK_PAGE_UP && ke.getKeyLocation() != KeyEvent.KEY_LOCATION_NUMPAD)
		{
			this.restoreON = false;
		}
		else
		{
			this.get_key(ke, false);
		}
	}

	protected void get_key(final KeyEvent event, final boolean pressed)
	{
		// The flags apply per event; values left over from autoinput would otherwise add shift or
		// CBM to a physical key.
		this.includeshift = false;
		this.includeCBM = false;
		if (event.getKeyCode() == KeyEvent.VK_ALT)
		{
			// A second ALT event while ALT mode is on, normally its release, clears the whole
			// matrix.
			if (this.alt_on)
			{
				this.reset_keyboard();
			} // stop stuck alt keys
			this.alt_on = pressed;
			return;
		}
		if (event.getKeyCode() == KeyEvent.VK_CONTROL)
		{
			this.CTRL = pressed;
		}
		if ((this.extra_keys_on) && (this.check_extra(event, pressed)))
		{
			event.consume();
			return;
		}
		else
		{
			// The first match in declaration order wins, and a matched key never reaches the
			// joystick code below.
			for (final keyboard_keys key : keyboard_keys.values())
			{
				if ((event.getKeyCode() == key.keyboard_mapping || (event.getKeyCode() == 0 && event.getExtendedKeyCode() == key.keyboard_mapping))
						&& event.getKeyLocation() == key.location)
				{
					this.update_ports(key, pressed);
					event.consume();
					return;
				}
			}
			// Reached only when no plain key matched, so a host key mapped in keyboard_keys takes
			// priority over these.
			for (final shifted_extra_keyboard_keys key : shifted_extra_keyboard_keys.values())
			{
				if (event.getKeyCode() == key.keyboard_mapping && event.getKeyLocation() == key.location)
				{
					this.includeshift = true;
					this.update_ports(key.key, pressed);
					event.consume();
					return;
				}
			}
		}

		int joy = -1;
		// VK_UP gives 1, VK_DOWN 2, VK_LEFT 4, VK_RIGHT 8 and right Ctrl 16; diagonals combine
		// them, e.g. Home and numpad 7 give 5 = 1 | 4.
		if (event.getKeyCode() == KeyEvent.VK_CONTROL && (event.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT))
		{
			joy = 16;
		}
		else if (event.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD)
		{
			switch (event.getKeyCode())  //joy fire is ctrl right
			{
			case KeyEvent.VK_PAGE_UP:
				joy = 9;
				break;
			case KeyEvent.VK_PAGE_DOWN:
				joy = 10;
				break;
			case KeyEvent.VK_END:
				joy = 6;
				break;
			case KeyEvent.VK_HOME:
				joy = 5;
				break;
			case KeyEvent.VK_LEFT:
				joy = 4;
				break;
			case KeyEvent.VK_UP:
				joy = 1;
				break;
			case KeyEvent.VK_RIGHT:
				joy = 8;
				break;
			case KeyEvent.VK_DOWN:
				joy = 2;
				break;
			case KeyEvent.VK_NUMPAD1:
				joy = 6;
				break;
			case KeyEvent.VK_NUMPAD2:
				joy = 2;
				break;
			case KeyEvent.VK_NUMPAD3:
				joy = 10;
				break;
			case KeyEvent.VK_NUMPAD4:
				joy = 4;
				break;
			case KeyEvent.VK_NUMPAD6:
				joy = 8;
				break;
			case KeyEvent.VK_NUMPAD7:
				joy = 5;
				break;
			case KeyEvent.VK_NUMPAD8:
				joy = 1;
				break;
			case KeyEvent.VK_NUMPAD9:
				joy = 9;
				break;
			default:
				break;
			}

		}
		// Active low like the matrix: pressing numpad 9 clears bits 1 and 8 (value & ~9), and
		// releasing it sets them again.
		if (joy > 0)
		{
			int value = this.joystick.getValue();
			value = pressed ? value & ~joy : value | joy;
			this.joystick.setValue(value);
			event.consume();
		}
	}

	/**
	 * A press clears the key's bit in both PA and PAr and a release sets it; with includeshift or
	 * includeCBM set, the left shift or cbm bits change the same way in the same call. E.g.
	 * pressing key[0] = 6, key[1] = 5 turns PA[6] from 0xff into 0xdf and PAr[5] from 0xff into
	 * 0xbf.
	 */
	protected void update_ports(final keyboard_keys key, final boolean pressed)
	{
		if (pressed)
		{
			this.PA[key.key[0]] &= ~(1 << key.key[1]);
			this.PAr[key.key[1]] &= ~(1 << key.key[0]);
			if (this.includeshift)
			{
				this.PA[keyboard_keys.l_shift.key[0]] &= ~(1 << keyboard_keys.l_shift.key[1]);
				this.PAr[keyboard_keys.l_shift.key[1]] &= ~(1 << keyboard_keys.l_shift.key[0]);
			}
			if (this.includeCBM)
			{
				this.PA[keyboard_keys.cbm.key[0]] &= ~( 1 << keyboard_keys.cbm.key[1]);
				this.PAr[keyboard_keys.cbm.key[1]] &= ~( 1 << keyboard_keys.cbm.key[0]);
			}
		}
		else
		{
			this.PA[key.key[0]] |= (1 << key.key[1]);
			this.PAr[key.key[1]] |= (1 << key.key[0]);
			if (this.includeshift)
			{
				this.PA[keyboard_keys.l_shift.key[0]] |= ( 1 << keyboard_keys.l_shift.key[1]);
				this.PAr[keyboard_keys.l_shift.key[1]] |= ( 1 << keyboard_keys.l_shift.key[0]);
			}
			if (this.includeCBM)
			{
				this.PA[keyboard_keys.cbm.key[0]] |= ( 1 << keyboard_keys.cbm.key[1]);
				this.PAr[keyboard_keys.cbm.key[1]] |= ( 1 << keyboard_keys.cbm.key[0]);
			}
		}
	}

	/**
	 * Negative codes are ignored. The flags are stored in the shared fields because update_ports
	 * reads them from there.
	 */
	private void updatekeyboard(final int key, final boolean pressed, final boolean includeshift, final boolean includeCBM)
	{
		if (key >= 0)
		{
			final keyboard_keys k = keyboard_keys.values()[key];
			this.includeshift = includeshift;
			this.includeCBM = includeCBM;
			this.update_ports(k, pressed);
		}
	}

	/**
	 * Left-shift entries of PA and PAr as they were before caps lock was applied, put back after
	 * each port read.
	 */
	private final int[] saved_l_shift = new int[2];
	/**
	 * True while a string from initautoinput is still being typed.
	 */
	public boolean autoinput;
	/**
	 * True when the next step presses a key, false when it releases the held autochar.
	 */
	private boolean autopress;
	private String auto;
	private int autoposition;
	/**
	 * Ordinal of the key autoinput is pressing, after the flag bits are stripped.
	 */
	private int autochar;
	private boolean includeCBM;
	/**
	 * Copied from startcondition; typing begins only once this is true and delay has run out.
	 */
	private boolean started;
	private int delay;

	/**
	 * Caps lock acts as a held left shift only for the length of a port read; the real bits are
	 * saved first so reset_shift_lock can put them back.
	 */
	protected void check_shift_lock()
	{
		this.saved_l_shift[0] = this.PA[keyboard_keys.l_shift.key[0]];
		this.saved_l_shift[1] = this.PAr[keyboard_keys.l_shift.key[1]];
		if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK))
		{
			this.PA[keyboard_keys.l_shift.key[0]] &= ~(1 << keyboard_keys.l_shift.key[1]);
			this.PAr[keyboard_keys.l_shift.key[1]] &= ~(1 << keyboard_keys.l_shift.key[0]);
		}
	}

	protected void reset_shift_lock()
	{
		// Restores only when caps lock reads on, the case in which check_shift_lock changed the
		// bits.
		if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK))
		{
			this.PA[keyboard_keys.l_shift.key[0]] = this.saved_l_shift[0];
			this.PAr[keyboard_keys.l_shift.key[1]] = this.saved_l_shift[1];
		}
	}

	/**
	 * Each low bit n of port[1] selects PAr[n], which is ANDed in, so the result shows the rows
	 * that hold a key in the selected columns.
	 */
	@Override
	public int port0()
	{
		this.check_shift_lock();
		int ret = this.port[0].readpins();
		int tst = this.port[1].readpins();
		for (int loop = 0; loop <= 7; loop++)
		{
			if ((tst & 1) == 0)
			{
				ret &= this.PAr[loop];
			}
			tst >>= 1;
		}
		this.reset_shift_lock();
		return ret;
	}

	/**
	 * Each low bit n of port[0] ANDs in PA[n]: with port[0] bit 6 low and the key at PA[6] bit 5
	 * held, bit 5 of the result is 0. Bits set in both port[1].output and port[1].mask are then
	 * forced to 1.
	 */
	@Override
	public int port1()
	{
		this.check_shift_lock();
		int ret = this.port[1].readpins();
		int tst = this.port[0].readpins();
		for (int loop = 0; loop <= 7; loop++)
		{
			if ((tst & 1) == 0)
			{
				ret &= this.PA[loop];
			}
			tst >>= 1;
		}

		this.reset_shift_lock();
		return ret | this.port[1].output & this.port[1].mask;
	}

	/**
	 * If the previous string left a key down, that key is released first so it does not stay held.
	 */
	public void initautoinput(final String auto)
	{
		if (this.autoinput && !this.autopress) // the key of the text before is let go
			this.updatekeyboard(this.autochar, false, this.includeshift, this.includeCBM);
		this.started = false;
		this.autoinput = true;
		this.autopress = true;
		this.auto = auto;
		this.autoposition = 0;
		// With delay at 1 and started false, the first key press needs at least three autoinput
		// calls.
		this.delay = 1;
	}

	/**
	 * Call this periodically. startcondition is sampled until started is set and delay runs out;
	 * after that each character takes one call to press (only when ready) and one to release. E.g.
	 * '!' yields 65, which means the shift flag plus ordinal 1, so kb_1 is pressed with left
	 * shift.
	 */
	public void autoinput(final boolean startcondition, final boolean ready)
	{
		if ((this.started) && (this.delay-- <= 0))
		{
			if (this.autoposition < this.auto.length())
			{
				if (this.autopress)
				{
					if ((ready))
					{
						// inputextra is tried first, so its meanings win for characters that both
						// tables know.
						this.autochar = this.inputextra(this.auto.charAt(this.autoposition));
						if (this.autochar == -1)
						{
							this.autochar = this.input(this.auto.charAt(this.autoposition));
						}
						if (this.autochar == -1)
						{
							// Unmappable characters are printed with their code and skipped
							// without pressing anything.
							System.out.println(this.auto.charAt(this.autoposition) + " " + (int) this.auto.charAt(this.autoposition));
							this.autoposition++;
							return;
						}

						this.includeshift = (this.autochar & 64) == 64;
						this.includeCBM = (this.autochar & 128) == 128;
						// Strips both flags, leaving the ordinal from 0 to 63.
						this.autochar &= (64 - 1);
						this.updatekeyboard(this.autochar, this.autopress, this.includeshift, this.includeCBM);
						this.autopress = false;
					}
				}
				else
				{
					// The release reuses the flags stored in the shared fields at press time, so
					// any shift or cbm bits are released together with the key.
					this.updatekeyboard(this.autochar, this.autopress, this.includeshift, this.includeCBM);
					this.autopress = true;
					this.autoposition++;
				}

			}
			else
			{
				// Setting autoinput to false ends typing; started and delay keep their values
				// until the next initautoinput.
				this.autoposition = 0;
				this.autoinput = false;
			}

		}
		else
		{
			this.started = startcondition;
		}

	}

	/**
	 * Lowercases ASCII capitals so that plain text reaches input as letters; without this, 'B'
	 * would press inst_del and 'C' control.
	 */
	public String convertkeys(final String s)
	{
		String out = "";
		for (int loop = 0; loop < s.length(); loop++)
		{
			out += this.convertkey(s.charAt(loop));
		}
		return out;
	}

	private char convertkey(final char c)
	{
		// Only codes 65 to 90 move up by 32, e.g. 'A' (65) becomes 'a' (97); every other character
		// passes through unchanged.
		int i = c;
		if (i >= 65 && i <= 90) //UPPER case
		{
			i += 32;
		}
		return (char) i;
	}
}
