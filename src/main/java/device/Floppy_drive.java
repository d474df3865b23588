/*
 * Base drive model whose hooks are empty defaults, reporting no motor, no CPU and the name "null";
 * msg reads the RPM from floppy_disk, which this class never assigns, so it must be set first.
 */
package device;

import common.Memory;
import common.Microprocessor;
import common.Snapshot;

import device.floppy_disk.DS_DD_5_25;

public class Floppy_drive extends Device {
  public Memory viewable_memory;
  public DS_DD_5_25 floppy_disk;

  public void register_snapshot(final Snapshot snapshot) {
  }

  public void loaddisk() {
  }

  public boolean get_motor_status() {
    return false;
  }

  public void connect() {
  }

  public void DATA() {
  }

  public void ATN() {
  }

  public void SRQ() {
  }

  public String name() {
    return "null";
  }

  public Microprocessor get_cpu() {
    return null;
  }

  @Override
  public String msg() {
    return " RPM:" + floppy_disk.get_RPM();
  }
}
