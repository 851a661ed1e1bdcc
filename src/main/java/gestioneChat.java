/*
 * Runs on its own thread, opening a socket to procedureGenerali.server on port 23000, sending the stored
 * call sign and password, then reading the stream one character at a time. Each completed line
 * goes to the top of the chat list, is appended to the spot file, and is collected into the shared
 * listaUser string while clientChat.userFl is set. Lines starting with "DX" go to the cluster
 * list. Other lines are split into sender, text and time, filtered through procedureGenerali
 * (contest log or distance limit), inserted at row 0 of a table and stored with inserisciSpot.
 * Send, shDx and stanza write through the writer that run opens.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class gestioneChat implements Runnable {

	/**
	 * Checked before connecting, on every character read and by the send methods; stopRunning
	 * flips it.
	 */
	private volatile boolean stopThread = false;
	/**
	 * Set by run after connecting and null before that.
	 */
	public BufferedReader in;
	public PrintWriter out;
	public int freq; 
	public boolean flRun = false;
	/**
	 * Shared with procedureGenerali.aggiornaUser, which splits it on "@"; each line read while
	 * clientChat.userFl is true is appended here followed by "@".
	 */
	public static String listaUser = " ";

	public void run() {

		String tmp;
		String dato;
		Socket socket = null;

		while (flRun==false) {

		if (stopThread==false) {
			try {
				socket = new Socket(procedureGenerali.server, 23000);
				// Autoflush only acts on println, so each print of the credentials is followed by
				// an explicit flush; each credential goes as its own CRLF-terminated line.
				out = new PrintWriter(socket.getOutputStream(),true);
				in = new BufferedReader(new InputStreamReader(socket
						.getInputStream()));
				out.print(procedureGenerali.userCall + "\r\n");
				out.flush();
				out.print(procedureGenerali.pwd + "\r\n");
				out.flush();
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
				try {
					procedureGenerali.salvaLog("GestioneChat - run - step 1: "+e1.getClass().getName()+" : "+e1.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
				try {
					procedureGenerali.salvaLog("GestioneChat - run - step 2: "+e1.getClass().getName()+" : "+e1.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			}
			
		}

		while (stopThread == false) {
			tmp = "";
			dato = "";
			String tp = "";
			int c;
			try {
				// Characters build up in dato until a newline completes a line; the loop also ends
				// at end of stream or once stopThread is set.
				while (((c = in.read()) != -1) && (stopThread == false)) {
					tmp = String.valueOf((char) c);
					dato = dato + tmp;
					if (tmp.equals("\n")) {

						// Trimming drops the CR/LF before the line is stored or parsed.
						dato = dato.trim();
						clientChat.msgChat.add(dato, 0);

						if (dato.trim().length() > 2) {

					if (dato.substring(0,2).equals("DX")) {

						tp = dato.substring(Math.min(6, dato.length()), Math.min(12, dato.length()));
						tp = tp.trim();
						clientChat.msgCluster.add(dato, 0);

					} else {

					// indexOf returns -1 when there is no "Z", which is also below 5, so the test
					// passes both for a "Z" in the first five characters and for no "Z" at all;
					// a shorter line is looked at whole.
					if (((dato.substring(0, Math.min(6, dato.length())).indexOf("Z") < 5)) && (clientChat.attCon==true)) {

						if (dato.indexOf("chat>") != -1) {

							int ps = dato.indexOf("chat>") ;

						} else {

							// Example: "1234Z AB1CDE Mario> cq (JN45AB)" gives da[0] "1234Z"
							// (time), da[1] "AB1CDE" (call), tp " AB1CDE Mario>" (from after the Z
							// through ">") and tc " cq (JN45AB)".
							tp = dato.trim();
							int p = dato.indexOf(">");
							
							if (p != -1) {

								
								String[] da = tp.split(" ");
								tp = dato.substring(1, p+1);

								p = tp.indexOf("Z");
								tp = tp.substring(p + 1, tp.length());
								p = dato.indexOf(">");
								String tc = dato.substring(p + 1, dato.length());

						 // Lines naming the user's own call in sender or text skip the filters and
						 // go to mod_1.
						 if ((tc.toUpperCase().trim().indexOf(procedureGenerali.userCall)==-1) && (tp.toUpperCase().trim().indexOf(procedureGenerali.userCall)==-1)) {

							 System.out.println("valore filtro . "+procedureGenerali.filtro);

							 int pp = tc.indexOf("(");
								int po = tc.indexOf(")", pp);

					// Only text holding a parenthesised part is filtered; other lines are always
					// shown and stored.
					if ((pp != -1) && (po != -1)) {	

						String loc = tc.substring(pp+1,po);


						// In contest mode a call is shown only when its count in the log database
						// is 0, so a failed lookup also shows it.
						if (procedureGenerali.filtro == 1) {

							int di=procedureGenerali.verificaCallContest(da[1].trim());	

							// mostro solo le call non ancora presenti nel log
							if (di==0) {

								clientChat.mod.getRowCount();
								clientChat.mod.insertRow(0, new Object[] { tp.trim(),
										tc.trim(), da[0].trim() });

								// Fields are joined with "£" in the order sender, text, time;
								// inserisciSpot splits them back by these positions.
								String chatSp = tp.trim() + "£" + tc.trim() + "£" + da[0].trim();
								procedureGenerali.inserisciSpot(chatSp);

							} else {

								System.out.println("collegato   "+da[1]);
								int a = clientChat.mod.getRowCount();
								System.out.println(a);
							}

						} else {

							// A call already in callList is shown only when closer than maxQrb km,
							// or always when maxQrb is not positive.
							String yC =procedureGenerali.cercaCall(da[1].trim());

							if (yC !=null) {

								int di=procedureGenerali.calcolaDistanza(procedureGenerali.locator, yC);	
									if (procedureGenerali.maxQrb>0) {
										if (procedureGenerali.maxQrb > di) {
											int a = clientChat.mod.getRowCount();
											System.out.println(a);

										clientChat.mod.insertRow(0, new Object[] { tp.trim(),
										tc.trim(), da[0].trim() });

											String chatSp = tp.trim() + "£" + tc.trim() + "£" + da[0].trim();
											procedureGenerali.inserisciSpot(chatSp);						
										}
									} else {
										int a = clientChat.mod.getRowCount();
										System.out.println(a);

										clientChat.mod.insertRow(0, new Object[] { tp.trim(),
										tc.trim(), da[0].trim() });	

										String chatSp = tp.trim() + "£" + tc.trim() + "£" + da[0].trim();
										procedureGenerali.inserisciSpot(chatSp);																
									}
							} else {
								
								// An unknown call whose locator is found in the database is added
								// to callList, but only when maxQrb is positive and the distance
								// is under it.
								String newLoc = procedureGenerali.trovaLocatore(da[1].trim());
								
								if (newLoc !=null) {
									
									int di=procedureGenerali.calcolaDistanza(procedureGenerali.locator, newLoc);
									
									if (procedureGenerali.maxQrb>0) {

										if (procedureGenerali.maxQrb > di) {

											procedureGenerali.callList.add(da[1].trim()+"@"+newLoc);
											clientChat.newCall.add(da[1].trim()+" - "+newLoc);
											int a = clientChat.mod.getRowCount();
											System.out.println(a);

										clientChat.mod.insertRow(0, new Object[] { tp.trim(),
										tc.trim(), da[0].trim() });

											String chatSp = tp.trim() + "£" + tc.trim() + "£" + da[0].trim();
											procedureGenerali.inserisciSpot(chatSp);						
										}
									}
									
								}
								
							}
						}

					} else {

						int a = clientChat.mod.getRowCount();
						System.out.println(a);

						clientChat.mod.insertRow(0, new Object[] { tp.trim(),
						tc.trim(), da[0].trim() });

						String chatSp = tp.trim() + "£" + tc.trim() + "£" + da[0].trim();
						procedureGenerali.inserisciSpot(chatSp);
					}
						 
								} else {

									 // The sender of a line naming the user's call is added to
									 // callList and the new-call list if it is not yet known and a
									 // locator is found.
									 int a = clientChat.mod_1.getRowCount();
								      System.out.println(a);
								      
								      
								      clientChat.mod_1.insertRow(0, new Object[] { tp.trim(),
												tc.trim(), da[0].trim() });
								      

									String chatSp = tp.trim() + "£" + tc.trim() + "£" + da[0].trim();

									// cerco call in list dopo filtro qrb
        						String yC =procedureGenerali.cercaCall(da[1].trim());
								if (yC ==null) {
									// aggiorno new call e list	
									String newLoc = procedureGenerali.trovaLocatore(da[1].trim());
									if (newLoc !=null) {
										procedureGenerali.callList.add(da[1].trim()+"@"+newLoc);
									    clientChat.newCall.add(da[1].trim()+" - "+newLoc);
									}
								}

							procedureGenerali.inserisciSpot(chatSp);
								}
							}
						}
							
					} else {
						
						clientChat.msgChat.add(dato, 0);
						
					}
				}
			}

                
                   // userFl is set only during ricaricaCall's 800 ms window, so only the reply to
                   // "/SH US" is collected.
                   if (clientChat.userFl == true) {
					listaUser = listaUser + dato.trim()+"@";
                   }

						// Every completed line, of any kind, is appended to spotChat.txt before
						// the buffer is reset.
						procedureGenerali.salvaSpot(dato);
						dato = "";
						
					}
					
				}
				
			} catch (IOException e) {

				// A read error is logged only when it has a message; run then closes the socket
				// and returns.
				if (e.getMessage()!=null) {
					try {
						
						procedureGenerali.salvaLog("GestioneChat - run - step 3: "+e.getClass().getName()+" : "+e.getMessage());
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
				}
				try {
					socket.close();
				} catch (IOException e1) {
				}
				return;
			}

		}
		
		  if (stopThread == true) {
			  if (socket.isClosed()==false) {
				  System.out.print("Connessione chiusa");
				  try {
					  socket.close();
				  } catch (IOException e) {
				  }
		  }
		 	
	  }
		  
		}

	}

	/**
	 * Flips the flag; while run is still looping, setting it back to false makes the outer loop
	 * connect again.
	 */
	public void stopRunning() {
		if (stopThread == true) {
			stopThread = false;
		} else {
			stopThread = true;
		}
	}

	public void shDx() {

		if (stopThread == false) {
		out.print("SH/DX" + "\r\n");
		out.flush();
		}
	}

	/**
	 * Sends one CRLF-terminated line, and does nothing once stopped.
	 */
	public void Send(String testo) {
		if (stopThread == false) {
		out.print(testo + "\r\n");
		out.flush();
		}
	}

	public void login(String testo) {
	}

	public void stanza(String testo) {
		if (stopThread == false) {
		out.print(testo + "\r\n");
		out.flush();
		}
	}

	public void freqFilter(int da) {
		if (stopThread == false) {
			freq = da;
	   }
	}
	
	/**
	 * Clears the user list, asks the server for users, lets the reader thread collect replies for
	 * 800 ms, then has aggiornaUser parse what arrived; lines later than that are not collected.
	 */
	public void ricaricaCall() {

		listaUser="";

		Send("/SH US");

		clientChat.userFl = true;

		try {
			Thread.sleep(800);

		} catch (InterruptedException e) {

		}

		clientChat.userFl = false;
		procedureGenerali.aggiornaUser();

	}

}
