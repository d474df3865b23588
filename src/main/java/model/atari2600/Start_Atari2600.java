/*
 * Sets up the Atari 2600 machine. set_chips creates the memory with its CPU and TIA, makes the TIA
 * the video chip and resets the CPU. It then connects the keyboard input to the VDU and registers
 * the cartridge file loader as the only loader. custom_menu adds the settings and tools menus.
 */
package model.atari2600;

import common.Motherboard;

import device.Device;
import device.drive.disk.File_loader;

import javax.swing.JMenu;

import output.VDU;

public class Start_Atari2600 extends Motherboard {
	private Atari2600memory mem;

	public Start_Atari2600() {
		super(false);
		clock_signal.start();
	}

	@Override
	protected void set_chips() {
		memory = mem = new Atari2600memory(clock_signal);
		settings_menu = new Atari_settings(mem);
		memory.video_chip = mem.tia;
		mem.cpu.reset();

		vdu.connectInput(mem.keyboard);

		loaders = new File_loader[1];
		loaders[0] = mem.atari2600_cartridge.file_loader;

		memory.devices = new Device();
	}

	// Add the settings and tools menus to the menu bar.
	@Override
	protected void custom_menu() {
		settings_menu.init();
		vdu.addMenu(settings());
		vdu.addMenu(tools());
	}

	/**
	 * Build and return tools menu.
	 */
	private JMenu tools() {
		JMenu menu = new JMenu(VDU.messages.getString("menu.tools"));
		// The monitor is handed to the memory before its menu item is built.
		mem.monitor = monitor;
		menu.add(menu_item("Monitor", monitor, false));
		return menu;
	}

	@Override
	public String getName() {
		return "atari2600";
	}

	public static void main(String[] args) {
		new Start_Atari2600();
	}

	/**
	 * Clock frequency of the emulated machine.
	 */
	@Override
	public int get_clock_frequency() {
		return 1182298;
	}

	/**
	 * Perform any emulator specific keyboard shortcuts.
	 */
	@Override
	protected void custom_shortcuts() {
		mem.alt_key();
	}

	@Override
	protected int badge_size() {
		return 2;
	}
}
