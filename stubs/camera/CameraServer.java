/*
 * Stand-in for the Wi-Fi action camera, a device this machine lacks: a plain web server on
 * 127.0.0.1 that serves the files under one folder, as the camera serves its photos and videos.
 * GET of a path gives the file's bytes with 200; a path with no file behind it gives 404.
 *
 * By hand: java stubs/camera/CameraServer.java FOLDER PORT
 * Tests start it on port 0 and read the port it got.
 */
package camera;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class CameraServer {

	private final HttpServer server;

	public CameraServer(final File folder, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		CameraServer camera = new CameraServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("camera stand-in serving " + args[0] + " on http://127.0.0.1:" + camera.getPort());
	}
}
