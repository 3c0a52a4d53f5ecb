/*
 * Turns an HTTP response into a MiaApiResponse holding the status code and the whole body as raw
 * bytes. The status is not checked here; callers judge it with isOkResponse or is401Response.
 */
package au.com.lanrodex.main.handler;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.ContentResponseHandler;

public class AuthenticatedBinaryMiaResponseHandler implements
		ResponseHandler<MiaApiResponse> {

	public static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";
	public static final String HEADER_FOR_FILE_ATTACHMENT = "MIA_FILE_DATA";
	public static final String HEADER_FOR_FILE_TYPE = "BINARY";

	@Override
	public MiaApiResponse handleResponse(HttpResponse response)
			throws ClientProtocolException, IOException {

		HttpEntity entity = response.getEntity();
		ContentResponseHandler contentHandler = new ContentResponseHandler();
		int statusCode = response.getStatusLine().getStatusCode();
		// The body is read in full even for error statuses, and contentBody stays empty because no
		// text form is kept.
		byte [] binaryData  = contentHandler.handleEntity(entity).asBytes();
		return new MiaApiResponse(statusCode, binaryData);
	}
	

}
