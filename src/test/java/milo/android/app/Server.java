package milo.android.app;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/** Starts the stand-in server (stubs/appserver) on a free port and points the app's HTTP at it. */
public class Server {

	private static Process sProcess;

	public static void start(String dataDir) throws Exception {
		stop();
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		sProcess = new ProcessBuilder(java, "stubs/appserver/AppServer.java", String.valueOf(port), dataDir)
				.redirectErrorStream(true).redirectOutput(new File("target/appserver.log")).start();
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				System.setProperty("http.proxyHost", "127.0.0.1");
				System.setProperty("http.proxyPort", String.valueOf(port));
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the stand-in server did not start");
	}

	public static void start() throws Exception {
		start("stubs/appserver");
	}

	public static void stop() {
		if (sProcess != null) {
			sProcess.destroy();
			sProcess = null;
		}
	}
}
