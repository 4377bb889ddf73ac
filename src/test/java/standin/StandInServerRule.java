package standin;

import org.junit.rules.ExternalResource;

/**
 * Runs the stand-in server for tests that never read it, only need the app's requests answered:
 * around each test as a {@code @Rule}, around a whole test class as a {@code @ClassRule}.
 */
public class StandInServerRule extends ExternalResource {
	private StandInServer server;

	@Override
	protected void before() throws Exception {
		server = StandInServer.start();
	}

	@Override
	protected void after() {
		server.stop();
	}
}
