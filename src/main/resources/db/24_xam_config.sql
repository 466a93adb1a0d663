-- XAM configuration: the alerts of a context and their mails, and the library domains that contexts
-- are exported in (xam_lib).
create table xam_alert_email_def (
  email_id numeric primary key default nextval('xam_seq'),
  dialog varchar(100),
  email_name varchar(100) not null
);

-- an alert for a role: global (no question) or when a question gets an answer (answer_val; for choice
-- questions the answer's id)
create table xam_alert_def (
  alertdef_id numeric primary key default nextval('xam_seq'),
  context_id numeric not null references xam_context,
  question_id numeric references xam_question,
  answer_val varchar(256),
  role_id numeric references gen_ug,
  prio numeric,
  alert_text varchar(1000),
  email_id numeric references xam_alert_email_def,
  lib_domain_id numeric,
  lib_organisation varchar(2),
  lib_guid numeric
);

-- a set of contexts (with their questions, answers, alerts and rights) exported together; lib_version
-- counts the saves, lib_guid is its library id
create table xam_lib_domain (
  lib_domain_id numeric primary key default nextval('xam_seq'),
  lib_domain_name varchar(50) not null,
  lib_organisation varchar(2),
  lib_version numeric not null default 1,
  lib_guid numeric default nextval('xam_seq')
);
