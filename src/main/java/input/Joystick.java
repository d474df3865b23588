/*
 * Reports the first gamepad found through JInput as an active-low byte. The constructor checks
 * that every listed native library file exists in the working directory and, only then, calls
 * refresh to pick a controller. setup first copies any missing library from classpath resources,
 * then repeats that check. getValue polls the chosen controller afresh on each call.
 */
package input;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;

public class Joystick extends Inputdevice
{
	public boolean installed = false;
	private Controller firstController;
	private final String[] libraries =
	{
		"jinput-dx8.dll", "jinput-dx8_64.dll",
		"jinput-raw.dll", "jinput-raw_64.dll",
		"jinput-wintab.dll",
		"libjinput-linux.so", "libjinput-linux64.so",
		"libjinput-osx.jnilib"
	};

	public Joystick()
	{
		// Stays false unless refresh finds a gamepad, so getValue returns 255 when libraries are
		// missing.
		this.enabled = false;
		if (this.check_installed())
		{
			this.refresh();
		}
	}

	private void refresh()
	{
		this.firstController = null;

		final Controller[] controllers = ControllerEnvironment.getDefaultEnvironment().getControllers();
		for (int i = 0; i < controllers.length && this.firstController == null; i++)
		{
			// The type is matched by its string form; the first match is kept.
			if (controllers[i].getType().toString().equals("Gamepad"))
			{
				this.firstController = controllers[i];
				break;
			}
		}

		this.enabled = (this.firstController != null);
		if (this.enabled)
		{
			System.out.println("First controller of a desired type is: " + this.firstController.getName());
		}
		else
		{
			System.out.println("Found no desired controller!");
		}
	}

	@Override
	public int getValue()
	{
		// Bits start set and are cleared for each active direction or button, so 255 means idle;
		// right plus button gives 255 & ~8 & ~16 = 231.
		int joy = 255;
		if (this.enabled)
		{
			this.firstController.poll();
			final int button = (int) this.firstController.getComponent(Component.Identifier.Button._0).getPollData();
			// The float poll data is cast to int, truncating toward zero, so only full deflections
			// of 1 or -1 clear a bit.
			final int X = (int) this.firstController.getComponent(Component.Identifier.Axis.X).getPollData();
			final int Y = (int) this.firstController.getComponent(Component.Identifier.Axis.Y).getPollData();

			if (X == 1)
			{
				joy &= ~8;
			}
			else
			{
				if (X == -1)
				{
					joy &= ~4;
				}
			}
			if (Y == 1)
			{
				joy &= ~2;
			}
			else
			{
				if (Y == -1)
				{
					joy &= ~1;
				}
			}
			if (button == 1)
			{
				joy &= ~16;
			}
		}
		return joy;
	}

	private boolean check_installed()
	{
		this.installed = true;
		for (final String library : this.libraries)
		{
			// Ends true only if every library exists; one missing file makes it false.
			this.installed &= new File("./" + library).exists();
		}
		return this.installed;
	}

	public void setup()
	{
		for (final String library : this.libraries)
		{
			this.copynativefile(library);
		}
		if (this.check_installed())
		{
			this.refresh();
		}
	}

	private void copynativefile(final String name)
	{
		// Existing files are left untouched, so setup copies only missing libraries.
		if (!new File("./" + name).exists())
		{
			InputStream is = null;
			OutputStream os = null;
			is = this.getClass().getResourceAsStream("lib/" + name);

			try
			{
				os = new FileOutputStream("./" + name);

				final byte[] buffer = new byte[4096];
				int length;
				// Copies in 4096-byte chunks until read returns -1 at end of stream.
				while ((length = is.read(buffer)) > 0)
				{
					os.write(buffer, 0, length);
				}

				os.close();
				is.close();
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
