-- xam_sequences: sequences, their rules and job definitions (the configuration dialogs), and the start of
-- a sequence for an instance. The addedit functions add (id null) or change a row and return its id and
-- p_result: 0 saved, 1 a required value is missing or names no row, 3 (sequences) the code is taken.
create schema if not exists xam_sequences;

create function xam_sequences.sequence_addedit(p_sequence_id numeric, p_name text, p_code text, p_job_count numeric,
  out p_id numeric, out p_result numeric)
language plpgsql as $$
begin
  p_id := p_sequence_id;
  if coalesce(p_name, '') = '' or coalesce(p_code, '') = ''
      or (p_sequence_id is not null and not exists (select 1 from xam_sequence where sequence_id = p_sequence_id)) then
    p_result := 1;
  elsif exists (select 1 from xam_sequence where sequence_code = p_code and deleted = 0
                and sequence_id is distinct from p_sequence_id) then
    p_result := 3;
  elsif p_sequence_id is null then
    insert into xam_sequence (sequence_name, sequence_code, job_count) values (p_name, p_code, p_job_count)
    returning sequence_id into p_id;
    p_result := 0;
  else
    update xam_sequence set sequence_name = p_name, sequence_code = p_code, job_count = p_job_count
    where sequence_id = p_sequence_id;
    p_result := 0;
  end if;
end
$$;

-- The dialog passes three more arguments as the constants 0, 1 and null (p_arg11 to p_arg13); what they
-- stand for is not known, so they are not stored.
create function xam_sequences.rule_addedit(p_rule_id numeric, p_sequence_id numeric, p_context_id numeric,
  p_jobdef_id numeric, p_prev_jobdef_id numeric, p_condition text, p_prio numeric, p_is_init numeric,
  p_is_default numeric, p_dialog text, p_arg11 numeric, p_arg12 numeric, p_arg13 numeric, p_event text,
  out p_id numeric, out p_result numeric)
language plpgsql as $$
begin
  p_id := p_rule_id;
  if not exists (select 1 from xam_sequence where sequence_id = p_sequence_id)
      or not exists (select 1 from xam_jobdef where jobdef_id = p_jobdef_id)
      or (p_rule_id is not null and not exists (select 1 from xam_rule where rule_id = p_rule_id and sequence_id = p_sequence_id)) then
    p_result := 1;
    return;
  end if;
  if p_rule_id is null then
    insert into xam_rule (sequence_id, context_id, jobdef_id, prev_jobdef_id, rule_condition, rule_prio, is_init,
      is_default, event, dialog)
    values (p_sequence_id, p_context_id, p_jobdef_id, p_prev_jobdef_id, p_condition, p_prio, coalesce(p_is_init, 0),
      coalesce(p_is_default, 0), nullif(p_event, ''), nullif(p_dialog, ''))
    returning rule_id into p_id;
  else
    update xam_rule set context_id = p_context_id, jobdef_id = p_jobdef_id, prev_jobdef_id = p_prev_jobdef_id,
      rule_condition = p_condition, rule_prio = p_prio, is_init = coalesce(p_is_init, 0),
      is_default = coalesce(p_is_default, 0), event = nullif(p_event, ''), dialog = nullif(p_dialog, '')
    where rule_id = p_rule_id;
  end if;
  p_result := 0;
end
$$;

-- p_role_id is an XAM role (a group) or null.
create function xam_sequences.jobdef_addedit(p_jobdef_id numeric, p_name text, p_action text, p_handler_id numeric,
  p_role_id numeric, p_priority numeric, out p_id numeric, out p_result numeric)
language plpgsql as $$
begin
  p_id := p_jobdef_id;
  if coalesce(p_name, '') = '' or coalesce(p_action, '') = ''
      or not exists (select 1 from xam_handler where handler_id = p_handler_id)
      or (p_role_id is not null and not exists (select 1 from xam_roles where role_id = p_role_id))
      or (p_jobdef_id is not null and not exists (select 1 from xam_jobdef where jobdef_id = p_jobdef_id)) then
    p_result := 1;
    return;
  end if;
  if p_jobdef_id is null then
    insert into xam_jobdef (job_name, job_action, handler_id, role_id, priority)
    values (p_name, p_action, p_handler_id, p_role_id, p_priority)
    returning jobdef_id into p_id;
  else
    update xam_jobdef set job_name = p_name, job_action = p_action, handler_id = p_handler_id, role_id = p_role_id,
      priority = p_priority
    where jobdef_id = p_jobdef_id;
  end if;
  p_result := 0;
end
$$;

-- Starts the sequence of that code (not deleted) for an instance: a state whose parameters are the given
-- ones plus instance_id (the given ones win), and the tasks of its init rules. Returns the state's id,
-- null when there is no such sequence.
create function xam_sequences.start(p_code text, p_subject_id numeric, p_instance_id numeric, p_parameters hstore,
  out p_state_id numeric)
language plpgsql as $$
declare
  v_sequence_id numeric;
begin
  select sequence_id into v_sequence_id from xam_sequence where sequence_code = p_code and deleted = 0;
  if v_sequence_id is null then
    return;
  end if;
  insert into xam_sequence_state (sequence_id, instance_id, subject_id, parameters)
  values (v_sequence_id, p_instance_id, p_subject_id, hstore('instance_id', p_instance_id::text) || coalesce(p_parameters, ''))
  returning state_id into p_state_id;
  perform xam_rules.apply(p_state_id, p_subject_id, null, 'I', null, null);
end
$$;

-- A form opened the task: a new task becomes opened (has_seen 1). p_result 0, or 1 for no such task.
create function xam_sequences.mark_task_opened(p_task_id numeric, out p_result numeric)
language plpgsql as $$
begin
  update xam_task set has_seen = 1 where task_id = p_task_id and has_seen = 0;
  p_result := case when exists (select 1 from xam_task where task_id = p_task_id) then 0 else 1 end;
end
$$;
