/*
 * Models a two-sided drive mechanism with two surfaces of 84 Disk_Track half-track slots, a
 * selected surface, a head position (track_number) and a bit-level read/write engine. The owner
 * calls rotateDisk repeatedly. Each time the accumulated stepper_interval reaches stepper, it
 * moves one bit between the current track and the shifter or data port, and it tracks SYNC and
 * BYTE READY. State changes are reported through Support_Cycle callbacks. Because reset() sets
 * every callback to one fresh shared instance, owners must assign the callbacks after connect.
 */
package device.floppy_disk;

import common.Support_Cycle;
import common.pin.IO;
import common.pin.Input;
import common.pin.Master_Clock;

public class DS_DD_5_25 {

	public boolean changed;
	public boolean inserted;
	public final Disk_Track[][] surfaces;
	public Disk_Track[] surface;
	public int track_number;

	private final int max_tracks;
	public Disk_Track track;
	public int head;

	public int stepper_count;
	/**
	 * This is the number of cycles per bit, and 26 equals CBM_DOS's default for tracks 0-16.
	 */
	public int stepper = 26;
	public boolean SYNC;
	public int shifter;
	public int bit_counter;

	public Support_Cycle action_on_load = new Support_Cycle();
	public Support_Cycle action_on_save = new Support_Cycle();
	public Support_Cycle action_track_0;
	public Support_Cycle action_exit_track_0;

	public Support_Cycle SYNC_set;
	public Support_Cycle SYNC_reset;
	public Support_Cycle BYTE_set;
	public Support_Cycle BYTE_reset;
	public Support_Cycle WP_set;
	public Support_Cycle WP_reset;

	private boolean write_protect;

	private Input rw_head;
	private IO data_port = new IO();
	private Input SOE;

	public int last_valid_track;

	public int stepper_interval = 8;

	private boolean BYTE_READY;

	private int cycles_per_revolution = 0;
	public int last_RPM_check;
	public boolean RPM_valid;

	private boolean RPM_valid_next;

	private final Master_Clock clock;

	public Support_Cycle action_index_pulse;
	private int write_data;
	public boolean lock_BYTE;

	public DS_DD_5_25(Master_Clock clock) {

		this.clock = clock;

		max_tracks = 84;

		surfaces = new Disk_Track[2][max_tracks];

		// This callback is shared by every track and fires whenever a track's head offset wraps.
		// RPM_valid becomes true only on the second wrap after it was false, so the first
		// interval, which is measured from whatever last_RPM_check held, is never reported.
		Support_Cycle action_start_of_track = new Support_Cycle() {
			@Override
			public void execute() {
				cycles_per_revolution = clock.tick - last_RPM_check;
				last_RPM_check = clock.tick;

				if (RPM_valid_next) {
					RPM_valid_next = false;
					RPM_valid = true;
				} else if (!RPM_valid) {
					RPM_valid_next = true;
				}

				action_index_pulse.execute(); // Interrupt
			}
		};

		for (int t = 0; t < max_tracks; t++) {
			surfaces[0][t] = new Disk_Track(8100, action_start_of_track);
			surfaces[1][t] = new Disk_Track(8100, action_start_of_track);
		}

		reset();
	}

	public void connect(Input rw_head, IO data_port, Input SOE) {
		reset();
		this.rw_head = rw_head;
		this.data_port = data_port;
		this.SOE = SOE;
	}

	public double get_RPM() {
		// For example, a cycles_per_revolution of 200000 gives 200000/200000 * 30000 / 100 = 300,
		// which is then divided by clock.reportable_shift.
		return (RPM_valid
				? (Math.round(((200_000.00 / (cycles_per_revolution * 1.0)) * 30_000) / 100.0)
						/ clock.reportable_shift)
				: 0);
	}

	public void init_disk() {
		for (int t = 0; t < max_tracks; t++) {
			surfaces[0][t].clear();
			surfaces[1][t].clear();
		}
	}

	public void move_head_OUT() {
		if (track_number == 0)
			return;

		// The track 0 callback fires only on the step that lands on index 0, and the exit callback
		// fires only on the step from 0 to 1.
		if (--track_number == 0)
			action_track_0.execute();

		set_track();
	}

	public void move_head_IN() {
		if (track_number == max_tracks - 1)
			return;

		if (++track_number == 1)
			action_exit_track_0.execute();

		set_track();
	}

	public void set_track() {
		// The new track is given the old track's head offset and length so enter_track can scale
		// the bit position. This line must come before track is reassigned.
		surface[track_number].enter_track(track.GCR_head_offset, track.end_of_track);
		track = surface[track_number];
		track.adjust(stepper);
	}

	public void select_head(int head) {

		if (this.head != head) {

			// The head is compared before it is clamped, so an out-of-range head is mapped to
			// surface 0.
			if (head >= surfaces.length)
				head = 0;

			this.head = head;
			surface = surfaces[head];

			set_track();
		}
	}

	public void set_stepper_speed(int stepper) {
		if (this.stepper != stepper) {
			this.stepper = stepper;
			track.adjust(stepper);
		}
	}

	// Advances the disk under the head by one step interval
	public void rotateDisk() {

		// For example, with an interval of 8 and a stepper of 26, counts of 8, 16, 24 and 32 give
		// a bit and leave 6. A bit therefore passes about every 3.25 calls.
		stepper_count += stepper_interval;

		// A bit passes the head each time the count reaches the stepper speed
		if (stepper_count >= stepper) {

			stepper_count -= stepper;

			// (rw_head==1 Read mode active, 0=write)
			if (rw_head.trigger) {

				// In SYNC, wait for the first 0 bit
				if (SYNC) {
					// While in SYNC, 1 bits are dropped. The ending 0 enters shifter through the
					// shift without being counted, so it becomes bit 7 of the byte that is
					// completed seven bits later.
					if (track.read_next_bit() == 0) {
						shifter <<= 1;
						set_SYNC(false);
					}
				} else {
					shifter <<= 1;
					shifter |= track.read_next_bit(); // Shift in a byte bit
					if (++bit_counter == 7) {
						data_port.peripheralWrite(shifter & 0xFF);
					}

					// Ten consecutive 1 bits in the shifter enter SYNC, and set_SYNC then zeroes
					// bit_counter and clears BYTE READY.
					set_SYNC((shifter & 0b1111111111) == 0b1111111111);
				}
			}
			// Write mode
			else {
				// Bits go out most significant first. The next byte is fetched on the seventh
				// count, so it starts with the bit that wraps the counter from 8 to 0.
				track.write_bit((write_data & 0b10000000) == 0b10000000);
				write_data <<= 1;

				if (++bit_counter == 7) {
					write_data = data_port.read();
					changed = track.changed = true;
				}
			}

			set_BYTE_READY();
			// The counter cycles through 0-7, and a byte completes every eighth bit.
			// set_BYTE_READY above sees 7 only during the bit that completes a byte.
			bit_counter &= 7;
		}
	}

	public void set_rw_head(boolean set) {

		// A cleared read/write signal means write mode, so SYNC is dropped and the first byte to
		// write is latched at once.
		if (!set) { // If port is an output (ie tri-state is !set)
			set_SYNC(false);
			write_data = data_port.read(); // READ NEXT BYTE FOR WRITING
		}
	}

	public void set_BYTE_READY() {

		// The flag toggles only when it differs from its target, which is SOE set, bit_counter at
		// 7 and no SYNC. lock_BYTE blocks only the falling edge, so a locked flag stays set until
		// clear_BYTE_READY.
		if (BYTE_READY ^ (SOE.trigger && bit_counter == 7 && !SYNC)) {
			if (!lock_BYTE || !BYTE_READY) {

				BYTE_READY = !BYTE_READY;
				if (BYTE_READY) {
					BYTE_set.execute();
				} else {
					BYTE_reset.execute();
				}
			}
		}
	}

	public void clear_BYTE_READY() {
		if (BYTE_READY) {
			BYTE_READY = false;
			BYTE_reset.execute();
		}
	}

	public void set_SYNC(boolean SYNC) {
		if (this.SYNC ^ SYNC) {

			this.SYNC = SYNC;

			if (SYNC) {
				SYNC_set.execute();
				bit_counter = 0;
				clear_BYTE_READY();
			} else {
				SYNC_reset.execute();
			}
		}
	}

	public void WRITE_PROTECT(boolean write_protect) {
		if (this.write_protect ^ write_protect) {
			this.write_protect = write_protect;
			if (write_protect) {
				WP_set.execute();
			} else {
				WP_reset.execute();
			}
		}
	}

	private void reset() {
		action_index_pulse = WP_reset = WP_set = BYTE_reset = BYTE_set = SYNC_reset = SYNC_set = action_exit_track_0 = action_track_0 = new Support_Cycle();
		stepper_interval = 8;
		BYTE_READY = false;
		SYNC = lock_BYTE = false;

		surface = surfaces[0];

		// Index 34 is where CBM_DOS places directory track 18, since it uses (t - 1) << 1.
		track_number = 34;
		track = surface[track_number];
		track.adjust(stepper);
		track.GCR_head_offset = 0;
	}

}
