// Stand-in for the online background-removal service, which can't be had here and isn't rebuilt.
// A JDK-only HTTP server: a POST on any path with a multipart/form-data part "image_file" answers
// a PNG where every pixel close in colour to the top-left corner pixel is made transparent.
// Run: java stubs/server/BackgroundRemovalServer.java [port]   (default port 8080)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class BackgroundRemovalServer {

    /** Largest per-channel difference from the corner colour still counted as background. */
    private static final int TOLERANCE = 40;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", BackgroundRemovalServer::handle);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] file = imagePart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            if (file == null) {
                reply(exchange, 400, "missing image_file part\n");
                return;
            }
            BufferedImage image = null;
            try {
                image = ImageIO.read(new ByteArrayInputStream(file));
            } catch (IOException undecodable) {
                // answered as 400 below
            }
            if (image == null) {
                reply(exchange, 400, "image_file is not a readable image\n");
                return;
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(removeBackground(image), "png", png);
            reply(exchange, 200, "image/png", png.toByteArray());
        }
    }

    /** Returns the bytes of the multipart part named "image_file", or null if there is none. */
    private static byte[] imagePart(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            return null;
        }
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length();
            if (text.startsWith("--", headersStart)) {
                break; // closing delimiter
            }
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersStart);
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                break;
            }
            String headers = text.substring(headersStart, headersEnd).toLowerCase();
            if (headers.contains("name=\"image_file\"")) {
                return text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next + 2;
        }
        return null;
    }

    /** Makes transparent every pixel within TOLERANCE per channel of the top-left pixel. */
    private static BufferedImage removeBackground(BufferedImage source) {
        int w = source.getWidth();
        int h = source.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int corner = source.getRGB(0, 0);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = source.getRGB(x, y);
                out.setRGB(x, y, isNear(argb, corner) ? 0 : argb);
            }
        }
        return out;
    }

    private static boolean isNear(int a, int b) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)) > TOLERANCE) {
                return false;
            }
        }
        return true;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        reply(exchange, status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] data)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
