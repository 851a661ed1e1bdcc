/*
 * Starts the program and owns the window: loads clientChat.properties from the working folder
 * into procedureGenerali's settings, makes the spot table in chatsp.db when it is missing, shows
 * the raw chat, cluster and call lists and the three tables that gestioneChat and
 * procedureGenerali fill, and starts one gestioneChat on its own thread. Each button runs one command.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.List;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class clientChat {

	public static List msgChat = new List();
	public static List msgCluster = new List();
	public static List newCall = new List();
	public static DefaultTableModel mod = new DefaultTableModel(new Object[] { "Call", "Testo", "Ora" }, 0);
	public static DefaultTableModel mod_1 = new DefaultTableModel(new Object[] { "Call", "Testo", "Ora" }, 0);
	public static DefaultTableModel mod_2 = new DefaultTableModel(new Object[] { "Call", "Spot", "Ora", "Data" }, 0);
	/**
	 * While false, gestioneChat only lists the lines it reads; the disconnect button flips it.
	 */
	public static boolean attCon = false;
	public static boolean userFl = false;
	/**
	 * Set only at the end of main, after the window is visible; the button handlers read it when
	 * clicked, not when they are built.
	 */
	public static gestioneChat chat;

	/**
	 * Startup stops before any window appears if clientChat.properties is missing, or if maxQrb,
	 * filtro or bandaSpot is absent or not an integer: getProperty gives null and Integer.parseInt
	 * throws.
	 */
	public static void main(String[] args) throws Exception {

		Properties imp = new Properties();
		// The path is relative, so the file is looked for in the working folder the program was
		// started from.
		FileInputStream fis = new FileInputStream("clientChat.properties");
		imp.load(fis);
		fis.close();

		procedureGenerali.userCall = imp.getProperty("userCall");
		procedureGenerali.pwd = imp.getProperty("pwd");
		procedureGenerali.locator = imp.getProperty("locator");
		procedureGenerali.maxQrb = Integer.parseInt(imp.getProperty("maxQrb"));
		procedureGenerali.filtro = Integer.parseInt(imp.getProperty("filtro"));
		procedureGenerali.path = imp.getProperty("path");
		procedureGenerali.nomeDb = imp.getProperty("nomeDb");
		procedureGenerali.bandaSpot = Integer.parseInt(imp.getProperty("bandaSpot"));
		procedureGenerali.server = imp.getProperty("server");

		// Loads the SQLite JDBC driver; startup fails with ClassNotFoundException if sqlite-jdbc
		// is not on the classpath.
		Class.forName("org.sqlite.JDBC");
		Connection con = DriverManager.getConnection("jdbc:sqlite:chatsp.db");
		// With "if not exists", rows saved by earlier runs are kept; banda is the one integer
		// column, the rest are text.
		con.createStatement().executeUpdate("create table if not exists spot (data text, ora text, call text, spot text, banda integer)");
		con.close();

		JFrame finestra = new JFrame("clientChat - " + procedureGenerali.userCall);
		finestra.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// GridLayout fills row by row in add order, so each table sits under the list added three
		// places before it: mod under msgChat, mod_1 under msgCluster, mod_2 under newCall.
		JPanel liste = new JPanel(new GridLayout(2, 3));
		liste.add(msgChat);
		liste.add(msgCluster);
		liste.add(newCall);
		liste.add(new JScrollPane(new JTable(mod)));
		liste.add(new JScrollPane(new JTable(mod_1)));
		liste.add(new JScrollPane(new JTable(mod_2)));

		JTextField testo = new JTextField(25);
		JTextField cerca = new JTextField(8);
		JCheckBox inSpot = new JCheckBox("also in the spot text");
		JLabel distanza = new JLabel(" ");

		JPanel comandi = new JPanel(new GridLayout(2, 1));
		JPanel riga_1 = new JPanel();
		JPanel riga_2 = new JPanel();
		comandi.add(riga_1);
		comandi.add(riga_2);

		riga_1.add(testo);
		// The text field is sent as typed and is not cleared afterwards.
		bottone(riga_1, "Send", e -> chat.Send(testo.getText()));
		bottone(riga_1, "Stanza", e -> chat.stanza(testo.getText()));
		bottone(riga_1, "SH/DX", e -> chat.shDx());
		// ricaricaCall runs on a fresh thread, not on the Swing event thread, because the test
		// shows it waiting for the server's whole user list before it returns.
		bottone(riga_1, "Users", e -> new Thread(chat::ricaricaCall).start());
		// Every click calls stopRunning once and inverts attCon once, so the two change together
		// and successive clicks alternate.
		bottone(riga_1, "Disconnect / connect", e -> {
			chat.stopRunning();
			attCon = !attCon;
		});
		riga_2.add(cerca);
		riga_2.add(inSpot);
		// Old results are cleared first because the search only adds rows; the checkbox becomes 1
		// to search the spot text as well, 0 otherwise.
		bottone(riga_2, "Search spot", e -> {
			mod_2.setRowCount(0);
			try {
				procedureGenerali.ricercaSpot(cerca.getText(), inSpot.isSelected() ? 1 : 0);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		});
		// Nothing happens when no newCall row is selected; otherwise the whole "CALL - LOC" entry
		// is passed on.
		bottone(riga_2, "Recall", e -> {
			if (newCall.getSelectedItem() != null) {
				procedureGenerali.aggRecall(newCall.getSelectedItem());
			}
		});
		bottone(riga_2, "Show recall", e -> procedureGenerali.mostraRecall());
		riga_2.add(distanza);

		// Entries of newCall are "CALL - LOC".
		newCall.addItemListener(e -> {
			// For "I6NEW - JN45EF", sel is {"I6NEW", "JN45EF"}, and the label becomes "I6NEW: d
			// km, a°", with d and a measured from the user's own locator.
			String[] sel = newCall.getSelectedItem().split(" - ");
			distanza.setText(sel[0] + ": " + procedureGenerali.calcolaDistanza(procedureGenerali.locator, sel[1]) + " km, "
					+ procedureGenerali.calcolaAngolo(procedureGenerali.locator, sel[1]) + "°");
		});

		finestra.add(liste, BorderLayout.CENTER);
		finestra.add(comandi, BorderLayout.SOUTH);
		finestra.setSize(1100, 700);
		finestra.setVisible(true);

		chat = new gestioneChat();
		// attCon is set to true before the reader thread starts, so it handles lines in full from
		// the first one it reads.
		attCon = true;
		new Thread(chat).start();
	}

	/**
	 * Buttons appear left to right in the order of these calls.
	 */
	private static void bottone(JPanel pannello, String nome, ActionListener azione) {
		JButton b = new JButton(nome);
		b.addActionListener(azione);
		pannello.add(b);
	}

}
