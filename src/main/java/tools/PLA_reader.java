/*
 * Shows a programmable logic array description as an interactive truth table. File bytes reach
 * pla_format.read, which walks the text one line at a time through get_instruction. The .i and .o
 * directives set the input and output widths, and .p calls start, which rebuilds both panels and
 * parses the product-term rows that follow; after that, .a and .d lines name the rows. Toggling an
 * input button reruns update_output, which ORs the outputs of every term matching the current
 * inputs onto disabled output buttons. Parser state lives in fields of the anonymous format object
 * and is reset at the start of each read.
 */
package tools;

import device.drive.disk.File_format;
import device.drive.disk.File_loader;

import java.awt.GridLayout;
import java.io.File;
import java.nio.charset.Charset;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import output.VDU;

public class PLA_reader extends Application
{

    private final JPanel input_panel;

    private final JPanel output_panel;

    private final JPanel display;

    /**
     * Indexed by bit position: index 0 is the rightmost character of a term's input field and is
     * the button shown as A 1.
     */
    private JToggleButton[] input_buttons;

    private JToggleButton[] output_buttons;

    public PLA_reader()
    {
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JPanel box = get_box("");
        JButton load_pla_button = new JButton("load custom");
        load_pla_button.addActionListener(new File_loader(new File_format[]{pla_format}, "", new File("./pla")).load_byte);
        box.add(load_pla_button);

        input_panel = get_box("Inputs");
        output_panel = get_box("Outputs");
        // Inputs in the left column, outputs in the right.
        display = new JPanel(new GridLayout(1, 2));
        display.add(input_panel);
        display.add(output_panel);

        JScrollPane scrollPane = new JScrollPane(display);

        box.add(scrollPane);
        frame.add(box);
        frame.revalidate();
        frame.pack();
    }

    /**
     * Parser for the text format sketched in the comment below. Its fields carry state between
     * get_instruction calls within one read; start fills items and outputs, which update_output
     * reads later whenever an input toggles.
     */
    File_format pla_format = new File_format("pla")
    {

        /*
        .i 4
        .o 7
        .ilb CI0 F2 I3 I2
        .ob A S1 S0 B E3 H E0
        .p 11
         */
        private String[] lines;

        // Index of the line being examined; start advances it over term rows, and moving it to
        // lines.length ends parsing.
        private int line_counter;

        // Number of input bits from .i, reset to 0 at each read so .p is ignored until .i appears.
        private int input;

        private int output_width;
        
        // One row per product term and one cell per input bit: 0 and 1 require that input value, 2
        // means don't care.
        private int[][] items;

        // Output bits driven by the term in the same row of items.
        private boolean[][] outputs;
        
        private String[] args;
        
        // Set only when start finishes without a malformed row; it gates the .a and .d directives.
        private boolean valid;
        
        // Next input and output label to fill from .a and .d lines; names beyond the declared
        // width are dropped.
        private int input_count;
        private int output_count;
        
        private JLabel[] input_labels;
        private JLabel[] output_labels;
        
        @Override
        public void read(byte[] buffer)
        {
            String filecontents = new String(buffer, Charset.defaultCharset());
            // Splitting on newline alone leaves a carriage return on CRLF text; the trim calls in
            // get_instruction and start remove it.
            lines = filecontents.split("\n");
            eoi = lines.length == 0;
            line_counter=0;
            output_count=0;
            input_count=0;
            output_width=0;
            input=0;
            valid=false;
            // Each call consumes at least one line, so the loop ends once line_counter passes the
            // last line.
            while (!eoi)
            {
                get_instruction();
            }
            if (valid)
            {
                System.out.println(input+","+output_width+","+items.length);
            }
            // Repack so the window grows to fit the rebuilt panels.
            frame.revalidate();
            frame.pack();
        }

        // Handles one line. Lines with fewer than two whitespace-separated tokens, such as blank
        // lines or directives without a value, are skipped, as are unknown directives and stray
        // term rows.
        private void get_instruction()
        {
            if (line_counter < lines.length)
            {
                //process line
                String line = lines[line_counter];
                line = line.trim();
                args = line.split("\\s+");
                if (args.length > 1)
                {
                    // .i, .o and .p need an all-digit value; a missing or signed value falls
                    // through the later branches and the line is ignored.
                    if (args[0].equals(".i") && check_valid_arg(1))
                    {
                        input = Integer.parseInt(args[1], 10);
                    }
                    else if (args[0].equals(".o") && check_valid_arg(1))
                    {
                        output_width = Integer.parseInt(args[1], 10);
                    }
                    else if (args[0].equals(".p") && check_valid_arg(1))
                    {
                        // validate
                        if ((input > 0) && (output_width > 0))
                        {
                            start();
                        }
                    }
                    else if (valid && args[0].equals(".a"))
                    {
                        if (input_count < input)
                        {
                            input_labels[input_count++].setText(args[1]);
                        }
                    }
                    else if (valid && args[0].equals(".d"))
                    {
                        if (output_count < output_width)
                        {
                            output_labels[output_count++].setText(args[1]);
                        }
                    }

                }
                // After start returns, this also steps past the last term row it consumed.
                line_counter++;
            }
            else
            {
                eoi = true;
            }
        }
        
        // Recomputes outputs from the input buttons. A term matches when every non-don't-care bit
        // equals its button state, and the outputs of all matching terms are ORed. Example with
        // two inputs: terms 1- giving 10 and -1 giving 01 both match when both inputs are on,
        // producing 11.
        private void update_output()
        {
            boolean not_found=true;
            int item_index=0;
            boolean[] result = new boolean[output_width];
            while (item_index < items.length)
            {
                int[] current_test = items[item_index];
                boolean pass = true;
                // Having pass in the condition stops checking a term at its first mismatch.
                for (int pos = 0; pass && (pos < input); pos++)
                {
                    if (current_test[pos] != 2)
                    {
                        // The XOR is true when the required bit and the button state differ.
                        if ((current_test[pos] == 1) ^ input_buttons[pos].isSelected())
                        {
                            pass = false;
                        }
                    }
                }
                if (pass)
                {
                    not_found=false;
                    System.out.println("MATCHED "+item_index);
                    boolean[] found = outputs[item_index];
                    for (int i = 0; i < output_width; i++)
                    {
                        result[i] |= found[i];
                    }
                }
                item_index++;
            }
            for (int i = 0; i < output_width; i++)
            {
                output_buttons[i].setSelected(result[i]);
            }
            // No term matched; the outputs were still cleared by the loop above.
            if (not_found)
            {
                System.out.println("INVALID SELECTION!!");
            }
        }
        
        // Rebuilds both panels for the declared widths, then reads up to the .p count of term rows
        // that directly follow the .p line. On a malformed row it reports the line, moves
        // line_counter to the end and returns before valid is set, so read stops and later .a and
        // .d lines have no effect.
        private void start()
        {
            int count=0;
            input_panel.removeAll();
            JPanel input_box = new JPanel(new GridLayout(input,2));
            JPanel output_box = new JPanel(new GridLayout(output_width,2));
             
            // args still holds the tokens of the .p line, so its value sizes the term table.
            items = new int[Integer.parseInt(args[1], 10)][input];
            outputs = new boolean[items.length][output_width];
            input_buttons = new JToggleButton[input];
            output_buttons = new JToggleButton[output_width];
            input_labels = new JLabel[input];
            output_labels = new JLabel[output_width];
            // Rows are built from the highest bit down, so the top row is A n and the bottom A 1;
            // numbers below 10 are padded, e.g. A12 then A 9.
            for (int i = input; i>0; i--)
            {
                final JToggleButton button = new JToggleButton();
                button.setFont(VDU.getFont("monospaced"));
                button.setText("A"+((i<10)?" "+i:i));
                button.addChangeListener(new ChangeListener() {
                    // Remembers the last seen selection so update_output runs only when the toggle
                    // actually flips, not on the rollover, press or arm changes that also fire
                    // stateChanged.
                    boolean set;
                    @Override
                    public void stateChanged(ChangeEvent e)
                    {
                        if (set^button.isSelected())
                        {
                            set = !set;
                            update_output();
                        }
                    }
                    
                });
                input_buttons[i - 1] = button;
                JLabel label = new JLabel();
                label.setFont(VDU.getFont("monospaced"));
                input_box.add(button);
                input_box.add(label);
                // Labels are indexed top-down, so index 0 sits beside A n; .a lines fill them in
                // that order.
                input_labels[input-i]=label;
            }
            input_panel.add(input_box);
            output_panel.removeAll();
            for (int i = output_width; i>0; i--)
            {
                final JToggleButton button = new JToggleButton();
                button.setFont(VDU.getFont("monospaced"));
                button.setText("D" + ((i < 10) ? " " + i : i));
                // Outputs are display only; update_output sets them.
                button.setEnabled(false);
                output_buttons[i - 1] = button;                
                JLabel label = new JLabel();
                label.setFont(VDU.getFont("monospaced"));
                output_box.add(button);
                output_box.add(label);
                output_labels[output_width-i]=label;
            }
            output_panel.add(output_box);
            // The pre-increment moves past the .p line before the first row; the loop stops at the
            // declared count or at the end of the text, and unread rows stay zero.
            while ((count < items.length) && ((++line_counter)<lines.length))
            {
                String line = lines[line_counter];
                line = line.trim();
                String[] pla_line = line.split("\\s+");
                // A row needs an input field exactly input characters long and an output field
                // exactly output_width long; tokens after the second are ignored.
                if ((pla_line.length < 2) || (pla_line[0].length() != input) || (pla_line[1].length() != output_width))
                {
                    System.out.println("Error in line "+line_counter);
                    line_counter=lines.length;
                    return;
                }
                for (int i = 0; i < input; i++)
                {
                    // Character i maps to bit input-i-1, so the rightmost character is bit 0, the
                    // A 1 button.
                    switch (pla_line[0].charAt(i))
                    {
                        case '-':
                            items[count][input - i - 1] = 2;
                            break;
                        case '0':
                            items[count][input - i - 1] = 0;
                            break;
                        case '1':
                            items[count][input - i - 1] = 1;
                            break;
                        default:
                            System.out.println("Invalid bit at "+line_counter+","+i);
                            line_counter=lines.length;
                            return;
                    }
                }
                for (int i = 0; i < output_width; i++)
                {
                    switch (pla_line[1].charAt(i))
                    {
                        case '0':
                            outputs[count][output_width - i - 1] = false;
                            break;
                        case '1':
                            outputs[count][output_width - i - 1] = true;
                            break;
                        default:
                            System.out.println("Invalid bit at "+line_counter+","+i);
                            line_counter=lines.length;
                            return;
                    }
                }
                System.out.println(line_counter+":"+lines[line_counter]);
                count++;
            }
            // Shows the outputs for the all-off starting inputs before the table is marked usable.
            update_output();
            valid=true;
        }
        
                
        // True when the token at pos exists and is an unsigned decimal number.
        private boolean check_valid_arg(int pos)
        {
            return (args.length > pos) && args[pos].matches("[0-9]+");
        }
    };

    public static void main(String[] args)
    {
        // Builds the window on the Swing event dispatch thread.
        javax.swing.SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                new PLA_reader().enable();
            }
        });
    }

}
