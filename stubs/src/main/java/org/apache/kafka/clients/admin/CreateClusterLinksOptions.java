/* Stand-in, part of the admin client extension in ConfluentAdmin. */
package org.apache.kafka.clients.admin;

public class CreateClusterLinksOptions extends AbstractOptions<CreateClusterLinksOptions> {

  private boolean validateLink;
  private boolean validateOnly;

  public CreateClusterLinksOptions validateLink(boolean validateLink) {
    this.validateLink = validateLink;
    return this;
  }

  public boolean validateLink() {
    return validateLink;
  }

  public CreateClusterLinksOptions validateOnly(boolean validateOnly) {
    this.validateOnly = validateOnly;
    return this;
  }

  public boolean validateOnly() {
    return validateOnly;
  }
}
