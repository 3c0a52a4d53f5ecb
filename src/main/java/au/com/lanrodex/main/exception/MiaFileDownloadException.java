/*
 * Checked exception, created either empty or with a detail message.
 */
package au.com.lanrodex.main.exception;

public class MiaFileDownloadException extends Exception {
	
	
	public MiaFileDownloadException () {

	}


	public  MiaFileDownloadException (String msg) {
		super (msg);
	}
	


}
