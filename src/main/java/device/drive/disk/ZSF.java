/*
 * Reads a snapshot image made of a 19-character header, a major and a minor version byte and a
 * 16-character name, followed by modules that are stored in the inherited files map under their
 * own names. Modules are read only if the first 18 header characters equal get_header(). Otherwise
 * the read stops with an error message. Loading and saving both end by passing action_on_load or
 * action_on_save to the scheduler's execute_now, and write ignores its filename.
 */
package device.drive.disk;

import common.Support_Cycle;
import common.pin.Clock_signal;

public class ZSF extends File_format {

	private int VMAJOR;
	private int VMINOR;

	public int SIZE;
	private String MODULENAME;

	private String errormsg;

	public Support_Cycle action_on_load;
	public Support_Cycle action_on_save;
	private Clock_signal scheduler;

	public ZSF(Clock_signal scheduler) {
		super("zsf");

		this.scheduler = scheduler;
	}

	ZSF(String suffix, Clock_signal scheduler) {
		super(suffix);
		this.scheduler = scheduler;
	}

	// Snapshot files are in binary format and consist of a header
	// followed by one or more modules.

	@Override
	public void read(int[] buffer) {
		this.buffer = buffer;

		reset();

		files.clear();

		header = get_String(19);

		VMAJOR = get_byte();

		VMINOR = get_byte();

		MODULENAME = get_String(16);

		// The length test keeps substring from failing on a header shorter than 18 characters.
		if (header.length() < 18 || !header.substring(0, 18).equals(get_header())) {
			errormsg = "Unrecognised Snapshot File " + header;
		} else {

			System.out.println(header + " " + VMAJOR + "," + VMINOR + " " + MODULENAME);

			errormsg = "Success!!";

			while (!eoi)
				readModule();
		}

		System.out.println(errormsg);

		// This runs even when the header was rejected or a module was cut short.
		scheduler.execute_now(action_on_load);
	}

	@Override
	public void write(String filename) {
		scheduler.execute_now(action_on_save);
	}

	private void readModule() {

		// A module header takes 22 bytes: a 16-byte name, two version bytes and a four-byte size.
		if (buffer.length < pointer + 22) {
			eoi = true;
			errormsg = "Module header missing";
			return;
		}

		String MODULENAME = get_String(16);
		int VMAJOR = get_byte();
		int VMINOR = get_byte();
		int SIZE = get_dword();

		// For example, a version 16 module with a stored size of 122 has 100 bytes of content.
		if (VMAJOR < 17) {
			// Before major version 17 (0x11) the size includes the 22 byte
			// module header.
			SIZE -= 22;
		}

		// A size that goes negative after the pre-17 adjustment also ends reading, so the array
		// allocation below never gets a negative length.
		if (buffer.length < (pointer + SIZE) || SIZE < 0) {
			eoi = true;
			errormsg = "Content Missing for Module " + MODULENAME;
			return;
		}

		int[] data = new int[SIZE];

		for (int l = 0; l < SIZE; l++) {
			data[l] = get_byte();
		}

		// A repeated module name replaces the data stored for the earlier module.
		files.put(MODULENAME, data);

		System.out.println(MODULENAME + " " + VMAJOR + "," + VMINOR + " " + SIZE);
	}

	public String get_header() {
		return "Z64K Snapshot File";
	}

}
