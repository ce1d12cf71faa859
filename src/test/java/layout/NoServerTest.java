/*
 * Starts the program with no server answering and checks that it shows a notice instead of the
 * form.
 */
package layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * No Acme server answers.
 */
public class NoServerTest {

	@Test
	public void startWithoutServerShowsNoConnectivityNotice() throws Exception {
		// A port that was just freed, so the connection is refused.
		System.setProperty("acme.bURL", "http://127.0.0.1:" + AcmeStub.freePort() + "/web/community/");
		AcmeStub.startProgram();

		assertEquals("Acme Connectivity Tester 3.0", GlobePing.frame.getTitle());
		assertNotNull(AcmeStub.label(GlobePing.container, "Acme Connectivity Tester</div>"));
		assertNotNull(AcmeStub.label(GlobePing.container, "Could not contact Acme's servers. Please ensure you have web connectivity and try again."));
		assertNull(GlobePing.form);
		// 3 marks the unreachable case.
		assertEquals(3, Utils.isVersionValid());
	}
}
