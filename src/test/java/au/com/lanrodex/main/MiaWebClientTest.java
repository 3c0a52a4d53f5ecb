package au.com.lanrodex.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs MiaWebClient.main as its users do, in Surefire's working directory under target/, against
 * a small MIA server on 127.0.0.1.
 */
public class MiaWebClientTest {

	static final String TOKEN = "test-token";

	static final String GOOD_FILES = "[{\"file_id\":1,\"file_name\":\"a.csv\",\"production_date\":\"2026-12-01\"},"
			+ "{\"file_id\":2,\"file_name\":\"b.csv\",\"production_date\":\"2026-12-02\"}]";

	static final String EVIL_FILES = "[{\"file_id\":9,\"file_name\":\"../../evil.csv\",\"production_date\":\"2026-12-01\"},"
			+ "{\"file_id\":8,\"file_name\":\"gone.csv\",\"production_date\":\"2026-12-01\"}]";

	/**
	 * Checks run in this order: hello_mia needs no token, every other call must carry TOKEN in
	 * Authorization or gets 401, and only then are path and exact query matched; String.valueOf
	 * turns a missing query into "null" instead of failing.
	 */
	static final HttpHandler MIA = exchange -> {
		String path = exchange.getRequestURI().getPath();
		String query = String.valueOf( exchange.getRequestURI().getQuery() );
		if ( path.endsWith( "/hello_mia" ) ) {
			reply( exchange , 200 , "hello" );
		} else if ( !TOKEN.equals( exchange.getRequestHeaders().getFirst( "Authorization" ) ) ) {
			reply( exchange , 401 , "Unauthorized token" );
		} else if ( path.endsWith( "/a/test_authentication" ) ) {
			reply( exchange , 200 , "authenticated" );
		} else if ( query.equals( "product_code=GOOD" ) ) {
			reply( exchange , 200 , GOOD_FILES );
		} else if ( query.equals( "product_code=EVIL" ) ) {
			reply( exchange , 200 , EVIL_FILES );
		} else if ( query.startsWith( "product_code=GOOD&file_id=" ) ) {
			// The body echoes only the last character of the query, so file_id=2 gives "bytes of
			// 2", which is enough for the one-digit ids in GOOD_FILES.
			reply( exchange , 200 , "bytes of " + query.substring( query.length() - 1 ) );
		} else {
			// Anything else, such as product code BAD or a file request for EVIL, gets 403 with a
			// JSON error body that the BAD test expects to find logged.
			reply( exchange , 403 , "{\"error\":\"Not subscribed to this product\"}" );
		}
	};

	static HttpServer server;

	static HttpServer proxy;

	/**
	 * Counts only requests the proxy let through, not its 407 challenges; it is static and never
	 * reset, and only the proxy test reads it.
	 */
	static final AtomicInteger proxiedRequests = new AtomicInteger();

	/**
	 * JUnit makes a new instance for each test method, so each test gets a fresh writer and
	 * assertLogged sees only that test's output.
	 */
	final StringWriter log = new StringWriter();

	final WriterAppender appender = new WriterAppender( new PatternLayout( "%m%n" ) , log );

	/**
	 * Content-Length is the count of UTF-8 bytes, not of characters, and closing the exchange ends
	 * the response.
	 */
	static void reply( HttpExchange exchange , int status , String body ) throws IOException {
		byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
		exchange.sendResponseHeaders( status , bytes.length );
		exchange.getResponseBody().write( bytes );
		exchange.close();
	}

	@BeforeClass
	public static void startServers() throws IOException {
		// Port 0 lets the system pick a free port; the tests read it back through getAddress when
		// writing baseURL and proxyPort.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1" , 0 ) , 0 );
		server.createContext( "/" , MIA );
		server.start();
		// A forward proxy that asks for Basic credentials, then answers as the server would.
		String credentials = "Basic " + Base64.getEncoder().encodeToString( "user:pass".getBytes( StandardCharsets.UTF_8 ) );
		proxy = HttpServer.create( new InetSocketAddress( "127.0.0.1" , 0 ) , 0 );
		// Without exactly the expected Proxy-Authorization header it answers 407 with a Basic
		// challenge, so the client has to send credentials; accepted requests go to the MIA
		// handler unchanged.
		proxy.createContext( "/" , exchange -> {
			if ( !credentials.equals( exchange.getRequestHeaders().getFirst( "Proxy-Authorization" ) ) ) {
				exchange.getResponseHeaders().add( "Proxy-Authenticate" , "Basic realm=\"x\"" );
				reply( exchange , 407 , "Proxy authentication required" );
			} else {
				proxiedRequests.incrementAndGet();
				MIA.handle( exchange );
			}
		} );
		proxy.start();
	}

	@AfterClass
	public static void stopServers() {
		server.stop( 0 );
		proxy.stop( 0 );
	}

	@Before
	public void setUp() throws IOException {
		Logger.getRootLogger().addAppender( appender );
		// Paths are relative to the working directory, which is also where the property files are
		// written.
		delete( Paths.get( "dl" ) );
		delete( Paths.get( MiaWebClient.MIA_PROPERTY_FILE ) );
		write( MiaWebClient.PRODUCTS_PROPERTY_FILE , "GOOD=dl/GOOD\n" );
	}

	@After
	public void tearDown() {
		Logger.getRootLogger().removeAppender( appender );
	}

	static void write( String name , String content ) throws IOException {
		Files.write( Paths.get( name ) , content.getBytes( StandardCharsets.UTF_8 ) );
	}

	static void delete( Path path ) throws IOException {
		if ( Files.exists( path ) ) {
			try ( Stream< Path > paths = Files.walk( path ) ) {
				// Reverse order puts each child before its parent directory, so every directory is
				// already empty when it is deleted.
				paths.sorted( Comparator.reverseOrder() ).map( Path::toFile ).forEach( File::delete );
			}
		}
	}

	/**
	 * extra is appended as given, so it must end its own lines; an empty token gives authToken=
	 * with no value.
	 */
	static void writeMiaProperties( String token , String extra ) throws IOException {
		write( MiaWebClient.MIA_PROPERTY_FILE , "baseURL=http://127.0.0.1:" + server.getAddress().getPort() + "/mia\n"
				+ "authToken=" + token + "\n" + extra );
	}

	void assertLogged( String text ) {
		assertTrue( "log lacks [" + text + "]:\n" + log , log.toString().contains( text ) );
	}

	@Test
	public void testHelloMiaReachesTheServer() throws IOException {
		writeMiaProperties( TOKEN , "" );
		MiaWebClient.main( new String[] { "test_hello_mia" } );
		assertLogged( "Success: Connectivity Successfully Established!" );
	}

	@Test
	public void testAuthenticationIsAcceptedOrRefused() throws IOException {
		writeMiaProperties( TOKEN , "" );
		MiaWebClient.main( new String[] { "test_authentication" } );
		assertLogged( "Authorization Successful" );

		writeMiaProperties( "wrong-token" , "" );
		MiaWebClient.main( new String[] { "test_authentication" } );
		assertLogged( "Authorization Failure: Error Code [401] , message [Unauthorized token]" );
	}

	@Test
	public void testDownloadRunWritesFilesThenSkipsThem() throws IOException {
		writeMiaProperties( TOKEN , "" );
		// With no arguments the client downloads every product in the products file, here GOOD
		// only, into its directory under production_date/file_name.
		MiaWebClient.main( new String[0] );
		assertArrayEquals( "bytes of 1".getBytes( StandardCharsets.UTF_8 ) , Files.readAllBytes( Paths.get( "dl/GOOD/2026-12-01/a.csv" ) ) );
		assertArrayEquals( "bytes of 2".getBytes( StandardCharsets.UTF_8 ) , Files.readAllBytes( Paths.get( "dl/GOOD/2026-12-02/b.csv" ) ) );
		assertLogged( "2 new files downloaded." );

		// Both files already exist, so this second run is expected to count them as skipped
		// instead of fetching them again.
		MiaWebClient.main( new String[0] );
		assertLogged( "2 files skipped (downloaded previously)." );
	}

	@Test
	public void testConfigurationErrorsAreLogged() throws IOException {
		// setUp deleted the MIA properties, so this first run has no file to read.
		MiaWebClient.main( new String[] { "test_hello_mia" } );
		assertLogged( "mia.properties seems to be missing" );

		write( MiaWebClient.MIA_PROPERTY_FILE , "baseURL=\nauthToken=" + TOKEN + "\n" );
		MiaWebClient.main( new String[] { "test_hello_mia" } );
		assertLogged( "contain [baseURL] property" );

		writeMiaProperties( "" , "" );
		MiaWebClient.main( new String[] { "test_hello_mia" } );
		assertLogged( "contain [authToken] property" );
		// hello_mia needs no token on the server, so no Success line means the client stopped on
		// the empty authToken before sending any request.
		assertFalse( log.toString().contains( "Success" ) );
	}

	@Test
	public void testDownloadRunRefusesEscapingNamesAndGoesOnAfterAFailedProduct() throws IOException {
		writeMiaProperties( TOKEN , "" );
		// BAD sits between EVIL and GOOD, so GOOD still being downloaded shows that a failed
		// product does not end the run.
		write( MiaWebClient.PRODUCTS_PROPERTY_FILE , "EVIL=dl/EVIL\nBAD=dl/BAD\nGOOD=dl/GOOD\n" );
		MiaWebClient.main( new String[0] );
		assertLogged( "Failed to fetch product metadata for product code [BAD] error message : {\"error\":\"Not subscribed to this product\"}" );
		assertLogged( "File [../../evil.csv] resolves outside the download directory of product code [EVIL]" );
		assertFalse( new File( "evil.csv" ).exists() || new File( "dl/evil.csv" ).exists() );
		assertTrue( new File( "dl/GOOD/2026-12-02/b.csv" ).exists() );
		assertFalse( new File( "dl/EVIL/2026-12-01/gone.csv" ).exists() );
		// The two failures are the refused ../../evil.csv and gone.csv, whose fetch gets 403
		// because the handler serves file bytes for GOOD only.
		assertLogged( "2 files failed to be downloaded." );
	}

	@Test
	public void testEveryCommandGoesThroughAProxyThatAsksForCredentials() throws IOException {
		writeMiaProperties( TOKEN , "proxyHost=127.0.0.1\nproxyPort=" + proxy.getAddress().getPort()
				+ "\nproxyUsername=user\nproxyPassword=pass\n" );
		MiaWebClient.main( new String[] { "test_hello_mia" } );
		MiaWebClient.main( new String[] { "test_authentication" } );
		MiaWebClient.main( new String[0] );
		assertLogged( "Success: Connectivity Successfully Established!" );
		assertLogged( "Authorization Successful" );
		assertLogged( "2 new files downloaded." );
		// One request each for hello and authentication, plus the product list and the two files
		// of GOOD, makes five that passed the proxy.
		assertEquals( 5 , proxiedRequests.get() );
	}
}
