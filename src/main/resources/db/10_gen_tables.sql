-- gen_*: users and groups, roles, settings, languages.
create sequence gen_ug_seq;

create table gen_roles (
  role_id numeric primary key,
  role_code varchar(30) not null unique,
  role_description varchar(100)
);

-- users (type 0) and groups (type 1)
create table gen_ug (
  ug_id numeric primary key default nextval('gen_ug_seq'),
  ug_name varchar(50) not null unique,
  displayname varchar(100),
  type numeric not null default 0,
  is_active numeric not null default 1,
  passwd varchar(50),
  emailaddress varchar(100),
  role_id numeric references gen_roles,
  org_id numeric,
  user_lang varchar(5),
  last_login timestamp
);

-- membership of a user (child_ug_id) in a group (ug_id)
create table gen_ug_childs (
  ug_id numeric not null references gen_ug,
  child_ug_id numeric not null references gen_ug,
  is_default numeric not null default 0,
  primary key (ug_id, child_ug_id)
);

create view gen_login as
  select u.ug_id userid, u.ug_name username, r.role_code role, u.role_id, u.user_lang
  from gen_ug u join gen_roles r on r.role_id = u.role_id
  where u.type = 0 and u.is_active = 1;

create table gen_ini (
  ini_keyword varchar(100) primary key,
  ini_int_value numeric,
  ini_date_value date,
  ini_str_value varchar(4000)
);

create table gen_language (
  lang varchar(5) primary key
);

-- an employee, linked to the user who is that employee
create table medewerker (
  medewerker_id numeric primary key,
  ug_id numeric references gen_ug
);

-- the rights of a group (or user) on an ACL, which folders and contexts name by acl_id
create table gen_acl (
  acl_id numeric not null,
  ug_id numeric not null references gen_ug,
  acl_type numeric,
  auth_create numeric not null default 0,
  auth_read numeric not null default 0,
  auth_update numeric not null default 0,
  auth_delete numeric not null default 0,
  auth_inactive numeric not null default 0,
  auth_acl numeric not null default 0,
  primary key (acl_id, ug_id)
);

-- the files of the document store (DOCSTORE_BASE): name is the storage path below it, size in bytes
create sequence gen_document_seq;

create table gen_document (
  doc_id numeric primary key default nextval('gen_document_seq'),
  title varchar(255),
  name varchar(1000),
  size numeric
);
