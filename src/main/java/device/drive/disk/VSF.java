/*
 * Reuses the ZSF superclass under the name "vsf", overriding only its header text.
 */
package device.drive.disk;

import common.pin.Clock_signal;

public class VSF extends ZSF {

	public VSF(Clock_signal scheduler) {
		super("vsf", scheduler);
	}

	@Override
	public String get_header() {
		return "VICE Snapshot File";
	}

}
