package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/** This class contains the connection-related variables for a client socket */
public class ClientConnection {
	public boolean closed = false;
	
	public Socket socket;
	public RequestBuffer buffer;
	public int inputLength;
	public int outputLength;
	public InputStream input;
	public BufferedOutputStream output;
	
	/** keeps track of the time of the last activity on this connection */
	public long lastActivity;

	public ClientConnection(Socket socket) throws IOException {
		this.socket = socket;
		buffer = new RequestBuffer();
		inputLength = 0;
		outputLength = 0;
		// Both socket streams are wrapped once here; reads and writes should go through input and
		// output so buffered bytes are not skipped.
		input = new BufferedInputStream(socket.getInputStream());
		output = new BufferedOutputStream(socket.getOutputStream());
		// Stays zero until a caller records activity.
		lastActivity = 0;
	}

}
