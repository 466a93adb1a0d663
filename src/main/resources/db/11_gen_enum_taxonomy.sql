-- gen_enum*: choice lists (types and values); gen_taxonomy*: taxonomies; each with its texts per language.
create sequence gen_enum_seq;

create table gen_enum_type (
  enum_type_id numeric primary key default nextval('gen_enum_seq'),
  enum_type_code varchar(50) not null unique,
  enum_type_name varchar(50),
  enum_type_desc varchar(256),
  enum_hierarchical numeric not null default 0,
  -- the xam_displaytype whose question type gives the kind of value (txt, num, date)
  enum_type_display_id numeric,
  enum_type_searchable numeric not null default 1
);

create table gen_enum (
  enum_id numeric primary key default nextval('gen_enum_seq'),
  enum_type_id numeric not null references gen_enum_type,
  enum_parent_id numeric references gen_enum,
  enum_text_val varchar(4000),
  enum_numeric_val numeric,
  enum_date_val date,
  enum_desc varchar(256),
  sortorder numeric
);

create table gen_enum_language (
  enum_language_id numeric primary key default nextval('gen_enum_seq'),
  enum_id numeric not null references gen_enum,
  enum_desc varchar(256),
  lang varchar(5) not null references gen_language,
  unique (enum_id, lang)
);

create sequence gen_taxonomy_seq;

create table gen_taxonomy_type (
  txnt_id numeric primary key default nextval('gen_taxonomy_seq'),
  txnt_code varchar(50) not null unique,
  txnt_name varchar(50),
  txnt_desc varchar(256),
  txnt_hierarchical numeric not null default 0,
  txnt_searchable numeric not null default 1
);

create table gen_taxonomy (
  txn_id numeric primary key default nextval('gen_taxonomy_seq'),
  txn_parent_id numeric references gen_taxonomy,
  txn_name varchar(50),
  txn_desc varchar(256),
  txnt_id numeric not null references gen_taxonomy_type,
  deleted numeric not null default 0,
  sortorder numeric
);

create table gen_taxonomy_language (
  txn_language_id numeric primary key default nextval('gen_taxonomy_seq'),
  txn_id numeric not null references gen_taxonomy,
  txn_desc varchar(256),
  lang varchar(5) not null references gen_language,
  unique (txn_id, lang)
);
