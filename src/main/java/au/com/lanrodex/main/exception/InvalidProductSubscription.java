/*
 * Checked exception, created either empty or with a detail message.
 */
package au.com.lanrodex.main.exception;

public class InvalidProductSubscription extends Exception {
	
	
	public InvalidProductSubscription () {

	}


	public InvalidProductSubscription (String msg) {
		super (msg);
	}
	


}
