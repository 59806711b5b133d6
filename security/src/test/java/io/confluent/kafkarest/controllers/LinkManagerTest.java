/*
 * Tests LinkManager as the HK2 locator builds it from ControllersModule, with the only
 * ConfluentAdmin bound to an in-memory admin that knows the single cluster "local". The create
 * helper stores a real link and reads it back, and status turns a failed future into the HTTP
 * status of its WebApplicationException. The tests cover three things: creating, listing and
 * deleting links under the validate-only flag, how link.mode picks the remote cluster and the
 * LinkData side, and which failures become REST errors and which keep their Kafka exception.
 */
package io.confluent.kafkarest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;

import io.confluent.kafkarest.entities.Link;
import io.confluent.kafkarest.entities.v3.LinkData;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.ws.rs.WebApplicationException;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.clients.admin.InMemoryConfluentAdmin;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.api.ServiceLocatorFactory;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.junit.jupiter.api.Test;

class LinkManagerTest {

  private final InMemoryConfluentAdmin admin = new InMemoryConfluentAdmin("local", 1);
  /**
   * This field must stay below admin: field initializers run in textual order, and locator() binds
   * admin, so moving this line up would bind null.
   */
  private final LinkManager links = locator().getService(LinkManager.class);

  private ServiceLocator locator() {
    ServiceLocator locator = ServiceLocatorFactory.getInstance().create(null);
    ServiceLocatorUtilities.bind(locator, new ControllersModule(), new AbstractBinder() {
      @Override
      protected void configure() {
        bind(admin).to(ConfluentAdmin.class);
      }
    });
    return locator;
  }

  /**
   * The final false turns validate-only off, so the link is really stored. The "dry" call in the
   * first test passes true there and leaves nothing behind. The source cluster is "src" and the
   * destination is "dst".
   */
  private Link create(String name, Map<String, String> configs) throws Exception {
    links.createLink("local", Optional.of("src"), Optional.of("dst"), name, configs, false, false)
        .get();
    return links.getLink("local", name).get().orElseThrow();
  }

  /**
   * Fails the test unless the future completes exceptionally with a WebApplicationException as its
   * cause, then returns that exception's response status.
   */
  private static int status(CompletableFuture<?> future) {
    ExecutionException e = assertThrows(ExecutionException.class, future::get);
    return assertInstanceOf(WebApplicationException.class, e.getCause()).getResponse().getStatus();
  }

  @Test
  void createsListsAndDeletesLinksHonouringValidateOnly() throws Exception {
    Link link = create("to-src", Map.of());
    assertEquals("src", link.getRemoteClusterId());

    // A validate-only create and a validate-only delete must both leave state untouched, so the
    // list still holds exactly the first link.
    links.createLink("local", Optional.of("src"), Optional.empty(), "dry", Map.of(), false, true)
        .get();
    links.deleteLink("local", "to-src", false, true).get();
    assertEquals(List.of(link), links.listLinks("local").get());

    // With no link.mode config the remote cluster is the source, so LinkData fills the source id
    // ("src") and leaves the destination id null.
    LinkData data = LinkData.fromLink(link).build();
    assertEquals("src", data.getSourceClusterId());
    assertNull(data.getDestinationClusterId());
    ObjectMapper mapper = new ObjectMapper().registerModule(new GuavaModule());
    // A JSON round trip must give back an equal LinkData whose kind stays "KafkaLinkData".
    LinkData back = mapper.readValue(mapper.writeValueAsString(data), LinkData.class);
    assertEquals(data, back);
    assertEquals("KafkaLinkData", back.getKind());

    links.deleteLink("local", "to-src", false, false).get();
    assertEquals(Optional.empty(), links.getLink("local", "to-src").get());
  }

  @Test
  void linkModePicksRemoteClusterAndLinkDataSide() throws Exception {
    // In SOURCE mode the remote cluster is the destination "dst", and LinkData sets only the
    // destination id.
    LinkData source = LinkData.fromLink(create("s", Map.of("link.mode", "SOURCE"))).build();
    assertNull(source.getSourceClusterId());
    assertEquals("dst", source.getDestinationClusterId());

    // BIDIRECTIONAL also takes "dst" as the remote cluster, yet LinkData leaves both ids null.
    Link both = create("b", Map.of("link.mode", "BIDIRECTIONAL"));
    assertEquals("dst", both.getRemoteClusterId());
    LinkData data = LinkData.fromLink(both).build();
    assertNull(data.getSourceClusterId());
    assertNull(data.getDestinationClusterId());
  }

  @Test
  void errorsBecomeRestErrors() throws Exception {
    // Cluster "other" is unknown, so create and list both give 404. The empty list for "local"
    // shows that the failed create added nothing there.
    assertEquals(404, status(links.createLink(
        "other", Optional.of("src"), Optional.empty(), "x", Map.of(), false, false)));
    assertTrue(links.listLinks("local").get().isEmpty());
    assertEquals(404, status(links.listLinks("other")));

    create("l", Map.of());
    // Reusing the name "l" gives 409 Conflict, and deleting a name that does not exist gives 404.
    assertEquals(409, status(links.createLink(
        "local", Optional.of("src"), Optional.empty(), "l", Map.of(), false, false)));
    assertEquals(404, status(links.deleteLink("local", "missing", false, false)));

    // Once the link has a mirror topic, a non-forced delete fails with Kafka's
    // InvalidRequestException as the raw cause rather than a REST error. Passing true as the force
    // flag deletes the link anyway.
    admin.mirrorTopic("l", "orders");
    ExecutionException e = assertThrows(ExecutionException.class,
        () -> links.deleteLink("local", "l", false, false).get());
    assertInstanceOf(InvalidRequestException.class, e.getCause());
    links.deleteLink("local", "l", true, false).get();
    assertTrue(links.listLinks("local").get().isEmpty());
  }
}
