/*
 * Wraps a response's status code and body text in a MiaApiResponse without any JSON decoding.
 */
package au.com.lanrodex.main.handler;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.ContentResponseHandler;

public class HelloMiaResponseHandler implements ResponseHandler<MiaApiResponse> {

	@Override
	public MiaApiResponse handleResponse(HttpResponse response)
			throws ClientProtocolException, IOException {

		
		HttpEntity entity = response.getEntity();
		ContentResponseHandler contentHandler = new ContentResponseHandler();
		
		// Since nothing is parsed, jsonParseOk stays true and the file metadata stays an empty
		// array, whatever the status.
		MiaApiResponse appResponse = new MiaApiResponse(
				response.getStatusLine().getStatusCode(),
				contentHandler.handleEntity(entity).asString());

		return appResponse;
	}

}
