/*
 * Lets the user rebind the first 64 Keyboard.keyboard_keys constants to host keys and save the
 * result per input locale. The constructor builds a toggle button and a label for each key in enum
 * order, then loads a 320-byte mapping: a bundled resource for the locale or default.kb, replaced
 * by a file in ./keyboard when one of the right size exists. Selecting a button and pressing a
 * host key writes that key's code and location straight into the shared enum constants, and update
 * refreshes the labels. Save writes the same 320-byte layout back to ./keyboard.
 */
package tools.keyboard_editor;

import common.ROM;

import input.Keyboard;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.im.InputContext;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import output.VDU;

import tools.Application;

public class Keyboard_editor extends Application
{

    /**
     * Mapping bytes from the bundled resource, kept so reset can restore them.
     */
    private final byte[] default_values;

    private JToggleButton[] buttons;

    private JLabel[] labels;

    final JButton save;

    /**
     * Index of the button waiting for a key press, or -1 when none is selected; at most one button
     * stays selected.
     */
    private int current_selected = -1;

    public Keyboard_editor()
    {
        JPanel main_panel = get_box();
        JPanel grid = new JPanel(new GridLayout(1, 4));
        grid.setBorder(BorderFactory.createTitledBorder("Standard keys"));
        buttons = new JToggleButton[64];
        labels = new JLabel[64];
        Keyboard.keyboard_keys[] keys = Keyboard.keyboard_keys.values();
        KeyListener listener = new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                // Consuming the event keeps the key from also acting on the focused button, such
                // as space toggling it.
                e.consume();
                if (current_selected != -1)
                {
                    save.setEnabled(true);
                    int key_value;
                    Keyboard.keyboard_keys[] keys = Keyboard.keyboard_keys.values();
                    key_value = e.getKeyCode();
                    // Keys without a virtual key code report 0, but the extended code still
                    // identifies them.
                    if (key_value == 0)
                    {
                        key_value = e.getExtendedKeyCode();
                    }
                    // Any key already bound to this host key and location takes over the selected
                    // key's previous binding, so the binding moves rather than being duplicated;
                    // matching the selected key itself leaves it unchanged.
                    for (Keyboard.keyboard_keys key : keys)
                    {
                        if (key.keyboard_mapping == key_value && key.location == e.getKeyLocation())
                        {
                            key.keyboard_mapping = keys[current_selected].keyboard_mapping;
                            key.location = keys[current_selected].location;
                            break;
                        }
                    }
                    keys[current_selected].keyboard_mapping = key_value;
                    keys[current_selected].location = e.getKeyLocation();
                    update();
                    return;
                }
            }
        };
        // Four columns of 16 buttons; number runs from 0 to 63 in enum order.
        for (int i = 0; i < 64; i += 16)
        {
            JPanel item = get_box();
            for (int j = 0; j < 16; j++)
            {
                final int number = i + j;
                JPanel element = new JPanel(new GridLayout(1, 2));
                buttons[number] = new JToggleButton("" + keys[number]);
                buttons[number].addChangeListener(new ChangeListener()
                {
                    public void stateChanged(ChangeEvent e)
                    {
                        // Deselecting the previous button fires its own listener, which clears
                        // current_selected; the next line then sets it to this button.
                        if (buttons[number].isSelected())
                        {
                            if ((current_selected != -1) && (current_selected != number))
                            {
                                buttons[current_selected].setSelected(false);
                            }
                            current_selected = number;
                        }
                        else
                        {
                            if (current_selected == number)
                            {
                                current_selected = -1;
                            }
                        }
                    }
                });
                buttons[number].addKeyListener(listener);
                labels[number] = new JLabel();
                element.add(buttons[number]);
                element.add(labels[number]);
                item.add(element);
            }
            grid.add(item);
        }
        main_panel.add(grid);
        JPanel options = new JPanel(new GridLayout(1, 3));
        JButton reset = new JButton(VDU.messages.getString("reset"));
        Action reset_values = new AbstractAction(VDU.messages.getString("reset"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Reset restores the bundled mapping and enables save but writes nothing.
                load_kb(default_values);
                update();
                save.setEnabled(true);
            }
        };
        reset.setAction(reset_values);
        save = new JButton(VDU.messages.getString("save"));
        Action save_configuration = new AbstractAction(VDU.messages.getString("save"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Layout: 64 big-endian ints of key codes in bytes 0-255, then 64 location bytes
                // in 256-319. Example: code 0x41 on key 1 fills bytes 4-7 with 00 00 00 41.
                byte[] output_bytes = new byte[320];
                Keyboard.keyboard_keys[] keys = Keyboard.keyboard_keys.values();
                for (int i = 0; i < 256;)
                {
                    int value = keys[i >> 2].keyboard_mapping;
                    for (int j = 0; j < 4; j++)
                    {
                        // Takes the top byte, then shifts the next one into place; the cast keeps
                        // only the low eight bits, so sign extension from the shift has no effect.
                        output_bytes[i++] = (byte) ((value & 0xff000000) >> 24);
                        value <<= 8;
                    }
                }
                for (int i = 0; i < 64; i++)
                {
                    output_bytes[256 + i] = (byte) keys[i].location;
                }
                File theDir = new File("./keyboard");
                if (!theDir.exists())
                {
                    theDir.mkdir();
                }
                // Named after the current input context's locale, the same name the constructor
                // looks for.
                String name = InputContext.getInstance().getLocale().toString();
                VDU.writefile(new File(theDir + File.separator + name + ".kb"), output_bytes);
                save.setEnabled(false);
            }
        };
        save.setAction(save_configuration);
        JButton cancel = new JButton("cancel");
        options.add(reset);
        options.add(save);
        options.add(cancel);

        main_panel.add(options);
        frame.add(main_panel);
        frame.pack();
        frame.setResizable(false);
        byte[] buffer = null;
        String name = InputContext.getInstance().getLocale().toString();
        // A relative resource name resolves in this class's package; a locale-specific file there
        // wins over default.kb.
        if (this.getClass().getResource(name + ".kb") != null)
        {
            default_values = ROM.get_bytes(this.getClass().getResourceAsStream(name + ".kb"));
            System.out.println("Internal keyboard mapping loaded:" + name + ".kb");
        }
        else
        {
            default_values = ROM.get_bytes(this.getClass().getResourceAsStream("default.kb"));
            System.out.println("Default keyboard mapping loaded:default.kb");
        }
        File theDir = new File("./keyboard");

        File cfg = new File(theDir + File.separator + name + ".kb");
        if (cfg.exists())
        {
            buffer = ROM.read_file_bytes(cfg);
            System.out.println("External keyboard mapping loaded:" + cfg.getName());
        }
        else
        {
            System.out.println(cfg.getName() + " not found");
        }
        // A missing file, or one of any length other than 320 bytes, falls back to the bundled
        // defaults.
        if ((buffer == null) || (buffer.length != 320))
        {
            buffer = default_values;
        }
        // Labels are not refreshed here; enable calls update.
        load_kb(buffer);
    }

    /**
     * Inverse of the save layout: rebuilds each big-endian int from four bytes, masking each with
     * 0xff so negative bytes do not set high bits. Reads bytes 0-319 of the buffer.
     */
    private void load_kb(byte[] buffer)
    {
        Keyboard.keyboard_keys[] keys = Keyboard.keyboard_keys.values();
        for (int i = 0; i < 256;)
        {
            int value = 0;
            for (int j = 0; j < 4; j++)
            {
                value <<= 8;
                value |= buffer[i++] & 0xff;
            }
            // i already points past the four bytes just read
            keys[(i >> 2) - 1].keyboard_mapping = value;
        }
        for (int i = 0; i < 64; i++)
        {
            // Stored as a signed byte; the KeyEvent location constants are small, so they
            // round-trip unchanged.
            keys[i].location = buffer[256 + i];
        }

    }

    /**
     * Rewrites each key's label: the host key name plus an L or R marker for left or right
     * variants, the numeric code when Java returns an unknown name, or undefined for code 0.
     */
    private void update()
    {
        for (Keyboard.keyboard_keys key : Keyboard.keyboard_keys.values())
        {
            String location = "";
            if (key.location == KeyEvent.KEY_LOCATION_LEFT)
            {
                location = "- L";
            }
            else if (key.location == KeyEvent.KEY_LOCATION_RIGHT)
            {
                location = " - R";
            }
            String key_text = KeyEvent.getKeyText(key.keyboard_mapping);
            if (key_text.toLowerCase().startsWith("unknown"))
            {
                key_text = key.keyboard_mapping + "";
            }
            labels[key.ordinal()].setText(" " + ((key.keyboard_mapping == 0) ? "undefined" : key_text + location));
        }
    }

    @Override
    public void enable()
    {
        // Labels are filled only once the window is enabled, after load_kb has set the mapping.
        super.enable();
        update();
    }

}
