/* Stand-in for the broker-side admin client extension (cluster links, broker removal). */
package org.apache.kafka.clients.admin;

import java.util.Collection;
import java.util.List;

/**
 * Declares four calls; the broker's own interface offers many more.
 */
public interface ConfluentAdmin extends Admin {

  DescribeClusterLinksResult describeClusterLinks(DescribeClusterLinksOptions options);

  CreateClusterLinksResult createClusterLinks(
      Collection<NewClusterLink> clusterLinks, CreateClusterLinksOptions options);

  DeleteClusterLinksResult deleteClusterLinks(
      Collection<String> linkNames, DeleteClusterLinksOptions options);

  RemoveBrokersResult removeBrokers(List<Integer> brokersToRemove, RemoveBrokersOptions options);
}
