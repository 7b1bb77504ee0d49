import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpFetcher extends Thread {

	// base game addres
	public static final String BASE_URL = "http://www.games.example/online/";
	
	// worker thread
	private Thread worker;
	
	// states
	private boolean stopped;
	private boolean running;
	
	// server respond
	private String response;
	// currently downloaded url
	private String url;
	
	// Alphabets used for encoding
	private final static String lowAlphabet = "12aCfE4LmNo75Aw3"; // Lower 4 bits
	private final static String highAlphabet = "qWFa*_1247iIkDcE"; //Higher 4 bits

	// canvas parent
	private GameCanvas owner;

	//************************************************************************
	public HttpFetcher(GameCanvas owner) {
		super();
		this.owner = owner;
	}

	// Builds the encoded score submission query
	public String buildAddUrl(int gameID, int result, String name, String village, String playerName) {

		// Prepare query URL (add)
		String hsLink = 
			new StringBuffer().append("p=")
				.append(result)
				.append("&n=")
				.append(name)
				.append("&pn=")
				.append(village) //village
				.append("&t=")
				.append(playerName).toString();

		// debug
		System.out.println("build name: " + owner.buildName);
		// print data
		System.out.println("hs link: " + hsLink);

		// encode url
		String hsEncode = 
			new StringBuffer().append("b=")
				.append(owner.buildName).append("&d=").append(encode(hsLink, owner.buildKey)).toString();

		// return encoded
		return new StringBuffer().append("add.php?g=90&d=")
			.append(encode(hsEncode, owner.gameKey)).toString();
	}
	
	// Builds the score list query
	public String buildGetUrl(int gameID, int limit) {
		// use default url
		return new StringBuffer().append("get.php?game_id=90&limit=").append(limit).toString();
	}
	

	// Szyfruj dane przesy³ane wy³¹cznie do metody @ link {@ link # buildAddUrl}!
	private static String encode(String data, String key) { 

		String result = ""; //tu gromadzone bêdzie wynik dzia³ania funkcji (zakodowany ci¹g)
		System.out.println("Koduje string = " + data);
		System.out.println("Dlugosc tekstu = " + data.length());
		System.out.println("Dlugosc key'a = " + key.length());
		// each char is xored with the key char at (key char + key position + data position) mod key length,
		// then its low and high 4 bits are mapped through the two alphabets
		for (int cnt = 0; cnt < data.length(); cnt++) {
			int keyPos = cnt % key.length();
			int keyIndex = (key.charAt(keyPos) + keyPos + cnt) % key.length();
			int xored = data.charAt(cnt) ^ key.charAt(keyIndex);
			int low = xored &  0xf;  //low 4 bits
			int high = (xored >>  4) & 0xf;
			//tworzymy szyfr 
			result = result + lowAlphabet.charAt(low) + highAlphabet.charAt(high);
		}
		System.out.println("Zakodowany string = " + result);
		return result;
	}

	//************************************************************************
	//Uruchom pobieranie
	public synchronized void startRequest(String dest) {
		// restart thread
		worker = new Thread(this);
		// make url name
		url = BASE_URL + dest;
		System.out.println("http start connection: " + url);
		// set default response as empty str
		response = "";
		// reset states
		stopped = false;
		running = true;
		// start
		worker.start();
	}
	//************************************************************************
	// Conenction restart
	public synchronized void restart() {
		worker = new Thread(this);
		System.out.println("http start connection: " + url);
		response = "";
		stopped = false;
		running = true;
		worker.start();
	}

	// zatrzymaj pobieranie danych
	public synchronized void cancel() {
		System.out.println("http stop connection");
		stopped = true;
		destroyThread();
		logError();
	}

	private void destroyThread() {
		System.out.println("http destroy connection - thread");		
		Thread.yield();
		worker = null;
	}
	
	public void run() {
		try {
			fetch();
		} catch (Exception e) {
			synchronized (this) {
				if (worker == Thread.currentThread()) {
					// set running state as false
					running = false;
					// read error
					response = e.toString().toUpperCase();
				}
			}
		} finally {
			// A request that was cancelled or replaced by a newer one leaves the states to it.
			synchronized (this) {
				if (worker == Thread.currentThread()) {
					if (!stopped)
						if (running)
							logResult();
						else
							logError();
			
					destroyThread();
				}
			}
		}
	}

	//************************************************************************
	// Skrypt pobierajey zawartoœъ podsyconej witryny internetowej
	private void fetch() throws Exception {
		String text = "";
		System.out.println("http page: " + url);
		// Open server connection
		HttpConnection c = (HttpConnection) Connector.open(url);
		InputStream is = null;
		try {
			is = c.openInputStream();
			// Read bytes from opened input stream
			int len = (int) (c.getLength());
			if (len > 0) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte chunk[] = new byte[512];
				int remaining = len;
				int n;
				while (remaining > 0 && (n = is.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
					buffer.write(chunk, 0, n);
					remaining -= n;
				}
				text = new String(buffer.toByteArray());
			} else {
				int ch;
				while ((ch = is.read()) != -1)
					text = text + (char) ch;
			}
		} finally {
			// zamknij strumienie danych
			if (is != null)
				is.close();
			c.close();
		}
		// The text is kept only by the latest request, so two requests never mix their responses.
		synchronized (this) {
			if (worker == Thread.currentThread())
				response = text;
		}
	}

	private void logResult() {
		System.out.println("http result: " + response);
	}
	
	private void logError() {
		System.out.println("http error");
	}
}
