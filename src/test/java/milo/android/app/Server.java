package milo.android.app;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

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

	/** Starts it on a copy of its data with the given current revision, with or without the APK. */
	public static void start(int revision, boolean withApk) throws Exception {
		Path from = Paths.get("stubs/appserver");
		Path copy = Files.createTempDirectory("appserver");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, copy.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Path data = copy.resolve("data.tsv");
		String text = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
		Files.write(data, text.replaceFirst("revision\t\\d+", "revision\t" + revision).getBytes(StandardCharsets.UTF_8));
		if (!withApk) {
			Files.delete(copy.resolve("apk/app.apk"));
		}
		start(copy.toString());
	}

	/** Starts it before a test class and stops it after. */
	public static ExternalResource rule() {
		return new ExternalResource() {
			@Override
			protected void before() throws Exception {
				start();
			}

			@Override
			protected void after() {
				stop();
			}
		};
	}

	public static void stop() {
		if (sProcess != null) {
			sProcess.destroy();
			sProcess = null;
		}
	}
}
