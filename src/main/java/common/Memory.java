/*
 * Memory is the base memory map of the emulated machine: 64K ram and gfxram arrays plus
 * per-address breakpoint and label tables. A Bank reads and writes ram through cpu.AB and the
 * shared data field. It also wraps hard and soft reset as queueable Support_Cycles and builds a
 * debug trace line from the CPU disassembly and the video position. The cpu, video_chip and
 * slow_clock fields have to be set before Bank access, debug or get_machine_cycles are used.
 */
package common;

import common.pin.Clock_signal;
import common.pin.Master_Clock;

import device.Device;

import input.Keyboard;

public class Memory extends Integrated_Circuit {

	public Master_Clock slow_clock;

	public String output;

	public final boolean[] breakpoint;
	public final boolean[] label_available;
	public final String[] label;

	public boolean debugcart=false;
	
	public Keyboard keyboard;

	public int testbench;

	/**
	 * Within Memory this field is the one debug refers to, not the inherited flag that
	 * schedule_cycle checks.
	 */
	private boolean debug;
	
    public int data;

	public Memory_Bank bank;

	public int[] ram;
	protected int[] gfxram;

	public Video_chip video_chip;

	public Microprocessor cpu;

	public Device devices;
	
	public Support_Cycle monitor;

	public final Clock_signal clock_signal;
	
	public Support_Cycle power_cycle = new Support_Cycle();
	
	public final Master_Clock master_clock;

	public Memory(Clock_signal clock_signal, boolean master) {
		this.clock_signal = clock_signal;
		master_clock = master ? clock_signal.master_clock : clock_signal.slave_clock;
		bank = new Bank();
		ram = new int[1<<16];
		gfxram = new int[1<<16];
		support_cycle=new Support_Cycle();
		// Sized like ram so every 16-bit address indexes these tables.
		breakpoint=new boolean[ram.length];
		label_available=new boolean[ram.length];
		label=new String[ram.length];
	}

	public int command(String[] arg) {
		return 0;
	}

	public class Bank extends Memory_Bank{

		@Override
		public int getByte(int address) {
			// Goes through the no-argument getByte so subclass overrides apply. It borrows cpu.AB
			// and data and then restores both, leaving the CPU's bus state untouched.
			int saved_address=cpu.AB;
			int saved_data=data;
			cpu.AB=address;
			getByte();
			int result=data;
			cpu.AB=saved_address;
			data=saved_data;
			return result;
		}

		@Override
		public void getByte() {
			data=ram[cpu.AB];
		}
		
		@Override
		public void setByte() {
			// Delegates to updateRAM so a subclass can change how writes land.
			updateRAM();
		}

		@Override
		public void setByte(int address,int d) {
			int saved_address=cpu.AB;
			int saved_data=data;
			cpu.AB=address;
			data=d;
			setByte();
			cpu.AB=saved_address;
			data=saved_data;
		}
		
		@Override
		public void getGFXByte() {}

		@Override
		public void reset() {}
		
		@Override
		public void changeMemConfig() {}
		
	}
	
	protected void updateRAM() {
		ram[cpu.AB]=data;
	}
	
	public void updateRAM(int address,int data) {
		ram[address]=data;
	}

	//Hardreset
	public void hard_reset() {
		cpu.reset();
	}

	//Softreset 
	protected void soft_reset() {}

	public void loadfile(int[] file, boolean at_file_address, int drive, boolean autorun) {}

	public void switch_video() {}
	
	/**
	 * Wrapped as a Support_Cycle so a reset can be queued and run on a clock step.
	 */
	public final Support_Cycle reset=new Support_Cycle() {
		public void execute() {
			Memory.this.hard_reset();
		}
	};
	
	public final Support_Cycle soft_reset=new Support_Cycle() {
		public void execute() {
			Memory.this.soft_reset();
		}
	};

	public boolean valid_cycle(){
		return true;
	}

	public int idle_address() { return 0; }

	public String debug() {
		String output = "";
		// A line is produced only when debug_level is positive and either this is a valid fetch
		// cycle or debug_level is above 1.
		if(cpu.debug_level > 0 && (cpu.clock_cycle.is_fetch_cycle() && valid_cycle() || cpu.debug_level > 1)) {
			output = cpu.disassemble();
			if(valid_cycle())
				output += " " + padded(video_chip.raster, 3) + "," + padded(video_chip.getcycle(), 2) + " " + support_cycle.output();
		}
		return output;
	}

	private String padded(int number, int size) {
		String t = number + "";
		while(t.length() < size)
			t = " " + t;
		return t;
	}

	public Memory get_pla(int number) {
		 return this;
	}

	public void set_break_point_handler(Support_Cycle break_point_handler) {
		cpu.e_breakpoint = break_point_handler;
	}
	
	public int clock_modifier(){
		return 0;
	}
	
	public byte[] get_ram(int start, int length) {
		// The range is clipped at the end of ram, giving an empty array for a zero or negative
		// span. Start 0xfff0 with length 0x40 gives 16 bytes, each cut to its low 8 bits.
		int end = Math.min(ram.length, start + length);
		if(end - start <= 0)
			return new byte[0];
		byte[] r = new byte[end - start];
		for(int i = start; i < end; i ++)
			r[i - start] = (byte)ram[i];
		return r;
	}
	
	public Support_Cycle get_machine_cycles(boolean fast) {
		// The fast flag is not consulted here.
		return slow_clock.cycle;
	}
}
