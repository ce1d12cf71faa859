package layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.swing.JLabel;

import org.junit.Test;

/**
 * The server no longer supports this version.
 */
public class ObsoleteVersionTest {

	@Test
	public void obsoleteVersionShowsDownloadLink() throws Exception {
		AcmeStub acme = new AcmeStub(null, "2.5,");
		try {
			AcmeStub.startProgram();

			assertEquals(2, Utils.isVersionValid());
			assertNull(GlobePing.form);
			JLabel link = AcmeStub.label(GlobePing.container, "This is an obsolete version of the Acme Connectivity Tester app.");
			assertTrue(link.getText().contains("<a href=\"http://127.0.0.1:" + acme.port + "/web/community/connectivity-test-download\">"));
			// No browser here: Desktop.browse fails and the link's own catch takes it.
			AcmeStub.click(link);
		} finally {
			acme.stop();
		}
	}
}
