/*
 * Checked exception that can be created bare or carrying a message.
 */
package au.com.lanrodex.main.exception;

public class HelloMiaConnectionException extends Exception {
	
	
	public HelloMiaConnectionException () {

	}


	public  HelloMiaConnectionException (String msg) {
		super (msg);
	}
	


}
