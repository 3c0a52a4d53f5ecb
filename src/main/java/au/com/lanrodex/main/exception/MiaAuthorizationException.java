/*
 * Checked exception that can be thrown bare or with a message.
 */
package au.com.lanrodex.main.exception;

public class MiaAuthorizationException extends Exception {
	
	
	public MiaAuthorizationException () {

	}


	public  MiaAuthorizationException (String msg) {
		super (msg);
	}
	


}
