package tools;

import common.Memory;

/*------------------------------------------------------------------------------*/
/* the BASIC program in memory, as BASIC's own routines see it */
/*------------------------------------------------------------------------------*/
public class Commodore_BASIC {
	private final Memory memory;

	public Commodore_BASIC(Memory memory) {
		this.memory = memory;
	}

	/*------------------------------------------------------------------------------*/
	/* relink the program lines from start: each link points past its line's 0 */
	/*------------------------------------------------------------------------------*/
	public void fix_basic(int start) {
		int[] ram = memory.ram;
		int line = start;
		while (line < 0xfffc && ram[line + 1] != 0) {
			int end = line + 4;
			while (end < 0xffff && ram[end] != 0) end++;
			int next = end + 1;
			if (next > 0xffff) break;
			memory.updateRAM(line, next & 0xff);
			memory.updateRAM(line + 1, next >> 8);
			line = next;
		}
	}
}
