// Stands in for the FishEye/Crucible host: reads a host data file, creates the plug-in's classes as
// atlassian-plugin.xml declares them and serves them with Jetty and Jersey on 127.0.0.1.
package host;

import com.atlassian.crucible.spi.PluginId;
import com.atlassian.crucible.spi.PluginIdAware;
import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.crucible.spi.services.UserService;
import com.atlassian.fisheye.plugin.web.helpers.VelocityHelper;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.atlassian.fisheye.spi.services.RepositoryService;
import com.atlassian.fisheye.spi.services.SearchService;
import com.atlassian.fisheye.spi.services.ServerInfoService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Servlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Main
{
    /** Arguments: the host data file (default stubs/sample-data.json) and the port (default 8060; 0 picks a free one). */
    public static void main(String[] args) throws Exception
    {
        start(new File(args.length > 0 ? args[0] : "stubs/sample-data.json"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8060).join();
    }

    public static Server start(File dataFile, int port) throws Exception
    {
        HostData data = new ObjectMapper().readValue(dataFile, HostData.class);
        List<Object> beans = new ArrayList<Object>(Arrays.asList(new VelocityHelper(), new ImpersonationService(data),
                new UserService(data), new ReviewService(data), new com.atlassian.crucible.spi.services.RepositoryService(data),
                new RepositoryService(data), new ServerInfoService(data), new SearchService(data),
                new RepositoryAdminService(data)));
        Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Main.class.getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        PluginId pluginId = new PluginId(plugin.getAttribute("key"));
        ServletContextHandler context = new ServletContextHandler();
        // Components are built in the order they are declared, and each constructor parameter gets
        // the first bean already built that fits its type. A component that needs one declared
        // after it therefore fails here, unlike FishEye's plug-in system, which wires components
        // through Spring.
        for (Element component : elements(plugin, "component"))
            create(Class.forName(component.getAttribute("class")), beans, pluginId);
        for (Element servlet : elements(plugin, "servlet"))
            context.addServlet(new ServletHolder((Servlet) create(Class.forName(servlet.getAttribute("class")), beans, pluginId)),
                    "/plugins/servlet" + text(servlet, "url-pattern"));
        for (Element rest : elements(plugin, "rest"))
        {
            ResourceConfig config = new ResourceConfig(JacksonFeature.class);
            for (Class<?> resource : new ResourceConfig().packages(text(rest, "package")).getClasses())
                config.register(create(resource, beans, pluginId));
            context.addServlet(new ServletHolder(new ServletContainer(config)),
                    "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(context);
        server.start();
        return server;
    }

    /** Builds a plug-in class through its constructor, handing it the host services and components it asks for. */
    private static Object create(Class<?> type, List<Object> beans, PluginId pluginId) throws Exception
    {
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] arguments = Arrays.stream(constructor.getParameterTypes())
                .map(parameter -> beans.stream().filter(parameter::isInstance).findFirst()
                        .orElseThrow(() -> new IllegalStateException(type + " needs a " + parameter)))
                .toArray();
        Object instance = constructor.newInstance(arguments);
        if (instance instanceof PluginIdAware)
            ((PluginIdAware) instance).setPluginId(pluginId);
        beans.add(instance);
        return instance;
    }

    private static List<Element> elements(Element parent, String tag)
    {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> elements = new ArrayList<Element>();
        for (int i = 0; i < nodes.getLength(); i++)
            elements.add((Element) nodes.item(i));
        return elements;
    }

    private static String text(Element parent, String tag)
    {
        return elements(parent, tag).get(0).getTextContent().trim();
    }
}
