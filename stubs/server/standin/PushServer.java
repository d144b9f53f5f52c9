/*
 * Stand-in for the app's push (XMPP) server, push-server.example:5228 (MaopaoApplication
 * .getNotificationServerConfig; runs resolve the name to 127.0.0.1 through stubs/hosts), for tests and
 * the start only. It speaks the least of XMPP that Smack 3.2.1 needs for PingsService: the stream with
 * empty features (no TLS, no SASL, no compression), the non-SASL login of jabber:iq:auth (plain
 * password field: the app sends the MD5 of its password), an empty result to any other iq, presence,
 * and chat messages: as a PushSink it hands what the API stand-in gives for a user id to that user's
 * session. No roster, no offline storage. JDK only, listening on 127.0.0.1.
 */
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer implements PushSink {
	public static final int PORT = 5228;
	private static final String DOMAIN = "push-server.example";

	private final ServerSocket server;
	private final List<Session> sessions = new ArrayList<>();
	/** user id -> the session that logged in as it and sent presence */
	private final Map<String, Session> online = new ConcurrentHashMap<>();
	private int ids;

	/** Binds 127.0.0.1:port (SO_REUSEADDR), waiting up to 30 s while another process holds it. */
	public PushServer(int port) {
		try {
			server = new ServerSocket();
			server.setReuseAddress(true);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Binding.retrying(() -> server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
	}

	public void start() {
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Session s = new Session(server.accept());
					synchronized (sessions) {
						sessions.add(s);
					}
					s.start();
				}
			} catch (IOException closed) {
				// stopped
			}
		}, "push-stand-in");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
		synchronized (sessions) {
			for (Session s : sessions)
				s.close();
		}
	}

	/** The password the user's online session logged in with; null while the user is not online. */
	public String password(String userId) {
		Session s = online.get(userId);
		return s == null ? null : s.password;
	}

	/** Drops the user's connection without a word, as a lost network would. */
	public void drop(String userId) {
		Session s = online.remove(userId);
		if (s != null)
			s.close();
	}

	/** Delivers the message children to the user's online session; dropped when the user is not online. */
	@Override
	public void push(String userId, String xml) {
		Session s = online.get(userId);
		if (s != null)
			s.send("<message type=\"chat\" id=\"push" + (++ids) + "\" from=\"maopao@" + DOMAIN + "\" to=\"" + userId + "@"
					+ DOMAIN + "\">" + xml + "</message>");
	}

	private static String attr(String tag, String name) {
		Matcher m = Pattern.compile("\\s" + name + "=[\"']([^\"']*)[\"']").matcher(tag);
		return m.find() ? m.group(1) : null;
	}

	private static String child(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** One client connection: reads top-level stanzas and answers them. */
	private final class Session extends Thread {
		final Socket socket;
		Writer out;
		String user, password;

		Session(Socket socket) {
			this.socket = socket;
			setDaemon(true);
		}

		synchronized void send(String xml) {
			try {
				out.write(xml);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			if (user != null)
				online.remove(user, this);
			try {
				socket.close();
			} catch (IOException e) {
				// closed
			}
		}

		@Override
		public void run() {
			try {
				out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
				StringBuilder stanza = new StringBuilder(), tag = null;
				int depth = 0;
				for (int c; (c = in.read()) >= 0;) {
					if (c == '<')
						tag = new StringBuilder();
					if (tag == null) {
						if (depth > 0)
							stanza.append((char) c);
						continue;
					}
					tag.append((char) c);
					if (c != '>')
						continue;
					String t = tag.toString();
					tag = null;
					if (t.startsWith("<?"))
						continue;
					if (t.startsWith("<stream:stream")) {
						send("<?xml version='1.0'?><stream:stream xmlns=\"jabber:client\" xmlns:stream="
								+ "\"http://etherx.jabber.org/streams\" id=\"" + getId() + "\" from=\"" + DOMAIN
								+ "\" version=\"1.0\"><stream:features></stream:features>");
						continue;
					}
					if (t.startsWith("</stream:stream")) {
						send("</stream:stream>");
						break;
					}
					stanza.append(t);
					if (t.startsWith("</"))
						depth--;
					else if (!t.endsWith("/>"))
						depth++;
					if (depth == 0) {
						handle(stanza.toString());
						stanza.setLength(0);
					}
				}
			} catch (IOException e) {
				// connection gone
			} finally {
				close();
			}
		}

		private void handle(String xml) {
			String head = xml.substring(0, xml.indexOf('>') + 1), id = attr(head, "id"), type = attr(head, "type");
			if (xml.startsWith("<iq")) {
				if (!"get".equals(type) && !"set".equals(type))
					return;
				if (xml.contains("jabber:iq:auth") && "get".equals(type)) {
					send("<iq type=\"result\" id=\"" + id + "\"><query xmlns=\"jabber:iq:auth\"><username>"
							+ child(xml, "username") + "</username><password/><resource/></query></iq>");
				} else if (xml.contains("jabber:iq:auth")) {
					user = child(xml, "username");
					password = child(xml, "password");
					send("<iq type=\"result\" id=\"" + id + "\" to=\"" + user + "@" + DOMAIN + "/"
							+ child(xml, "resource") + "\"/>");
				} else {
					send("<iq type=\"result\" id=\"" + id + "\"/>");
				}
			} else if (xml.startsWith("<presence") && user != null) {
				if (type == null || "available".equals(type))
					online.put(user, this);
				else if ("unavailable".equals(type))
					online.remove(user, this);
			}
		}
	}
}
