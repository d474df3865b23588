/*
 * Emulates the extra keys of the Commodore 128 keyboard on top of the base keyboard matrix. Host
 * key events reach check_extra. For an extra key it updates two mirrored tables, one indexed by
 * extra row line and one by column. Other keys are either passed to the base matrix's function and
 * cursor keys or flip the caps lock and 40/80 flags, with the status callback run after each flip.
 * Reads then scan these tables: port1 merges the base matrix with the extra rows selected by the
 * low three bits of extra_port. A read of extra_port reports which extra rows are pulled low by
 * columns driven low on port 1.
 */
package model.commodore128;

import common.Support_Cycle;
import common.pin.IO;

import input.Keyboard;

import java.awt.event.KeyEvent;

public class C128_Keyboard extends Keyboard {

/**
 * Both flags latch: they flip only on a key press, never on release, so each press of F4 or F7
 * inverts them once.
 */
public boolean caps_lock=false,Display_40_80_pressed;
public IO extra_port;
/**
 * Callback run after either latching flag changes.
 */
private final Support_Cycle update_keyboard_status;
/**
 * Indexed by column; bit r is clear while the extra key at row line r and that column is down. All
 * bits set means no extra key is pressed.
 */
protected final int[] PA_extra = {0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff};

/**
 * Same key state as PA_extra but transposed: indexed by extra row line, with bit c clear for a
 * pressed key in column c. Both tables must change together, or port1 and extra_port reads
 * disagree.
 */
protected final int[] PA_extra_dc01 = {0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff};

public enum extra_keyboard_keys
    {esc,tab,alt,help,line_feed,display_40_80,no_scroll,np_enter,kb_left,kb_up,kb_right,kb_down,
        np_plus,np_minus,np_period,np_0,np_1,np_2,np_3,np_4,np_5,np_6,np_7,np_8,np_9;
    /**
     * keyboard_mapping is the host key code that triggers the key and stays -1 until assigned. The
     * location must match too, so np_enter reacts only to Enter at the numpad location, not the
     * main Enter.
     */
    public int keyboard_mapping=-1,location=KeyEvent.KEY_LOCATION_STANDARD;
    /**
     * Row line goes in key[0] and column in key[1], both filled by key_setup.
     */
    final int[] key = new int[2];
    }

public C128_Keyboard(Support_Cycle kb_status) {

    update_keyboard_status = kb_status;
    // Row lines used are 0 to 2 and columns 0 to 7, which matches the three extra lines that port1
    // scans.
    key_setup(extra_keyboard_keys.esc, 1, 0);
    key_setup(extra_keyboard_keys.tab, 0, 3);
    key_setup(extra_keyboard_keys.alt, 2, 0);
    key_setup(extra_keyboard_keys.help, 0, 0);
    key_setup(extra_keyboard_keys.line_feed, 1, 3);
    key_setup(extra_keyboard_keys.no_scroll, 2, 7);

    key_setup(extra_keyboard_keys.np_0, 2, 1);
    key_setup(extra_keyboard_keys.np_1, 0, 7);
    key_setup(extra_keyboard_keys.np_2, 0, 4);
    key_setup(extra_keyboard_keys.np_3, 1, 7);
    key_setup(extra_keyboard_keys.np_4, 0, 5);
    key_setup(extra_keyboard_keys.np_5, 0, 2);
    key_setup(extra_keyboard_keys.np_6, 1, 5);
    key_setup(extra_keyboard_keys.np_7, 0, 6);
    key_setup(extra_keyboard_keys.np_8, 0, 1);
    key_setup(extra_keyboard_keys.np_9, 1, 6);
    key_setup(extra_keyboard_keys.np_plus, 1, 1);
    key_setup(extra_keyboard_keys.np_minus, 1, 2);
    key_setup(extra_keyboard_keys.np_period, 2, 2);
    key_setup(extra_keyboard_keys.np_enter, 1, 4);
    key_setup(extra_keyboard_keys.kb_up, 2, 3);
    key_setup(extra_keyboard_keys.kb_down, 2, 4);
    key_setup(extra_keyboard_keys.kb_left, 2, 5);
    key_setup(extra_keyboard_keys.kb_right, 2, 6);

    extra_keyboard_keys.esc.keyboard_mapping = KeyEvent.VK_F1;
    extra_keyboard_keys.tab.keyboard_mapping=KeyEvent.VK_F2;
    extra_keyboard_keys.alt.keyboard_mapping=KeyEvent.VK_F3;
    extra_keyboard_keys.help.keyboard_mapping=KeyEvent.VK_F5;
    extra_keyboard_keys.line_feed.keyboard_mapping=KeyEvent.VK_F6;
    extra_keyboard_keys.no_scroll.keyboard_mapping=KeyEvent.VK_F8;
    extra_keyboard_keys.kb_up.keyboard_mapping=KeyEvent.VK_UP;
    extra_keyboard_keys.kb_down.keyboard_mapping=KeyEvent.VK_DOWN;
    extra_keyboard_keys.kb_left.keyboard_mapping=KeyEvent.VK_LEFT;
    extra_keyboard_keys.kb_right.keyboard_mapping=KeyEvent.VK_RIGHT;

    extra_keyboard_keys.np_0.keyboard_mapping = KeyEvent.VK_NUMPAD0;
    extra_keyboard_keys.np_0.location = KeyEvent.KEY_LOCATION_NUMPAD;
    extra_keyboard_keys.np_1.keyboard_mapping = KeyEvent.VK_NUMPAD1;
    extra_keyboard_keys.np_1.location = KeyEvent.KEY_LOCATION_NUMPAD;
    extra_keyboard_keys.np_2.keyboard_mapping = KeyEvent.VK_NUMPAD2;
    extra_keyboard_keys.np_2.location = KeyEvent.KEY_LOCATION_NUMPAD;
    extra_keyboard_keys.np_3.keyboard_mapping = KeyEvent.VK_NUMPAD3;
    extra_keyboard_keys.np_3.location = KeyEvent.KEY_LOCATION_NUMPAD;
    extra_keyboard_keys.np_4.keyboard_mapping = KeyEvent.VK_NUMPAD4;
    extra_keyboard_keys.np_4.location = KeyEvent.KEY_LOCATION_NUMPAD;
    extra_keyboard_keys.np_5.keyboard_mapping = KeyEvent.VK_NUMPAD5;
    extra_keyboard_keys.np_5.location = KeyEvent.KEY_LOCATION_NUMPAD;
    extra_keyboard_keys.np_6.keyboard_mapping = KeyEvent.VK_NUMPAD6;
    extra_keyboard_keys.np_6.location = KeyEvent.KEY_LOCATION_NUMPAD;
    extra_keyboard_keys.np_7.keyboard_mapping = KeyEvent.VK_NUMPAD7;
    extra_keyboard_keys.np_7.location = KeyEvent.KEY_LOCATION_NUMPAD;
    extra_keyboard_keys.np_8.keyboard_mapping = KeyEvent.VK_NUMPAD8;
    extra_keyboard_keys.np_8.location = KeyEvent.KEY_LOCATION_NUMPAD;
    extra_keyboard_keys.np_9.keyboard_mapping = KeyEvent.VK_NUMPAD9;
    extra_keyboard_keys.np_9.location = KeyEvent.KEY_LOCATION_NUMPAD;
    extra_keyboard_keys.np_plus.keyboard_mapping = KeyEvent.VK_ADD;
    extra_keyboard_keys.np_plus.location = KeyEvent.KEY_LOCATION_NUMPAD;
    extra_keyboard_keys.np_minus.keyboard_mapping = KeyEvent.VK_SUBTRACT;
    extra_keyboard_keys.np_minus.location = KeyEvent.KEY_LOCATION_NUMPAD;
    extra_keyboard_keys.np_period.keyboard_mapping = KeyEvent.VK_DECIMAL;
    extra_keyboard_keys.np_period.location = KeyEvent.KEY_LOCATION_NUMPAD;
    extra_keyboard_keys.np_enter.keyboard_mapping = KeyEvent.VK_ENTER;
    extra_keyboard_keys.np_enter.location = KeyEvent.KEY_LOCATION_NUMPAD;

    // extra row lines of the C128 keyboard, scanned against the columns driven on port 1
    extra_port=new IO() {
        @Override
        public int read()
            {
            // tst holds the column lines from port 1. Each low bit ANDs in that column's row mask,
            // so several driven columns combine their pressed keys.
            int ret = readpins(),tst = port[1].readpins();
            for (int loop = 0; loop <= 7; loop++)
                {
                if ((tst & 0x1) == 0)
                    ret &= PA_extra[loop];
                tst >>= 1;
                }
            return ret;
            }
        };
    extra_keys_on=true;
    }

private void key_setup(C128_Keyboard.extra_keyboard_keys what,int r,int c)
    {
    what.key[0] = r;
    what.key[1] = c;
    }

/**
 * Example: pressing np_2 (row 0, column 4) turns PA_extra_dc01[0] from 0xff to 0xef and
 * PA_extra[4] from 0xff to 0xfe. Release ORs the same bits back, so repeated presses or releases
 * leave the state unchanged.
 */
private void extra_keys_update_ports(C128_Keyboard.extra_keyboard_keys what, boolean press)
    {
    if (press)
        {
        PA_extra_dc01[what.key[0]] &= (~(1 << what.key[1]));
        PA_extra[what.key[1]] &= ~(1 << what.key[0]);
        }
    else
        {
        PA_extra_dc01[what.key[0]] |= (1 << what.key[1]);
        PA_extra[what.key[1]] |= (1 << what.key[0]);
        }
    }

@Override
protected boolean check_extra(KeyEvent e, boolean press) {
    // Extra keys are checked first and consume the event; the switch below handles its keys
    // without consuming. Comparing the extended key code covers events whose plain key code is
    // VK_UNDEFINED.
    for (C128_Keyboard.extra_keyboard_keys what : C128_Keyboard.extra_keyboard_keys.values())
        if ((e.getKeyCode() == what.keyboard_mapping||(e.getKeyCode()==KeyEvent.VK_UNDEFINED&&e.getExtendedKeyCode()==what.keyboard_mapping))&&
            e.getKeyLocation()==what.location)
            {
            extra_keys_update_ports(what, press);
            e.consume();
            return true;
            }
    switch (e.getKeyCode())
        {
        // Numpad multiply and divide drive the base matrix's cursor keys.
        case KeyEvent.VK_MULTIPLY:
            update_ports(keyboard_keys.crsr_l_r, press);
            break;
        case KeyEvent.VK_DIVIDE:
            update_ports(keyboard_keys.crsr_u_d, press);
            break;
        // Only the press toggles; a release just breaks out and still returns true.
        case KeyEvent.VK_F4:
            if (press)
                {
                caps_lock = !caps_lock;
                update_keyboard_status.execute();
                }
            break;
        case KeyEvent.VK_F7:
            if (press)
                {
                Display_40_80_pressed = !Display_40_80_pressed;
                update_keyboard_status.execute();
                }
            break;
        // F9 to F12 drive the base matrix's paired function keys, f1_f2 through f7_f8.
        case KeyEvent.VK_F9:
            update_ports(keyboard_keys.f1_f2, press);
            break;
        case KeyEvent.VK_F10:
            update_ports(keyboard_keys.f3_f4, press);
            break;
        case KeyEvent.VK_F11:
            update_ports(keyboard_keys.f5_f6, press);
            break;
        case KeyEvent.VK_F12:
            update_ports(keyboard_keys.f7_f8, press);
            break;
        // Returning false leaves the event to the caller.
        default:
            return false;
        }
    return true;
    }

@Override
public int port1()
    {
    int ret,tst,tst_extra;
    // The scan runs between the base class's check_shift_lock and reset_shift_lock calls.
    check_shift_lock();
    ret = port[1].readpins();
    tst = port[0].readpins();
    tst_extra=extra_port.readpins()| 0xf8;
    for (int loop = 0; loop <= 7; loop++)
        {
        if ((tst & 0x1) == 0)
            ret &= PA[loop];
        tst >>= 1;
        }
    for (int loop = 0; loop <= 7; loop++)
        {
        if ((tst_extra & 0x1) == 0)
            ret &= PA_extra_dc01[loop];
        tst_extra >>= 1;
        }
    reset_shift_lock();
    // Bits selected by port[1].mask return the latched output value instead of the scanned keys.
    return ret | (port[1].output & port[1].mask);
    }

}
