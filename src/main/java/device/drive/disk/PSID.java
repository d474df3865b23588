package device.drive.disk;

import common.Memory;
import common.Support_Cycle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import tools.psidplayer.PSID_info;

/**
 * Reads a PSID or RSID header (big-endian words), builds the C64 load image and computes a
 * fingerprint used to look up song information.
 */
public class PSID extends File_format {

	public static boolean HVSC_installed = false;
	public static final Map<String, PSID_info> fingerprints = new HashMap<>();
	public static final Map<String, String> filenames = new HashMap<>();
	public static File root_directory = new File("");
	public Support_Cycle auto_load_action = new Support_Cycle();
	private int offset, loadAddress, startPage, pageLength, thirdSIDAddress;
	public int initAddress, playAddress, songs, startSong, speed;
	public String name = " ", author = " ", released = " ", checksum = " ";
	public int flags, secondSIDAddress;
	public int[] data = {0};
	private final Memory memory;
	private String[] song_titles;
	public PSID_info psid_info;

	public PSID(Memory memory) {
		super("sid");
		this.memory = memory;
	}

	@Override
	public void read(int[] buffer) {

		this.buffer = buffer;
		reset();
		header = get_String(4); 			/* offset 0x00 : ID String :  "PSID" or "RSID" */
		boolean rsid = header.equals("RSID");
		version = get_word_h(); 			/* offset 0x04 : Version number : 0x0001, 0x0002 or 0x0003 */
		offset = get_word_h(); 				/* offset 0x06 : Offset of C64 data */
		loadAddress = get_word_h(); 		/* offset 0x08 : C64 load address */
		initAddress = get_word_h();			/* offset 0x0A : init routine address */
		playAddress = get_word_h();			/* offset 0x0C : play/main routine address : 0=use IRQ" */
		songs = get_word_h(); 				/* offset 0x0E : Number of songs */
		startSong = get_word_h(); 			/* offset 0x10 : Number of first song */
		// A start song of 0 with songs present, or one beyond the song count, becomes 1. For
		// example, 3 songs with start song 5 gives 1.
		if (startSong==0 && songs>0 || startSong>songs) startSong = 1;
		speed = get_dword_h(); 				/* offset 0x12 : Song speed : bit=0 - vblank, bit=1 - CIA */
		name = get_String(32); 				/* offset 0x16 : Name */
		author = get_String(32); 			/* offset 0x36 : Author */
		released = get_String(32);			/* offset 0x56 : Released */
		if (version > 1) {
			flags = get_word_h(); 			/* offset 0x76 */
			startPage = get_byte();			/* offset 0x78 : 0 only relevant format < version 3 */
            if (startPage > 0) System.out.println("Start page="+startPage);
			pageLength = get_byte();		/* offset 0x79 */
            if (pageLength > 0) System.out.println("Page length="+pageLength);
			secondSIDAddress = get_byte();		/* offset 0x7A */
			thirdSIDAddress = get_byte();	/* offset 0x7B */
		}

		// Clamped, so an offset past the end leaves data holding only the load-address bytes.
		pointer = Math.min(offset, buffer.length);
		int lead = loadAddress == 0 ? 0 : 2;	/* a load address in the header: put it before the data, as in the file */
		data = new int[buffer.length-pointer+lead];
		// For example, load address 0x1000 gives 0x00, 0x10.
		if (lead > 0) { data[0] = loadAddress & 255; data[1] = loadAddress >> 8; }
		for (int i=lead; i<data.length; i++) data[i] = get_byte();
		
		// compute fingerprint
		md5(data, 2);
		md5_word(initAddress);
		md5_word(playAddress);
		md5_word(songs);
		int s = speed;
		// One byte per song: 60 when the file is RSID or that song's speed bit is set, otherwise
		// 0. s shifts right so that bit i belongs to song i.
		for (int i = 0; i < songs; i++, s>>=1) {
			md5_byte(rsid||(s&1)==1 ? 60:0); 
		}
		checksum = get_md5();
        
		song_titles = new String[songs];
		// A known checksum reuses the shared PSID_info from the map. An unknown one gets a new
		// PSID_info holding only the song count.
		if (fingerprints.containsKey(checksum)) {
		  psid_info = fingerprints.get(checksum);
          System.out.println(psid_info.stil);
		}
		else {
		  // no fingerprint found
		  psid_info = new PSID_info();
		  psid_info.number_of_songs=songs;
		}
		psid_info.process_stil();

		// With auto_load set, loading is handed to the clock via auto_load_action instead of
		// writing into memory here.
		if (auto_load) {
			memory.clock_signal.execute_now(auto_load_action);
		}
		else {
			memory.loadfile(data, true, 0, false);
		}
	}
}
