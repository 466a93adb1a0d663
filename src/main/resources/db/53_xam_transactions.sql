-- xam_transactions: one transaction per save of a form; its posted answers are XAM_TMP_ANSWER rows.
create schema if not exists xam_transactions;

create function xam_transactions.create_trx(p_session_id text, p_user_id numeric, out p_trx_id varchar)
language sql volatile as $$
  insert into xam_transactions (trx_id, session_id, user_id)
  values (nextval('xam_seq')::varchar, p_session_id, p_user_id)
  returning trx_id
$$;
