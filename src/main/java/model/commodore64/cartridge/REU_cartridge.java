/*
 * Emulates a RAM expansion cartridge: the C64 programs it through registers in the IO2 page, and a
 * started transfer hands the bus to the inner REU_cpu, whose cycle state moves one byte (or half a
 * swap) per cycle between C64 memory and the int arrays held by REU_c64. writeIO2 and readIO2 keep
 * each address and length as a working value plus a reload copy used by autoload. A command either
 * starts at once or, when bit 4 is clear, arms a slow-clock poll that starts it on the first bus
 * access to $ff00. transfer and getaddress do the first access, then REUcycle alternates a step
 * method with the bus access it sets up until end() lets the main cpu back on the bus.
 */
package model.commodore64.cartridge;

import common.Microprocessor;
import common.ROM;
import common.Support_Cycle;
import common.pin.Input;
import common.pin.Master_Clock;

import device.drive.disk.File_format;
import device.drive.disk.File_loader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

import model.commodore64.C64memory;

import zalrito.video.VIC_II;

/**RAM expansion unit. Transfers are done by a separate REU_cpu that takes over the bus from the C64 cpu.
 */

public class REU_cartridge extends Cartridge {

    /**
     * Expansion RAM store; supplies the bank arrays, the address mask and the constant bits ORed
     * into register reads.
     */
    private final REU_c64  reu;
    /**
     * Bus master installed as memory.cpu while a transfer runs.
     */
    private final REU_cpu  reucpu;
    /**
     * False while a $ff00 wait is pending; execute_delay keeps rescheduling itself only while this
     * is false.
     */
    private       boolean  ff00;
    /**
     * Set by end(); REUcycle checks it after that cycle's bus access to give the bus back, then
     * clears it.
     */
    private       boolean  end;
    /**
     * Latched on the first verify mismatch so the transfer stops instead of comparing again;
     * cleared by end().
     */
    private       boolean  comparefail;
    /**
     * Decoded from the interrupt mask register: bit 7 enables any REU interrupt, bit 6 end of
     * block, bit 5 verify error.
     */
    private       boolean  IRQallowed;
    private       boolean  EOBirq;
    private       boolean  VEirq;
    private       boolean  execute;
    /**
     * Command bits 0-1: 0 C64 to REU, 1 REU to C64, 2 swap, 3 verify.
     */
    private       int type;
    /**
     * Autoload (command bit 5): end() restores the working registers from the load copies.
     */
    private       boolean  load;
    /**
     * swap_byte holds the REU byte that a swap writes to the C64 on its second cycle.
     */
    private       int control,swap_byte,interrupt;
    /**
     * From control bits 7 and 6: keep the C64 or REU address fixed instead of incrementing it.
     */
    private       boolean  c64fixed;
    private       boolean  reufixed;
    /**
     * Copy of the menu checkbox state, changed only through fix_reu on the emulator thread.
     */
    private       boolean  reufix;
    /**
     * Each load value is the copy written by the C64; its working counterpart is advanced by
     * transfers and read back by readIO2.
     */
    private       int command,loadbaseaddress,loadlength,transferlength;
    private       int loadreuaddress,baseaddress,reubaseaddress;
    /**
     * Bit 7 interrupt pending, bit 6 end of block, bit 5 verify error; reading status clears these
     * three.
     */
    private       int status;
    /**
     * Bank array chosen by the upper bits of register 6 and indexed by reubaseaddress.
     */
    private       int[] reu_bank;
    private       int size;
    /**
     * The main cpu's IRQ line and the slot number this cartridge holds on it.
     */
    private final Input IRQ;
    private final int   IRQnumber;
    private final JCheckBoxMenuItem reu_ba_fix;
    private final File_loader file_loader;

    /**
     * Starts with the BA fix on and 512 KB of expansion RAM; initreu also runs reset, so the
     * registers begin at their power-on values.
     */
    public REU_cartridge(C64memory main) {
            super(main);
            IRQ       = main.maincpu.IRQ;
            IRQnumber = IRQ.getStateNumber();
            reu_ba_fix = new JCheckBoxMenuItem();
            reu_ba_fix.setState(true); // starts with fix
            reufix    = reu_ba_fix.isSelected();
            reucpu    = new REU_cpu(main);
            reu       = new REU_c64();
            initreu(3);// 512 KB
            file_loader = new File_loader(new File_format[]{reu},"REU",new File("./reu"));
    }

    @Override
    public void writeIO2() { // df00 - df1f
            switch (memory.cpu.AB&0x1f) { // only last 5 bits decoded
                case 0x00:
                        System.out.println("writing REU status register not implemented "+memory.data);
                        break; //REUSTATUS
                case 0x01:
                        // Writing the command register may start a transfer at once.
                        execute();
                        break; //REUCOMMAND
                case 0x02:
                        // Each byte write updates the reload copy and copies it to the working
                        // address; writing 0x34 to register 2 and 0x12 to register 3 gives 0x1234
                        // in both.
                        loadbaseaddress = (loadbaseaddress&0xff00)|memory.data;
                        baseaddress     = loadbaseaddress;
                        break;
                case 0x03:
                        loadbaseaddress = (loadbaseaddress&0xff)|(memory.data<<8);
                        baseaddress     = loadbaseaddress;
                        break;
                case 0x04:
                        loadreuaddress = (loadreuaddress&0xffff00)|memory.data;
                        reubaseaddress = loadreuaddress;
                        break;
                case 0x05:
                        loadreuaddress = (loadreuaddress&0xff00ff)|(memory.data<<8);
                        reubaseaddress = loadreuaddress;
                        break;
                case 0x06:
                        // Bits 3 and up select a bank array, bits 0-2 become address bits 16-18;
                        // e.g. 0x0d selects get_bank(1) with bits 16-18 set to 5. The working
                        // address keeps its own low 16 bits instead of being reloaded.
                        reu_bank       = reu.get_bank(memory.data>>3);
                        loadreuaddress = (loadreuaddress&0xffff)|((memory.data&7)<<16);
                        reubaseaddress = (reubaseaddress&0xffff)|((memory.data&7)<<16);

                        break;
                case 0x07:
                        loadlength     = (loadlength&0xff00)|memory.data;
                        transferlength = loadlength;
                        break;
                case 0x08:
                        loadlength     = (loadlength&0xff)|(memory.data<<8);
                        transferlength = loadlength;
                        break;
                case 0x09:
                        // Bits 0-4 read back as 1. If the new mask enables a cause whose status
                        // bit (6 or 5) is already set, bit 7 is set and the IRQ is asserted
                        // immediately.
                        interrupt     = memory.data|0x1f;
                        IRQallowed    = ((interrupt&0x80)==0x80);
                        EOBirq        = ((interrupt&0x40)==0x40);
                        VEirq         = ((interrupt&0x20)==0x20);
                        if (IRQallowed && ((interrupt&status&0x60)!=0)) { //check if IRQ should go to the CPU
                            status = status|0x80;
                            IRQ.clearstate(IRQnumber);
                        }
                        break;
                case 0x0a:
                        control = memory.data;
                        reufixed = ((control&0x40)==0x40);
                        c64fixed = ((control&0x80)==0x80);
                        break;
            }
    }

    @Override
    public void readIO2() { // df00 - df1f
            switch (memory.cpu.AB&0x1f) { // only last 5 bits decoded

                case 0x00:
                        // Returns status, then clears bits 7-5 and releases the IRQ, acknowledging
                        // the interrupt.
                        memory.data = status;
                        status = (status&~0xe0);
                        IRQ.setstate(IRQnumber);
                        break;
                case 0x01:
                        memory.data=command;
                        break;
                case 0x02:
                        memory.data=baseaddress&0xff;
                        break;
                case 0x03:
                        memory.data=baseaddress>>8;
                        break;
                case 0x04:
                        memory.data=reubaseaddress&0xff;
                        break;
                case 0x05:
                        memory.data=(reubaseaddress>>8)&0xff;
                        break;
                case 0x06:
                        // reu.mask limits the reported bank bits to the configured size, and
                        // reu.bits_set is ORed in.
                        memory.data=reu.bits_set|(((reubaseaddress&reu.mask)>>16)&0xff);
                        break;
                case 0x07:
                        memory.data=transferlength&0xff;
                        break;
                case 0x08:
                        memory.data=transferlength>>8;
                        break;
                case 0x09:
                        // Unused bits read as 1: 0x1f here, 0x3f in the control register.
                        memory.data=interrupt|0x1f;
                        break;
                case 0x0a:
                        memory.data=control|0x3f;
                        break;
                default:
                        // Registers 0x0b-0x1f read 0xff.
                        memory.data=0xff;
                        break;
            }
    }

    /**
     * DL holds the C64 byte read by the previous access, and on the first step start moves the
     * base past the address getaddress already read. Trace with base B, length 2: prefetch reads
     * B; step 1 stores it, sets AB to B+1 and base to B+2; step 2 stores byte B+1 and ends with
     * base B+2 and the REU address two past its start.
     */
    private void C64toREU() {
        if (start) updatebase();
        reu_bank[reubaseaddress] = reucpu.DL;
        reucpu.AB  = baseaddress;
        updatereubase();
        // The length register stops at 1, not 0, when the block ends.
        if (transferlength== 1) {
            endoftransfer();
            end();
        } else {
            transferlength--;
            updatebase();
        }
    }

    /**
     * Loads the REU byte into DL and points AB at the C64 address; REUcycle then writes it. Both
     * addresses advance afterwards, ending one past the block.
     */
    private void REUtoC64() {
        reucpu.DL      = reu_bank[reubaseaddress];
        reucpu.AB      = baseaddress;
        updatereubase();
        updatebase();
        if (transferlength==1) { //transferlength becomes 0 ==> end of transfer reached
                endoftransfer();
                end();
        } else transferlength--;
    }

    /**
     * Takes two cycles per byte. On a read cycle DL holds the C64 byte: it goes to the REU, and
     * the earlier REU byte in swap_byte becomes a write to the same C64 address. On the write
     * cycle addresses and length advance, the next REU byte is saved and the next access reads the
     * C64 again.
     */
    private void swap() {
        if (reucpu.RW) { //RW=1 read from cpu
                reu_bank[reubaseaddress] = reucpu.DL;
                reucpu.DL = swap_byte;
                reucpu.RW = false;
        }
        else {
                updatereubase();
                updatebase();
                if (transferlength==1) {    //transferlength becomes 0 ==> end of transfer reached
                        endoftransfer();
                        end();
                } else transferlength--;

                // Saved before the next read cycle overwrites this REU cell.
                swap_byte = reu_bank[reubaseaddress];
                reucpu.RW = true;
        }
        reucpu.AB = baseaddress;
    }

    /**
     * On the first mismatch, status bit 5 and, if enabled, the IRQ are set; unless that was the
     * last byte, the next step calls end() without end of block. The C64 address stops advancing
     * once comparefail is set.
     */
    private void verify() {
            if (start)updatebase();
            reucpu.AB = baseaddress;
            if (!(comparefail)&&(reucpu.DL != reu_bank[reubaseaddress])) {
                status=status|0x20;
                comparefail=true;
                if(VEirq && IRQallowed) {
                    status=status|0x80;
                    IRQ.clearstate(IRQnumber);
                }
                if (transferlength==1) { //transferlength becomes 0 ==> end of transfer reached
                    updatereubase();
                    endoftransfer();
                    end();
                }
            } else {
                updatereubase();
                if (transferlength==1) { //transferlength becomes 0 ==> end of transfer reached
                    // On the last byte, end of block is set unless this byte also fails after an
                    // earlier mismatch.
                    if (!(comparefail&&(reucpu.DL != reu_bank[reubaseaddress]))) endoftransfer();
                    end();
                } else if (!comparefail) updatebase();
                else end();
            }
            // end stays true until REUcycle clears it, so the step that ends the transfer does not
            // decrement the length.
            if (!end) transferlength--;
    }

    /**
     * The mask wraps the REU address within the configured size.
     */
    private void updatereubase() {
        reubaseaddress+=(reufixed)?0:1;
        reubaseaddress&=reu.mask;
    }

    /**
     * Wraps at 64 KB: 0xffff + 1 becomes 0x0000.
     */
    private void updatebase() {
        baseaddress+=(c64fixed)?0:1;
        baseaddress&=0xffff;
    }

    // ********************* STATE CYCLES **********************

    private final Master_Clock.Support_Cycle_update execute_delay = memory.slow_clock.register_support_cycle(new Support_Cycle() {
        // Reschedules itself each slow-clock cycle while ff00 is false; transfer() sets ff00, so
        // polling ends when the transfer starts.
        @Override public void execute() {
                if (!ff00&&memory.cpu.AB == 0xff00) { // start the pending transfer once the cpu accesses $ff00
                        transfer();
                }
                if (!ff00) memory.slow_clock.schedule_cycle(execute_delay);
        }
    });

    /**
     * True from getaddress until the first step, telling the C64 to REU and verify steps that the
     * first C64 address was already read.
     */
    private boolean start;

    /**
     * Decodes bit 7 execute, bit 5 autoload, bit 4 start without waiting, bits 0-1 type; e.g. 0x90
     * starts a C64 to REU copy at once and 0x80 arms the $ff00 wait. With bit 7 clear nothing
     * starts.
     */
    private void execute() {
        command = memory.data;
        execute = ((command&0x80)==0x80);
        load    = ((command&0x20)==0x20);
        ff00    = ((command&0x10)==0x10);
        type    = command&3;
        if (ff00) {if (execute) transfer();} // execute immediately
        else if (execute) {
                memory.slow_clock.schedule_cycle(execute_delay); // wait for an access to $ff00
                execute = true;
                command = command|0x80;
        }
    }

    /**
     * Sets end-of-block status bit 6 and, when both enables are on, bit 7 plus the IRQ.
     */
    private void endoftransfer() {
        status=status|0x40;
        if (IRQallowed && EOBirq) {
            status=status|0x80;
            IRQ.clearstate(IRQnumber);
        }
    }

    /**
     * Clears command bit 7 and sets bit 4, so the command register shows no pending $ff00 wait.
     * With autoload the working registers return to their load copies, ready to repeat the same
     * block.
     */
    private void end() {
        end=true;
        command=command&0x7f;
        execute=false;
        command=command|0x10;
        ff00=true;
        comparefail=false;
        if (load) {
                reubaseaddress  = loadreuaddress;
                baseaddress     = loadbaseaddress;
                transferlength  = loadlength;
        }
    }

    /**
     * memory.cpu refers to reucpu from here until REUcycle restores maincpu after end().
     */
    private void transfer() {
        ff00    = true;
        memory.cpu = reucpu;
        // A length of 0 means 65536 bytes.
        if (transferlength==0) transferlength=0x10000;
        reubaseaddress&=reu.mask;
        getaddress();
    }

    /**
     * Does the first access: a REU to C64 copy takes the REU byte into DL, other types read the
     * C64 byte at baseaddress into DL, and a swap also saves the REU byte it will write back.
     */
    private void getaddress() {
        start=true;
        reucpu.AB = baseaddress; // Address bus REU
        switch (type) { // transfertype
            case 0: //C64=>REU
                reucpu.RW = true; // read data from C64
                break;
            case 1: //REU=>C64
                reucpu.RW = false; //write data to C64
                break;
            case 2: //swap
                reucpu.RW = true;
                swap_byte = reu_bank[reubaseaddress];
                break;
            case 3: //verify
                reucpu.RW = true;
        }
        if (!(reucpu.RW)) reucpu.DL = reu_bank[reubaseaddress];
        else {
            memory.bank.getByte();
            reucpu.DL=memory.data;
        }
    }

    /**
     * Shares the main cpu's clock_signal but runs REUcycle as its cycle state; RW and DL carry the
     * direction and data of the current bus access.
     */
    private class REU_cpu extends Microprocessor {

        public        boolean RW;
        public        int     DL;
        private final Microprocessor maincpu;
        private final VIC_II vicii;

        public REU_cpu(C64memory memory) {
            super(memory);
            vicii     = memory.vicii;
            maincpu   = memory.maincpu;
            clock_signal = memory.cpu.clock_signal;
            clock_cycle = new REUcycle();
        }

        /**Performs one transfer step per cycle while the bus is available to the REU.
         */
        private class REUcycle extends CPU_state {
            @Override
            public void execute() {
                // A step runs only while the main cpu's RDY is high or, with the BA fix, in VIC-II
                // cycle 13, or in cycle 12 when vicii.DMA is nonzero; otherwise the cycle changes
                // nothing.
                if (maincpu.data_bus.RDY || (reufix && ((vicii.getcycle()==12 && vicii.DMA!=0)||(vicii.getcycle() == 13)))) {
                    switch (type) {
                            case 0x00: //C64=>REU
                                    C64toREU();
                                    break;
                            case 0x01: //REU=>C64
                                    REUtoC64();
                                    break;
                            case 0x02: //swap
                                    swap();
                                    break;
                            case 0x03: //verify
                                    verify();
                                    break;
                    }
                    // Then the access the step set up: a write of DL when RW is false, else a read
                    // into DL that the next step uses.
                    start=false;
                    if (!RW) {
                            memory.data     = DL;
                            memory.bank.setByte(); //write to ram
                    }
                    else {
                            memory.bank.getByte();

                            DL=memory.data;
                    }
                    // The bus returns to the main cpu only after this final access.
                    if (end) {
                        end = false;
                        memory.cpu = maincpu;
                    }
                }
            }
        }

    /**
     * Single bus read or write through memory.bank, using DL for the data.
     */
    protected void read() {
        memory.bank.getByte();
        DL = memory.data;
    }
    protected void write() {
        memory.data = DL;
        memory.bank.setByte();
    }
        /**
         * Trace line: a newline, the master clock tick left-padded to 12 characters, then the type
         * and, for copies, both addresses and the byte moved.
         */
        @Override
        public String disassemble() {
            String d = clock_signal.master_clock.tick + ": ";
            while (d.length() < 12) d = " " + d;
            d = "\n" + d;
            switch (type) {
                case 0x00: { //C64=>REU
                    d = d + "C64toREU "+ hex(4, baseaddress) + "(" + hex(2, memory.bank.getByte(baseaddress)) + ")==>" + hex(6, reubaseaddress);
                    break;
                }
                case 0x01: { //REU=>C64
                    d = d + "REUtoC64 "+ hex(6, reubaseaddress) + "(" + hex(2, reu_bank[reubaseaddress]) + ")==>" + hex(4, baseaddress);
                    break;
                }
                case 0x02: { //swap
                    d = d + "swap     ";
                    break;
                }
                case 0x03: { //verify
                    d = d + "verify   ";
                    break;
                }
            }
            return d;
        }
    }

    /**
     * Power-on values: no pending wait (ff00 true, command 0x10), bank 0, length 0xffff,
     * interrupts off with the line released, unused register bits set, then EXROM and GAME set and
     * the memory map recomputed.
     */
    @Override
    public void reset() {
        ff00          = true;
        status        = reu.df00_bit_4;
        command       = 0x10;
        execute       = false;
        load          = false;
        type          = 0;
        baseaddress   = 0;
        reubaseaddress = 0;
        reu_bank      = reu.get_bank(0);
        transferlength  = 0xffff;
        interrupt      = 0x1f;
        IRQallowed      = false;
        EOBirq          = false;
        VEirq           = false;
        control         = 0x3f;
        reufixed        = false;
        c64fixed        = false;
        IRQ.setstate(IRQnumber);
        System.out.println("REU reset");
        EXROM=true;
        GAME=true;
        memory.bank.changeMemConfig();
    }

    /**
     * Allocates 1 << (size + 16) cells: size 3 gives 524288 (512 KB), size 8 gives 16777216 (16
     * MB); then resets the registers.
     */
    private void initreu(int size) {
            reu.read(new int[1<<(size+16)]);
            reset();
    }

    /**
     * Starts from a fresh 128 KB store (size 1); the image replaces it only when exactly 512 KB or
     * 16 MB, otherwise the size is reported and the 128 KB store stays.
     */
    private void readreu(String filename) {
            initreu(1);
            int[] ram = ROM.read(filename); //word is 8bit
            if (ram.length!=0x80000 && ram.length!=0x1000000) System.out.println("REU size "+ram.length +" is not supported");
            else reu.read(ram);
    }

    /**
     * Support cycle that runs initreu with a fixed size, used by the size menu items.
     */
    private class init_reu extends Support_Cycle {
        private final int size;
        public init_reu(int size) {
            this.size = size;
        }

        @Override public void execute() {
            initreu(size);
        }
    }

    /**
     * Offers 512 KB and 16 MB sizes, image loading through file_loader and the BA fix checkbox,
     * whose handler stops the clock and runs fix_reu.
     */
    @Override public JMenuItem[] custom_menu() {
        JMenuItem[] menuitems = new JMenuItem[4];
        menuitems[0] = menu_item("512 KB",new init_reu(3), true);
        menuitems[1] = menu_item("16 MB",new init_reu(8), true);
        menuitems[2] = new JMenuItem(file_loader.load);
        menuitems[3] = reu_ba_fix;
        reu_ba_fix.setText("REU BA TIMING FIX");
        reu_ba_fix.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent event) {
                memory.clock_signal.stop_and_execute(fix_reu,true);
            }
        });
        return menuitems;
    }

    private final Support_Cycle fix_reu = new Support_Cycle() { // the new value of reu_ba_fix is taken over in the emulator thread
        @Override public void execute() {
            reufix    = reu_ba_fix.isSelected();
        }
    };

    /**
     * Gives up the cartridge's slot on the main cpu's IRQ line.
     */
    @Override
    public void eject() {
        IRQ.disconnect(IRQnumber);
    }
}
