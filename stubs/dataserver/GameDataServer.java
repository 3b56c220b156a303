/*
 * Stand-in for the game-data server: serves on this machine's loopback the game-data package
 * gamedata.zip, made from the files of one folder (stubs/gamedata), and each of those files as
 * it is. Any other path is 404.
 */
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameDataServer {
	public static final String PACKAGE = "gamedata.zip";

	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final HttpServer server;

	public GameDataServer(File folder) throws IOException {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(zipped);
		File[] folderFiles = folder.listFiles();
		Arrays.sort(folderFiles);
		for (File file : folderFiles) {
			byte[] content = Files.readAllBytes(file.toPath());
			files.put("/" + file.getName(), content);
			zip.putNextEntry(new ZipEntry(file.getName()));
			zip.write(content);
			zip.closeEntry();
		}
		zip.close();
		files.put("/" + PACKAGE, zipped.toByteArray());

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] content = files.get(exchange.getRequestURI().getPath());
				if (content == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, content.length);
					OutputStream out = exchange.getResponseBody();
					out.write(content);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
	}

	/** The address of a file served here, e.g. url(PACKAGE). */
	public String url(String name) {
		return "http://localhost:" + server.getAddress().getPort() + "/" + name;
	}

	public void stop() {
		server.stop(0);
	}
}
