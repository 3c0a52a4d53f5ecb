/*
 * Checked exception offering a no-argument constructor and one storing a message.
 */
package au.com.lanrodex.main.exception;

public class NoProductFilesToDownloadException extends Exception {

	
	public NoProductFilesToDownloadException () {

	}


	public NoProductFilesToDownloadException (String msg) {
		super (msg);
	}
	

	
}
