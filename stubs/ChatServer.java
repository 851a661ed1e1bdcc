/*
 * Stand-in for the chat and DX-cluster server on port 23000, to try the client where the real
 * chat cannot be reached; it is not that server. Start: java stubs/ChatServer.java stubs/utenti.txt
 * The users file has lines "CALL PASSWORD LOCATOR NAME". A client sends its call and password as
 * its first two lines; then a plain line goes to every client as "HHMMZ CALL NAME> text", "/SH US"
 * lists the connected users in fixed columns, "DX freq call comment" is kept and sent to every
 * client as "DX de CALL: freq call comment HHMMZ", and "SH/DX" sends the kept spots again. Every
 * line sent ends in CRLF; every line received is printed.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class ChatServer {

	static Map<String, String[]> utenti = new HashMap<String, String[]>();
	static Map<PrintWriter, String[]> connessi = new LinkedHashMap<PrintWriter, String[]>();
	static Vector<String> spot = new Vector<String>();

	public static void main(String[] args) throws IOException {

		for (String riga : Files.readAllLines(Path.of(args[0]))) {
			String[] u = riga.trim().split("\\s+", 4);
			if (u.length == 4) {
				utenti.put(u[0].toUpperCase(), u);
			}
		}
		ServerSocket server = new ServerSocket(23000);
		System.out.println("Chat stand-in listening on port 23000");
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> servi(socket)).start();
		}
	}

	static void servi(Socket socket) {

		PrintWriter out = null;
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(socket.getOutputStream());
			String call = String.valueOf(in.readLine()).trim().toUpperCase();
			String pwd = String.valueOf(in.readLine()).trim();
			System.out.println(call + " logging in");
			String[] u = utenti.get(call);
			if (u == null || !u[1].equals(pwd)) {
				invia(out, "Login failed: unknown call or wrong password");
				return;
			}
			invia(out, "Welcome " + u[3] + ", you are logged in as " + call);
			synchronized (connessi) {
				connessi.put(out, u);
			}
			String riga;
			while ((riga = in.readLine()) != null) {
				System.out.println(call + ": " + riga);
				riga = riga.trim();
				if (riga.equalsIgnoreCase("/SH US")) {
					synchronized (connessi) {
						for (String[] c : connessi.values()) {
							invia(out, String.format("%-15s%-7s%s", c[0], c[2], c[3]));
						}
						invia(out, connessi.size() + " users connected");
					}
				} else if (riga.equalsIgnoreCase("SH/DX")) {
					for (String d : spot.toArray(new String[0])) {
						invia(out, d);
					}
				} else if (riga.toUpperCase().startsWith("DX ")) {
					String d = "DX de " + call + ": " + riga.substring(3).trim() + " " + ora();
					spot.add(d);
					aTutti(d);
				} else if (riga.length() > 0 && !riga.startsWith("/")) {
					aTutti(ora() + " " + call + " " + u[3] + "> " + riga);
				}
			}
		} catch (IOException e) {
			System.out.println(e);
		} finally {
			synchronized (connessi) {
				connessi.remove(out);
			}
		}
	}

	static String ora() {
		return LocalTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("HHmm'Z'"));
	}

	static void aTutti(String riga) {
		synchronized (connessi) {
			for (PrintWriter out : connessi.keySet()) {
				invia(out, riga);
			}
		}
	}

	static void invia(PrintWriter out, String riga) {
		out.print(riga + "\r\n");
		out.flush();
	}

}
