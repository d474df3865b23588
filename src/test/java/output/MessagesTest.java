package output;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class MessagesTest {

	/* every key that the menus, settings and editors ask VDU.messages for */
	private static final String[] KEYS = {"menu.file", "menu.tools", "menu.settings", "menu.settings.chipset",
			"menu.settings.screen", "menu.settings.colours", "menu.settings.devices", "menu.settings.setup", "reset",
			"language", "help", "about", "language.english", "language.french", "language.german",
			"language.italian", "language.spanish", "language.slovak", "language.turkish", "pause", "limitspeed",
			"scanlines", "pixel_size", "cpu_speed", "configuration", "save", "keyboard", "normal", "single", "double",
			"triple", "quadruple"};

	@Test
	void every_bundle_of_the_language_menu_has_every_key() {
		for (String bundle : new String[]{"Messages", "Messages_en", "Messages_fr", "Messages_de", "Messages_it",
				"Messages_es", "Messages_sk", "Messages_tr"}) {
			ResourceBundle messages = ResourceBundle.getBundle(bundle);
			for (String key : KEYS)
				assertFalse(messages.getString(key).isBlank(), bundle + ": " + key);
		}
	}
}
