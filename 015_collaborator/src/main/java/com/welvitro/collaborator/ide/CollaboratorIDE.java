/*
 * Registers this bundle as a listener on the platform proxy service when it starts and removes it
 * when it stops. Each proxy settings change is forwarded to
 * Collaborator.fireConnectionConfigChanged. The service tracker opened in start is reused in stop,
 * so stop must follow a successful start.
 */
package com.welvitro.collaborator.ide;

import com.welvitro.collaborator.Collaborator;

import org.eclipse.core.net.proxy.IProxyChangeEvent;
import org.eclipse.core.net.proxy.IProxyChangeListener;
import org.eclipse.core.net.proxy.IProxyService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class CollaboratorIDE implements BundleActivator, IProxyChangeListener {
	public static final String ID = "com.welvitro.collaborator.ide";

	private ServiceTracker proxyServiceTracker;
	
	public void start(BundleContext context) throws Exception {
		proxyServiceTracker = new ServiceTracker(context, IProxyService.class.getName(), null);
		proxyServiceTracker.open();
		// If no proxy service is available at start, no listener is added, and later proxy changes
		// are not forwarded.
		IProxyService proxyService = (IProxyService) proxyServiceTracker.getService();
		if (proxyService != null)
			proxyService.addProxyChangeListener(this);
	}

	public void stop(BundleContext context) throws Exception {
		IProxyService proxyService = (IProxyService) proxyServiceTracker.getService();
		if (proxyService != null)
			proxyService.removeProxyChangeListener(this);
		// The listener is removed before the tracker is closed, while the tracker can still return
		// the service.
		proxyServiceTracker.close();
	}

	public void proxyInfoChanged(IProxyChangeEvent event) {
		Collaborator.fireConnectionConfigChanged();
	}

}
