package au.com.lanrodex.main.json;

/**
 * One entry of the JSON array that the subscribed products call answers. The server sends
 * file_id, file_name and production_date; local_file_name is set by the client.
 */
public class MiaServerFileInfo {
	private String file_id;
	private String file_name;
	private String production_date;
	private String local_file_name;

	public String getFile_id() {
		return file_id;
	}

	public void setFile_id( String file_id ) {
		this.file_id = file_id;

	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name( String file_name ) {
		this.file_name = file_name;

	}

	public String getProduction_date() {
		return production_date;
	}

	public void setProduction_date( String production_date ) {
		this.production_date = production_date;

	}

	public String getLocal_file_name() {
		return local_file_name;
	}

	public void setLocal_file_name( String local_file_name ) {
		this.local_file_name = local_file_name;

	}
}
