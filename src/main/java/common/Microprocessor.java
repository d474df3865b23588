/*
 * Microprocessor is the base CPU. It keeps a 256-entry table of opcode states, the PC and AB
 * registers, and two Data_Bus objects chosen by RDY, which CPU_state.start and stop swap into
 * data_bus. An updateIRQ wrapper state runs the current cycle and then updateirqs. It also has
 * debugger services (disassembly, memory dump, a small assembler writing into memory.ram, and
 * idle-address breakpoints). Debugger reads go through readByte, which advances debug_PC and
 * appends hex text to debug_data.
 */
package common;

import common.pin.Clock_signal;
import common.pin.Interrupt;

import java.util.HashMap;
import java.util.Map;

import tools.Constant_value;

public class Microprocessor extends Integrated_Circuit {

	protected Clock_cycle halt;

	protected FetchInstruction fetch;
	
	protected final OPCODE[] opcodes = new OPCODE[256];

	protected final Clock_cycle pause;

	protected final Data_Bus RDY_true, RDY_false;
	
	public Data_Bus data_bus;
	
	public int idle_address=0xffff;
	
	public int debug_level = 2;
	
	public boolean cpu_halt;
	
	public boolean debugger_overflow;
	
	public String[] arg = new String[0];
	
	public int[] args;
	
	public int validargs = 0;
	
	public final Map<String, Integer> validopcodes = new HashMap<String, Integer>();
	
	public final Constant_value constant = new Constant_value();
	
	public Clock_signal clock_signal;
	
	public final Memory memory;
	
	public int readmode;

	public int debug_PC;
	
	protected String debug_data;
	
	public int AB;
	
	public int PC;
			
	public int custom_breakpoint=-1;
	
	private Support_Cycle custom_breakpoint_cycle;
	
	protected final Support_Cycle update_IRQ;
	
	protected Microprocessor(Memory memory) {
		this.memory=memory;
		// The bus starts with RDY asserted.
		data_bus = RDY_true = getRDY_true();
		RDY_false = getRDY_false();
		pause=new CPU_state();
		// Switching in the wrapper makes the next clock step run the interrupted state and then
		// updateirqs.
		update_IRQ=new Support_Cycle(){
			public void execute() {
				clock_cycle.switchstate(update_IRQ_cycle);
			}
		};
	}

	protected Data_Bus getRDY_true() {
		return new Data_Bus(true);
	}

	protected Data_Bus getRDY_false() {
		return new Data_Bus(false);
	}

	/**
	 * When readmode is nonzero, nothing is read and 0 comes back, as show_opcodes uses. Otherwise
	 * the address wraps: reading 0xffff leaves debug_PC at 0 and sets debugger_overflow.
	 */
	protected int readByte(){
		if(readmode==0){
			int a=memory.bank.getByte(debug_PC++);
			if(debug_PC>0xffff){
				debug_PC&=0xffff;
				debugger_overflow = true;
			}
			debug_data+=hex(2, a)+" ";
			return a;
		}
		debug_PC=0;
		return 0;
	}
	
	protected int readWord(){
		// Java evaluates the left operand first, so the low byte comes from the lower address.
		return (readByte()|(readByte()<<8));
	}

	public void find(String f) {}

	public void enable() {}
	
	protected final updateIRQ update_IRQ_cycle=new updateIRQ();
	
	public class Non_Maskable_Interrupt extends Interrupt {

		public Non_Maskable_Interrupt(Support_Cycle update_IRQ) {
			super(update_IRQ);
			allowtrigger=true;
		}
		
		/**
		 * trigger is raised only when a set arrives while flags is zero, so a line that is already
		 * active does not retrigger. The pending masks are then applied and reset to set=0 and
		 * clear=-1, which keeps every bit.
		 */
		public void apply_pending_states(){
			if(set!=0)
				trigger|=flags==0;
			flags&=clear;
			flags|=set;
			set=0;
			clear=-1;
		}
		
		public void trigger(){
			trigger|=flags==0;
		}
	}

	private class updateIRQ extends Clock_cycle {
		
		private updateIRQ(){super();}
		
		/**
		 * The wrapper removes itself before running the saved state, so it fires once per
		 * scheduling.
		 */
		public void execute() {
			clock_cycle=savedstate;
			clock_cycle.execute();
			updateirqs();
		}
		
		/**
		 * The saved state is made current so its start() may replace clock_cycle. Whatever results
		 * becomes the new saved state, and the wrapper stays on top.
		 */
		public void start(){
			clock_cycle=savedstate;
			savedstate.start();
			savedstate=clock_cycle;
			clock_cycle=this;
		}
		
		public void stop(){
			clock_cycle=savedstate;
			savedstate.stop();
			savedstate=clock_cycle;
			clock_cycle=this;
		}

		/**
		 * Left empty so a second IRQ update while already wrapped cannot make the wrapper its own
		 * saved state, which would make execute recurse.
		 */
		public void switchstate(Clock_cycle s) { }

		public boolean is_fetch_cycle() {
			return savedstate.is_fetch_cycle();
		}
	}
	
	protected void updateirqs() {}

	public void reset() {}

	public String disassemble() {
		return "";
	}

	/**
	 * The address is formatted before reading. Any bytes the opcode's disassemble reads through
	 * readByte also land in debug_data, which is padded to 9 characters as the hex column.
	 */
	public String get_disassemble() {
		debug_data="";
		String d=hex(4, debug_PC)+": ";
		String temp=opcodes[readByte()].disassemble();
		while(debug_data.length()<9)
			debug_data+=" ";
		d+=debug_data+" "+temp;
		return d;
	}

	/**
	 * Each line continues where the previous one stopped, so debug_PC ends just past the last
	 * instruction shown.
	 */
	public String disassemble(int PC, int count) {
		debug_PC = PC;
		String d="";
		for(int l=0;l<count;l++)
			d+="\n"+get_disassemble();
		return d;
	}

	/**
	 * Resumes execution at debug_PC, the address after the last disassembled or dumped byte.
	 */
	public void jump() {
		PC=debug_PC;
		cpu_halt=false;
		fetch();
	}

	public boolean irqtriggered() { return false; }
	
	/**
	 * Dumps 256 bytes as 16 rows of 16, each row prefixed with its address.
	 */
	public String memout(int PC){
		debug_data="";
		debug_PC = PC;
		for(int l=0;l<16;l++){
			debug_data+="\n"+hex(4, debug_PC)+":";
			for(int r=0;r<16;r++)
				readByte();
		}
		return debug_data;
	}

	public String assemble() {
		// The target address is taken before find, because after find args[0] is treated as the
		// opcode and args[1..2] as the operand.
		int pc=args[1];
		String f="";
		for(int l=2;l<args.length;l++)
			f+=arg[l];
		find(f);
		if(validargs>0){
			// For these opcodes the 16-bit operand becomes a one-byte offset from pc+2. At pc
			// 0x1000 a target of 0x1010 gives 0x0e, and the encoding loses a byte.
			if ((args[0]&0x1f)==0x10){
				validargs--;
				args[1]=((args[2]<<8|args[1])-(pc+2))&0xff;
			}
			for(int l=0;l<validargs;l++)
				memory.ram[(pc+l)&0xffff]=args[l]; 

			// Returns the prompt for the next free address so input can continue there.
			return "a "+hex(4,(pc+validargs)&0xffff )+" ";
		}
		return "";
	}

	public String list() {
		String t="";
		for(int l=0;l<256;l++)
			t+="\n"+hex(2,l)+":"+opcodes[l].disassemble();
		return t;
	}

	private boolean oneshot_idle=true;
	
	/**
	 * A match on the custom address runs its handler, first clearing the address and its memory
	 * flag when one-shot. Any other breakpoint stops the clock and runs e_breakpoint.
	 */
	protected void breakpoint() {
		if(AB==custom_breakpoint){
			if(oneshot_idle){
				custom_breakpoint=-1;
				memory.breakpoint[AB]=false;
			}
			custom_breakpoint_cycle.execute();
		}else{
			clock_signal.running=false;
			memory.clock_signal.stop_and_execute(e_breakpoint, false);
		}
	}

	public String list(int type) {
		return list();
	}

	public Support_Cycle e_breakpoint = new Support_Cycle();
	
	/**
	 * Marks idle_address as a breakpoint. In one-shot mode the machine is also hard-reset, and the
	 * handler runs when AB next reaches that address.
	 */
	public void execute_at_idle(Support_Cycle e,boolean oneshot){
		custom_breakpoint=idle_address;
		memory.breakpoint[idle_address]=true;
		custom_breakpoint_cycle=e;
		oneshot_idle=oneshot;
		if(oneshot)
			memory.hard_reset();
	}
	
	public void execute_at_idle(Support_Cycle e){
		execute_at_idle(e, true);
	}

	public class Data_Bus {
		
		public final boolean RDY;
		
		public Data_Bus(boolean RDY){
			this.RDY=RDY;
		}

		public void read(){}
		public void write(){}
		public void io_read(){ }
		public void io_write(){ }
	}
	
	protected class FetchInstruction extends CPU_state {

		public FetchInstruction() {
			super(true);
		}

		public void execute() {}

		public boolean is_interrupt() {
			return false;
		}
	}
	
	protected void fetch() {}
	
	protected Clock_cycle restart() {
		return new Clock_cycle();
	}
	
	public class CPU_stopped extends Clock_cycle {
		public CPU_stopped(){super();}
		
		/**
		 * Resumes with the restart state of halt and asserts RDY again.
		 */
		public void start(){
			data_bus=RDY_true;
			clock_cycle=halt.restart;
		}
	}
	
	protected class CPU_state extends Clock_cycle {		

		public CPU_state(){
			super();
			restart=restart();
		}
		
		public CPU_state(boolean fetchcycle){
			super(fetchcycle);
			restart=restart();
		}
		
		/**
		 * By default a state hands control to pause after one step.
		 */
		public void execute() { clock_cycle=pause; }

		public void stop() { data_bus=RDY_false; }
		
		public void start() { data_bus=RDY_true; }
	}

	public String get_name() {
		return "Not Available";
	}
    
	/**
	 * readmode is set to 1 so operand_text cannot read memory while the grid is built. For
	 * cell_size 5 the divider is 99 dashes and a newline.
	 */
	protected String show_opcodes(OPCODE[] opcodes, int cell_size) {
		readmode=1;
		int divider_size = (cell_size + 1) * 16 + 4;
		StringBuilder divider = new StringBuilder(divider_size);
		for(int i = 0; i < divider_size - 1; i ++)
			divider.append('-');
		divider.append('\n');
		StringBuilder output = new StringBuilder(divider_size * 50 + 1);
		output.append("\n  |");
		for(int i = 0; i < 16; i ++)
			output.append(pad(cell_size, pad(cell_size >> 1, "") + hex(1, i)).toUpperCase()).append('|');
		for(int o=0 ;o < opcodes.length; o ++) {
			// A row is emitted once all 16 opcodes of its high nibble are known, which is when the
			// low nibble reaches F.
			if((o & 0xF) == 0xF) {
				output.append("\n").append(divider).append(hex(1, o >> 4 & 0xF).toUpperCase()).append(" |");
				for(int i = o & 0xF0; i <= o; i++)
					output.append(centred(cell_size, opcodes[i].instruction.mnemonic)).append('|');
				output.append("\n  |");
				for(int i = o & 0xF0; i <= o; i++)
					output.append(centred(cell_size, opcodes[i].operand_text())).append('|');
			}
		}
		output.append("\n").append(divider);
		readmode = 0;
		return output.toString();
	}
		
	protected class Instruction extends CPU_state{
		public final String mnemonic;
		
		public Instruction(String mnemonic){
			super();
			this.mnemonic=mnemonic;
		}
	}

	protected class OPCODE extends CPU_state {

		public final int value;
		public final Instruction instruction;
		
		public OPCODE(int value, Instruction instruction) {
			super();
			this.value = value;
			this.instruction = instruction;
		}
		
		public int get_number_of_cycles(){
			return 0;
		}

		/**
		 * An opcode with no behaviour of its own goes straight to the next fetch.
		 */
		public void execute() { fetch(); }

		public String operand_text() { return ""; }

		public String disassemble(){
			return this.instruction.mnemonic+" "+operand_text();
		}
	}
}
