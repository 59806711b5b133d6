/*
 * Stores and queries role bindings in a PostgreSQL role_binding table through jOOQ over a HikariCP
 * pool, and feeds changed bindings to a caller-supplied publisher while recording how far
 * publishing has got. No row is ever removed: removal sets the deleted flag, and most writes
 * return the touched rows converted by getCloudRoleBindingFromRecord. Grouped reads fold each
 * principal, role and scope's resource patterns into one RoleBinding through
 * getRoleBindingFromRecord. Multi-step changes run in one transaction and take a table lock first,
 * so the rows read and the rows then updated are the same. Publishing reads the highest published
 * last change id from extractor_publisher_state, gathers the bindings changed after it, passes
 * them to the publisher, and appends a new state row only when every binding was sent.
 */
package io.confluent.rbacdb.orm;

import static io.confluent.rbacdb.jooq.Sequences.EXTRACTOR_EVENTS_KAFKA_MESSAGE_SEQUENCE_ID;
import static io.confluent.rbacdb.jooq.Sequences.ROLE_BINDING_ID_SEQ;
import static io.confluent.rbacdb.jooq.Tables.EXTRACTOR_PUBLISHER_STATE;
import static io.confluent.rbacdb.jooq.Tables.ROLE_BINDING;
import static io.confluent.rbacdb.orm.NullConsideringEqConditions.bothNullOrEq;
import static org.jooq.impl.DSL.array;
import static org.jooq.impl.DSL.arrayAgg;
import static org.jooq.impl.DSL.boolAnd;
import static org.jooq.impl.DSL.coalesce;
import static org.jooq.impl.DSL.max;
import static org.jooq.impl.DSL.name;
import static org.jooq.impl.DSL.or;
import static org.jooq.impl.DSL.select;

import com.google.common.base.Stopwatch;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import io.confluent.cloud.rbac.CloudRoleBinding;
import io.confluent.cloud.rbac.CloudScope;
import io.confluent.rbacdb.jooq.tables.records.RoleBindingRecord;
import io.confluent.rbacdb.orm.UpdatedRoleBindings.PublishType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.security.rbac.RoleBindingFilter;

import java.lang.management.ManagementFactory;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.hashids.Hashids;
import org.jooq.Allow;
import org.jooq.CommonTableExpression;
import org.jooq.Condition;
import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.JSONB;
import org.jooq.Record;
import org.jooq.Record1;
import org.jooq.Record10;
import org.jooq.Record16;
import org.jooq.Record3;
import org.jooq.Record5;
import org.jooq.Record8;
import org.jooq.Record9;
import org.jooq.Result;
import org.jooq.SQLDialect;
import org.jooq.Select;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements RbacOrmService over a pooled PostgreSQL connection; as an AutoCloseable it can be
 * used in try-with-resources, which shuts the pool on exit.
 */
public class RbacOrmDbService implements RbacOrmService, AutoCloseable {

  private static final Logger log = LoggerFactory.getLogger(RbacOrmDbService.class);

  /**
   * Owns the connection pool; every DSLContext built by getDSLContext borrows connections from it,
   * and close() shuts it for good.
   */
  private final HikariDataSource dataSource;
  /**
   * Proxy to the pool's JMX bean, read only by the three connection-count getters at the end of
   * the class.
   */
  private final HikariPoolMXBean poolProxy;

  /**
   * Encodes numeric sequence values into the text after the "rb-" prefix of each new binding id.
   */
  private final Hashids hashids;
  /**
   * Role policy consulted by rbacRoleBindings(RoleBindingFilter) to learn whether a role binds
   * with resources.
   */
  private final RbacRoles rbacRoles = RbacRoles.loadDefaultPolicy(true);
  /**
   * When true, neither the constructor nor healthcheck() runs any check query.
   */
  private final boolean skipHealthcheck;
  /**
   * Built once in the constructor and reused by every health check, so the grant query is not
   * rebuilt on each call.
   */
  private final Select<Record1<Integer>> writePrivilegeCheckQuery;

  /**
   * Builds the pool, connects the JMX proxy and, unless skipHealthcheck is set, checks the
   * database before returning. dbUrl is a JDBC URL and connectionPoolSize caps open connections.
   * Any runtime or object-name failure closes the already started pool before the exception is
   * rethrown.
   */
  public RbacOrmDbService(String dbUrl, String userName, String password,
      boolean skipHealthcheck, int connectionPoolSize) throws MalformedObjectNameException {

    this.skipHealthcheck = skipHealthcheck;

    HikariConfig config = new HikariConfig();
    config.setJdbcUrl(dbUrl);
    config.setUsername(userName);
    config.setPassword(password);
    // Requests beyond this many concurrent connections wait in the pool; their number is what
    // getThreadsAwaitingConnection reports.
    config.setMaximumPoolSize(connectionPoolSize);

    // Register mbeans to collect HikariCP metrics
    config.setRegisterMbeans(true);
    // Creating the data source starts the pool and, with bean registration on, registers the JMX
    // beans the proxy below reads.
    this.dataSource = new HikariDataSource(config);

    // Everything from here on can fail after the pool is running, which is why the catch below
    // closes it.
    try {
      MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
      // The MXBean name is built from the pool name, so it must be read after the data source is
      // created and has registered its beans.
      ObjectName poolName = new ObjectName("com.zaxxer.hikari:type=Pool (" + this.dataSource.getPoolName() + ")");
      this.poolProxy = JMX.newMXBeanProxy(mBeanServer, poolName, HikariPoolMXBean.class);

      // Built before the health check, which runs this query.
      writePrivilegeCheckQuery = createWritePrivilegeCheckQuery(userName);

      // With the check skipped the service starts even against a database with no schema or with a
      // read-only user; problems then show up on the first query.
      if (!skipHealthcheck) {
        log.info("Connecting to DB to run healthcheck...");
        doHealthCheck();
        log.info("DB healthcheck passed");
      }
      else {
        log.warn("WARNING: Skipping DB healthcheck!!!");
      }
    } catch (RuntimeException | MalformedObjectNameException e) {
      // Closes the pool so a failed construction keeps no connections open, then rethrows the
      // original exception unchanged.
      this.dataSource.close();
      throw e;
    }

    // Hashids turns the numeric sequence value into the string part of the "rb-" id; changing the
    // salt changes every id generated afterwards.
    this.hashids = new Hashids("HASHIDS_SALT_PLACEHOLDER");
  }

  /**
   * Allows plain-SQL names in this method, because information_schema.role_table_grants and its
   * columns are referenced by string rather than through generated table classes.
   */
  @Allow.PlainSQL
  private Select<Record1<Integer>> createWritePrivilegeCheckQuery(String userName) {
    // Only builds the query object here; it runs later through fetchValue in doHealthCheck.
    DSLContext dsl = getDSLContext();
    // Counts grant rows for this database user on role_binding restricted to INSERT and UPDATE, so
    // with each granted privilege listed once the count is 0, 1 or 2.
    return dsl.select(DSL.count())
      .from("information_schema.role_table_grants")
      .where(DSL.field("grantee").eq(userName))
      .and(DSL.field("table_name").eq("role_binding"))
      .and(DSL.field("privilege_type").in("INSERT", "UPDATE"));
  }

  @Override
  public void close() throws Exception {
    this.dataSource.close();
  }

  /**
   * Builds a new jOOQ context per call over the shared pool; the context holds no connection
   * itself, so statements run outside a transaction each borrow one when executed.
   */
  protected DSLContext getDSLContext() {
    return DSL.using(dataSource, SQLDialect.POSTGRES);
  }

  /**
   * Throws IllegalStateException when either check fails; both steps are queries, so an
   * unreachable database also makes it throw, with whatever error jOOQ raises.
   */
  private void doHealthCheck() {
    DSLContext dsl = getDSLContext();

    // execute() on a select returns the number of rows fetched, which with limit 1 is either 0 or
    // 1.
    int numRows = dsl.select(ROLE_BINDING.ID)
        .from(ROLE_BINDING)
        .where(ROLE_BINDING.ORGANIZATION_ID.isNull())
        .limit(1).execute();

    // Rows with no organization id are the admin bindings loaded with the schema; none means the
    // schema was not applied.
    if (numRows < 1) {
      throw new IllegalStateException("Admins missing from DB. Has the DB schema been applied?");
    }

    // The count is 2 only when the user holds both INSERT and UPDATE on role_binding; any other
    // count fails the check.
    numRows = dsl.fetchValue(writePrivilegeCheckQuery);

    if (numRows != 2) {
      throw new IllegalStateException("DB user doesn't have write privileges");
    }
  }

  /**
   * Inserts a binding with no resource for the target principal at the given scope, recording the
   * caller as creator and modifier and the reason as JSONB, so reason must be text the database
   * accepts as JSON. Returns the new row, or the existing live row when the insert collides on a
   * unique key.
   */
  @Override
  public CloudRoleBinding addRoleBinding(KafkaPrincipal callingPrincipal, KafkaPrincipal targetPrincipal,
      String role, Scope scope, String reason) {

    DSLContext dsl = this.getDSLContext();

    Long seqId = dsl.nextval(ROLE_BINDING_ID_SEQ);
    // The sequence value is taken even when the insert below is skipped as a duplicate, so ids can
    // have gaps.
    String id = "rb-" + hashids.encode(seqId);

    // Splits the scope into organization, account, cloud cluster, cluster type and logical cluster
    // values, each written to its own column.
    CloudScope cloudScope = new CloudScope(scope);

    // onDuplicateKeyIgnore turns a unique-key conflict into an insert of zero rows instead of an
    // error, and returningResult brings the full inserted row back in the same statement.
    Record inserted =
        dsl.insertInto(ROLE_BINDING)
            .set(ROLE_BINDING.ID, id)
            .set(ROLE_BINDING.USER_ID, targetPrincipal.getName())
            .set(ROLE_BINDING.ROLE_NAME, role)
            .set(ROLE_BINDING.ORGANIZATION_ID, cloudScope.orgId)
            .set(ROLE_BINDING.ACCOUNT_ID, cloudScope.accountId)
            .set(ROLE_BINDING.CLOUD_CLUSTER_ID, cloudScope.cloudClusterId)
            .set(ROLE_BINDING.CLUSTER_TYPE, cloudScope.clusterType)
            .set(ROLE_BINDING.LOGICAL_CLUSTER_ID, cloudScope.logicalClusterId)
            .set(ROLE_BINDING.CREATED_BY, callingPrincipal.getName())
            .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
            .set(ROLE_BINDING.REASON, JSONB.valueOf(reason)).onDuplicateKeyIgnore()
            .returningResult(ROLE_BINDING.asterisk()) .fetchOne();

    // onDuplicateKeyIgnore returns no row when the binding already exists; the existing
    // non-deleted binding with the same principal, role, exact scope and no resource is fetched
    // instead, making the call idempotent.
    if (inserted == null) {
      // bothNullOrEq lets a null scope column match a null scope value, which a plain SQL equality
      // never does, so bindings at higher scope levels are still found.
      inserted = dsl.selectFrom(ROLE_BINDING)
          .where(ROLE_BINDING.USER_ID.eq(targetPrincipal.getName()))
          .and(ROLE_BINDING.ROLE_NAME.eq(role))
          .and(bothNullOrEq(ROLE_BINDING.ORGANIZATION_ID, cloudScope.orgId))
          .and(bothNullOrEq(ROLE_BINDING.ACCOUNT_ID, cloudScope.accountId))
          .and(bothNullOrEq(ROLE_BINDING.CLOUD_CLUSTER_ID, cloudScope.cloudClusterId))
          .and(bothNullOrEq(ROLE_BINDING.CLUSTER_TYPE, cloudScope.clusterType))
          .and(bothNullOrEq(ROLE_BINDING.LOGICAL_CLUSTER_ID, cloudScope.logicalClusterId))
          .and(ROLE_BINDING.RESOURCE_TYPE.isNull())
          .and(ROLE_BINDING.RESOURCE_NAME.isNull())
          .and(ROLE_BINDING.PATTERN_TYPE.isNull())
          .and(or(ROLE_BINDING.DELETED.isNull(), ROLE_BINDING.DELETED.isFalse()))
          .fetchOne();
    }

    return getCloudRoleBindingFromRecord(inserted);
  }

  /**
   * Marks the live scope-wide binding deleted and returns it; a second call with the same
   * arguments finds nothing to update and returns empty.
   */
  @Override
  public Optional<CloudRoleBinding> removeRoleBinding(KafkaPrincipal callingPrincipal,
      KafkaPrincipal targetPrincipal, String role, Scope scope, String reason) {

    DSLContext dsl = getDSLContext();

    // Only an undeleted binding with no resource at exactly this scope is marked deleted; fetchOne
    // returns null when none matches.
    Record deleted = dsl.update(ROLE_BINDING)
        .set(ROLE_BINDING.DELETED, true)
        .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
        .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
        .where(ROLE_BINDING.DELETED.eq(false))
        .and(ROLE_BINDING.USER_ID.eq(targetPrincipal.getName()))
        .and(ROLE_BINDING.ROLE_NAME.eq(role))
        .and(ScopeConditions.getExactScopeCondition(scope))
        .and(ROLE_BINDING.RESOURCE_TYPE.isNull())
        .returningResult(ROLE_BINDING.asterisk())
        .fetchOne();

    return deleted == null ? Optional.empty() : Optional.of(getCloudRoleBindingFromRecord(deleted));
  }

  /**
   * Returns one binding per pattern in input order, each either newly inserted or already present;
   * an empty collection opens and commits a transaction that changes nothing.
   */
  @Override
  public Collection<CloudRoleBinding> addResourceRoleBindings(KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope, Collection<ResourcePattern> newResources, String reason) {
    DSLContext dsl = getDSLContext();
    // Filled inside the lambda and returned only after transaction() returns, so a rollback throws
    // before the caller can see a partial list.
    ArrayList<CloudRoleBinding> result = new ArrayList<>();

    // The whole batch runs in one transaction, so a failure on any pattern rolls back every
    // insert.
    dsl.transaction((Configuration configuration) -> {
      // Every statement of the batch must use this context rather than dsl, or it would run on
      // another connection outside the transaction.
      DSLContext transactionContext = DSL.using(configuration);
      result.addAll(
          addResourceRoleBindings(transactionContext, callingPrincipal, principal, role, scope, newResources, reason)
      );
    });

    return result;
  }

  /**
   * Runs on whatever context it is given, so it joins the caller's transaction;
   * replaceResourceRoleBindings calls it after its deletes under the same lock.
   */
  private Collection<CloudRoleBinding> addResourceRoleBindings(
          DSLContext dsl,
          KafkaPrincipal callingPrincipal,
          KafkaPrincipal principal,
          String role,
          Scope scope,
          Collection<ResourcePattern> newResources,
          String reason) {

    CloudScope cloudScope = new CloudScope(scope);
    ArrayList<CloudRoleBinding> result = new ArrayList<>();

    for (ResourcePattern resourcePattern : newResources) {
      // One sequence value is drawn per pattern, including patterns that turn out to exist
      // already, so those values go unused.
      Long seqId = dsl.nextval(ROLE_BINDING_ID_SEQ);
      String id = "rb-" + hashids.encode(seqId);

      // Resource type and pattern type are stored by enum name, the same strings that
      // getCloudRoleBindingFromRecord and filteredRoleBindingIds pass back to ResourcePattern and
      // PatternType.fromString.
      Record inserted =
          dsl.insertInto(ROLE_BINDING)
              .set(ROLE_BINDING.ID, id)
              .set(ROLE_BINDING.USER_ID, principal.getName())
              .set(ROLE_BINDING.ROLE_NAME, role)
              .set(ROLE_BINDING.ORGANIZATION_ID, cloudScope.orgId)
              .set(ROLE_BINDING.ACCOUNT_ID, cloudScope.accountId)
              .set(ROLE_BINDING.CLOUD_CLUSTER_ID, cloudScope.cloudClusterId)
              .set(ROLE_BINDING.CLUSTER_TYPE, cloudScope.clusterType)
              .set(ROLE_BINDING.LOGICAL_CLUSTER_ID, cloudScope.logicalClusterId)
              .set(ROLE_BINDING.CREATED_BY, callingPrincipal.getName())
              .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
              .set(ROLE_BINDING.RESOURCE_TYPE, resourcePattern.resourceType().name())
              .set(ROLE_BINDING.RESOURCE_NAME, resourcePattern.name())
              .set(ROLE_BINDING.PATTERN_TYPE, resourcePattern.patternType().name())
              .set(ROLE_BINDING.REASON, JSONB.valueOf(reason)).onDuplicateKeyIgnore()
              .returningResult(ROLE_BINDING.asterisk()).fetchOne();

      // Same duplicate fallback as addRoleBinding, matching on the full resource pattern so the
      // existing row is returned.
      if (inserted == null) {
        inserted = dsl.selectFrom(ROLE_BINDING)
            .where(ROLE_BINDING.USER_ID.eq(principal.getName()))
            .and(ROLE_BINDING.ROLE_NAME.eq(role))
            .and(bothNullOrEq(ROLE_BINDING.ORGANIZATION_ID, cloudScope.orgId))
            .and(bothNullOrEq(ROLE_BINDING.ACCOUNT_ID, cloudScope.accountId))
            .and(bothNullOrEq(ROLE_BINDING.CLOUD_CLUSTER_ID, cloudScope.cloudClusterId))
            .and(bothNullOrEq(ROLE_BINDING.CLUSTER_TYPE, cloudScope.clusterType))
            .and(bothNullOrEq(ROLE_BINDING.LOGICAL_CLUSTER_ID, cloudScope.logicalClusterId))
            .and(ROLE_BINDING.RESOURCE_TYPE.eq(resourcePattern.resourceType().name()))
            .and(ROLE_BINDING.RESOURCE_NAME.eq(resourcePattern.name()))
            .and(ROLE_BINDING.PATTERN_TYPE.eq(resourcePattern.patternType().name()))
            .and(or(ROLE_BINDING.DELETED.isNull(), ROLE_BINDING.DELETED.isFalse()))
            .fetchOne();
      }

      result.add(getCloudRoleBindingFromRecord(inserted));
    }
    return result;
  }

  /**
   * A null pattern means a binding on the whole scope and goes through addRoleBinding, outside any
   * explicit transaction.
   */
  @Override
  public CloudRoleBinding addRoleBindingForResourcePattern(KafkaPrincipal callingPrincipal,
                                              KafkaPrincipal principal, String role, Scope scope,
                                              ResourcePattern resourcePattern, String reason) {
    if (resourcePattern == null) {
      return addRoleBinding(callingPrincipal, principal, role, scope, reason);
    } else {
      // A single pattern goes through the transactional batch path, which returns exactly one
      // binding for it.
      return addResourceRoleBindings(callingPrincipal, principal, role, scope,
          Arrays.asList(resourcePattern), reason).iterator().next();
    }
  }

  /**
   * Removes by turning the pattern into a filter, so the filter's own matching decides which
   * stored patterns are deleted; a null pattern removes the scope-wide binding instead.
   */
  @Override
  public Optional<CloudRoleBinding> removeRoleBindingForResourcePattern(KafkaPrincipal callingPrincipal,
                                                           KafkaPrincipal principal,
                                                           String role, Scope scope, ResourcePattern resourcePattern, String reason) {

    if (resourcePattern == null) {
      return removeRoleBinding(callingPrincipal, principal, role, scope, reason);
    } else {
      Collection<CloudRoleBinding> bindings = removeResourceRoleBindings(
              callingPrincipal,
              principal,
              role,
              scope,
              Arrays.asList(resourcePattern.toFilter()),
              reason);
      // There should only be at most 1 item in the collection.
      return bindings.stream().findAny();
    }
  }

  /**
   * Loads all live resource bindings for the principal, role and exact scope, then filters them in
   * Java because matching uses ResourcePatternFilter.matches rather than SQL. With stored patterns
   * P and Q where only P matches some filter, keepMatched true yields P's id and false yields Q's.
   * With no filters at all nothing matches, so true yields no ids and false yields every id.
   */
  private List<String> filteredRoleBindingIds(DSLContext dsl,
                                              KafkaPrincipal principal, String role, Scope scope,
                                              Collection<ResourcePatternFilter> deleteFilters,
                                              boolean keepMatched) {
    // The not-null resource type condition leaves scope-wide bindings out, so neither removal nor
    // replacement through this method ever touches them.
    Result<Record> result = dsl.select()
        .from(ROLE_BINDING)
        .where(ROLE_BINDING.DELETED.eq(false))
        .and(ROLE_BINDING.USER_ID.eq(principal.getName()))
        .and(ROLE_BINDING.ROLE_NAME.eq(role))
        .and(ScopeConditions.getExactScopeCondition(scope))
        .and(ROLE_BINDING.RESOURCE_TYPE.isNotNull())
        .fetch();

    return result.stream()
        .filter(record -> {
          // Rebuilt from the stored strings the same way getCloudRoleBindingFromRecord does, so
          // the filters see the pattern as the rest of the service does.
          ResourcePattern pattern = new ResourcePattern(record.getValue(ROLE_BINDING.RESOURCE_TYPE),
                                                     record.getValue(ROLE_BINDING.RESOURCE_NAME),
                                                     PatternType.fromString(record.getValue(ROLE_BINDING.PATTERN_TYPE)));
          // keepMatched=true keeps bindings matching any filter (the ones to delete); false keeps
          // bindings matching none, as replace uses to find what to drop.
          return keepMatched == deleteFilters.stream().anyMatch(filter -> filter.matches(pattern));
              }
        )
        .map(record -> record.getValue(ROLE_BINDING.ID))
        .collect(Collectors.toList());
  }

  /**
   * Marks the given ids deleted without checking their current state and returns every updated
   * row; callers pass ids from filteredRoleBindingIds, which lists only live rows.
   */
  private Collection<CloudRoleBinding> deleteRoleBindingsById(DSLContext dsl,
                                                KafkaPrincipal callingPrincipal,
                                                Collection<String> ids,
                                                String reason) {
    return dsl.update(ROLE_BINDING)
        .set(ROLE_BINDING.DELETED, true)
        .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
        .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
        .where(ROLE_BINDING.ID.in(ids)).returningResult(ROLE_BINDING.asterisk()).fetch()
        .stream()
        .map(this::getCloudRoleBindingFromRecord)
        .collect(Collectors.toList());
  }

  /**
   * Must run inside a transaction: PostgreSQL rejects LOCK TABLE outside a transaction block and
   * releases the lock only when the transaction ends. The table name is rendered from the
   * generated ROLE_BINDING object.
   */
  @Allow.PlainSQL
  private void lockRoleBindingTable(DSLContext transactionContext) {
    // SHARE ROW EXCLUSIVE MODE keeps other transactions from writing to the role_binding table,
    // or taking this lock, until this transaction ends.
    transactionContext.execute("LOCK TABLE " + ROLE_BINDING + " IN SHARE ROW EXCLUSIVE MODE");
  }

  /**
   * Marks deleted every live resource binding of this principal, role and exact scope whose
   * pattern matches any of the filters, and returns the deleted rows; an empty filter collection
   * deletes nothing.
   */
  @Override
  public Collection<CloudRoleBinding> removeResourceRoleBindings(KafkaPrincipal callingPrincipal,
                                                    KafkaPrincipal principal, String role, Scope scope,
                                                    Collection<ResourcePatternFilter> deleteFilters, String reason) {
    DSLContext dsl = getDSLContext();
    ArrayList<CloudRoleBinding> result = new ArrayList<>();

    dsl.transaction((Configuration configuration) -> {
      DSLContext transactionContext = DSL.using(configuration);

      // The share lock stops other writers between reading the matching ids and updating them, so
      // the deleted set matches what was read.
      lockRoleBindingTable(transactionContext);

      // Reads through the transaction context so the select runs on the connection that holds the
      // lock.
      List<String> idsToDelete = filteredRoleBindingIds(transactionContext, principal, role, scope, deleteFilters, true);
      result.addAll(deleteRoleBindingsById(transactionContext, callingPrincipal, idsToDelete, reason));
    });

    return result;
  }

  /**
   * Makes the live resource bindings for this principal, role and scope follow the given patterns,
   * returning the deleted rows followed by one row per requested pattern. With stored A and B and
   * requested B and C, where A matches none of the filters and B matches its own, A is deleted, B
   * comes back unchanged through the duplicate fallback and C is inserted, giving A (deleted), B,
   * C.
   */
  @Override
  public Collection<CloudRoleBinding> replaceResourceRoleBindings(KafkaPrincipal callingPrincipal,
                                                    KafkaPrincipal principal,
                                                    String role,
                                                    Scope scope,
                                                    Collection<ResourcePattern> resources,
                                                    String reason) {

    DSLContext dsl = getDSLContext();
    ArrayList<CloudRoleBinding> result = new ArrayList<>();

    dsl.transaction((Configuration configuration) -> {

      DSLContext transactionContext = DSL.using(configuration);

      lockRoleBindingTable(transactionContext);

      // Each requested pattern becomes a filter, and bindings matched by none of them are the ones
      // dropped; an empty resources list therefore drops all of them and adds nothing.
      List<ResourcePatternFilter> keepFilters = resources.stream()
          .map(ResourcePattern::toFilter)
          .collect(Collectors.toList());

      // Deletes every resource binding for this principal, role and scope that is not in the new
      // set, then adds the new set; unchanged patterns hit the duplicate fallback and are returned
      // as they are.
      List<String> idsToDelete = filteredRoleBindingIds(transactionContext, principal, role, scope, keepFilters, false);

      // Deleted rows are added first, flagged deleted, ahead of the bindings that remain in place.
      result.addAll(deleteRoleBindingsById(transactionContext, callingPrincipal, idsToDelete, reason));

      result.addAll(addResourceRoleBindings(transactionContext, callingPrincipal, principal, role, scope, resources, reason));
    });

    return result;
  }

  /**
   * Runs as a single UPDATE, so it is atomic without an explicit transaction; rows already deleted
   * are left alone, keeping their previous modifier and reason.
   */
  private Collection<CloudRoleBinding> removeAllRoleBindingsWhere(KafkaPrincipal callingPrincipal,
                                                    Condition whereCondition, String reason) {
    DSLContext dsl = getDSLContext();

    return dsl.update(ROLE_BINDING)
        .set(ROLE_BINDING.DELETED, true)
        .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
        .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
        .where(whereCondition.and(ROLE_BINDING.DELETED.eq(false)))
        .returningResult(ROLE_BINDING.asterisk())
        .fetch()
        .stream()
        .map(this::getCloudRoleBindingFromRecord)
        .collect(Collectors.toList());
  }

  /**
   * Matches on the principal name alone, so bindings at every scope, scope-wide and resource ones,
   * are marked deleted.
   */
  @Override
  public void removeAllRoleBindingsForPrincipal(KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal, String reason) {

    removeAllRoleBindingsWhere(callingPrincipal, ROLE_BINDING.USER_ID.eq(principal.getName()), reason);
  }

  /**
   * Marks deleted every live binding matched by the descendant-scope condition built for this
   * scope.
   */
  @Override
  public void removeAllRoleBindingsForScope(KafkaPrincipal callingPrincipal, Scope scope, String reason) {
    // Requires an organization id so a scope-wide removal cannot reach bindings outside every
    // organization.
    Objects.requireNonNull(new CloudScope(scope).orgId);

    removeAllRoleBindingsWhere(callingPrincipal, ScopeConditions.getDescendantScopesCondition(scope), reason);
  }

  /**
   * Copies every live binding of the source organization into the destination with new ids, the
   * caller as creator and the given reason; a copy that collides with an existing unique key is
   * skipped without error. Both organization ids must be non-null, and the source rows are not
   * changed.
   */
  @Override
  public void duplicateRoleBindingsForOrganization(KafkaPrincipal callingPrincipal,
                                                   String sourceOrgId,
                                                   String destinationOrgId,
                                                   String reason) {
    Objects.requireNonNull(sourceOrgId);
    Objects.requireNonNull(destinationOrgId);

    DSLContext dsl = getDSLContext();

    dsl.transaction((Configuration configuration) -> {

      DSLContext transactionContext = DSL.using(configuration);

      lockRoleBindingTable(transactionContext);

      // Reading under the share lock gives a stable snapshot of the source organization while its
      // bindings are copied.
      Result<Record9<String, String, String, String, String, String, String, String, String>> roleBindings = transactionContext
          .select(ROLE_BINDING.USER_ID, ROLE_BINDING.ROLE_NAME, ROLE_BINDING.ACCOUNT_ID,
              ROLE_BINDING.CLOUD_CLUSTER_ID, ROLE_BINDING.LOGICAL_CLUSTER_ID, ROLE_BINDING.CLUSTER_TYPE,
              ROLE_BINDING.RESOURCE_TYPE, ROLE_BINDING.RESOURCE_NAME, ROLE_BINDING.PATTERN_TYPE)
          .from(ROLE_BINDING).where(ROLE_BINDING.ORGANIZATION_ID.eq(sourceOrgId))
          .and(ROLE_BINDING.DELETED.eq(false)).orderBy(ROLE_BINDING.LAST_CHANGE_ID).fetch();

      // Rows are copied in last change id order, so the copies draw sequence values in the same
      // relative order as the originals changed.
      roleBindings.forEach(record -> {
        Long seqId = transactionContext.nextval(ROLE_BINDING_ID_SEQ);
        String id = "rb-" + hashids.encode(seqId);

        // Deleted, created and last change id are not set here, so each copy takes whatever the
        // database assigns on insert.
        transactionContext.insertInto(ROLE_BINDING)
            .set(ROLE_BINDING.ID, id)
            .set(ROLE_BINDING.USER_ID, record.get(ROLE_BINDING.USER_ID))
            .set(ROLE_BINDING.ROLE_NAME, record.get(ROLE_BINDING.ROLE_NAME))
            .set(ROLE_BINDING.ORGANIZATION_ID, destinationOrgId)
            .set(ROLE_BINDING.ACCOUNT_ID, record.get(ROLE_BINDING.ACCOUNT_ID))
            .set(ROLE_BINDING.CLOUD_CLUSTER_ID,
                record.get(ROLE_BINDING.CLOUD_CLUSTER_ID))
            .set(ROLE_BINDING.LOGICAL_CLUSTER_ID,
                record.get(ROLE_BINDING.LOGICAL_CLUSTER_ID))
            .set(ROLE_BINDING.CLUSTER_TYPE, record.get(ROLE_BINDING.CLUSTER_TYPE))
            .set(ROLE_BINDING.RESOURCE_TYPE,
                record.get(ROLE_BINDING.RESOURCE_TYPE))
            .set(ROLE_BINDING.RESOURCE_NAME,
                record.get(ROLE_BINDING.RESOURCE_NAME))
            .set(ROLE_BINDING.PATTERN_TYPE,
                record.get(ROLE_BINDING.PATTERN_TYPE))
            .set(ROLE_BINDING.CREATED_BY, callingPrincipal.getName())
            .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
            .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
            .onDuplicateKeyIgnore().execute();
      });
    });
  }

  /**
   * Applies deletes, then undeletes, in one transaction and returns only the rows whose flag
   * actually changed; unknown ids and ids already in the target state are missing from the result.
   * An id in both lists that starts live is deleted and then undeleted, ending live and appearing
   * twice in the result.
   */
  @Override
  public Collection<CloudRoleBinding> deleteUndeleteRoleBindingsByIds(List<String> deleteIds,
      List<String> unDeleteIds, String reason, KafkaPrincipal modifiedBy) {

    DSLContext dsl = getDSLContext();
    ArrayList<CloudRoleBinding> result = new ArrayList<>();

    dsl.transaction((Configuration config) -> {

      DSLContext transContext = DSL.using(config);

      // Skips the update for empty lists, so no IN () clause is issued.
      if (!deleteIds.isEmpty()) {
        // mark the given, currently undeleted bindings as deleted
        List<CloudRoleBinding> deletionResult = transContext.update(ROLE_BINDING)
            .set(ROLE_BINDING.DELETED, true)
            .set(ROLE_BINDING.MODIFIED_BY, modifiedBy.getName())
            .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
            .where(ROLE_BINDING.ID.in(deleteIds).and(ROLE_BINDING.DELETED.eq(false)))
            .returningResult(ROLE_BINDING.asterisk())
            .fetch().stream().map(this::getCloudRoleBindingFromRecord)
            .collect(Collectors.toList());
        result.addAll(deletionResult);
      }

      // Runs after the delete step in the same transaction, so it sees rows that step has just
      // marked deleted.
      if (!unDeleteIds.isEmpty()) {
        List<CloudRoleBinding> undeletionResult = transContext.update(ROLE_BINDING)
            .set(ROLE_BINDING.DELETED, false)
            .set(ROLE_BINDING.MODIFIED_BY, modifiedBy.getName())
            .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
            .where(ROLE_BINDING.ID.in(unDeleteIds).and(ROLE_BINDING.DELETED.eq(true)))
            .returningResult(ROLE_BINDING.asterisk())
            .fetch().stream().map(this::getCloudRoleBindingFromRecord)
            .collect(Collectors.toList());
        result.addAll(undeletionResult);
      }
    });

    return result;
  }

  /**
   * The record must carry all five scope columns; each fetch that calls this selects them.
   */
  private Scope getScopeFromRecord(Record record) {
    return CloudScope.getScope(record.getValue(ROLE_BINDING.ORGANIZATION_ID),
        record.getValue(ROLE_BINDING.ACCOUNT_ID),
        record.getValue(ROLE_BINDING.CLOUD_CLUSTER_ID),
        record.getValue(ROLE_BINDING.CLUSTER_TYPE),
        record.getValue(ROLE_BINDING.LOGICAL_CLUSTER_ID));
  }

  /**
   * Expects a grouped row carrying the resource_patterns array built by fetchRoleBindings or
   * queryUpdatedRoleBindings. A group holding one row for pattern X and one scope-wide row
   * aggregates to [[type, X, pattern], [null, null, null]] and yields resources [X].
   */
  private RoleBinding getRoleBindingFromRecord(Record record) {
    // Only the principal name is stored, so principals always come back with type User, whatever
    // type the caller used when writing.
    KafkaPrincipal principal = new KafkaPrincipal("User", record.getValue(ROLE_BINDING.USER_ID));

    Scope scope = getScopeFromRecord(record);

    List<ResourcePattern> resources = new ArrayList<>();
    // Each element is [resource_type, resource_name, pattern_type]; a binding with no resource
    // aggregates to a single all-null entry, which is skipped so its resource list is empty.
    String[][] resourcePatterns = (String[][]) record.getValue("resource_patterns");
    for (String[] resourcePattern : resourcePatterns) {
      String resourceType = resourcePattern[0];
      if (resourceType != null) {
        String resourceName = resourcePattern[1];
        String patternType = resourcePattern[2];
        resources.add(new ResourcePattern(resourceType, resourceName,
            PatternType.fromString(patternType)));
      }
    }

    return new RoleBinding(principal, record.getValue(ROLE_BINDING.ROLE_NAME), scope, resources);
  }

  /**
   * Selects the columns getCloudRoleBindingFromRecord reads and returns one CloudRoleBinding per
   * row, ordered by creation time with id breaking ties so repeated calls list rows in the same
   * order.
   */
  private List<CloudRoleBinding> fetchCloudRoleBindings(Condition whereCondition) {
    DSLContext dsl = getDSLContext();

    Result<Record16<String, String, String, String, String, String, String, String, String, String, String,
        LocalDateTime, Boolean, LocalDateTime, JSONB, Long>> result =
        dsl.select(ROLE_BINDING.ID, ROLE_BINDING.USER_ID, ROLE_BINDING.ROLE_NAME, ROLE_BINDING.ORGANIZATION_ID,
            ROLE_BINDING.ACCOUNT_ID, ROLE_BINDING.CLOUD_CLUSTER_ID, ROLE_BINDING.CLUSTER_TYPE, ROLE_BINDING.LOGICAL_CLUSTER_ID,
            ROLE_BINDING.RESOURCE_TYPE, ROLE_BINDING.RESOURCE_NAME, ROLE_BINDING.PATTERN_TYPE,
            ROLE_BINDING.CREATED, ROLE_BINDING.DELETED, ROLE_BINDING.MODIFIED, ROLE_BINDING.REASON, ROLE_BINDING.LAST_CHANGE_ID)
            .from(ROLE_BINDING)
            .where(whereCondition)
           .orderBy(ROLE_BINDING.CREATED, ROLE_BINDING.ID).fetch();

    List<CloudRoleBinding> roleBindings = new ArrayList<>();

    for (Record r : result) {
      roleBindings.add(getCloudRoleBindingFromRecord(r));
    }

    return roleBindings;
  }

  /**
   * Groups rows by principal, role and scope and folds each group's resource patterns into one
   * RoleBinding; two topic rows and one scope-wide row for the same user, role and scope give one
   * binding with two resources.
   */
  private Set<RoleBinding> fetchRoleBindings(Condition whereCondition) {
    DSLContext dsl = getDSLContext();

    Result<Record8<String, String, String, String, String, String, String, String[][]>> result =
        dsl.select(
            ROLE_BINDING.USER_ID, ROLE_BINDING.ROLE_NAME, ROLE_BINDING.ORGANIZATION_ID,
            ROLE_BINDING.ACCOUNT_ID,
            ROLE_BINDING.CLOUD_CLUSTER_ID,
            ROLE_BINDING.CLUSTER_TYPE, ROLE_BINDING.LOGICAL_CLUSTER_ID,
            arrayAgg(
                array(ROLE_BINDING.RESOURCE_TYPE, ROLE_BINDING.RESOURCE_NAME,
                    ROLE_BINDING.PATTERN_TYPE)).as("resource_patterns"))
            .from(ROLE_BINDING).where(whereCondition)
            .groupBy(ROLE_BINDING.USER_ID, ROLE_BINDING.ROLE_NAME, ROLE_BINDING.ORGANIZATION_ID,
                ROLE_BINDING.ACCOUNT_ID, ROLE_BINDING.CLOUD_CLUSTER_ID,
                ROLE_BINDING.CLUSTER_TYPE, ROLE_BINDING.LOGICAL_CLUSTER_ID).fetch();

    Set<RoleBinding> roleBindings = new HashSet<>();

    for (Record r : result) {
      roleBindings.add(getRoleBindingFromRecord(r));
    }

    return roleBindings;
  }

  private List<CloudRoleBinding> fetchNonDeletedCloudRoleBindings(Condition whereCondition) {
      return fetchCloudRoleBindings(whereCondition.and(ROLE_BINDING.DELETED.eq(false)));
  }

  private List<CloudRoleBinding> fetchDeletedCloudRoleBindings(Condition whereCondition) {
    return fetchCloudRoleBindings(whereCondition.and(ROLE_BINDING.DELETED.eq(true)));
  }

  private Set<RoleBinding> fetchNonDeletedRoleBindings(Condition whereCondition) {
    return fetchRoleBindings(whereCondition.and(ROLE_BINDING.DELETED.eq(false)));
  }

  /**
   * Returns ungrouped rows at any of the exact scopes, narrowed by the optional principal, role
   * and resource filters, taking either only deleted or only live rows.
   */
  @Override
  public List<CloudRoleBinding> rbacCloudRoleBindings(KafkaPrincipal principal, String role,
                                                      ResourcePattern resourcePattern, Set<Scope> scopes,
                                                      boolean getDeletedRolebindings) {
    // Returns early because reduce below needs at least one scope condition.
    if (scopes.isEmpty()) {
      return Collections.emptyList();
    }

    // ORs the exact-scope conditions together, so two scopes give (scope1 OR scope2), which the
    // filters below are ANDed onto.
    Condition where = scopes.stream()
            .map(ScopeConditions::getExactScopeCondition)
            .reduce(Condition::or).get();

    if (principal != null) {
      where = where.and(ROLE_BINDING.USER_ID.eq(principal.getName()));
    }

    if (role != null) {
      where = where.and(ROLE_BINDING.ROLE_NAME.eq(role));
    }

    // If resourcePattern is null, no resource filter is applied.
    if (resourcePattern != null) {
      where = where.and(ROLE_BINDING.RESOURCE_TYPE.eq(resourcePattern.resourceType().name()));
      // An "all resources of this type" pattern needs no name filter; a PREFIXED pattern matches
      // every stored name starting with the given prefix, whatever its pattern type.
      if (!resourcePattern.equals(ResourcePattern.all(resourcePattern.resourceType()))) {
        // Other pattern types need an exact name and pattern type match, so a LITERAL query does
        // not return a PREFIXED binding with the same name.
        if(resourcePattern.patternType().equals(PatternType.PREFIXED)) {
          where = where.and(ROLE_BINDING.RESOURCE_NAME.startsWith(resourcePattern.name()));
        } else {
          where = where.and(ROLE_BINDING.RESOURCE_NAME.eq(resourcePattern.name()));
          where = where.and(ROLE_BINDING.PATTERN_TYPE.eq(resourcePattern.patternType().name()));
        }
      }
    }

    return getDeletedRolebindings
        ? fetchDeletedCloudRoleBindings(where)
        : fetchNonDeletedCloudRoleBindings(where);
  }

  /**
   * Looks among live bindings only.
   */
  @Override
  public Optional<CloudRoleBinding> rbacCloudRoleBinding(String id) {
    return rbacCloudRoleBinding(id, false);
  }

  @Override
  public Optional<CloudRoleBinding> rbacCloudRoleBinding(String id,
                                              boolean getDeletedRolebindings) {
    Condition where = ROLE_BINDING.ID.eq(id);

    List<CloudRoleBinding> roleBindings = getDeletedRolebindings
        ? fetchDeletedCloudRoleBindings(where)
        : fetchNonDeletedCloudRoleBindings(where);

    // Ids are unique, so at most one row comes back.
    return roleBindings.size() == 0 ? Optional.empty() : Optional.of(roleBindings.get(0));
  }

  /**
   * Passes a null principal, so the principal filter is left out and bindings of every principal
   * at those scopes come back.
   */
  @Override
  public Set<RoleBinding> rbacRoleBindings(Set<Scope> targetScopes) {
    return rbacRoleBindings(null, targetScopes);
  }

  /**
   * Covers every scope the principal has bindings at, grouped into RoleBinding values, live rows
   * only.
   */
  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal) {
    Condition where = ROLE_BINDING.USER_ID.equal(principal.getName());

    return fetchNonDeletedRoleBindings(where);
  }

  /**
   * An empty scope set returns at once because the reduce below needs one condition; principal may
   * be null to mean every principal.
   */
  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes) {
    if (scopes.isEmpty()) {
      return Collections.emptySet();
    }

    Condition where = scopes.stream()
        .map(ScopeConditions::getExactScopeCondition)
        .reduce(Condition::or).get();

    if (principal != null) {
      where = where.and(ROLE_BINDING.USER_ID.eq(principal.getName()));
    }

    return fetchNonDeletedRoleBindings(where);
  }

  /**
   * Fetches every live binding under the filter's scope, then lets the filter reduce each one to
   * its matching part; the role's bindWithResource flag from the policy tells the filter whether
   * resources count for that role.
   */
  @Override
      public Set<RoleBinding> rbacRoleBindings(RoleBindingFilter filter) {
    Objects.requireNonNull(filter.scope(), "Scope can not be null in RoleBindingFilter");
    Condition where = ScopeConditions.getDescendantScopesCondition(filter.scope());

    Set<RoleBinding> roleBindings = fetchNonDeletedRoleBindings(where);

    Set<RoleBinding> bindings = new HashSet<>();
    roleBindings.forEach(binding -> {
      // Bindings the filter rejects come back as null and are dropped.
      RoleBinding matching = filter.matchingBinding(binding,
          rbacRoles.role(binding.role()).bindWithResource());
      if (matching != null) {
        bindings.add(matching);
      }
    });

    return bindings;
  }

  private int countCloudRoleBindings(Condition whereCondition) {
    DSLContext dsl = this.getDSLContext();

    return dsl.fetchCount(ROLE_BINDING, whereCondition);
  }

  /**
   * Counts live rows, so each resource pattern of a binding counts separately rather than once per
   * grouped binding.
   */
  @Override
  public int countOrganizationCloudRoleBindings(String orgId) {

    Condition where = ROLE_BINDING.DELETED.eq(false).and(ROLE_BINDING.ORGANIZATION_ID.eq(orgId));

    return countCloudRoleBindings(where);
  }

  /**
   * Returns every row whose reason equals this JSON, deleted or not, ordered by id; PostgreSQL
   * compares JSONB by parsed value, so whitespace or key order in the text does not matter.
   */
  @Override
  public List<RoleBindingRecord> rbacRoleBindingRecordsIncludingDeleted(String reason) {
    DSLContext dsl = this.getDSLContext();

    return dsl.selectFrom(ROLE_BINDING)
        .where(ROLE_BINDING.REASON.eq(JSONB.valueOf(reason)))
        .orderBy(ROLE_BINDING.ID)
        .fetch();
  }

  /**
   * Considers deleted rows too, since marking a row deleted is itself a change.
   */
  public long maxRoleBindingLastChangeId() {
    DSLContext dsl = this.getDSLContext();

    Long result = dsl
        .select(DSL.max(ROLE_BINDING.LAST_CHANGE_ID))
        .from(ROLE_BINDING)
        .fetchOne(0, Long.class);

    // -1 means no role binding exists yet, lower than any stored change id.
    return result == null ? -1 : result;
  }

  /**
   * Highest events message sequence id recorded for this publish type, or -1 when that type has no
   * state rows.
   */
  public long maxPublishedEventsKafkaMessageId(PublishType publishType) {
    DSLContext dsl = this.getDSLContext();

    Long result = dsl
            .select(DSL.max(EXTRACTOR_PUBLISHER_STATE.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID))
            .from(EXTRACTOR_PUBLISHER_STATE)
            .where(EXTRACTOR_PUBLISHER_STATE.PUBLISH_TYPE.eq(publishType.value))
            .fetchOne(0, Long.class);

    return result == null ? -1 : result;
  }

  /**
   * Same maximum taken across all publish types.
   */
  public long maxPublishedEventsKafkaMessageId() {
    DSLContext dsl = this.getDSLContext();

    Long result = dsl
            .select(DSL.max(EXTRACTOR_PUBLISHER_STATE.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID))
            .from(EXTRACTOR_PUBLISHER_STATE)
            .fetchOne(0, Long.class);

    return result == null ? -1 : result;
  }

  /**
   * Reads outside any transaction; the protected overload is called inside publishing transactions
   * so the read happens under the state table lock.
   */
  public long maxPublishedRoleBindingLastChangeId() {
    DSLContext dsl = this.getDSLContext();
    return maxPublishedRoleBindingLastChangeId(dsl);
  }

  /**
   * Takes the maximum over rows of every publish type; rows written by a republish never raise it,
   * because a republish covers only change ids at or below the current maximum.
   */
  protected long maxPublishedRoleBindingLastChangeId(DSLContext dsl) {
    Long result = dsl
        .select(DSL.max(EXTRACTOR_PUBLISHER_STATE.ROLE_BINDING_LAST_CHANGE_ID))
        .from(EXTRACTOR_PUBLISHER_STATE)
        .fetchOne(0, Long.class);

    return result == null ? -1 : result;
  }

  /**
   * Returns the data of the `extractor_publisher_state` row with the highest role binding last
   * change id (ties broken by the highest events Kafka message sequence id), or empty data if
   * there is no such row.
   */
  protected ExtractorPublisherStateData publisherStateRecordForMaxPublishedLastChangeId(DSLContext dsl) {
    // Returned with its default values when the state table is empty.
    ExtractorPublisherStateData data = new ExtractorPublisherStateData();

    Record3<Long, Long, LocalDateTime> result = dsl
        .select(EXTRACTOR_PUBLISHER_STATE.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID,
                EXTRACTOR_PUBLISHER_STATE.ROLE_BINDING_LAST_CHANGE_ID,
                EXTRACTOR_PUBLISHER_STATE.CREATED)
        .from(EXTRACTOR_PUBLISHER_STATE)
        .orderBy(EXTRACTOR_PUBLISHER_STATE.ROLE_BINDING_LAST_CHANGE_ID.desc(),
            EXTRACTOR_PUBLISHER_STATE.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID.desc())
        .limit(1)
        .fetchOne();

    if (result != null) {
      data.setEventsKafkaMessageSequenceId(result.getValue(EXTRACTOR_PUBLISHER_STATE.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID));
      data.setRoleBindingLastChangeId(result.getValue(EXTRACTOR_PUBLISHER_STATE.ROLE_BINDING_LAST_CHANGE_ID));
      data.setTimeCreated(result.getValue(EXTRACTOR_PUBLISHER_STATE.CREATED));
    }

    return data;
  }

  /**
   * Draws n sequence values in one query, one per row of generate_series(1, n); for n = 0 the
   * series is empty and nothing is drawn. PostgreSQL sequence values are not returned on rollback,
   * so ids drawn for a batch that is not recorded are simply skipped.
   */
  protected List<Long> nextEventsKafkaMessageSequenceIds(DSLContext dsl, int n) {
    return dsl
        .select(EXTRACTOR_EVENTS_KAFKA_MESSAGE_SEQUENCE_ID.nextval())
        .from(DSL.generateSeries(1, n))
        .fetch(0, Long.class);
  }

  /**
   * Appends a state row rather than updating one, so the table keeps every publish and readers
   * take maxima over it; the created time is left for the database to fill.
   */
  protected void recordSuccessfulPublish(DSLContext dsl, long maxEventsKafkaMessageSequenceId, long maxRoleBindingLastChangeId,
                                         PublishType publishType) {
    dsl.insertInto(EXTRACTOR_PUBLISHER_STATE)
            .set(EXTRACTOR_PUBLISHER_STATE.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID, maxEventsKafkaMessageSequenceId)
            .set(EXTRACTOR_PUBLISHER_STATE.ROLE_BINDING_LAST_CHANGE_ID, maxRoleBindingLastChangeId)
            .set(EXTRACTOR_PUBLISHER_STATE.PUBLISH_TYPE, publishType.value)
            .execute();
  }

  /**
   * Maps an events message id to the highest change id recorded by any publish whose message id is
   * at or below it. With rows (message 10, change 100) and (message 20, change 150), message 15
   * gives 100 and message 5 gives -1.
   */
  public long roleBindingLastChangeIdForMessageSequenceId(long messageSequenceId) {
    DSLContext dsl = this.getDSLContext();

    Long result = dsl
        .select(DSL.max(EXTRACTOR_PUBLISHER_STATE.ROLE_BINDING_LAST_CHANGE_ID))
        .from(EXTRACTOR_PUBLISHER_STATE)
        .where(EXTRACTOR_PUBLISHER_STATE.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID.le(messageSequenceId))
        .fetchOne(0, Long.class);

    return result == null ? -1 : result;
  }

  /**
   * Every change after the cursor, deleted or not, across all organizations.
   */
  protected UpdatedRoleBindings recentlyUpdatedRoleBindings(DSLContext dsl,
                                                            long sinceLastChangeId) {

    Condition whereCondition = ROLE_BINDING.LAST_CHANGE_ID.greaterThan(sinceLastChangeId);

    return queryUpdatedRoleBindings(dsl, whereCondition);
  }

  /**
   * Every change of one organization up to and including endLastChangeId.
   */
  protected UpdatedRoleBindings queryUpdatedRoleBindings(DSLContext dsl, String orgId, long endLastChangeId) {
    Condition whereCondition = ROLE_BINDING.ORGANIZATION_ID.equal(orgId)
        .and(ROLE_BINDING.LAST_CHANGE_ID.between(0L, endLastChangeId));

    return queryUpdatedRoleBindings(dsl, whereCondition);
  }
  /**
   * For each principal, role and scope group with a matching row, returns the group's current live
   * resource patterns and whether it has none left, one new message sequence id per group, and the
   * highest change id covered.
   */
  protected UpdatedRoleBindings queryUpdatedRoleBindings(DSLContext dsl, Condition whereCondition) {
    Stopwatch stopwatch = Stopwatch.createStarted();

    // Collapses every touched row to one entry per principal, role and scope, keeping the newest
    // change id, so a scope changed several times since the cursor is reported once; rows with no
    // organization id are left out.
    CommonTableExpression<Record8<String, String, String, String, String, String, String, Long>>
        recentTableExpression =
        name("recent").as(
            select(ROLE_BINDING.USER_ID, ROLE_BINDING.ROLE_NAME,
                ROLE_BINDING.ORGANIZATION_ID, ROLE_BINDING.ACCOUNT_ID, ROLE_BINDING.CLOUD_CLUSTER_ID,
                ROLE_BINDING.LOGICAL_CLUSTER_ID, ROLE_BINDING.CLUSTER_TYPE, max(ROLE_BINDING.LAST_CHANGE_ID).as("last_change_id"))
                .from(ROLE_BINDING)
                .where(whereCondition.and(ROLE_BINDING.ORGANIZATION_ID.isNotNull()))
                .groupBy(ROLE_BINDING.USER_ID, ROLE_BINDING.ROLE_NAME,
                    ROLE_BINDING.ORGANIZATION_ID, ROLE_BINDING.ACCOUNT_ID,
                    ROLE_BINDING.CLOUD_CLUSTER_ID, ROLE_BINDING.LOGICAL_CLUSTER_ID,
                    ROLE_BINDING.CLUSTER_TYPE)
        );

    // Looked up by column name in the common table expression; the last_change_id alias given to
    // the max is what lets recentLastChangeId resolve.
    Field<String> recentUserId = recentTableExpression.field("user_id", String.class);
    Field<String> recentRoleName = recentTableExpression.field("role_name", String.class);
    Field<String> recentOrganizationId = recentTableExpression.field("organization_id", String.class);
    Field<String> recentAccountId = recentTableExpression.field("account_id", String.class);
    Field<String> recentCloudClusterId = recentTableExpression.field("cloud_cluster_id", String.class);
    Field<String> recentLogicalClusterId = recentTableExpression.field("logical_cluster_id", String.class);
    Field<String> recentClusterType = recentTableExpression.field("cluster_type", String.class);
    Field<Long> recentLastChangeId = recentTableExpression.field("last_change_id", Long.class);

    // When the left join finds no live row, boolAnd is null and coalesce turns it into true,
    // marking the group deleted, and resource_patterns becomes one all-null entry, so the binding
    // has no resources. When live rows join, every one has deleted false, so the value is false.
    Result<Record10<String, String, String, String, String, String, String, Long, String[][], Boolean>> result =
        dsl.with(recentTableExpression)
            .select(recentUserId, recentRoleName,
                recentOrganizationId, recentAccountId, recentCloudClusterId,
                recentLogicalClusterId, recentClusterType, recentLastChangeId,
                arrayAgg(
                    array(ROLE_BINDING.RESOURCE_TYPE, ROLE_BINDING.RESOURCE_NAME,
                        ROLE_BINDING.PATTERN_TYPE)).as("resource_patterns"),
                coalesce(boolAnd(ROLE_BINDING.DELETED), true).as("deleted"))
            .from(recentTableExpression)
            // Only undeleted rows are joined, so a binding is reported as deleted
            // when no undeleted role_binding rows are left for it.
            .leftJoin(ROLE_BINDING)
            .on(ROLE_BINDING.USER_ID.eq(recentUserId))
            .and(ROLE_BINDING.ROLE_NAME.eq(recentRoleName))
            .and(bothNullOrEq(recentOrganizationId, ROLE_BINDING.ORGANIZATION_ID))
            .and(bothNullOrEq(recentAccountId, ROLE_BINDING.ACCOUNT_ID))
            .and(bothNullOrEq(recentCloudClusterId, ROLE_BINDING.CLOUD_CLUSTER_ID))
            .and(bothNullOrEq(recentLogicalClusterId, ROLE_BINDING.LOGICAL_CLUSTER_ID))
            .and(bothNullOrEq(recentClusterType, ROLE_BINDING.CLUSTER_TYPE))
            .and(ROLE_BINDING.DELETED.eq(false))
            .groupBy(recentUserId, recentRoleName, recentOrganizationId, recentAccountId,
                recentCloudClusterId, recentLogicalClusterId, recentClusterType, recentLastChangeId)
            .orderBy(recentLastChangeId).fetch();
    // The elapsed time covers only this query, not the sequence draw below.
    stopwatch.stop();

    List<RoleBinding> roleBindings = new ArrayList<>();
    List<Boolean> deleted = new ArrayList<>();

    // Holds -1 when the query returns no rows, so an empty result reports -1 as its last change
    // id, the same "nothing yet" value the max* helpers return.
    long lastChangeId = -1;
    for (Record r : result) {
      roleBindings.add(getRoleBindingFromRecord(r));
      deleted.add(r.getValue("deleted", Boolean.class));
    }

    // Draws exactly one events message sequence id per binding, in the same order as roleBindings,
    // so index i of each list refers to the same binding; with zero bindings no sequence value is
    // consumed.
    List<Long> messageSequenceIds = nextEventsKafkaMessageSequenceIds(dsl, roleBindings.size());

    if (!result.isEmpty()) {
      // Rows are ordered by recentLastChangeId ascending, so the last row carries the highest
      // change id of the batch; e.g. groups with ids 7, 12, 15 give 15.
      lastChangeId = result.get(result.size() - 1).getValue(recentLastChangeId);
    }

    return new UpdatedRoleBindings(roleBindings,
        deleted,
        messageSequenceIds,
        lastChangeId,
        stopwatch.elapsed(TimeUnit.MILLISECONDS));
  }

  /**
   * Needs a record with the id, principal, role, scope, resource, timestamp, deleted and change id
   * columns, as RETURNING * and fetchCloudRoleBindings supply; a null resource type yields a
   * binding with no resource pattern.
   */
  private CloudRoleBinding getCloudRoleBindingFromRecord(Record record) {
    return new CloudRoleBinding(
          record.getValue(ROLE_BINDING.ID),
          new KafkaPrincipal("User", record.getValue(ROLE_BINDING.USER_ID)),
          record.getValue(ROLE_BINDING.ROLE_NAME),
          getScopeFromRecord(record),
          record.getValue(ROLE_BINDING.RESOURCE_TYPE) == null ? null : new ResourcePattern(
              record.getValue(ROLE_BINDING.RESOURCE_TYPE),
              record.getValue(ROLE_BINDING.RESOURCE_NAME),
              PatternType.fromString(record.getValue(ROLE_BINDING.PATTERN_TYPE))),
          record.getValue(ROLE_BINDING.CREATED),
          record.getValue(ROLE_BINDING.MODIFIED),
          record.getValue(ROLE_BINDING.DELETED),
          record.getValue(ROLE_BINDING.LAST_CHANGE_ID)
          );
  }

  /**
   * Must run inside the publishing transaction; the lock is held until commit or rollback, which
   * spans the publisher callback as well.
   */
  @Allow.PlainSQL
  private void lockExtractorPublisherStateTable(DSLContext transactionContext) {
    // SHARE ROW EXCLUSIVE lock mode conflicts with itself, so publishing transactions are serialized.
    // This way the last_change_id and message_sequence_id values that we store are fully ordered.
    transactionContext
            .execute("LOCK TABLE " + EXTRACTOR_PUBLISHER_STATE + " IN SHARE ROW EXCLUSIVE MODE");
  }

  /* The publisher function returns the number of records actually published.
    The publish state is only recorded when all role bindings were published,
    so no message sequence id that was never published gets stored.
   */
  public int publishRecentlyUpdatedRoleBindings(Function<UpdatedRoleBindings, Integer> publisher) {
    // The publisher runs while the state table lock is held, so a slow publisher holds up other
    // publishes and republishes until it returns; an exception from it rolls the transaction back
    // and records nothing.
    DSLContext dsl = this.getDSLContext();
    // Carries the count out of the lambda; stays 0 when nothing was published.
    AtomicInteger count = new AtomicInteger(0);

    dsl.transaction(
        (Configuration configuration) -> {
          DSLContext transactionContext = DSL.using(configuration);

          // Taken before reading the cursor so two publishers cannot both read the same max last
          // change id and publish the same range twice.
          lockExtractorPublisherStateTable(transactionContext);

          // Bindings are gathered and their message sequence ids drawn before publishing, so ids
          // drawn for a failed or partial publish are never recorded.
          UpdatedRoleBindings unpublished = recentlyUpdatedRoleBindings(
              transactionContext, maxPublishedRoleBindingLastChangeId(transactionContext));
          unpublished.setPublishType(PublishType.PERIODIC);
          // The publisher reports how many bindings it sent; the checks below compare that with
          // the number offered.
          int published = publisher.apply(unpublished);

          // Returning from the lambda commits the transaction without writing publisher state, so
          // the cursor stays put and the same bindings are offered again on the next run.
          if(published == 0) {
            return;
          }

          count.set(published);

          // A partial publish records no state, because the last message sequence id would cover
          // bindings that were never sent.
          if (published != unpublished.roleBindings.size()) {
            log.warn("Tried to publish {} role bindings, but actually published {}",
                unpublished.roleBindings.size(), published);
          } else {
            // messageSequenceIds is non-empty here: published is non-zero and equals the binding
            // count, and one id was drawn per binding.
            long lastSequenceId = unpublished.messageSequenceIds.get(
                unpublished.messageSequenceIds.size() - 1);
            // Stores the last drawn message id and the batch's highest change id, which becomes
            // the cursor for the next run.
            recordSuccessfulPublish(transactionContext, lastSequenceId, unpublished.lastChangeId, PublishType.PERIODIC);
          }
        });
    return count.get();
  }

  /**
   * Republishes one organization's bindings, recorded with the manual publish type.
   */
  public ExtractorPublisherStateData republishAllRoleBindingsForOrg(
      Function<UpdatedRoleBindings, Integer> publisher,
      String orgId) {
    return republishAllRoleBindingsForScopes(
        publisher, Collections.singleton(CloudScope.getScope(orgId)), PublishType.MANUAL);
  }

  /**
   * Same lock and all-or-nothing recording as publishRecentlyUpdatedRoleBindings, but over
   * bindings at, above or below the given scopes that the cursor already covers; empty scopes are
   * rejected because the reduce below needs one condition.
   */
  public ExtractorPublisherStateData republishAllRoleBindingsForScopes(
          Function<UpdatedRoleBindings, Integer> publisher,
          Collection<Scope> scopes,
          PublishType publishType) {
    if (scopes.isEmpty()) {
      throw new IllegalArgumentException("publishUpdatedRoleBindingsForScopes requires at least one scope");
    }

    DSLContext dsl = this.getDSLContext();
    // Starts as empty data, which is what the caller gets back when nothing was published or the
    // publish was partial.
    AtomicReference<ExtractorPublisherStateData> extractorState = new AtomicReference<>(new ExtractorPublisherStateData());

    dsl.transaction((Configuration configuration) -> {

      DSLContext transactionContext = DSL.using(configuration);

      lockExtractorPublisherStateTable(transactionContext);

      // Republishing is limited to change ids already covered by the periodic cursor, so it never
      // sends changes the periodic publisher has not yet emitted; between(0, -1) matches nothing
      // when no state exists.
      Condition whereCondition = ROLE_BINDING.LAST_CHANGE_ID.between(0L, maxPublishedRoleBindingLastChangeId(transactionContext))
          .and(scopes.stream()
              .map(ScopeConditions::getAncestorAndDescendantScopesCondition)
              .reduce(Condition::or).get());

      // Groups across all matched scopes at once, so the whole set goes out as one batch with new
      // message ids.
      UpdatedRoleBindings toPublish =
          queryUpdatedRoleBindings(transactionContext, whereCondition);

      toPublish.setPublishType(publishType);

      int published = publisher.apply(toPublish);

      if(published == 0) {
        return;
      }

      if (published != toPublish.roleBindings.size()) {
        log.warn("Tried to publish {} role bindings, but actually published {}",
            toPublish.roleBindings.size(), published);
      } else {
        long lastSequenceId = toPublish.messageSequenceIds.get(toPublish.messageSequenceIds.size() - 1);
        recordSuccessfulPublish(transactionContext, lastSequenceId, toPublish.lastChangeId, publishType);

        // Read back after the insert inside the same transaction, so it sees the row just written
        // unless a row with a higher change id already exists.
        ExtractorPublisherStateData stateData = publisherStateRecordForMaxPublishedLastChangeId(transactionContext);
        stateData.setTotalRoleBindingRecordsPublished(published);

        // Only here is the returned state replaced; on every other path the caller gets the
        // initial empty data.
        extractorState.set(stateData);

        log.debug("published {} role bindings, last changed id {}, events Kafka message id {}, publish type {}",
            stateData.getTotalRoleBindingRecordsPublished(),
            stateData.getRoleBindingLastChangeId(),
            stateData.getEventsKafkaMessageSequenceId(),
            publishType.value);
      }
    });

    return extractorState.get();
  }

  /**
   * Flattens the resource patterns of live bindings for exactly this principal, role and scope;
   * scope-wide rows add nothing because their all-null pattern entry is skipped.
   */
  @Override
  public Collection<ResourcePattern> rbacResources(KafkaPrincipal principal, String role, Scope scope) {
    Condition where = ROLE_BINDING.USER_ID.eq(principal.getName())
                      .and(ROLE_BINDING.ROLE_NAME.eq(role))
                      .and(ScopeConditions.getExactScopeCondition(scope));
    return fetchNonDeletedRoleBindings(where).stream()
                                             .flatMap(rb -> rb.resources().stream())
                                             .collect(Collectors.toList());
  }

  /**
   * Distinct scopes that still have a live binding; allKnownScopes below counts deleted rows too.
   */
  @Override
  public Set<Scope> knownScopes() {
    DSLContext dsl = this.getDSLContext();

    Result<Record5<String, String, String, String, String>> result =
        dsl.selectDistinct(ROLE_BINDING.ORGANIZATION_ID, ROLE_BINDING.ACCOUNT_ID,
            ROLE_BINDING.CLOUD_CLUSTER_ID, ROLE_BINDING.CLUSTER_TYPE, ROLE_BINDING.LOGICAL_CLUSTER_ID)
        .from(ROLE_BINDING)
        .where(ROLE_BINDING.DELETED.eq(false))
        .fetch();

    return result.stream()
        .map(this::getScopeFromRecord)
        .collect(Collectors.toSet());
  }

  @Override
  public Set<Scope> allKnownScopes() {
    DSLContext dsl = this.getDSLContext();

    Result<Record5<String, String, String, String, String>> result =
        dsl.selectDistinct(ROLE_BINDING.ORGANIZATION_ID, ROLE_BINDING.ACCOUNT_ID,
            ROLE_BINDING.CLOUD_CLUSTER_ID, ROLE_BINDING.CLUSTER_TYPE, ROLE_BINDING.LOGICAL_CLUSTER_ID)
            .from(ROLE_BINDING)
            .fetch();

    return result.stream()
        .map(this::getScopeFromRecord)
        .collect(Collectors.toSet());
  }

  /**
   * Read through the JMX proxy at call time, as are the two counts below.
   */
  @Override
  public int getActiveConnections() {
    return this.poolProxy.getActiveConnections();
  }

  @Override
  public int getTotalConnections() {
    return this.poolProxy.getTotalConnections();
  }

  @Override
  public int getThreadsAwaitingConnection() {
    return this.poolProxy.getThreadsAwaitingConnection();
  }

  /**
   * Runs the startup checks again, throwing IllegalStateException when admins or write privileges
   * are missing; does nothing when checks were skipped at construction.
   */
  @Override
  public void healthcheck() {
    if (!skipHealthcheck) {
      doHealthCheck();
    }
  }

}
