/*
 * Emulates a Z80 one T-state per clock_cycle call. fetchinstruction, or trigger_interrupt when an
 * interrupt is due, runs a whole instruction at once and adds its T-state cost to T; end() then
 * hands clock_cycle to count_down, which uses up the remaining T-states and at zero chooses the
 * next fetch. Decoding goes through seven 256-entry tables of Z80_OPCODE, built from mnemonic text
 * that serves both disassembly and execution through run(). Prefix bytes set the shared xy
 * selector so that hl(), get8() and ea() address IX or IY, and disp carries the operand address of
 * a DDCB/FDCB instruction into run_cb(). Memory and I/O go through memory.bank; a write that
 * changes memory.cpu sets bus_off, which drops the rest of that instruction's accesses until
 * begin() clears it.
 */
package model.commodore128;

import common.Memory;
import common.Microprocessor;
import common.Support_Cycle;
import common.pin.Interrupt;

/*----------------------------------------------------------------------------*/
/* Zilog Z80: the C128's second CPU and the C64's CP/M cartridge.            */
/* One clock_cycle.execute() is one T-state: an instruction runs whole in    */
/* its first T-state (the fetch cycle, PC at the opcode) and counts down the */
/* rest; interrupts are sampled on its last T-state.                         */
/*----------------------------------------------------------------------------*/
public class Z80 extends Microprocessor {
    /**
     * Bit masks of the flag register F; the unnamed bits 0x28 (bits 5 and 3) are copied from
     * results by most flag updates.
     */
    private static final int C = 0x01, N = 0x02, PV = 0x04, H = 0x10, Z = 0x40, S = 0x80;
    /**
     * Indexes into reg and alt. pair(i) joins reg[i] as the high byte with reg[i + 1] as the low
     * byte, so B_, D_ and H_ give BC, DE and HL, and F_ and A_ sit next to each other so that
     * swap(F_, A_) exchanges AF with its alternate.
     */
    private static final int B_ = 0, C_ = 1, D_ = 2, E_ = 3, H_ = 4, L_ = 5, F_ = 6, A_ = 7;
    /**
     * The flag tested by condition code y, indexed by y >> 1: NZ/Z use Z, NC/C use C, PO/PE use PV
     * and P/M use S; an odd y asks for the flag to be set.
     */
    private static final int[] CC = {Z, C, PV, S};
    /**
     * Mnemonic pieces indexed by the opcode fields y, z, p and q that main_text() and ed_text()
     * extract; R8 index 6 is the memory operand (HL).
     */
    private static final String[] R8 = {"B", "C", "D", "E", "H", "L", "(HL)", "A"}, RP = {"BC", "DE", "HL", "SP"},
            RP2 = {"BC", "DE", "HL", "AF"}, COND = {"NZ", "Z", "NC", "C", "PO", "PE", "P", "M"},
            ALU = {"ADD A,", "ADC A,", "SUB ", "SBC A,", "AND ", "XOR ", "OR ", "CP "},
            ROT = {"RLC", "RRC", "RL", "RR", "SLA", "SRA", "SLL", "SRL"}, BITS = {"", "BIT ", "RES ", "SET "},
            LD_IND = {"LD (BC),A", "LD A,(BC)", "LD (DE),A", "LD A,(DE)", "LD (nn),HL", "LD HL,(nn)", "LD (nn),A", "LD A,(nn)"},
            ACC = {"RLCA", "RRCA", "RLA", "RRA", "DAA", "CPL", "SCF", "CCF"},
            BLOCK = {"LDI", "CPI", "INI", "OUTI", "LDD", "CPD", "IND", "OUTD", "LDIR", "CPIR", "INIR", "OTIR", "LDDR", "CPDR", "INDR", "OTDR"};
    /**
     * Flag lookup per 8-bit result: sz53 holds S, Z and bits 5 and 3, and sz53p adds PV for even
     * parity.
     */
    private static final int[] sz53 = new int[256], sz53p = new int[256];

    static {
        for (int v = 0; v < 256; v++) {
            sz53[v] = v == 0 ? Z : v & (S | 0x28);
            // Example: v = 0x03 has two set bits, so sz53[3] = 0 and sz53p[3] = PV = 0x04; v =
            // 0x80 has one set bit and gives S only.
            sz53p[v] = sz53[v] | ((Integer.bitCount(v) & 1) == 0 ? PV : 0);
        }
    }

    public final Interrupt IRQ;
    public final Interrupt NMI;
    /* B C D E H L F A and the alternate set */
    private final int[] reg = new int[8], alt = new int[8];
    /**
     * IM is the interrupt mode (0, 1 or 2) that ED IM sets and interrupt() reads; R keeps its bit
     * 7 while incR() counts its low seven bits.
     */
    private int IX, IY, SP, I, R, IM;
    /**
     * EI sets ei_delay, and it is cleared when that instruction's T-states run out, so an IRQ
     * cannot be taken right after EI but can be after the next instruction; begin() clears bus_off
     * at every instruction start.
     */
    private boolean IFF1, IFF2, ei_delay, bus_off;
    /* 0: HL, 1: IX, 2: IY for the current instruction */
    private int xy;
    /* T-states left of the current instruction */
    private int T;
    /* the displacement of a DDCB/FDCB disassembly; the address of its operand when run */
    private int disp;
    /* main, CB, DD, ED, FD, DDCB, FDCB */
    private final OPCODE[][] tables = {opcodes, new OPCODE[256], new OPCODE[256], new OPCODE[256], new OPCODE[256], new OPCODE[256], new OPCODE[256]};
    /**
     * The CPU that owned memory when this Z80 was built; idle-cycle work is handed to it.
     */
    private final Microprocessor main_cpu;
    private final FetchInstruction fetchinstruction, trigger_interrupt;
    /**
     * Runs on every T-state after an instruction's first. end() has already taken the first off T,
     * so a NOP (T = 4 from m1()) leaves 3, and the third call here reaches 0 and starts the next
     * fetch.
     */
    private final Clock_cycle count_down = new CPU_state() {
        @Override
        public void execute() {
            if (--T == 0) {
                // NMI takes priority over IRQ and ignores IFF1; an IRQ needs IFF1 set, no pending
                // EI delay and a non-zero IRQ.flags.
                fetch = NMI.trigger || IFF1 && !ei_delay && IRQ.flags != 0 ? trigger_interrupt : fetchinstruction;
                // Clearing the flag here limits the EI delay to the end of the EI instruction
                // itself.
                ei_delay = false;
                // fetch() makes the chosen fetch the clock_cycle for the next T-state.
                fetch();
            }
        }
    };

    public Z80(Memory m, Interrupt irq, Interrupt nmi) {
        super(m);
        clock_signal = m.clock_signal;
        main_cpu = m.cpu;
        // When no pin is given, a private Interrupt or Non_Maskable_Interrupt is made and wired to
        // update_IRQ.
        IRQ = irq != null ? irq : new Interrupt(update_IRQ);
        NMI = nmi != null ? nmi : new Non_Maskable_Interrupt(update_IRQ);
        fetchinstruction = new FetchInstruction() {
            @Override
            public void execute() {
                // begin() and end() bracket every instruction: T, xy and bus_off start fresh, and
                // afterwards clock_cycle moves to count_down.
                begin();
                // While halted, PC is not advanced (HALT already moved it past itself), so each
                // 4-T-state pass only counts R until interrupt() clears cpu_halt.
                if (cpu_halt) {
                    incR();
                    T = 4;
                } else {
                    // m1() reads the opcode at PC, advances PC and charges 4 T-states; the table
                    // entry then runs the whole instruction and adds the rest to T.
                    opcodes[m1()].execute();
                }
                end();
            }
        };
        // Taken instead of fetchinstruction when count_down finds an interrupt due; irqtriggered()
        // and disassemble() report its is_interrupt() answer.
        trigger_interrupt = new FetchInstruction() {
            @Override
            public void execute() {
                begin();
                interrupt();
                end();
            }

            @Override
            public boolean is_interrupt() {
                return true;
            }
        };
        // Builds all seven tables for each opcode: main, DD and FD from main_text() (through
        // indexed() for the prefixed ones), ED from ed_text(), and CB, DDCB and FDCB from the
        // rotate and bit groups.
        for (int op = 0; op < 256; op++) {
            // The DDCB text: opcodes below 0x40 are rotates and shifts by ROT[y], and the rest are
            // BIT, RES or SET by BITS[op >> 6] with bit number y. For example, op 0x46 gives "BIT
            // 0,(IX+d)".
            String t = main_text(op), d = op < 0x40 ? ROT[op >> 3] + " (IX+d)" : BITS[op >> 6] + (op >> 3 & 7) + ",(IX+d)";
            // Forms with z other than 6, outside BIT, also store the result in a register, so the
            // register is named: op 0x00 gives "RLC (IX+d),B", while 0x06 stays "RLC (IX+d)".
            d = (op & 7) == 6 || op >> 6 == 1 ? d : d + "," + R8[op & 7];
            tables[0][op] = new Z80_OPCODE(0, op, t);
            // The CB table: op 0x47 gives "BIT 0,A" and op 0x00 gives "RLC B".
            tables[1][op] = new Z80_OPCODE(1, op, op < 0x40 ? ROT[op >> 3] + " " + R8[op & 7] : BITS[op >> 6] + (op >> 3 & 7) + "," + R8[op & 7]);
            tables[2][op] = new Z80_OPCODE(2, op, indexed(t, "IX"));
            tables[3][op] = new Z80_OPCODE(3, op, ed_text(op));
            tables[4][op] = new Z80_OPCODE(4, op, indexed(t, "IY"));
            tables[5][op] = new Z80_OPCODE(5, op, d);
            // The FDCB text is the DDCB text with IX replaced by IY.
            tables[6][op] = new Z80_OPCODE(6, op, d.replace("IX", "IY"));
        }
        // The CPU starts on an instruction fetch, not on an interrupt.
        fetch = fetchinstruction;
        clock_cycle = fetchinstruction;
    }

    /*----------------------------------------------------------------------------*/
    /* Mnemonics: n byte, nn word, e relative jump, d displacement                */
    /*----------------------------------------------------------------------------*/

    private String main_text(int op) {
        // Splits op as xx yyy zzz, with p = y >> 1 and q = y & 1; for example, 0x3E has x 0, y 7
        // and z 6 and gives "LD A,n".
        int y = op >> 3 & 7, z = op & 7, p = y >> 1, q = y & 1;
        switch (op >> 6) {
            case 0:
                switch (z) {
                    case 0:
                        // For y 4 to 7 the jump depends on COND[y - 4], so only NZ, Z, NC and C
                        // are possible.
                        return y == 0 ? "NOP" : y == 1 ? "EX AF,AF'" : y == 2 ? "DJNZ e" : y == 3 ? "JR e" : "JR " + COND[y - 4] + ",e";
                    case 1:
                        return q == 0 ? "LD " + RP[p] + ",nn" : "ADD HL," + RP[p];
                    case 2:
                        return LD_IND[y];
                    case 3:
                        return (q == 0 ? "INC " : "DEC ") + RP[p];
                    case 4:
                        return "INC " + R8[y];
                    case 5:
                        return "DEC " + R8[y];
                    case 6:
                        return "LD " + R8[y] + ",n";
                    default:
                        return ACC[y];
                }
            case 1:
                // Without this check, 0x76 would read as "LD (HL),(HL)".
                return op == 0x76 ? "HALT" : "LD " + R8[y] + "," + R8[z];
            case 2:
                return ALU[y] + R8[z];
            default:
                switch (z) {
                    case 0:
                        return "RET " + COND[y];
                    case 1:
                        return q == 0 ? "POP " + RP2[p] : new String[]{"RET", "EXX", "JP (HL)", "LD SP,HL"}[p];
                    case 2:
                        return "JP " + COND[y] + ",nn";
                    case 3:
                        return new String[]{"JP nn", "CB", "OUT (n),A", "IN A,(n)", "EX (SP),HL", "EX DE,HL", "DI", "EI"}[y];
                    case 4:
                        return "CALL " + COND[y] + ",nn";
                    case 5:
                        return q == 0 ? "PUSH " + RP2[p] : new String[]{"CALL nn", "DD", "ED", "FD"}[p];
                    case 6:
                        return ALU[y] + "n";
                    default:
                        // The RST target is y times 8: 0xFF has y 7 and gives "RST 38H".
                        return "RST " + hex(2, y << 3).toUpperCase() + "H";
                }
        }
    }

    private String ed_text(int op) {
        int y = op >> 3 & 7, z = op & 7, p = y >> 1, q = y & 1;
        // Block instructions sit at x 2, z 0 to 3 and y 4 to 7, indexed (y - 4) * 4 + z: 0xB0 has
        // y 6 and z 0, giving BLOCK[8], "LDIR".
        if (op >> 6 == 2 && z < 4 && y > 3) {
            return BLOCK[(y - 4) * 4 + z];
        }
        // ED opcodes outside x 1 have no effect, matching run_ed().
        if (op >> 6 != 1) {
            return "NOP";
        }
        switch (z) {
            case 0:
                return y == 6 ? "IN (C)" : "IN " + R8[y] + ",(C)";
            case 1:
                return y == 6 ? "OUT (C),0" : "OUT (C)," + R8[y];
            case 2:
                return (q == 0 ? "SBC HL," : "ADC HL,") + RP[p];
            case 3:
                return q == 0 ? "LD (nn)," + RP[p] : "LD " + RP[p] + ",(nn)";
            case 4:
                return "NEG";
            case 5:
                return y == 1 ? "RETI" : "RETN";
            case 6:
                // "0012" maps y & 3 to the mode: 0 or 1 gives IM 0, 2 gives IM 1 and 3 gives IM 2;
                // run_ed() uses the same string.
                return "IM " + "0012".charAt(y & 3);
            default:
                return new String[]{"LD I,A", "LD R,A", "LD A,I", "LD A,R", "RRD", "RLD", "NOP", "NOP"}[y];
        }
    }

    /* the DD/FD form of a main opcode: HL becomes IX, H and L IXH and IXL, (HL) (IX+d) */
    private String indexed(String t, String ix) {
        // DD CB and FD CB select the DDCB and FDCB tables, which are named after the prefix.
        if (t.equals("CB")) {
            return ix.charAt(1) == 'X' ? "DDCB" : "FDCB";
        }
        // A second prefix becomes a one-byte NOP; disassemble() then rewinds so that the second
        // prefix begins the next instruction.
        if (t.equals("DD") || t.equals("ED") || t.equals("FD")) {
            return "NOP";
        }
        // EX DE,HL keeps its text because run_main() swaps DE with the real HL even under a
        // prefix; one-word mnemonics have nothing to rename.
        if (t.equals("EX DE,HL") || !t.contains(" ")) {
            return t;
        }
        // A memory operand gains a displacement, as in "LD H,(HL)" becoming "LD H,(IX+d)", where H
        // stays the real H; JP (HL) jumps to IX itself, with no displacement.
        if (t.equals("JP (HL)") || t.contains("(HL)")) {
            return t.replace("(HL)", t.charAt(0) == 'J' ? "(" + ix + ")" : "(" + ix + "+d)");
        }
        // The remaining operands are renamed one at a time: "ADD HL,HL" becomes "ADD IX,IX" and
        // "LD H,n" becomes "LD IXH,n".
        String[] o = t.split(" ", 2);
        String r = "";
        for (String operand : o[1].split(",")) {
            r += (r.isEmpty() ? " " : ",") + (operand.equals("HL") ? ix : operand.equals("H") || operand.equals("L") ? ix + operand : operand);
        }
        return o[0] + r;
    }

    /**
     * Table entry that keeps its table number for run() and its comma-separated operand
     * placeholders for operand_text().
     */
    private class Z80_OPCODE extends OPCODE {
        final int table;
        final String[] operands;

        Z80_OPCODE(int table, int value, String text) {
            // The mnemonic is the first word of the text, and the operands after the first space
            // are split at commas: "LD A,n" gives LD with operands A and n.
            super(value, new Instruction(text.split(" ")[0]));
            this.table = table;
            operands = text.contains(" ") ? text.substring(text.indexOf(' ') + 1).split(",") : new String[0];
        }

        @Override
        public void execute() {
            run(table, value);
        }

        @Override
        public String operand_text() {
            String t = "";
            for (String o : operands) {
                t += (t.isEmpty() ? "" : ",") + operand(o);
            }
            return t;
        }

        /**
         * Replaces a placeholder with bytes from readByte(): n and (n) take one byte; nn and (nn)
         * take a little-endian word, shown as a label where one exists; e takes a signed offset.
         */
        private String operand(String o) {
            switch (o) {
                case "n":
                    return "$" + hex(2, readByte());
                case "(n)":
                    return "($" + hex(2, readByte()) + ")";
                case "nn":
                    return label(readWord());
                case "(nn)":
                    return "(" + label(readWord()) + ")";
                case "e":
                    int e = (byte) readByte();
                    // The jump target is debug_PC, as it stands after the offset byte is read,
                    // plus the sign-extended offset, wrapped to 16 bits.
                    return "$" + hex(4, debug_PC + e & 0xffff);
                default:
                    if (o.endsWith("+d)")) {
                        // In DDCB/FDCB the displacement comes before the final opcode, so
                        // disassemble() has already read it into disp; elsewhere it is the next
                        // byte. A displacement of 0xFB prints "(IX-$05)".
                        int d = table > 4 ? disp : (byte) readByte();
                        return o.substring(0, 3) + (d < 0 ? "-$" : "+$") + hex(2, Math.abs(d)) + ")";
                    }
                    return o;
            }
        }

        @Override
        public String disassemble() {
            // A prefix byte hands over to the table it selects, which reads the next opcode byte.
            if (table == 0 && (value == 0xcb || value == 0xdd || value == 0xed || value == 0xfd)) {
                return tables[value == 0xcb ? 1 : value == 0xdd ? 2 : value == 0xed ? 3 : 4][readByte()].disassemble();
            }
            // For DD CB d op the displacement is read before the opcode, and table / 2 + 4 maps 2
            // to 5 (DDCB) and 4 to 6 (FDCB).
            if ((table == 2 || table == 4) && value == 0xcb) {
                disp = (byte) readByte();
                return tables[table / 2 + 4][readByte()].disassemble();
            }
            // When readmode is 0, debug_PC steps back one byte and three characters are trimmed
            // from debug_data, so the second prefix byte is read as the start of the next
            // instruction.
            if ((table == 2 || table == 4) && (value == 0xdd || value == 0xed || value == 0xfd) && readmode == 0) {
                // the first prefix does nothing: the next one starts a new instruction
                debug_PC = debug_PC - 1 & 0xffff;
                debug_data = debug_data.substring(0, debug_data.length() - 3);
            }
            return super.disassemble();
        }
    }

    /**
     * Shows an address by its memory label when one is set, and otherwise as $hhhh.
     */
    private String label(int a) {
        return memory.label_available[a] ? memory.label[a] : "$" + hex(4, a);
    }

    /*----------------------------------------------------------------------------*/
    /* Bus                                                                        */
    /*----------------------------------------------------------------------------*/

    private int read(int address) {
        // When the bus has been handed away, nothing is accessed and the last value left in
        // memory.data is returned.
        if (!bus_off) {
            AB = address & 0xffff;
            memory.bank.getByte();
        }
        return memory.data;
    }

    /* a write that hands the bus to the other CPU ends this CPU's bus accesses */
    private void write(int address, int value) {
        if (!bus_off) {
            AB = address & 0xffff;
            memory.data = value & 0xff;
            memory.bank.setByte();
            // If this write made memory.cpu another CPU, bus_off blocks the rest of this
            // instruction's accesses; begin() clears it for the next instruction.
            bus_off = memory.cpu != this;
        }
    }

    /**
     * Ports use the full 16-bit address; for example, the (C) forms put B in the high byte.
     */
    private int in(int port) {
        if (!bus_off) {
            AB = port & 0xffff;
            memory.bank.iogetByte();
        }
        return memory.data & 0xff;
    }

    private void out(int port, int value) {
        if (!bus_off) {
            AB = port & 0xffff;
            memory.data = value & 0xff;
            memory.bank.iosetByte();
            bus_off = memory.cpu != this;
        }
    }

    /**
     * Opcode fetch: counts R and charges the 4 T-states of an M1 cycle, whereas imm() reads
     * operand bytes without charging any T-states itself.
     */
    private int m1() {
        incR();
        T += 4;
        int op = read(PC);
        PC = PC + 1 & 0xffff;
        return op;
    }

    private int imm() {
        int v = read(PC);
        PC = PC + 1 & 0xffff;
        return v;
    }

    private int word() {
        // Java evaluates the left operand first, so the low byte is read from PC before the high
        // byte.
        return imm() | imm() << 8;
    }

    /**
     * The high byte goes to SP - 1 and the low byte to SP - 2, so SP ends up pointing at the low
     * byte.
     */
    private void push(int v) {
        SP = SP - 1 & 0xffff;
        write(SP, v >> 8);
        SP = SP - 1 & 0xffff;
        write(SP, v);
    }

    private int pop() {
        int v = read(SP);
        // SP moves past both bytes before the high byte is read at SP - 1. From SP 0xFFFF, the low
        // byte comes from 0xFFFF and the high byte from 0x0000, because read() masks the address.
        SP = SP + 2 & 0xffff;
        return v | read(SP - 1) << 8;
    }

    private void incR() {
        // Only the low seven bits count, and bit 7 is kept: R 0xFF becomes 0x80, and R 0x7F
        // becomes 0x00.
        R = R & 0x80 | R + 1 & 0x7f;
    }

    private void begin() {
        T = 0;
        xy = 0;
        bus_off = false;
    }

    private void end() {
        // The T-state in which the instruction ran counts as its first, so count_down only needs
        // the rest.
        T--;
        clock_cycle = count_down;
    }

    /*----------------------------------------------------------------------------*/
    /* Registers                                                                  */
    /*----------------------------------------------------------------------------*/

    private int pair(int i) {
        return reg[i] << 8 | reg[i + 1];
    }

    private void set_pair(int i, int v) {
        reg[i] = v >> 8 & 0xff;
        reg[i + 1] = v & 0xff;
    }

    /**
     * Returns HL or, after a DD or FD prefix, IX or IY; every use of HL as a 16-bit register goes
     * through here.
     */
    private int hl() {
        return xy == 0 ? pair(H_) : xy == 1 ? IX : IY;
    }

    private void set_hl(int v) {
        v &= 0xffff;
        if (xy == 0) {
            set_pair(H_, v);
        } else if (xy == 1) {
            IX = v;
        } else {
            IY = v;
        }
    }

    /**
     * Register pair by field p: 0 is BC, 1 is DE, 2 is HL/IX/IY and 3 is SP; pair(p * 2) gives the
     * first two.
     */
    private int rp(int p) {
        return p == 3 ? SP : p == 2 ? hl() : pair(p * 2);
    }

    private void set_rp(int p, int v) {
        if (p == 3) {
            SP = v & 0xffff;
        } else if (p == 2) {
            set_hl(v);
        } else {
            set_pair(p * 2, v & 0xffff);
        }
    }

    /* register r (not (HL)); H and L are IXH and IXL under a DD prefix */
    private int get8(int r) {
        // Every caller here handles operand 6 before calling, because index 6 is F in reg and the
        // (HL) operand goes through ea() instead.
        return xy != 0 && (r == H_ || r == L_) ? (r == H_ ? hl() >> 8 : hl() & 0xff) : reg[r];
    }

    private void set8(int r, int v) {
        if (xy != 0 && (r == H_ || r == L_)) {
            // Only the chosen half of IX or IY changes: set8(H_, 0x12) with IX 0xABCD gives
            // 0x12CD.
            set_hl(r == H_ ? v << 8 | hl() & 0xff : hl() & 0xff00 | v);
        } else {
            reg[r] = v & 0xff;
        }
    }

    /* the address of (HL) or (IX+d) */
    private int ea() {
        // Without a prefix the operand is at HL; with one, a signed displacement byte is read and
        // 8 T-states are added. IX 0x1000 with 0xFE gives 0x0FFE.
        if (xy == 0) {
            return hl();
        }
        T += 8;
        return hl() + (byte) imm() & 0xffff;
    }

    /**
     * True when the flag's state matches the parity of y: y 0 (NZ) holds when Z is clear, and y 1
     * (Z) holds when it is set.
     */
    private boolean cc(int y) {
        return ((reg[F_] & CC[y >> 1]) != 0) == ((y & 1) == 1);
    }

    /**
     * Exchanges reg and alt over an inclusive index range: B_ to L_ for EXX, and F_ to A_ for EX
     * AF,AF'.
     */
    private void swap(int from, int to) {
        for (int i = from; i <= to; i++) {
            int t = reg[i];
            reg[i] = alt[i];
            alt[i] = t;
        }
    }

    private void set_iff(boolean b) {
        IFF1 = IFF2 = b;
    }

    /*----------------------------------------------------------------------------*/
    /* ALU                                                                        */
    /*----------------------------------------------------------------------------*/

    private void alu(int op, int v) {
        int a = reg[A_], c = reg[F_] & C, r;
        switch (op) {
            case 0:
                c = 0;
            case 1:
                r = a + v + c;
                // H comes from bit 4 of a ^ v ^ r and C from bit 8. PV comes from bit 7 of (a ^
                // ~v) & (a ^ r), which is set when both inputs share a sign that the result lacks.
                // Example: 0x7F + 0x01 gives 0x80 with F = S | H | PV = 0x94.
                reg[F_] = sz53[r & 0xff] | (a ^ v ^ r) & H | r >> 8 & C | ((a ^ ~v) & (a ^ r)) >> 5 & PV;
                break;
            case 2:
            case 7:
                c = 0;
            case 3:
                r = a - v - c;
                // A borrow leaves r negative, so r >> 8 has bit 0 set: 0x00 - 0x01 gives r = -1,
                // so A becomes 0xFF and C is set. Overflow here needs inputs of different signs.
                reg[F_] = sz53[r & 0xff] | N | (a ^ v ^ r) & H | r >> 8 & C | ((a ^ v) & (a ^ r)) >> 5 & PV;
                // CP keeps A and takes bits 5 and 3 from the operand, not from the result.
                if (op == 7) {
                    reg[F_] = reg[F_] & ~0x28 | v & 0x28;
                    return;
                }
                break;
            case 4:
                r = a & v;
                // AND sets H, while XOR and OR leave H, N and C clear.
                reg[F_] = sz53p[r] | H;
                break;
            case 5:
                r = a ^ v;
                reg[F_] = sz53p[r];
                break;
            default:
                r = a | v;
                reg[F_] = sz53p[r];
        }
        reg[A_] = r & 0xff;
    }

    private int inc_dec(int v, int d) {
        // INC sets H when the result's low nibble is 0, and DEC when the input's is. PV marks INC
        // to 0x80 or DEC from 0x80, and C is kept. Example: INC 0x7F gives 0x80 with S, H and PV
        // set.
        int r = v + d & 0xff, h = ((d < 0 ? v : r) & 0xf) == 0 ? H : 0, o = (d < 0 ? v : r) == 0x80 ? PV : 0;
        reg[F_] = reg[F_] & C | sz53[r] | (d < 0 ? N : 0) | h | o;
        return r;
    }

    /* ADD (c < 0), ADC and SBC (sub = N) */
    private void add16(int v, int c, int sub) {
        // c is -1 for ADD HL,rr, which adds no carry; ADC and SBC pass the carry bit, and sub is N
        // for SBC and 0 for ADC.
        int hl = hl(), r = sub == 0 ? hl + v + Math.max(c, 0) : hl - v - c;
        if (c < 0) {
            // ADD keeps S, Z and PV; bits 5 and 3 and H come from the high byte, and C from bit
            // 16.
            reg[F_] = reg[F_] & (S | Z | PV) | r >> 8 & 0x28 | (hl ^ v ^ r) >> 8 & H | r >> 16 & C;
        } else {
            // Z tests all 16 bits. Overflow is read from bit 15 and shifted by 13 into PV;
            // inverting v's sign bit for ADC lets one test serve both addition and subtraction.
            reg[F_] = sub | r >> 8 & (S | 0x28) | ((r & 0xffff) == 0 ? Z : 0) | (hl ^ v ^ r) >> 8 & H | r >> 16 & C
                    | ((hl ^ v ^ (sub == 0 ? 0x8000 : 0)) & (hl ^ r)) >> 13 & PV;
        }
        set_hl(r);
    }

    /**
     * y selects RLC, RRC, RL, RR, SLA, SRA, SLL or SRL; c is the bit shifted out, bit 7 for even y
     * and bit 0 for odd y.
     */
    private int rot(int y, int v) {
        int c = (y & 1) == 0 ? v >> 7 : v & 1;
        switch (y) {
            case 0:
                v = v << 1 | c;
                break;
            case 1:
                v = v >> 1 | c << 7;
                break;
            case 2:
                v = v << 1 | reg[F_] & C;
                break;
            case 3:
                v = v >> 1 | (reg[F_] & C) << 7;
                break;
            case 4:
                v <<= 1;
                break;
            case 5:
                v = v >> 1 | v & 0x80;
                break;
            case 6:
                // SLL shifts in a 1.
                v = v << 1 | 1;
                break;
            default:
                v >>= 1;
        }
        v &= 0xff;
        // The flags are S, Z, bits 5 and 3 and the parity of the result, plus the bit shifted out
        // as C, with H and N clear. RLC 0x81 gives 0x03 with F = PV | C = 0x05.
        reg[F_] = sz53p[v] | c;
        return v;
    }

    /**
     * Corrects A after a BCD addition or, with N set, a subtraction, using 6 for the low digit and
     * 0x60 for the high digit.
     */
    private void daa() {
        int a = reg[A_], f = reg[F_], corr = 0, c = f & C;
        if ((f & H) != 0 || (a & 0xf) > 9) {
            corr = 6;
        }
        if (c != 0 || a > 0x99) {
            corr |= 0x60;
            c = C;
        }
        // Example: 0x15 + 0x27 leaves A at 0x3C with N and H clear. The low digit 0xC is over 9,
        // so 6 is added and H is set, giving 0x42.
        int h = (f & N) != 0 ? ((f & H) != 0 && (a & 0xf) < 6 ? H : 0) : ((a & 0xf) > 9 ? H : 0);
        a = (f & N) != 0 ? a - corr & 0xff : a + corr & 0xff;
        reg[A_] = a;
        reg[F_] = sz53p[a] | h | f & N | c;
    }

    /*----------------------------------------------------------------------------*/
    /* Instructions                                                               */
    /*----------------------------------------------------------------------------*/

    private void run(int table, int op) {
        // Tables 1, 3, 5 and 6 run their own groups; tables 0, 2 and 4 share the main decoder,
        // with the prefixes handled below. For a plain CB opcode, -1 marks a register operand,
        // except when z is 6, where the address is HL.
        switch (table) {
            case 1:
                run_cb(op, (op & 7) == 6 ? hl() : -1);
                return;
            case 3:
                run_ed(op);
                return;
            case 5:
            case 6:
                // disp holds the address that ea() computed when the DD CB or FD CB was decoded.
                run_cb(op, disp);
                return;
        }
        switch (op) {
            case 0xcb:
                if (xy == 0) {
                    tables[1][m1()].execute();
                } else {
                    // Under DD or FD the bytes come as d then op. ea() reads d first, and imm()
                    // reads the opcode without an M1 cycle, so R is not counted for it.
                    disp = ea();
                    tables[xy + 4][imm()].execute();
                }
                break;
            case 0xdd:
            case 0xfd:
                // xy picks the register for the rest of the instruction and table 2 or 4; a
                // further DD or FD simply decodes again through this case.
                xy = op == 0xdd ? 1 : 2;
                tables[xy * 2][m1()].execute();
                break;
            case 0xed:
                // ED instructions use the real HL even after DD or FD.
                xy = 0;
                tables[3][m1()].execute();
                break;
            default:
                run_main(op);
        }
    }

    private void run_main(int op) {
        int y = op >> 3 & 7, z = op & 7, p = y >> 1, q = y & 1, a, v;
        switch (op >> 6) {
            case 0:
                switch (z) {
                    case 0:
                        // y 0 (NOP) does nothing, and y 1 is EX AF,AF'.
                        if (y == 1) {
                            swap(F_, A_);
                        } else if (y > 1) {
                            // DJNZ costs 8 T-states, or 13 when taken; JR e costs 12, and JR cc,e
                            // 7 or 12. The offset is relative to PC after the offset byte.
                            if (y == 2) {
                                T++;
                                reg[B_] = reg[B_] - 1 & 0xff;
                            }
                            v = (byte) imm();
                            T += 3;
                            if (y == 2 ? reg[B_] != 0 : y == 3 || cc(y - 4)) {
                                PC = PC + v & 0xffff;
                                T += 5;
                            }
                        }
                        break;
                    case 1:
                        if (q == 0) {
                            set_rp(p, word());
                            T += 6;
                        } else {
                            add16(rp(p), -1, 0);
                            T += 7;
                        }
                        break;
                    case 2:
                        a = p == 0 ? pair(B_) : p == 1 ? pair(D_) : word();
                        // LD (BC),A and its kin cost 7 T-states, LD (nn),HL and LD HL,(nn) cost
                        // 16, and LD (nn),A and LD A,(nn) cost 13.
                        T += p < 2 ? 3 : p == 2 ? 12 : 9;
                        if (p == 2) {
                            if (q == 0) {
                                // Word stores write the low byte first.
                                write(a, hl());
                                write(a + 1, hl() >> 8);
                            } else {
                                set_hl(read(a) | read(a + 1) << 8);
                            }
                        } else if (q == 0) {
                            write(a, reg[A_]);
                        } else {
                            reg[A_] = read(a);
                        }
                        break;
                    case 3:
                        set_rp(p, rp(p) + (q == 0 ? 1 : -1));
                        T += 2;
                        break;
                    case 4:
                    case 5:
                        if (y == 6) {
                            // INC (HL) costs 11 T-states in total; INC (IX+d) costs 23, including
                            // the prefix's 4 and ea()'s 8.
                            a = ea();
                            write(a, inc_dec(read(a), z == 4 ? 1 : -1));
                            T += 7;
                        } else {
                            set8(y, inc_dec(get8(y), z == 4 ? 1 : -1));
                        }
                        break;
                    case 6:
                        if (y == 6) {
                            a = ea();
                            write(a, imm());
                            // Under DD/FD, ea() has already read d and added 8, so n follows the
                            // displacement: LD (IX+d),n costs 19 and LD (HL),n costs 10.
                            T += xy == 0 ? 6 : 3;
                        } else {
                            set8(y, imm());
                            T += 3;
                        }
                        break;
                    default:
                        a = reg[A_];
                        v = reg[F_];
                        switch (y) {
                            case 4:
                                daa();
                                return;
                            case 5:
                                // CPL sets H and N and keeps the other flags.
                                reg[A_] = a ^= 0xff;
                                reg[F_] = v & (S | Z | PV | C) | H | N | a & 0x28;
                                return;
                            case 6:
                                // SCF sets C and clears H and N.
                                reg[F_] = v & (S | Z | PV) | C | a & 0x28;
                                return;
                            case 7:
                                // CCF moves the old C into H and inverts C.
                                reg[F_] = v & (S | Z | PV) | ((v & C) != 0 ? H : C) | a & 0x28;
                                return;
                            default:
                                // RLCA, RRCA, RLA and RRA take only C from rot() and keep S, Z and
                                // PV, unlike the CB rotates.
                                reg[A_] = a = rot(y, a);
                                reg[F_] = v & (S | Z | PV) | reg[F_] & C | a & 0x28;
                        }
                }
                break;
            case 1:
                // HALT only sets cpu_halt; fetchinstruction then idles until interrupt() clears
                // it.
                if (op == 0x76) {
                    cpu_halt = true;
                } else if (z == 6) {
                    reg[y] = read(ea());
                    T += 3;
                } else if (y == 6) {
                    write(ea(), reg[z]);
                    T += 3;
                } else {
                    set8(y, get8(z));
                }
                break;
            case 2:
                if (z == 6) {
                    alu(y, read(ea()));
                    T += 3;
                } else {
                    alu(y, get8(z));
                }
                break;
            default:
                switch (z) {
                    case 0:
                        // RET cc costs 5 T-states, or 11 when taken.
                        T++;
                        if (cc(y)) {
                            PC = pop();
                            T += 6;
                        }
                        break;
                    case 1:
                        if (q == 0) {
                            v = pop();
                            // POP AF puts the high byte in A and the low byte in F.
                            if (p == 3) {
                                reg[A_] = v >> 8;
                                reg[F_] = v & 0xff;
                            } else {
                                set_rp(p, v);
                            }
                            T += 6;
                        } else if (p == 0) {
                            PC = pop();
                            T += 6;
                        } else if (p == 1) {
                            // EXX swaps BC, DE and HL with the alternate set.
                            swap(B_, L_);
                        } else if (p == 2) {
                            PC = hl();
                        } else {
                            SP = hl();
                            T += 2;
                        }
                        break;
                    case 2:
                        a = word();
                        T += 6;
                        if (cc(y)) {
                            PC = a;
                        }
                        break;
                    case 3:
                        switch (y) {
                            case 0:
                                PC = word();
                                T += 6;
                                break;
                            case 2:
                                // The port's high byte is A.
                                out(imm() | reg[A_] << 8, reg[A_]);
                                T += 7;
                                break;
                            case 3:
                                reg[A_] = in(imm() | reg[A_] << 8);
                                T += 7;
                                break;
                            case 4:
                                // EX (SP),HL reads the word at SP before overwriting it with HL,
                                // for 19 T-states in total.
                                v = read(SP) | read(SP + 1) << 8;
                                write(SP + 1, hl() >> 8);
                                write(SP, hl());
                                set_hl(v);
                                T += 15;
                                break;
                            case 5:
                                // EX DE,HL uses the real HL whatever the prefix.
                                v = pair(D_);
                                set_pair(D_, pair(H_));
                                set_pair(H_, v);
                                break;
                            default:
                                // y 6 is DI and y 7 is EI; only EI sets ei_delay.
                                set_iff(y == 7);
                                ei_delay = y == 7;
                        }
                        break;
                    case 4:
                        // CALL cc reads nn either way: 10 T-states, or 17 when the call is made.
                        a = word();
                        T += 6;
                        if (cc(y)) {
                            push(PC);
                            PC = a;
                            T += 7;
                        }
                        break;
                    case 5:
                        if (q == 0) {
                            push(p == 3 ? reg[A_] << 8 | reg[F_] : rp(p));
                            T += 7;
                        } else {
                            a = word();
                            push(PC);
                            PC = a;
                            T += 13;
                        }
                        break;
                    case 6:
                        alu(y, imm());
                        T += 3;
                        break;
                    default:
                        push(PC);
                        PC = y << 3;
                        T += 7;
                }
        }
    }

    /* a < 0: register operand, else the address of (HL) or (IX+d) */
    private void run_cb(int op, int a) {
        // a < 0 selects the register operand reg[z]; otherwise the value is read from address a.
        int y = op >> 3 & 7, z = op & 7, v = a < 0 ? reg[z] : read(a);
        if (a >= 0) {
            // BIT on memory adds 4 and the other memory forms add 7, so BIT n,(HL) costs 12 and
            // RLC (HL) costs 15; with DD/FD and ea() they cost 20 and 23.
            T += op >> 6 == 1 ? 4 : 7;
        }
        switch (op >> 6) {
            case 0:
                v = rot(y, v);
                break;
            case 1:
                // BIT sets Z and PV when the bit is clear and S only when bit 7 is set; it always
                // sets H and keeps C. Bits 5 and 3 come from the value for a register operand, and
                // from the high byte of the address for memory.
                reg[F_] = reg[F_] & C | H | (a < 0 ? v : a >> 8) & 0x28 | ((v & 1 << y) == 0 ? Z | PV : 0) | v & 1 << y & S;
                return;
            case 2:
                v &= ~(1 << y);
                break;
            default:
                v |= 1 << y;
        }
        if (a >= 0) {
            write(a, v);
        }
        // Memory forms with z other than 6 also store the result in reg[z], as the "RLC (IX+d),B"
        // text shows; for register forms this is the register itself.
        if (z != 6) {
            reg[z] = v;
        }
    }

    private void run_ed(int op) {
        int y = op >> 3 & 7, z = op & 7, p = y >> 1, q = y & 1, v, a;
        // Block opcodes go to block(). Other opcodes outside x 1 do nothing and cost the 8
        // T-states of the two M1 fetches.
        if (op >> 6 == 2 && z < 4 && y > 3) {
            block(y, z);
            return;
        }
        if (op >> 6 != 1) {
            return;
        }
        switch (z) {
            case 0:
                // IN r,(C) addresses port BC, keeps C and sets S, Z, bits 5 and 3 and parity; y 6
                // only sets the flags.
                v = in(pair(B_));
                reg[F_] = reg[F_] & C | sz53p[v];
                if (y != 6) {
                    reg[y] = v;
                }
                T += 4;
                break;
            case 1:
                // y 6 outputs 0.
                out(pair(B_), y == 6 ? 0 : reg[y]);
                T += 4;
                break;
            case 2:
                // ADC and SBC HL,rr cost 15 T-states; rp(2) is HL because xy is 0 here.
                add16(rp(p), reg[F_] & C, q == 0 ? N : 0);
                T += 7;
                break;
            case 3:
                a = word();
                if (q == 0) {
                    write(a, rp(p));
                    write(a + 1, rp(p) >> 8);
                } else {
                    set_rp(p, read(a) | read(a + 1) << 8);
                }
                T += 12;
                break;
            case 4:
                // NEG subtracts A from 0 through alu(), so its flags are those of SUB.
                v = reg[A_];
                reg[A_] = 0;
                alu(2, v);
                break;
            case 5:
                PC = pop();
                // RETI and RETN copy IFF2 back to IFF1, restoring the state that an NMI cleared.
                IFF1 = IFF2;
                T += 6;
                break;
            case 6:
                // Uses the same mapping as ed_text(): y & 3 of 0 or 1 gives mode 0, 2 gives mode 1
                // and 3 gives mode 2.
                IM = "0012".charAt(y & 3) - '0';
                break;
            default:
                switch (y) {
                    case 0:
                        I = reg[A_];
                        T++;
                        break;
                    case 1:
                        R = reg[A_];
                        T++;
                        break;
                    case 2:
                    case 3:
                        reg[A_] = y == 2 ? I : R;
                        reg[F_] = reg[F_] & C | sz53[reg[A_]] | (IFF2 ? PV : 0);
                        T++;
                        break;
                    case 4:
                    case 5:
                        // y 4 is RRD and y 5 is RLD, both working on the byte at the real HL;
                        // write() keeps only the low 8 bits of the shifted value. Example: A 0x12
                        // and (HL) 0x34 after RRD give (HL) 0x23 and A 0x14.
                        a = pair(H_);
                        v = read(a);
                        int acc = reg[A_];
                        write(a, y == 4 ? acc << 4 | v >> 4 : v << 4 | acc & 0xf);
                        reg[A_] = acc & 0xf0 | (y == 4 ? v : v >> 4) & 0xf;
                        reg[F_] = reg[F_] & C | sz53p[reg[A_]];
                        T += 10;
                }
        }
    }

    /* one iteration of LDI CPI INI OUTI (y 4), the D forms (y 5) and the repeating ones (y 6, 7) */
    private void block(int y, int z) {
        // d is +1 for the incrementing forms (y 4 and 6) and -1 for the decrementing ones; hl is
        // taken before the step, and HL is stepped once at the end.
        int d = (y & 1) == 0 ? 1 : -1, hl = pair(H_), v, k;
        boolean repeat;
        // These 8 T-states, on top of the two M1 fetches, make 16 per iteration.
        T += 8;
        switch (z) {
            case 0:
                v = read(hl);
                write(pair(D_), v);
                set_pair(D_, pair(D_) + d & 0xffff);
                set_pair(B_, pair(B_) - 1 & 0xffff);
                k = v + reg[A_];
                // PV stays set while BC is not 0; bits 3 and 5 come from bits 3 and 1 of A plus
                // the copied byte.
                reg[F_] = reg[F_] & (S | Z | C) | (pair(B_) != 0 ? PV : 0) | k & 0x08 | k << 4 & 0x20;
                repeat = pair(B_) != 0;
                break;
            case 1:
                v = read(hl);
                // CPI compares A with (HL) without storing anything: r is A - (HL) and h is the
                // half borrow.
                int r = reg[A_] - v & 0xff, h = (reg[A_] ^ v ^ r) & H;
                set_pair(B_, pair(B_) - 1 & 0xffff);
                // For the undocumented bits, k is r minus 1 when H is set.
                k = r - (h >> 4);
                reg[F_] = reg[F_] & C | N | sz53[r] & ~0x28 | h | (pair(B_) != 0 ? PV : 0) | k & 0x08 | k << 4 & 0x20;
                // CPIR stops on a match as well as when BC reaches 0.
                repeat = pair(B_) != 0 && r != 0;
                break;
            default:
                // INI and OUTI count only B. INI stores the port byte at HL; OUTI sends (HL) to
                // port BC after B has been decremented.
                v = z == 2 ? in(pair(B_)) : read(hl);
                reg[B_] = reg[B_] - 1 & 0xff;
                if (z == 2) {
                    write(hl, v);
                    k = v + (reg[C_] + d & 0xff);
                } else {
                    out(pair(B_), v);
                    k = v + (hl + d & 0xff);
                }
                // N is bit 7 of the byte moved; H and C are set when k overflows 8 bits, and PV is
                // the parity of (k & 7) ^ B.
                reg[F_] = sz53[reg[B_]] | v >> 6 & N | (k > 0xff ? H | C : 0) | sz53p[k & 7 ^ reg[B_]] & PV;
                repeat = reg[B_] != 0;
        }
        set_pair(H_, hl + d & 0xffff);
        // A repeating form that is not finished moves PC back over the two-byte ED instruction and
        // adds 5 T-states (21 in all), so each iteration is a separate instruction and interrupts
        // can be taken between iterations.
        if (y > 5 && repeat) {
            PC = PC - 2 & 0xffff;
            T += 5;
        }
    }

    /* NMI to $0066; IM 0 and IM 1 restart at $0038 (the idle data bus holds $FF), IM 2 through (I,$FF) */
    private void interrupt() {
        // Accepting an interrupt ends HALT and pushes PC, which is already past the HALT.
        cpu_halt = false;
        incR();
        push(PC);
        // NMI clears only IFF1 and keeps IFF2 for RETN; it costs 11 T-states.
        if (NMI.trigger) {
            NMI.trigger = false;
            IFF1 = false;
            PC = 0x66;
            T = 11;
        } else {
            set_iff(false);
            T = 13;
            // IM 2 reads the handler address at I << 8 | 0xFF, so I 0x20 reads from $20FF and
            // $2100, in 19 T-states; IM 0 and IM 1 take 13.
            if (IM == 2) {
                int v = I << 8 | 0xff;
                PC = read(v) | read(v + 1 & 0xffff) << 8;
                T = 19;
            } else {
                PC = 0x38;
            }
        }
    }

    /*----------------------------------------------------------------------------*/
    /* Microprocessor                                                             */
    /*----------------------------------------------------------------------------*/

    @Override
    protected void fetch() {
        // Points the bus at PC and makes the chosen fetch the next clock_cycle; breakpoints are
        // skipped while halted, since PC does not move then.
        AB = PC;
        clock_cycle = fetch;
        if (memory.breakpoint[AB] && !cpu_halt) {
            breakpoint();
        }
    }

    @Override
    public void reset() {
        // Reset clears PC, I, R, IM and T, sets SP and AF to 0xFFFF, disables interrupts and
        // restarts on an instruction fetch.
        PC = I = R = IM = T = AB = 0;
        SP = 0xffff;
        reg[A_] = reg[F_] = 0xff;
        set_iff(false);
        ei_delay = cpu_halt = false;
        fetch = fetchinstruction;
        clock_cycle = fetch;
    }

    @Override
    public void enable() {
        // Points both pins at update_IRQ, including pins that were passed in.
        IRQ.update_IRQ = NMI.update_IRQ = update_IRQ;
    }

    @Override
    protected void updateirqs() {
        IRQ.apply_pending_states();
        NMI.apply_pending_states();
    }

    @Override
    public boolean irqtriggered() {
        // True when the next T-state is a fetch and that fetch will take an interrupt.
        return clock_cycle.is_fetch_cycle() && fetch.is_interrupt();
    }

    /* the idle address is the 8502's */
    @Override
    public void execute_at_idle(Support_Cycle e, boolean oneshot) {
        // Delegated to main_cpu, the CPU that owned memory at construction.
        main_cpu.execute_at_idle(e, oneshot);
    }

    @Override
    public String list() {
        return show_opcodes(opcodes, 10);
    }

    /* 1 CB, 2 DD, 3 ED, 4 FD, 5 DDCB, 6 FDCB */
    @Override
    public String list(int type) {
        return show_opcodes(tables[type], 10);
    }

    @Override
    public String disassemble() {
        // Right-aligns the tick count and its separator to 12 characters.
        String d = clock_signal.master_clock.tick + ": ";
        while (d.length() < 12) {
            d = " " + d;
        }
        String t = "";
        // Decodes from PC only at a fetch cycle; in between, the mnemonic column stays blank.
        if (clock_cycle.is_fetch_cycle()) {
            debug_PC = PC;
            debug_data = "";
            t = opcodes[readByte()].disassemble();
        }
        return d + hex(4, PC) + ":" + pad(18, t) + hex(4, AB) + " " + hex(2, memory.data & 0xff) + "    " + get_registers() + " "
                + (fetch.is_interrupt() ? "IRQ" : "---") + " " + IRQ.flags + " " + NMI.flags + " ";
    }

    /**
     * The order matches the header of get_state_labels(): AF, BC, DE, HL, IX, IY, SP, I, R, IM,
     * IFF1 and IFF2, then the bits of F.
     */
    private String get_registers() {
        return hex(2, reg[A_]) + hex(2, reg[F_]) + " " + hex(4, pair(B_)) + " " + hex(4, pair(D_)) + " " + hex(4, pair(H_)) + " "
                + hex(4, IX) + " " + hex(4, IY) + " " + hex(4, SP) + " " + hex(2, I) + " " + hex(2, R) + "  " + IM + "  "
                + (IFF1 ? 1 : 0) + (IFF2 ? 1 : 0) + "  " + bool(8, reg[F_], 0);
    }

    @Override
    public String get_state_labels() {
        return "     Clock   PC   AF   BC   DE   HL   IX   IY   SP  I  R IM IFF  SZ-H-PNC  " + memory.get_state_labels();
    }

    @Override
    public String get_state_values() {
        return pad(10, clock_signal.master_clock.tick) + " " + hex(4, PC) + " " + get_registers() + "  " + memory.get_state_values();
    }

    @Override
    public String get_name() {
        return "Z80";
    }

    /**
     * Each value is passed through snapshot() and assigned back from its result; the four boolean
     * states are packed into one byte as bits 1, 2, 4 and 8 and unpacked the same way.
     */
    @Override
    public void snapshot() {
        snapshot(reg);
        snapshot(alt);
        IX = snapshot(WORD, IX);
        IY = snapshot(WORD, IY);
        SP = snapshot(WORD, SP);
        PC = snapshot(WORD, PC);
        I = snapshot(BYTE, I);
        R = snapshot(BYTE, R);
        IM = snapshot(BYTE, IM);
        int s = snapshot(BYTE, (IFF1 ? 1 : 0) | (IFF2 ? 2 : 0) | (ei_delay ? 4 : 0) | (cpu_halt ? 8 : 0));
        IFF1 = (s & 1) != 0;
        IFF2 = (s & 2) != 0;
        ei_delay = (s & 4) != 0;
        cpu_halt = (s & 8) != 0;
        T = snapshot(BYTE, T);
        // T of 0 means the next T-state is a fetch; otherwise the countdown resumes.
        clock_cycle = T == 0 ? fetch : count_down;
    }
}
