/*
 * Passes the 6581 model's fixed parameters to SID_model.
 */
package zalrito.sid;

class Model_6581 extends SID_model {
	public Model_6581() {
		super("6581",0,2.2,0x380,522240,false);
	}

}
