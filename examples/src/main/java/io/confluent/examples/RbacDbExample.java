package io.confluent.examples;

import io.confluent.cloud.rbac.CloudRoleBinding;
import io.confluent.cloud.rbac.CloudScope;
import io.confluent.rbacdb.orm.RbacOrmDbService;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

public class RbacDbExample {

  public static void main(String[] args) throws Exception {
    String url = System.getenv().getOrDefault("RBAC_DB_URL", "jdbc:postgresql://127.0.0.1:5432/test");
    String user = System.getenv().getOrDefault("RBAC_DB_USER", "postgres");
    String password = System.getenv().getOrDefault("RBAC_DB_PASSWORD", "");
    try (Connection connection = DriverManager.getConnection(url, user, password);
         Statement statement = connection.createStatement();
         ResultSet exists = statement.executeQuery("SELECT to_regclass('role_binding') IS NOT NULL")) {
      exists.next();
      if (!exists.getBoolean(1)) {
        statement.execute(new String(RbacOrmDbService.class.getResourceAsStream(
            "/io/confluent/rbacdb/schema.sql").readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("Applied the schema");
      }
    }

    KafkaPrincipal admin = new KafkaPrincipal("User", "admin");
    KafkaPrincipal alice = new KafkaPrincipal("User", "alice");
    Scope cluster = CloudScope.getScope("org-1", "env-1", "cc-1", "kafka", "lkc-1");
    try (RbacOrmDbService service = new RbacOrmDbService(url, user, password, false, 2)) {
      service.addRoleBinding(admin, alice, "CloudClusterAdmin", cluster, "{\"by\": \"example\"}");
      service.addResourceRoleBindings(admin, alice, "DeveloperRead", cluster, List.of(
          new ResourcePattern("Topic", "orders", PatternType.PREFIXED),
          new ResourcePattern("Topic", "payments", PatternType.LITERAL)), "{\"by\": \"example\"}");
      for (CloudRoleBinding b : service.rbacCloudRoleBindings(alice, null, null, java.util.Set.of(cluster), false)) {
        System.out.println(b.id + " " + b.role + " " + b.scope + " " + b.resourcePattern);
      }
      service.removeRoleBindingForResourcePattern(admin, alice, "DeveloperRead", cluster,
          new ResourcePattern("Topic", "payments", PatternType.LITERAL), "{\"by\": \"example\"}");
      System.out.println("bindings of alice: " + service.rbacRoleBindings(alice));
      int published = service.publishRecentlyUpdatedRoleBindings(updates -> {
        for (int i = 0; i < updates.roleBindings.size(); i++) {
          System.out.println("publish #" + updates.messageSequenceIds.get(i) + " "
              + updates.roleBindings.get(i) + (updates.deleted.get(i) ? " (deleted)" : ""));
        }
        return updates.roleBindings.size();
      });
      System.out.println("published " + published + ", cursor at change "
          + service.maxPublishedRoleBindingLastChangeId());
    }
  }
}
