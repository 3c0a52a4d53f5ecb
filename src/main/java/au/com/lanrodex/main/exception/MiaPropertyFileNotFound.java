/*
 * Checked exception that can be thrown bare or with a message.
 */
package au.com.lanrodex.main.exception;

public class MiaPropertyFileNotFound extends Exception {
	
	
	public MiaPropertyFileNotFound () {

	}


	public  MiaPropertyFileNotFound (String msg) {
		super (msg);
	}
	


}
