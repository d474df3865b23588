package device.drive.disk;

import common.Memory;
import common.Support_Cycle;

/**
 * Reads the directory of a T64 tape image and loads its first entry.
 */
public class T64 extends File_format {

	private T64_file[] files;
	private final Memory memory;

	public T64(Memory memory) {
		super("t64");
		this.memory = memory;
	}

	@Override
	public void read(int[] buffer) {
		this.buffer = buffer;
		reset();
		header = get_String(0x20); 		/* offset 0x00 : Tape Image File Signature String */
		// Unlike PSID, T64 words are little-endian.
		version = get_word(); 			/* offset 0x20 : Tape Image File Format Version Number  low byte first*/
		int entries = get_word(); 		/* offset 0x22 : Total Number Of Directory Entries  low byte first*/
		int used_entries = get_word(); 	/* offset 0x24 : Total Number Of Used Directory Entries */
		/* offset 0x26 : Reserved */ get_word();
		String user_description = get_String(24);
		System.out.println(header+":"+version);
		System.out.println("Entries="+entries);
		System.out.println("Used entries="+used_entries);
		System.out.println(user_description);
		
		files = new T64_file[entries];
			for (int i=0; i<entries; i++) {
			T64_file file = new T64_file();
			file.type = get_byte();		/* offset 0x40 : Tape Entry type (or last type used) */
			file.filetype = get_byte();		/* offset 0x41 : C64 Files Type  : 82=PRG 02=SEQ 01=DEL are  interesting */
			file.start_address = get_word();	/* offset 0x42 : C64 Start Address  low byte first*/
			file.end_address = get_word();		/* offset 0x44 : C64 End Address (Start Address + Real File size) low byte first */
			// An end address below the start is clamped, so the entry loads as just its 2-byte
			// load address.
			if(file.end_address < file.start_address)file.end_address = file.start_address;
			/* offset 0x46 : Reserved */ get_word();
			file.offset = get_dword();			/* offset 0x48 : Offset Into File In T64 Image */
			/* offset 0x4C : Reserved */get_dword();
			file.name = get_String(16);
			files[i] = file;
		}
		// Loading is scheduled on the clock instead of running inside read.
		memory.clock_signal.execute_now(load);
	}

	private final Support_Cycle load = new Support_Cycle() {
		@Override
		public void execute() {
			if (auto_load) {
					memory.cpu.execute_at_idle(auto_load_cycle());
			}
			else {
				memory.loadfile(get_file(0), true, 0, false);
			}
		}
	};

	private class T64_file {

		public int type, filetype, start_address, end_address, offset;
		public String name;

		public int[] get_file() {
			// set loadaddress
			int[] data = new int[2+(end_address-start_address)];
			data[0] = start_address & 0xff;
			data[1] = start_address >> 8;

			// Moves the pointer shared with the directory parse to the entry's absolute offset in
			// the image.
			pointer = offset;
			for (int i=2, end=(2+(end_address-start_address)); i<end; i++) {
				data[i]=get_byte();
			}
			return data;
		}
	}

	private int[] get_file(int file) {
		// An image with no entries yields an empty array.
		return files.length > file ? files[file].get_file() : new int[0];
	}

	@Override
	public Support_Cycle auto_load_cycle() {
		return new Support_Cycle() {

			@Override
			public void execute() {
				// Differs from the plain load only in the final argument, which is true here.
				memory.loadfile(get_file(0), true, 0, true);
			}
		};
	}
}
