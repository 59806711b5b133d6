package io.confluent.rbacapi.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.examples.RbacApiLauncher;

import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The app as the launcher joins it, over HTTP. */
class RbacApiApplicationTest {

  private RbacApiApplication app;
  private URI base;

  static Map<String, String> settings(String... keysAndValues) {
    Map<String, String> settings = new HashMap<>(Map.of(
        "listeners", "http://127.0.0.1:0", "metadata.cluster.id", "mds-1"));
    for (int i = 0; i < keysAndValues.length; i += 2) {
      settings.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return settings;
  }

  RbacApiApplication start(Map<String, String> settings) throws Exception {
    app = RbacApiLauncher.build(settings);
    Server server = app.createServer();
    app.start();
    base = URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
    return app;
  }

  HttpResponse<String> get(String path, String... headers) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(base.resolve("/security/" + path));
    if (headers.length > 0) {
      request.headers(headers);
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  @AfterEach
  void stop() throws Exception {
    if (app != null) {
      app.stop();
    }
  }

  @Test
  void flavorPicksTheServedVersions() throws Exception {
    Map<String, List<Integer>> expected = Map.of(
        "CP", List.of(200, 404, 404), "CC", List.of(404, 200, 404), "CC_V2", List.of(404, 404, 200),
        "CC_V2_TRANSITIONAL", List.of(404, 200, 200), "CP_TRANSITIONAL", List.of(200, 200, 404),
        "CC_V2_DP", List.of(404, 404, 404));
    for (Map.Entry<String, List<Integer>> flavor : expected.entrySet()) {
      start(settings("api.flavor", flavor.getKey()));
      assertEquals(flavor.getValue(), List.of(get("1.0/roles").statusCode(),
          get("v2alpha1/roles").statusCode(), get("v2/roles").statusCode()), flavor.getKey());
      stop();
    }
    app = null;
  }

  @Test
  void unknownFlavorOrMissingClusterIdFails() {
    RbacApiApplication unknown = RbacApiLauncher.build(settings("api.flavor", "XX"));
    assertThrows(NullPointerException.class, unknown::createServer);
    Map<String, String> noId = settings();
    noId.put("metadata.cluster.id", "");
    assertEquals("Metadata cluster id must be non-empty",
        assertThrows(IllegalArgumentException.class, () -> RbacApiLauncher.build(noId)).getMessage());
  }

  @Test
  void servesFeaturesRolesAndClusterId() throws Exception {
    start(settings("api.flavor", "CP_TRANSITIONAL"));
    assertEquals("{\"features\":{\"audit.logs.1.enabled\":true,\"basic.auth.1.enabled\":false,"
        + "\"rbac.1.enabled\":true,\"token.auth.1.enabled\":false,"
        + "\"token.generation.1.enabled\":false}}", get("1.0/features").body());
    assertTrue(get("1.0/roles").body().contains("\"name\":\"DeveloperRead\",\"bindWithResource\":true"));
    assertTrue(get("v2alpha1/roles/SystemAdmin").body().startsWith("{\"name\":\"SystemAdmin\""));
    HttpResponse<String> missing = get("1.0/roles/Nobody");
    assertEquals(404, missing.statusCode());
    assertEquals("{\"message\":\"Role Nobody not found\",\"status_code\":404}", missing.body());
    assertEquals("mds-1", get("1.0/metadataClusterId").body());
    assertEquals("mds-1", get("v2alpha1/metadataClusterId").body());
    assertEquals(404, get("openapi.yaml").statusCode());
    assertEquals(30_000_000_000L, app.getConfiguredTimeoutNanos(new RbacApiAppConfig(Map.of())));
  }

  @Test
  void servesOpenApiWhenEnabled() throws Exception {
    start(settings("openapi.enable", "true"));
    assertTrue(get("openapi.yaml").body().contains("/1.0/roles/{roleName}:"));
  }

  @Test
  void leaderFactsComeFromTheAuthStore() throws Exception {
    RbacApiApplication follower = RbacApiLauncher.build(settings(
        "broker.stub.leader", "false", "broker.stub.leader.url", "http://leader:8090"));
    assertFalse(follower.isLeader());
    assertEquals(new URL("http://leader:8090"), follower.getLeader("http"));
    assertEquals(2, follower.getNodes("http").size());
    assertTrue(RbacApiLauncher.build(settings()).isLeader());
  }
}
