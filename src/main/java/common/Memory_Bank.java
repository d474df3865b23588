/*
 * Reads through getByte(int) always return 0; every other method has an empty body.
 */
package common;

public class Memory_Bank {

	public int getByte(int address){
		return 0;
	}
	public void getByte(){}
	public void setByte(){}
	/**
	 * The value d is discarded, so a later getByte still returns 0.
	 */
	public void setByte(int address,int d){}
	public void getGFXByte(){}
	public void reset(){}
	public void changeMemConfig(){}
	public void iogetByte(){};
	public void iosetByte(){};
}
