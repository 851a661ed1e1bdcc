/*
 * Starts the program with clientChat.main in the working folder (target/) and plays the chat
 * server on port 23000 itself, then follows each use of it through the program's own classes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * All tests share one running program, one socket and the static fields of the program's classes;
 * a test that changes a setting of procedureGenerali sets it back before it ends.
 */
class clientChatTest {

	static InputStream in;
	static PrintWriter out;
	static String login;

	@BeforeAll
	static void avvia() throws Exception {
		// Deleting the databases and the error log makes each run start from empty tables and an
		// empty log.
		for (String f : List.of("chatsp.db", "dxcc", "contest.db", "vuoto.db", "errorlog.txt")) {
			Files.deleteIfExists(Path.of(f));
		}
		// spotChat.txt is emptied so that invia's endsWith check can only match lines sent during
		// this run.
		Files.writeString(Path.of("spotChat.txt"), "");
		// Must be written before main, which reads it at startup; maxQrb=0 and filtro=0 are the
		// defaults that the tests change and then restore.
		Files.writeString(Path.of("clientChat.properties"), "userCall=N0CALL\npwd=segreta\nlocator=JN45AB\nmaxQrb=0\n"
				+ "filtro=0\npath=\nnomeDb=contest.db\nbandaSpot=144\nserver=localhost\n");
		// dxcc gives locators for calls missing from callList: I2DX for tabellaFiltrata and I6NEW
		// for messaggiPerMe.
		sql("dxcc", "create table LOC_CALL (CALL, LOCATORE, QTA)", "insert into LOC_CALL values ('I2DX', 'JN45CD', 1)",
				"insert into LOC_CALL values ('I6NEW', 'JN45EF', 1)");
		// I3LOG is the only call in the contest log, which tabellaFiltrata uses once filtro is 1.
		sql("contest.db", "create table log (CALL)", "insert into log values ('I3LOG')");
		// The listener must exist before main, because main connects at once; accept comes after
		// main, since main returns once the reader thread has started.
		ServerSocket server = new ServerSocket(23000);
		clientChat.main(new String[0]);
		Socket socket = server.accept();
		in = socket.getInputStream();
		out = new PrintWriter(socket.getOutputStream(), true);
		// The client logs in with its call and then its password, each line ending in CR before
		// the LF that riga drops.
		login = riga() + riga();
	}

	/**
	 * SQLite creates a missing database file on connect.
	 */
	static void sql(String db, String... comandi) throws Exception {
		Connection con = DriverManager.getConnection("jdbc:sqlite:" + db);
		for (String c : comandi) {
			con.createStatement().executeUpdate(c);
		}
		con.close();
	}

	/** One line from the client, with its CR. */
	static String riga() throws Exception {
		StringBuilder r = new StringBuilder();
		// Reads byte by byte up to LF and keeps any CR, so a line is compared exactly as the
		// client sent it.
		for (int c = in.read(); c != '\n'; c = in.read()) {
			r.append((char) c);
		}
		return r.toString();
	}

	/** Sends a line to the client and waits until it has handled it: salvaSpot is its last step. */
	static void invia(String riga) throws Exception {
		out.print(riga + "\r\n");
		out.flush();
		// Waits at most 250 × 20 ms = 5 s for the line to reach spotChat.txt; afterwards every
		// table change it caused can be checked.
		for (int i = 0; i < 250 && !Files.readString(Path.of("spotChat.txt")).endsWith(riga + "\r\n"); i++) {
			Thread.sleep(20);
		}
		assertTrue(Files.readString(Path.of("spotChat.txt")).endsWith(riga + "\r\n"));
	}

	/**
	 * The tests show row 0 is the newest message.
	 */
	static String mittente(int riga) {
		return (String) clientChat.mod.getValueAt(riga, 0);
	}

	@Test
	void avvioELogin() throws Exception {
		assertEquals("N0CALL\rsegreta\r", login);
		Connection con = DriverManager.getConnection("jdbc:sqlite:chatsp.db");
		assertTrue(con.createStatement().executeQuery("select name from sqlite_master where name = 'spot'").next());
		con.close();
	}

	@Test
	void chatECluster() throws Exception {
		invia("1200Z I5ABC Mario> ciao a tutti");
		assertEquals("1200Z I5ABC Mario> ciao a tutti", clientChat.msgChat.getItem(0));
		invia("DX de I5ABC: 144300.0 I2DX tnx qso 1201Z");
		assertEquals("DX de I5ABC: 144300.0 I2DX tnx qso 1201Z", clientChat.msgCluster.getItem(0));
		// short lines, of either kind, leave the reader running
		invia("qrz");
		invia("DX?");
	}

	@Test
	void tabellaFiltrata() throws Exception {
		// With maxQrb 100, W1LON (FN42AA, far from JN45AB) is left out and I1VIC is kept; I2DX is
		// not in callList, so it is looked up in dxcc and added as "I2DX@JN45CD".
		procedureGenerali.maxQrb = 100;
		procedureGenerali.callList.add("I1VIC@JN45CD");
		procedureGenerali.callList.add("W1LON@FN42AA");
		invia("1202Z I1VIC Gino> qrv (JN45CD)");
		invia("1203Z W1LON Bob> qrv (FN42AA)");
		invia("1204Z I2DX Ugo> qrv (JN45CD)");
		assertEquals("I2DX Ugo>", mittente(0));
		assertEquals("I1VIC Gino>", mittente(1));
		assertTrue(procedureGenerali.callList.contains("I2DX@JN45CD"));

		procedureGenerali.filtro = 1;
		invia("1205Z I3LOG Al> qrv (JN45CD)");
		invia("1206Z I4NEW Bo> qrv (JN45CD)");
		assertEquals("I4NEW Bo>", mittente(0));
		// This line has no "(LOC)" and is still shown while maxQrb is 100 and filtro is 1.
		invia("1207Z W1LON Bob> senza parentesi");
		// Resetting here is safe because invia has already waited for the line to be handled under
		// the old settings.
		procedureGenerali.filtro = 0;
		procedureGenerali.maxQrb = 0;
		assertEquals("W1LON Bob>", mittente(0));
		assertEquals("I4NEW Bo>", mittente(1));
		invia("1208Z W1LON Bob> :) qrv (FN42AA)");
		// Column 1 holds the text after "Name>", including the ":)".
		assertEquals(":) qrv (FN42AA)", clientChat.mod.getValueAt(0, 1));

		Connection con = DriverManager.getConnection("jdbc:sqlite:chatsp.db");
		PreparedStatement st = con.prepareStatement("select count(*) from spot where call = ? and banda = ?");
		// The call column stores call and name together with the ">", and banda comes from
		// bandaSpot=144.
		st.setString(1, "I4NEW Bo>");
		st.setInt(2, 144);
		ResultSet ri = st.executeQuery();
		assertEquals(1, ri.getInt(1));
		con.close();
	}

	@Test
	void messaggiPerMe() throws Exception {
		// A line naming the user's own call goes to mod_1, and the sender is added to newCall as
		// "CALL - LOC" with its locator from dxcc.
		invia("1210Z I6NEW Ada> N0CALL pse qsy");
		assertEquals("I6NEW Ada>", clientChat.mod_1.getValueAt(0, 0));
		assertEquals("I6NEW - JN45EF", clientChat.newCall.getItem(clientChat.newCall.getItemCount() - 1));
	}

	@Test
	void invioEStop() throws Exception {
		clientChat.chat.Send("ciao");
		clientChat.chat.stanza("/set room 2");
		clientChat.chat.shDx();
		assertEquals("ciao\r/set room 2\rSH/DX\r", riga() + riga() + riga());
		// The first stopRunning holds back "nascosto" and the second lets "visto" through; the
		// next line read being "visto" proves "nascosto" never reached the socket.
		clientChat.chat.stopRunning();
		clientChat.chat.Send("nascosto");
		clientChat.chat.stopRunning();
		clientChat.chat.Send("visto");
		assertEquals("visto\r", riga());
	}

	@Test
	void ricaricaCall() throws Exception {
		for (int maxQrb : new int[] { 100, 0 }) {
			// maxQrb 100 keeps only I1VIC, which is near JN45AB, and 0 keeps both; in both rounds
			// newCall and callList must have the same length.
			procedureGenerali.maxQrb = maxQrb;
			Thread t = new Thread(clientChat.chat::ricaricaCall);
			t.start();
			assertEquals("/SH US\r", riga());
			Thread.sleep(200);
			// A user list in fixed columns, closed by the "2 users" line.
			out.print("I1VIC          JN45CD Gino\r\nW1LON          FN42AA Bob\r\n2 users\r\n");
			out.flush();
			t.join();
			assertEquals(maxQrb == 0 ? 2 : 1, clientChat.newCall.getItemCount());
			assertEquals(procedureGenerali.callList.size(), clientChat.newCall.getItemCount());
		}
		assertEquals("W1LON - FN42AA", clientChat.newCall.getItem(1));
	}

	@Test
	void ricercaSpot() throws Exception {
		invia("1220Z I7CER Eva> cerco sked");
		// Lowercase "i7cer" still finds I7CER, while "cerco" is found only when the spot text is
		// searched too (1); results add to mod_2, so it is cleared between searches.
		procedureGenerali.ricercaSpot("i7cer", 0);
		assertEquals(1, clientChat.mod_2.getRowCount());
		clientChat.mod_2.setRowCount(0);
		procedureGenerali.ricercaSpot("cerco", 0);
		assertEquals(0, clientChat.mod_2.getRowCount());
		procedureGenerali.ricercaSpot("cerco", 1);
		assertEquals("cerco sked", clientChat.mod_2.getValueAt(0, 1));
		clientChat.mod_2.setRowCount(0);

		// the text filter keeps to this band
		Connection con = DriverManager.getConnection("jdbc:sqlite:chatsp.db");
		// The same row is saved at bands 144 and 432; only the one at bandaSpot may be found.
		PreparedStatement st = con.prepareStatement("insert into spot (data, call, banda) values (?, ?, ?)");
		st.setString(1, "02/01/2026 10:00:00");
		st.setString(2, "I8DAT Ida>");
		for (int banda : new int[] { 144, 432 }) {
			st.setInt(3, banda);
			st.executeUpdate();
		}
		con.close();
		procedureGenerali.ricercaSpot("i8dat", 1);
		assertEquals(1, clientChat.mod_2.getRowCount());
		clientChat.mod_2.setRowCount(0);
	}

	@Test
	void recall() {
		procedureGenerali.aggRecall("I1VIC - JN45CD");
		// mostraRecall replaces newCall's contents with exactly the recall list.
		procedureGenerali.mostraRecall();
		assertEquals(List.of("I1VIC - JN45CD"), List.of(clientChat.newCall.getItems()));
	}

	@Test
	void distanzaEAngolo() {
		// Identical locators, in either case, give 1 km, not 0; JN55 lies one Maidenhead field
		// east of JN45, 2° of longitude at about 45° north, near 157 km.
		assertEquals(1, procedureGenerali.calcolaDistanza("JN45AB", "jn45ab"));
		assertEquals(157, procedureGenerali.calcolaDistanza("JN45AB", "JN55AB"), 1);
		// Targets to the northeast, northwest, southeast and southwest must fall in the four
		// matching quadrants of a bearing measured clockwise from north.
		int[] angoli = { procedureGenerali.calcolaAngolo("JN45MM", "JN56MM"), procedureGenerali.calcolaAngolo("JN45MM", "JN36MM"),
				procedureGenerali.calcolaAngolo("JN45MM", "JN54MM"), procedureGenerali.calcolaAngolo("JN45MM", "JN34MM") };
		assertTrue(angoli[0] > 0 && angoli[0] < 90 && angoli[1] > 270 && angoli[1] < 360, angoli[0] + " " + angoli[1]);
		assertTrue(angoli[2] > 90 && angoli[2] < 180 && angoli[3] > 180 && angoli[3] < 270, angoli[2] + " " + angoli[3]);
	}

	@Test
	void salvaLog() throws Exception {
		// vuoto.db has no log table, so the check returns 0 and writes the SQLite error, headed by
		// the method name, to errorlog.txt.
		procedureGenerali.nomeDb = "vuoto.db";
		assertEquals(0, procedureGenerali.verificaCallContest("I3LOG"));
		procedureGenerali.nomeDb = "contest.db";
		assertTrue(Files.readString(Path.of("errorlog.txt")).contains("verificaCallContest: org.sqlite.SQLiteException"));
		assertTrue(Files.readString(Path.of("errorlog.txt")).contains("no such table: log"));
		// A host under .invalid never resolves, so run, called here on the test thread, logs an
		// UnknownHostException at step 1 and returns.
		procedureGenerali.server = "nessun.server.invalid";
		new gestioneChat().run();
		procedureGenerali.server = "localhost";
		assertTrue(Files.readString(Path.of("errorlog.txt")).contains("GestioneChat - run - step 1: java.net.UnknownHostException"));
	}

}
