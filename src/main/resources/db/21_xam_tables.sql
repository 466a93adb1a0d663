-- XAM, the record store: contexts (record types) with their questions (fields), navigation, instances
-- (records) with intakes (saves) and answers, tags, subjects, roles and the rights of roles on contexts.
create sequence xam_seq start with 100000;

-- DATA contexts hold the instances; LIST, VIEW and LISTVIEW contexts show them (columns, form, form
-- with a grid of children) in the dialog named here
create table xam_contexttype (
  contexttype_id numeric primary key,
  contexttype_name varchar(30) not null unique,
  dialog varchar(100)
);

create table xam_context (
  context_id numeric primary key default nextval('xam_seq'),
  contexttype_id numeric not null references xam_contexttype,
  context_name varchar(100) not null,
  context_code varchar(50) unique,
  -- a data context: its parent data context, -1 at the root; any other context: its data context
  parent_id numeric not null default -1,
  -- a question whose answer (answer_number) names the context an instance opens in
  view_attribute numeric,
  layout varchar(255),
  -- the library domain the context is exported in, and its id there (xam_lib)
  lib_domain_id numeric,
  lib_guid numeric,
  use_overlay numeric,
  acl_id numeric
);

-- the data context of every context (a data context is its own)
create table xam_data_context (
  context_id numeric primary key references xam_context,
  data_context_id numeric not null references xam_context
);

-- the default context of a type for a context, e.g. the list and the view context of a data context
create table xam_context_default (
  context_id numeric not null references xam_context,
  contexttype_id numeric not null references xam_contexttype,
  default_context_id numeric not null references xam_context,
  primary key (context_id, contexttype_id)
);

create table xam_tag (
  tag_id numeric primary key default nextval('xam_seq'),
  tag varchar(100) not null unique
);

-- 4-digit ids: the save takes the question id from the last 4 characters of a form field id
create table xam_question (
  question_id numeric primary key check (question_id between 1000 and 9999),
  questiontype_id numeric not null references xam_questiontype,
  question_text varchar(255) not null,
  question_help varchar(1000),
  question_name varchar(100),
  question_image varchar(255),
  set_id numeric,
  set_order numeric,
  lib_domain_id numeric,
  lib_organisation varchar(2),
  lib_guid numeric
);

-- a question of a context; display_order 1 is the instance's name; the rights are bit masks with bit
-- 2^(position-1) per role position (xam_role_position); NULL grants every role
create table xam_context_question (
  context_id numeric not null references xam_context,
  question_id numeric not null references xam_question,
  display_order numeric not null,
  displaytype_id numeric not null references xam_displaytype,
  tag_id numeric references xam_tag,
  mandatory numeric not null default 0,
  default_value varchar(255),
  rights_view numeric,
  rights_create numeric,
  rights_edit numeric,
  -- a question of a set (set_id the set question) in its order; the library id (xam_lib)
  set_id numeric,
  set_order numeric,
  multiple numeric,
  dashboard_order numeric,
  is_reference numeric,
  lib_guid numeric,
  primary key (context_id, question_id)
);

-- the answer options of a choice question, with their texts per language
create table xam_questionanswer (
  questionanswer_id numeric primary key default nextval('xam_seq'),
  question_id numeric not null references xam_question,
  questionanswer_value varchar(256) not null,
  questionanswer_order numeric,
  questionanswer_hasmanualinput numeric not null default 0,
  lib_guid numeric
);

create table xam_questionanswer_lang (
  questionanswer_id numeric not null references xam_questionanswer,
  lang varchar(5) not null,
  questionanswer_value varchar(256) not null,
  primary key (questionanswer_id, lang)
);

-- what a form does when a question gets an answer (action on the questions in dst_question_id, a comma list)
create table xam_context_question_event (
  context_question_event_id numeric primary key default nextval('xam_seq'),
  context_id numeric not null references xam_context,
  question_id numeric not null references xam_question,
  answer varchar(256),
  action varchar(50),
  dst_question_id varchar(1000)
);

-- a question whose picked instance fills target questions from the source attribute (a tag)
create table xam_context_question_mapping (
  context_id numeric not null references xam_context,
  question_id numeric not null references xam_question,
  target_question_id numeric not null references xam_question,
  source_attr varchar(100),
  primary key (context_id, question_id, target_question_id)
);

-- option lists evaluated from their text by type: 1 SQL, 2 XAM address, 3 JSON
create table xam_named_set (
  nds_id numeric primary key default nextval('xam_seq'),
  nds_name varchar(100) not null,
  nds_text varchar(500),
  nds_type numeric not null default 1
);

-- queries (type 1 SQL, 2 grid, 3 JSON) that give the options of a query-select question (xam_questionquery)
create table xam_query (
  query_id numeric primary key default nextval('xam_seq'),
  query_name varchar(100) not null,
  query_text varchar(500),
  query_type numeric not null default 1,
  lib_guid numeric
);

create table xam_questionquery (
  question_id numeric not null references xam_question,
  query_id numeric not null references xam_query,
  primary key (question_id, query_id)
);

-- the menu tree; type BUTTON or OVBUTTON is a button of its parent; roles are the groups (gen_ug ug_id)
-- that see the entry; add/view/edit_context -1 or 0 is none; address is an XAM address
create table xam_navigation (
  nav_id numeric primary key default nextval('xam_seq'),
  parent_id numeric not null default -1,
  label varchar(100) not null,
  context_id numeric references xam_context,
  url varchar(500),
  type varchar(20) not null default 'MENU',
  roles numeric[] not null default '{}',
  nav_order numeric not null default 0,
  is_default numeric not null default 0,
  deleted numeric not null default 0,
  add_context numeric,
  view_context numeric,
  edit_context numeric,
  address varchar(500)
);

-- who or what intakes are about and who fills them in: type USER with ext_id the gen_ug user (made for
-- every new user), or an instance's subject with ext_id the instance
create table xam_subject (
  subject_id numeric primary key default nextval('xam_seq'),
  type varchar(30) not null,
  ext_id numeric,
  subject_description varchar(255)
);

create function xam_subject_for_user() returns trigger language plpgsql as $$
begin
  insert into xam_subject (type, ext_id) values ('USER', new.ug_id);
  return new;
end
$$;

create trigger xam_subject_for_user after insert on gen_ug for each row when (new.type = 0)
  execute function xam_subject_for_user();

create view xam_subject_user as
  select s.subject_id, u.ug_name subject_description, u.ug_id
  from xam_subject s join gen_ug u on u.ug_id = s.ext_id
  where s.type = 'USER';

-- the XAM roles are the user groups (gen_ug type 1)
create view xam_roles as
  select ug_id role_id, coalesce(displayname, ug_name) role_name from gen_ug where type = 1;

-- a role's bit in the rights masks of xam_context_question
create table xam_role_position (
  role_id numeric primary key references gen_ug,
  position numeric not null unique check (position >= 1)
);

-- the rights of a role (group) on a context, 1 granted; a user has the rights of all its groups
create table xam_context_auth (
  context_id numeric not null references xam_context,
  role_id numeric not null references gen_ug,
  auth_create numeric,
  auth_read numeric,
  auth_update numeric,
  auth_inactive numeric,
  auth_delete numeric,
  lib_guid numeric,
  primary key (context_id, role_id)
);

-- a record in a data context, under its parent; parent_path holds the ancestors, root first
create table xam_instance (
  instance_id numeric primary key default nextval('xam_seq'),
  context_id numeric not null references xam_context,
  subject_id numeric references xam_subject,
  parent_id numeric references xam_instance,
  parent_path numeric[] not null default '{}',
  deleted numeric not null default 0
);
create index xam_instance_parent on xam_instance (parent_id);
create index xam_instance_context on xam_instance (context_id);

-- one save of a form; dirty_flag -1 is a draft
create table xam_intake (
  intake_id numeric primary key default nextval('xam_seq'),
  subject_id numeric references xam_subject,
  context_id numeric references xam_context,
  filling_subject_id numeric references xam_subject,
  dirty_flag numeric not null default 0,
  intake_date timestamp not null default now()
);

-- every answer ever saved, typed by question type; the rows of one intake for a question (several for
-- a multiple choice or a set) replace those of earlier intakes; context_id is the data context
create table xam_intake_answer (
  intake_answer_id numeric primary key default nextval('xam_seq'),
  intake_id numeric not null references xam_intake,
  instance_id numeric not null references xam_instance,
  question_id numeric not null references xam_question,
  context_id numeric references xam_context,
  subject_id numeric,
  filling_subject_id numeric,
  questiontype_id numeric references xam_questiontype,
  question_text varchar(255),
  tag_id numeric references xam_tag,
  set_sequence numeric,
  questionanswer_id numeric,
  answer_text varchar(4000),
  answer_number numeric,
  answer_date pg_catalog.date,
  intake_answer_file numeric,
  oldanswer_text varchar(4000),
  oldanswer_number numeric,
  oldanswer_date pg_catalog.date,
  history_dirty_flag numeric not null default 0,
  intake_date timestamp not null default now(),
  -- the order of the answer rows: the newest has the highest
  intake_sequence numeric not null default nextval('xam_seq'),
  rights_view numeric,
  rights_create numeric,
  rights_edit numeric
);
create index xam_intake_answer_instance on xam_intake_answer (instance_id, question_id);

-- the current answers: those of the newest saved (not draft) intake per instance and question; the view
-- can be updated like its table
create view xam_intake_answer_actual as
  select a.* from xam_intake_answer a
  where a.intake_id not in (select intake_id from xam_intake where dirty_flag = -1)
  and not exists (select 1 from xam_intake_answer b
    where b.instance_id = a.instance_id and b.question_id = a.question_id and b.intake_id > a.intake_id
    and b.intake_id not in (select intake_id from xam_intake where dirty_flag = -1));
