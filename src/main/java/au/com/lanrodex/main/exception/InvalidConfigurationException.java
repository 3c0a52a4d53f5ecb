/*
 * Checked exception offering a no-argument constructor and one storing a message.
 */
package au.com.lanrodex.main.exception;

public class InvalidConfigurationException extends Exception {
	
	
	public InvalidConfigurationException () {

	}


	public  InvalidConfigurationException (String msg) {
		super (msg);
	}
	


}
