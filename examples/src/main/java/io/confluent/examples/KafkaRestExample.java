package io.confluent.examples;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import io.confluent.kafkarest.controllers.ControllersModule;
import io.confluent.kafkarest.controllers.LinkManager;
import io.confluent.kafkarest.entities.v3.LinkData;
import io.confluent.kafkarest.resources.v3.ExtensionsBrokersResource;
import io.confluent.kafkarest.response.CrnFactory;
import io.confluent.kafkarest.response.UrlFactory;

import java.util.Map;
import java.util.Optional;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.clients.admin.InMemoryConfluentAdmin;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.api.ServiceLocatorFactory;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class KafkaRestExample {

  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    ConfluentAdmin admin = new InMemoryConfluentAdmin("cluster-1", 3);
    AbstractBinder host = new AbstractBinder() {
      @Override
      protected void configure() {
        bind(admin).to(ConfluentAdmin.class);
        bind(new UrlFactory("http://localhost:" + port)).to(UrlFactory.class);
        bind(new CrnFactory("kafka.example")).to(CrnFactory.class);
      }
    };

    ServiceLocator locator = ServiceLocatorFactory.getInstance().create(null);
    ServiceLocatorUtilities.bind(locator, new ControllersModule(), host);
    LinkManager links = locator.getService(LinkManager.class);
    ObjectMapper mapper = new ObjectMapper();
    links.createLink("cluster-1", Optional.of("remote-src"), Optional.empty(), "from-remote",
        Map.of(), false, false).get();
    links.createLink("cluster-1", Optional.empty(), Optional.of("remote-dst"), "to-remote",
        Map.of("link.mode", "SOURCE"), false, false).get();
    for (var link : links.listLinks("cluster-1").get()) {
      System.out.println(mapper.writeValueAsString(LinkData.fromLink(link).build()));
    }
    links.deleteLink("cluster-1", "to-remote", false, false).get();
    System.out.println("after delete: " + links.listLinks("cluster-1").get().size() + " link(s)");

    ResourceConfig config = new ResourceConfig(ExtensionsBrokersResource.class)
        .register(new JacksonJsonProvider())
        .register(new ControllersModule())
        .register(host);
    ServletHolder holder = new ServletHolder(new ServletContainer(config));
    holder.setAsyncSupported(true);
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(holder, "/*");
    Server server = new Server(port);
    server.setHandler(context);
    server.start();
    System.out.println("Serving DELETE http://localhost:" + port + "/v3/clusters/cluster-1/brokers/{id}");
    server.join();
  }
}
