/*
 * Runs ExtensionsBrokersResource in Jersey inside a Jetty server on a free port for each test. HK2
 * binds an in-memory admin for cluster "c1" with three brokers, plus a fixed UrlFactory base and
 * CrnFactory authority, so links and resource names in the response can be predicted exactly.
 * Requests go through the JDK HttpClient. Assertions check the 202 body and the brokers the admin
 * recorded as removed, each with its shutdown flag. A second test covers the 404 for an unknown
 * cluster.
 */
package io.confluent.kafkarest.resources.v3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import io.confluent.kafkarest.controllers.ControllersModule;
import io.confluent.kafkarest.response.CrnFactory;
import io.confluent.kafkarest.response.UrlFactory;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.clients.admin.InMemoryConfluentAdmin;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExtensionsBrokersResourceTest {

  private final InMemoryConfluentAdmin admin = new InMemoryConfluentAdmin("c1", 3);
  /**
   * Port 0 makes Jetty bind any free port. Requests find it later through server.getURI().
   */
  private final Server server = new Server(0);

  @BeforeEach
  void start() throws Exception {
    ResourceConfig config = new ResourceConfig(ExtensionsBrokersResource.class)
        .register(new JacksonJsonProvider())
        .register(new ControllersModule())
        .register(new AbstractBinder() {
          @Override
          protected void configure() {
            bind(admin).to(ConfluentAdmin.class);
            bind(new UrlFactory("http://rest")).to(UrlFactory.class);
            bind(new CrnFactory("kafka.test")).to(CrnFactory.class);
          }
        });
    ServletContextHandler context = new ServletContextHandler();
    ServletHolder holder = new ServletHolder(new ServletContainer(config));
    // Lets the servlet finish requests asynchronously instead of only on the calling thread.
    holder.setAsyncSupported(true);
    context.addServlet(holder, "/*");
    server.setHandler(context);
    server.start();
  }

  @AfterEach
  void stop() throws Exception {
    server.stop();
  }

  /**
   * Resolves the path against the running server's URI and sends a DELETE, returning the body as a
   * string.
   */
  private HttpResponse<String> delete(String path) throws Exception {
    return HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(server.getURI().resolve(path)).DELETE().build(),
        HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void removesBrokerWithShutdownFlag() throws Exception {
    // No should_shutdown parameter is given, and the recorded map later shows broker 1 with true,
    // so the default is to shut down.
    HttpResponse<String> response = delete("/v3/clusters/c1/brokers/1");
    assertEquals(202, response.statusCode());
    JsonNode body = new ObjectMapper().readTree(response.body());
    assertEquals("KafkaBrokerRemoval", body.get("kind").asText());
    assertEquals("http://rest/v3/clusters/c1/brokers/1", body.at("/metadata/self").asText());
    // The resource name joins the CrnFactory authority with the cluster and broker segments.
    assertEquals("crn://kafka.test/kafka=c1/broker=1", body.at("/metadata/resource_name").asText());
    assertEquals("http://rest/v3/clusters/c1/brokers/1/tasks/remove-broker",
        body.at("/broker_task/related").asText());
    assertEquals("http://rest/v3/clusters/c1/brokers/1", body.at("/broker/related").asText());

    // An explicit should_shutdown=false is passed through, so broker 2 is recorded with false.
    assertEquals(202, delete("/v3/clusters/c1/brokers/2?should_shutdown=false").statusCode());
    assertEquals(Map.of(1, true, 2, false), admin.removedBrokers());
  }

  @Test
  void unknownClusterIsNotFound() throws Exception {
    HttpResponse<String> response = delete("/v3/clusters/other/brokers/1");
    assertEquals(404, response.statusCode());
    JsonNode body = new ObjectMapper().readTree(response.body());
    // The error body repeats the HTTP status as error_code. The empty removal map shows no broker
    // removal was attempted.
    assertEquals(404, body.get("error_code").asInt());
    assertEquals("Cluster other cannot be found.", body.get("message").asText());
    assertEquals(Map.of(), admin.removedBrokers());
  }
}
