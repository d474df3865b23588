/*
 * Passes the 8580 model's fixed parameters to SID_model.
 */
package zalrito.sid;

class Model_8580 extends SID_model {
	public Model_8580() {
		super("8580",1,2.0,0x800,0,true);
	}
}
