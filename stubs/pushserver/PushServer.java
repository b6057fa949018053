/*
 * Stand-in for the push server and its HTTP address, which can't be reached from here. On a TCP
 * port it speaks the SDK's wire protocol (a 4-byte big-endian length, then a RequestMessage or
 * ResponseMessage); on an HTTP port it answers act=getDid and records act=updateUserInfo. The
 * messages it pushes are JSON lines on standard input or in a file. It prints each request it
 * gets and each answer it sends.
 *
 * java pushserver.PushServer TCP_PORT HTTP_PORT [polling] [interval=SECONDS] [reroute=HOST]
 *     [bind=ADDRESS] [file=MESSAGES]
 */
package pushserver;

import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welvaren.push.PushRequest.RequestMessage;
import com.welvaren.push.PushRequest.RequestMessage.RequestCmd;
import com.welvaren.push.PushResponse.ResponseMessage;
import com.welvaren.push.Type.Parameter;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer {

	private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"?(\\d+)");

	private final boolean willDisconnect;
	private final int interval;
	private final String rerouteAddr;
	private final List<String> messages = new ArrayList<String>();
	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	/** The last user info reported for each did. */
	public final Map<String, Map<String, String>> userInfo = new HashMap<String, Map<String, String>>();
	private int lastId = 1000;
	private HttpServer http;
	private ServerSocket server;
	private final Set<Socket> sockets = new HashSet<Socket>();

	private static class Device {
		String family;
		DataOutputStream connection;
		final List<String> own = new ArrayList<String>();
		final Set<String> acked = new HashSet<String>();
	}

	/**
	 * willDisconnect: polling, the device closes after each answer and asks again after interval
	 * seconds; without it the connection is kept and new messages are pushed at once. A
	 * rerouteAddr, if not null, sends the devices to that host.
	 */
	public PushServer(boolean willDisconnect, int interval, String rerouteAddr) {
		this.willDisconnect = willDisconnect;
		this.interval = interval;
		this.rerouteAddr = rerouteAddr;
	}

	/**
	 * Listens on the two ports of the address (0: any free one) and returns them, TCP first.
	 */
	public int[] start(String address, int tcpPort, int httpPort) throws IOException {
		http = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
		http.createContext("/", this::answerHttp);
		http.start();
		server = new ServerSocket();
		server.bind(new InetSocketAddress(address, tcpPort));
		log("listening on " + address + ": TCP " + server.getLocalPort() + ", HTTP "
				+ http.getAddress().getPort());
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					synchronized (this) {
						sockets.add(socket);
					}
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					log("accept failed: " + e);
					return;
				}
			}
		}).start();
		return new int[] { server.getLocalPort(), http.getAddress().getPort() };
	}

	/**
	 * Stops listening and drops every connection, as a server that goes down.
	 */
	public synchronized void stop() throws IOException {
		http.stop(0);
		server.close();
		for (Socket socket : sockets)
			socket.close();
	}

	/**
	 * Adds a message for every device, and pushes it to those connected while keep-alive is on.
	 */
	public synchronized void offer(String json) {
		json = withId(json);
		messages.add(json);
		log("message " + json);
		for (Map.Entry<String, Device> device : devices.entrySet())
			push(device.getKey(), device.getValue(), json);
	}

	private String withId(String json) {
		if (ID.matcher(json).find())
			return json;
		return "{\"id\":\"" + (++lastId) + "\"," + json.trim().substring(1);
	}

	private void push(String did, Device device, String json) {
		if (!willDisconnect && device.connection != null) {
			List<ByteString> msgs = new ArrayList<ByteString>();
			msgs.add(ByteString.copyFromUtf8(json));
			send(did, device.connection, RequestCmd.CMD_GET_MESSAGE, msgs);
		}
	}

	private void serve(Socket socket) {
		String did = null;
		DataOutputStream out = null;
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
			while (true) {
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				RequestMessage request = RequestMessage.parseFrom(data);
				// A heartbeat carries no did: the connection keeps the last one it was given
				if (!request.getDid().isEmpty())
					did = request.getDid();
				Map<String, String> kv = new LinkedHashMap<String, String>();
				for (Parameter para : request.getKvPairList())
					kv.put(para.getKey().toStringUtf8(), para.getVal().toStringUtf8());
				log("got " + request.getCmd() + " from " + did + " " + kv);
				handle(request.getCmd(), did, kv, out);
			}
		} catch (IOException e) {
			log("connection of " + did + " ended: " + e);
		}
		synchronized (this) {
			sockets.remove(socket);
			release(out);
		}
	}

	/**
	 * A connection belongs to the device that asked on it last, until it ends.
	 */
	private void release(DataOutputStream out) {
		for (Device device : devices.values()) {
			if (device.connection == out)
				device.connection = null;
		}
	}

	private synchronized void handle(RequestCmd cmd, String did, Map<String, String> kv, DataOutputStream out) {
		Device device = devices.get(did);
		if (device == null) {
			device = new Device();
			devices.put(did, device);
		}
		switch (cmd) {
		case CMD_GET_MESSAGE:
			release(out);
			device.family = kv.get("family");
			device.connection = out;
			List<ByteString> msgs = new ArrayList<ByteString>();
			List<String> all = new ArrayList<String>(messages);
			all.addAll(device.own);
			for (String json : all) {
				Matcher id = ID.matcher(json);
				if (id.find() && !device.acked.contains(id.group(1)))
					msgs.add(ByteString.copyFromUtf8(json));
			}
			send(did, out, cmd, msgs);
			break;
		case CMD_ACK_MESSAGE:
			device.acked.add(kv.get("id"));
			break;
		case CMD_HEART_BEAT:
			send(did, out, cmd, new ArrayList<ByteString>());
			break;
		case CMD_PUSH_FAMILY:
			String json = "{\"id\":\"" + (++lastId) + "\",\"title\":" + quote(kv.get("subtype"))
					+ ",\"description\":" + quote(kv.get("message"))
					+ ",\"trigger_operation\":\"payload\",\"push_type\":" + quote(kv.get("type")) + "}";
			for (Map.Entry<String, Device> other : devices.entrySet()) {
				if (!other.getKey().equals(did) && kv.get("familyId").equals(other.getValue().family)) {
					other.getValue().own.add(json);
					push(other.getKey(), other.getValue(), json);
				}
			}
			break;
		default:
			log("unknown command " + cmd);
		}
	}

	private void send(String did, DataOutputStream out, RequestCmd cmd, List<ByteString> msgs) {
		ResponseMessage.Builder response = ResponseMessage.newBuilder().setCmd(cmd);
		if (cmd == RequestCmd.CMD_GET_MESSAGE) {
			response.setWillDisconnect(willDisconnect).addAllMsg(msgs);
			response.addKvPair(parameter("get_message_interval", "" + interval));
			if (rerouteAddr != null)
				response.addKvPair(parameter("reroute_addr", rerouteAddr));
		}
		byte[] data = response.build().toByteArray();
		try {
			out.writeInt(data.length);
			out.write(data);
			out.flush();
			log("sent " + cmd + " to " + did + ", will_disconnect " + response.getWillDisconnect()
					+ ", " + msgs.size() + " messages " + msgs.stream().map(ByteString::toStringUtf8).toList());
		} catch (IOException e) {
			log("send to " + did + " failed: " + e);
		}
	}

	private static Parameter parameter(String key, String val) {
		return Parameter.newBuilder().setKey(ByteString.copyFromUtf8(key))
				.setVal(ByteString.copyFromUtf8(val)).build();
	}

	private void answerHttp(HttpExchange exchange) throws IOException {
		Map<String, String> query = new LinkedHashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		log("HTTP " + query);
		String body;
		if ("getDid".equals(query.get("act"))) {
			String key = query.get("appid") + ":" + query.get("uid");
			body = "{\"result\":\"" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8))
					.toString().replace("-", "") + "\"}";
		} else if ("updateUserInfo".equals(query.get("act"))) {
			synchronized (this) {
				userInfo.put(query.get("did"), query);
			}
			body = "{\"result\":\"ok\"}";
		} else {
			body = "{\"error\":\"unknown act\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		log("HTTP answered " + body);
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void log(String line) {
		System.out.println("[push server] " + line);
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 2; i < args.length; i++) {
			String[] option = args[i].split("=", 2);
			options.put(option[0], option.length > 1 ? option[1] : "true");
		}
		PushServer server = new PushServer(options.containsKey("polling"),
				Integer.parseInt(options.getOrDefault("interval", "30")), options.get("reroute"));
		server.start(options.getOrDefault("bind", "127.0.0.1"), Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		InputStream input = options.containsKey("file") ? new FileInputStream(options.get("file")) : System.in;
		BufferedReader lines = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
		for (String line; (line = lines.readLine()) != null;) {
			if (line.trim().startsWith("{"))
				server.offer(line.trim());
		}
	}
}
