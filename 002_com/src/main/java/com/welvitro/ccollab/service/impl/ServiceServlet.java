/*
 * CXF servlet without Spring that, once its bus loads, makes that bus the process default and
 * publishes the version 7001 SOAP service on it.
 */
package com.welvitro.ccollab.service.impl;

import com.welvitro.ccollab.service.impl.v7001.CollabSoap7001;

import javax.servlet.ServletConfig;

import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;

public class ServiceServlet extends CXFNonSpringServlet {

    private static final long serialVersionUID = 1L;

    @Override
    public void loadBus(ServletConfig servletConfig) {
        super.loadBus(servletConfig);

        // Make this servlet's bus the default one, so endpoints created in
        // "publish" below use it.
        BusFactory.setDefaultBus(this.getBus());

        publish("/CodeCollaborator_7001", CollabSoap7001.create(), CollabSoap7001.class);
    }

    /**
     * Builds a JAX-WS server for the given address, implementation object and service interface;
     * create() starts the endpoint on the default bus set in loadBus.
     */
    private void publish(String endpointLocation, Object serviceObject, Class<?> serviceClass) {
        JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
        factory.setAddress(endpointLocation);
        factory.setServiceBean(serviceObject);
        factory.setServiceClass(serviceClass);
        factory.create();
    }
}
