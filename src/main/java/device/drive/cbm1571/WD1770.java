package device.drive.cbm1571;

import common.Integrated_Circuit;
import common.pin.Master_Clock;

import device.floppy_disk.DS_DD_5_25;
import device.floppy_disk.Disk_Track;
import device.floppy_disk.GCR;
import device.floppy_disk.MFM;

/**
 * Emulates the disk controller lazily: nothing runs on its own, and every register access first
 * calls wd1770_execute to catch up with clock.tick. clk marks how far the emulation has got.
 */
public class WD1770 extends Integrated_Circuit {

	private int clk;
	private FDD fdd;
	private int shift_counter;
	private int buffer;
	private int res;
	private final DS_DD_5_25 disk;
	private int byte_count;
	private int last_step;
	private int last_index_count;
	private boolean ip;
	public boolean track_0;
	public boolean write_protect;
	private int step;
	private int status;
	public void index_pulse(){fdd_index_count++;}
	private int type=0;
	private int cmd;
	private boolean irq;
	private int fdd_index_count;
	private int crc;
	private boolean sync;
	
	// Bitmasks of STATUS REGISTER 
	private final int WD_V    =0x4;  // W:  (Auto-Motor on)  TYPE I  - Verify Seek / Write: Track 0
	private final int WD_E    =0x4;  // R:  CRC error (READ ADDRESS, READ SECTOR) 
                                     // R/W:Record type(READ DELETED DATA, WRITE DELETED DATA) 
	private final int WD_H    =0x8;  // R:  (BACKUPmode)    TYPE I  - 0=Head ENGAGED  / BIT ALWAYS 0
	private final int WD_U    =0x10; // R:  (BACKUPmode)    TYPE I  - 0=Head UNLOAD   / BIT ALWAYS 1
	private final int WD_I2   =0x4;  // R:  (INVERT mode)   TYPE I  / Invertierte T0 (0=Track zero)      
	private final int WD_MO   =0x80; // R:  Motor on        TYPE I, II, III
	private final int WD_WP   =0x40; // R:  Diskette write protected   
	private final int WD_SE   =0x10; // R:  Seek Error      TYPE I
	private final int WD_RNF  =0x10; // R:  Record Not Found (READ ADDRESS, READ SECTOR) TYPE II, III
	private final int WD_CRC  =0x8 ; // R:  CRC error       TYPE I, II, IIII
	private final int WD_T0   =0x4 ; // R:  Track 0         TYPE I
	private final int WD_LD   =0x4 ; // R:  Lost Data       TYPE II, III
	private final int WD_IP   =0x2 ; // R:  Index pulse     TYPE I
	private final int WD_DRQ  =0x2 ; // R:  Data request    TYPE II, III
	private final int WD_BSY  =0x1 ; // R:  Busy Status     TYPE I, II, III
	
	private int track;
	private int sector;
	private int data;

	// Bitmasks of COMMAND REGISTER   	
	
	private final int WD_RESTORE       =0x0;
	private final int WD_SEEK          =0x10;  // Type I: Seek (not 0)               TYPE I COMMAND 
			// MASK   0xF0
	private final int WD_STEP          =0x20;  // TYPE I: Step                       TYPE I COMMANDS 
	private final int WD_STEP_IN       =0x40;  // TYPE I: Step-in                    TYPE I COMMANDS 
	private final int WD_STEP_OUT      =0x60;  // TYPE I: Step-out                   TYPE I COMMANDS
	private final int WD_READ_SECTOR   =0x80;  // TYPE II: Read Sector (not 0)       TYPE II COMMAND
	private final int WD_WRITE_SECTOR  =0xA0;  // TYPE II: Write Sector (not 0)      TYPE II COMMAND
			// MASK   0xE0
	private final int WD_READ_ADDRESS  =0xC0;  // TYPE III: Read Address             TYPE II COMMAND
	private final int WD_FORCE_INTERRUPT=0xD0; // TYPE IV: Force Interrupt           TYPE IV COMMAND
	private final int WD_READ_TRACK    =0xE0;  // TYPE III: Read Track               TYPE III COMMAND
			// MASK   0xF0
	private final int WD_WRITE_TRACK   =0xF0;  // TYPE III: Write Track              TYPE III COMMAND
	
	private wd_command command;
	private int delay_count;
	private final Master_Clock clock;
	private final int clock_frequency = 2;
	private final int SETTLING = 60000;
	private final int BYTE_RATE = 64;
	private final int PREPARE = 48;
	
	/**
	 * A command byte selects the entry where (byte & mask) == command. Each value 0x00-0xFF
	 * matches exactly one entry, so the order of the entries does not matter. The third value
	 * becomes type: 0, 1, 2 or 3.
	 */
	private enum wd_command {
			
		WD_RESTORE       (0xF0, 0x0, 1),
		
		WD_SEEK          (0xF0, 0x10, 1),
		
		WD_STEP          (0xE0, 0x20, 1),
		
		WD_STEP_IN       (0xE0, 0x40, 1),
		
		WD_STEP_OUT      (0xE0, 0x60, 1),
		
		WD_READ_SECTOR   (0xE0, 0x80, 2),
		
		WD_WRITE_SECTOR  (0xE0, 0xA0, 2),
		
		WD_READ_ADDRESS  (0xF0, 0xC0, 3),
		
		WD_READ_TRACK    (0xF0, 0xE0, 3),
		
		WD_FORCE_INTERRUPT(0xF0, 0xD0, 0),
		
		WD_WRITE_TRACK   (0xF0, 0xF0, 3);
		
		private int mask, command, type;
	
		wd_command(int m, int c, int t) {
			this.mask=m;
			this.command=c;
			this.type=t;
		}
	}

	public WD1770(Master_Clock clock, DS_DD_5_25 disk) {
		this.clock = clock;
		this.disk = disk;
		fdd = new FDD();
		// Holds the current track rebuilt as MFM. It is refilled by fdd_update_raw whenever the
		// drive's track number changes.
		mfm_temp_track = new Disk_Track(8000, disk.track.action_start_of_track );
	}
				
	// Read FDC register
	public int getByte(int address) {
		wd1770_execute();
		switch (address&3) {	
			case 0:
				irq = false;
				status&=~WD_WP;
				if (command == null || command.type < 2) { // after types II and III these bits are DRQ and LD
					status&=~(WD_T0|WD_IP);
					// IP is set while GCR_head_offset >> 3 is below 16, that is for offsets 0-127.
					// For example, 127 gives 15 and sets IP, while 128 gives 16 and does not.
					status|=disk.track.GCR_head_offset>>3<16?WD_IP:0;
					if (track_0) status|=WD_T0;
				}
				if (write_protect) status|=WD_WP;
				return status;
			case 1:	
				return track;
			case 2:	
				return sector;
			case 3:
				// Reading the data register clears DRQ. If the next byte arrives while DRQ is
				// still set, step 8 flags lost data.
				status&=~WD_DRQ;
				return data;
			default:
				return 0;
		}
	}

	// Write FDC register
	public void setByte(int address, int data) {
		
		wd1770_execute();
		switch (address&3) {
			case 0:
				cmd = data;
				
				for (wd_command c : wd_command.values()) {
					if (c.command==(c.mask&data)) {
						command = c;
						type = command.type;
						break;
					}
				}
				// Only whole byte periods are consumed and the remainder stays pending. For
				// example, tick - clk = 200 gives 3 bytes, so clk advances by 192 and 8 cycles
				// carry over.
				clk+=fdd_rotate((clock.tick - clk) / BYTE_RATE) * BYTE_RATE;
				// Every new command restarts at step 0. Execute runs again so that steps whose
				// delay has already passed complete at once.
				step(0);
				wd1770_execute();
				break;
				
			case 1:
				track = data;
				break;
				
			case 2:
				sector = data;
				break;
				
			case 3:
				this.data = data;
				break;
		}
	}
	
	/**
	 * Runs steps until one has to wait, then returns; the next register access resumes from the
	 * same step. Cases fall through on purpose so that several due steps finish in one call. Waits
	 * are written as tick - (clk + delay) < 0, which stays correct when the int counters wrap.
	 */
	private void wd1770_execute() {

		while (true) {
			types:
			switch (type) {
				case 0:
					// idle: clear busy, motor off after 10 index pulses
					if (clock.tick-(clk+PREPARE) <0) return;
					status&=~WD_BSY;
					clk += fdd_rotate((clock.tick - clk) / BYTE_RATE) * BYTE_RATE;
					// Motor-on clears once 10 index pulses have been counted since the counter was
					// last zeroed.
					if (fdd_index_count >= 10) status&=~WD_MO;
					// While bit 2 of the last command byte is set, irq is raised once per new
					// index pulse, not on every call.
					if ((cmd&4) != 0 && fdd_index_count != last_index_count) {
						irq = true;
						last_index_count = fdd_index_count;
					}
					return;

				case 1:
					switch (step) {
						// type I 
						case 0:
							// wait 48 cycles
							if (clock.tick-(clk+PREPARE) <0) return;
							clk +=PREPARE; 
							status|=WD_BSY;                              //BSY = 1
							status&=~(WD_SE|WD_CRC|WD_IP);   // SE = 0, CRC = 0, IP = 0
							irq = false;
							step(++step);

						case 1:
							// & binds tighter than |, so this tests (cmd & 8) | (status & WD_MO).
							if ((cmd & 8 | status & WD_MO) != 0) { // skip spin-up if bit 3 set or motor already on
								status|=WD_MO;
								// Adding 2 jumps past the spin-up wait.
								step(step+=2);
								continue;
							}
							status|=WD_MO;
							// Zeroed here so that the spin-up wait counts 6 pulses from the moment
							// the motor starts.
							fdd_index_count=0;
							step(++step);

						case 2:
							clk = clock.tick;
							clk += fdd_rotate((clock.tick - clk) / BYTE_RATE) * BYTE_RATE;
							if (fdd_index_count < 6) return;  // spin-up: wait for 6 index pulses
							step(++step);
							break;

						case 3:
							break;

						case 4:
							if (data == track) {
								step(8);
								continue;
							}
							step(++step);

						case 5:
							return;

						case 6:
							return;

						case 8:
							if ((cmd&4) == 0) {             // no verify: done
								type=0;
								break types;
							}
							step(++step);

						case 9:
							return;

						default:
							break types;
					}
					// Reached after the timing steps to choose the command-specific path.
					switch (command) {
						case WD_STEP:
						case WD_STEP_IN:
						case WD_STEP_OUT:
							// Bit 4 of the command byte chooses step 5 over step 6.
							step((cmd & 0x10)!=0?5:6);
							continue;
						case WD_SEEK:
							break;
						case WD_RESTORE:
							// Restore follows the seek path, with target 0 in data and 0xFF in the
							// track register.
							track = 0xff;
							data = 0;
					}
					step(++step);
					continue;

				case 3:
					break;

				default:
					return;
			}

			// Type III commands continue here, after the switch above breaks out.
			switch (step) {
				case 0:
					// wait 48 cycles
					if (clock.tick-(clk+PREPARE) <0) return;
					clk +=PREPARE; 
					status|=WD_BSY;                  //BSY = 1
					status&=~(WD_DRQ|WD_E|WD_CRC|WD_RNF|WD_LD); // clear DRQ, LD, CRC, RNF
					step(++step);

				case 1:
					if ((cmd & 8 | status & WD_MO) != 0) { // skip spin-up if bit 3 set or motor already on
						status|=WD_MO;
						step(step+=2);
						continue;
					}
					status|=WD_MO;
					fdd_index_count=0;
					step(++step);

				case 2:
					clk += fdd_rotate((clock.tick - clk) / BYTE_RATE) * BYTE_RATE;
					
					if (fdd_index_count < 6) return;  // spin-up: wait for 6 index pulses
					step(++step);

				case 3:
					// The SETTLING wait in step 4 runs only when bit 2 of the command byte is set.
					if ((cmd&4) == 0) {              // E flag: settling delay
						step(step+=2);
						continue;
					}
					step(++step);

				case 4:
					if (clock.tick-(clk+SETTLING) <0) return;
					clk +=SETTLING;
					
					step(++step);

				case 5:
					fdd_index_count=0;
					sync = false;
					if (command.command==WD_WRITE_TRACK) {
						status|=WD_DRQ;
						byte_count=3;
						step(9);
						continue;
					} 
					// Any command other than read track goes to step 7 and searches for an ID
					// field.
					if (command.command!=WD_READ_TRACK) {
						step(step+=2);
						continue;
					}
					step(++step);
					break;
					
				case 6:
					break;

				case 7:
					// After 6 index pulses without an ID mark, the command ends with RNF.
					if (fdd_index_count >= 6) {
						status|=WD_RNF;
						type=0;
						return;
					}
					if (clock.tick-(clk+BYTE_RATE) <0) return;
					clk += fdd_rotate(1) * BYTE_RATE; 
											
					// read next byte
					res = fdd_read();
																
					// Nine bits are compared. A 0x1FE starts an ID field directly, while a plain
					// 0xFE counts only right after a 0x1A1.
					res&=0x1ff;

					if (res==0x1fe || (sync && res==0xfe)) {
						res=0;
						crc = 0xb230;
						// The next 6 bytes are the 4 ID bytes plus their 2 CRC bytes.
						byte_count=2+4;          // Header + CRC
						step(++step);
					} else {
						sync=(res==0x1a1);
						continue;
					}

				case 8:
					if (clock.tick-(clk+BYTE_RATE) <0) return;							
					// Lost data is flagged when the previous byte was never read from the data
					// register.
					if((status & WD_DRQ) !=0) status |= WD_LD; // lost data if DRQ is still set
					status |= WD_DRQ;								
					clk += fdd_rotate(1) * BYTE_RATE; //Byte rate = 64
											
					//Read byte
					data = fdd_read()&0xff;
					
					// The first ID byte is copied into the sector register.
					if (byte_count==6) {
						sector = data;
					}
					crc = MFM.fdd_crc(crc, (byte) data);
                    if (--byte_count!=0) continue;  // repeat until ID field and CRC are read
					// The CRC is run over the ID bytes and the stored CRC, so an intact field ends
					// at 0.
					status |= (crc!=0) ? WD_CRC : 0;
					
					type=0;																				
					return;

				default:
					return;
			}
			return;
		}
	}
	
	int mfm_position=0;
	private void step(int step) {this.step = step;}
	/**
	 * Reads at mfm_position without moving it. Only fdd_rotate advances the position.
	 */
	private int fdd_read() {
				fdd_update_raw();
				return mfm_temp_track.raw_data[mfm_position];
	}

	/**
	 * Wraps the position modulo end_of_track and returns bytes unchanged, so callers can convert
	 * it back to cycles. For example, with end 6250, position 6200 and bytes 100, the new position
	 * is 50. An end of 0 pins the position to 0 and avoids a division by zero.
	 */
	private int fdd_rotate(int bytes) { 
		if (mfm_temp_track.end_of_track == 0) {
			mfm_position = 0;
			return bytes;
		}

		mfm_position = (mfm_position + bytes) % mfm_temp_track.end_of_track;
		return bytes;
	}
	
	private int mfm_track = -1;
	private Disk_Track mfm_temp_track;
	
	/**
	 * The GCR sectors, at most 21 of 256 bytes, are converted only when the track number changes.
	 * The initial mfm_track of -1 forces the first conversion.
	 */
	private void fdd_update_raw() {

		if (disk.track_number!= mfm_track ) {
			mfm_track=disk.track_number;
			int[][] sectors = new int[21][256];
			GCR.gcr_sectors(disk.track, sectors);
			mfm_temp_track.end_of_track = disk.track.end_of_track;
			MFM.sectors_mfm(mfm_track, disk.head, 1, 0xc, mfm_temp_track, sectors);
		}
	}
	/**
	 * Clears only the position and clk; status, type and step keep their values.
	 */
	void reset() {
		mfm_position = 0;
		clk=0;
	}
}
