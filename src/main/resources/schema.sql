CREATE TABLE person (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  uid UUID NOT NULL,
  tenant_id BIGINT NOT NULL,
  first_name VARCHAR(255) NOT NULL,
  last_name VARCHAR(255) NOT NULL,
  title VARCHAR(255),
  additional_title VARCHAR(255),
  email VARCHAR(255) NOT NULL,
  active BOOLEAN NOT NULL,
  blocked BOOLEAN DEFAULT FALSE NOT NULL,
  deleted BOOLEAN DEFAULT FALSE NOT NULL,
  image VARCHAR(1024),
  password_hash VARCHAR(255)
);

CREATE TABLE imported_person (
  person_id BIGINT NOT NULL REFERENCES person (id),
  external_id VARCHAR(255) NOT NULL,
  tenant_id BIGINT NOT NULL,
  import_date TIMESTAMP NOT NULL,
  import_method VARCHAR(32) NOT NULL
);
