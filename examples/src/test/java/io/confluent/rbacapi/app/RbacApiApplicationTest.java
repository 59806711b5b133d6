package io.confluent.rbacapi.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.examples.RbacApiLauncher;
import io.confluent.rbacapi.validation.common.ValidOperation;
import io.confluent.rbacapi.validation.common.ValidOptionalResourceType;
import io.confluent.rbacapi.validation.common.ValidResourceType;
import io.confluent.rbacapi.validation.common.ValidRole;
import io.confluent.rbacapi.validation.v1.V1ValidRoleResourceType;
import io.confluent.rbacapi.validation.v2.V2ValidRoleFilter;
import io.confluent.rbacapi.validation.v2.V2ValidScopeResourceType;

import io.confluent.stubs.broker.StandInAuthStore;
import io.confluent.stubs.broker.StandInAuthorizer;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.validation.ConstraintValidator;

import org.apache.kafka.clients.admin.InMemoryConfluentAdmin;
import org.apache.kafka.common.config.ConfigException;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
    base = URI.create(settings.get("listeners")
        .replace(":0", ":" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()));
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

  private static String basic(String user, String password) {
    return "Basic " + Base64.getEncoder().encodeToString(
        (user + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  private static Map<String, String> keys(Path dir, String name) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    Path key = dir.resolve(name + "-key.pem");
    Path publicKey = dir.resolve(name + "-public.pem");
    Files.writeString(key, "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder()
        .encodeToString(pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
    Files.writeString(publicKey, "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder()
        .encodeToString(pair.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
    return Map.of("token.key.path", key.toString(), "public.key.path", publicKey.toString());
  }

  private static String token(Map<String, String> keys, String user, long lifetimeMs) {
    JwtProvider provider = new JwtProvider();
    Map<String, Object> configs = new HashMap<>(keys);
    configs.put("token.max.lifetime.ms", lifetimeMs);
    provider.configure(configs);
    return provider.createToken(user);
  }

  @Test
  void basicAuthWithFileStore() throws Exception {
    start(settings("authentication.method", "BASIC", "user.store", "FILE",
        "user.store.file.path", "users.properties", "access.control.allow.origin", "*",
        "authentication.skip.paths", "/1.0/metadataClusterId"));
    assertEquals(401, get("1.0/roles").statusCode());
    assertEquals(401, get("v2alpha1/roles", "Authorization", basic("alice", "wrong")).statusCode());
    assertEquals(200, get("1.0/roles", "Authorization", basic("bob", "bob-secret")).statusCode());
    assertTrue(get("1.0/features").body().contains("\"basic.auth.1.enabled\":true"));
    assertEquals(200, get("1.0/metadataClusterId").statusCode());
    assertEquals(200, HttpClient.newHttpClient().send(HttpRequest.newBuilder(base.resolve(
        "/security/1.0/roles")).method("OPTIONS", HttpRequest.BodyPublishers.noBody()).build(),
        HttpResponse.BodyHandlers.ofString()).statusCode());
    stop();

    start(settings("authentication.method", "BASIC", "user.store", "FILE",
        "user.store.file.path", "users.properties", "authentication.roles", "admin"));
    assertEquals(403, get("1.0/roles", "Authorization", basic("bob", "bob-secret")).statusCode());
    assertEquals(200, get("1.0/roles", "Authorization", basic("alice", "alice-secret")).statusCode());
  }

  @Test
  void ldapStoreChecksThroughTheCallbackHandler() throws Exception {
    start(settings("authentication.method", "BASIC", "user.store", "LDAP",
        "plain.users", "carol:carol-secret"));
    assertEquals(200, get("1.0/roles", "Authorization", basic("carol", "carol-secret")).statusCode());
    assertEquals(401, get("1.0/roles", "Authorization", basic("carol", "nope")).statusCode());

    Map<String, String> settings = settings("authentication.method", "BASIC", "user.store", "LDAP");
    RbacApiApplication noHandler = new RbacApiApplication(new RbacApiAppConfig(settings),
        new StandInAuthorizer(settings), new StandInAuthStore(settings), new JwtProvider(), null, "mds-1",
        new InMemoryConfluentAdmin("mds-1", 1));
    assertEquals("LDAP authentication requested, but no authenticationCallback provided",
        assertThrows(IllegalStateException.class, noHandler::createServer).getMessage());
    assertEquals("Invalid user store config of X", assertThrows(IllegalStateException.class,
        () -> RbacApiLauncher.build(settings("authentication.method", "BASIC", "user.store", "X"))
            .createServer()).getMessage());
    assertEquals("Invalid authentication config of X", assertThrows(IllegalStateException.class,
        () -> RbacApiLauncher.build(settings("authentication.method", "X", "user.store", "NONE"))
            .createServer()).getMessage());
  }

  @Test
  void bearerTokensWithUserStore(@TempDir Path dir) throws Exception {
    Map<String, String> keys = keys(dir, "mds");
    Map<String, String> settings = settings("authentication.method", "BEARER", "user.store", "FILE",
        "user.store.file.path", "users.properties", "api.flavor", "CP_TRANSITIONAL");
    settings.putAll(keys);
    start(settings);
    HttpResponse<String> issued = get("v2alpha1/authenticate", "Authorization", basic("bob", "bob-secret"));
    String token = issued.body().replaceAll(".*\"auth_token\":\"([^\"]+)\".*", "$1");
    assertEquals(200, get("1.0/roles", "Authorization", "Bearer " + token).statusCode());
    assertEquals(200, get("1.0/roles", "Authorization", basic("bob", "bob-secret")).statusCode());
    assertEquals(401, get("1.0/roles", "Authorization", "Bearer " + token(keys(dir, "other"), "bob", 60000)).statusCode());
    assertEquals(401, get("1.0/roles", "Authorization", "Bearer " + token(keys, "bob", 0)).statusCode());
    assertEquals(401, get("1.0/authenticate").statusCode());
    assertEquals("{\"features\":{\"audit.logs.1.enabled\":true,\"basic.auth.1.enabled\":true,"
        + "\"rbac.1.enabled\":true,\"token.auth.1.enabled\":true,"
        + "\"token.generation.1.enabled\":true}}", get("1.0/features").body());
  }

  @Test
  void bearerTokensWithoutUserStore(@TempDir Path dir) throws Exception {
    Map<String, String> keys = keys(dir, "other-node");
    start(settings("authentication.method", "BEARER", "user.store", "NONE",
        "public.key.path", keys.get("public.key.path")));
    String bearer = "Bearer " + token(keys, "dave", 60000);
    assertEquals(200, get("1.0/roles", "Authorization", bearer).statusCode());
    assertEquals(404, get("1.0/authenticate", "Authorization", bearer).statusCode());
    assertEquals(401, get("1.0/roles", "Authorization", basic("bob", "bob-secret")).statusCode());
  }

  @Test
  void setupLoadsTheValidatorsFromTheRolePolicy() throws Exception {
    start(settings());
    Map<ConstraintValidator<?, String>, List<String>> validators = Map.of(
        new ValidRole.RoleValidator(), List.of("DeveloperRead", "Topic"),
        new V2ValidRoleFilter.RoleFilterValidator(), List.of("SystemAdmin", "Read"),
        new ValidOperation.OperationValidator(), List.of("AlterConfigs", "Topic"),
        new ValidResourceType.ResourceTypeValidator(), List.of("Group", "Read"),
        new ValidOptionalResourceType.OptionalResourceTypeValidator(), List.of("Topic", "Fish"),
        new V1ValidRoleResourceType.RoleResourceTypeValidator(), List.of("Topic", "Cluster"),
        new V2ValidScopeResourceType.ScopeResourceTypeValidator(), List.of("kafka-cluster", "Topic"));
    validators.forEach((validator, names) -> {
      assertTrue(validator.isValid(names.get(0), null), names.get(0));
      assertFalse(validator.isValid(names.get(1), null), names.get(1));
    });
    assertFalse(new ValidResourceType.ResourceTypeValidator().isValid(null, null));
    assertTrue(new ValidOptionalResourceType.OptionalResourceTypeValidator().isValid(null, null));
    HttpResponse<String> unknown = get("1.0/nowhere");
    assertEquals("{\"message\":\"HTTP 404 Not Found\",\"status_code\":404}", unknown.body());
  }

  @Test
  void followerSendsWritesToTheLeader() throws Exception {
    forwardWrites(HttpClient.newHttpClient());
  }

  @Test
  void followerReachesAnHttpsLeaderWithTheServersTls() throws Exception {
    String keyStore = Path.of("src/test/resources/mds.p12").toAbsolutePath().toString();
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Path.of(keyStore))) {
      trusted.load(in, "changeit".toCharArray());
    }
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(trusted);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(null, trust.getTrustManagers(), null);
    forwardWrites(HttpClient.newBuilder().sslContext(tls).build(), "listeners", "https://127.0.0.1:0",
        "ssl.keystore.location", keyStore, "ssl.keystore.password", "changeit",
        "ssl.key.password", "changeit", "ssl.truststore.location", keyStore,
        "ssl.truststore.password", "changeit");
  }

  /** A PUT to a CP follower lands on a CC leader, which has no 1.0 API; a GET stays local. */
  private void forwardWrites(HttpClient client, String... tls) throws Exception {
    Map<String, String> settings = settings(tls);
    settings.put("api.flavor", "CC");
    RbacApiApplication leader = start(settings);
    settings.putAll(Map.of("api.flavor", "CP", "broker.stub.leader", "false",
        "broker.stub.leader.url", base.toString()));
    start(settings);
    try {
      for (String path : List.of("/security/1.0/roles", "/security/1.0/roles/Developer%20Read")) {
        assertEquals(404, client.send(HttpRequest.newBuilder(base.resolve(path))
            .PUT(HttpRequest.BodyPublishers.ofString("{}")).header("Content-Type", "application/json")
            .build(), HttpResponse.BodyHandlers.ofString()).statusCode(), path);
      }
      assertEquals(200, client.send(HttpRequest.newBuilder(base.resolve("/security/1.0/roles")).build(),
          HttpResponse.BodyHandlers.ofString()).statusCode());
    } finally {
      leader.stop();
    }
  }

  private static final String CLUSTERS =
      "[{\"clusterName\":\"orders\",\"scope\":{\"clusters\":{\"kafka-cluster\":\"kafka-1\"}}}]";

  private HttpResponse<String> putAuditConfig(String body, String user) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(base.resolve("/security/1.0/audit/config"))
        .PUT(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json")
        .header("Authorization", basic(user, user + "-secret")).build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void auditLogConfigOnlyForCallersAllowedOnEveryCluster() throws Exception {
    start(settings("authentication.method", "BASIC", "user.store", "FILE",
        "user.store.file.path", "users.properties", "cluster.registry.clusters", CLUSTERS,
        "broker.stub.allowed.mds-1", "User:alice,User:bob", "broker.stub.allowed.kafka-1", "User:alice"));
    assertEquals(403, get("1.0/audit/config", "Authorization", basic("bob", "bob-secret")).statusCode());
    assertEquals(403, putAuditConfig("{}", "bob").statusCode());
    assertEquals(400, putAuditConfig("{\"destination_topics\":", "alice").statusCode());
    assertEquals(400, putAuditConfig("{\"destination_topics\":{\"a\":null}}", "alice").statusCode());
    String config = "{\"destination_topics\":{\"audit-denied\":6000,\"audit-events\":5000}}";
    assertEquals(config, putAuditConfig(config, "alice").body());
    assertEquals(config, get("1.0/audit/config", "Authorization", basic("alice", "alice-secret")).body());
  }

  @Test
  void reconfigurationReachesRegistryAuditConfigAndTopics() throws Exception {
    start(settings("broker.stub.allowed.mds-1", "User:ANONYMOUS", "broker.stub.allowed.kafka-1", "User:ANONYMOUS"));
    assertEquals(Set.of("cluster.registry.clusters", "audit.log.config", "audit.log.topic.replicas"),
        app.reconfigurableConfigs());
    assertThrows(ConfigException.class, () -> app.validateReconfiguration(
        Map.of("cluster.registry.clusters", CLUSTERS, "audit.log.config", "{")));
    assertEquals("[]", get("1.0/registry/clusters").body());
    app.reconfigure(Map.of("cluster.registry.clusters", CLUSTERS, "audit.log.topic.replicas", "2",
        "audit.log.config", "{\"destination_topics\":{\"audit-events\":1000}}"));
    assertTrue(get("1.0/registry/clusters").body().contains("\"clusterName\":\"orders\""));
    assertEquals("{\"destination_topics\":{\"audit-events\":null}}", get("1.0/audit/config").body());
    // Two replicas can't be placed on the in-memory cluster's one broker.
    assertEquals(500, putAuditConfig("{\"destination_topics\":{\"audit-events\":1000}}", "carol")
        .statusCode());
  }
}
