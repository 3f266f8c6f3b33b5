/*
 * One handler serves every path and matches only its ending, so any prefix before /version, /data,
 * /complete or /package is ignored. Any other path, or a missing file, gets status 200 with no
 * body.
 */
package billingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the billing server (a game's server, not rebuilt here): a small HTTP server on
 * 127.0.0.1 that serves a folder. Every request is a form POST (mt_appkey, data), as
 * cn.weltevan.billingcode.MTHttpRequester sends it:
 * /version answers the version of billinginfo.dat, /data its text, /complete appends
 * "appkey index" to payments.txt, and /package answers the address in package.txt ("versionCode
 * address") when that version code is newer than the data sent, else nothing.
 * Run: java stubs/billingserver/BillingServer.java PORT FOLDER
 */
public class BillingServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Billing server on 127.0.0.1:" + args[0] + ", folder " + args[1]);
	}

	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> form = readForm(exchange);
			String path = exchange.getRequestURI().getPath();
			System.out.println(path + " " + form);
			String answer = "";
			File dat = new File(folder, "billinginfo.dat");
			if (path.endsWith("/version") && dat.exists()) {
				answer = load(dat).getProperty("version", "");
			} else if (path.endsWith("/data") && dat.exists()) {
				answer = new String(Files.readAllBytes(dat.toPath()), StandardCharsets.UTF_8);
			} else if (path.endsWith("/complete")) {
				String line = form.get("mt_appkey") + " " + form.get("data") + "\n";
				Files.write(new File(folder, "payments.txt").toPath(), line.getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				answer = "ok";
			} else if (path.endsWith("/package") && new File(folder, "package.txt").exists()) {
				String[] newer = new String(Files.readAllBytes(new File(folder, "package.txt").toPath()),
						StandardCharsets.UTF_8).trim().split("\\s+", 2);
				if (Integer.parseInt(newer[0]) > Integer.parseInt(form.getOrDefault("data", "0").trim())) {
					answer = newer[1];
				}
			}
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return server;
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		return form;
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}
}
