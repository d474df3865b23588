/*
 * Builds the Atari 2600 memory map around a 6507 CPU, the TIA and a MOS6532 (riot), whose RAM
 * serves as system RAM. The bank decodes each CPU address into cartridge, TIA, RAM or riot
 * accesses. Each master clock tick runs one TIA clock, then a number of CPU clocks set by the
 * multiplier, then TIA audio and one riot cycle. A power cycle hook moves the keyboard joystick
 * between the two TIA input ports when the input asks for a swap.
 */
package model.atari2600;

import common.Memory;
import common.Support_Cycle;
import common.pin.Clock_signal;

import input.Inputdevice;
import input.Joystick;

import model.atari2600.cartridge.Atari2600_Cartridge;
import model.atari2600.cartridge.Cartridge;
import model.atari2600.tia.TIA;

import zalrito.MOS6532;
import zalrito.cpu.MOS6507;

public class Atari2600memory extends Memory {
	public final Atari2600_Cartridge atari2600_cartridge;
	private final int[] ram;
	public final TIA tia;
	private MOS6532 riot;
	private final AtariInput atari_input;
	private Inputdevice joystick0, joystick1;
	private final Inputdevice no_joystick = new Joystick();
	public Cartridge cartridge;

	public Atari2600memory(Clock_signal clock_signal) {
		super(clock_signal, true);
		support_cycle = new Support_Cycle() {
			@Override
			public void execute() {
				riot.cycle();
			}
		};
		riot = new MOS6532(clock_signal);
		keyboard = atari_input = new AtariInput();
		keyboard.alt_key = new Support_Cycle() {
			@Override
			public void execute() {
				alt_key();
			}
		};
		MOS6507 maincpu = new MOS6507(clock_signal, this);
		tia = new TIA(maincpu, "atari2600");
		// Joystick 0 and TIA input 4 share one device, so the fire button seen by the TIA and the
		// direction bits read through the riot come from the same object.
		joystick0 = tia.inpt[4].device = keyboard.joystick;
		joystick1 = tia.inpt[5].device = no_joystick;
		cpu = maincpu;
		atari2600_cartridge = new Atari2600_Cartridge(this);
		cartridge = atari2600_cartridge.cartridge;
		bank = new Atari_Memory_Bank();
		ram = riot.ram;
		Support_Cycle power_cycle = new Support_Cycle() {
			@Override
			public void execute() {
				// Check if the joysticks need swapping.
				if (atari_input.swap) {
					System.out.println("SWAP");
					atari_input.swap = false;
					// A mouse value of 1 puts the keyboard joystick on port 0 and the empty
					// Joystick on port 1. Any other value reverses this. The swap flag is cleared
					// first, so each request swaps only once.
					if (atari_input.mouse == 1) {
						joystick0 = tia.inpt[4].device = keyboard.joystick;
						joystick1 = tia.inpt[5].device = no_joystick;
					} else {
						joystick1 = tia.inpt[5].device = keyboard.joystick;
						joystick0 = tia.inpt[4].device = no_joystick;
					}
				}
			}
		};
		clock_signal.set_power_cycles(power_cycle);
		clock_signal.master_clock.cycle = new Support_Cycle() {
			@Override
			public void execute() {
				tia.clock_cycle.cycle();
				// The cases fall through, so a multiplier of 3 runs three CPU clocks per TIA
				// clock. Values outside 1 to 4 run none.
				switch (clock_signal.multiplier) {
				case 4:
					cpu.clock_cycle.execute();
				case 3:
					cpu.clock_cycle.execute();
				case 2:
					cpu.clock_cycle.execute();
				case 1:
					cpu.clock_cycle.execute();
				}
				tia.audio.clock_cycle();
				support_cycle.execute();
			}
		};
	}

	private class Atari_Memory_Bank extends Memory.Bank {
		@Override
		public void getByte() {
			// A set A12 selects the cartridge, for example 0xF000. Addresses with A12 clear go to
			// the I/O decoder.
			if ((cpu.AB & 0x1000) == 0x1000)
				data = cartridge.getByte(cpu.AB);
			else
				io();
		}

		@Override
		public void setByte() {
			// The mask 0x1280 tests A12, A9 and A7. For RAM, the low seven bits index the 128
			// bytes, so 0x00FF writes ram[0x7F].
			if ((cpu.AB & 0x1280) == 0x0080)
				ram[cpu.AB & 0x7f] = data;
			else if ((cpu.AB & 0x1280) == 0x0280) {
				riot.setByte(cpu.AB, data);
			} else if ((cpu.AB & 0x1080) == 0x0000) {
				// With A12 and A7 both clear, the write goes to the TIA, but only while a
				// cartridge is inserted.
				if (atari2600_cartridge.inserted)
					tia.setByte(cpu.AB, data);
			} else
				cartridge.setByte(cpu.AB, data);
		}

		void io() {
			if ((cpu.AB & 0x1080) == 0) {
				data = tia.getByte(cpu.AB);
			} else if ((cpu.AB & 0x1280) == 0x0080)
				data = ram[cpu.AB & 0x7f];
			else if ((cpu.AB & 0x1280) == 0x0280) {
				// At riot offset 0, joystick 0 fills the high nibble and joystick 1 the low
				// nibble. For example, 0x0E and 0x0F give 0xEF. Offset 2 returns SWCHB, and the
				// other offsets go to the riot.
				if ((cpu.AB & 7) == 0) {
					data = (joystick1.getValue() & 0x0f) | ((joystick0.getValue() & 0x0f) << 4);
				} else if ((cpu.AB & 7) == 2)
					data = atari_input.SWCHB;
				else
					data = riot.getByte(cpu.AB);
			}
		}
	}

	void alt_key() {
	}

	@Override
	public void hard_reset() {
		cpu.reset();
	}
}
