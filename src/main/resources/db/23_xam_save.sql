-- The save path of the XAM forms: a transaction per save, and the posted answers of that save, which
-- xam_process.process turns into an intake with its answers.
create table xam_transactions (
  trx_id varchar(40) primary key,
  session_id varchar(100),
  user_id numeric,
  created timestamp not null default now()
);

-- one posted form field of a save: field_id is <instance>-<question>, or for a new instance
-- N<row>_<data context>-<question> (the JSON save sends -<question>); a later row of a field wins
create table xam_tmp_answer (
  tmp_answer_id bigserial primary key,
  intake_id numeric,
  answer varchar(256),
  answer_else varchar(256),
  set_sequence numeric,
  question_id numeric,
  instance_id numeric,
  field_id varchar(100) not null,
  trx_id varchar(40) not null
);
create index xam_tmp_answer_trx on xam_tmp_answer (trx_id);
