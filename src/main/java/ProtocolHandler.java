/*
 * Links the game to a score service run through GameClient. uploadScore and requestScores choose a
 * track name and a phase. enterPhase stores the phase and either runs it or starts the client
 * first, and the receive callbacks report back. Results reach the game only through GameModel:
 * requestStatus becomes 3 on OK, 4 when a score list ends, 5 on an upload reply and -1 on failure,
 * and score lists fill the model's sorted arrays. The serial lives in record 1 of a record store
 * and is rewritten when the service reports a new one.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Static bridge between the game and the score server: GameClient calls the receive and end
 * methods, and uploadScore and requestScores drive the upload or fetch.
 */
public class ProtocolHandler {

	/**
	 * Set by init when the client's score property contains a 1.
	 */
	public static boolean scoresEnabled = false;
	/**
	 * The last phase passed to enterPhase, replayed by receiveHello once the client is up. Phases
	 * 1 to 3 upload and 4 to 6 fetch.
	 */
	private static int phase = 0;
	private static String serialNumber = "";
	private static String scope = "";
	private static String uploadName = "";
	private static long uploadValue = 0L;
	private static String track = "";
	private static MIDlet midlet;

	public static void receiveParcel( byte sequence, long user, DataInputStream stream ){
		System.out.println("receive PARCEL: (sequence = "+sequence+", user = "+user+")" );
	}

	public static void receivePoll( byte sequence, int millisec ){
		System.out.println("receive POLL: (sequence "+sequence+", millisec = "+millisec+")" );
	}

	public static void receiveScores( byte sequence, String scope, String type, short length ){
		System.out.println("receive SCORES: (sequence "+sequence+", scope = '"+scope+"', type = '"+type+"', length "+length+")" );
		GameModel game = GameModel.getInstance();
		// Sizes the three parallel arrays to the announced length and rewinds count; each
		// receiveScore then fills the next slot.
		game.sortedIds = new int[length];
		game.sortedNames = new String[length];
		game.sortedTimes = new long[length];
		game.count = 0;
	}

	public static void endScores( byte sequence ){
		System.out.println("end SCORES: (sequence "+sequence+")" );
		GameModel.getInstance().requestStatus = 4;
	}

	public static void receiveScore( byte sequence, int rank, int user, String name, long value, short length ){
		System.out.println("receive SCORE: (sequence "+sequence+", rank = "+rank+", user = "+user+", name = '"+name+"', value = "+value+", length "+length+")" );
		GameModel game = GameModel.getInstance();
		// sortedIds receives the rank, not the user id.
		game.sortedIds[game.count] = rank;
		game.sortedNames[game.count] = name;
		game.sortedTimes[game.count] = value;
		game.count++;
	}

	public static void receiveData( byte sequence, String type, long data ){
		System.out.println("receive DATA: (sequence "+sequence+", type = '"+type+"', data = "+data+")" );
	}

	public static void receiveRedirect( byte sequence, byte type, String host, short port, String path ){
		System.out.println("receive REDIRECT: (sequence "+sequence+", type = "+type+", host = '"+host+"', port = "+port+", path = '"+path+"')" );
	}

	public static void receiveQa( byte sequence, byte type, String title, String body, byte[] data, short length ){
		System.out.println("receive QA: (sequence "+sequence+", type = "+type+", title = '"+title+"', body = '"+body+"', data = "+(data == null ? "null" : new String(data))+", length "+length+")");
	}

	public static void endQa( byte sequence ){
		System.out.println("end QA: (sequence "+sequence+")" );
	}

	public static void receiveAnswer( byte sequence, long id, String name, byte[] data ){
		System.out.println("receive ANSWER: (sequence "+sequence+", id = "+id+", name = '"+name+"', data = "+(data == null ? "null" : new String(data))+")");
	}

	public static void receiveHello( byte sequence, String serial, String name, int privilege, long seed ){
		System.out.println("receive HELLO: (sequence "+sequence+", serial = '"+serial+"', name = '"+name+"', privilege = "+privilege+", seed = "+seed+")" );
		// The serial is written only when it changed, so a repeated hello costs no store write.
		if( !serialNumber.equals( serial ) ){
			serialNumber = serial;
			writeSerial(); // persist the new serial
		}
		// ok, the client is now running and prepared for use
		runPhase( phase );
	}

	public static void receiveFailure( byte sequence, short code, String title, String body ){
		System.out.println("receive FAILURE: (sequence "+sequence+", code = "+code+", title = '"+title+"', body = '"+body+"')" );
		GameModel.getInstance().requestStatus = -1;
	}

	public static void receiveStart( byte sequence, long time, short length ){
		System.out.println("receive START: (sequence "+sequence+", time = "+time+", length "+length+")" );
	}

	public static void endStart( byte sequence ){
		System.out.println("end START: (sequence "+sequence+")" );
	}

	public static void receiveTerm( byte sequence, byte manager, byte action, byte type, String value ){
		System.out.println("receive TERM: (sequence "+sequence+", manager = "+manager+", action = "+action+", type = "+type+", value = '"+value+"')" );
	}

	public static void receiveUpload( byte sequence, int rank ){
		System.out.println("receive UPLOAD: (sequence "+sequence+", rank = "+rank+")" );
		GameModel.getInstance().requestStatus = 5;
	}

	public static void receiveOk( byte sequence, byte type ){
		System.out.println("receive OK: (sequence "+sequence+", type = "+type+")" );
		GameModel.getInstance().requestStatus = 3;
	}

	public static void receiveInput( byte sequence, byte limit ){
		System.out.println("receive INPUT: (sequence "+sequence+", limit = "+limit+")" );
	}

	public static void receiveGoodbye( byte sequence, byte state, int received, int sent ){
		System.out.println("receive GOODBYE: (sequence "+sequence+", state = "+state+", received = "+received+", sent = "+sent+")" );
	}

	public static void receiveMessage( byte sequence, int user, String text ){
		System.out.println("receive MESSAGE: (sequence "+sequence+", user "+user+", text = '"+text+"')" );
	}

	public static void receiveGetData( byte sequence, byte[] data ){
		System.out.println("receive GETDATA: (sequence "+sequence+", data = "+(data == null ? "null" : new String(data))+")" );
	}

	public static void receiveJoin( byte sequence, int user, long room ){
		System.out.println("receive JOIN: (sequence "+sequence+", user "+user+", room = "+room+")" );
	}

	public static void receiveLeave( byte sequence, int user, long room ){
		System.out.println("receive LEAVE: (sequence "+sequence+", user "+user+", room = "+room+")" );
	}

	private static void readSerial(){
		try{
			RecordStore recordStore = RecordStore.openRecordStore( "RDO_HiScore", true );
			// Record 1 holds the serial as bytes in the platform default charset. An empty store
			// yields an empty serial, and on an error the previous value stays.
			if( recordStore.getNumRecords() >= 1 ){
				byte[] bytes = recordStore.getRecord( 1 );
				serialNumber = new String( bytes );
			} else {
				serialNumber = "";
			}
			recordStore.closeRecordStore();
		} catch( Exception e ){
			e.printStackTrace();
		}
	}

	private static void writeSerial(){
		RecordStore recordStore = null;
		try{
			recordStore = RecordStore.openRecordStore( "RDO_HiScore", true );
			int num = recordStore.getNumRecords();
			byte[] bytes = serialNumber.getBytes();
			// Overwrites record 1 when it exists; otherwise the first add creates it.
			if( num >= 1 ){
				recordStore.setRecord( 1, bytes, 0, bytes.length );
			} else {
				recordStore.addRecord( bytes, 0, bytes.length );
			}
			recordStore.closeRecordStore();
		} catch( Exception e ){
			try{ recordStore.closeRecordStore(); }catch (Exception e2) {}
			e.printStackTrace();
		}
	}

	private static void startClient() {
		// The scope is the app property of that name, trimmed, or DEFAULT when absent.
		scope = midlet.getAppProperty("scope");
		if( scope == null ){
			scope = "DEFAULT";
		} else {
			scope = scope.trim();
		}
		// Loading the serial and GameClient.run happen on a new thread; an IOException there marks
		// the request failed.
		new Thread(){
			public void run(){
				try{
					loadSerial(); // load the serial
					GameClient.run( getSerialNumber() );
				} catch( IOException e ) {
					e.printStackTrace();
					GameModel.getInstance().requestStatus = -1;
				}
			}
		}.start();
	}

	private static void runPhase( int phase ) {

		try{
			// Phases 1 to 3 send the name, create the upload under scope and track, attach the
			// data and fetch. Phases 4 to 6 request scores for the scope and track. Any other
			// phase, such as 0, sends nothing.
			switch( phase ){
				case 1:
				case 2:
				case 3:

					GameClient.sendName( uploadName );
					GameClient.wakeSender();

					// make upload
					GameClient.createUpload( scope, track, uploadValue, (short)1 );

					// add data to score
					byte[] bytes = "1".getBytes();
					GameClient.addData( track, bytes );

					// do fetch
					GameClient.sendFetch();
					GameClient.wakeSender();

					break;

				case 4:
				case 5:
				case 6:

					// send for track
					GameClient.sendScores( scope, track, 0, (short)20, (byte)1, true, 0, 0, "", 0L );
					GameClient.wakeSender();

					break;
			}
		} catch( Exception e ){
			e.printStackTrace();
			GameModel.getInstance().requestStatus = -1;
		}
	}

	private static void enterPhase( int phase ) {
		// The phase is stored before runPhase or startClient, so a later receiveHello can replay
		// it.
		ProtocolHandler.phase = phase;
		GameModel.getInstance().reset();
		// If the client is not running yet, startClient starts it, and receiveHello then runs the
		// stored phase.
		if( GameClient.isRunning() ){
			runPhase( phase );
		} else {
			startClient();
		}

	}

	public static void init(MIDlet parent, String serialNo) {
		try {
			if (serialNo == null) {
				// A null serial is replaced by a fixed default before the client starts.
				serialNo = "sonye_k800";
			}

			midlet = parent;
			GameClient.start(parent, serialNo);
			String status = GameClient.getProperty("score");
			// scoresEnabled becomes true if the property contains the character 1 anywhere;
			// nothing here sets it back to false.
			if (status != null && status.indexOf("1") != -1) {
				scoresEnabled = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void uploadScore(int request, String name, long value ) {
		uploadName = name;
		uploadValue = value;
		// Requests 2 and 3 name the career and team tracks and also serve as phases 2 and 3. Any
		// other value packs the track number in the low byte and the phase in the high byte, so
		// 0x0105 gives track5 and phase 1.
		if( request == 2 ){
			ProtocolHandler.track = "career";
		} else
		if( request == 3 ){
			ProtocolHandler.track = "team";
		} else {
			ProtocolHandler.track = "track"+(request & 0xFF);
			request = (request & 0xFF00) >> 8;
		}
		enterPhase( request );
	}

	public static void requestScores(int request ) {
		// Same packing as uploadScore, but here the named tracks are types 5 and 6, which
		// fall into the fetch phases; the upload name and value are kept from the last call.
		if( request == 5 ){
			ProtocolHandler.track = "career";
		} else
		if( request == 6 ){
			ProtocolHandler.track = "team";
		} else {
			// For example, 0x0403 gives track3 and phase 4. A high byte outside 1 to 6 matches no
			// case in runPhase.
			ProtocolHandler.track = "track"+(request & 0xFF);
			request = (request & 0xFF00) >> 8;
		}
		enterPhase( request );
	}

	public static void loadSerial() {
		readSerial();
	}

	public static String getSerialNumber() {
		return serialNumber;
	}
}
