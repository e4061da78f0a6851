import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the online score client that ProtocolHandler drives; the real client and its score
 * server are outside code that can't be had. It works in-process, with no network: it keeps the
 * uploaded scores in memory per scope and track, ranks them highest value first, and answers each
 * request through ProtocolHandler's callbacks when wakeSender sends it. Only the members
 * ProtocolHandler calls are here.
 */
public class GameClient {

	private static MIDlet midlet;
	private static String startSerial = "";
	private static String serial = "";
	private static boolean running = false;
	private static byte sequence = 0;

	/** Score tables by scope and track: Vectors of {name, Long value, serial}, best first. */
	private static final Hashtable tables = new Hashtable();
	/** Serials that uploaded, so that each sender has one user number. */
	private static final Vector users = new Vector();

	private static String name = "";
	/** The request being built, and the one sendFetch or sendScores queued for wakeSender. */
	private static Object[] upload;
	private static Object[] queued;

	public static synchronized void start(MIDlet parent, String serialNo) throws IOException {
		midlet = parent;
		startSerial = serialNo;
	}

	public static String getProperty(String key) {
		return midlet.getAppProperty(key);
	}

	public static synchronized boolean isRunning() {
		return running;
	}

	/** Connects and says hello; a device with no stored serial keeps the one it was started with. */
	public static void run(String serialNo) throws IOException {
		synchronized (GameClient.class) {
			serial = serialNo == null || serialNo.length() == 0 ? startSerial : serialNo;
			running = true;
		}
		ProtocolHandler.receiveHello(sequence++, serial, name, 0, 0L);
	}

	public static synchronized void sendName(String playerName) {
		name = playerName;
	}

	public static synchronized void createUpload(String scope, String track, long value, short length) {
		upload = new Object[] { scope, track, new Long(value) };
	}

	/** The data attached to an upload is not kept: no request reads it back. */
	public static void addData(String track, byte[] data) {
	}

	public static synchronized void sendFetch() {
		queued = upload;
		upload = null;
	}

	public static synchronized void sendScores(String scope, String track, int offset, short count, byte type,
			boolean descending, int around, int user, String filter, long since) {
		queued = new Object[] { scope, track, new Integer(offset), new Integer(count) };
	}

	/** Sends the queued request and delivers the answer. */
	public static void wakeSender() {
		Object[] sent;
		Object[][] rows;
		synchronized (GameClient.class) {
			sent = queued;
			queued = null;
			if (sent == null) {
				return;
			}
			if (sent.length == 3) {
				rows = null;
			} else {
				Vector table = table(sent);
				int offset = ((Integer) sent[2]).intValue();
				rows = new Object[Math.max(0, Math.min(((Integer) sent[3]).intValue(), table.size() - offset))][];
				for (int i = 0; i < rows.length; i++) {
					rows[i] = (Object[]) table.elementAt(offset + i);
				}
			}
		}
		if (rows == null) {
			ProtocolHandler.receiveUpload(sequence++, store(sent));
			return;
		}
		byte seq = sequence++;
		ProtocolHandler.receiveScores(seq, (String) sent[0], (String) sent[1], (short) rows.length);
		for (int i = 0; i < rows.length; i++) {
			ProtocolHandler.receiveScore(seq, ((Integer) sent[2]).intValue() + i + 1, users.indexOf(rows[i][2]) + 1,
					(String) rows[i][0], ((Long) rows[i][1]).longValue(), (short) rows.length);
		}
		ProtocolHandler.endScores(seq);
	}

	/** Keeps one entry per name with its best value, and returns that entry's 1-based rank. */
	private static synchronized int store(Object[] sent) {
		Vector table = table(sent);
		if (!users.contains(serial)) {
			users.addElement(serial);
		}
		Object[] entry = new Object[] { name, sent[2], serial };
		for (int i = 0; i < table.size(); i++) {
			Object[] row = (Object[]) table.elementAt(i);
			if (row[0].equals(name)) {
				table.removeElementAt(i);
				if (value(row) >= value(entry)) {
					entry = row;
				}
				break;
			}
		}
		int rank = 0;
		while (rank < table.size() && value((Object[]) table.elementAt(rank)) >= value(entry)) {
			rank++;
		}
		table.insertElementAt(entry, rank);
		return rank + 1;
	}

	private static long value(Object[] row) {
		return ((Long) row[1]).longValue();
	}

	private static Vector table(Object[] request) {
		String key = request[0] + "/" + request[1];
		Vector table = (Vector) tables.get(key);
		if (table == null) {
			table = new Vector();
			tables.put(key, table);
		}
		return table;
	}
}
