/*
 * Start of the stand-in host. It reads the settings from the home directory (system property
 * openfireHome, default ./home), creates the missing tables from the schema files that the host and each
 * plugin ship, loads every plugin whose plugin.xml is on the class path, serves the plugins' servlets on
 * loopback under /plugins/<name>/, and then reads stanzas from standard input (see Console).
 */
package org.jivesoftware.openfire.starter;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.container.Plugin;
import org.jivesoftware.openfire.container.PluginManager;
import org.jivesoftware.openfire.roster.RosterIQHandler;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerStarter {

    private static final Logger Log = LoggerFactory.getLogger(ServerStarter.class);

    private static Server httpServer;
    private static final List<String> pluginNames = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Host started on " + XMPPServer.getInstance().getServerInfo().getXMPPDomain()
                + ", HTTP on 127.0.0.1:" + getHttpPort() + "; plugins: " + String.join(", ", pluginNames)
                + ". Type one stanza per line.");
        Console.run(System.in, System.out);
        stop();
        // plugins leave pool threads behind; the end of the input ends the host
        System.exit(0);
    }

    /** Starts the host once; later calls return at once. */
    public static synchronized void start() throws Exception {
        if (httpServer != null) {
            return;
        }
        List<Element> descriptors = new ArrayList<>();
        List<String> bases = new ArrayList<>();
        SAXReader reader = new SAXReader();
        // Plugins come from plugin.xml resources on the class path, each with its base URL,
        // whereas Openfire's plugin manager loads plugin archives from the plugins folder of the
        // home directory.
        for (URL url : Collections.list(ServerStarter.class.getClassLoader().getResources("plugin.xml"))) {
            descriptors.add(reader.read(url).getRootElement());
            bases.add(url.toString().substring(0, url.toString().length() - "plugin.xml".length()));
        }
        prepareDatabase();
        // Every start runs the whole MySQL install script; Openfire's schema manager instead
        // checks the version kept in ofVersion and runs upgrade scripts.
        runSchema(ServerStarter.class.getClassLoader().getResource("database/openfire_mysql.sql"));
        for (int i = 0; i < descriptors.size(); i++) {
            runSchema(resource(bases.get(i) + "database/" + descriptors.get(i).elementTextTrim("name") + "_mysql.sql"));
        }
        JiveGlobals.loadDatabaseProperties();

        XMPPServer.getInstance().getIQRouter().addHandler(new RosterIQHandler());
        PluginManager pluginManager = XMPPServer.getInstance().getPluginManager();
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        for (int i = 0; i < descriptors.size(); i++) {
            String name = descriptors.get(i).elementTextTrim("name");
            Plugin plugin = (Plugin) Class.forName(descriptors.get(i).elementTextTrim("class")).newInstance();
            pluginManager.register(name, plugin);
            pluginNames.add(name);
            // The directory passed here is only a path under home; unlike Openfire, which unpacks
            // each plugin there, nothing here creates or fills it.
            plugin.initializePlugin(pluginManager, new File(JiveGlobals.getHomeDirectory(), "plugins/" + name));
            URL webXml = resource(bases.get(i) + "web/WEB-INF/web.xml");
            if (webXml != null) {
                contexts.addHandler(servletContext(name, reader.read(webXml).getRootElement()));
            }
        }
        // Binds to loopback only, unlike Openfire's admin console, which listens on all interfaces
        // by default; the http.port system property wins over the stored property, then 9090.
        httpServer = new Server(new InetSocketAddress("127.0.0.1",
                Integer.parseInt(System.getProperty("http.port", JiveGlobals.getProperty("http.port", "9090")))));
        httpServer.setHandler(contexts);
        httpServer.start();
        Runtime.getRuntime().addShutdownHook(new Thread(ServerStarter::stop));
    }

    public static synchronized void stop() {
        if (httpServer == null) {
            return;
        }
        XMPPServer.getInstance().getPluginManager().destroyPlugins();
        try {
            httpServer.stop();
        } catch (Exception e) {
            Log.warn("HTTP server did not stop", e);
        }
    }

    public static int getHttpPort() {
        return ((ServerConnector) httpServer.getConnectors()[0]).getLocalPort();
    }

    @SuppressWarnings("unchecked")
    private static ServletContextHandler servletContext(String plugin, Element webApp) throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/plugins/" + plugin);
        for (Element servlet : (List<Element>) webApp.elements("servlet")) {
            String servletName = servlet.elementTextTrim("servlet-name");
            for (Element mapping : (List<Element>) webApp.elements("servlet-mapping")) {
                if (servletName.equals(mapping.elementTextTrim("servlet-name"))) {
                    context.addServlet(servlet.elementTextTrim("servlet-class"), mapping.elementTextTrim("url-pattern"));
                }
            }
        }
        return context;
    }

    private static URL resource(String url) {
        try {
            URL resource = new URL(url);
            resource.openStream().close();
            return resource;
        } catch (Exception e) {
            return null;
        }
    }

    /** Creates the database that database.url names when it is missing (dropped first when database.reset is true). */
    private static void prepareDatabase() throws Exception {
        String url = DbConnectionManager.getURL();
        int slash = url.lastIndexOf('/');
        int query = url.indexOf('?', slash);
        String database = url.substring(slash + 1, query < 0 ? url.length() : query);
        try (Connection con = DriverManager.getConnection(url.substring(0, slash + 1),
                JiveGlobals.getProperty("database.username", "root"), JiveGlobals.getProperty("database.password", ""));
             Statement stmt = con.createStatement()) {
            if (Boolean.getBoolean("database.reset")) {
                stmt.executeUpdate("DROP DATABASE IF EXISTS `" + database + "`");
            }
            stmt.executeUpdate("CREATE DATABASE IF NOT EXISTS `" + database + "` CHARACTER SET utf8mb4");
        }
    }

    /** Runs each statement of a schema file; the files create only the tables that are missing. */
    private static void runSchema(URL schema) throws Exception {
        if (schema == null) {
            return;
        }
        String text;
        try (InputStream in = schema.openStream(); Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            text = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
        try (Connection con = DbConnectionManager.getConnection(); Statement stmt = con.createStatement()) {
            for (String sql : text.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\r?\\n|$)")) {
                if (!sql.trim().isEmpty()) {
                    stmt.execute(sql);
                }
            }
        }
    }
}
