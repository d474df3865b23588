package common;

public class Support_Cycle {

	public Support_Cycle() {}

	public void execute() {}
	public void reset() {}

	public void execute(String[] flags) {
	}

	/**
	 * 
	 * @return String to display after a step or subtick
	 */
	public String output() {
		return "";
	}

}
