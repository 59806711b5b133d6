/*
 * Serves GET and PUT on /1.0/audit/config, and both authorize the caller first. GET lists each
 * destination topic in the stored config with its current retention. PUT writes the spec to the
 * store, waits up to the timeout, then applies topic retention through the callback, failing with
 * 500 when the callback reports false.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.auditlogapi.authorizer.AuditLogConfigAuthorizer;
import io.confluent.auditlogapi.credentials.CredentialExtractor;
import io.confluent.auditlogapi.entities.AuditLogConfigSpec;
import io.confluent.auditlogapi.store.DynamicConfigAuditLogConfigStore;
import io.confluent.auditlogapi.store.TopicRetentionUpdateCallback;

import java.security.Principal;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** The audit log config, for callers that the audit log config authorizer lets through. */
@Path("/1.0/audit/config")
@Produces(MediaType.APPLICATION_JSON)
public class V1AuditLogConfigResource {

  private final AuditLogConfigAuthorizer authorizer;
  private final DynamicConfigAuditLogConfigStore store;
  /**
   * Given a topic name, returns its retention in milliseconds; GET calls it once per destination
   * topic.
   */
  private final Function<String, Long> topicRetentionMillis;
  private final TopicRetentionUpdateCallback retentionUpdate;
  /**
   * Bound on waiting for the store write, in nanoseconds. It must be non-null, because put unboxes
   * it.
   */
  private final Long timeoutNanos;

  public V1AuditLogConfigResource(AuditLogConfigAuthorizer authorizer,
      DynamicConfigAuditLogConfigStore store, CredentialExtractor credentialExtractor,
      Function<String, Long> topicRetentionMillis, TopicRetentionUpdateCallback retentionUpdate,
      Long timeoutNanos) {
    this.authorizer = authorizer;
    this.store = store;
    this.topicRetentionMillis = topicRetentionMillis;
    this.retentionUpdate = retentionUpdate;
    this.timeoutNanos = timeoutNanos;
  }

  @GET
  public AuditLogConfigSpec get(@Context SecurityContext context) {
    authorize(context);
    // The TreeMap keeps topics sorted by name in the response.
    Map<String, Long> retentions = new TreeMap<>();
    store.get().getDestinationTopics().keySet()
        .forEach(topic -> retentions.put(topic, topicRetentionMillis.apply(topic)));
    return new AuditLogConfigSpec(retentions);
  }

  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  public AuditLogConfigSpec put(@Context SecurityContext context,
      @Valid @NotNull AuditLogConfigSpec spec) throws Exception {
    authorize(context);
    // Blocks the request thread until the write completes. A TimeoutException or
    // ExecutionException propagates unchanged to whatever mapper handles that type.
    store.put(spec).get(timeoutNanos, TimeUnit.NANOSECONDS);
    // Retention is changed only after the config is stored, so a false result leaves the new
    // config stored while the topics keep their old retention.
    if (!retentionUpdate.update(spec)) {
      throw new InternalServerErrorException("Audit log destination topics were not updated");
    }
    return spec;
  }

  private void authorize(SecurityContext context) {
    Principal user = context.getUserPrincipal();
    // A request without an authenticated user is checked as the anonymous principal. Otherwise the
    // name becomes a User principal, so alice is checked as User:alice.
    if (!authorizer.isAllowed(user == null ? KafkaPrincipal.ANONYMOUS
        : new KafkaPrincipal(KafkaPrincipal.USER_TYPE, user.getName()))) {
      throw new ForbiddenException();
    }
  }
}
