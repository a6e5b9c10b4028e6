/*
 * Opens the configured server port when constructed and exits the process with status 0 if it
 * cannot. While the server runs, it accepts each connection and closes it at once, so the port is
 * held but serves no client.
 */
package inet.sms.process;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

final class PortListenThread extends Thread {
	
	private final Server server;

	public PortListenThread(Server server) {
		this.server = server;
		
		try {
			Server.getLogger().log("Try to listen on port " + ServiceConfig.port);
			Server.setServerSocket(server, new ServerSocket(ServiceConfig.port));
		} catch (IOException ex) {
			System.out.println("Port " + ServiceConfig.port + " already in use.");
			System.exit(0);
		}
	}

	public final void run() {
		// Listen
		while (Server.isRunning()) {
			try {
				// Log
				Server.getLogger().log("Waiting connection on port " + ServiceConfig.port);
				// Listen on port:
				Socket socket = null;
				// Any exception from accept or close is ignored, and the loop tries again.
				if ((socket = Server.getServerSocket(server).accept()) != null) {
					System.out.println("   Receive connection from " + socket.getInetAddress().getHostAddress() + " --> drop.");
					socket.close();
				}
			} catch (Exception ex) {
			}
		}
	}
}
