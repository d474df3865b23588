/*
 * Builds a fixed-size 1530 datasette window: a toolbar runs the device's record, play, rewind,
 * stop and file actions, and a label with a progress bar shows tape position. The constructor
 * installs the device's update callback, which refreshes both widgets when the device runs it.
 */
package tools;

import common.Support_Cycle;

import device.CBM1530;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;

/**
 * Tape player for 1530 datasette
 */
public class Tape_Player extends Application
{

    /**
     * Wraps a Support_Cycle in a Swing action so that pressing its button calls execute.
     */
    public AbstractAction action(String title, final Support_Cycle action)
    {
        return new AbstractAction(title)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                action.execute();
            }   
        };
    }

    public Tape_Player(final CBM1530 c1530)
    {
        JPanel panel = get_box();
        JToolBar toolbar = new JToolBar();
        toolbar.add(action("RECORD", c1530.record));
        toolbar.add(action("PLAY", c1530.play));
        toolbar.add(action("REWIND", c1530.rewind));
        toolbar.add(action("STOP", c1530.stop));
        toolbar.add(c1530.file_loader.new_file);
        toolbar.add(c1530.file_loader.load);
        toolbar.add(c1530.file_loader.save_as);
        panel.add(toolbar);
        // Progress scale of 0 to 2000, so position is shown in steps of one two-thousandth.
        JProgressBar current = new JProgressBar(0,2000);
        current.setValue(2000);
        current.setStringPainted(true);
        JLabel time=new JLabel(c1530.timer+"");
        c1530.update_status = new Support_Cycle()
        {
            @Override
            public void execute()
            {
                time.setText(timer_output(c1530.current_tape_time(),false)+" / " + timer_output(c1530.total_tape_time(),false));
                // Multiplying before dividing keeps integer precision, e.g. 30 of 120 gives
                // 30*2000/120 = 500; a zero total shows full and avoids dividing by zero.
                current.setValue((c1530.total_tape_time()==0)?2000:(c1530.current_tape_time()*2000)/c1530.total_tape_time());
            }

        };
        panel.add(time);
        panel.add(current);
        frame.add(panel);
        frame.setResizable(false);
        frame.validate();
        frame.pack();
    }    
    
}
