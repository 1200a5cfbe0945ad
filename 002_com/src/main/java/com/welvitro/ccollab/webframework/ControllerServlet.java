package com.welvitro.ccollab.webframework;

/**
 * Serves the pages of the web interface (at /go) and, with the init-param "controller-package",
 * the ajax controllers (at /ajax). It runs behind AuthTicketFilter, so its requests are
 * authenticated.
 */
public class ControllerServlet extends ControllerServletBase
{
    private static final long serialVersionUID = 1L;

    @Override
    protected boolean isSecure()
    {
        return true;
    }

    @Override
    protected String getDefaultContentType()
    {
        return "text/html";
    }

    @Override
    protected String getDefaultPage()
    {
        return "Home";
    }

    @Override
    protected String getControllerPackage()
    {
        String controllerPackage = getInitParameter("controller-package");
        return controllerPackage == null ? super.getControllerPackage() : controllerPackage;
    }
}
