package com.smart.comprehensive.mediaplayer;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A small origin on 127.0.0.1 for the tests. It writes its responses itself, so that header names
 * stay as given, sends Server first as real servers do, answers "Range: bytes=N-" with 206, and
 * records the requests it gets.
 */
class Origin {
	final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	final Map<String, String[]> responses = new ConcurrentHashMap<>();
	final List<String> requests = new CopyOnWriteArrayList<>();

	Origin() throws IOException {
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> answer(socket)).start();
				} catch (IOException e) {
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getLocalPort() + path;
	}

	void put(String path, String body) {
		put(path, "200", "", body);
	}

	/** headers: whole lines, each ending in \r\n. */
	void put(String path, String status, String headers, String body) {
		responses.put(path, new String[] {status, headers, body});
	}

	/** The requests for path, each its request line and headers joined by \n. */
	List<String> seen(String path) {
		return requests.stream().filter(r -> r.startsWith("GET " + path + " ") || r.startsWith("GET " + path + "?"))
				.collect(Collectors.toList());
	}

	private void answer(Socket socket) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
			StringBuilder request = new StringBuilder();
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
				request.append(line).append("\n");
			requests.add(request.toString());
			String[] response = responses.getOrDefault(request.toString().split("[ ?]")[1], new String[] {"404", "", ""});
			String status = response[0];
			String body = response[2];
			Matcher range = Pattern.compile("(?m)^Range: bytes=(\\d+)-$").matcher(request);
			if (range.find()) {
				status = "206";
				body = body.substring(Integer.parseInt(range.group(1)));
			}
			socket.getOutputStream().write(("HTTP/1.1 " + status + " X\r\nServer: origin\r\n" + response[1]
					+ "Content-Type: text/html\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body)
					.getBytes(ISO_8859_1));
		} catch (IOException e) {
		}
	}

	void close() throws IOException {
		server.close();
	}
}
