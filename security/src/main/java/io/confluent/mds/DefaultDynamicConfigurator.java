/*
 * Sets one broker config on each node that describeCluster reports. It sends one incremental SET
 * per broker and returns a future that completes when every alteration has completed.
 */
package io.confluent.mds;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.config.ConfigResource;

/** Dynamic configs through the admin client: set on every broker of the cluster. */
public class DefaultDynamicConfigurator implements DynamicConfigurator {

  private final ConfluentAdmin adminClient;

  public DefaultDynamicConfigurator(ConfluentAdmin adminClient) {
    this.adminClient = Objects.requireNonNull(adminClient);
  }

  @Override
  public CompletableFuture<Void> setBrokerConfig(String name, String value) {
    AlterConfigOp set = new AlterConfigOp(new ConfigEntry(name, value), AlterConfigOp.OpType.SET);
    // The node list is fetched first. Each broker id then maps to its own BROKER ConfigResource
    // with the same single SET op, and all() fails if any broker's update fails.
    return adminClient.describeCluster().nodes().toCompletionStage()
        .thenCompose(nodes -> adminClient.incrementalAlterConfigs(nodes.stream().collect(
            Collectors.toMap(node -> new ConfigResource(ConfigResource.Type.BROKER, node.idString()),
                node -> List.of(set)))).all().toCompletionStage())
        .toCompletableFuture();
  }
}
