-- Schema of the role binding store (PostgreSQL 15+). The jOOQ classes are generated from this file.

CREATE SEQUENCE role_binding_id_seq;
CREATE SEQUENCE role_binding_change_id_seq;
CREATE SEQUENCE extractor_events_kafka_message_sequence_id;

CREATE TABLE role_binding (
  id VARCHAR(255) NOT NULL PRIMARY KEY,
  user_id VARCHAR(255) NOT NULL,
  role_name VARCHAR(255) NOT NULL,
  organization_id VARCHAR(255),
  account_id VARCHAR(255),
  cloud_cluster_id VARCHAR(255),
  cluster_type VARCHAR(255),
  logical_cluster_id VARCHAR(255),
  resource_type VARCHAR(255),
  resource_name VARCHAR(255),
  pattern_type VARCHAR(255),
  created TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  modified TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  created_by VARCHAR(255) NOT NULL,
  modified_by VARCHAR(255) NOT NULL,
  deleted BOOLEAN NOT NULL DEFAULT FALSE,
  reason JSONB,
  last_change_id BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE extractor_publisher_state (
  events_kafka_message_sequence_id BIGINT NOT NULL,
  role_binding_last_change_id BIGINT NOT NULL,
  publish_type VARCHAR(32) NOT NULL,
  created TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

/* [jooq ignore start] */
-- One undeleted row per binding identity; NULLs compare equal, so ON CONFLICT finds duplicates.
CREATE UNIQUE INDEX role_binding_identity ON role_binding (user_id, role_name, organization_id,
  account_id, cloud_cluster_id, cluster_type, logical_cluster_id, resource_type, resource_name,
  pattern_type) NULLS NOT DISTINCT WHERE NOT deleted;

-- Every insert and update takes a new change id and sets the modification time.
CREATE FUNCTION role_binding_changed() RETURNS trigger AS $$
BEGIN
  NEW.last_change_id := nextval('role_binding_change_id_seq');
  NEW.modified := CURRENT_TIMESTAMP;
  RETURN NEW;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER role_binding_change BEFORE INSERT OR UPDATE ON role_binding
  FOR EACH ROW EXECUTE FUNCTION role_binding_changed();
/* [jooq ignore stop] */

-- The admin bindings, with no organization.
INSERT INTO role_binding (id, user_id, role_name, created_by, modified_by)
  VALUES ('rb-admin', 'admin', 'OrganizationAdmin', 'schema', 'schema');
