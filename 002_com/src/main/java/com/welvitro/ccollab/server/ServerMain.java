package com.welvitro.ccollab.server;

import com.welvitro.ccollab.CollaboratorBasicDataSourceFactory;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;

/**
 * Starts the web application (002_com/src/main/webapp) in embedded Tomcat, with the database
 * jdbc/collabserver as an in-process HSQLDB file database under the data folder, or, when the system
 * property collab.db.url names a JDBC URL, as a CollaboratorBasicDataSourceFactory pool on it (user
 * collab.db.user, password collab.db.password, which may be encoded).
 * Usage: ServerMain [data-folder]; the port is the system property collab.port (default 8080), the
 * web application folder collab.webapp (default 002_com/src/main/webapp).
 */
public class ServerMain
{
	public static void main(String[] args) throws Exception
	{
		File dataDir = new File(args.length > 0 ? args[0] : "collab-data");
		start(Integer.getInteger("collab.port", 8080), dataDir, new File(System.getProperty("collab.webapp", "002_com/src/main/webapp"))).getServer().await();
	}

	public static Tomcat start(int port, File dataDir, File webappDir) throws LifecycleException
	{
		setDefault("smartbear.database.autoinitialize", "true");
		setDefault("com.welvitro.ccollab.license.noperiodicupdate", "true");

		dataDir = dataDir.getAbsoluteFile();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(dataDir, "tomcat").getPath());
		tomcat.setPort(port);
		tomcat.getConnector();
		tomcat.enableNaming();
		// Tomcat's defaults less its JSP servlet: this build has no JSP engine and ships no JSP
		tomcat.setAddDefaultWebXmlToWebapp(false);

		Context ctx = tomcat.addWebapp("", webappDir.getAbsolutePath());
		Tomcat.addDefaultMimeTypeMappings(ctx);
		Tomcat.addServlet(ctx, "default", "org.apache.catalina.servlets.DefaultServlet").setLoadOnStartup(1);
		ctx.addServletMappingDecoded("/", "default");
		ctx.addParameter("content-cache", new File(dataDir, "content-cache").getPath());
		ContextResource db = new ContextResource();
		db.setName("jdbc/collabserver");
		String url = System.getProperty("collab.db.url", "");
		if (url.isEmpty()) {
			db.setType("org.hsqldb.jdbc.jdbcDataSource");
			db.setProperty("factory", "org.hsqldb.jdbc.jdbcDataSourceFactory");
			db.setProperty("database", "jdbc:hsqldb:file:" + new File(dataDir, "db/collabserver").getPath());
			db.setProperty("user", "sa");
			db.setProperty("password", "");
		} else {
			db.setType("javax.sql.DataSource");
			db.setProperty("factory", CollaboratorBasicDataSourceFactory.class.getName());
			db.setProperty("url", url);
			db.setProperty("username", System.getProperty("collab.db.user", ""));
			db.setProperty("password", System.getProperty("collab.db.password", ""));
		}
		ctx.getNamingResources().addResource(db);

		tomcat.start();
		return tomcat;
	}

	private static void setDefault(String key, String value)
	{
		if (System.getProperty(key) == null)
			System.setProperty(key, value);
	}
}
