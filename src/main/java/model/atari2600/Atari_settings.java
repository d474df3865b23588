/*
 * Settings window for the 2600 memory, whose chip panel holds only the CPU entry.
 */
package model.atari2600;

import common.Motherboard_settings;

import java.awt.GridLayout;

import javax.swing.JPanel;

public class Atari_settings extends Motherboard_settings {
	@Override
	protected JPanel chips() {
		JPanel chips = new JPanel(new GridLayout(1, 1));
		chips.add(CPU());
		return chips;
	}

	/**
	 * Returns a box titled Palette.
	 */
	protected JPanel palette() {
		return get_box("Palette");
	}

	public Atari_settings(Atari2600memory memory) {
		super("Atari 2600 settings", memory);
	}
}
