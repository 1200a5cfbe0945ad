package com.welvitro.scm.impl.rtc;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.welvitro.beans.IScmOptions;

import java.lang.reflect.Proxy;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/**
 * Approval changes on a work item of a repository whose answers are empty, whose working copy is
 * changed and whose server rejects every save.
 */
public class RtcWorkItemTest {

	/** An answer of the given type: false, 0 or null, another such answer for an interface, the asked library. */
	private static Object answer(Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Class<?> result = method.getReturnType();
			if (method.getName().equals("isDirty"))
				return true;
			if (method.getName().equals("getRtcRepositoryURI"))
				return "https://localhost:9443/ccm";
			if (method.getName().equals("getClientLibrary"))
				return answer((Class<?>) args[0]);
			if (result == boolean.class)
				return false;
			if (result == int.class)
				return 0;
			return result.isInterface() ? answer(result) : null;
		});
	}

	@Test(expected = IllegalStateException.class)
	public void rejectedSaveOfAnApprovalChangeIsAFailure() throws Exception {
		RtcClientConfiguration configuration = new RtcClientConfiguration((IScmOptions) answer(IScmOptions.class)) {
			@Override
			public synchronized ITeamRepository getTeamRepository(IProgressMonitor monitor) {
				return (ITeamRepository) answer(ITeamRepository.class);
			}
		};
		new RtcWorkItem((IWorkItem) answer(IWorkItem.class), configuration).deleteApproval("bob", new NullProgressMonitor());
	}
}
