/*
 * Holds static settings and helpers shared with the chat reader: the user's call, password,
 * locator, distance limit, filter mode, band and the callList of "call@locator" entries. Appends
 * log and spot lines to text files, turns six-character Maidenhead locators into great-circle
 * distance in km and bearing in degrees, and queries SQLite databases through the org.sqlite JDBC
 * driver: the contest log at path+nomeDb, a locator table in "dxcc" and a spot store in
 * "chatsp.db". aggiornaUser rebuilds callList and clientChat.newCall from gestioneChat.listaUser,
 * keeping only calls within maxQrb. Database and file errors are caught and written to
 * errorlog.txt, only when they carry a message.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class procedureGenerali {
	
	public static String userCall;
	public static String pwd;
	public static String nomeDb;
	public static String locator;
	public static int maxQrb;
	public static int filtro; 
	public static String path;
	public static int setMacro_1;
	public static int setMacro_2;
	public static int setMacro_3;
	public static int setMacro_4;
	public static String txtMacro_1;
	public static String txtMacro_2;
	public static String txtMacro_3;
	public static String txtMacro_4;
	public static int bandaSpot;
	/**
	 * Host of the chat server, port 23000.
	 */
	public static String server;
	/**
	 * Entries are "CALL@LOCATOR"; cercaCall splits them on "@".
	 */
	public static Vector<String> callList = new Vector<String>(10);
	/**
	 * Filled by aggRecall and copied into the new-call list by mostraRecall.
	 */
	public static Vector<String> callRecall = new Vector<String>(10);
	

	/**
	 * Opening with append set to true keeps earlier entries; each line ends in CRLF and write
	 * errors are swallowed here.
	 */
	public static void salvaLog(String dato) throws IOException {
		String nomeFile = "errorlog";

		try {


			FileOutputStream fos = new FileOutputStream(nomeFile + ".txt", true);
			PrintWriter scrivi = new PrintWriter(fos);


			dato = dato+"\r\n";
			scrivi.append(dato);
			scrivi.close();
		} catch (IOException e) {
			
			e.getMessage();
		}

	}

	public static void salvaSpot(String datoQso) throws IOException {

		String nomeFile = "spotChat";
		try {

			FileOutputStream fos = new FileOutputStream(nomeFile + ".txt", true);
			PrintWriter scrivi = new PrintWriter(fos);


			datoQso = datoQso+"\r\n";
			scrivi.append(datoQso);
			scrivi.close();
		} catch (IOException e) {
			if (e.getMessage()!=null) {
			
				salvaLog("salaspot: "+e.getClass().getName()+" : "+e.getMessage());
			}
		}
	}
	
	/**
	 * Linear scan with an exact, case-sensitive match on the part before "@"; returns the trimmed
	 * locator of the first match or null.
	 */
	public static String cercaCall(String ca) {

		String[] da;

		for (int i=0; i<callList.size(); i++) {

			da = callList.get(i).split("@");

			if (da[0].equals(ca)) {

				return da[1].trim(); 

			}
		}
		return null;
	}

	public static void aggRecall(String d) {

		callRecall.add(d);
	}

	/**
	 * Replaces the new-call list with the recall entries in insertion order.
	 */
	public static void mostraRecall() {

	
		clientChat.newCall.clear();

		for (int i=0; i<callRecall.size(); i++) {

			clientChat.newCall.add(callRecall.get(i));
		}

	}

	/**
	 * Each piece is read as fixed columns: characters 0-14 are the call and 15-21 the locator, so
	 * only pieces longer than 22 characters count; the loop stops before the last piece. Here any
	 * nonzero maxQrb filters, keeping calls strictly closer than it.
	 */
	public static void aggiornaUser() {

		String[] da = gestioneChat.listaUser.trim().split("@");

        callList.removeAllElements();

	   clientChat.newCall.clear();

		for (int i=0; i<da.length-1; i++) {

			if (da[i].trim().length() > 22) {

				String uCall = da[i].substring(0, 15);
				String uLoc = da[i].substring(15, 22);
				
				int dista = procedureGenerali.calcolaDistanza(procedureGenerali.locator,uLoc.trim());

				if (maxQrb !=0) {

					if (maxQrb > dista) {

						clientChat.newCall.add(uCall.trim() + " - "+uLoc.trim());
						callList.add(uCall.trim()+"@"+uLoc.trim());
					}
				} else {
					clientChat.newCall.add(uCall.trim() + " - "+uLoc.trim());
					callList.add(uCall.trim()+"@"+uLoc.trim());
				}
			}
		}
	}

	/**
	 * Uses the spherical law of cosines, with arccos built from atan(-X/sqrt(1-X²)) + π/2, and Rt
	 * as the earth radius in km.
	 */
	public static int calcolaDistanza(String myLoc, String youLoc) {

		double Pi = 3.14159265358979;
//		 Calcolo distanza con il metodo Arcocoseno
		double Rt = 6372.7955;
		int totale = 0;

		String loca = myLoc.toUpperCase();
		int[] re = new int[6];

		for (int i = 0; i < 6; i++) {
			re[i] = loca.charAt(i);
		}

		// Example "JN45AB": longitude 9*20 + 4*2 + 0.5/12 - 180 ≈ 8.04, latitude 13*10 + 5 +
		// 1.5/24 - 90 ≈ 45.06, the centre of the subsquare; both locators need at least six
		// characters.
		double lonMyCall = (((re[0] - 65) * 20) + ((re[2] - 48) * 2) + ((re[4] - 65 + 0.5) / 12))-180;
		double latMyCall = (((re[1] - 65) * 10) + (re[3] - 48) + ((re[5] - 65 + 0.5) / 24))-90;

		loca = youLoc.toUpperCase();
		for (int i = 0; i < 6; i++) {
			re[i] = loca.charAt(i);
		}

		double lonYouCall = (((re[0] - 65) * 20) + ((re[2] - 48) * 2) + ((re[4] - 65 + 0.5) / 12))-180;
		double latYouCall = (((re[1] - 65) * 10) + (re[3] - 48) + ((re[5] - 65 + 0.5) / 24))-90;

		lonMyCall = (lonMyCall * Pi) / 180;
		latMyCall = (latMyCall * Pi) / 180;
		lonYouCall = (lonYouCall * Pi) / 180;
		latYouCall = (latYouCall * Pi) / 180;

		double X = (Math.sin(latMyCall) * Math.sin(latYouCall)) + (Math.cos(latMyCall) * Math.cos(latYouCall) * Math.cos(lonYouCall - lonMyCall));
		double Y = (Math.atan((-X) / (Math.sqrt(((-X) * X) + 1))) + (2 * Math.atan(1)));
		totale = (int) (Math.round(Y * Rt));

		// Identical locators give X = 1, atan(-∞) = -π/2, so Y = 0, and the result is reported as
		// 1 km.
		if (totale == 0) {
			totale = 1;
		}
		return totale;
	}

	/**
	 * Returns the bearing in degrees, taking the quadrant from the signs of the east and north
	 * parts X and Y of the great-circle heading.
	 */
	public static int calcolaAngolo(String myLoc, String youLoc) {

		double Pi = 3.14159265358979;
		int totale = 0;

		String loca = myLoc.toUpperCase();
		int[] re = new int[6];

		for (int i = 0; i < 6; i++) {
			re[i] = loca.charAt(i);
		}

		double lonMyCall = (((re[0] - 65) * 20) + ((re[2] - 48) * 2) + ((re[4] - 65 + 0.5) / 12))-180;
		double latMyCall = (((re[1] - 65) * 10) + (re[3] - 48) + ((re[5] - 65 + 0.5) / 24))-90;

		loca = youLoc.toUpperCase();
		for (int i = 0; i < 6; i++) {
			re[i] = loca.charAt(i);
		}

		double lonYouCall = (((re[0] - 65) * 20) + ((re[2] - 48) * 2) + ((re[4] - 65 + 0.5) / 12))-180;
		double latYouCall = (((re[1] - 65) * 10) + (re[3] - 48) + ((re[5] - 65 + 0.5) / 24))-90;

		lonMyCall = (lonMyCall * Pi) / 180;
		latMyCall = (latMyCall * Pi) / 180;
		lonYouCall = (lonYouCall * Pi) / 180;	
		latYouCall = (latYouCall * Pi) / 180;

		double difLon = lonYouCall - lonMyCall;

		double X = Math.sin(difLon);
		double Y = (Math.tan(latYouCall) * Math.cos(latMyCall)) - (Math.sin(latMyCall) * Math.cos(difLon));
		// atan gives only -90..90, so its absolute value is mapped by quadrant: north-east
		// unchanged, north-west 360-t, south-east 180-t, south-west 180+t.
		double Z = (Math.atan(X / Y));
		totale = (int) Math.abs(Z * 180 / Pi);

		if ((Y >= 0) && (X < 0)) {
			totale = 360 - totale;
		} else if ((Y < 0) && (X >= 0)) {
			totale = 180 - totale;
		} else if ((Y < 0) && (X < 0)) {
			totale = totale + 180;
		}
		return totale;

	}

	/**
	 * Counts log rows whose CALL equals the upper-cased, trimmed call; any error leaves the result
	 * at 0.
	 */
	public static int verificaCallContest(String ca) throws IOException {

		int idP = 0;

		try {
			Class.forName("org.sqlite.JDBC");
			Connection con = DriverManager.getConnection("jdbc:sqlite:"+path+nomeDb);

			String que = "select count(*) as tot from log where CALL = ?";
			PreparedStatement st = con.prepareStatement(que);
			st.setString(1, ca.toUpperCase().trim());

			ResultSet ri = st.executeQuery();
			idP = ri.getInt("tot");
			System.out.println(idP);
			ri.close();
			st.close();
			
			con.close();

		} catch (Exception e) {

			if (e.getMessage()!=null) {
			
				salvaLog("verificaCallContest: "+e.getClass().getName()+" : "+e.getMessage());
			}
		}

		return idP;

	}

	/**
	 * Does nothing when bandaSpot is 0; stores sp[0] as call, sp[1] as spot, sp[2] as time and the
	 * current timestamp as data, and always returns 0.
	 */
	public static int inserisciSpot (String ca) throws IOException {

		int idP = 0;
        
		if (bandaSpot !=0) {
		
			String[] sp = ca.split("£");
			
		try {
			Class.forName("org.sqlite.JDBC");
			Connection con = DriverManager.getConnection("jdbc:sqlite:chatsp.db");

			
			String querySql = "INSERT INTO spot (data,ora,call,spot,banda) VALUES (?,?,?,?,?)";
			PreparedStatement stat = con.prepareStatement(querySql);

			stat.setString(1, procedureGenerali.creaData());
			stat.setString(2, sp[2].trim());
			stat.setString(3, sp[0].trim());
			stat.setString(4, sp[1].trim());
			stat.setInt(5, bandaSpot);

			stat.executeUpdate();
			stat.close();	
		
			con.close();

		} catch (Exception e) {

			if (e.getMessage()!=null) {
			
				salvaLog("Inserisci spot: "+e.getClass().getName()+" : "+e.getMessage());
			}
		}
		} 
		
		return idP;

	}
	
	/**
	 * Returns the locator from the first row in descending QTA order, or null when nothing is
	 * found or the query fails.
	 */
	public static String trovaLocatore(String pv) throws IOException {

		String idP=null;

		try {
			
			Class.forName("org.sqlite.JDBC");
			Connection con = DriverManager.getConnection("jdbc:sqlite:dxcc");

			String que = "select CALL,LOCATORE from LOC_CALL where CALL = ? ORDER BY QTA DESC";
			
			System.out.println(que);

			PreparedStatement st = con.prepareStatement(que);
			st.setString(1, pv.toUpperCase().trim());

			ResultSet ri = st.executeQuery();
			idP = ri.getString("LOCATORE");
			System.out.println(idP);
			ri.close();
			st.close();
			
			con.close();

		} catch (Exception e) {

			if (e.getMessage()!=null) {
			
				salvaLog("trovaLocatore: "+e.getClass().getName()+" : "+e.getMessage());
			}
		}

		return idP;

	}

	/**
	 * Matches the text anywhere in the call, or also in the spot text when flT is nonzero; each
	 * row goes in at row 0, so the table shows rows in reverse query order.
	 */
	public static void ricercaSpot(String pv, int flT) throws IOException {

		
		try {
			
			Class.forName("org.sqlite.JDBC");
			Connection con = DriverManager.getConnection("jdbc:sqlite:chatsp.db");

			String que = null;
			
			if (flT != 0) {
				que = "select * from spot where (call like ? or spot like ?)  and banda = "+bandaSpot+" ORDER BY substr(data,7,4)||substr(data,4,2)||substr(data,1,2)||substr(data,11),ora DESC";
			} else {
				que = "select * from spot where call like ? and banda = "+bandaSpot+" ORDER BY substr(data,7,4)||substr(data,4,2)||substr(data,1,2)||substr(data,11),ora DESC";
			}
			System.out.println(que);

			PreparedStatement st = con.prepareStatement(que);
			String filtroLike = "%"+ pv.toUpperCase().trim()+"%";
			st.setString(1, filtroLike);
			if (flT != 0) {
				st.setString(2, filtroLike);
			}

			ResultSet ri = st.executeQuery();

			while (ri.next()) {

				// The first 10 characters of data are the dd/MM/yyyy day part written by creaData.
				clientChat.mod_2.insertRow(0, new Object[]{ri.getString("call"),ri.getString("spot"),ri.getString("ora"),ri.getString("data").substring(0,10)});	

			}
			
			ri.close();
			
			con.close();
			

		} catch (Exception e) {

			if (e.getMessage()!=null) {
			
				salvaLog("trovaspot: "+e.getClass().getName()+" : "+e.getMessage());
			}
		}

		return;

	}

	
	/**
	 * Local time as "dd/MM/yyyy HH:mm:ss", the form inserisciSpot stores and ricercaSpot cuts to
	 * the day.
	 */
	public static String creaData() {

		SimpleDateFormat formatoData = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALIAN);

		return formatoData.format(new Date());
	}
	
	

}
