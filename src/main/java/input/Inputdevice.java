/*
 * Holds a device's state: an enabled flag, a stored value starting at 255, two pot readings and
 * reads from its IO ports.
 */
package input;

import common.pin.IO;

public class Inputdevice
{
	public boolean enabled = true;
	private int value = 255;
	public int potx = 255;
	public int poty = 255;
	public IO[] port;

	public int port0()
	{
		return port[0].read();
	}

	public int port1()
	{
		return port[1].read();
	}

	public int getValue()
	{
		return value;
	}

	public void setValue(final int value)
	{
		this.value = value;
	}
}
