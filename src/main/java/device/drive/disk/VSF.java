package device.drive.disk;

public class VSF extends ZSF {

	public VSF() {
		super("vsf");
	}

	@Override
	protected String get_header() {
		return "VICE Snapshot File";
	}

}
