/*
 * Tests RbacOrmDbService against a real PostgreSQL server whose address and login come from
 * environment variables. Each test creates a database with a unique name, loads the schema.sql
 * resource into it, runs a service on it, and afterwards closes the service and force-drops the
 * database. The tests cover the health check, idempotent adds and all-or-nothing batches, soft
 * deletes that keep who made the change and the JSON given with it, copying an organization's
 * bindings, queries by pattern, scope and filter, and publishing changed bindings with the change
 * and message ids the service tracks.
 */
package io.confluent.rbacdb.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.cloud.rbac.CloudRoleBinding;
import io.confluent.cloud.rbac.CloudScope;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.security.rbac.RoleBindingFilter;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each test runs on a fresh database with the shipped schema. */
class RbacOrmDbServiceTest {

  /**
   * The last path segment of this URL names the database used for administrative statements.
   * Per-test URLs swap only that segment.
   */
  private static final String URL = setting("RBAC_DB_URL", "jdbc:postgresql://127.0.0.1:5432/test");
  private static final String USER = setting("RBAC_DB_USER", "postgres");
  private static final String PASSWORD = setting("RBAC_DB_PASSWORD", "");
  private static final KafkaPrincipal ADMIN = new KafkaPrincipal("User", "admin");
  private static final KafkaPrincipal ALICE = new KafkaPrincipal("User", "alice");
  private static final Scope ORG = CloudScope.getScope("o1");
  private static final Scope CLUSTER = CloudScope.getScope("o1", "env1", "cc1", "kafka", "lkc1");
  private static final ResourceType TOPIC = new ResourceType("Topic");

  /**
   * Dashes are removed so the name, such as "rbac_3f2a…", stays a valid unquoted SQL identifier.
   * The random part keeps parallel runs from sharing a database.
   */
  private final String database = "rbac_" + UUID.randomUUID().toString().replace("-", "");
  private final String dbUrl = URL.substring(0, URL.lastIndexOf('/') + 1) + database;
  private RbacOrmDbService service;

  private static String setting(String name, String defaultValue) {
    return System.getenv().getOrDefault(name, defaultValue);
  }

  /**
   * Opens a fresh connection for each call and closes it with its statement. The schema script and
   * the role setup both pass several semicolon-separated statements in one execute.
   */
  private static void sql(String url, String sql) throws Exception {
    try (Connection connection = DriverManager.getConnection(url, USER, PASSWORD);
         Statement statement = connection.createStatement()) {
      statement.execute(sql);
    }
  }

  @BeforeEach
  void createDatabase() throws Exception {
    // The database is created through the base URL, since it cannot be reached before it exists.
    // Only then is the schema applied through dbUrl.
    sql(URL, "CREATE DATABASE " + database);
    sql(dbUrl, new String(RbacOrmDbService.class.getResourceAsStream(
        "/io/confluent/rbacdb/schema.sql").readAllBytes(), StandardCharsets.UTF_8));
    service = new RbacOrmDbService(dbUrl, USER, PASSWORD, false, 2);
  }

  @AfterEach
  void dropDatabase() throws Exception {
    service.close();
    // The service is closed first. WITH (FORCE) still ends any connections left open, so the drop
    // does not fail on active sessions.
    sql(URL, "DROP DATABASE " + database + " WITH (FORCE)");
  }

  private static ResourcePattern topic(String name, PatternType type) {
    return new ResourcePattern(TOPIC, name, type);
  }

  private static Set<String> ids(Collection<CloudRoleBinding> bindings) {
    return bindings.stream().map(b -> b.id).collect(Collectors.toSet());
  }

  @Test
  void healthCheckNeedsAdminRowsAndWritePrivileges() throws Exception {
    // A database freshly loaded with the schema already passes the health check. Once every
    // role_binding row is deleted below, the check fails with the missing-admins message.
    service.healthcheck();

    // The role name carries the database name so concurrent runs do not collide. The finally block
    // removes it even if the assertion fails, because roles belong to the whole server and would
    // outlive the dropped database.
    String reader = "reader_" + database;
    sql(dbUrl, "CREATE ROLE " + reader + " LOGIN; GRANT SELECT ON role_binding TO " + reader);
    try {
      // A user with only SELECT cannot build a service, because construction already fails on the
      // write-privileges check.
      IllegalStateException e = assertThrows(IllegalStateException.class,
          () -> new RbacOrmDbService(dbUrl, reader, "", false, 1));
      assertEquals("DB user doesn't have write privileges", e.getMessage());
    } finally {
      sql(dbUrl, "DROP OWNED BY " + reader + "; DROP ROLE " + reader);
    }

    sql(dbUrl, "DELETE FROM role_binding");
    assertEquals("Admins missing from DB. Has the DB schema been applied?",
        assertThrows(IllegalStateException.class, service::healthcheck).getMessage());
    // With true as the fourth argument, construction succeeds even though the admin rows are gone.
    new RbacOrmDbService(dbUrl, USER, PASSWORD, true, 1).close();
  }

  @Test
  void addingIsIdempotentAndBatchesAreOneTransaction() {
    // The new id carries the "rb-" prefix. Adding the same principal, role and scope again returns
    // that same id, whether through addRoleBinding or with a null pattern and null JSON.
    CloudRoleBinding binding =
        service.addRoleBindingForResourcePattern(ADMIN, ALICE, "CloudClusterAdmin", CLUSTER, null, "{}");
    assertTrue(binding.id.startsWith("rb-"));
    assertEquals(CLUSTER, binding.scope);
    assertEquals(binding.id, service.addRoleBinding(ADMIN, ALICE, "CloudClusterAdmin", CLUSTER, "{}").id);
    assertEquals(binding.id,
        service.addRoleBindingForResourcePattern(ADMIN, ALICE, "CloudClusterAdmin", CLUSTER, null, null).id);

    // A binding tied to a resource pattern is a separate row, so two records now match the JSON
    // "{}".
    CloudRoleBinding read = service.addRoleBindingForResourcePattern(
        ADMIN, ALICE, "DeveloperRead", CLUSTER, topic("orders", PatternType.LITERAL), "{}");
    assertEquals(topic("orders", PatternType.LITERAL), read.resourcePattern);
    assertEquals(2, service.rbacRoleBindingRecordsIncludingDeleted("{}").size());

    // One over-long topic name makes the whole batch fail. Afterwards no DeveloperWrite binding
    // exists, not even for "a", so the batch is written in one transaction.
    String tooLong = "x".repeat(300);
    assertThrows(RuntimeException.class, () -> service.addResourceRoleBindings(ADMIN, ALICE,
        "DeveloperWrite", CLUSTER, List.of(topic("a", PatternType.LITERAL),
            topic(tooLong, PatternType.LITERAL)), "{}"));
    assertTrue(service.rbacCloudRoleBindings(null, "DeveloperWrite", null, Set.of(CLUSTER), false)
        .isEmpty());
  }

  @Test
  void removingMarksRowsDeletedWithWhoAndWhy() {
    service.addRoleBinding(ADMIN, ALICE, "EnvironmentAdmin", ORG, "{}");
    service.addRoleBinding(ADMIN, ALICE, "DeveloperRead", CLUSTER, "{}");
    service.addResourceRoleBindings(ADMIN, ALICE, "DeveloperRead", CLUSTER, List.of(
        topic("a", PatternType.LITERAL), topic("b", PatternType.LITERAL),
        topic("c", PatternType.PREFIXED)), "{}");
    KafkaPrincipal bob = new KafkaPrincipal("User", "bob");
    String left = "{\"why\": \"left\"}";

    // Bob's removal returns the row marked deleted and records "bob" as the modifier, found again
    // by the JSON text given with that removal. Removing it a second time returns empty.
    CloudRoleBinding removed = service.removeRoleBindingForResourcePattern(bob, ALICE, "EnvironmentAdmin", ORG,
        null, left).orElseThrow();
    assertTrue(removed.deleted);
    assertEquals(Optional.empty(), service.removeRoleBinding(bob, ALICE, "EnvironmentAdmin", ORG, "{}"));
    assertEquals("bob", service.rbacRoleBindingRecordsIncludingDeleted(left).get(0)
        .getModifiedBy());

    // A filter for name "a" with pattern type ANY matches only the literal binding "a".
    Collection<CloudRoleBinding> byFilter = service.removeResourceRoleBindings(ADMIN, ALICE,
        "DeveloperRead", CLUSTER, List.of(new ResourcePatternFilter(TOPIC, "a", PatternType.ANY)), "{}");
    assertEquals(1, byFilter.size());
    Collection<CloudRoleBinding> replaced = service.replaceResourceRoleBindings(ADMIN, ALICE,
        "DeveloperRead", CLUSTER, List.of(topic("b", PatternType.LITERAL), topic("d", PatternType.LITERAL)), "{}");
    // After the replace, the live resources are exactly b and d. The prefixed c binding is gone.
    assertEquals(Set.of(topic("b", PatternType.LITERAL), topic("d", PatternType.LITERAL)),
        Set.copyOf(service.rbacResources(ALICE, "DeveloperRead", CLUSTER)));
    assertEquals(3, replaced.size());
    assertTrue(service.removeRoleBindingForResourcePattern(ADMIN, ALICE, "DeveloperRead", CLUSTER,
        topic("d", PatternType.LITERAL), left).orElseThrow().deleted);
    // Two records now carry the JSON text "left": the EnvironmentAdmin removal and the d removal.
    assertEquals(2, service.rbacRoleBindingRecordsIncludingDeleted(left).size());

    List<String> bIds = List.copyOf(ids(service.rbacCloudRoleBindings(ALICE, "DeveloperRead",
        topic("b", PatternType.LITERAL), Set.of(CLUSTER), false)));
    // The first list deletes and the second list restores. Each call affects one row, and the
    // default lookup, which skips deleted rows, sees b again.
    assertEquals(1, service.deleteUndeleteRoleBindingsByIds(bIds, List.of(), "{}", ADMIN).size());
    assertEquals(1, service.deleteUndeleteRoleBindingsByIds(List.of(), bIds, "{}", ADMIN).size());
    assertTrue(service.rbacCloudRoleBinding(bIds.get(0)).isPresent());

    // A scope with a null organization is rejected. Removing everything for ORG also clears
    // CLUSTER, since its organization is o1 and the o1 count drops to 0.
    assertThrows(NullPointerException.class,
        () -> service.removeAllRoleBindingsForScope(ADMIN, CloudScope.getScope(null), "{}"));
    service.removeAllRoleBindingsForScope(ADMIN, ORG, "{}");
    assertEquals(0, service.countOrganizationCloudRoleBindings("o1"));
    service.addRoleBinding(ADMIN, ALICE, "EnvironmentAdmin", CloudScope.getScope("o2"), "{}");
    // Removal by principal reaches across organizations, including the o2 binding just added.
    service.removeAllRoleBindingsForPrincipal(ADMIN, ALICE, "{}");
    assertTrue(service.rbacRoleBindings(ALICE).isEmpty());
  }

  @Test
  void concurrentRemovalsDoNotDeadlock() {
    // Forty parallel removals of an empty pattern list for the same principal, role and scope. The
    // test passes if every call returns without blocking or throwing.
    IntStream.range(0, 40).parallel().forEach(i -> service.removeResourceRoleBindings(
        ADMIN, ALICE, "DeveloperRead", CLUSTER, List.of(), "{}"));
  }

  @Test
  void duplicatesOrganizationBindings() {
    service.addRoleBinding(ADMIN, ALICE, "CloudClusterAdmin", CLUSTER, "{}");
    service.addResourceRoleBindings(ADMIN, ALICE, "DeveloperRead", CLUSTER,
        List.of(topic("a", PatternType.LITERAL)), "{}");
    // Copies are re-rooted under o9 with the same environment and cluster path. Both the
    // scope-level and the pattern-level binding come over, giving a count of 2.
    service.duplicateRoleBindingsForOrganization(ADMIN, "o1", "o9", "{}");
    Scope copy = CloudScope.getScope("o9", "env1", "cc1", "kafka", "lkc1");
    assertEquals(Set.of(new RoleBinding(ALICE, "CloudClusterAdmin", copy, List.of()),
            new RoleBinding(ALICE, "DeveloperRead", copy, List.of(topic("a", PatternType.LITERAL)))),
        service.rbacRoleBindings(Set.of(copy)));
    assertEquals(2, service.countOrganizationCloudRoleBindings("o9"));
  }

  @Test
  void queriesByPatternScopeAndFilter() {
    service.addRoleBinding(ADMIN, ALICE, "OrganizationAdmin", ORG, "{}");
    service.addResourceRoleBindings(ADMIN, ALICE, "DeveloperRead", CLUSTER, List.of(
        topic("orders-eu", PatternType.LITERAL), topic("orders", PatternType.PREFIXED),
        topic("payments", PatternType.LITERAL)), "{}");
    Set<Scope> scopes = Set.of(CLUSTER);

    // Over CLUSTER, a PREFIXED query for "ord" finds the two bindings whose names start with it
    // (orders-eu and prefixed orders), not payments. The literal orders-eu query finds one, and
    // ResourcePattern.all finds all three.
    assertEquals(2, service.rbacCloudRoleBindings(null, null, topic("ord", PatternType.PREFIXED), scopes, false).size());
    assertEquals(1, service.rbacCloudRoleBindings(null, null, topic("orders-eu", PatternType.LITERAL), scopes, false).size());
    assertEquals(3, service.rbacCloudRoleBindings(ALICE, "DeveloperRead", ResourcePattern.all(TOPIC), scopes, false).size());
    assertTrue(service.rbacCloudRoleBindings(ALICE, null, null, Set.of(), false).isEmpty());
    service.removeResourceRoleBindings(ADMIN, ALICE, "DeveloperRead", CLUSTER,
        List.of(topic("payments", PatternType.LITERAL).toFilter()), "{}");
    // After payments is removed, the first binding returned with the final flag true is that
    // removed one. Only the two-argument lookup with true still finds it.
    String deletedId = service.rbacCloudRoleBindings(null, null, null, scopes, true).get(0).id;
    assertTrue(service.rbacCloudRoleBinding(deletedId, true).isPresent());
    assertFalse(service.rbacCloudRoleBinding(deletedId).isPresent());

    // Limiting to ORG leaves out the CLUSTER binding. Without a scope limit there are two
    // RoleBindings: the org admin, and DeveloperRead holding its remaining patterns.
    assertEquals(Set.of(new RoleBinding(ALICE, "OrganizationAdmin", ORG, List.of())),
        service.rbacRoleBindings(ALICE, Set.of(ORG)));
    assertEquals(2, service.rbacRoleBindings(ALICE).size());
    ResourcePatternFilter eu = new ResourcePatternFilter(TOPIC, "orders-eu", PatternType.ANY);
    // The ORG filter also reaches CLUSTER, which sits under o1. The pattern filter trims that
    // binding's patterns to the literal orders-eu alone.
    assertEquals(Set.of(new RoleBinding(ALICE, "OrganizationAdmin", ORG, List.of()),
            new RoleBinding(ALICE, "DeveloperRead", CLUSTER, List.of(topic("orders-eu", PatternType.LITERAL)))),
        service.rbacRoleBindings(new RoleBindingFilter(null, null, ORG, eu)));
    assertEquals(Set.of(), service.rbacRoleBindings(
        new RoleBindingFilter(null, null, CloudScope.getScope("o2"), null)));

    // The scope with a null organization comes from the schema's own rows and stays after Alice's
    // bindings are removed. allKnownScopes still reports all three, so it also counts scopes whose
    // bindings are all deleted.
    assertEquals(Set.of(ORG, CLUSTER, CloudScope.getScope(null)), service.knownScopes());
    service.removeAllRoleBindingsForPrincipal(ADMIN, ALICE, "{}");
    assertEquals(Set.of(CloudScope.getScope(null)), service.knownScopes());
    assertEquals(3, service.allKnownScopes().size());
  }

  @Test
  void publishesEachChangeOnceAndRecordsOnlyFullPublishes() {
    CloudRoleBinding first = service.addRoleBinding(ADMIN, ALICE, "OrganizationAdmin", ORG, "{}");
    service.addRoleBinding(ADMIN, ALICE, "CloudClusterAdmin", CLUSTER, "{}");
    List<UpdatedRoleBindings> seen = new ArrayList<>();

    // The callback's return value counts how many bindings were published. Returning 1 for two
    // pending changes is partial, so no published change id is recorded (-1) and both changes are
    // offered again next time.
    assertEquals(1, service.publishRecentlyUpdatedRoleBindings(u -> 1));
    assertEquals(-1, service.maxPublishedRoleBindingLastChangeId());
    assertEquals(2, service.publishRecentlyUpdatedRoleBindings(u -> {
      seen.add(u);
      return u.roleBindings.size();
    }));
    UpdatedRoleBindings published = seen.get(0);
    assertEquals(UpdatedRoleBindings.PublishType.PERIODIC, published.getPublishType());
    assertEquals(List.of(false, false), published.deleted);
    // Each binding in an update gets its own message sequence id. The second one becomes the
    // highest published message id, both overall and for PERIODIC.
    assertNotEquals(published.messageSequenceIds.get(0), published.messageSequenceIds.get(1));
    assertEquals(service.maxRoleBindingLastChangeId(), service.maxPublishedRoleBindingLastChangeId());
    long lastMessageId = published.messageSequenceIds.get(1);
    assertEquals(lastMessageId, service.maxPublishedEventsKafkaMessageId());
    assertEquals(lastMessageId,
        service.maxPublishedEventsKafkaMessageId(UpdatedRoleBindings.PublishType.PERIODIC));
    assertEquals(-1, service.maxPublishedEventsKafkaMessageId(UpdatedRoleBindings.PublishType.MANUAL));
    assertEquals(published.lastChangeId, service.roleBindingLastChangeIdForMessageSequenceId(lastMessageId));
    // With everything published, nothing is pending and the call returns 0.
    assertEquals(0, service.publishRecentlyUpdatedRoleBindings(u -> u.roleBindings.size()));

    service.removeRoleBinding(ADMIN, ALICE, "OrganizationAdmin", ORG, "{}");
    seen.clear();
    service.publishRecentlyUpdatedRoleBindings(u -> {
      seen.add(u);
      return 1;
    });
    // The removal is published as a change flagged deleted, with a change id greater than the one
    // from its creation.
    assertEquals(List.of(true), seen.get(0).deleted);
    assertTrue(seen.get(0).lastChangeId > first.lastChangeId);

    // A manual republish of o1 reports two records and stores its message id under MANUAL. An
    // empty scope set is rejected outright.
    ExtractorPublisherStateData state = service.republishAllRoleBindingsForOrg(u -> u.roleBindings.size(), "o1");
    assertEquals(2, state.getTotalRoleBindingRecordsPublished());
    assertEquals(state.getEventsKafkaMessageSequenceId(),
        service.maxPublishedEventsKafkaMessageId(UpdatedRoleBindings.PublishType.MANUAL));
    assertThrows(IllegalArgumentException.class, () -> service.republishAllRoleBindingsForScopes(
        u -> 0, Set.of(), UpdatedRoleBindings.PublishType.MANUAL));

    // Bindings that differ only by cluster type are published apart.
    Scope ksql = CloudScope.getScope("o1", "env1", "cc1", "ksqldb", "lkc1");
    List<ResourcePattern> k = List.of(topic("k", PatternType.LITERAL));
    service.addResourceRoleBindings(ADMIN, ALICE, "DeveloperRead", CLUSTER, k, "{}");
    service.addRoleBinding(ADMIN, ALICE, "DeveloperRead", ksql, "{}");
    // Both bindings arrive in one update as two distinct RoleBindings. Returning 2 marks that
    // update as fully published.
    assertEquals(2, service.publishRecentlyUpdatedRoleBindings(u -> {
      assertEquals(Set.of(new RoleBinding(ALICE, "DeveloperRead", CLUSTER, k),
          new RoleBinding(ALICE, "DeveloperRead", ksql, List.of())), Set.copyOf(u.roleBindings));
      return 2;
    }));
  }
}
