package device.drive.disk;

public class Disk_file {

	/**
	 * The low three bits of type pick the type name; bit 0x40 adds a "<" marker.
	 */
	public int type, track, sector;
	public String name;
	public int size;

	public String output() {
		String output = "";
		output = output.concat(size + "");
		// Size gets at least three characters, so 5 becomes "5  " and 42 becomes "42 ".
		if (size < 10) output = output.concat(" ");
		if (size < 100) output = output.concat(" ");
		output = output.concat("  " + "\"" + name + "\"");
		// Pads names shorter than 16 characters out to 16; longer names get no padding.
		for (int i = 16; i > name.length(); i--) {
			output = output.concat(" ");
		}
		output = output.concat(" ");
		if ((type & 7) == 0) {
			output = output.concat("DEL");
		} else if ((type & 7) == 1) {
			output = output.concat("SEQ");
		} else if ((type & 7) == 2) {
			output = output.concat("PRG");
		} else if ((type & 7) == 3) {
			output = output.concat("USR");
		} else if ((type & 7) == 4) {
			output = output.concat("REL");
		} else {
			System.out.print(type);
			output = output.concat(type + "");
		}
		if ((type & 0x40) == 0x40) {
			output = output.concat("<");
		}
		return output;
	}

	public String getType() {
		// The result is always four characters: the name plus "<" or a space.
		String temp = ((type & 0x40) == 0x40) ? "<" : " ";
		if ((type & 7) == 0) {
			return "DEL" + temp;
		} else if ((type & 7) == 1) {
			return "SEQ" + temp;
		} else if ((type & 7) == 2) {
			return "PRG" + temp;
		} else if ((type & 7) == 3) {
			return "USR" + temp;
		} else if ((type & 7) == 4) {
			return "REL" + temp;
		} else {
			return "---" + temp;
		}
	}
}
