/*
 * Reads a response body as text and stores it with the status code, then tries to decode it as an
 * array of MiaServerFileInfo records. Callers learn the outcome from isJsonParseOk and
 * isFilesMetaDataEmpty on the result rather than from a thrown exception.
 */
package au.com.lanrodex.main.handler;

import au.com.lanrodex.main.json.MiaServerFileInfo;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.ContentResponseHandler;

public class AuthenticatedMiaResponseHandler implements
		ResponseHandler<MiaApiResponse> {

	@Override
	public MiaApiResponse handleResponse(HttpResponse response)
			throws ClientProtocolException, IOException {

		HttpEntity entity = response.getEntity();
		ContentResponseHandler contentHandler = new ContentResponseHandler();
		int statusCode = response.getStatusLine().getStatusCode();
		String contentEntity = contentHandler.handleEntity(entity).asString();
		MiaApiResponse appResponse = new MiaApiResponse(statusCode, contentEntity);
		ObjectMapper ob = new ObjectMapper();
		try {
			// The body must be a JSON array. Any other body, such as an empty one or a JSON object,
			// is marked as a failed parse.
			MiaServerFileInfo[] files = ob.readValue(
					contentEntity, MiaServerFileInfo[].class);
			// A body of JSON null decodes to null here, which isFilesMetaDataEmpty still treats as
			// empty.
			appResponse.setFilesMetaData(files);
		}
		catch (JsonProcessingException je) {
			// On failure the metadata keeps its empty-array default, while the raw text stays in
			// contentBody.
			appResponse.setJsonParseOk(false);
		}
		

		return appResponse;
	}
	

}
