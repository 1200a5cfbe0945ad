package com.welvitro.collaborator.rtc.process;

import static org.junit.Assert.assertEquals;

import com.welvitro.ccollab.server.ServerMain;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.examples.RtcProcessExample;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * The RTC process participant, hosted as the Jazz server hosts it (by the example's services): a
 * work item that moves to a configured state gets a new review on a server started on a free
 * loopback port, titled after the work item.
 */
public class UploadToCollabProcessParticipantTest {

	@Test
	public void workItemSaveCreatesItsReview() throws Exception {
		if (System.getProperty("smartbear.profile") == null)
			System.setProperty("smartbear.profile", Files.createTempDirectory("ccollab-profile").toString());
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Tomcat tomcat = ServerMain.start(port, Files.createTempDirectory("collab-server").toFile(), new File("002_com/src/main/webapp"));
		try {
			RtcProcessExample.main(new String[] { "http://127.0.0.1:" + port });

			CollaboratorJsonApi jsonApi = new CollaboratorJsonApi();
			jsonApi.getConnectionOptions().setServerUrl(new URL("http://127.0.0.1:" + port + "/"));
			jsonApi.getConnectionOptions().setLogin("admin");
			jsonApi.getConnectionOptions().setLoginTicket(jsonApi.sessionApi().getLoginTicket("admin", ""));
			assertEquals("12 - Numbers with spaces are not parsed - https://localhost:9443/ccm/resource/itemOid/WorkItem/workitem-12",
					jsonApi.reviewApi().utilitiesApi().findReviewById(1).getTitle());
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
