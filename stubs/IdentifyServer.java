/*
 * A stand-in for the food-identification server, which can't be had here: a plain recognition
 * stand-in that finds blocks of the colours in stubs/labels.txt ("LABEL RRGGBB" a line).
 * Start it from the project folder with: java stubs/IdentifyServer.java PORT
 *
 * For each multipart/form-data POST it decodes the JPEG in the file part "image" and answers
 * {"N.jpg":[{"LABEL#":"#x=..,y=..,w=..,h=..#"},...]}, items left to right, where N is the camera
 * number at the end of the uploaded file's name. Anything else gets HTTP 400.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class IdentifyServer {

	/** How far each channel may be from a label's colour, and how many such pixels make a column the label's. */
	static final int TOLERANCE = 60;
	static final int MIN_PIXELS = 8;
	static final Pattern IMAGE_PART = Pattern.compile("name=\"image\"; filename=\"([^\"]*)\"");

	public static void main(String[] args) throws IOException {
		Map<String, Integer> labels = new LinkedHashMap<String, Integer>();
		for (String line : Files.readAllLines(Paths.get("stubs/labels.txt"))) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 2) {
				labels.put(fields[0], Integer.parseInt(fields[1], 16));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange, 200, identify(exchange, labels));
			} catch (IllegalArgumentException e) {
				answer(exchange, 400, e.getMessage());
			}
		});
		server.start();
		System.out.println("IdentifyServer on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static String identify(HttpExchange exchange, Map<String, Integer> labels) throws IOException {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int boundary = type.indexOf("boundary=");
		if (!exchange.getRequestMethod().equals("POST") || !type.startsWith("multipart/form-data") || boundary < 0) {
			throw new IllegalArgumentException("expected a multipart/form-data POST");
		}
		// ISO-8859-1 keeps every byte as one char, so the image bytes come back unchanged.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote("--" + type.substring(boundary + 9)))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			Matcher image = IMAGE_PART.matcher(part);
			if (headersEnd < 0 || !image.find() || image.start() > headersEnd) {
				continue;
			}
			String data = part.substring(headersEnd + 4, part.length() - 2);
			BufferedImage picture = data.startsWith("\u00ff\u00d8")
					? ImageIO.read(new ByteArrayInputStream(data.getBytes(StandardCharsets.ISO_8859_1))) : null;
			if (picture == null) {
				throw new IllegalArgumentException("the image part is not a JPEG");
			}
			String name = image.group(1).replaceAll(".*?(\\d+)\\.jpg$", "$1.jpg");
			return "{\"" + name + "\":[" + items(picture, labels) + "]}";
		}
		throw new IllegalArgumentException("no image part");
	}

	/** Each run of neighbouring columns of one label is an item, boxed around its matching pixels. */
	static String items(BufferedImage picture, Map<String, Integer> labels) {
		StringBuilder items = new StringBuilder();
		String runLabel = null;
		int left = 0, top = 0, bottom = 0;
		for (int x = 0; x <= picture.getWidth(); x++) {
			String label = x < picture.getWidth() ? columnLabel(picture, x, labels) : null;
			if (runLabel != null && !runLabel.equals(label)) {
				items.append(items.length() == 0 ? "" : ",").append("{\"").append(runLabel).append("#\":\"#x=").append(left)
						.append(",y=").append(top).append(",w=").append(x - left).append(",h=").append(bottom - top + 1)
						.append("#\"}");
			}
			if (label != null && !label.equals(runLabel)) {
				left = x;
				top = picture.getHeight();
				bottom = -1;
			}
			for (int y = 0; label != null && y < picture.getHeight(); y++) {
				if (near(picture.getRGB(x, y), labels.get(label))) {
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
			runLabel = label;
		}
		return items.toString();
	}

	/** The label whose colour most of the column's pixels are near, or null when too few are. */
	static String columnLabel(BufferedImage picture, int x, Map<String, Integer> labels) {
		String best = null;
		int bestCount = MIN_PIXELS - 1;
		for (Map.Entry<String, Integer> label : labels.entrySet()) {
			int count = 0;
			for (int y = 0; y < picture.getHeight(); y++) {
				if (near(picture.getRGB(x, y), label.getValue())) {
					count++;
				}
			}
			if (count > bestCount) {
				best = label.getKey();
				bestCount = count;
			}
		}
		return best;
	}

	static boolean near(int rgb, int colour) {
		for (int shift = 0; shift <= 16; shift += 8) {
			if (Math.abs((rgb >> shift & 0xff) - (colour >> shift & 0xff)) > TOLERANCE) {
				return false;
			}
		}
		return true;
	}
}
