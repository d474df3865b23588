/*
 * Integrated_Circuit is the base for emulated chips. It holds the current Clock_cycle state, which
 * states replace through switchstate, keeping the previous one in savedstate. It also holds a
 * support_cycle chain that schedule_cycle can put a one-off update in front of, and has text
 * helpers for debug output. Its snapshot serializer is driven by the argument-free snapshot()
 * hook: save runs it once to count bytes and again to write them, and restore runs it once to read
 * them back. The hook must therefore visit the same values in the same order on every pass.
 */
package common;

public class Integrated_Circuit {
	
	public boolean debug;
	
	public final boolean include_in_snapshot=true;
	
	public Register[] registers;
	
	protected Register register;
	
	public Clock_cycle clock_cycle;
	
	protected static final int DWORD=4;
	protected static final int WORD=2;
	protected static final int BYTE=1;

	private static final int INIT=0;
	private static final int READ=1;
	private static final int WRITE=2;
	private int snapshot_mode;
	
	Clock_cycle savedstate;
	
	public Support_Cycle support_cycle;
	
	private int snapshot_size;
	
	private int snapshot_pointer;
	
	public int[] snapshot;
	
	public class Clock_cycle extends Support_Cycle {
		
		public Clock_cycle restart;
		public final boolean fetchcycle;
		
		public Clock_cycle(){
			fetchcycle=false;
		}
		
		public Clock_cycle(boolean fetchcycle){
			this.fetchcycle=fetchcycle;
		}
		
		public void cycle(){}
		
		public void start(){}
		
		public void stop(){}

		/**
		 * Only one level is remembered: a second switch overwrites savedstate with whatever state
		 * is current.
		 */
		public void switchstate(Clock_cycle s) {
			savedstate=clock_cycle;
			clock_cycle=s;
		}

		public boolean is_fetch_cycle() {
			return fetchcycle;
		}
	}
	
	protected class Register {
		
		public boolean update_pending;
		public final String name;
		
		public int value;
		
		public Register(String name){
			this.name=name;
		}
		
		public void setByte(int data){
			value=data;
		}
		
		public int getByte(){
			return value;
		}
		
		public void update(){}
		
		public void end_of_cycle(){}
		
		/**
		 * Raising the outer debug flag makes schedule_cycle ignore requests made during this
		 * write. The loop relies on update() eventually clearing update_pending.
		 */
		public void write(int data){
			debug=true;
			setByte(data);
			while(update_pending)
				update();
			end_of_cycle();
			debug=false;
		}
	}
	
	public class Support_Cycle_update extends Support_Cycle {
		
		public boolean update_pending;
		public Support_Cycle saved_support_cycle;
		public final Support_Cycle registered_support_cycle;
		
		public Support_Cycle_update(Support_Cycle registered_support_cycle){
			this.registered_support_cycle=registered_support_cycle;
		}
		
		/**
		 * The chain saved by schedule_cycle is put back first, so the normal cycle runs once
		 * followed by the registered one. Clearing the flag lets the update be scheduled again.
		 */
		public void execute() {
			support_cycle=saved_support_cycle;
			support_cycle.execute();
			registered_support_cycle.execute();
			update_pending=false;
		}
	}
	
	/**
	 * Zeros are only added, never cut: hex(2,0x1ff) gives "1ff", and a negative value gives eight
	 * digits.
	 */
	public String hex(int size,int value){
		String hex=Integer.toHexString(value);
		while(hex.length()<size)
			hex="0"+hex;
		return hex;
	}
	
	protected String bool(int size,int value,int space){
		return bool(size, value, space, "1", "0");
	}
				
	/**
	 * Bits are taken from the low end and prepended, with a dash placed after every space bits.
	 * For size 4, value 10, space 2 the result is "10-10".
	 */
	protected String bool(int size,int value,int space,String on,String off){
		String bool="";
		for(int l=0;l<size;l++){
			bool=((value&1)==1?on:off)+(space>0&&l%space==0&&l!=0?"-":"")+bool;
			value=value>>1;
		}
		return bool;
	}

	protected String pad(int size,int value) {
		String pad=""+value;
		while(pad.length()<size)
			pad=" "+pad;
		return pad;
	}
				
	protected String pad(int size,String value){
		int padding=size-value.length();
		if(padding<=0)
			return value;
		StringBuilder pad = new StringBuilder(size);
		pad.append(value);
		for(int i=0;i<padding;i++)
			pad.append(' ');
		return pad.toString();
	}

	protected String centred(int size,String s){
		if(size<=s.length())
			return s;
		// The shift binds after the subtraction, so half the spare room goes on the left. For size
		// 7 and "ab" this is two spaces on the left, then padding on the right to "  ab   ".
		return pad(size,pad(size - s.length() >> 1, "") + s);
	}
	
	public void schedule_cycle(Support_Cycle_update cycle){
		// Prepends the update to the chain. It is skipped while debug is set or while it is
		// already pending, so one update is never stacked twice.
		if(!debug&&!cycle.update_pending){
			cycle.saved_support_cycle=support_cycle;
			support_cycle=cycle;
			cycle.update_pending=true;
		}
	}
		
	public String get_name() {
		return "unknown";
	}
	public Support_Cycle_update register_support_cycle(Support_Cycle support_cycle){
		return new Support_Cycle_update(support_cycle);
	}
	
	public void snapshot(){}
	
	/**
	 * Returns v unchanged in INIT and WRITE and the stored value in READ, so callers can write
	 * x=snapshot(4,x) for all three passes.
	 */
	protected int snapshot(int size,int v){
		switch (snapshot_mode) {
		case INIT:
			snapshot_size+=size;
			break;
		case READ:
			v=read_Snapshot(size);
			break;
		case WRITE:
			write_Snapshot(size,v);
			break;

		default:
			break;
		}
		return v;
	}
	
	protected void snapshot(int[] v){
		for(int b=0;b<v.length;b++)
			v[b]=snapshot(BYTE, v[b]);
	}
	
	protected void snapshot(byte[] v){
		for(int b=0;b<v.length;b++)
			v[b]=(byte)snapshot(BYTE, v[b]);
	}
	
	private void write_Snapshot(int size,int v){
		for(int l=0;l<size;l++){
			// Bytes go low first. The byte cast may store a negative int, which read_Snapshot
			// undoes with &0xff.
			snapshot[snapshot_pointer++]=(byte)(v&0xff);
			v=v>>8;
		}
	}
	
	private int read_Snapshot(int size){
		int shift=0,v=0;
		// Reading stops at the end of the array, leaving any remaining high bytes zero.
		for(int l=0;l<size&&snapshot_pointer<snapshot.length;l++){
			v|=(snapshot[snapshot_pointer++]&0xff)<<shift;
			shift+=8;
		}
		return v;
	}
	
	/**
	 * Needs a snapshot array written by save with the same field layout.
	 */
	void restore(){
		snapshot_mode=READ;
		snapshot_pointer=0;
		snapshot();
	}
	
	/**
	 * A counting pass comes first so the array is allocated at exactly the size the writing pass
	 * fills.
	 */
	void save(){
		snapshot_size=0;
		snapshot_mode=INIT;
		snapshot();
		snapshot=new int[snapshot_size];
		snapshot_mode=WRITE;
		snapshot_pointer=0;
		snapshot();
	}

	public String get_state_labels(){
		return "Not available";
	}

	public String get_state_values(){
		return "Not available";
	}
}
