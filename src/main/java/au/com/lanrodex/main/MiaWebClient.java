/*
 * Command-line client that loads server and proxy settings from mia.properties and a map of
 * product codes to local directories from products.properties when constructed. It then runs a
 * connectivity test, an authentication test or a full download run. A download run first asks the
 * server for file metadata for each configured product, which fills filesToDownload and the
 * running total. It then fetches each file whose local path stays inside its product's directory
 * and does not exist yet, and finally logs the counts. performProductMetaDataFetch must run before
 * performFileDownload, and every HTTP call goes through one lazily built Executor that applies any
 * proxy and the socket timeout.
 */
package au.com.lanrodex.main;

import au.com.lanrodex.main.exception.HelloMiaConnectionException;
import au.com.lanrodex.main.exception.InvalidConfigurationException;
import au.com.lanrodex.main.exception.InvalidProductSubscription;
import au.com.lanrodex.main.exception.MiaAuthorizationException;
import au.com.lanrodex.main.exception.MiaFileDownloadException;
import au.com.lanrodex.main.exception.MiaPropertyFileNotFound;
import au.com.lanrodex.main.exception.NoProductFilesToDownloadException;
import au.com.lanrodex.main.handler.AuthenticatedBinaryMiaResponseHandler;
import au.com.lanrodex.main.handler.AuthenticatedMiaResponseHandler;
import au.com.lanrodex.main.handler.HelloMiaResponseHandler;
import au.com.lanrodex.main.handler.MiaApiResponse;
import au.com.lanrodex.main.json.MiaServerFileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;

@SuppressWarnings( "deprecation" )
public class MiaWebClient {

	/**
	 * First command-line argument, compared case-insensitively in main, that selects the
	 * unauthenticated connectivity check instead of a download run.
	 */
	public static final String TEST_CONNECTION_COMMAND = "test_hello_mia";

	/**
	 * First command-line argument, compared case-insensitively in main, that selects the token
	 * check instead of a download run.
	 */
	public static final String TEST_AUTHENTICATION_COMMAND = "test_authentication";

	/**
	 * MessageFormat template where {0} is the properties file name and {1} the property key.
	 */
	public static final String BASE_URL_PROPERTY_MISSING = "{0} file" +
			" does not seem to contain [{1}] property in it OR the value in this property is empty," +
			" please check the configuration.";

	public static final String MIA_PROPERTIES_FILE_MISSING = "{0} seems to be missing," +
			" please ensure that it is in the same folder as the executable.";

	public static final String PRODUCT_PROPERTIES_FILE_MISSING = "{0} seems to be missing," +
			" please ensure that it is in the same folder as the executable.";

	public static final String AUTHENTICATION_TOKEN_MISSING = "{0} file" +
            " does not seem to contain [{1}] property in it OR the value in this property is empty." +
            " Authentication Token is not set in the configuration file," +
            " you won't be able to make authenticated requests.";

	public static final String INVALID_PROTOCOL_URL_SPECIFIED = "{0} - {1} value seems to have invalid URL protocol specified." +
            " Current {2} is {3} ."
            + " Please check your configuration.";

	/**
	 * MessageFormat template where {0} is the base URL and is used twice, {1} is the properties
	 * file and {2} is the property key.
	 */
	public static final String URL_CONNECTION_ERROR = "Connection failure to {0} : please check that your configuration file {1} has correct value for the following property" +
            " {2} , and that the machine/user you are acting as can connect to {0}";

	/**
	 * Sent on every request to an a/ path, carrying the configured token exactly as stored, with
	 * no scheme prefix added.
	 */
	public static final String AUTHORIZATION_HEADER = "Authorization";

	public static final String CLIENT_HEADER = "Client-Name";

	public static final String CLIENT_HEADER_VALUE = "MiaWebClient-Rest";

	final static Logger logger = Logger.getLogger( MiaWebClient.class );

	/**
	 * Holds what the constructor read from mia.properties. Every getter below reads from here, so
	 * each returns null for a key that is absent.
	 */
	private Properties miaWebClientProperties = new Properties();

	/**
	 * Maps each product code to its local base directory. Besides seeding productsToDownload,
	 * determineLocalDir and isWithinDownloadDir look directories up here during the download.
	 */
	private Properties productsToLoad = new Properties();

	/**
	 * Holds one entry per key of productsToLoad, in Properties key-set iteration order, which is
	 * not the order of lines in the file.
	 */
	private ArrayList< ProductToDownload > productsToDownload = new ArrayList< ProductToDownload >();

	/**
	 * Filled by performProductMetaDataFetch only for products that returned a non-empty file list,
	 * so failed or empty products are absent. As a HashMap, its download order need not match the
	 * fetch order.
	 */
	private HashMap< ProductToDownload, MiaServerFileInfo[] > filesToDownload = new HashMap< ProductToDownload, MiaServerFileInfo[] >();

	/**
	 * Files left alone because the local file already existed.
	 */
	private int skippedFilesCount = 0;

	/**
	 * Incremented only after a file's bytes were fully written to disk.
	 */
	private int downloadedFilesCount = 0;

	/**
	 * Sum of the metadata array lengths across all products. main uses it to decide whether a
	 * download run happens at all.
	 */
	private int totalFilesAvailableToDownload = 0;

	/**
	 * Set only when proxyHost is configured. A null value means requests connect directly.
	 */
	private HttpHost proxy = null;

	/**
	 * Used when proxyPort is blank or cannot be parsed as an int.
	 */
	private final int DEFAULT_PROXY_PORT = 8080;

	/**
	 * Created on the first request and reused afterwards, so proxy credentials are read only once
	 * per client.
	 */
	Executor requestExecutor = null;

	/**
	 * Builds the shared Executor on first use, enabling preemptive proxy authentication and
	 * registering proxy credentials for the proxy host and port when a username is set. It then
	 * routes this request through the proxy, applies SOCKET_TIMEOUT and executes it. The proxy
	 * route is set on each request, while the Executor keeps the credentials. IOExceptions
	 * propagate, and callers wrap them in their own exception types.
	 */
	public Response executeRequestViaExecutor( Request request )
			throws ClientProtocolException, IOException {

		if ( requestExecutor == null ) {
			requestExecutor = Executor.newInstance();
			if ( getProxy() != null ) {
				requestExecutor.authPreemptiveProxy( getProxy() );
				if ( !StringUtils.isEmpty( getProxyUserName() ) ) {
					// Only the username decides whether credentials are registered, so the
					// password may be null here.
					requestExecutor.auth( new AuthScope( getProxy().getHostName() , getProxy().getPort() ) , new UsernamePasswordCredentials( getProxyUserName() , getProxyPassword() ) );
				}
			}
		}
		if ( getProxy() != null ) {
			request.viaProxy( getProxy() );
		}
        //TODO: Add other connection parameters from mia.properties if needed such as connect timeout etc
        request.socketTimeout( SOCKET_TIMEOUT );
		return requestExecutor.execute( request );

	}

	public HttpHost getProxy() {
		return proxy;

	}

	/**
	 * Paths appended to the base URL. The paths under a/ are the ones sent with the Authorization
	 * and client headers.
	 */
	public static final String HELLO_MIA_URL = "hello_mia";

	public static final String TEST_AUTHENTICATION_URL = "a/test_authentication";

	public static final String SUBSCRIBED_PRODUCTS_URL = "a/subscribed_products";

	public static final String FETCH_PRODUCT_URL = "a/fetch_product";

	/**
	 * Adds a trailing slash when the base value lacks one, so path constants join cleanly: a base
	 * of x/api becomes x/api/, and FETCH_PRODUCT_URL then gives x/api/a/fetch_product. It calls
	 * endsWith on the raw property, so it needs the baseURL key to be present, which the
	 * constructor's check enforces.
	 */
	public String getBaseUrlToConnectTo() {
		if ( !miaWebClientProperties.getProperty( BASE_URL_PROPERTY ).endsWith( "/" ) ) {
			return miaWebClientProperties.getProperty( BASE_URL_PROPERTY ) + "/";
		}
		return miaWebClientProperties.getProperty( BASE_URL_PROPERTY );

	}

	/**
	 * Keys read from mia.properties. baseURL and authToken are required; all proxy keys are
	 * optional.
	 */
	public static final String BASE_URL_PROPERTY = "baseURL";

	public static final String AUTH_TOKEN_PROPERTY = "authToken";

	public static final String PROXY_HOST_PROPERTY = "proxyHost";

	public static final String PROXY_PORT_PROPERTY = "proxyPort";

	public static final String PROXY_USERNAME_PROPERTY = "proxyUsername";

	public static final String PROXY_PASSWORD_PROPERTY = "proxyPassword";

	public String getAuthenticationToken() {
		return miaWebClientProperties.getProperty( AUTH_TOKEN_PROPERTY );

	}

	public String getProxyHost() {
		return miaWebClientProperties.getProperty( PROXY_HOST_PROPERTY );

	}

	public String getProxyPort() {
		return miaWebClientProperties.getProperty( PROXY_PORT_PROPERTY );

	}

	public String getProxyUserName() {
		return miaWebClientProperties.getProperty( PROXY_USERNAME_PROPERTY );

	}

	public String getProxyPassword() {
		return miaWebClientProperties.getProperty( PROXY_PASSWORD_PROPERTY );

	}

	/**
	 * Each construct method joins the normalized base URL with one path constant and adds no query
	 * string; callers add parameters through URIBuilder.
	 */
	public String constructFetchProductUrl() {
		return ( getBaseUrlToConnectTo() + FETCH_PRODUCT_URL );

	}

	public String constructSubscribedProductsUrl() {
		return ( getBaseUrlToConnectTo() + SUBSCRIBED_PRODUCTS_URL );

	}

	public String constructHelloMiaUrl() {
		return ( getBaseUrlToConnectTo() + HELLO_MIA_URL );

	}

	public String constructTestAuthentication() {
		return ( getBaseUrlToConnectTo() + TEST_AUTHENTICATION_URL );

	}

	/**
	 * Sends an unauthenticated GET to hello_mia and logs success only on an OK status. Every
	 * failure is caught by the generic handler and replaced with a connection message naming the
	 * base URL and config key, with the original message appended as the root cause. That includes
	 * the non-OK exception thrown inside the try.
	 */
	public void testHelloMiaConnection()
			throws HelloMiaConnectionException {

		try {
			Request requestToProcess = Request.Get( constructHelloMiaUrl() );
			Response response = executeRequestViaExecutor( requestToProcess );
			MiaApiResponse miaApiResponse = response.handleResponse( new HelloMiaResponseHandler() );
			if ( !miaApiResponse.isOkResponse() ) {
				throw new HelloMiaConnectionException( "Unexpected return code from the server " +
						miaApiResponse.getHttpStatus() + " Html Content " + miaApiResponse.getContentBody() );
			}
			logger.info( "Success: Connectivity Successfully Established!" );

		} catch ( Exception e ) {
			String errorMsg = MessageFormat.format( URL_CONNECTION_ERROR, getBaseUrlToConnectTo(), MIA_PROPERTY_FILE, BASE_URL_PROPERTY );
			throw new HelloMiaConnectionException( errorMsg + " : root cause error [" + e.getMessage() + "]" );
		}
	}

	/**
	 * Used for a 401 answer; it puts the HTTP status and the response body into the message.
	 */
	public static String constructAuthorizationFailureMessage( MiaApiResponse miaApiResponse ) {
	    return ("Authorization Failure: Error Code ["+ miaApiResponse.getHttpStatus() +
                "] , message ["+ miaApiResponse.getContentBody() +"]"+  " please check your token and configuration.");
    }

    /**
     * POSTs to the authentication test path with the token and client headers. A 401 raises
     * MiaAuthorizationException, which its own catch rethrows so the generic handler does not turn
     * it into a connection error. An OK status logs success, and any other status only logs a
     * warning. Other exceptions become HelloMiaConnectionException without the root cause text.
     */
    public void testMiaAuthentication()
			throws HelloMiaConnectionException , MiaAuthorizationException {

		try {
			Request requestToProcess = Request.Post( constructTestAuthentication() );
			requestToProcess.addHeader( AUTHORIZATION_HEADER , getAuthenticationToken() );
			requestToProcess.addHeader( CLIENT_HEADER , CLIENT_HEADER_VALUE );
			Response response = executeRequestViaExecutor( requestToProcess );
			MiaApiResponse miaApiResponse = response.handleResponse( new HelloMiaResponseHandler() );
			if ( miaApiResponse.is401Response() ) {
                throw new MiaAuthorizationException( constructAuthorizationFailureMessage( miaApiResponse ));
			} else if ( miaApiResponse.isOkResponse() ) {
                logger.info( "Authorization Successful: " + miaApiResponse );
            } else {
                logger.warn( "Authorization potentially not successful, unexpected return code: " + miaApiResponse );
            }
		} catch ( MiaAuthorizationException ma ) {
			throw ma;
		} catch ( Exception e ) {
      String errorMsg = MessageFormat.format( URL_CONNECTION_ERROR, getBaseUrlToConnectTo(), MIA_PROPERTY_FILE, BASE_URL_PROPERTY );
      throw new HelloMiaConnectionException( errorMsg );
    }
	}

	/**
	 * Loads mia.properties through a relative path, which resolves against the process working
	 * directory. It validates the required keys first, then builds the proxy host only when
	 * proxyHost is non-empty. For example, proxyPort=abc is logged and the port stays 8080. A
	 * missing file becomes MiaPropertyFileNotFound; other IOExceptions are only printed, not
	 * rethrown.
	 */
	private void initializeMiaPropertyFile()
			throws InvalidConfigurationException , MiaPropertyFileNotFound {
		InputStream input = null;
		try {
			input = new FileInputStream( MIA_PROPERTY_FILE );
			// load a properties file
			miaWebClientProperties.load( input );

			checkRequiredPropertiesWereProvided( miaWebClientProperties );

			if ( StringUtils.isEmpty( getBaseUrlToConnectTo() ) ) {
				throw new InvalidConfigurationException( MessageFormat.format( BASE_URL_PROPERTY_MISSING, MIA_PROPERTY_FILE, BASE_URL_PROPERTY ) );
			}

			if ( StringUtils.isEmpty( getAuthenticationToken() ) ) {
			    logger.info("Warning! ----  "+
                        MessageFormat.format( AUTHENTICATION_TOKEN_MISSING, MIA_PROPERTY_FILE, AUTH_TOKEN_PROPERTY ) );
			}

			if ( !StringUtils.isEmpty( getProxyHost() ) ) {
				String loggingMessage = "Proxy configuration found, will set proxy values , proxy-host:[" + getProxyHost() + "], ";

				// Starts from the default and is overwritten only when the configured value
				// parses.
				int proxyPort = DEFAULT_PROXY_PORT;
				String proxyPortMessage = getProxyPort();
				// Used only in the log line; the username is read again when the Executor is
				// built.
				String proxyUsernameMessage = getProxyUserName();

				if ( StringUtils.isEmpty( proxyPortMessage ) ) {
					proxyPortMessage = "not-specified";
					logger.info( "Proxy Port not specified, will use default port " + proxyPort );
				} else {
					try {
						proxyPort = Integer.parseInt( proxyPortMessage );

					} catch ( Exception e ) {
						logger.info( "Proxy Port is not numeric, will use default port " + proxyPort );
					}
				}

				if ( StringUtils.isEmpty( proxyUsernameMessage ) ) {
					proxyUsernameMessage = "not-specified";
				}

				loggingMessage += "proxy-port:[" + proxyPortMessage + "], ";
				loggingMessage += "proxy-username:[" + proxyUsernameMessage + "]";

				logger.info( loggingMessage );

				proxy = new HttpHost( getProxyHost() , proxyPort );

			}

		} catch ( FileNotFoundException fn ) {
			throw new MiaPropertyFileNotFound( MessageFormat.format( MIA_PROPERTIES_FILE_MISSING, MIA_PROPERTY_FILE ) );

		} catch ( IOException ex ) {
			ex.printStackTrace();
		} finally {
			// Closed in finally so the file handle is released even when validation throws.
			if ( input != null ) {
				try {
					input.close();
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Treats a key as missing when it is absent or the empty string; values made only of
	 * whitespace pass. The base URL is checked first, so a file lacking both keys reports only the
	 * base URL.
	 */
	private void checkRequiredPropertiesWereProvided(
			Properties miaWebClientProperties )
			throws InvalidConfigurationException {
		if (
				( miaWebClientProperties.getProperty( BASE_URL_PROPERTY ) == null ) ||
						( ( miaWebClientProperties.getProperty( BASE_URL_PROPERTY ) != null ) &&
								( miaWebClientProperties.getProperty( BASE_URL_PROPERTY ).isEmpty() ) )
			) {
			throw new InvalidConfigurationException( MessageFormat.format( BASE_URL_PROPERTY_MISSING, MIA_PROPERTY_FILE, BASE_URL_PROPERTY ) );

		}

		if (
				( miaWebClientProperties.getProperty( AUTH_TOKEN_PROPERTY ) == null ) ||
						( ( miaWebClientProperties.getProperty( AUTH_TOKEN_PROPERTY ) != null ) &&
								( miaWebClientProperties.getProperty( AUTH_TOKEN_PROPERTY ).isEmpty() ) )
			) {
			throw new InvalidConfigurationException( MessageFormat.format( AUTHENTICATION_TOKEN_MISSING, MIA_PROPERTY_FILE, AUTH_TOKEN_PROPERTY ) );

		}
	}

	/**
	 * Turns each key of products.properties into a ProductToDownload whose second field is that
	 * key's directory value. A file with no entries only logs a message, so the run later finds
	 * nothing to download. Because Properties is a map, a product code repeated in the file keeps
	 * only its last value.
	 */
	private void initializeProductFile()
			throws MiaPropertyFileNotFound {
		InputStream input = null;
		try {
			input = new FileInputStream( PRODUCTS_PROPERTY_FILE );
			// load products to load file
			productsToLoad.load( input );
			if ( productsToLoad.isEmpty() ) {
				logger.info( "Read " + PRODUCTS_PROPERTY_FILE + " however no products are set up, please check your product configuration." );
			} else {
				// The cast holds because Properties.load stores only String keys.
				for ( Iterator iterator = productsToLoad.keySet().iterator(); iterator.hasNext(); ) {
					String productCode = ( String ) iterator.next();
					String value = productsToLoad.getProperty( productCode );
					productsToDownload.add( new ProductToDownload( productCode , value ) );
				}
			}
		} catch ( FileNotFoundException e ) {
			throw new MiaPropertyFileNotFound( MessageFormat.format( PRODUCT_PROPERTIES_FILE_MISSING, PRODUCTS_PROPERTY_FILE ) );

		} catch ( IOException ex ) {
			ex.printStackTrace();
		} finally {
			if ( input != null ) {
				try {
					input.close();
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Walks only the products present in filesToDownload. For each file it rejects paths that
	 * leave the product directory, skips files that already exist, and otherwise fetches the bytes
	 * and writes them. A download failure is logged and the loop moves on to the next file.
	 */
	public void performFileDownload() {
		for ( ProductToDownload productToDownload : filesToDownload.keySet() ) {
			MiaServerFileInfo[] files = filesToDownload.get( productToDownload );
			logger.info( "Downloading files for product code " + productToDownload.getProductCode() );
			for ( MiaServerFileInfo fileInfo : files ) {
				// Rejected files bump no counter, so the summary reports them as failures.
				if ( !isWithinDownloadDir( productToDownload.getProductCode() , determineLocalFile( productToDownload.getProductCode() , fileInfo ) ) ) {
					logger.error( "File [" + fileInfo.getFile_name() + "] resolves outside the download directory of product code ["
							+ productToDownload.getProductCode() + "], skipping file" );
					continue;
				}
				// shouldDownload also stores the computed local path on fileInfo, which
				// writeDownloadedFileToDisk and the skip log then read. This call must stay before
				// them.
				boolean isDownloadRequired = shouldDownload( productToDownload.getProductCode() , fileInfo );
				if ( isDownloadRequired ) {
					try {
						byte[] data = downloadMarketInfoFile( productToDownload.getProductCode() , fileInfo );
						boolean success = writeDownloadedFileToDisk( fileInfo , data );
						if ( success ) {
							downloadedFilesCount++;
						}
					} catch ( MiaFileDownloadException e ) {
						logger.error( e.getMessage() );
					}

				} else {
					logger.info( "File already exists, skipping file " + fileInfo.getLocal_file_name() );
					skippedFilesCount++;
				}
			}
			logger.info( "Downloading of files for product [" + productToDownload.getProductCode() + "] completed" );
		}
	}

	/**
	 * Failures are not counted directly but derived from the three counters.
	 */
	private void summarizeDownloadRun() {
		logger.info( totalFilesAvailableToDownload + " files available for download." );
		logger.info( "  " + downloadedFilesCount + " new files downloaded." );
		if ( skippedFilesCount > 0 ) {
			logger.info( "  " + skippedFilesCount + " files skipped (downloaded previously)." );
		}
		// For example, 10 available, 6 downloaded and 3 skipped gives 1 reported as failed; this
		// also covers rejected paths and failed writes.
		int missingFiles = totalFilesAvailableToDownload - ( downloadedFilesCount + skippedFilesCount );
		if ( missingFiles != 0 ) {
			logger.info( "  " + missingFiles + " files failed to be downloaded." );
		}
	}

	/**
	 * Creates the parent directories of the local path stored by shouldDownload, then writes the
	 * whole byte array, replacing any file already there. It returns false only on an IOException
	 * while opening or writing. A failure while closing is printed, and the method still returns
	 * true.
	 */
	private boolean writeDownloadedFileToDisk(
			MiaServerFileInfo fileInfo ,
			byte[] dataToWrite ) {

		createDirectory( fileInfo.getLocal_file_name() );

		FileOutputStream fileOut = null;
		try {
			fileOut = new FileOutputStream( fileInfo.getLocal_file_name() );
			fileOut.write( dataToWrite );

		} catch ( IOException e ) {
			logger.error( "Failed to write file [" + fileInfo.getFile_name() + "] due to IO Error. Error Message is: " + e.getMessage() );
			return false;
		} finally {
			if ( fileOut != null ) {
				try {
					fileOut.close();
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
		logger.info( "Downloading completed for " + fileInfo.getLocal_file_name() );
		return true;
	}


	/**
	 * Adds product_code and file_id as query parameters to the full fetch URL, POSTs it with the
	 * auth headers, and reads the body as binary. A non-OK status or an IOException becomes
	 * MiaFileDownloadException. On success it returns the handler's binary data.
	 */
	private byte[] downloadMarketInfoFile(
			String productCode ,
			MiaServerFileInfo fileInfo )
			throws MiaFileDownloadException {

		String fetchProductUrl = constructFetchProductUrl();
		MiaApiResponse miaApiResponse = null;
		try {
			URIBuilder ub = new URIBuilder();
			ub.setPath( fetchProductUrl );
			ub.addParameter( PRODUCT_CODE_PARAMETER , productCode );
			ub.addParameter( FILE_ID_PARAMETER , String.valueOf( fileInfo.getFile_id() ) );

			Request requestToProcess = Request.Post( ub.toString() );
			requestToProcess.addHeader( AUTHORIZATION_HEADER , getAuthenticationToken() );
			requestToProcess.addHeader( CLIENT_HEADER , CLIENT_HEADER_VALUE );
			Response response = executeRequestViaExecutor( requestToProcess );
			miaApiResponse = response.handleResponse( new AuthenticatedBinaryMiaResponseHandler() );
			if ( !miaApiResponse.isOkResponse() ) {
				throw new MiaFileDownloadException( "Unexpected return code " + miaApiResponse.getHttpStatus() + " when downloading file ["
						+ fileInfo.getFile_name() + "] product code [" + productCode + "]" );
			}

		} catch ( IOException e ) {
			throw new MiaFileDownloadException( "Connection problem when downloading file [" + fileInfo.getFile_name() + "]"
					+ " product code [" + productCode + "]"
					+ " , please check connection settings."
					+ " Full Error is " + e.getMessage() );
		}

		if ( miaApiResponse != null ) {
			return miaApiResponse.getBinaryData();
		} else {
			return null;
		}
	}

	/**
	 * Stores each product's metadata and adds its file count to the total. Subscription errors and
	 * empty lists are logged per product and the loop continues. A connection failure propagates
	 * and stops the whole run at the first product that hits one.
	 */
	public void performProductMetaDataFetch()
			throws HelloMiaConnectionException {
		for ( ProductToDownload productToDownload : productsToDownload ) {
			logger.info( "Fetching product metadata for product code [" + productToDownload.getProductCode() + "]" );
			try {
				MiaServerFileInfo[] miaServerFileInfos = fetchProductMetaData( productToDownload.getProductCode() );
				filesToDownload.put( productToDownload , miaServerFileInfos );
				totalFilesAvailableToDownload += miaServerFileInfos.length;
			} catch ( InvalidProductSubscription e ) {
				logger.error( "Failed to fetch product metadata for product code [" + productToDownload.getProductCode() + "]"
						+ " error message : " + e.getMessage() );
			} catch ( NoProductFilesToDownloadException e ) {
				logger.info( e.getMessage() );
			}

		}
	}

	/**
	 * POSTs the product code to the subscribed-products path and returns the parsed file metadata.
	 * An empty list raises NoProductFilesToDownloadException, and an IOException becomes
	 * HelloMiaConnectionException naming the URL that was tried.
	 */
	public MiaServerFileInfo[] fetchProductMetaData( String productCode )
			throws HelloMiaConnectionException , InvalidProductSubscription , NoProductFilesToDownloadException {
		URIBuilder ub = new URIBuilder();
		MiaServerFileInfo[] miaServerFileInfos = null;
		try {

			ub.setPath( constructSubscribedProductsUrl() );
			ub.addParameter( PRODUCT_CODE_PARAMETER , productCode );

			Request requestToProcess = Request.Post( ub.toString() );
			requestToProcess.addHeader( AUTHORIZATION_HEADER , getAuthenticationToken() );
			requestToProcess.addHeader( CLIENT_HEADER , CLIENT_HEADER_VALUE );
			Response response = executeRequestViaExecutor( requestToProcess );
			MiaApiResponse miaApiResponse = response.handleResponse( new AuthenticatedMiaResponseHandler() );
			// A body that is not a JSON array is treated as a subscription problem, and the raw
			// body becomes the message.
			if ( !miaApiResponse.isJsonParseOk() ) {
				throw new InvalidProductSubscription( miaApiResponse.getContentBody() );
			} else if ( miaApiResponse.isFilesMetaDataEmpty() ) {
				throw new NoProductFilesToDownloadException( "INFO: No files to download for product code [" + productCode + "]" );
			} else {
				miaServerFileInfos = miaApiResponse.getFilesMetaData();
			}
			return miaServerFileInfos;

		} catch ( IOException e ) {
			throw new HelloMiaConnectionException( "Connection problem when fetching product code [" + productCode + "]"
					+ " please check that this URL is accessible [" + ub.toString() + "]" );
		}

	}

	/**
	 * Relative names, resolved against the process working directory.
	 */
	public static final String PRODUCTS_PROPERTY_FILE = "products.properties";

	public static final String MIA_PROPERTY_FILE = "mia.properties";

	public static final String PRODUCT_CODE_PARAMETER = "product_code";

	public static final String FILE_ID_PARAMETER = "file_id";

  /**
   * Milliseconds, applied as the socket timeout on every request.
   */
  public static final int SOCKET_TIMEOUT = 15000;

	/**
	 * Checks only whether the local file exists, so any existing file, even an empty one, counts
	 * as already downloaded. As a side effect it records the local path on fileInfo.
	 */
	private boolean shouldDownload(
			String productCode ,
			MiaServerFileInfo fileInfo ) {
		boolean download = true;

		String localFile = determineLocalFile( productCode , fileInfo );
		fileInfo.setLocal_file_name( localFile );
		File file = new File( localFile );
		if ( file.exists() ) {
			// File already downloaded
			download = false;
		}
		return download;
	}

	/**
	 * Builds the product directory, then the production date, then the file name, joined with the
	 * platform separator. For directory data, production date D and name a.csv, this gives
	 * data/D/a.csv on a system whose separator is a slash.
	 */
	private String determineLocalFile(
			String productCode ,
			MiaServerFileInfo fileInfo ) {
		String localDir = determineLocalDir( productCode , fileInfo );
		String localFile = localDir + System.getProperty( "file.separator" ) + fileInfo.getFile_name();
		return localFile;
	}

	/**
	 * Canonicalizes both the product's base directory and the target, resolving dot segments. It
	 * accepts only a target strictly beneath the base. A name such as ../x that climbs out returns
	 * false, as does a path resolving to the base itself or any IOException during resolution.
	 */
	private boolean isWithinDownloadDir(
			String productCode ,
			String localFile ) {
		try {
			File baseDir = new File( productsToLoad.getProperty( productCode ) + System.getProperty( "file.separator" ) ).getCanonicalFile();
			File target = new File( localFile ).getCanonicalFile();
			return target.toPath().startsWith( baseDir.toPath() ) && !target.equals( baseDir );
		} catch ( IOException e ) {
			return false;
		}
	}

	private String determineLocalDir(
			String productCode ,
			MiaServerFileInfo fileInfo ) {
		String localDir = productsToLoad.getProperty( productCode );
		return localDir + System.getProperty( "file.separator" ) + fileInfo.getProduction_date();
	}

	/**
	 * Takes everything before the last platform separator as the directory and creates it with any
	 * missing parents. It needs a separator in the name, which determineLocalFile always inserts.
	 * mkdirs returns false when the directory already exists, so the log line appears only for new
	 * directories.
	 */
	private void createDirectory( String fullFileName ) {

		int filenameIndex = fullFileName.lastIndexOf( System.getProperty( "file.separator" ) );

		String directoryName = fullFileName.substring( 0 , filenameIndex );

		File directory = new File( directoryName );

		// Creating the directory
		boolean created = directory.mkdirs();
		if ( created ) {
			logger.info( "Created Directory" + directoryName );
		}
	}

	/**
	 * Reads mia.properties before products.properties, so an invalid server configuration fails
	 * before the product file is opened. Both files must exist.
	 */
	public MiaWebClient()
			throws InvalidConfigurationException , MiaPropertyFileNotFound {
		initializeMiaPropertyFile();
		initializeProductFile();

	}

	/**
	 * With no argument it runs a full download. With test_hello_mia or test_authentication, in any
	 * case, it runs only that test. Any other first argument does nothing beyond the start and
	 * shutdown logs. The four checked client exceptions are logged, not rethrown.
	 */
	public static void main( String[] args ) {

		logger.info( "Start Up" );
        MiaWebClient webClient = null;
		try {

			webClient = new MiaWebClient();
			if ( (args.length > 0 )) {
				if (  TEST_CONNECTION_COMMAND.equalsIgnoreCase( args[0] ) ) {
					logger.info( "Performing test connection" );
			        webClient.testHelloMiaConnection();

				}  else if ( TEST_AUTHENTICATION_COMMAND.equalsIgnoreCase( args[0] ) ) {

						logger.info( "Performing test authentication connection" );
			            webClient.testMiaAuthentication();

					}
			}
			else {
					logger.info( "Fetching product subscription meta-data" );
					webClient.performProductMetaDataFetch();
					// The download step is skipped entirely when every product failed or returned
					// no files.
					if ( webClient.totalFilesAvailableToDownload > 0 ) {
						logger.info( "We found a total of " + webClient.totalFilesAvailableToDownload + " product files available for download." );
						logger.info( "Performing file download" );
						webClient.performFileDownload();
						logger.info( "Summarizing Download Run" );
						webClient.summarizeDownloadRun();

					} else {
						logger.info( "We could not download any product files." );
					}
				}

		} catch ( HelloMiaConnectionException e ) {
            logger.error(e.getMessage());

        } catch ( InvalidConfigurationException e ) {
            logger.error("Invalid Configuration Set Up : ["+ e.getMessage()+"]");

        }
		catch ( MiaPropertyFileNotFound e ) {
            logger.error("Invalid Configuration Set Up : ["+ e.getMessage()+"]");

        }
		catch ( MiaAuthorizationException e ) {
            logger.error(e.getMessage());
        }
		logger.info( "Shutting Down" );

	}

}
