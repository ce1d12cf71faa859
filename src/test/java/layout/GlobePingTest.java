/*
 * Walks one program window through a user's session against a local server that is started once
 * for the class. The tests run in name order because each relies on the state the previous one
 * left: the prefilled form, a refused submit, echo-count checks, two successful runs, a failed
 * run, then closing. The checks read the program's static fields directly. Button clicks run on
 * the Swing event thread through invokeAndWait, so they have finished before the asserts run.
 */
package layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A user's way through one window, in order, against the stand-in on a supported version. "Bad"
 * is a data center that can't be pinged, "Broken" lacks Ypos.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GlobePingTest {

	static AcmeStub acme;

	@BeforeClass
	public static void start() throws Exception {
		// Each IP is sent to the server as a query value. "a&b" still arrives whole as ip1, as
		// test d checks, even though the server's parser splits on "&".
		acme = new AcmeStub("[{\"City\":\"One\",\"Country\":\"Loopland\",\"IP\":\"127.0.0.1\",\"Xpos\":100,\"Ypos\":110},"
				+ "{\"City\":\"Bad\",\"Country\":\"Loopland\",\"IP\":\"a&b\",\"Xpos\":200,\"Ypos\":120},"
				+ "{\"City\":\"Two\",\"Country\":\"Loopland\",\"IP\":\"127.0.0.2\",\"Xpos\":300,\"Ypos\":130},"
				+ "{\"City\":\"Broken\",\"Country\":\"Loopland\",\"IP\":\"127.0.0.3\",\"Xpos\":400}]", null);
		// Started only after the server listens and its properties are set.
		AcmeStub.startProgram();
	}

	@AfterClass
	public static void stop() {
		acme.stop();
	}

	@Test
	public void a_startShowsFormPrefilledFromLocation() throws Exception {
		// 1 means the served versions include this one; NoServerTest sees 3 when no server
		// answers.
		assertEquals(1, Utils.isVersionValid());
		assertEquals(27, GlobePing.form.getComponentCount());
		assertEquals("4", GlobePing.fNumPings.getText());
		assertTrue(GlobePing.fEmailMe.isSelected());
		assertEquals("Submit", button(0).getText());
		assertEquals("Cancel", button(1).getText());
		// Filled from stubs/data/geo.csv's row for 127.0.0.1.
		assertEquals("127.0.0.1", GlobePing.externalIP);
		assertEquals("United States", GlobePing.fCountry.getText());
		assertEquals("California", GlobePing.fRegion.getText());
		assertEquals("San Jose", GlobePing.fCity.getText());
		assertEquals("95113", GlobePing.fZIP.getText());
		// An address missing from geo.csv gets a JSON null for each location key.
		assertTrue(Utils.getGeoLocation("127.0.0.9").isNull("country_name"));

		// The entry without Ypos is skipped, and the five lists stay in step.
		assertEquals(List.of("127.0.0.1", "a&b", "127.0.0.2"), GlobePing.ips);
		assertEquals(List.of("One", "Bad", "Two"), GlobePing.cities);
		assertEquals(List.of("Loopland", "Loopland", "Loopland"), GlobePing.countries);
		assertEquals(List.of(100, 200, 300), GlobePing.xpos);
		assertEquals(List.of(110, 120, 130), GlobePing.ypos);
	}

	@Test
	public void b_submitWithEmptyNameIsRefused() throws Exception {
		GlobePing.fName.setText("");
		SwingUtilities.invokeAndWait(button(0)::doClick);
		// Polls for up to 30 seconds instead of reading the label once.
		AcmeStub.waitFor("Required field", () -> GlobePing.eName.getText().equals("Required field"));
		assertTrue(GlobePing.form.isVisible());
		// No data center was pinged.
		assertTrue(GlobePing.responseTimes.isEmpty());
	}

	@Test
	public void c_echoCountTakesOneToHundred() {
		// 101 is out of range, so numPings keeps its earlier 4 and the field keeps the text.
		GlobePing.fNumPings.setText("101");
		Utils.validatePings();
		assertEquals(4, GlobePing.numPings);
		assertEquals("101", GlobePing.fNumPings.getText());

		// A non-number puts the last valid count back into the field.
		GlobePing.fNumPings.setText("three");
		Utils.validatePings();
		assertEquals("4", GlobePing.fNumPings.getText());

		// The upper bound is inclusive.
		GlobePing.fNumPings.setText("100");
		Utils.validatePings();
		assertEquals(100, GlobePing.numPings);
	}

	@Test
	public void d_submitPingsEachDataCenterAndSendsTheTest() throws Exception {
		GlobePing.fName.setText("Jane Doe");
		// "Zürich", "&" and "#" check that the values reach the server encoded and come back out
		// whole.
		GlobePing.fCity.setText("Zürich");
		GlobePing.fCompany.setText("Smith & Sons #2");
		GlobePing.fNumPings.setText("3");
		submitAndWait();

		String table = GlobePing.statusLabel.getText();
		// Latencies vary from run to run, so only their shape is matched.
		assertTrue(table, table.matches(".*<td>One \\(127\\.0\\.0\\.1\\)</td><td>Packets: Sent = 3, Received = 3, Lost = 0 \\(0% loss\\)</td>"
				+ "<td>Minimum = \\d+ms, Maximum = \\d+ms, Average = \\d+ms</td>.*"));
		assertTrue(table, table.contains("<td>Bad (a&b)</td><td></td><td>Destination host unreachable</td>"));
		assertTrue(table, table.contains("<td>Two (127.0.0.2)</td><td>Packets: Sent = 3, Received = 3, Lost = 0 (0% loss)</td>"));
		assertFalse(GlobePing.imageLabel.isVisible());

		List<String> tests = acme.recordedTests();
		// Only one test is recorded, because test b's refused submit sent nothing.
		assertEquals(1, tests.size());
		// Padding with tabs lets the first and last parameters match as whole fields, the same as
		// the middle ones.
		String test = "\t" + tests.get(0) + "\t";
		// zip and country come from the prefill in test a.
		for (String param : new String[] {"mail=true", "name=Jane Doe", "country=United States", "city=Zürich", "zip=95113", "company=Smith & Sons #2",
				"externalIP=127.0.0.1", "city0=One", "ip0=127.0.0.1", "packet0=Packets: Sent = 3, Received = 3, Lost = 0 (0% loss)",
				"city1=Bad", "ip1=a&b", "result1=Destination host unreachable", "ip2=127.0.0.2", "packet2=Packets: Sent = 3, Received = 3, Lost = 0 (0% loss)"}) {
			assertTrue(param + " in " + test, test.contains("\t" + param + "\t"));
		}
		assertTrue(test, test.matches(".*\tresult2=Minimum = \\d+ms, Maximum = \\d+ms, Average = \\d+ms\t.*"));
	}

	@Test
	public void e_testAgainShowsFormAndNewRunSendsItsOwnResults() throws Exception {
		AcmeStub.click(GlobePing.retest);
		assertTrue(GlobePing.form.isVisible());
		assertFalse(GlobePing.retest.isVisible());
		assertEquals("", GlobePing.statusLabel.getText());

		GlobePing.fNumPings.setText("2");
		submitAndWait();
		// One entry a data center, this run's own: the latencies of two runs look alike here.
		assertEquals(3, GlobePing.responseTimes.size());
		assertEquals(3, GlobePing.packetData.size());
		assertTrue(GlobePing.statusLabel.getText().contains("<td>Two (127.0.0.2)</td><td>Packets: Sent = 2, Received = 2, Lost = 0 (0% loss)</td>"));
		// The second recorded line.
		assertTrue(acme.recordedTests().get(1).contains("\tpacket0=Packets: Sent = 2, Received = 2, Lost = 0 (0% loss)\t"));
	}

	@Test
	public void f_failedRunShowsFormAgain() throws Exception {
		AcmeStub.click(GlobePing.retest);
		// As on a machine without cmd.exe, the ping can't be started.
		File cmd = new File("stubs/cmd.exe");
		// Permission is removed for all users, and the assert fails the test if the change did not
		// take.
		assertTrue(cmd.setExecutable(false, false));
		try {
			submitAndWait();
		} finally {
			// Restored even when the run fails, so the executable stays usable after this test.
			cmd.setExecutable(true, false);
		}
		assertTrue(GlobePing.statusLabel.getText().contains("could not be completed"));
		assertTrue(GlobePing.form.isVisible());
		assertTrue(GlobePing.buttonForm.isVisible());
		assertFalse(GlobePing.imageLabel.isVisible());
	}

	@Test
	public void g_cancelClosesWindow() throws Exception {
		SwingUtilities.invokeAndWait(button(1)::doClick);
		// The window is gone, not just hidden.
		assertFalse(GlobePing.frame.isDisplayable());
	}

	static JButton button(int index) {
		// Index 0 is Submit and index 1 is Cancel, as test a checks.
		return (JButton) GlobePing.buttonForm.getComponent(index);
	}

	static void submitAndWait() throws Exception {
		SwingUtilities.invokeAndWait(button(0)::doClick);
		// Ends on success (Test again shown) or on the failure notice, whichever comes first.
		AcmeStub.waitFor("the run to end", () -> GlobePing.retest.isVisible() || GlobePing.statusLabel.getText().contains("could not be completed"));
	}
}
