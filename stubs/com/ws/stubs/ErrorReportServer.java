/*
 * Stand-in for the error-report server behind SysConfig.execUrl ("host/exec.php"), to which
 * CoreData.postErrorReports() uploads err_rep.log as a multipart POST. It accepts a POST on the
 * given path, stores the "err_file" part under the name sent in the "name" part (in the given
 * directory) and answers 200 with a short text. A run points the app at it with
 * SysConfig.execUrl = "127.0.0.1:" + getPort() + "/exec.php".
 * Run alone: java com.ws.stubs.ErrorReportServer [port] [dir]
 */
package com.ws.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class ErrorReportServer implements HttpHandler {
	private final HttpServer server;
	private final File dir;
	/** The report files stored so far. */
	public volatile int received;

	/** Listens on 127.0.0.1:port (0 picks a free port) and stores uploads in dir. */
	public ErrorReportServer(int port, String path, File dir) throws IOException {
		this.dir = dir;
		dir.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(path, this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int code = 400;
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if ("POST".equals(ex.getRequestMethod()) && type != null && type.contains("boundary=")) {
			byte[] body = readAll(ex.getRequestBody());
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
			byte[] file = null;
			String name = "err_rep.log";
			// Each part: headers, a blank line, the content, then CRLF and the next boundary.
			for (int at = indexOf(body, boundary, 0); at >= 0; ) {
				int next = indexOf(body, boundary, at + boundary.length());
				int start = indexOf(body, "\r\n\r\n", at) + 4;
				if (next < 0 || start < 4 || start > next) break;
				String headers = new String(body, at, start - at, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(body, start, next - 2);
				if (headers.contains("name=\"err_file\"")) file = content;
				else if (headers.contains("name=\"name\"")) name = new String(content, StandardCharsets.UTF_8);
				at = next;
			}
			if (file != null) {
				Files.write(new File(dir, new File(name).getName()).toPath(), file);
				received++;
				code = 200;
			}
		}
		byte[] answer = (code == 200 ? "stored" : "bad request").getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, answer.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, String text, int from) {
		byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = Math.max(from, 0); i <= data.length - t.length; i++) {
			int j = 0;
			while (j < t.length && data[i + j] == t[j]) j++;
			if (j == t.length) return i;
		}
		return -1;
	}

	public static void main(String[] args) throws IOException {
		ErrorReportServer s = new ErrorReportServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, "/exec.php",
				new File(args.length > 1 ? args[1] : "reports"));
		System.out.println("Error-report stand-in on 127.0.0.1:" + s.getPort() + "/exec.php");
	}
}
