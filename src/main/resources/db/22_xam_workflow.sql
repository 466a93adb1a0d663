-- XAM workflow: a sequence's rules make tasks of job definitions for the instance the sequence was started
-- for (a sequence state); a task is handled in the dialog of its job, then done, and the rules give the next.
create table xam_sequence (
  sequence_id numeric primary key default nextval('xam_seq'),
  sequence_name varchar(100) not null,
  sequence_code varchar(20) not null,
  job_count numeric,
  deleted numeric not null default 0
);

-- who carries out the tasks of a job: CHY is a dialog of this application (functions in xam_handler_chy)
create table xam_handler (
  handler_id numeric primary key default nextval('xam_seq'),
  handler_name varchar(100) not null,
  handler_code varchar(20) not null unique,
  handler_active numeric not null default 1
);

-- a job: the dialog (job_action) that handles its tasks, called with its parameters; role_id is the XAM
-- role (a group, xam_roles) whose members handle the tasks, NULL: every user
create table xam_jobdef (
  jobdef_id numeric primary key default nextval('xam_seq'),
  job_name varchar(50) not null,
  job_action varchar(128) not null,
  handler_id numeric not null references xam_handler,
  role_id numeric references gen_ug,
  priority numeric,
  deleted numeric not null default 0
);

create sequence xam_seq_job_param_id;

create table xam_job_param (
  param_id numeric primary key default nextval('xam_seq_job_param_id'),
  jobdef_id numeric not null references xam_jobdef,
  param_order numeric,
  param_name varchar(50),
  param_data varchar(256),
  param_type numeric default 2
);

-- a rule of a sequence makes a task of its job for an instance of its context (NULL: any): at the start
-- (is_init 1), after a task of prev_jobdef_id is done, or on event U, C or D of the instance; the condition
-- is an SQL boolean expression ($1 the instance, $2 its subject, $3 the intake; empty: true); default rules
-- (is_default 1) apply when no other rule of the same moment does; rule_prio orders the tasks
create table xam_rule (
  rule_id numeric primary key default nextval('xam_seq'),
  sequence_id numeric not null references xam_sequence,
  context_id numeric references xam_context,
  jobdef_id numeric not null references xam_jobdef,
  prev_jobdef_id numeric references xam_jobdef,
  rule_condition varchar(1024),
  rule_prio numeric,
  is_init numeric not null default 0,
  is_default numeric not null default 0,
  event char(1),
  dialog varchar(128)
);

-- a started sequence for an instance; parameters hold the start parameters and the key instance_id
create table xam_sequence_state (
  state_id numeric primary key default nextval('xam_seq'),
  sequence_id numeric not null references xam_sequence,
  instance_id numeric,
  subject_id numeric,
  parameters hstore
);

-- has_seen: 0 new, 1 opened, 2 done (last_run_date); instance_id: the instance picked or made for the task
create table xam_task (
  task_id numeric primary key default nextval('xam_seq'),
  state_id numeric not null references xam_sequence_state,
  jobdef_id numeric not null references xam_jobdef,
  instance_id numeric,
  active_date timestamp not null default now(),
  last_run_date timestamp,
  has_seen numeric not null default 0
);
create index xam_task_state on xam_task (state_id);
