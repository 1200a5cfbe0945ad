/*
 * Deleting the second of two reviews linked to one work item must remove only that review's link.
 * Each work-item object the task touches is a JDK dynamic proxy made by fake. The link manager
 * hands back both links, and the work item's references object records each reference it is asked
 * to remove. The server runs only so the engine can create real reviews with real ids.
 */
package com.welvitro.ccollab.datamodel.rtc;

import static org.junit.Assert.assertEquals;

import com.ibm.team.links.client.ILinkManager;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.internal.LinkQueryPage;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.server.ServerMain;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * Deleting a review takes its related-review link off the work item, found by the review id that
 * the link's source reference carries.
 */
public class DeleteReviewTaskTest {

    @Test
    public void deletingOneOfTwoLinkedReviewsRemovesItsOwnLink() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Tomcat tomcat = ServerMain.start(port, Files.createTempDirectory("collab-rtc").toFile(), new File("002_com/src/main/webapp"));
        Context context = (Context) tomcat.getHost().findChild("");
        ClassLoader loader = context.bind(false, null);
        try {
            Engine engine = CollabReusable.getEngine(null);
            List<ILink> links = new ArrayList<>();
            Review review = null;
            // After the loop, review holds the second review, the one the task deletes.
            for (String title : new String[] {"First", "Second"}) {
                review = engine.reviewCreate(engine.userByLogin("admin"), title);
                // Each source reference carries its own review's id, so the two links differ only
                // by review.
                IReference source = IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create("http://localhost/ui#review:id=" + review.getId()),
                        "Review #" + review.getId(), String.valueOf(review.getId()));
                // The link proxy answers every method with the source reference, so getSourceRef
                // returns it.
                links.add(fake(ILink.class, (proxy, method, args) -> source));
            }
            ILinkManager linkManager = fake(ILinkManager.class, (proxy, method, args) ->
                    method.getName().equals("referenceFactory") ? IReferenceFactory.INSTANCE : new LinkQueryPage(links));
            List<IReference> removed = new ArrayList<>();
            // Every call on this proxy is taken as a removal, and its first argument is recorded.
            IWorkItemReferences references = fake(IWorkItemReferences.class, (proxy, method, args) -> removed.add((IReference) args[0]));

            DeleteReviewTask task = new DeleteReviewTask(12, null, review);
            task.repository = fake(ITeamRepository.class, (proxy, method, args) -> linkManager);
            task.doRun(fake(WorkItemWorkingCopy.class, (proxy, method, args) -> method.getName().equals("getReferences") ? references : null));
            // Only the second review's source reference may be removed; the first review's link
            // stays.
            assertEquals(List.of(links.get(1).getSourceRef()), removed);
        } finally {
            CollabReusable.closeSession(false);
            context.unbind(false, loader);
            tomcat.stop();
            tomcat.destroy();
        }
    }

    /**
     * Every call on the returned object goes to the handler; the cast only narrows the proxy to
     * the requested interface.
     */
    private static <T> T fake(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
