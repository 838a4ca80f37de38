/*
 * Tests Connector against a local AccelaServer bound to port 0, which picks a free port. One
 * server is shared by all tests, and a test that needs other credentials starts its own. Both URLs
 * in the settings point at the same server, with the AA URL under "aa/". The tests cover script
 * output, the commit flag, credentials containing reserved characters, a wrong password, and
 * signing on again after sessions are lost.
 */
package bravinor.remote;

import static org.junit.Assert.assertEquals;

import bravinor.api.factory.ProjectSettings;

import accela.AccelaServer;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectorTest {
	private static AccelaServer accela;

	@BeforeClass
	public static void start() throws IOException {
		accela = new AccelaServer(0, "admin", "secret", "BRAVINOR");
	}

	@AfterClass
	public static void stop() {
		accela.server.stop(0);
	}

	private Connector connect(String password) throws IOException {
		return connect(accela, "admin", password);
	}

	private Connector connect(AccelaServer server, String user, String password) throws IOException {
		String url = "http://127.0.0.1:" + server.server.getAddress().getPort() + "/";
		// The master script is empty here, so only the script passed to execScript reaches the
		// server.
		return new Connector(new ProjectSettings(url, url + "aa/", "BRAVINOR", user, password, ""));
	}

	@Test
	public void returnsScriptOutput() throws IOException {
		assertEquals("one\ntwo", connect("secret").execScript("aa.print('one');\naa.print('two');", false));
	}

	@Test
	public void commitsOnlyWhenAsked() throws IOException {
		Connector connector = connect("secret");
		connector.execScript("aa.print(1);", true);
		// The server field holds the COMMIT_TRANSACTION value of the most recent script call, so
		// each assertion checks the call just made.
		assertEquals("Commit If Successful", accela.commit);
		connector.execScript("aa.print(1);", false);
		assertEquals("Always Rollback", accela.commit);
	}

	@Test
	public void signsOnWithReservedCharacters() throws IOException {
		// A space, &, # and % in the credentials check that they reach the server intact.
		AccelaServer other = new AccelaServer(0, "ad min", "p&ss #1%", "BRAVINOR");
		try {
			assertEquals("ok", connect(other, "ad min", "p&ss #1%").execScript("aa.print('ok');", false));
		} finally {
			other.server.stop(0);
		}
	}

	@Test(expected = IOException.class)
	public void refusesWrongPassword() throws IOException {
		// No script is run, so the IOException has to come from signing on in the Connector
		// constructor.
		connect("wrong");
	}

	@Test
	public void signsOnAgainWhenSessionEnds() throws IOException {
		Connector connector = connect("secret");
		// Clearing the server's sessions makes the connector's existing session cookie invalid,
		// and the next call is expected to sign on again and still return the output.
		accela.sessions.clear();
		assertEquals("again", connector.execScript("aa.print('again');", false));
	}
}
