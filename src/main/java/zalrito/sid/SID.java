/*
 * Adds to the sound chip a choice between two models, applied to all three voices, plus radio
 * buttons that switch the model. It also keeps a register base address with an enable flag, shown
 * as hex or as Disabled.
 */
package zalrito.sid;

import common.pin.Master_Clock;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class SID extends MOS6581 {
	
	public sidPanel output;
	
	public int register_address;
	public boolean enabled;

	private final ButtonGroup group;
	private final SID_model MOS_6581;
	private final SID_model MOS_8580;
	private SID_model current_model;
	private final int register_locations[];
	private final int rl_index[];
	public int type = 0;
	
	public SID(Master_Clock clock,int address) {
		super(clock);
		register_address = address;
		MOS_6581 = new Model_6581();
		MOS_8580 = new Model_8580();
		current_model = MOS_6581;
		group = new ButtonGroup();
		rl_index = new int[256];
		register_locations = new int[48];
		int pos = 0;
		// Lists 48 candidate base addresses: 32 from 0xd400 to 0xd7e0 and 16 from 0xde00 to
		// 0xdfe0. rl_index maps the low byte of address>>4 to the list position; e.g. 0xd420 maps
		// to 1 and 0xde00 to 32.
		for (int l = 0xd400;l < 0xd800;l += 0x20) {
			rl_index[(l>>4)&0xff] = pos;
			register_locations[pos++] = l;
		}
		for (int l = 0xde00;l < 0xe000;l += 0x20) {
			rl_index[(l>>4)&0xff] = pos;
			register_locations[pos++] = l;
		}
		switch_type(type);
	}

	public void set_address(int address,boolean enabled) {
		register_address = address;
		this.enabled = enabled;
	}
	
	private JRadioButton init(int type, boolean selected) {
		String[] types = new String[]{"6581","8580"};
		JRadioButton button = new JRadioButton(types[type],selected);
		// Fires on both selection and deselection, so switch_type may run twice per click.
		button.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				switch_type(type);
			}
		});
		group.add(button);
		return button;
	}

	/**
	 * A type other than 0 or 1 is stored but keeps the previous model, which is still re-applied
	 * to the voices.
	 */
	public void switch_type(int type) {
		this.type = type;
		if (type == 0)
			current_model = MOS_6581;
		else if (type == 1)
			current_model = MOS_8580;
		voices[0].switch_model(current_model);
		voices[1].switch_model(current_model);
		voices[2].switch_model(current_model);
	}

	public String get_register_address() {
		return  (enabled) ? ("$" + hex(4, register_address)) : "Disabled";
	}

}
