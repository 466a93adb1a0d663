-- xam_rules: the rules of the sequences (xam_rule) make the tasks.
create schema if not exists xam_rules;

-- A rule's condition: an SQL boolean expression over $1 the instance, $2 its subject and $3 the intake
-- (e.g. exists (select 1 from xam_intake_answer_actual where instance_id = $1 and ...)); empty is true.
create function xam_rules.holds(p_condition text, p_instance_id numeric, p_subject_id numeric, p_intake_id numeric)
returns boolean language plpgsql as $$
declare
  v_holds boolean;
begin
  if coalesce(btrim(p_condition), '') = '' then
    return true;
  end if;
  execute format('select (%s)::boolean', p_condition) into v_holds using p_instance_id, p_subject_id, p_intake_id;
  return coalesce(v_holds, false);
end
$$;

-- Makes the tasks that the rules of a state's sequence give for the state's instance, and returns how
-- many. The rules: p_moment 'I' the init rules; 'J' the rules that follow job p_jobdef_id; 'E' the rules
-- of event p_event that are not init rules and follow no job. A rule applies when its context is empty or
-- has the instance's data context and its condition holds; the default rules apply only when no other rule
-- applies. A rule makes no task while the state has an open task of its job. Rules of a deleted sequence
-- or job make none.
create function xam_rules.apply(p_state_id numeric, p_subject_id numeric, p_intake_id numeric, p_moment text,
  p_jobdef_id numeric, p_event text) returns numeric
language plpgsql as $$
declare
  v_rule record;
  v_applied boolean := false;
  v_made numeric := 0;
begin
  for v_rule in
    select r.*, s.instance_id from xam_sequence_state s
    join xam_sequence q on q.sequence_id = s.sequence_id and q.deleted = 0
    join xam_rule r on r.sequence_id = s.sequence_id
    join xam_jobdef j on j.jobdef_id = r.jobdef_id and j.deleted = 0
    left join xam_instance i on i.instance_id = s.instance_id
    where s.state_id = p_state_id
    and case p_moment when 'I' then r.is_init = 1
      when 'J' then r.is_init = 0 and r.prev_jobdef_id = p_jobdef_id
      else r.is_init = 0 and r.prev_jobdef_id is null and r.event = p_event end
    and (r.context_id is null or xam_contexts.get_data_context(r.context_id) = xam_contexts.get_data_context(i.context_id))
    order by r.is_default, r.rule_prio nulls last, r.rule_id
  loop
    continue when v_rule.is_default = 1 and v_applied;
    continue when not xam_rules.holds(v_rule.rule_condition, v_rule.instance_id, p_subject_id, p_intake_id);
    v_applied := v_applied or v_rule.is_default = 0;
    if not exists (select 1 from xam_task where state_id = p_state_id and jobdef_id = v_rule.jobdef_id and has_seen < 2) then
      insert into xam_task (state_id, jobdef_id) values (p_state_id, v_rule.jobdef_id);
      v_made := v_made + 1;
    end if;
  end loop;
  return v_made;
end
$$;

-- Event p_event (U, C or D) of an instance: the event rules of every sequence started for it make their
-- tasks; returns how many were made. The caller passes the third and fifth arguments as null; they are
-- not used.
create function xam_rules.evaluate(p_intake_id numeric, p_subject_id numeric, p_arg3 numeric, p_instance_id numeric,
  p_arg5 numeric, p_event text) returns numeric
language plpgsql as $$
declare
  v_state record;
  v_made numeric := 0;
begin
  for v_state in select state_id, subject_id from xam_sequence_state where instance_id = p_instance_id order by state_id loop
    v_made := v_made + xam_rules.apply(v_state.state_id, coalesce(p_subject_id, v_state.subject_id), p_intake_id, 'E', null, p_event);
  end loop;
  return v_made;
end
$$;
