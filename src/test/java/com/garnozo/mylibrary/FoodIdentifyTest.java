/*
 * Tests FoodIdentify under Robolectric against a local HttpServer that records each upload and
 * answers from a queue of replies. Before each test the shared storage folder is wiped and
 * DCIM/triple recreated; a test then writes camera photos 0.jpg to 2.jpg, builds FoodIdentify
 * pointed at the server and, for identification, starts the task and idles the main looper until
 * the finish listener fires. Assertions check the cut pictures in DCIM/triple/cut, the multipart
 * uploads, the result rows and the recognition log.
 */
package com.garnozo.mylibrary;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.garnozo.example.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FoodIdentifyTest {

	/** One storage folder for every test, since FoodIdentify fixes its default paths once. */
	private static final File STORAGE = new File("target/test-storage").getAbsoluteFile();
	/**
	 * Folder the camera photos are read from; GetURL also keeps its IPaddress.txt here.
	 */
	private static final File TRIPLE = new File(STORAGE, "DCIM/triple");
	private static final File CUT = new File(TRIPLE, "cut");

	private final Context context = RuntimeEnvironment.getApplication();
	/** Content type, a newline, then the body of each upload, in the order they came. */
	private final List<String> uploads = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * The server answers the nth upload with the nth entry, so tests queue one reply per camera
	 * before building.
	 */
	private final List<String> replies = new ArrayList<String>();
	private int replyStatus = 200;
	/**
	 * Counts finish-listener calls; tests assert exactly 1, so a repeated finish would show.
	 */
	private int finished;
	private HttpServer server;

	@Before
	public void setUp() throws IOException {
		if (STORAGE.exists()) {
			// Reverse order visits each file before its folder, so every folder is already empty
			// when it is deleted.
			try (Stream<Path> files = Files.walk(STORAGE.toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		TRIPLE.mkdirs();
		ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
		// Port 0 lets the system pick a free port; build() reads it back for the address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			// ISO-8859-1 maps each byte to one char, so binary JPEG bytes survive and can be
			// matched against the cut file's bytes later.
			uploads.add(exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(body, ISO_8859_1));
			// The upload was just added, so size minus one is its index into the replies.
			byte[] reply = replies.get(uploads.size() - 1).getBytes(UTF_8);
			exchange.sendResponseHeaders(replyStatus, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void buildingCutsEachCameraPhoto() throws IOException {
		writePhoto("0.jpg", 1400, 1300);
		writePhoto("1.jpg", 1300, 1400);
		writePhoto("2.jpg", 600, 400);
		CUT.mkdirs();
		File old = new File(CUT, "old.jpg");
		// A stale file in the cut folder, to check that building clears the folder first.
		old.createNewFile();

		build();

		assertFalse(old.exists());
		// Worked sizes: the 1400x1300 photo comes out 1280x380, the 1300x1400 one 380x1280, and
		// the 600x400 one unchanged.
		assertCutSize(0, 1280, 380);
		assertCutSize(1, 380, 1280);
		assertCutSize(2, 600, 400);
	}

	@Test
	public void oneMissingPhotoGivesEveryCameraThePlaceholder() throws IOException {
		writePhoto("0.jpg", 600, 400);
		writePhoto("1.jpg", 600, 400);

		build();

		for (int camera = 0; camera < 3; camera++) {
			// With 2.jpg absent, even the two present photos get the 500x400 placeholder.
			assertCutSize(camera, 500, 400);
		}
	}

	@Test
	public void anUnreadablePhotoGetsThePlaceholderCut() throws IOException {
		writePhoto("0.jpg", 600, 300);
		writePhoto("1.jpg", 600, 300);
		new File(TRIPLE, "2.jpg").createNewFile();
		// As on a device, a file that holds no picture decodes to null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);

		build();

		// Unlike a missing file, an undecodable one only puts the placeholder on its own camera;
		// camera 1 keeps 600x300.
		assertCutSize(1, 600, 300);
		assertCutSize(2, 500, 400);
	}

	@Test
	public void getUrlReadsTheAddressFileOrCreatesItEmpty() throws IOException {
		FoodIdentify foodIdentify = new FoodIdentify.FoodIdentifyBuilder().setContext(context).builder();
		File address = new File(TRIPLE, "IPaddress.txt");

		// No file yet gives an empty address, and the call leaves an empty file behind.
		assertEquals("", foodIdentify.GetURL());
		assertTrue(address.exists());

		Files.write(address.toPath(), "http://127.0.0.1:8080/".getBytes(UTF_8));
		assertEquals("http://127.0.0.1:8080/", foodIdentify.GetURL());
	}

	@Test
	public void identificationUploadsEachCameraInTurnAndFillsItsRow() throws IOException {
		// Camera 0's reply names 90 twice; the expected row holds each label once, with 90 ahead
		// of 76 and 78.
		FoodIdentify foodIdentify = buildAnswering(
				"{\"0.jpg\":[{\"76#\":[46,37,259,330]},{\"90#\":[1,2,3,4]},{\"78#\":[1,2,3,4]},{\"90#\":[1,2,3,4]}]}",
				"{\"1.jpg\":[]}",
				"{\"2.jpg\":[{\"78#\":[1,2,3,4]}]}");

		identify(foodIdentify);

		assertEquals(1, finished);
		assertEquals(3, uploads.size());
		for (int camera = 0; camera < 3; camera++) {
			String upload = uploads.get(camera);
			File cut = cutOf(camera);
			assertTrue(upload.startsWith("multipart/form-data; boundary="));
			assertTrue(upload.contains("name=\"image\"; filename=\"" + cut.getName() + "\""));
			assertTrue(upload.contains(new String(Files.readAllBytes(cut.toPath()), ISO_8859_1)));
			// Only the first camera's upload carries the uid text part, sent as UTF-8 with 8bit
			// transfer encoding.
			assertEquals(camera == 0, upload.contains("name=\"uid\"\r\nContent-Type: text/plain; charset=UTF-8\r\n"
					+ "Content-Transfer-Encoding: 8bit\r\n\r\n1000191\r\n"));
		}
		// Non-ASCII text must reach the first upload as its UTF-8 bytes.
		assertTrue(uploads.get(0).contains(new String("你好".getBytes(UTF_8), ISO_8859_1)));
		String[][] rows = foodIdentify.getIdentifyResult();
		assertArrayEquals(new String[] {"90", "76", "78"}, rows[0]);
		assertArrayEquals(new String[0], rows[1]);
		assertArrayEquals(new String[] {"78"}, rows[2]);
	}

	@Test
	public void anErrorReplyIsLoggedAndTheNextCameraGoesOn() throws IOException {
		replyStatus = 500;
		FoodIdentify foodIdentify = buildAnswering("server down", "server down", "server down");

		identify(foodIdentify);

		// The third log line under tag test3 carries the 500 reply's body.
		assertEquals(" error server down", ShadowLog.getLogsForTag("test3").get(2).msg);
		assertEquals(3, uploads.size());
		assertEquals(1, finished);
	}

	@Test
	public void theRecognitionLogListsEachPictureWithNamesAndLocations() throws IOException {
		FoodIdentify foodIdentify = buildAnswering(
				"{\"0.jpg\":[{\"76#\":\"#x=1,y=2,w=30,h=40#\"},{\"99#\":\"#x=5,y=6,w=7,h=8#\"}]}",
				"{\"1.jpg\":[]}",
				"{\"2.jpg\":[{\"90#\":[10,0,300,380]}]}");
		// With the picture log on, labels map through food_labels: 76 becomes apple and 90 bag,
		// while 99 has no name and its line starts with a space; string boxes lose their # marks
		// and array boxes keep brackets.
		foodIdentify.setRecPicInfo(true, R.array.food_labels);

		identify(foodIdentify);

		assertEquals("识别开始\r\ncoding:utf-8\r\n"
				+ "0.jpg:\r\napple x=1,y=2,w=30,h=40\r\n x=5,y=6,w=7,h=8\r\n"
				+ "1.jpg:\r\n"
				+ "2.jpg:\r\nbag [10,0,300,380]\r\n",
				new String(Files.readAllBytes(new File(CUT, "info/picInfo.txt").toPath()), UTF_8));
	}

	private FoodIdentify build() {
		return new FoodIdentify.FoodIdentifyBuilder()
				.setContext(context)
				.setIpAddress("http://127.0.0.1:" + server.getAddress().getPort() + "/")
				.builder();
	}

	private void identify(FoodIdentify foodIdentify) {
		foodIdentify.setOnTaskFinishListener(() -> finished++);
		foodIdentify.startIdentifyTask();
		runUntil(() -> finished > 0);
	}

	/** Volley answers on the main looper, which stays paused until it is idled. */
	private void runUntil(BooleanSupplier done) {
		// At most 1000 passes of about 10 ms, roughly ten seconds; on timeout it just returns and
		// the assertions that follow fail.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Every camera's photo in place and the server's replies queued, one an upload in turn. */
	private FoodIdentify buildAnswering(String... serverReplies) throws IOException {
		for (int camera = 0; camera < 3; camera++) {
			// Every photo is 600x400, so none is cut down and none is missing.
			writePhoto(camera + ".jpg", 600, 400);
		}
		replies.addAll(Arrays.asList(serverReplies));
		return build();
	}

	private void writePhoto(String name, int width, int height) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(TRIPLE, name))) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private File cutOf(int camera) {
		File[] cuts = CUT.listFiles((dir, name) -> name.endsWith("cutPic" + camera + ".jpg"));
		// Exactly one cut per camera is required, so a leftover or duplicate cut fails with the
		// list shown.
		assertEquals(Arrays.toString(cuts), 1, cuts.length);
		return cuts[0];
	}

	private void assertCutSize(int camera, int width, int height) {
		// Decodes the cut from disk, so the check covers what was written, not an in-memory
		// bitmap.
		Bitmap cut = BitmapFactory.decodeFile(cutOf(camera).getPath());
		assertEquals(width, cut.getWidth());
		assertEquals(height, cut.getHeight());
	}
}
