/*
 * Hands a PRG buffer to memory from inside a clock-signal task; when the inherited auto_load flag
 * is set, the load instead waits for CPU idle and passes true as its last argument.
 */
package device.drive.disk;

import common.Memory;
import common.Support_Cycle;

public class PRG extends File_format {

	private final Memory memory;

	public PRG(Memory memory) {
		super("prg");
		this.memory = memory;
	}

	public void read(int[] buffer) {
		this.buffer = buffer;
		memory.clock_signal.execute_now(load_file);
	}

	private final Support_Cycle load_file = new Support_Cycle() {
		@Override
		public void execute() {
			if (auto_load) {
				memory.cpu.execute_at_idle(auto_load_cycle());
			} else {
				memory.loadfile(buffer, true, 0, false);
			}
		}
	};

	@Override
    public Support_Cycle auto_load_cycle() {
		return new Support_Cycle() {
	
			@Override
			public void execute() {
				memory.loadfile(buffer, true, 0, true);
			}
		};
	}
}
