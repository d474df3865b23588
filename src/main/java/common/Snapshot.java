/*
 * Saves and restores the state of registered chips as snapshot files. Chips are registered by
 * name, and a File_loader offering the ZSF and VSF formats shares one load and one save callback.
 * Loading hard-resets memory and, when the clock is stable, restores each registered chip whose
 * name appears in the loaded file, then lets the computer finish up and resync its clocks. Saving
 * asks each chip for its data and writes one byte array: a 37-byte header followed by one named,
 * length-prefixed block per chip.
 */
package common;

import device.drive.disk.File_format;
import device.drive.disk.File_loader;
import device.drive.disk.VSF;
import device.drive.disk.ZSF;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import output.VDU;

public class Snapshot {
  private final Motherboard    computer;
  public final File_loader     file_loader;
  private final Map<String,Integrated_Circuit> chips = new HashMap<String, Integrated_Circuit>();
  private String file_header;
  private final ZSF            zsf;
  private final VSF            vsf;
  

  public Snapshot(Motherboard computer) {
    this.computer  = computer;
    zsf = new ZSF(computer.clock_signal);
    vsf = new VSF(computer.clock_signal);
    // action_on_load and action_on_save are field initialisers, so they are already set here even
    // though they are declared below.
    zsf.action_on_load = vsf.action_on_load = action_on_load;
    zsf.action_on_save = vsf.action_on_save = action_on_save;
    file_loader = new File_loader(new File_format[]{zsf,vsf},"snapshot", new File("./snapshot"));
  }
  
  public final Support_Cycle  action_on_load = new Support_Cycle() {
      @Override
      public void execute() {
        computer.memory.hard_reset();
        if (computer.clock_signal.stable()) {
          // restore each registered chip found in the loaded file
          for (Map.Entry<String,Integrated_Circuit> entry : chips.entrySet()) {
            String name = entry.getKey();
            // Lookup is by name, so registered chips missing from the file keep their hard-reset
            // state, and file entries with no registered chip are ignored.
            if (file_loader.current_file_type.files.containsKey(name)) {
              chips.get(name).snapshot = file_loader.current_file_type.files.get(name);
              chips.get(name).restore();
            }
          }

        computer.post_snapshot();
        computer.clock_signal.sync_clocks();
      }
    }
  };


  public void load_snapshot(String filename) {
    File file = new File(filename);
    file_loader.check_suffix(file);
    file_loader.load(true);
  }
  
  /*----------------------------------------------------------------------------*/
  /* SAVE */
  /*----------------------------------------------------------------------------*/
  
  public final Support_Cycle action_on_save = new Support_Cycle() {
      private byte[] ss;
      private int ss_pos;
      @Override
      public void execute() {
        if (computer.clock_signal.stable()) {
          ss_pos=0;
          // 37 is the 19-byte header plus 2 zero bytes plus the 16-byte machine name; each chip
          // adds 22 (16-byte name, 2 zeros, 4-byte length) plus its data.
          int snapshot_size=37;
          for (Map.Entry<String,Integrated_Circuit> entry : chips.entrySet()) {
            Integrated_Circuit chip = entry.getValue(); 
            chip.save();  
            snapshot_size+=22+chip.snapshot.length;
          }
          ss = new byte[snapshot_size];
          System.out.println("Snapshot_size="+snapshot_size);
          file_header = ((ZSF) file_loader.current_file_type).get_header();
          pad_string(file_header,19);
          write_ss(0); write_ss(0);
          pad_string(computer.getName().toUpperCase(),16);
          // Both loops walk the same HashMap, so the computed size and the written blocks agree,
          // but block order follows the map rather than registration order.
          for (Map.Entry<String,Integrated_Circuit> entry : chips.entrySet()) {
            Integrated_Circuit chip = entry.getValue();
            pad_string(entry.getKey(),16);
            write_ss(0); write_ss(0);
            int [] ss_data = chip.snapshot; // gets the data from the chip
            // The length counts the 22-byte block header too: 100 data values give 122, written
            // little-endian as 7A 00 00 00. Each value is stored as its low byte only.
            write_dword(ss_data.length+22);
            for (int d:ss_data) write_ss(d);
          }
          VDU.writefile(file_loader.filename, ss);
      }
    }
    private void pad_string(String s,int n) {
      // Names longer than n are cut off and shorter ones are padded with zero bytes.
      for (int i=0; i<n; i++) write_ss(i<s.length()?s.charAt(i):0);
    }

    private void write_ss(int s) {ss[ss_pos++]=(byte)s;}

    private void write_dword(int d) {for (int i=0; i<4; i++) {write_ss(d&0xFF); d>>=8;}}
  };


  /*----------------------------------------------------------------------------*/
  /* SETUP FOR SNAPSHOT */
  /*----------------------------------------------------------------------------*/
  public void register(String chip_name, Integrated_Circuit chip) {
    chips.put(chip_name,chip);
  }


  /**
   * Empties the registry; chips must register again before a snapshot covers them.
   */
  public void reset() {chips.clear();}
}
