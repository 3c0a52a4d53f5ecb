// A stand-in for the MIA file server, which can't be had here; it is not the real server.
// It answers the four calls that MiaWebClient makes, from the files under
// DATA_DIR/<product_code>/<production_date>/<file_name>, on 127.0.0.1.
// Run it with the JDK alone: java stubs/MiaServer.java PORT TOKEN DATA_DIR

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MiaServer {

	public static void main( String[] args ) throws IOException {
		int port = Integer.parseInt( args[0] );
		String token = args[1];
		Path dataDir = Paths.get( args[2] );
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1" , port ) , 0 );
		server.createContext( "/" , exchange -> {
			String path = exchange.getRequestURI().getPath();
			Map< String , String > query = parseQuery( exchange.getRequestURI().getRawQuery() );
			if ( path.endsWith( "/hello_mia" ) ) {
				send( exchange , 200 , "Hello from the MIA stand-in" );
			} else if ( !token.equals( exchange.getRequestHeaders().getFirst( "Authorization" ) ) ) {
				send( exchange , 401 , "Unauthorized: the token is not valid" );
			} else if ( path.endsWith( "/a/test_authentication" ) ) {
				send( exchange , 200 , "Authenticated" );
			} else if ( path.endsWith( "/a/subscribed_products" ) ) {
				List< Path > files = listFiles( dataDir , query.get( "product_code" ) );
				if ( files == null ) {
					send( exchange , 403 , "Not subscribed to product code " + query.get( "product_code" ) );
					return;
				}
				StringBuilder json = new StringBuilder( "[" );
				for ( int i = 0; i < files.size(); i++ ) {
					json.append( i == 0 ? "" : "," ).append( "{\"file_id\": " ).append( i + 1 )
							.append( ", \"file_name\": \"" ).append( escape( files.get( i ).getFileName() ) )
							.append( "\", \"production_date\": \"" ).append( escape( files.get( i ).getParent().getFileName() ) ).append( "\"}" );
				}
				send( exchange , 200 , json.append( "]" ).toString() );
			} else if ( path.endsWith( "/a/fetch_product" ) ) {
				List< Path > files = listFiles( dataDir , query.get( "product_code" ) );
				int index = query.getOrDefault( "file_id" , "" ).matches( "[0-9]{1,9}" ) ? Integer.parseInt( query.get( "file_id" ) ) - 1 : -1;
				if ( files == null || index < 0 || index >= files.size() ) {
					send( exchange , 404 , "No such file" );
					return;
				}
				send( exchange , 200 , Files.readAllBytes( files.get( index ) ) );
			} else {
				send( exchange , 404 , "Not found" );
			}
		} );
		server.start();
		System.out.println( "MIA stand-in listening on http://127.0.0.1:" + port + "/ serving " + dataDir );
	}

	/** The product's files at production_date/file_name, sorted, so that file ids stay the same; null for no product. */
	static List< Path > listFiles( Path dataDir , String productCode ) throws IOException {
		Path productDir = productCode == null ? null : dataDir.resolve( productCode );
		if ( productDir == null || !Files.isDirectory( productDir ) ) {
			return null;
		}
		try ( Stream< Path > paths = Files.walk( productDir , 2 ) ) {
			return paths.filter( Files::isRegularFile ).filter( p -> productDir.relativize( p ).getNameCount() == 2 )
					.sorted().collect( Collectors.toList() );
		}
	}

	static Map< String , String > parseQuery( String rawQuery ) {
		Map< String , String > query = new HashMap<>();
		for ( String pair : rawQuery == null ? new String[0] : rawQuery.split( "&" ) ) {
			String[] nameAndValue = pair.split( "=" , 2 );
			query.put( URLDecoder.decode( nameAndValue[0] , StandardCharsets.UTF_8 ) ,
					nameAndValue.length > 1 ? URLDecoder.decode( nameAndValue[1] , StandardCharsets.UTF_8 ) : "" );
		}
		return query;
	}

	static String escape( Path name ) {
		return name.toString().replace( "\\" , "\\\\" ).replace( "\"" , "\\\"" );
	}

	static void send( HttpExchange exchange , int status , String body ) throws IOException {
		send( exchange , status , body.getBytes( StandardCharsets.UTF_8 ) );
	}

	static void send( HttpExchange exchange , int status , byte[] body ) throws IOException {
		exchange.sendResponseHeaders( status , body.length );
		exchange.getResponseBody().write( body );
		exchange.close();
	}
}
