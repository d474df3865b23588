package model.commodore128;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.Memory;
import common.pin.Clock_signal;

import org.junit.jupiter.api.Test;

class Z80Test {

	private final Memory memory = new Memory(new Clock_signal(), true);
	private final Z80 z80 = new Z80(memory, null, null);

	Z80Test() {
		// The memory must know its CPU before reset.
		memory.cpu = z80;
		z80.reset();
	}

	/* puts the program at $0000 */
	private void load(int... program) {
		for (int i = 0; i < program.length; i++) memory.ram[i] = program[i];
	}

	/* runs to the next fetch cycle: one instruction or interrupt; returns its T-states */
	private int step() {
		int t = 0;
		do {
			// The loop runs the current fetch cycle before checking, so each step covers one whole
			// instruction.
			z80.clock_cycle.execute();
			t++;
		} while (!z80.clock_cycle.is_fetch_cycle());
		return t;
	}

	private int[] steps(int n) {
		int[] t = new int[n];
		for (int i = 0; i < n; i++) t[i] = step();
		return t;
	}

	/* a register as the monitor shows it */
	private int reg(String name) {
		// Labels and values are whitespace-separated in the same order; values are hex.
		String[] labels = z80.get_state_labels().trim().split("\\s+"), values = z80.get_state_values().trim().split("\\s+");
		for (int i = 0; i < labels.length; i++)
			if (labels[i].equals(name)) return Integer.parseInt(values[i], 16);
		throw new AssertionError(name);
	}

	private void assertAF(int af) {
		assertEquals(af, reg("AF"), "AF=" + Integer.toHexString(reg("AF")));
	}

	@Test
	void arithmetic_and_logic_set_sign_zero_half_carry_overflow_and_carry() {
		// LD A,$7F; ADD A,1; ADC A,$80; SBC A,1; CP $FE; INC A; AND $0F; LD A,$80; DEC A; LD HL,0;
		// LD DE,1; SBC HL,DE.
		load(0x3e, 0x7f, 0xc6, 0x01, 0xce, 0x80, 0xde, 0x01, 0xfe, 0xfe, 0x3c, 0xe6, 0x0f, 0x3e, 0x80, 0x3d,
				0x21, 0x00, 0x00, 0x11, 0x01, 0x00, 0xed, 0x52);
		steps(2);
		assertAF(0x8094); // ADD A,$01: $7F+1 overflows with half carry
		step();
		assertAF(0x0045); // ADC A,$80: carry out, zero, overflow
		step();
		assertAF(0xfebb); // SBC A,$01 with carry: borrow, half borrow
		step();
		assertAF(0xfe6a); // CP $FE: A kept, bits 5 and 3 from the operand
		step();
		assertAF(0xffa8); // INC A keeps the carry
		step();
		assertAF(0x0f1c); // AND $0F: half carry, even parity
		steps(2);
		assertAF(0x7f3e); // DEC A from $80: overflow, half borrow
		steps(3);
		assertEquals(0xffff, reg("HL")); // SBC HL,DE: 0-1
		assertAF(0x7fbb);
	}

	@Test
	void daa_corrects_bcd_after_addition_and_subtraction() {
		load(0x3e, 0x15, 0xc6, 0x27, 0x27, 0xd6, 0x09, 0x27, 0x3e, 0x99, 0xc6, 0x01, 0x27);
		steps(3);
		// LD A,$15; ADD A,$27 gives $3C; DAA makes $42.
		assertAF(0x4214);
		steps(2);
		// SUB $09 leaves $39; DAA after a subtraction makes $33.
		assertAF(0x3326);
		steps(3);
		assertAF(0x0055); // 99+1 = 100: carry
	}

	@Test
	void rotates_and_shifts_move_bits_through_the_carry() {
		memory.ram[0x8000] = 0x01;
		memory.ram[0x8001] = 0x34;
		load(0x3e, 0x81, 0xb7, 0x07, 0x1f, 0x06, 0x81, 0xcb, 0x28, 0xcb, 0x38, 0x21, 0x00, 0x80, 0xcb, 0x0e,
				0x23, 0x3e, 0x12, 0xed, 0x6f);
		// LD A,$81; OR A clears the carry; RLCA then turns $81 into $03, carry set.
		steps(3);
		assertAF(0x0385); // RLCA
		step();
		assertAF(0x8185); // RRA takes the carry into bit 7
		steps(2);
		assertEquals(0xc0, reg("BC") >> 8); // SRA B keeps the sign
		step();
		assertEquals(0x60, reg("BC") >> 8); // SRL B
		assertAF(0x8124);
		// LD HL,$8000.
		step();
		assertEquals(15, step()); // RRC (HL)
		// $01 rotated right wraps to $80.
		assertEquals(0x80, memory.ram[0x8000]);
		// INC HL, LD A,$12, RLD.
		steps(3);
		assertAF(0x1301); // RLD: A=$12, ($8001)=$34
		// ($8001) becomes $42 and A's low nibble takes the 3: $13.
		assertEquals(0x42, memory.ram[0x8001]);
	}

	@Test
	void bit_tests_and_set_and_reset_bits_in_registers_and_memory() {
		load(0x3e, 0x80, 0xcb, 0x7f, 0xcb, 0x47, 0x21, 0x00, 0x80, 0xcb, 0xc6, 0xcb, 0xbf, 0xcb, 0x46);
		steps(2);
		assertAF(0x8091); // BIT 7,A: set, sign
		step();
		assertAF(0x8055); // BIT 0,A: zero
		step();
		assertEquals(15, step()); // SET 0,(HL)
		assertEquals(0x01, memory.ram[0x8000]);
		// RES 7,A clears A, as the last AF shows.
		step();
		assertEquals(12, step()); // BIT 0,(HL)
		assertAF(0x0011);
	}

	@Test
	void ldir_copies_and_cpir_searches_one_byte_per_instruction() {
		memory.ram[0x8000] = 0x11;
		memory.ram[0x8001] = 0x22;
		memory.ram[0x8002] = 0x33;
		load(0x21, 0x00, 0x80, 0x11, 0x00, 0x90, 0x01, 0x03, 0x00, 0xed, 0xb0,
				0x21, 0x00, 0x80, 0x01, 0x03, 0x00, 0x3e, 0x22, 0xed, 0xb1);
		steps(3);
		// LDIR repeats: 21 T-states per byte while BC stays above 0, 16 for the last.
		assertArrayEquals(new int[] {21, 21, 16}, steps(3));
		assertArrayEquals(new int[] {0x11, 0x22, 0x33}, new int[] {memory.ram[0x9000], memory.ram[0x9001], memory.ram[0x9002]});
		assertEquals(0, reg("BC"));
		assertEquals(0x9003, reg("DE"));
		// P/V clears once BC reaches 0.
		assertEquals(0, reg("AF") & 0x04);
		// LD HL,$8000; LD BC,3; LD A,$22.
		steps(3);
		// CPIR stops at the second byte, leaving HL past it and BC at 1.
		assertArrayEquals(new int[] {21, 16}, steps(2));
		assertEquals(1, reg("BC"));
		assertEquals(0x8002, reg("HL"));
		assertEquals(0x46, reg("AF") & 0x46); // found: zero, subtract, BC not zero
		// PC is past the CPIR.
		assertEquals(0x0015, reg("PC"));
	}

	@Test
	void calls_restarts_and_returns_use_the_stack() {
		load(0x31, 0x00, 0xf0, 0x01, 0x34, 0x12, 0xcd, 0x20, 0x00, 0xc4, 0x30, 0x00, 0xff);
		memory.ram[0x20] = 0xc5; // PUSH BC
		memory.ram[0x21] = 0xd1; // POP DE
		memory.ram[0x22] = 0xc8; // RET Z
		memory.ram[0x38] = 0xc9; // RET
		steps(2);
		// CALL $0020 takes 17 and pushes $0009, low byte at the lower address.
		assertEquals(17, step());
		assertEquals(0x0020, reg("PC"));
		assertEquals(0xeffe, reg("SP"));
		assertArrayEquals(new int[] {0x09, 0x00}, new int[] {memory.ram[0xeffe], memory.ram[0xefff]});
		// PUSH BC, POP DE and RET Z taken: the zero flag is set after reset.
		assertArrayEquals(new int[] {11, 10, 11}, steps(3));
		assertEquals(0x1234, reg("DE"));
		assertEquals(0x0009, reg("PC"));
		assertEquals(10, step()); // CALL NZ not taken
		assertEquals(11, step()); // RST 38H
		assertEquals(0x0038, reg("PC"));
		// RET from $0038 goes to $000D, past the RST, and SP is back at $F000.
		assertEquals(10, step());
		assertEquals(0x000d, reg("PC"));
		assertEquals(0xf000, reg("SP"));
	}

	@Test
	void ix_and_iy_address_memory_with_a_signed_displacement() {
		// $1003 is $1005 - 2, reached through IY with displacement $FE.
		memory.ram[0x1003] = 0x5a;
		load(0xdd, 0x21, 0x00, 0x10, 0xdd, 0x36, 0x05, 0xaa, 0xfd, 0x21, 0x05, 0x10, 0xfd, 0x7e, 0xfe,
				0xfd, 0x34, 0x00, 0xdd, 0xcb, 0x05, 0x86, 0xdd, 0x66, 0x05);
		// LD IX,nn; LD (IX+5),n; LD IY,nn; LD A,(IY-2); INC (IY+0) making $AB; RES 0,(IX+5) back
		// to $AA; LD H,(IX+5).
		assertArrayEquals(new int[] {14, 19, 14, 19, 23, 23, 19}, steps(7));
		assertEquals(0x5a, reg("AF") >> 8); // LD A,(IY-2)
		assertEquals(0xaa, memory.ram[0x1005]); // LD (IX+5),$AA; INC (IY+0); RES 0,(IX+5)
		assertEquals(0xaa00, reg("HL")); // LD H,(IX+5) loads H itself
		assertEquals(0x1000, reg("IX"));
	}

	@Test
	void im_1_takes_a_maskable_interrupt_one_instruction_after_ei() {
		// LD SP,$F000; IM 1; EI; NOP; NOP.
		load(0x31, 0x00, 0xf0, 0xed, 0x56, 0xfb, 0x00, 0x00);
		steps(2);
		z80.IRQ.clearstate(1);
		step();
		assertEquals(0x0006, reg("PC")); // EI
		step();
		assertEquals(0x0007, reg("PC")); // the NOP after EI runs first
		assertTrue(z80.irqtriggered());
		// Taking the IM 1 interrupt costs 13 T-states and pushes $0007.
		assertEquals(13, step());
		assertEquals(0x0038, reg("PC"));
		assertArrayEquals(new int[] {0x07, 0x00}, new int[] {memory.ram[0xeffe], memory.ram[0xefff]});
		assertEquals(0, reg("IFF"));
	}

	@Test
	void im_2_jumps_through_the_table_at_i() {
		memory.ram[0x40ff] = 0x00;
		memory.ram[0x4100] = 0x50;
		// LD SP,$F000; LD A,$40; LD I,A; IM 2; EI; NOP.
		load(0x31, 0x00, 0xf0, 0x3e, 0x40, 0xed, 0x47, 0xed, 0x5e, 0xfb, 0x00);
		steps(5);
		z80.IRQ.clearstate(1);
		step();
		assertEquals(19, step());
		assertEquals(0x5000, reg("PC"));
	}

	@Test
	void nmi_restarts_at_0066_with_interrupts_off_and_retn_restores_them() {
		memory.ram[0x66] = 0xed;
		memory.ram[0x67] = 0x45; // RETN
		load(0x31, 0x00, 0xf0, 0xfb, 0x00, 0x00);
		steps(2);
		z80.NMI.clearstate(1);
		step();
		// NMI takes 11 T-states.
		assertEquals(11, step());
		assertEquals(0x0066, reg("PC"));
		assertEquals(0x01, reg("IFF")); // IFF1 off, IFF2 keeps it
		step();
		// RETN returns to $0005 and copies IFF2 back into IFF1.
		assertEquals(0x0005, reg("PC"));
		assertEquals(0x11, reg("IFF"));
	}

	@Test
	void halt_waits_in_four_t_state_steps_until_an_interrupt() {
		// LD SP,$F000; IM 1; EI; HALT; NOP.
		load(0x31, 0x00, 0xf0, 0xed, 0x56, 0xfb, 0x76, 0x00);
		steps(4);
		// HALT repeats 4 T-state steps with PC already past it.
		assertArrayEquals(new int[] {4, 4, 4}, steps(3));
		assertEquals(0x0007, reg("PC"));
		z80.IRQ.clearstate(1);
		step();
		assertEquals(13, step());
		assertEquals(0x0038, reg("PC"));
		assertEquals(0x07, memory.ram[0xeffe]); // returns after the HALT
	}

	@Test
	void instructions_take_their_t_states() {
		// DJNZ $FE loops on itself: with B at 2 it is taken once, then falls through.
		load(0x00, 0x06, 0x02, 0x10, 0xfe, 0xaf, 0x20, 0xfe, 0x28, 0x00, 0xe3, 0xdd, 0x09, 0xed, 0x4b, 0x00, 0x80);
		// NOP, LD B,n, DJNZ taken and not, XOR A, JR NZ not taken, JR Z taken, EX (SP),HL, ADD IX,BC, LD BC,(nn)
		assertArrayEquals(new int[] {4, 7, 13, 8, 4, 7, 12, 19, 15, 20}, steps(10));
	}

	@Test
	void in_and_out_go_through_the_io_bus_at_bc_and_a_write_that_hands_the_bus_over_ends_the_bus_accesses() {
		Z80 other = new Z80(memory, null, null);
		int[] port = new int[2];
		// I/O reads return the address's high byte XOR its low byte; a write to $DE00 hands the
		// bus to another Z80.
		memory.bank = memory.new Bank() {
			@Override
			public void setByte() {
				super.setByte();
				if (memory.cpu.AB == 0xde00) memory.cpu = other;
			}

			@Override
			public void iogetByte() {
				memory.data = memory.cpu.AB >> 8 ^ memory.cpu.AB & 0xff;
			}

			@Override
			public void iosetByte() {
				port[0] = memory.cpu.AB;
				port[1] = memory.data;
			}
		};
		// LD BC,$D505; IN A,(C); OUT (C),A; LD SP,$DE01; LD HL,$1234; PUSH HL.
		load(0x01, 0x05, 0xd5, 0xed, 0x78, 0xed, 0x79, 0x31, 0x01, 0xde, 0x21, 0x34, 0x12, 0xe5);
		// $D5 XOR $05 = $D0.
		steps(2);
		assertEquals(0xd0, reg("AF") >> 8); // IN A,(C)
		step();
		assertArrayEquals(new int[] {0xd505, 0xd0}, port); // OUT (C),A
		steps(3);
		// The high byte's write to $DE00 hands the bus over, so the low byte never reaches $DDFF.
		assertSame(other, memory.cpu);
		assertEquals(0x12, memory.ram[0xde00]); // PUSH HL: high byte first
		assertEquals(0x00, memory.ram[0xddff]);
	}

	@Test
	void the_monitor_disassembles_every_prefix_table() {
		load(0xdd, 0x7e, 0x05, 0xfd, 0xcb, 0xfe, 0xc6, 0xed, 0xb0, 0x20, 0xfe, 0xcb, 0x11, 0xc3, 0x34, 0x12);
		// Six instructions from $0000, each line giving address, bytes and mnemonic.
		String[] lines = z80.disassemble(0, 6).trim().split("\n");
		String[] expected = {"0000: dd 7e 05  LD A,(IX+$05)", "0003: fd cb fe c6  SET 0,(IY-$02)", "0007: ed b0     LDIR",
				"0009: 20 fe     JR NZ,$0009", "000b: cb 11     RL C", "000d: c3 34 12  JP $1234"};
		for (int i = 0; i < expected.length; i++) assertEquals(expected[i], lines[i].trim());
		assertTrue(z80.list(5).contains("RLC"));
		assertTrue(z80.list(3).contains("OTDR"));
	}
}
