/*
 * Builds the REST application, served under the "/security" path, that exposes role-based access
 * control, token, cluster registry and audit log APIs over a shared authorizer and auth store. The
 * constructor derives its collaborators from the auth store, the internal admin client and the
 * config. It fails fast when the metadata cluster id is missing. setupResources uses the
 * "api.flavor" setting to choose a set of API version tokens and registers only the JAX-RS
 * resources for those versions. configureSecurityHandler pairs a login service, picked by
 * "user.store", with an authenticator, picked by the authentication method. Leadership queries are
 * delegated to the auth store, and the Reconfigurable methods fan out to the components held in
 * the reconfigurables map.
 */
package io.confluent.rbacapi.app;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.jaxrs.base.JsonParseExceptionMapper;
import com.google.common.annotations.VisibleForTesting;

import io.confluent.auditlogapi.authorizer.AuditLogConfigAuthorizer;
import io.confluent.auditlogapi.credentials.CredentialExtractor;
import io.confluent.auditlogapi.kafka.DestinationTopicManager;
import io.confluent.auditlogapi.store.DynamicConfigAuditLogConfigStore;
import io.confluent.auditlogapi.store.TopicRetentionUpdateCallback;
import io.confluent.cloud.lifecycle.CloudLifecycleService;
import io.confluent.cloud.lifecycle.CloudLifecycleServiceProvider;
import io.confluent.cloud.rbac.V2CloudRbacApiStorageServiceProvider;
import io.confluent.cloud.rbac.V2CloudRbacStorageService;
import io.confluent.common.security.jetty.JwtLoginService;
import io.confluent.common.security.jetty.JwtWithFallbackLoginService;
import io.confluent.common.security.jetty.OAuthOrBasicAuthenticator;
import io.confluent.crn.ConfluentCloudCrnAuthority;
import io.confluent.crn.ConfluentServerCrnAuthority;
import io.confluent.kafka.clients.plugins.auth.jwt.JwtAuthenticator;
import io.confluent.kafka.clients.plugins.auth.jwt.JwtAuthenticatorConfig;
import io.confluent.mds.DefaultDynamicConfigurator;
import io.confluent.mds.DynamicConfigurator;
import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.rbacapi.errorhandlers.NoJettyDefaultStackTraceErrorHandler;
import io.confluent.rbacapi.errormappers.ClusterRegistryConflictExceptionMapper;
import io.confluent.rbacapi.errormappers.ClusterRegistryGenericClientErrorExceptionMapper;
import io.confluent.rbacapi.errormappers.ClusterRegistryNoAccessExceptionMapper;
import io.confluent.rbacapi.errormappers.ClusterRegistryNotFoundExceptionMapper;
import io.confluent.rbacapi.errormappers.ClusterRegistryUpdateExceptionMapper;
import io.confluent.rbacapi.errormappers.ClusterRegistryVerifyExceptionMapper;
import io.confluent.rbacapi.errormappers.ConstraintViolationExceptionMapper;
import io.confluent.rbacapi.errormappers.CrnSyntaxExceptionMapper;
import io.confluent.rbacapi.errormappers.DeletedNonexistentResourceExceptionMapper;
import io.confluent.rbacapi.errormappers.KafkaApiExceptionMapper;
import io.confluent.rbacapi.errormappers.KafkaExecutionExceptionMapper;
import io.confluent.rbacapi.errormappers.Mds400ExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonBindingErrorMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonParseErrorMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonProcessingErrorMapper;
import io.confluent.rbacapi.errormappers.MdsUncaughtExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsValidationExceptionMapper;
import io.confluent.rbacapi.errormappers.TimeoutExceptionMapper;
import io.confluent.rbacapi.jackson.MdsJacksonMessageBodyProvider;
import io.confluent.rbacapi.jackson.MdsJacksonModule;
import io.confluent.rbacapi.jackson.MdsObjectMapperProvider;
import io.confluent.rbacapi.login.MdsLoginService;
import io.confluent.rbacapi.resources.v1.V1AclResource;
import io.confluent.rbacapi.resources.v1.V1AuditLogConfigResource;
import io.confluent.rbacapi.resources.v1.V1AuthorizeResource;
import io.confluent.rbacapi.resources.v1.V1ClusterRegistryResource;
import io.confluent.rbacapi.resources.v1.V1FeaturesResource;
import io.confluent.rbacapi.resources.v1.V1LookupResource;
import io.confluent.rbacapi.resources.v1.V1MetadataServiceResource;
import io.confluent.rbacapi.resources.v1.V1OperationsResource;
import io.confluent.rbacapi.resources.v1.V1PrincipalsResource;
import io.confluent.rbacapi.resources.v1.V1RolesResource;
import io.confluent.rbacapi.resources.v1.V1UserGroupResource;
import io.confluent.rbacapi.resources.v2.AdminDashResource;
import io.confluent.rbacapi.resources.v2.CloudLifecycleResource;
import io.confluent.rbacapi.resources.v2.MonitoringResource;
import io.confluent.rbacapi.resources.v2.V2AuthorizeResource;
import io.confluent.rbacapi.resources.v2.V2CloudAuthorizeResource;
import io.confluent.rbacapi.resources.v2.V2CloudRbacRoleBindingResource;
import io.confluent.rbacapi.resources.v2.V2CloudRolesResource;
import io.confluent.rbacapi.resources.v2.V2LookupResource;
import io.confluent.rbacapi.resources.v2.V2MetadataServiceResource;
import io.confluent.rbacapi.resources.v2.V2PrincipalsResource;
import io.confluent.rbacapi.resources.v2.V2RolesResource;
import io.confluent.rbacapi.rest.LeaderAwareApplication;
import io.confluent.rbacapi.rest.MdsWriterProxyServlet;
import io.confluent.rbacapi.rest.MdsWritesFilter;
import io.confluent.rbacapi.services.ClusterRegistryGatekeeper;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.rbacapi.services.MdsFeatures;
import io.confluent.rbacapi.services.RoleBindingProcessing;
import io.confluent.rbacapi.swagger.SwaggerFilesResource;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacapi.validation.common.ValidOperation;
import io.confluent.rbacapi.validation.common.ValidOptionalResourceType;
import io.confluent.rbacapi.validation.common.ValidResourceType;
import io.confluent.rbacapi.validation.common.ValidRole;
import io.confluent.rbacapi.validation.v1.MDSValidationConfigurationContextResolver;
import io.confluent.rbacapi.validation.v1.V1ValidRoleResourceType;
import io.confluent.rbacapi.validation.v2.V2ValidRoleFilter;
import io.confluent.rbacapi.validation.v2.V2ValidScopeResourceType;
import io.confluent.rest.Application;
import io.confluent.rest.RestConfig;
import io.confluent.rest.auth.AuthUtil;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.jackson.KafkaModule;
import io.confluent.tokenapi.errormappers.AuthenticationTokenExceptionMapper;
import io.confluent.tokenapi.jwt.JwtProvider;
import io.confluent.tokenapi.resources.v1.V1TokenResource;
import io.confluent.tokenapi.resources.v2.V2TokenResource;

import java.net.URL;
import java.security.PublicKey;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.stream.Collectors;

import javax.ws.rs.core.Configurable;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.Reconfigurable;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.utils.Utils;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.logging.MDSLoggingFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * The purpose of this app is to provide the RBAC interface (APIs) into the Security Metadata
 * Service. This application does not include any UIs, just the REST API.
 * <p>
 * Application handles AuthN (token/HTTP Basic) and AuthZ (security metadata).
 */
public class RbacApiApplication extends Application<RestConfig> implements Reconfigurable, LeaderAwareApplication {
  /**
   * Used by the security handler setup and by the audit log retention callback.
   */
  private static final Logger log = LoggerFactory.getLogger(RbacApiApplication.class);

  /**
   * Version tokens stored in the apiVersions sets; "1.0", "v2alpha1" and "v2" also appear as URL
   * prefixes in createSecurityHandler.
   */
  private static final String API_VERSION_1_0 = "1.0";
  private static final String API_VERSION_V2ALPHA1 = "v2alpha1";
  private static final String API_VERSION_V2 = "v2";
  private static final String API_VERSION_V2DATAPLANE = "v2dataplane";

  /**
   * Shared by the lookup, principals, operations and registry resources, by the audit log config
   * store, and by reconfiguration through the reconfigurables map.
   */
  protected final ClusterRegistryService clusterRegistryService;
  /**
   * The constructor registers extra Jackson modules on this mapper before any resource or the
   * message body provider receives it, so request bodies and resource-side serialization use the
   * same modules.
   */
  private final ObjectMapper objectMapper = MdsObjectMapperProvider.getObjectMapper();
  private final RbacApiAppConfig config;
  private final Authorizer authorizer;
  private final AuthStore authStore;
  private final CloudLifecycleService cloudLifecycleService;
  private final JwtProvider jwtProvider;
  private final AuthenticateCallbackHandler authenticateCallbackHandler;
  private final MdsWriterProxyServlet proxyWriter;
  private final DestinationTopicManager auditLogDestinationTopicManager;
  private final DynamicConfigAuditLogConfigStore auditLogConfigStore;
  private final String metadataClusterId;
  /**
   * Kafka cluster scope for the metadata cluster, built once from metadataClusterId and given to
   * SecurityMetadataAuthorizer.
   */
  private final Scope metadataClusterScope;
  private final ClusterRegistryGatekeeper clusterRegistryGatekeeper;
  private final SecurityMetadataAuthorizer metadataAuthorizer;
  /**
   * Name-to-component map whose values receive every configure, validate and reconfigure call made
   * on this application; a ConcurrentHashMap is used, and the three entries are added in the
   * constructor.
   */
  private final Map<String, Reconfigurable> reconfigurables;
  private final DynamicConfigurator dynamicConfigurator;
  private final MdsFeatures mdsFeatures;
  /**
   * Declared as the server authority type, but the constructor stores a cloud authority here when
   * the auth store supplies a cloud lifecycle service; the casts in setupResources depend on that
   * choice.
   */
  final ConfluentServerCrnAuthority v2alpha1CrnAuthority;
  private final FeatureConfigurationService featureConfigurationService;

  // Different versions will use different CRN authorities which might be used in resources.
  private final ConfluentServerCrnAuthority v1CrnAuthority = new ConfluentServerCrnAuthority();
  /**
   * Cloud CRN authority passed to the v2 role binding and dataplane authorize resources,
   * independent of the auth store type.
   */
  private final ConfluentCloudCrnAuthority v2CrnAuthority = new ConfluentCloudCrnAuthority(1000);

  /**
   * Maps the "api.flavor" value to the version tokens it enables; for example "CC_V2_TRANSITIONAL"
   * enables v2alpha1, v2 and v2dataplane, so all three resource groups are registered. An
   * unrecognised flavor yields null and setupResources then throws NullPointerException at its
   * first contains call.
   */
  private final Map<String, Set<String>> apiVersions = Utils.mkMap(
      Utils.mkEntry("CP", Utils.mkSet(API_VERSION_1_0)),
      Utils.mkEntry("CC", Utils.mkSet(API_VERSION_V2ALPHA1)),
      Utils.mkEntry("CC_V2", Utils.mkSet(API_VERSION_V2)),
      Utils.mkEntry("CC_V2_TRANSITIONAL", Utils.mkSet(API_VERSION_V2ALPHA1, API_VERSION_V2, API_VERSION_V2DATAPLANE)),
      Utils.mkEntry("CP_TRANSITIONAL", Utils.mkSet(API_VERSION_1_0, API_VERSION_V2ALPHA1)),
      Utils.mkEntry("CC_V2_DP", Utils.mkSet(API_VERSION_V2DATAPLANE))
  );

  // This makes sure that all java.util.logging is sent to SLF4j
  static {
    // Resetting first removes the default java.util.logging handlers, so records go only through
    // the SLF4J bridge installed next instead of being printed twice.
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();
  }

  /**
   * Wires all collaborators eagerly; authStore is dereferenced here, so it must be non-null, and
   * metadataClusterId must be non-null and non-empty or IllegalArgumentException is thrown after
   * the mapper and CRN authorities are already set up.
   */
  public RbacApiApplication(
      RbacApiAppConfig config,
      Authorizer authorizer,
      AuthStore authStore,
      JwtProvider jwtProvider,
      AuthenticateCallbackHandler authenticateCallbackHandler,
      String metadataClusterId,
      ConfluentAdmin internalAdminClient) {

    // Hands the config and the "/security" path to the base rest application.
    super(config, "/security");

    // Modules are registered on the mapper before it is passed to ClusterRegistryService and
    // MdsFeatures below, so those components see the full module set.
    this.objectMapper.registerModule(new MdsJacksonModule());

    // Register Module for serialize/deserialize Kafka objects
    this.objectMapper.registerModule(new KafkaModule());
    this.objectMapper.registerModule(new JavaTimeModule());

    this.config = config;
    this.authorizer = authorizer;
    this.authStore = authStore;

    // Initialize CRN authorities
    if (this.authStore instanceof CloudLifecycleServiceProvider) {
      // The lifecycle service exists only for auth stores that implement
      // CloudLifecycleServiceProvider; when it stays null, setupResources skips
      // CloudLifecycleResource and V2CloudRbacRoleBindingResource.
      cloudLifecycleService = ((CloudLifecycleServiceProvider) this.authStore).cloudLifecycleService();
      this.v2alpha1CrnAuthority = new ConfluentCloudCrnAuthority(1000);
    } else {
      cloudLifecycleService = null;
      this.v2alpha1CrnAuthority = new ConfluentServerCrnAuthority();
    }

    this.jwtProvider = jwtProvider;
    this.authenticateCallbackHandler = authenticateCallbackHandler;
    // One configurator over the internal admin client is shared by the cluster registry service
    // and the audit log config store.
    this.dynamicConfigurator = new DefaultDynamicConfigurator(internalAdminClient);

    if (metadataClusterId == null || metadataClusterId.isEmpty()) {
      throw new IllegalArgumentException("Metadata cluster id must be non-empty");
    }
    this.metadataClusterId = metadataClusterId;
    this.metadataClusterScope = Scope.kafkaClusterScope(this.metadataClusterId);

    this.proxyWriter = new MdsWriterProxyServlet(this);
    this.metadataAuthorizer = new SecurityMetadataAuthorizer(this.authorizer, this.metadataClusterScope);
    // The gatekeeper combines the authorizer, the auth store's cache and the metadata cluster id,
    // and ClusterRegistryService uses it below.
    this.clusterRegistryGatekeeper = new ClusterRegistryGatekeeper(
        this.authorizer,
        this.authStore.authCache(),
        metadataClusterId);

    this.clusterRegistryService = new ClusterRegistryService(objectMapper, clusterRegistryGatekeeper, dynamicConfigurator);
    this.auditLogDestinationTopicManager = new DestinationTopicManager(internalAdminClient);
    // The topic manager and the config store are configured once here from the original
    // properties; later changes reach them through reconfigure via the reconfigurables map.
    auditLogDestinationTopicManager.configure(config.originals());

    this.auditLogConfigStore =
        new DynamicConfigAuditLogConfigStore(clusterRegistryService, dynamicConfigurator);

    auditLogConfigStore.configure(config.originals());

    // Only these three components are registered, so configure, validateReconfiguration and
    // reconfigure on this application reach no other collaborator.
    this.reconfigurables = new ConcurrentHashMap<>();
    this.reconfigurables.put("auditLogDestinationTopicManager", auditLogDestinationTopicManager);
    this.reconfigurables.put("auditLogConfigStore", auditLogConfigStore);
    this.reconfigurables.put("clusterRegistryService", clusterRegistryService);

    // Baseline features are loaded here and then switched on by markTokenGenerationEnabled,
    // markTokenValidationEnabled and markBasicAuthEnabled in setupResources and
    // configureSecurityHandler, according to the auth settings.
    this.mdsFeatures = MdsFeatures.loadBaselineFeatures(this.objectMapper);
    this.featureConfigurationService = new FeatureConfigurationService();
  }

  @Override
  public boolean isLeader() {
    // Leadership is whatever the auth store reports as master writer; this application keeps no
    // leader state of its own.
    return authStore.isMasterWriter();
  }

  @Override
  public URL getLeader(String protocol) {
    // Delegates to the auth store for the master writer's URL in the given protocol.
    return authStore.masterWriterUrl(protocol);
  }

  @Override
  public Collection<URL> getNodes(String protocol) {
    // Delegates to the auth store for the URLs of its active nodes.
    return authStore.activeNodeUrls(protocol);
  }

  @Override
  protected void configurePreResourceHandling(ServletContextHandler context) {
    // Replaces Jetty's default error page handler for this context.
    context.setErrorHandler(new NoJettyDefaultStackTraceErrorHandler());
    context.addFilter(new FilterHolder(new MdsWritesFilter(this)), "/*", null);
    context.addServlet(new ServletHolder(proxyWriter), "/leader/*");
    // The application's SSL context factory is handed to the proxy servlet only when one exists.
    if (getSslContextFactory() != null) {
      proxyWriter.setSslContextFactory(getSslContextFactory());
    }
  }

  @Override
  public void setupResources(Configurable<?> context, RestConfig appConfig) {
    // Version tokens for the configured flavor; every later registration in this method is gated
    // on membership in this set.
    final Set<String> versions = apiVersions.get(config.getString("api.flavor"));
    // The role, operation and resource type validators are loaded from the auth cache's RBAC roles
    // before any resource is registered, through calls on the validator classes themselves rather
    // than on instances.
    ValidRole.RoleValidator
        .loadRoles(this.authStore.authCache().rbacRoles());
    V2ValidRoleFilter.RoleFilterValidator
        .loadRoles(this.authStore.authCache().rbacRoles());
    ValidOperation.OperationValidator
        .loadOperations(this.authStore.authCache().rbacRoles());
    ValidResourceType.ResourceTypeValidator
        .loadResourceType(this.authStore.authCache().rbacRoles());
    ValidOptionalResourceType.OptionalResourceTypeValidator.loadResourceType(
        this.authStore.authCache().rbacRoles());
    V1ValidRoleResourceType.RoleResourceTypeValidator
        .loadRoleResourceType(this.authStore.authCache().rbacRoles());
    V2ValidScopeResourceType.ScopeResourceTypeValidator
        .loadScopeResourceType(this.authStore.authCache().rbacRoles());

    // Workaround for proper nested bean validation.
    context.register(new MDSValidationConfigurationContextResolver());

    // Token resources are only registered for bearer authentication backed by a user store.
    String authMethod = config.getString(RestConfig.AUTHENTICATION_METHOD_CONFIG);
    // Read again in configureSecurityHandler; "NONE" means no backing user store.
    String userStore = config.getString("user.store");

    // Token issuing needs bearer authentication and a real user store; jwtProvider is configured
    // only on this path, and only then is token generation marked as a feature.
    if ("BEARER".equals(authMethod)
        && !"NONE".equals(userStore)) {
      jwtProvider.configure(config.originals());
      mdsFeatures.markTokenGenerationEnabled();

      // Flavors containing "1.0" get the V1 token endpoints and flavors containing "v2alpha1" get
      // the V2 ones; "CP_TRANSITIONAL" gets both.
      if (versions.contains(API_VERSION_1_0)) {
        // REST endpoints to create MDS auth tokens
        context.register(new V1TokenResource(jwtProvider));
      }

      if (versions.contains(API_VERSION_V2ALPHA1)) {
        // V2 Token endpoints
        context.register(new V2TokenResource(jwtProvider));
      }
    }

    // The OpenAPI files resource is registered only when "openapi.enable" is true.
    if (config.getBoolean("openapi.enable")) {
      context.register(new SwaggerFilesResource());
    }

    // Responsible for processing RoleBindings and performing validations
    RoleBindingProcessing roleBindingProcessing = new RoleBindingProcessing(
        this.authorizer, this.authStore.authCache());

    // Resources for AuthZ, Roles, and User/Group lookup.
    Long configuredTimeoutNanos = getConfiguredTimeoutNanos(config);

    // V1 Endpoints
    if (versions.contains(API_VERSION_1_0)) {
      // The features resource reflects whatever marks were applied to mdsFeatures before it is
      // read.
      context.register(new V1FeaturesResource(mdsFeatures));
      context.register(new V1AuthorizeResource(this.authorizer, this.metadataAuthorizer));
      context.register(new V1RolesResource(this.authStore.authCache().rbacRoles()));
      context.register(
          new V1LookupResource(
              this.authStore.authCache(), this.metadataAuthorizer, this.clusterRegistryService));
      // The cluster registry service is configured here from config.values() only when version 1.0
      // is enabled; this is in addition to any configure call routed through the reconfigurables
      // map.
      this.clusterRegistryService.configure(config.values());
      context.register(
          new V1PrincipalsResource(
              this.authStore,
              this.metadataAuthorizer,
              configuredTimeoutNanos,
              this.clusterRegistryService,
              this.v1CrnAuthority,
              this.objectMapper));
      context.register(new V1MetadataServiceResource(this.authStore, this.metadataClusterId));
      context.register(
          new V1AclResource(
              this.authStore,
              this.metadataAuthorizer,
              configuredTimeoutNanos
          )
      );
      context.register(new V1OperationsResource(
          roleBindingProcessing, this.metadataAuthorizer, this.clusterRegistryService));
      context.register(new V1UserGroupResource(this.authStore.authCache(), this.clusterRegistryService));
      context.register(new V1ClusterRegistryResource(clusterRegistryService));

      // Passing a method reference lets the audit log authorizer recompute the set of registered
      // Kafka cluster ids each time it calls it, instead of using a snapshot taken at startup.
      AuditLogConfigAuthorizer auditLogConfigAuthorizer =
          new AuditLogConfigAuthorizer(
              authorizer, metadataClusterId, this::getAllRegisteredKafkaClusterIds);

      // Taken from the original properties; when "advertised.listeners" is absent or not a String,
      // the credential extractor is null and the resource receives null.
      Object advertisedListeners =
          config.originals().get("advertised.listeners");

      CredentialExtractor credentialExtractor =
          advertisedListeners instanceof String
          ? new CredentialExtractor((String) advertisedListeners)
          : null;

      // Logs the update, then returns the topic manager's result unchanged to the audit log
      // resource.
      TopicRetentionUpdateCallback retentionUpdateCallback = update -> {
        // The guard keeps StringUtils.join from running when info logging is off.
        if (log.isInfoEnabled()) {
          log.info("Received an audit log destination topic retention time policy update. {}",
              StringUtils.join(update));
        }
        return auditLogDestinationTopicManager.update(update);
      };

      // The retention getter is passed as a method reference, so the resource reads the topic
      // manager's current value on each call.
      context.register(
          new V1AuditLogConfigResource(
              auditLogConfigAuthorizer,
              auditLogConfigStore,
              credentialExtractor,
              auditLogDestinationTopicManager::getTopicRetentionMillis,
              retentionUpdateCallback,
              configuredTimeoutNanos));
      // End v1 resources
    }

    // Storage service exists only for auth stores that implement
    // V2CloudRbacApiStorageServiceProvider; otherwise null is passed on to V2PrincipalsResource
    // and V2CloudRbacRoleBindingResource.
    V2CloudRbacStorageService storageService =
        this.authStore instanceof V2CloudRbacApiStorageServiceProvider
        ? ((V2CloudRbacApiStorageServiceProvider) this.authStore).getCloudRbacStorageService() : null;

    // The admin dash resource needs either the v2alpha1 or v2 version and a storage service; it
    // casts the v2alpha1 authority to the cloud type.
    if ((versions.contains(API_VERSION_V2ALPHA1) || versions.contains(API_VERSION_V2))
        && storageService != null) {
      context.register(new AdminDashResource(storageService,
          (ConfluentCloudCrnAuthority) this.v2alpha1CrnAuthority));
    }

    // V2 Endpoints
    if (versions.contains(API_VERSION_V2ALPHA1)) {
      // The v2alpha1 group reuses the v2alpha1 CRN authority chosen in the constructor, so its
      // CRNs follow the cloud or server form depending on the auth store.
      context.register(new V2AuthorizeResource(this.authorizer, this.metadataAuthorizer));
      context.register(new V2RolesResource(this.authStore.authCache().rbacRoles()));
      context.register(
          new V2LookupResource(
              this.authStore.authCache(), this.metadataAuthorizer, this.clusterRegistryService));
      context.register(
          new V2PrincipalsResource(
              this.authStore,
              this.metadataAuthorizer,
              configuredTimeoutNanos,
              this.clusterRegistryService,
              this.v2alpha1CrnAuthority,
              this.objectMapper,
              storageService,
              featureConfigurationService));
      context.register(new V2MetadataServiceResource(this.authStore, this.metadataClusterId));
      context.register(new MonitoringResource(this.authStore.authCache()));

      // This is CLC Servers specific resource.
      if (cloudLifecycleService != null) {
        // The cast holds because a non-null lifecycle service means the constructor stored a cloud
        // authority in v2alpha1CrnAuthority.
        context.register(
            new CloudLifecycleResource(
                this.metadataAuthorizer,
                cloudLifecycleService,
                (ConfluentCloudCrnAuthority) this.v2alpha1CrnAuthority,
                this.objectMapper));
      }

      // End v2alpha1 resources
    }

    // V2 components
    if (versions.contains(API_VERSION_V2)) {
      // This is Cloud Specific resource.
      if (cloudLifecycleService != null) {
        // Requires a lifecycle service, but storageService is checked separately and is passed
        // through as is, possibly null.
        context.register(new V2CloudRbacRoleBindingResource(
                this.authStore,
                storageService,
                this.metadataAuthorizer,
                this.v2CrnAuthority,
                featureConfigurationService));
      }
      // Registered for every flavor with the v2 token, whether or not the auth store is a cloud
      // store.
      context.register(new V2CloudRolesResource(this.authStore.authCache().rbacRoles()));
      // End v2 resources
    }

    // Only flavors with v2dataplane, "CC_V2_TRANSITIONAL" and "CC_V2_DP", get the cloud authorize
    // resource.
    if (versions.contains(API_VERSION_V2DATAPLANE)) {
      // Add the authorizer for the dataplane.
      context.register(new V2CloudAuthorizeResource(
          this.authorizer, this.metadataAuthorizer, this.v2CrnAuthority));
    }

    // Request logging
    context.register(new MDSLoggingFilter(
        java.util.logging.Logger.getLogger("io.confluent.mds.request.logger"),
        Level.INFO, LoggingFeature.Verbosity.PAYLOAD_TEXT,
        LoggingFeature.DEFAULT_MAX_ENTITY_SIZE));
  }

  @VisibleForTesting
  protected Long getConfiguredTimeoutNanos(RbacApiAppConfig appConfig) {
    // Converts "idle.timeout.ms" from milliseconds to nanoseconds by multiplying by one million;
    // for example 30000 ms becomes 30,000,000,000 ns, which is then given to the principals, ACL
    // and audit log resources.
    return appConfig.getLong("idle.timeout.ms") * 1000000L;
  }

  @Override
  public void onShutdown() {
  }

  @Override
  protected void registerJsonProvider(
      Configurable<?> context, RestConfig restConfig, boolean registerExceptionMapper) {
    // Only the MDS body provider, built on the shared mapper, is registered; the
    // registerExceptionMapper flag is not used here because exception mappers are registered in
    // registerExceptionMappers.
    context.register(new MdsJacksonMessageBodyProvider(objectMapper));
  }

  @Override
  protected void registerExceptionMappers(Configurable<?> context, RestConfig restConfig) {
    // Catch-all mapper for Throwable; JAX-RS picks the mapper whose type is closest to the thrown
    // exception, so the more specific mappers below still apply. The same instance is given to the
    // token and Kafka execution mappers.
    final ExceptionMapper<Throwable> fallbackMapper = new MdsUncaughtExceptionMapper();
    context.register(fallbackMapper);
    context.register(new MdsJacksonProcessingErrorMapper());
    context.register(new MdsJacksonParseErrorMapper());
    context.register(new MdsJacksonBindingErrorMapper());

    // Maps Jackson parse errors into an "expected error response".
    context.register(JsonParseExceptionMapper.class);
    context.register(new Mds400ExceptionMapper());
    context.register(new MdsValidationExceptionMapper());
    context.register(new ConstraintViolationExceptionMapper());
    context.register(new AuthenticationTokenExceptionMapper(fallbackMapper));
    context.register(new TimeoutExceptionMapper());
    context.register(new KafkaApiExceptionMapper(config));
    context.register(new KafkaExecutionExceptionMapper(config, fallbackMapper));
    context.register(new ClusterRegistryNoAccessExceptionMapper());
    context.register(new ClusterRegistryNotFoundExceptionMapper());
    context.register(new ClusterRegistryConflictExceptionMapper());
    context.register(new ClusterRegistryGenericClientErrorExceptionMapper());
    context.register(new ClusterRegistryUpdateExceptionMapper());
    context.register(new ClusterRegistryVerifyExceptionMapper());
    context.register(new CrnSyntaxExceptionMapper());
    context.register(new DeletedNonexistentResourceExceptionMapper());
  }

  @Override
  protected void configureSecurityHandler(ServletContextHandler context) {
    // The websocket context gets no security handler of its own.
    if (context.getContextPath().equals(config.getString(RestConfig.WEBSOCKET_PATH_PREFIX_CONFIG))) {
      return;
    }

    String authMethod = config.getString(RestConfig.AUTHENTICATION_METHOD_CONFIG);
    // With method NONE no security handler is installed and no feature marks are set.
    if (RestConfig.AUTHENTICATION_METHOD_NONE.equals(authMethod)) {
      return;
    }

    LoginService backingLoginService = null;
    String realm = config.getString(RestConfig.AUTHENTICATION_REALM_CONFIG);
    String userStore = config.getString("user.store");
    // Selects the backing login service; a null "user.store" would throw NullPointerException from
    // the string switch, and any unlisted value throws IllegalStateException.
    switch (userStore) {

      case "FILE": {
        String propPath = config.getString("user.store.file.path");
        // Users and credentials come from the properties file at "user.store.file.path".
        backingLoginService = new HashLoginService(realm, propPath);
        break;
      }

      case "LDAP": {
        // LDAP needs the callback handler from the constructor; without it, startup fails here.
        if (authenticateCallbackHandler == null) {
          throw new IllegalStateException(
              "LDAP authentication requested, but no authenticationCallback provided");
        }
        log.trace("Confluent authenticate callback handler is enabled.");
        backingLoginService = new MdsLoginService(realm, authenticateCallbackHandler);
        break;
      }

      // The backing login service stays null; with BEARER this leads to the JWT-only login service
      // below.
      case "NONE":
        // Allowed. Just leave backingLoginService empty.
        log.info("No user store configured. Disabling basic auth.");
        break;

      default:
        throw new IllegalStateException(
            "Invalid user store config of " + userStore);
    }

    // Common setup for all authentication methods; NONE has already returned above.
    ConstraintSecurityHandler securityHandler = createSecurityHandler();
    // One basic authenticator instance is used directly for BASIC and wrapped for BEARER.
    MdsBasicAuthenticator mdsBasicAuthenticator = new MdsBasicAuthenticator();

    // Selects the authenticator and login service; an unknown method throws IllegalStateException
    // after the user store has already been checked.
    switch (authMethod) {
      case "BASIC":
        mdsFeatures.markBasicAuthEnabled();
        securityHandler.setAuthenticator(mdsBasicAuthenticator);
        securityHandler.setLoginService(backingLoginService);
        break;

      case "BEARER":
        mdsFeatures.markTokenValidationEnabled();
        // Wraps the basic authenticator together with MdsBasicAuthenticator.MDS_NO_AUTH_ENDPOINTS,
        // so bearer and basic credentials are handled by one authenticator.
        securityHandler.setAuthenticator(new OAuthOrBasicAuthenticator(
            mdsBasicAuthenticator,
            MdsBasicAuthenticator.MDS_NO_AUTH_ENDPOINTS));

        // Configure the LoginService to handle validating tokens. This follows a more complicated
        // path as it can now handle both BEARER tokens as well as basic auth.
        if (userStore.equals("NONE")) {
          // With no user store, tokens are checked by a JwtAuthenticator built from the original
          // properties, basic auth is not marked as enabled, and there is no fallback login
          // service.
          JwtLoginService jwtLoginService = new JwtLoginService(
              realm,
              new JwtAuthenticator(new JwtAuthenticatorConfig(config.originals())));
          securityHandler.setLoginService(jwtLoginService);
        } else {
          // With a user store, tokens are checked against this application's own JWT provider key
          // and issuer, and the backing store is combined with it, so basic auth is marked as
          // enabled.
          PublicKey publicKey = jwtProvider.getPublicKey();
          JwtLoginService jwtLoginService = new JwtLoginService(realm, jwtProvider.issuer,
              Collections.singletonList(publicKey), "");
          mdsFeatures.markBasicAuthEnabled();

          securityHandler.setLoginService(
              new JwtWithFallbackLoginService(jwtLoginService, backingLoginService));
        }
        break;

      default:
        throw new IllegalStateException("Invalid authentication config of " + authMethod);
    }

    // Installed only after both switches succeed, so a bad config leaves the context without a
    // half-built handler.
    context.setSecurityHandler(securityHandler);
  }

  @Override
  protected ConstraintSecurityHandler createSecurityHandler() {
    // Requires authentication under the 1.0, v2alpha1 and v2 prefixes, then adds the unsecured
    // constraints that AuthUtil derives from the config.
    String realm = this.config.getString(RestConfig.AUTHENTICATION_REALM_CONFIG);
    ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();

    securityHandler.addConstraintMapping(createSecurePathConstraint("/1.0/*"));
    securityHandler.addConstraintMapping(createSecurePathConstraint("/v2alpha1/*"));
    securityHandler.addConstraintMapping(createSecurePathConstraint("/v2/*"));

    securityHandler.setRealmName(realm);

    AuthUtil.createUnsecuredConstraints(this.config).forEach(securityHandler::addConstraintMapping);
    return securityHandler;
  }

  private ConstraintMapping createSecurePathConstraint(String pathSpec) {
    // Every mapping built here requires authentication.
    Constraint constraint = new Constraint();
    constraint.setAuthenticate(true);

    // When the roles setting equals the default, it is replaced by Jetty's "**", which accepts any
    // authenticated user whatever their roles.
    List<String> roles = this.config.getList(RestConfig.AUTHENTICATION_ROLES_CONFIG);
    if (roles.equals(RestConfig.AUTHENTICATION_ROLES_DEFAULT)) {
      roles = Collections.singletonList("**");
    }

    constraint.setRoles(roles.toArray(new String[0]));

    ConstraintMapping mapping = new ConstraintMapping();
    mapping.setConstraint(constraint);
    // Applies to all HTTP methods; with CORS enabled, OPTIONS is omitted so preflight requests
    // pass without credentials.
    mapping.setMethod("*");

    if (AuthUtil.isCorsEnabled(this.config)) {
      // Allow CORS OPTIONS calls even for authenticated URLs
      mapping.setMethodOmissions(new String[]{"OPTIONS"});
    }

    mapping.setPathSpec(pathSpec);
    return mapping;
  }

  /**
   * Collects the "kafka-cluster" entry of each unrestricted Kafka cluster's scope into a set, so
   * two registry entries with the same cluster id yield one id.
   */
  private Set<String> getAllRegisteredKafkaClusterIds() {
    return clusterRegistryService
        .getUnrestrictedClusters(ClusterType.KAFKA_CLUSTER)
        .stream()
        .map(info ->
            info.getScope().clusters().get("kafka-cluster"))
        .collect(Collectors.toSet());
  }

  @Override
  public Set<String> reconfigurableConfigs() {
    // Union of every component's reconfigurable keys; a key named by several components appears
    // once.
    Set<String> result = new HashSet<>();
    reconfigurables.values().forEach(r -> result.addAll(r.reconfigurableConfigs()));
    return result;
  }

  @Override
  public void validateReconfiguration(Map<String, ?> map) throws ConfigException {
    // Each component validates the same map; the first ConfigException stops the loop and
    // propagates to the caller.
    reconfigurables.values().forEach(r -> r.validateReconfiguration(map));
  }

  @Override
  public void reconfigure(Map<String, ?> map) {
    // Applies the map to each component in turn; if one throws, the components not yet reached are
    // left unchanged.
    reconfigurables.values().forEach(r -> r.reconfigure(map));
  }

  @Override
  public void configure(Map<String, ?> map) {
    // Forwards the map to all three components; two of them were also configured from the original
    // properties in the constructor.
    reconfigurables.values().forEach(r -> r.configure(map));
  }
}
