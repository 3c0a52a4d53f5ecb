/*
 * Holds one HTTP result built by the handlers in this package: the status code plus a text body,
 * decoded file metadata or raw bytes. Helper checks let callers judge the result without
 * re-reading the body, and a failed JSON parse shows up as jsonParseOk being false.
 */
package au.com.lanrodex.main.handler;

import au.com.lanrodex.main.json.MiaServerFileInfo;

public class MiaApiResponse {

		
	private	boolean jsonParseOk = true;
	private byte [] binaryData=null;
	
	
	public boolean isFilesMetaDataEmpty() {
		// True for both null and a zero-length array, so callers need no separate null check.
		return (filesMetaData == null || filesMetaData.length<1) ;
	}

	public void setBinaryData(byte [] b) {
		this.binaryData = b;
	}
	
	public byte [] getBinaryData() {
		return this.binaryData;
	}
	
	/**
	 * Only exactly 200 counts, so a 201 or 204 returns false.
	 */
	public boolean isOkResponse() {
		return (200 == httpStatus);
	}
	
	public boolean is401Response() {
		return (401 == httpStatus);
	}
	
	private MiaServerFileInfo [] filesMetaData = new MiaServerFileInfo [0];
	
	public MiaServerFileInfo[] getFilesMetaData() {
		return filesMetaData;
	}
	
	
	public void setFilesMetaData(MiaServerFileInfo [] fileMetaData) {
		this.filesMetaData = fileMetaData;
	}
	public void setJsonParseOk(boolean b) {
		this.jsonParseOk = b;
	}
	public boolean isJsonParseOk() {
		return jsonParseOk;
	}
	
	
	int httpStatus = 200;
	String contentBody = "";
	
	/**
	 * Package-private, so only code in this package can build instances.
	 */
	MiaApiResponse(int sCode, String content) {
		this.httpStatus = sCode;
		this.contentBody = content;
	}
	MiaApiResponse(int sCode, byte [] b) {
		this.httpStatus = sCode;
		this.binaryData = b;
	}
	public String getContentBody() {
		return this.contentBody;
	}
	public int getHttpStatus() {
		return this.httpStatus;
	}

	@Override
	public String toString() {
		return "MiaApiResponse [httpStatus=" + httpStatus + ", contentBody="
				+ contentBody + "]";
	}
	
	
}
