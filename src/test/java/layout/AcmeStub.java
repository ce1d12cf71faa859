package layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertTrue;

/**
 * Runs stubs/AcmeServer.java, the stand-in for Acme's hosts, on a data folder of its own, and
 * starts the program against it as stubs/run.sh does.
 */
class AcmeStub {

	final int port = freePort();
	final Path dir;
	private final Process process;

	/** dataCenters replaces the stand-in's datacenters.json when not null, versions its versions.txt. */
	AcmeStub(String dataCenters, String versions) throws Exception {
		dir = Files.createTempDirectory("acme");
		for (String file : new String[] {"versions.txt", "datacenters.json", "geo.csv"}) {
			Files.copy(Path.of("stubs/data", file), dir.resolve(file));
		}
		if (dataCenters != null) {
			Files.writeString(dir.resolve("datacenters.json"), dataCenters);
		}
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/AcmeServer.java", Integer.toString(port), dir.toString()));
		if (versions != null) {
			command.add(versions);
		}
		process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("server.out").toFile()).start();
		waitFor("the stand-in to listen", () -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		// The setting that points the program at the stand-in; read when GlobePing is loaded.
		System.setProperty("acme.bURL", "http://127.0.0.1:" + port + "/web/community/");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	/** The tests that the stand-in has recorded, one line each. */
	List<String> recordedTests() throws Exception {
		Path log = dir.resolve("tests.log");
		return Files.exists(log) ? Files.readAllLines(log) : List.of();
	}

	void stop() {
		process.destroy();
	}

	static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the program as its main does and waits until the window is built. */
	static void startProgram() throws Exception {
		GlobePing.main(new String[0]);
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** A user's click on c, as its mouse listeners get it. */
	static void click(JComponent c) throws Exception {
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
	}

	/** The label under c whose text holds text, or null. */
	static JLabel label(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel && ((JLabel) child).getText() != null && ((JLabel) child).getText().contains(text)) {
				return (JLabel) child;
			}
			JLabel found = child instanceof Container ? label((Container) child, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}
}
