/*
 * Builds the C128 settings window on top of the C64 one. It adds function-ROM toggles, a
 * VDC/VIC-II display switch, a second-display option, an extended-keyboard mode and a
 * keyboard-status toggle. Each control's callback writes straight into the C128memory taken from
 * the StartC128 passed in, so that memory must exist before this object is built. options() reads
 * back the key=value lines that output() appends.
 */
package model.commodore128;

import common.Support_Cycle;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import model.commodore64.C64_settings;

import tools.Application;

public class C128_settings extends C64_settings {

/**
 * Both boxes are created disabled in the constructor; toggling either makes the memory re-evaluate
 * its function ROMs.
 */
public final JCheckBox internal_function_rom,external_function_rom;
/**
 * Index into the keyboard button group in setup(): 0 means always, 1 means C128/CPM only, 2 means
 * disabled; 1 matches that group's preselected button.
 */
public int keyboard_mode=1;
private final C128memory c128_memory;
public JCheckBox show_VDC,second_display;
/**
 * The callback reads c128_memory, which is assigned only in the constructor body, so it works only
 * once construction has finished.
 */
public JCheckBox show_keyboard_status=toggled_checkBox("Disable Keyboard Status", new Support_Cycle() {
    @Override
    public void execute()
        {
        c128_memory.disable_kb_status(!show_keyboard_status.isSelected());
        }
    }
);
public C128_settings(StartC128 s)
    {
    // The base class gets the same memory object through s.mem, and the C128-typed reference is
    // kept just after.
    super("C128 settings",s, s.mem);
    c128_memory = s.c128_memory;

    internal_function_rom=toggled_checkBox("Internal", new Support_Cycle() {
        @Override
        public void execute()
            {
            c128_memory.update_function_roms();
            }
        }
    );
    internal_function_rom.setEnabled(false);
    external_function_rom=toggled_checkBox("External", new Support_Cycle() {
        @Override
        public void execute()
            {
            c128_memory.update_function_roms();
            }
        }
    );
    external_function_rom.setEnabled(false);
    }

@Override
protected JPanel chips()
    {
    // A 2 by 3 grid filled row by row with six boxes.
    JPanel chips = new JPanel(new GridLayout(2, 3)),fr;

    JPanel cia_chips=get_box("CIA");
    cia_chips.add(CIA(1, c128_memory.cia1));
    cia_chips.add(CIA(2, c128_memory.cia2));
    chips.add(cia_chips);

    fr=get_box("Function ROMS");
    fr.add(internal_function_rom);fr.add(external_function_rom);
    chips.add(fr);

    chips.add(CPU());
    chips.add(SID());
    chips.add(SID2());
    chips.add(VICII());

    return chips;
    }

@Override
protected void options(String[] options)
    {
    // options[0] is the key and options[1] its value; keys not listed here are ignored.
    switch (options[0])
        {
        case "disable_kb_status":
            show_keyboard_status.setSelected(options[1].equals("true"));
            break;
        // Only "true" acts, marking the 40/80 key as pressed and ticking VDC; "false" leaves both
        // unchanged, as does any screens value other than "2".
        case "mode80":
            if (options[1].equals("true"))
                {
                c128_memory.c128_keyboard.Display_40_80_pressed = true;
                show_VDC.setSelected(true);
                }
            break;
        case "screens":
            if (options[1].equals("2"))
                second_display.setSelected(true);
            break;
        }
    }

@Override
protected String output()
    {
    // mode80 is written from the keyboard's 40/80 flag, not from the VDC box; the last line has no
    // trailing newline.
    String output=super.output()+"\n";
    output += "disable_kb_status" + "=" + (show_keyboard_status.isSelected()?"true":"false") + "\n";
    output += "mode80" + "=" + (c128_memory.c128_keyboard.Display_40_80_pressed?"true":"false") + "\n";
    output += "screens" + "=" + (second_display.isSelected()?"2":"1");
    return output;
    }

private JPanel VICII()
    {
    JPanel vicii = get_box("VIC-II");
    // The initial selection comes from c128_memory.victype, and the chosen index, 0 to 2, is
    // passed to the VIC-II model setter.
    vic_button = new Application.Grouped_Buttons(vicii, new String[]
        {"6567R56A (old NTSC)", "6567R8 (NTSC)", "6569R3 (PAL)"}, c128_memory.victype, 0, false)
        {
            @Override
            protected void execute(int n)
                {
                c128_memory.vicii.set_model(n);
                }
        };

    // With the second display on, the second screen gets whichever chip the main window does not
    // show, and both chips are marked active.
    show_VDC = toggled_checkBox("VDC", new Support_Cycle() {
        @Override
        public void execute()
            {
            c128_memory.vdu.connect_video_chip(show_VDC.isSelected() ? c128_memory.vdc : c128_memory.vicii);
            c128_memory.vdu.default_screen();
            if (second_display.isSelected())
                {
                c128_memory.second_screen.connect_video_chip(show_VDC.isSelected() ? c128_memory.vicii : c128_memory.vdc);
                c128_memory.vdc.active=c128_memory.vicii.active=true;
                c128_memory.second_screen.default_screen();
                }
            }
        });

    second_display=toggled_checkBox ("2nd display", new Support_Cycle() {
        @Override
        public void execute()
            {
            // For example, with VDC ticked the second screen shows the VIC-II, and unticking the
            // second display marks the VIC-II inactive, so it is no longer drawn.
            if (second_display.isSelected())
                {
                c128_memory.second_screen.connect_video_chip (show_VDC.isSelected() ? c128_memory.vicii : c128_memory.vdc);
                c128_memory.vdc.active=c128_memory.vicii.active=true;
                c128_memory.second_screen.default_screen();
                }
            else
                {
                (show_VDC.isSelected() ? c128_memory.vicii : c128_memory.vdc).active = false;
                c128_memory.second_screen.frame.setVisible (false);
                }
            }
        });
    
    vicii.add(show_VDC);
    vicii.add(second_display);
    
    return vicii;
    }

@Override
protected String dir()
    {
    return "C128";
    }

@Override
protected JPanel border_mode()
    {
    JPanel border_mode = get_box("Border mode");

    // The preselection is read from the current video chip, but a choice is written to both chips,
    // so switching chips keeps the mode.
    new Application.Grouped_Buttons(border_mode, new String[]{"default","debug","vice default"}, memory.video_chip.border_mode, 0, false)
        {
        @Override
        public void execute(int n)
            {
            c128_memory.vdc.border_mode=n;
            c128_memory.vicii.border_mode=n;
            memory.video_chip.video_out.default_screen();
            }
        };
    return border_mode;
    }

public void enable_extra_keys()
    {
    // For example, mode 1 gives true when c64_mode is false and false when it is true, mode 0
    // always gives true and mode 2 always gives false.
    c128_memory.keyboard.extra_keys_on=keyboard_mode==0||(keyboard_mode==1 && !c128_memory.c64_mode);
    }

@Override
protected JPanel setup()
    {
    JPanel system = super.setup();
    JPanel keyboard = get_box("Extended Keyboard keys");

    new Application.Grouped_Buttons (keyboard, new String[]
        {
        "Always enabled","C128/CPM mode only","Disabled"
        }, 1, 0, false)
        {
        @Override
        public void execute (int n)
            {
            keyboard_mode = n;
            enable_extra_keys();
            }
        };

    keyboard.add(show_keyboard_status);

    system.add(keyboard);
    return system;
}
}
