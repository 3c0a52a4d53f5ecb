/*
 * Mutable pair of a product code and the directory value read for it from products.properties. The
 * client creates one per product key.
 */
package au.com.lanrodex.main;

public class ProductToDownload {
	private String productCode;
	private String downloadTo;

	public ProductToDownload( String productCode , String downloadTo ) {
		this.productCode = productCode;
		this.downloadTo = downloadTo;
	}

	public String getDownloadTo() {
		return downloadTo;
	}

	public void setDownloadTo( String downloadTo ) {
		this.downloadTo = downloadTo;

	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode( String productCode ) {
		this.productCode = productCode;

	}
}
