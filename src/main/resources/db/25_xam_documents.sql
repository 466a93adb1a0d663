-- Documents. The document structure is a template tree from the node ROOT; a node with an XAM address
-- holds one folder per instance at that address (named by the instance id), under which its child nodes
-- repeat. Below any node users keep folders and documents; a document has versions, each a file of the
-- document store (gen_document). Rights: the per-group rights (gen_acl by acl_id, and for a structure
-- node xam_doc_structure_auth) of the nearest folder or node up the tree that has any stored.
create table xam_doc_structure (
  structure_id numeric primary key default nextval('xam_seq'),
  parent_id numeric references xam_doc_structure,
  name varchar(256) not null,
  xam_address varchar(500),
  sym_link numeric references xam_doc_structure,
  acl_id numeric not null default nextval('xam_seq'),
  deleted numeric not null default 0
);

-- the rights of a role (group) on a structure node, 1 granted
create table xam_doc_structure_auth (
  structure_id numeric not null references xam_doc_structure,
  role_id numeric not null references gen_ug,
  auth_create numeric not null default 0,
  auth_read numeric not null default 0,
  auth_update numeric not null default 0,
  auth_delete numeric not null default 0,
  primary key (structure_id, role_id)
);

-- a folder and a document sit at a place: a structure node, the instance there (none above the first
-- node with an address) and the folder they are in (none at the node itself)
create table xam_doc_folder (
  folder_id numeric primary key default nextval('xam_seq'),
  parent_id numeric references xam_doc_folder,
  structure_id numeric not null references xam_doc_structure,
  instance_id numeric references xam_instance,
  name varchar(256) not null,
  acl_id numeric not null default nextval('xam_seq'),
  created_date timestamp not null default now(),
  deleted numeric not null default 0
);

-- locked 1 keeps a document from being renamed, moved or deleted (2 and 0 are not locked)
create table xam_document (
  doc_id numeric primary key default nextval('xam_seq'),
  folder_id numeric references xam_doc_folder,
  structure_id numeric not null references xam_doc_structure,
  instance_id numeric references xam_instance,
  name varchar(256) not null,
  locked numeric not null default 0,
  created_date timestamp not null default now(),
  deleted numeric not null default 0
);

-- is_last 1 marks the current version
create table xam_doc_version (
  version_id numeric primary key default nextval('xam_seq'),
  doc_id numeric not null references xam_document,
  version_nr numeric not null,
  doc_file_id numeric not null references gen_document,
  is_last numeric not null default 1,
  created_by numeric references gen_ug,
  created_date timestamp not null default now()
);

-- the materialised views of a context (exported with its subject)
create table xam_matview (
  context_id numeric not null references xam_context,
  mv_name varchar(100) not null,
  primary key (context_id, mv_name)
);
