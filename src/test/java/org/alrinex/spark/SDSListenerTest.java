package org.alrinex.spark;

import static org.junit.Assert.*;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

// The reply dispatch needs the whole wallet UI (panes, secrets, preferences, prices): not tested.
public class SDSListenerTest {
	@Test
	public void dropsForeignPacketsAndDeadConnections() {
		// there is no tab manager: a non-SDS packet must be dropped before any pane is looked up
		SDSListener sl = new SDSListener(new WalletClient());
		sl.processPacket(new Message());
		sl.setSDSConnection(new XMPPConnection("sds.example"));
		// An unconnected connection is not kept, so the getter still returns null.
		assertNull(sl.getSDSConnection());
	}
}
