package zalrito.cpu;

import common.Memory;
import common.Microprocessor;
import common.pin.Interrupt;

import java.util.Objects;

public class Core6502 extends Microprocessor {
    /**
     * Indexed by opcode >> 5 for the branch opcodes, whose low five bits are 0x10; for example
     * 0xD0 >> 5 is 6, which gives BNE.
     */
    private static final String[] branch_mnemonics = {"BPL", "BMI", "BVC", "BVS", "BCC", "BCS", "BNE", "BEQ"};
    /**
     * Used by every opcode that setInstruction gives its stuck wrapper. That wrapper's execute
     * only repeats a bus read and leaves clock_cycle, PC and AB as they are, so each following
     * cycle decodes the same opcode byte again.
     */
    private final Instruction hlt = new Instruction("HLT");
    /**
     * Clears only the N and Z bits, so set_NZ can replace those two while every other status bit
     * keeps its value.
     */
    private final int nz_mask;
    /**
     * Both are written by AbsoluteIndexed.getAddress and read by sh(). fix records that adding the
     * index carried into the high byte, and address_rdy records the RDY line at that moment.
     */
    private boolean address_rdy, fix;
    /**
     * Maps an 8-bit result to its N and Z bits and is filled in the constructor: entry 0 holds the
     * Z mask, entries 0x80 to 0xFF hold the N mask and the rest are 0. Callers must pass 0..255,
     * or the array index throws.
     */
    private final int[] nz = new int[256];
    /**
     * Status register. It starts with bit 5 set, and byte_flag keeps bits 4 and 5 from the current
     * value when P is loaded from a byte.
     */
    private int P = 0x20;
    /**
     * Each Flag stores 1 << its bit position as its mask; for example D at bit 3 has mask 0x08.
     */
    private final Flag C = new Flag("C", 0), Z = new Flag("Z", 1), D = new Flag("D", 3), N = new Flag("N", 7);
    private final I_Flag I = new I_Flag();
    final Flag V = new Flag("V", 6);
    /**
     * himask is getmask() & 0xFF00, which is 0xFF00 here, and branches use it to spot a page
     * change. resetvector is copied into irq_vector on reset.
     */
    private final int himask, resetvector;
    /**
     * Address of the vector low byte that brk_3 reads. Reset sets it to 0xFFFC, and brk_3 then ORs
     * in 0x06, so later interrupts use 0xFFFE. An NMI seen in brk_2 or reset_2 clears bit 2:
     * 0xFFFE & 0xFFFA = 0xFFFA, which brk_3 turns back into 0xFFFE once it has read the vector.
     */
    private int irq_vector;
    /**
     * True when the bus read that followed an interrupt poll in checkIRQr was held by RDY. The
     * restart state then polls again.
     */
    private boolean irqchecked;
    /**
     * Scratch byte that carries an operand low byte, a branch offset or an ALU result from one
     * cycle to the next. AbsoluteIndexed leaves a value above 0xFF here when adding the index
     * carried.
     */
    private int SB;
    /**
     * Effective address with its high byte already incremented, prepared by getAddress for an
     * indexed access that crosses a page.
     */
    private int AD;
    public final Interrupt IRQ;
    public final Interrupt NMI;
    /**
     * cpu_stop is the state while RDY holds reads; reset and interrupt are the first cycles of the
     * reset chain and the interrupt push chain.
     */
    private final Clock_cycle cpu_stop, reset, interrupt;
    /**
     * Data latch: bus reads store the fetched byte here and bus writes send its value. Its name C
     * makes the mnemonics from decrement() and increment() come out as DEC and INC.
     */
    final Core6502_Register DL = new Core6502_Register("C") {
        @Override
        public void setvalue(int a) {
            // Unlike the other registers, storing into DL leaves N and Z alone; the value is sent
            // to memory through update_value.
            value = a;
            update_value();
        }

        @Override
        public void update_value() {
            // The write is the instruction's last cycle, so interrupts are polled here, and nop is
            // set up to fetch the next opcode on the following cycle.
            checkIRQ();
            clock_cycle = nop;
            data_bus.write();
        }
    };
    /**
     * SP overrides setvalue so that TXS loads it without touching N or Z before fetching.
     */
    private final Core6502_Register AC = new Core6502_Register("A"), X = new Core6502_Register("X"), Y = new Core6502_Register("Y"), SP = new Core6502_Register("S") {
        @Override
        public void setvalue(int a) {
            value = a;
            fetch();
        }
    };
    /**
     * nop only fetches, and it also serves as a one-cycle pause before the next fetch.
     * fetchinstruction decodes the opcode held in DL; triggerInterrupt takes the place of that
     * decode while an interrupt is pending.
     */
    private final Instruction nop;
    private final FetchInstruction fetchinstruction;
    private final FetchInstruction triggerInterrupt;

    /**
     * Cycle states are built from the last cycle backwards. Each anonymous state captures the next
     * one as a local variable, and Java requires a captured local to be assigned already.
     */
    Core6502(Memory m) {
        super(m);
        this.nz_mask = ~(N.mask | Z.mask);
        this.irqchecked = false;
        // Final cycle of jumps, JSR, RTI and vector loads. DL holds the high byte just read, and
        // SB holds the low byte saved one cycle earlier.
        Clock_cycle setPC_FETCH = new CPU_state() {
            @Override
            public void execute() {
                PC = DL.value << 8 | SB;
                fetch();
            }
        };
        // Runs after the vector low byte has been read: it sets I, keeps that byte in SB and moves
        // AB to the next address within the page to read the high byte.
        Clock_cycle brk_4 = new CPU_state() {
            @Override
            public void execute() {
                I.set(true);
                SB = DL.value;
                incABL();
                clock_cycle = setPC_FETCH;
                data_bus.read();
            }
        };
        // Reads the vector low byte. Setting fetch back to fetchinstruction here makes the next
        // fetch decode normally instead of entering the interrupt chain again.
        Clock_cycle brk_3 = new CPU_state() {
            @Override
            public void execute() {
                AB = irq_vector;
                irq_vector = irq_vector | 0x06;
                clock_cycle = brk_4;
                fetch = fetchinstruction;
                data_bus.read();
            }
        };

        // Pushes P and then sets bit 4 in the live P. Hardware interrupts come through
        // triggerInterrupt, which clears bit 4 first, so their pushed copy has bit 4 clear. An NMI
        // that is pending by this cycle selects the 0xFFFA vector, even inside a BRK or IRQ
        // sequence.
        Clock_cycle brk_2 = new CPU_state() {
            @Override
            public void execute() {
                DL.value = P;
                push_stack();
                if (NMI.trigger) {
                    NMI.trigger = false;
                    irq_vector = irq_vector & 0xFFFA;
                }
                clock_cycle = brk_3;
                P = P | 0x10;
                data_bus.write();
            }
        };
        // Pushes PC's low byte after the high byte, so the high byte sits at the higher stack
        // address.
        final Clock_cycle brk_1 = new CPU_state() {
            @Override
            public void execute() {
                DL.value = PC & 0xFF;
                push_stack();
                clock_cycle = brk_2;
                data_bus.write();
            }
        };
        // First cycle of BRK and of hardware interrupts, and also the initial state set below; it
        // pushes PC's high byte. BRK has moved PC on by two, while triggerInterrupt leaves PC on
        // the opcode it dropped.
        interrupt = new CPU_state() {
            @Override
            public void execute() {
                DL.value = PC >> 8;
                push_stack();
                clock_cycle = brk_1;
                data_bus.write();
            }
        };
        // Same work as brk_2 but with a read instead of a write; it then joins brk_3 to load the
        // vector at irq_vector.
        final Clock_cycle reset_2 = new CPU_state() {
            @Override
            public void execute() {
                DL.value = P;
                push_stack();
                if (NMI.trigger) {
                    NMI.trigger = false;
                    irq_vector = irq_vector & 0xFFFA;
                }
                clock_cycle = brk_3;
                P = P | 0x10;
                data_bus.read();
            }
        };
        final Clock_cycle reset_1 = new CPU_state() {
            @Override
            public void execute() {
                DL.value = PC & 0xFF;
                push_stack();
                clock_cycle = reset_2;
                data_bus.read();
            }
        };
        // The reset chain mirrors the interrupt chain but reads instead of writing, so SP moves
        // down three places while memory stays unchanged. Starting from SP = 0 set by reset(), it
        // ends at 0xFD.
        reset = new CPU_state() {
            @Override
            public void execute() {
                DL.value = PC >> 8;
                push_stack();
                clock_cycle = reset_1;
                data_bus.read();
            }
        };
        // Reads the target high byte at PC. PC still points at that byte because jsr advanced PC
        // without moving AB; setPC_FETCH then joins it with SB.
        final Clock_cycle jsr_3 = new CPU_state() {
            @Override
            public void execute() {
                AB = PC;
                clock_cycle = setPC_FETCH;
                checkIRQr();
            }
        };
        final Clock_cycle jsr_2 = new CPU_state() {
            @Override
            public void execute() {
                DL.value = PC & 0xFF;
                push_stack();
                clock_cycle = jsr_3;
                data_bus.write();
            }
        };
        // The PC pushed by these two cycles is the address of the operand's high byte, one less
        // than the return address; rts_3 adds the one back.
        final Clock_cycle jsr_1 = new CPU_state() {
            @Override
            public void execute() {
                DL.value = PC >> 8;
                push_stack();
                clock_cycle = jsr_2;
                data_bus.write();
            }
        };
        // Entered with the target low byte in DL. It keeps that byte in SB and does a dummy read
        // of the stack slot before the two pushes.
        Instruction jsr = new Instruction("JSR") {
            @Override
            public void execute() {
                SB = DL.value;
                AB = 0x100 | SP.value;
                incrementPC();
                clock_cycle = jsr_1;
                data_bus.read();
            }
        };
        // Rebuilds the pulled address and adds one. The read at the new PC is a dummy cycle before
        // nop fetches.
        Clock_cycle rts_3 = new CPU_state() {
            @Override
            public void execute() {
                PC = DL.value << 8 | SB;
                INCPC();
                clock_cycle = nop;
                checkIRQr();
            }
        };
        nop = new Instruction("NOP") {
            @Override
            public void execute() {
                fetch();
            }
        };
        // Shared by RTI and indirect JMP. It takes the low byte into SB and reads the high byte
        // from the next address in the same page, so JMP ($10FF) takes its high byte from $1000.
        Clock_cycle rti_3 = new CPU_state() {
            @Override
            public void execute() {
                SB = DL.value;
                incABL();
                clock_cycle = setPC_FETCH;
                checkIRQr();
            }
        };
        Instruction bit = new Instruction("BIT") {
            @Override
            public void execute() {
                // Z comes from A AND M, while N and V are copied straight from bits 7 and 6 of M.
                // A does not change, so fetch() is called directly instead of setvalue.
                Z.set((AC.value & DL.value) == 0);
                P = P & ~0xC0;
                P = P | (DL.value & 0xC0);
                fetch();
            }
        };
        // These work on DL, so DEC and INC write the result back to memory instead of fetching.
        Instruction dec = DL.decrement(), inc = DL.increment();
        Instruction sha = new Instruction("SHA") {
            @Override
            public void execute() {
                // Stores A AND X through sh(), which also ANDs the value with a byte taken from
                // the address.
                sh(AC.value & X.value);
            }
        };
        Instruction anc = new Instruction("ANC") {
            @Override
            public void execute() {
                // AC.setvalue sets N and Z and starts the fetch; C is then copied from N, which
                // only changes P.
                AC.setvalue(AC.value & DL.value);
                C.set((P & 0x80) == 0x80);
            }
        };
        Flag[] flags = {N, V, C, Z}, flag_switch = {C, I, V, D};
        // STX and STY transfer into DL, so they write to memory instead of setting flags.
        Instruction lda = AC.transfer("LDA", DL), ldx = X.transfer("LDX", DL), ldy = Y.transfer("LDY", DL), stx = DL.transfer("STX", X), sty = DL.transfer("STY", Y), cpx = X.compare(), cpy = Y.compare();
        // Indexed by opcode >> 5 for opcodes whose low two bits are 01, plus 0xEB, which lands on
        // SBC at index 7. The logic operations finish through AC.setvalue, while ADC and SBC call
        // fetch themselves.
        final Instruction[] instructions = {new Instruction("ORA") {
            @Override
            public void execute() {
                AC.setvalue(AC.value | DL.value);
            }
        }, new Instruction("AND") {
            @Override
            public void execute() {
                AC.setvalue(AC.value & DL.value);
            }
        }, new Instruction("EOR") {
            @Override
            public void execute() {
                AC.setvalue(AC.value ^ DL.value);
            }
        }, new Instruction("ADC") {
            @Override
            public void execute() {
                // The carry bit is the carry in; SBC passes its inverse, so a set carry means no
                // borrow.
                ADC.execute(P & 1);
                fetch();
            }
        }, DL.transfer("STA", AC), lda, AC.compare(), new Instruction("SBC") {
            @Override
            public void execute() {
                SBC.execute((~P & 1));
                fetch();
            }
        }}, memory_shift = DL.bit_instructions(), accumulator_shift = AC.bit_instructions();
        // Each entry changes memory through DL, writes it back with DL.setvalue and then combines
        // the new value with A. That write is the last bus cycle; the flag and A updates that
        // follow only touch registers.
        Instruction[] illegal = {new Instruction("ASO") {//0x,1x
            @Override
            public void execute() {
                P &= ~1;
                // Carry is cleared first, then bit 8 of the shifted value is ORed in: DL = 0x81
                // becomes 0x102, so C = 1 and 0x02 is stored.
                P |= ((DL.value <<= 1) >> 8);
                DL.setvalue(DL.value & 0xFF);
                set_NZ(AC.value |= DL.value);
            }
        }, new Instruction("RLA") {//2x,3x
            @Override
            public void execute() {
                DL.value <<= 1;
                // The old carry fills bit 0 before the new carry is taken from bit 8.
                DL.value |= P & 1;
                P &= ~1;
                P |= (DL.value >> 8);
                DL.setvalue(DL.value & 0xFF);
                set_NZ(AC.value &= DL.value);
            }
        }, new Instruction("LSE") {//4x,5x
            @Override
            public void execute() {
                C.set((DL.value & 1) == 1);
                DL.setvalue(DL.value >> 1);
                set_NZ(AC.value ^= DL.value);
            }
        }, new Instruction("RRA") {//6x,7x
            @Override
            public void execute() {
                // The old carry enters at bit 8 before the shift, and the bit shifted out of bit 0
                // becomes the carry that ADC uses: DL = 0x03 with C set gives C = 1 and stores
                // 0x81.
                DL.value |= (P & 1) << 8;
                C.set((DL.value & 1) == 1);
                DL.setvalue(DL.value >> 1);
                ADC.execute(P & 1);
            }
        }, new Instruction("ASX") {//8x,9x
            @Override
            public void execute() {
                DL.setvalue(AC.value & X.value);
            }
        }, new Instruction("LAX") {//ax,bx
            @Override
            public void execute() {
                // X and A both receive the loaded byte; setvalue on A sets N and Z and fetches.
                AC.setvalue(X.value = DL.value);
            }
        }, new Instruction("DCP") {//cx,dx
            @Override
            public void execute() {
                // Compares after the decrement: C is set when A is at least the new value, and N
                // and Z come from the masked difference.
                DL.setvalue(DL.value - 1 & 0xFF);
                C.set(AC.value >= DL.value);
                set_NZ(AC.value - DL.value & 0xFF);
            }
        }, new Instruction("ISB") {//ex,fx
            @Override
            public void execute() {
                DL.setvalue(DL.value + 1 & 0xFF);
                // Increments memory first, and SBC then subtracts the incremented value held in
                // DL.
                SBC.execute((~P & 1));
            }
        }};
        fetchinstruction = new FetchInstruction() {
            @Override
            public void execute() {
                // Runs in the cycle after the opcode read, with the opcode still in DL, and hands
                // control to that opcode's wrapper.
                opcodes[DL.value].execute();
            }
        };
        triggerInterrupt = new FetchInstruction() {
            @Override
            public void execute() {
                // The opcode just read is dropped and PC stays pointing at it; after a dummy read
                // the interrupt push chain starts. Bit 4 is cleared so brk_2 pushes P with it
                // clear.
                clock_cycle = interrupt;
                data_bus.read();
                P = P & ~0x10;
            }

            @Override
            public boolean is_interrupt() {
                return true;
            }
        };
        // Execution starts in the interrupt push chain, and halt points there too until a stall or
        // reset() replaces it.
        halt = clock_cycle = interrupt;
        himask = getmask() & 0XFF00;
        resetvector = 0xFFFC;
        // Both lines get the same update_IRQ callback, which enable() assigns to them again later.
        IRQ = new Interrupt(update_IRQ);
        NMI = new Non_Maskable_Interrupt(update_IRQ);
        cpu_stop = new CPU_stopped();
        // Numbers each distinct mnemonic in the order it is first met while the table is filled.
        int occounter = 0;
        nz[0] = Z.mask;
        // Walks all 256 opcodes. Earlier tests take precedence, so an opcode claimed by an
        // explicit case is never reached by the broader bit patterns further down.
        for (int l = 0; l <= 0xff; l++) {
            Instruction t;
            if ((l & 0x80) == 0x80) {
                nz[l] = N.mask;
            }
            // x2 opcodes with bit 7 set and bit 4 clear (0x82, 0xC2, 0xE2) become NOP; 0xA2 is
            // left to the LDX rule.
            if ((l & 0x0F) == 2 && (l & 0x90) == 0x80 && (l != 0xa2)) {
                t = nop;
            } else {
                switch (l) {
                    case 0x08:
                        t = new Instruction("PHP") {
                            @Override
                            public void execute() {
                                // push_stack points AB at the free slot, then DL.setvalue writes P
                                // with bit 4 forced set.
                                push_stack();
                                DL.setvalue(0x10 | P);
                            }
                        };
                        break;
                    case 0x28:
                        t = new Pull_from_stack("PLP", new CPU_state() {
                            @Override
                            public void execute() {
                                byte_flag(DL.value);
                                fetch();
                            }
                        });
                        break;
                    case 0x48:
                        t = new Instruction("PHA") {
                            @Override
                            public void execute() {
                                push_stack();
                                DL.setvalue(AC.value);
                            }
                        };
                        break;
                    case 0x68:
                        // Pull_from_stack reads the byte into DL and then hands over to lda's
                        // state, which loads A, sets N and Z and fetches.
                        t = new Pull_from_stack("PLA", lda);
                        break;
                    case 0x88:
                        t = Y.decrement();
                        break;
                    case 0xA8:
                        t = Y.transfer("TAY", AC);
                        break;
                    case 0xC8:
                        t = Y.increment();
                        break;
                    case 0xE8:
                        t = X.increment();
                        break;
                    default:
                        // Opcodes with low five bits 0x18 form the flag set/clear group, except
                        // 0x98, which is TYA. Bit 5 selects set, except at 0xB8, which clears V.
                        if ((l & 0x1F) == 0x18) {
                            t = (l == 0x98) ? AC.transfer("TYA", Y) : flag_switch[l >> 6].flag_set((l & 0x20) == 0x20 && l != 0xb8);
                        } else if (l == 0) {
                            t = new Instruction("BRK") {
                                @Override
                                public void execute() {
                                    // Moves PC past the byte after the opcode and starts the push
                                    // chain in this same cycle, so the pushed PC is the opcode
                                    // address plus 2.
                                    incrementPC();
                                    interrupt.execute();
                                }
                            };
                        } else if ((l & 0x1F) == 0x10) {
                            // Branch opcodes; flags[l >> 6] chooses the tested flag and branch()
                            // uses bit 5 for the sense.
                            t = flags[l >> 6].branch(l);
                        } else {
                            switch (l) {
                                case 0x20:
                                    t = jsr;
                                    break;
                                case 0x24:
                                case 0x2C:
                                    t = bit;
                                    break;
                                case 0x40:
                                    // After P has been pulled, this state loads it, pulls PC's low
                                    // byte and hands over to rti_3 for the high byte.
                                    t = ret("RTI", new CPU_state() {
                                        @Override
                                        public void execute() {
                                            byte_flag(DL.value);
                                            pullstack();
                                            clock_cycle = rti_3;
                                            data_bus.read();
                                        }
                                    });
                                    break;
                                case 0x4C:
                                    t = new Instruction("JMP") {
                                        @Override
                                        public void execute() {
                                            // Entered with the target low byte in DL. INCPC aims
                                            // AB at the high byte, which checkIRQr reads for
                                            // setPC_FETCH.
                                            INCPC();
                                            SB = DL.value;
                                            clock_cycle = setPC_FETCH;
                                            checkIRQr();
                                        }
                                    };
                                    break;
                                case 0x60:
                                    // set_SB keeps the pulled low byte and reads the high byte
                                    // from the next stack slot before rts_3 runs.
                                    t = ret("RTS", set_SB(rts_3));
                                    break;
                                case 0x6c:
                                    t = new Instruction("JMP") {
                                        // Builds the pointer from the high byte just read and the
                                        // low byte in SB, then reads the target low byte and
                                        // continues in rti_3.
                                        final Clock_cycle jmpi_1 = new CPU_state() {

                                            @Override
                                            public void execute() {
                                                incrementPC();
                                                AB = DL.value << 8 | SB;
                                                clock_cycle = rti_3;
                                                data_bus.read();
                                            }

                                        };

                                        @Override
                                        public void execute() {
                                            INCPC();
                                            SB = DL.value;
                                            clock_cycle = jmpi_1;
                                            data_bus.read();
                                        }
                                    };
                                    break;
                                case 0x9c:
                                    t = new Instruction("SHY") {
                                        @Override
                                        public void execute() {
                                            sh(Y.value);
                                        }
                                    };
                                    break;
                                default:
                                    // Bits 7 and 6 equal 10 and the low two bits are 0, excluding
                                    // 0x80. Bit 5 selects LDY over STY.
                                    if ((l & 0xC3) == 0x80 && l != 0x80) {
                                        t = (l & 0x20) == 0x20 ? ldy : sty;
                                    } else if ((l & 0xD3) == 0xC0) {
                                        t = (l & 0x20) == 0x20 ? cpx : cpy;
                                    } else if (((l & 0x7) == 4 && (l & 0xE0) != 0x80) || (l == 0x80) || l == 0x89) {
                                        t = nop;
                                    } else if ((l & 3) == 1 || l == 0xeb) {
                                        // Low bits 01 select the eight ALU and load/store
                                        // operations by the top three bits.
                                        t = instructions[l >> 5];
                                    } else {
                                        switch (l) {
                                            case 0xaa:
                                                t = X.transfer("TAX", AC);
                                                break;
                                            case 0xbA:
                                                t = X.transfer("TSX", SP);
                                                break;
                                            case 0xCA:
                                                t = X.decrement();
                                                break;
                                            case 0x8A:
                                                t = AC.transfer("TXA", X);
                                                break;
                                            case 0x9A:
                                                t = SP.transfer("TXS", X);
                                                break;
                                            case 0x9e:
                                                t = new Instruction("SHX") {
                                                    @Override
                                                    public void execute() {
                                                        sh(X.value);
                                                    }
                                                };
                                                break;
                                            case 0x1A:
                                            case 0x3A:
                                            case 0x5A:
                                            case 0x7A:
                                            case 0xDA:
                                            case 0xFA:
                                            case 0xea:
                                                t = nop;
                                                break;
                                            default:
                                                // Low bits 10 with bit 7 clear form the shift and
                                                // rotate group. A low nibble of 0xA selects the
                                                // accumulator form, and opcode >> 5 selects the
                                                // operation.
                                                if ((l & 0x83) == 2) {
                                                    t = ((l & 0xF) == 0xA ? accumulator_shift : memory_shift)[l >> 5];
                                                } else if ((l & 0xC3) == 0x82) {
                                                    // Bits 7 and 6 equal 10 with low bits 10; bit 5
                                                    // selects LDX over STX.
                                                    t = (l & 0x20) == 0x20 ? ldx : stx;
                                                } else if ((l & 0xC3) == 0XC2) {
                                                    // Bits 7 and 6 equal 11 with low bits 10; bit 5
                                                    // selects INC over DEC.
                                                    t = (l & 0x20) == 0x20 ? inc : dec;
                                                } else if ((l == 0x0B) || l == 0x2B) {
                                                    t = anc;
                                                } else if (l == 0x4B) {
                                                    t = new Instruction("ALR") {
                                                        @Override
                                                        public void execute() {
                                                            // ANDs first, takes bit 0 as the carry, then shifts;
                                                            // setvalue sets N and Z and fetches.
                                                            AC.value &= DL.value;
                                                            C.set((AC.value & 1) == 1);
                                                            AC.setvalue(AC.value >> 1);
                                                        }
                                                    };
                                                } else if (l == 0x6b) {
                                                    t = new Instruction("ARR") {
                                                        @Override
                                                        public void execute() {
                                                            AC.value &= DL.value;
                                                            // Masking DL to 0x11 leaves only bits 0 and 4 for
                                                            // the nibble sums lb and hb that execute builds.
                                                            // ARR's setSB rotates the ANDed accumulator instead
                                                            // of adding.
                                                            DL.value &= 0x11;
                                                            ARR.execute(0);
                                                            fetch();
                                                        }
                                                    };
                                                } else if (l == 0x8b) {
                                                    t = new Instruction("ANE") {
                                                        @Override
                                                        public void execute() {
                                                            // A is ORed with 0xEE before being ANDed with X and
                                                            // the operand.
                                                            AC.setvalue((AC.value | 0xee) & X.value & DL.value);
                                                        }
                                                    };
                                                } else if (l == 0xab) {
                                                    t = new Instruction("LXA") {
                                                        @Override
                                                        public void execute() {
                                                            AC.value |= 0xee;
                                                            X.setvalue(AC.value &= DL.value);
                                                        }
                                                    };
                                                } else if (l == 0xbb) {
                                                    t = new Instruction("LAS") {
                                                        @Override
                                                        public void execute() {
                                                            // SP becomes SP AND M, and that value is copied into
                                                            // X and A; AC.setvalue sets N and Z from it.
                                                            AC.setvalue(X.value = SP.value = SP.value & DL.value);
                                                        }
                                                    };
                                                } else if (l == 0xcb) {
                                                    t = new Instruction("SBX") {
                                                        @Override
                                                        public void execute() {
                                                            // The subtraction uses the unmasked value, so its
                                                            // sign gives the carry: X AND A = 0x10 and M = 0x20
                                                            // give -0x10, so C is clear and X becomes 0xF0.
                                                            C.set(0 <= (X.value = (X.value & AC.value) - DL.value));
                                                            X.setvalue(X.value & 0xff);
                                                        }
                                                    };
                                                } else if (l == 0x93 || l == 0x9f) {
                                                    t = sha;
                                                } else if (l == 0x9b) {
                                                    t = new Instruction("SHS") {
                                                        @Override
                                                        public void execute() {
                                                            // SP and DL both take A AND X before sh() stores it.
                                                            SP.value = DL.value = AC.value & X.value;
                                                            sh(DL.value);
                                                        }
                                                    };
                                                } else {
                                                    // Every opcode still left gets one of the eight
                                                    // combined entries in illegal, again chosen by
                                                    // opcode >> 5.
                                                    t = illegal[l >> 5];
                                                }
                                        }
                                    }
                            }
                        }
                }
            }
            setInstruction(l, t);
            // Only the first opcode with a given mnemonic assigns its number.
            if (!validopcodes.containsKey(t.mnemonic)) {
                validopcodes.put(t.mnemonic, occounter++);
            }
        }
        // Makes normal decoding the state that each fetch() schedules. checkIRQ later swaps it for
        // triggerInterrupt, and brk_3 swaps it back.
        fetch = fetchinstruction;
    }

    /**
     * Chooses the wrapper that runs the addressing-mode cycles before instruction i. The tests run
     * in order and the first match wins.
     */
    private void setInstruction(int opcode, Instruction i) {
        OPCODE_6502 oc;
        // x2 opcodes other than 0x82, 0xA2, 0xC2 and 0xE2 get a wrapper built on hlt, whatever
        // instruction the constructor chose for them.
        if ((opcode & 0xf) == 2 && ((opcode & 0x90) != 0x80)) {
            oc = new OPCODE_6502(opcode, hlt) {
                @Override
                public void execute() {
                    data_bus.read();
                }
            };
        } else {
            switch (opcode) {
                case 0x6C:
                    oc = new OPCODE_6502(opcode, i) {
                        @Override
                        public String operand_text() {
                            // Indirect JMP shows its pointer in parentheses, as a label when one
                            // exists.
                            return "(" + label(readWord(), true) + ")";
                        }
                    };
                    break;
                case 0x20:
                case 0x4C:
                    oc = new OPCODE_6502(opcode, i) {
                        @Override
                        public String operand_text() {
                            return label(readWord(), true);
                        }
                    };
                    break;
                default:
                    // Immediate covers x9 with bit 4 clear, the eight opcodes matched by mask 0x9D
                    // (0x80, 0x82, 0xA0, 0xA2, 0xC0, 0xC2, 0xE0, 0xE2) and xB with bit 4 clear.
                    // For example, 0xA2 & 0x9D = 0x80, so LDX takes #.
                    if ((((opcode & 0x1F) == 9) || (opcode & 0x9D) == 0x80 || ((opcode & 0x1F) == 0x0B))) {
                        oc = new Immediate(opcode, i);
                    } else if ((opcode & 0x1F) == 0x10) {
                        // Branches use Implied so the offset byte is read before the branch runs.
                        // The listing shows the target as the signed offset added to debug_PC.
                        oc = new Implied(opcode, i) {
                            @Override
                            public String operand_text() {
                                return "$" + hex(4, (byte) readByte() + debug_PC);
                            }
                        };
                    } else if ((opcode & 0XD) == 8 && (opcode & 0X9F) != 8) {
                        oc = new Implied(opcode, i);
                    } else if ((opcode & 0X17) == 0) {
                        oc = new OPCODE_6502(opcode, i);
                    } else if ((opcode & 0x1C) == 4) {
                        oc = new Zeropage(opcode, i);
                    } else if ((opcode & 0x1C) == 0x14) {
                        oc = new ZeropageIndexed(opcode, i);
                    } else if ((opcode & 0x1C) == 0x0C) {
                        oc = new Absolute(opcode, i);
                    } else if ((opcode & 0x1C) == 0x1c || (opcode & 0x1D) == 0x19) {
                        oc = new AbsoluteIndexed(opcode, i);
                    } else if ((opcode & 0x1d) == 0x11) {
                        oc = new IndirectIndexed(opcode, i);
                    } else if ((opcode & 0x1d) == 0x01) {
                        oc = new IndexedIndirect(opcode, i);
                    } else {
                        oc = new OPCODE_6502(opcode, i);
                    }
                    break;
            }
        }
        opcodes[opcode] = oc;
    }

    private String label(int a, boolean s) {
        // Uses the symbol name for address a when memory has one; otherwise it gives four hex
        // digits, prefixed with $ only when s is true.
        return (memory.label_available[a]) ? memory.label[a] : (s ? ("$") : "") + hex(4, a);
    }

    private void set_NZ(int c) {
        // c must already be within 0..255, since it indexes the 256-entry nz table.
        P &= nz_mask;
        P |= nz[c];
    }

    private void push_stack() {
        // Points AB at the free slot and moves SP down with 8-bit wrap; the caller then writes DL
        // there. SP = 0x00 gives AB = 0x100 and SP = 0xFF.
        AB = 0x100 | SP.value;
        SP.value--;
        SP.value &= 0xff;
    }

    private void pullstack() {
        // AB takes the slot SP names before the increment, so the read that follows is a dummy
        // read; the pulled byte comes from the next slot.
        AB = 0x100 | SP.value;
        SP.value++;
        SP.value &= 0xff;
    }

    @Override
    public boolean irqtriggered() {
        // True only while the current state is a fetch cycle and the scheduled fetch is
        // triggerInterrupt.
        return clock_cycle.is_fetch_cycle() && fetch.is_interrupt();
    }

    /**
     * Implements PLA and PLP: a dummy read at the old top, then pl_1 moves AB to the next slot in
     * the stack page and reads the byte with an interrupt poll. With SP = 0xFC the reads are at
     * 0x1FC and 0x1FD, and SP ends at 0xFD.
     */
    private class Pull_from_stack extends Instruction {
        final Clock_cycle pl_1;

        public Pull_from_stack(String mnemonic, Clock_cycle instruction) {
            super(mnemonic);
            pl_1 = new CPU_state() {
                @Override
                public void execute() {
                    incABL();
                    clock_cycle = instruction;
                    checkIRQr();
                }
            };
        }

        @Override
        public void execute() {
            pullstack();
            clock_cycle = pl_1;
            data_bus.read();
        }
    }

    /**
     * Builds RTS and RTI. Two pulls advance SP twice, and the read in rts_1 returns the first byte
     * pulled, P for RTI and PC low for RTS. The given state continues from there.
     */
    private Instruction ret(String mnemonic, Clock_cycle instruction) {
        return new Instruction(mnemonic) {
            @Override
            public void execute() {
                pullstack();
                incrementPC();
                clock_cycle = rts_1;
                data_bus.read();
            }

            private final Clock_cycle rts_1 = new CPU_state() {
                @Override
                public void execute() {
                    pullstack();
                    clock_cycle = instruction;
                    data_bus.read();
                }
            };
        };
    }

    int getmask() {
        // Feeds himask, so branches compare bits 8 to 15 of the old and new PC.
        return 0xffff;
    }

    private void incABL() {
        // Increments only the low byte of AB, without carrying into the high byte: 0x12FF becomes
        // 0x1200.
        AB = AB & 0xFF00 | (((AB + 1) & 0xFF));
    }

    private void incrementPC() {
        // Advances PC alone; AB keeps pointing where the current read goes.
        PC++;
        PC &= 0xFFFF;
    }

    private void INCPC() {
        // Same as incrementPC, and also aims the bus at the new PC so the next read returns the
        // following byte.
        PC++;
        PC &= 0xFFFF;
        AB = PC;
    }

    private void checkIRQ() {
        // Only changes the state that the next fetch() schedules, so the current instruction
        // finishes first.
        if (IRQ.trigger || NMI.trigger) {
            fetch = triggerInterrupt;
        }
    }

    private void checkIRQr() {
        // Polls interrupts and issues the read in one step. irqchecked notes whether RDY held that
        // read, so the poll can be repeated when the CPU resumes.
        checkIRQ();
        data_bus.read();
        irqchecked = !data_bus.RDY;
    }

    private void byte_flag(int v) {
        P &= 0x30;
        P |= v;
        I.set((v & 0x4) == 0x4);
    }

    @Override
    protected void fetch() {
        // Reads the opcode at PC and schedules the fetch state to decode it on the next cycle; if
        // the address is marked, breakpoint() is called after the read.
        AB = PC;
        clock_cycle = fetch;
        data_bus.read();
        if (memory.breakpoint[AB]) {
            breakpoint();
        }
    }

    @Override
    protected CPU_stopped restart() {
        // Resumes after a stall: it makes the saved halt state the next one, repeats the read and
        // polls again if a poll was pending.
        return new CPU_stopped() {
            @Override
            public void execute() {
                clock_cycle = halt;
                data_bus.read();
                if (irqchecked) {
                    checkIRQ();
                    irqchecked = false;
                }
            }
        };
    }

    /**
     * Shared behaviour for A, X, Y, S and the DL latch; subclasses change how the final cycle
     * stores the value.
     */
    class Core6502_Register extends Register {
        public Core6502_Register(String name) {
            super(name);
        }

        public void setvalue(int c) {
            // Default last cycle of a register load: it stores c, sets N and Z from it and
            // fetches, so c must already be within 0..255.
            value = c;
            set_NZ(c);
            fetch();
        }

        public void update_value() {
            fetch();
        }

        public Instruction compare() {
            return new Instruction(!name.equals("A") ? "CP" + name : "CMP") {
                @Override
                public void execute() {
                    // C means no borrow: A = 0x10 and M = 0x20 give c = -0x10, so C is clear and N
                    // comes from 0xF0.
                    int c = value - DL.value;
                    C.set(c >= 0);
                    set_NZ(c & 0xFF);
                    fetch();
                }
            };
        }

        public Instruction transfer(String mnemonic, Core6502_Register from) {
            return new Instruction(mnemonic) {
                @Override
                public void execute() {
                    // Copies from.value into this register; for DL (STA, STX, STY) that store is a
                    // memory write.
                    setvalue(from.value);
                }
            };
        }

        public Instruction decrement() {
            return new Instruction("DE" + name) {
                @Override
                public void execute() {
                    // Wraps within a byte, so 0 becomes 0xFF with N set. update_value writes back
                    // for DL and fetches for the others.
                    value--;
                    set_NZ(value &= 0xff);
                    update_value();
                }
            };
        }

        public Instruction increment() {
            return new Instruction("IN" + name) {
                @Override
                public void execute() {
                    value++;
                    set_NZ(value &= 0xff);
                    update_value();
                }
            };
        }

        public Instruction[] bit_instructions() {
            // ASL and ROL take the carry from bit 8 of the shifted value; LSR and ROR take it from
            // bit 0 before the shift. ROR with value 0x01 and C set gives 0x101, so C = 1 and the
            // result is 0x80 with N set.
            return new Instruction[]{new Instruction("ASL") {
                @Override
                public void execute() {
                    value <<= 1;
                    P &= ~1;
                    P |= (value >> 8);
                    set_NZ(value &= 0xff);
                    update_value();
                }
            }, new Instruction("ROL") {
                @Override
                public void execute() {
                    value <<= 1;
                    value |= (P & 1);
                    P &= ~1;
                    P |= (value >> 8);
                    set_NZ(value &= 0xff);
                    update_value();
                }
            }, new Instruction("LSR") {
                @Override
                public void execute() {
                    C.set((value & 1) == 1);
                    set_NZ(value >>= 1);
                    update_value();
                }
            }, new Instruction("ROR") {
                @Override
                public void execute() {
                    value |= ((P & 1) << 8);
                    C.set((value & 1) == 1);
                    set_NZ(value >>= 1);
                    update_value();
                }
            }};
        }
    }

    private void sh(int v) {
        // When the index carried, the high address byte is ANDed with v; the stored byte is v AND
        // (AD >> 8) while address_rdy is set. Base 0x12F0 plus 0x20 with v = 0x0F: setAB moves AB
        // to 0x1310, this turns it into 0x0310, and 0x03 is stored.
        if (fix) {
            AB &= (v << 8) | 0XFF;
        }
        DL.setvalue(v & (address_rdy ? (AD >> 8) : 0xFF));
    }

    /**
     * ADC, SBC and ARR share one nibble-wise adder. base is the nibble value above which decimal
     * mode adjusts, s is +1 to add or -1 to subtract, and m enters the overflow test and masks the
     * carry threshold.
     */
    private final ALU ADC = new ALU(0x9, 1, -1), SBC = new ALU(0xF, -1, 0), ARR = new ALU(0x5, 1, -1) {
        @Override
        protected void setSB() {
            // Rotates the ANDed accumulator right through carry instead of adding. Z comes from
            // the rotated value, and SB keeps that value for the decimal steps.
            AC.value |= (P & 1) << 8;
            C.set((AC.value & 1) == 1);
            AC.value >>= 1;
            Z.set(AC.value == 0);
            SB = AC.value;
        }

        @Override
        protected void fixlo() {
            // Adds 6 to the low nibble only and leaves the high nibble for Dhi.
            SB = SB & 0xF0 | (SB + c0) & 0xF;
        }

        @Override
        protected void setVC() {
            // >> binds tighter than ^, so V is bit 5 of AC XOR (SB >> 1), which compares bits 5
            // and 6 while SB still equals AC. C is bit 6 of SB. The decimal test uses hb as it
            // stood before the rotate.
            V.set(((AC.value ^ SB >> 1) & 0x20) == 0x20);
            C.set((SB & 0x40) == 0x40);
            if ((P & 0X8) == 0X8) {
                Dhi(hb);
            }
        }
    };

    public class ALU {
        /**
         * c0 is the per-nibble decimal adjust (6 or -6), c1 one nibble carry (16 or -16) and c2
         * the high-nibble adjust (0x60 or -0x60).
         */
        final int base, s, m, c0, c1, c2;
        /**
         * Nibble sums from the last execute; ARR's setVC reads hb after AC has already changed.
         */
        int lb, hb;

        public ALU(int base, int s, int m) {
            this.base = base;
            this.s = s;
            this.m = m;
            this.c0 = 6 * s;
            this.c1 = 16 * s;
            this.c2 = c0 << 4;
        }

        public void execute(int c) {
            // With s = -1 both operand terms are subtracted and c acts as the borrow; in binary
            // mode SB = hb + lb is the plain result.
            lb = (AC.value & 0xF) + ((DL.value & 0xF) + c) * s;
            hb = (AC.value & 0xF0) + (DL.value & 0xF0) * s;
            setSB();
            // With D set, A = 0x09, M = 0x01 and no carry: lb = 0x0A exceeds 9, so fixlo makes SB
            // 0x10 | (0x0A + 6) & 0xF = 0x10. Z has already been taken from the binary sum in
            // setSB.
            if ((P & 0X08) == 0X08 && ((lb & 0X1F) > base)) {
                fixlo();
            }
            N.set((SB & 0x80) == 0x80);
            setVC();
            AC.value = SB & 0xff;
        }

        void setSB() {
            SB = hb + lb;
            Z.set((SB & 0XFF) == 0);
        }

        void fixlo() {
            // For SBC with A = 0x10 and M = 0x01: lb = -1, so lb & 0x1F = 0x1F exceeds 0xF, and SB
            // = 0x0F becomes (0x10 - 16) | (0x0F - 6) & 0xF = 0x09.
            SB = hb + c1 | (SB + c0) & 0xF;
        }

        void Dhi(int a) {
            // Decimal SBC of 0x00 - 0x01: after fixlo SB is -7, and -7 & 0x1F0 = 0x1F0 exceeds
            // 0xF0. SB then drops by 0x60 to -103 with C cleared, and the stored byte is 0x99.
            if ((a & 0X1F0) > (base << 4)) {
                SB = SB + c2;
                C.set(s == 1);
            }
        }

        void setVC() {
            // For ADC, m = -1 flips M's sign bit, so V is set when A and M share a sign the result
            // lacks, and C when SB reaches 0x100. For SBC, m = 0, so V needs A and M to differ in
            // sign, and C (no borrow) means SB is not negative.
            V.set(((AC.value ^ SB) & (AC.value ^ DL.value ^ m) & 0x80) == 0x80);
            C.set(SB >= (0x100 & m));
            if ((P & 0X08) == 0X08) {
                Dhi(SB);
            }
        }
    }

    protected class I_Flag extends Flag {
        public I_Flag() {
            super("I", 2);
        }

        @Override
        public void set(boolean b) {
            if (b) {
                P |= mask;
            } else {
                P &= ~mask;
            }
            IRQ.allowtrigger = !b;
            IRQ.trigger();
        }

        @Override
        public Instruction flag_set(boolean state) {
            // SEI and CLI get their own restart state. After a stall it runs the saved state, sets
            // nop as the next one, polls interrupts unconditionally and clears irqchecked.
            Instruction flag_set = super.flag_set(state);
            flag_set.restart = new CPU_stopped() {
                @Override
                public void execute() {
                    halt.execute();
                    clock_cycle = nop;
                    checkIRQ();
                    irqchecked = false;
                }

            };
            return flag_set;
        }
    }

    class Flag {
        final int mask;
        final String id;

        public void set(boolean b) {
            if (b) {
                P |= mask;
            } else {
                P &= ~mask;
            }
        }

        public Flag(String id, int i) {
            this.id = id;
            // Bit position i becomes the mask used by set and by branch tests.
            mask = 1 << i;
        }

        public Instruction flag_set(boolean state) {
            // Builds SEx or CLx from the flag's id, so id C with state true gives SEC.
            return new Instruction((state ? "SE" : "CL") + id) {
                @Override
                public void execute() {
                    set(state);
                    fetch();
                }
            };
        }

        public Instruction branch(int opcode) {
            return new Instruction(branch_mnemonics[opcode >> 5]) {
                // The flag value for which the branch is not taken: 0 for opcodes with bit 5 set
                // (BMI, BVS, BCS, BEQ), the mask for the others.
                final int fs = ((opcode & 0x20) == 0x20) ? 0 : mask;

                @Override
                public void execute() {
                    // Moves PC past the offset byte; a branch not taken fetches at once, a taken
                    // one keeps the offset in SB for branch_1.
                    incrementPC();
                    if ((P & mask) == fs) {
                        fetch();
                    } else {
                        SB = DL.value;
                        AB = PC;
                        clock_cycle = branch_1;
                        data_bus.read();
                    }
                }

                private final Clock_cycle branch_1 = new CPU_state() {
                    @Override
                    public void execute() {
                        // Adds the signed offset. If the high byte still matches the old PC in AB,
                        // it fetches now; otherwise it spends a dummy read with an interrupt poll
                        // before nop fetches. PC = 0x10F0 with offset 0x20 gives 0x1110, which
                        // crosses the page. Results below 0 or above 0xFFFF also change the high
                        // byte, so the masking in that path covers them.
                        PC += (byte) SB;
                        if (((PC ^ AB) & himask) == 0) {
                            fetch();
                        } else {
                            PC &= 0xFFFF;
                            clock_cycle = nop;
                            checkIRQr();
                        }
                    }
                };
            };
        }
    }

    private class Absolute extends OPCODE_6502 {
        public Absolute(int value, Instruction instruction) {
            super(value, instruction);
            // abs reads both address bytes, then getMode's state forms the address from DL and SB.
            start = abs(getMode());
        }

        @Override
        public String operand_text() {
            return label(readWord(), true);
        }
    }

    private class AbsoluteIndexed extends OPCODE_6502 {
        final Core6502_Register index;

        public AbsoluteIndexed(int value, Instruction instruction) {
            super(value, instruction);
            // index() selects Y for the ,Y forms, and X otherwise.
            index = index(value) ? Y : X;
            start = abs(mode_start());
        }

        Clock_cycle mode_start() {
            final Clock_cycle mode = getMode();
            // Writes and read-modify-write always spend the extra cycle at the corrected address.
            // A read without a carry goes straight to the instruction, and a carry costs one more
            // read at AD.
            return (rmw() > 0) ? (new CPU_state() {
                @Override
                public void execute() {
                    getAddress();
                    clock_cycle = mode;
                    data_bus.read();
                }
            }) : (new CPU_state() {
                @Override
                public void execute() {
                    getAddress();
                    if (SB < 0X100) {
                        clock_cycle = instruction;
                        checkIRQr();
                    } else {
                        clock_cycle = mode;
                        data_bus.read();
                    }
                }
            });
        }

        @Override
        protected void setAB() {
            if (fix) {
                AB = AD;
            }
        }

        private void getAddress() {
            // For $12F0,X with X = 0x20: SB = 0x110, AB = 0x1210 and fix is true, so the first
            // read goes to 0x1210 and the corrected one to AD = 0x1310.
            SB += index.value;
            AB = DL.value << 8 | (SB & 0xFF);
            fix = SB > 0xFF;
            AD = (AB + 0x100) & 0xFFFF;
            address_rdy = data_bus.RDY;
        }

        @Override
        public String operand_text() {
            return label(readWord(), true) + "," + index.name;
        }
    }

    private class Immediate extends OPCODE_6502 {
        public Immediate(int value, Instruction instruction) {
            super(value, instruction);
        }

        @Override
        public String operand_text() {
            return "#$" + hex(2, readByte());
        }

        @Override
        public void execute() {
            // AB aims at the operand byte while PC moves past it, so the instruction's cycle finds
            // the operand in DL.
            INCPC();
            clock_cycle = instruction;
            incrementPC();
            checkIRQr();
        }
    }

    private class Implied extends OPCODE_6502 {
        public Implied(int value, Instruction instruction) {
            super(value, instruction);
        }

        @Override
        public void execute() {
            // The byte after the opcode is read with an interrupt poll, and PC points at it; the
            // instruction runs on the next cycle.
            INCPC();
            clock_cycle = instruction;
            checkIRQr();
        }
    }

    private class IndexedIndirect extends OPCODE_6502 {
        public IndexedIndirect(int value, Instruction instruction) {
            super(value, instruction);
            final Clock_cycle abs = set_SB(getMode());
            start = zp(new CPU_state() {
                @Override
                public void execute() {
                    // AB is a zero-page address here, so adding X wraps within page zero, and
                    // set_SB later wraps the second pointer byte the same way: ($FF,X) with X = 0
                    // reads $FF and $00.
                    AB = AB & 0XFF00 | (AB + X.value) & 0XFF;
                    clock_cycle = abs;
                    data_bus.read();
                }
            });
        }

        @Override
        public String operand_text() {
            return "($" + hex(2, readByte()) + ",X)";
        }
    }

    private class IndirectIndexed extends AbsoluteIndexed {
        public IndirectIndexed(int value, Instruction instruction) {
            super(value, instruction);
            // Reads the pointer from zero page (low byte, then high byte at the next address with
            // wrap), then reuses AbsoluteIndexed's Y-indexing states.
            start = zp(set_SB(mode_start()));
        }

        @Override
        public String operand_text() {
            return "($" + hex(2, readByte()) + "),Y";
        }
    }

    private class Zeropage extends OPCODE_6502 {
        public Zeropage(int value, Instruction instruction) {
            super(value, instruction);
            start = getMode();
        }

        @Override
        public String operand_text() {
            return "$" + hex(2, readByte());
        }

        @Override
        protected void setAB() {
            // Moves PC past the operand and uses the operand byte itself as the address.
            incrementPC();
            AB = DL.value;
        }
    }

    private class ZeropageIndexed extends OPCODE_6502 {
        final Core6502_Register index;

        public ZeropageIndexed(int value, Instruction instruction) {
            super(value, instruction);
            index = index(value) ? Y : X;
            start = zp(getMode());
        }

        @Override
        public String operand_text() {
            return "$" + hex(2, readByte()) + "," + index.name;
        }

        @Override
        protected void setAB() {
            // Wraps within page zero: $F0,X with X = 0x20 addresses $10.
            AB = (AB + index.value) & 0xff;
        }
    }

    private class OPCODE_6502 extends OPCODE {
        /**
         * First state after the operand read; by default it is the instruction itself.
         */
        Clock_cycle start;

        public OPCODE_6502(int value, Instruction instruction) {
            super(value, instruction);
            start = instruction;
        }

        public Clock_cycle getMode() {
            // Read-modify-write: the read is followed by a write of the unchanged byte before the
            // instruction's cycle writes the result.
            if (rmw() == 1) {
                return new CPU_state() {
                    @Override
                    public void execute() {
                        setAB();
                        clock_cycle = rwm;
                        data_bus.read();
                    }

                    private final Clock_cycle rwm = new CPU_state() {
                        @Override
                        public void execute() {
                            clock_cycle = instruction;
                            data_bus.write();
                        }
                    };
                };
            } else if (rmw() == 2) {
                // Write-only: the instruction's own write issues the bus cycle in this same step.
                return new CPU_state() {
                    @Override
                    public void execute() {
                        setAB();
                        instruction.execute();
                    }

                };
            } else {
                return new CPU_state() {
                    @Override
                    public void execute() {
                        setAB();
                        // Read-only: reads the target with an interrupt poll; the instruction runs
                        // next with the byte in DL.
                        clock_cycle = instruction;
                        checkIRQr();
                    }
                };
            }
        }

        @Override
        public String disassemble() {
            String t = instruction.mnemonic + " " + operand_text();
            // Pads the text to 11 characters so that the trace columns line up.
            while (t.length() < 11) {
                t += " ";
            }
            return t;
        }

        @Override
        public void execute() {
            // Reads the byte after the opcode: the operand, or a dummy read for one-byte forms.
            INCPC();
            clock_cycle = start;
            data_bus.read();
        }

        // 1: read-modify-write, 2: write only, 0: read only
        int rmw() {
            // 0xE6 (INC zp) meets (value & 6) == 6 and has top bits 11, so it returns 1; 0x86 (STX
            // zp) has top bits 10, and 0x86 & 0xE4 = 0x84 returns 2.
            if ((((value & 6) == 6 || (value & 0x1b) == 0x1b) || (value & 0xf) == 3) && (value & 0xC0) != 0x80) {
                return 1;
            }
            if ((value & 0xe4) == 0x84 || (value == 0x99) || (value == 0x9B) || (value & 0xed) == 0x81) {
                return 2;
            }
            return 0;
        }

        void setAB() {
            // Absolute target: high byte just read, low byte saved in SB.
            AB = DL.value << 8 | SB;
        }

        public CPU_state zp(final Clock_cycle mode) {
            // Moves PC past the operand, aims AB at the zero-page byte in DL and reads it, giving
            // mode a cycle in which to index or take the pointer.
            return new CPU_state() {
                @Override
                public void execute() {
                    incrementPC();
                    AB = DL.value;
                    clock_cycle = mode;
                    data_bus.read();
                }

            };
        }

        public CPU_state abs(final Clock_cycle mode) {
            // Reads the high operand byte at PC + 1 with the low byte saved in SB; PC is then
            // advanced past the operand while AB stays on it.
            return new CPU_state() {
                @Override
                public void execute() {
                    INCPC();
                    SB = DL.value;
                    clock_cycle = mode;
                    data_bus.read();
                    incrementPC();
                }
            };
        }
    }

    private CPU_state set_SB(final Clock_cycle next) {
        return new CPU_state() {
            @Override
            public void execute() {
                // Saves the low byte and reads the following byte within the same page.
                SB = DL.value;
                incABL();
                clock_cycle = next;
                data_bus.read();
            }
        };
    }

    @Override
    protected Data_Bus getRDY_true() {
        return new Data_Bus_6502(true);
    }

    @Override
    protected Data_Bus_6502 getRDY_false() {
        return new Data_Bus_6502(false) {
            @Override
            public void read() {
                halt = clock_cycle;
                clock_cycle = cpu_stop;
            }

            @Override
            public void write() {
                RDY_true.write();
            }
        };
    }

    protected class Data_Bus_6502 extends Data_Bus {

        public Data_Bus_6502(boolean RDY) {
            super(RDY);
        }

        @Override
        public void read() {
            // The bank fetches the byte into memory.data, which is then latched into DL.
            memory.bank.getByte();
            DL.value = memory.data;
        }

        @Override
        public void write() {
            memory.data = DL.value;
            memory.bank.setByte();
        }
    }

    private boolean index(int opcode) {
        // True for the ,Y forms: 0x15 matches (zp),Y and abs,Y on x1/x3/x9/xB, and 0xD6 matches
        // 0x96, 0x97, 0xB6, 0xB7, 0x9E, 0x9F, 0xBE and 0xBF. For example, 0xB6 & 0xD6 = 0x96.
        return ((opcode & 0X15) == 0x11) || ((opcode & 0XD6) == 0X96);
    }

    @Override
    public void reset() {
        // After the current state's start(), the reset chain runs next; with SP = 0 it leaves SP
        // at 0xFD, and irq_vector makes brk_3 read the vector from 0xFFFC.
        halt = interrupt;
        clock_cycle.start();
        clock_cycle = reset;
        irq_vector = resetvector;
        irqchecked = false;
        SP.value = 0;
        cpu_halt = false;
    }

    @Override
    public void enable() {
        IRQ.update_IRQ = NMI.update_IRQ = update_IRQ;
        I.set((P & I.mask) == I.mask);
    }

    @Override
    protected void updateirqs() {
        IRQ.apply_pending_states();
        NMI.apply_pending_states();
    }

    @Override
    public String disassemble() {
        // debug_PC is set to PC + 1 for operand_text, whose branch form adds the signed offset
        // byte to it.
        debug_PC = PC + 1;
        String d = clock_signal.master_clock.tick + ": ";
        while (d.length() < 12) {
            d = " " + d;
        }
        d += hex(4, PC) + ":";
        // The instruction text appears only on fetch cycles, when DL holds the opcode just read;
        // other cycles get blanks of the same width.
        d += (clock_cycle.is_fetch_cycle()) ? opcodes[DL.value].disassemble() + "   " : "              ";
        d += hex(4, AB) + " " + hex(2, DL.value) + "    " + hex(2, AC.value) + " " + hex(2, X.value) + " " + hex(2, Y.value) + " " + hex(2, SP.value) + " " + flags(P) + " ";
        d += ((fetch.is_interrupt()) ? "IRQ" : "---") + " " + IRQ.flags + " " + NMI.flags + " ";
        return d;
    }

    private String flags(int p) {
        // Uppercase when a bit is set, lowercase when it is clear; bit 5 shows as 1 or 0.
        String t = "";
        t += (p & 0X80) == 0X80 ? "N" : "n";
        t += (p & 0X40) == 0X40 ? "V" : "v";
        t += (p & 0X20) == 0X20 ? "1" : "0";
        t += (p & 0X10) == 0X10 ? "B" : "b";
        t += (p & 0X08) == 0X08 ? "D" : "d";
        t += (p & 0X04) == 0X04 ? "I" : "i";
        t += (p & 0X02) == 0X02 ? "Z" : "z";
        t += (p & 0X01) == 0X01 ? "C" : "c";
        return t;
    }

    @Override
    public void find(String s) {
        validargs = 0;
        if (s.length() < 3) {
            return;
        }
        readmode = 1;
        String mnemonic = s.substring(0, 3);
        if (s.length() > 3) {
            s = s.substring(3);
        } else {
            s = "";
        }
        for (int l = 0; l < 256; l++) {
            validargs = 0;
            if (opcodes[l].instruction.mnemonic.equalsIgnoreCase(mnemonic)) {
                String oc = opcodes[l].operand_text();
                if (oc.equalsIgnoreCase(s.replaceAll("[0-9a-fA-F]", "0"))) {
                    if (!Objects.equals(s, "")) {
                        convert(s);
                    }
                    validargs++;
                    // 0x1A comes before 0xEA in the scan and both are NOP with no operand, so the
                    // result is changed to 0xEA.
                    args[0] = (l == 0x1a) ? 0xea : l;
                    break;
                }
            }
        }
        readmode = 0;
    }

    private void convert(String s) {
        String number;
        char c;
        int pos = 0, size = 2;
        // Skips leading characters until one that can start a value: $, %, a digit, a letter, '.',
        // '<' or '>'.
        c = s.charAt(pos++);
        while (pos < s.length() && c != '$' && c != '%' && !(c >= '0' && c <= '9') && !((c >= 'a') && (c <= 'z')) && !((c >= 'A') && (c <= 'Z')) && c != '.' && c != '<' && c != '>') {
            c = s.charAt(pos++);
        }
        // Exactly four hex digits after $ force a two-byte operand even for a small value: $0012
        // gives args 0x12 and 0x00.
        if (c == '$' && s.substring(pos).matches("[0-9a-fA-F]{4}([,)].*)?")) {
            size = 4;
        }
        String t, dummyvalue = (c == '<' || c == '>' || size == 4) ? "ff" : "ffff";
        number = "";
        boolean valid = true;
        // Gathers characters up to a comma, closing parenthesis, space, tab or the end of the
        // string.
        while (valid) {
            number += c;
            if (pos < s.length()) {
                c = s.charAt(pos);
            }
            if (pos >= s.length() || (c == ',' || c == ')' || c == ' ' || c == '\t')) {
                valid = false;
            } else {
                pos++;
            }
        }
        t = constant.convertnumber(number, true);
        // An empty result adds no operand bytes; a result of "." is replaced by dummyvalue.
        if (Objects.equals(t, "")) {
            return;
        } else if (Objects.equals(t, ".")) {
            t = dummyvalue;
        }
        int dec = Integer.parseInt(t, 16);
        // Low byte first; the high byte is added when the value exceeds 0xFF or four digits were
        // given. $1234 gives 0x34 and then 0x12.
        args[1] = dec & 0xFF;
        validargs++;
        if (dec > 0xFF || size == 4) {
            args[2] = dec >> 8;
            validargs++;
        }
    }

    @Override
    public void snapshot() {
        // Each value passes through snapshot with its width and the result is stored back; the
        // clocks are synced right after the tick is handled.
        memory.master_clock.tick = snapshot(DWORD, memory.master_clock.tick);
        clock_signal.sync_clocks();
        AC.value = snapshot(BYTE, AC.value);
        X.value = snapshot(BYTE, X.value);
        Y.value = snapshot(BYTE, Y.value);
        SP.value = snapshot(BYTE, SP.value);
        PC = snapshot(WORD, PC);
        P = snapshot(BYTE, P);
        byte_flag(P);
        DL.value = snapshot(BYTE, DL.value);
    }

    @Override
    public String list() {
        return show_opcodes(opcodes, 7);
    }

    @Override
    public String get_state_labels() {
        return "   Clock   PC   A  X  Y  SP  NV-BDIZC  " + memory.get_state_labels();
    }

    @Override
    public String get_state_values() {
        return pad(10, clock_signal.master_clock.tick) + " " + hex(4, PC) + " " + hex(2, AC.value) + " " + hex(2, X.value) + " " + hex(2, Y.value) + " " + hex(2, SP.value) + "  " + bool(8, P, 0) + "  " + memory.get_state_values();
    }
}
