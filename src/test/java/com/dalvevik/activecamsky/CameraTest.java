/*
 * Base for the Robolectric tests. Before each test it starts a local HTTP server on a free port
 * that serves a new temporary folder, and it stops that server after the test. cameraUrl and photo
 * use the same relative path, so a file that photo writes is served at the matching cameraUrl.
 */
package com.dalvevik.activecamsky;

import camera.CameraServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Starts the camera stand-in on a free port for each test, serving a temporary folder. */
public abstract class CameraTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CameraServer camera;

	@Before
	public void startCamera() throws IOException {
		camera = new CameraServer(folder.getRoot(), 0);
	}

	@After
	public void stopCamera() {
		camera.stop();
	}

	String cameraUrl(String path) {
		return "http://127.0.0.1:" + camera.getPort() + "/" + path;
	}

	/** Writes a JPG where the camera keeps it and returns its bytes. */
	byte[] photo(String path, int width, int height) throws IOException {
		File file = new File(folder.getRoot(), path);
		// This creates folders such as DCIM/100MEDIA before writing. Its false result is ignored,
		// because the folders may already exist.
		file.getParentFile().mkdirs();
		// The image is all black at the given size. Tests compare width and height after decoding,
		// not pixels.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return Files.readAllBytes(file.toPath());
	}
}
