/*
 * Presents two floppy drives as one, forwarding execute, DATA, ATN and SRQ to current first, then
 * next; nesting chains links more drives.
 */
package device;

public class Floppy_drive_chain extends Floppy_drive {
  private final Floppy_drive current;
  private final Floppy_drive next;

  public Floppy_drive_chain(final Floppy_drive current, final Floppy_drive next) {
    this.current = current;
    this.next = next;
  }

  @Override
  public void execute() {
    current.execute();
    next.execute();
  }

  @Override
  public void DATA() {
    current.DATA();
    next.DATA();
  }

  @Override
  public void ATN() {
    current.ATN();
    next.ATN();
  }

  @Override
  public void SRQ() {
    current.SRQ();
    next.SRQ();
  }

  @Override
  public String msg() {
    // Only the current drive's message is reported; next is ignored.
    return current.msg();
  }
}
