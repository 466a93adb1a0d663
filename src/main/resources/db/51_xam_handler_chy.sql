-- xam_handler_chy: the tasks that the dialogs of this application handle (jobs of handler CHY).
create schema if not exists xam_handler_chy;

-- The open tasks of handler CHY in a state (null: none) of an instance (null: any) that the user may handle:
-- the job has no role, or the user is a member of its role (a group). p_role_id, the session's
-- THIS_ROLE_ID, is the user's gen_roles role, not an XAM role, so it does not take part.
create function xam_handler_chy.get_tasks(p_instance_id numeric, p_role_id numeric, p_user_id numeric, p_state_id numeric)
returns table (task_id numeric, jobdef_id numeric)
language sql stable as $$
  select t.task_id, t.jobdef_id
  from xam_task t
  join xam_sequence_state s on s.state_id = t.state_id
  join xam_jobdef j on j.jobdef_id = t.jobdef_id
  join xam_handler h on h.handler_id = j.handler_id and h.handler_code = 'CHY'
  where t.has_seen < 2
  and (p_instance_id is null or s.instance_id = p_instance_id)
  and t.state_id = p_state_id
  and (j.role_id is null or exists (select 1 from gen_ug_childs c where c.ug_id = j.role_id and c.child_ug_id = p_user_id))
  order by t.task_id
$$;

-- The dialog call of a task after DD_URL=: its job's action, P_TASK_ID and the job's parameters in order,
-- e.g. dummy_dialog&P_TASK_ID=100123&PARAM_A=Bel%20de%20klant; null for no such task.
create function xam_handler_chy.get_task_url(p_task_id numeric) returns text
language sql stable as $$
  select j.job_action || '&P_TASK_ID=' || t.task_id
    || coalesce(string_agg('&' || urlencode(p.param_name) || '=' || urlencode(coalesce(p.param_data, '')), ''
                           order by p.param_order, p.param_id), '')
  from xam_task t
  join xam_jobdef j on j.jobdef_id = t.jobdef_id
  left join xam_job_param p on p.jobdef_id = j.jobdef_id and coalesce(p.param_name, '') <> ''
  where t.task_id = p_task_id
  group by j.job_action, t.task_id
$$;

-- Links the instance picked or made for an open task to it. p_result 0, or 1 when the task is not open or
-- the instance is not one of the context's data context.
create function xam_handler_chy.select_instance(p_task_id numeric, p_context_id numeric, p_instance_id numeric,
  out p_result numeric)
language plpgsql as $$
begin
  update xam_task set instance_id = p_instance_id
  where task_id = p_task_id and has_seen < 2
  and exists (select 1 from xam_instance i where i.instance_id = p_instance_id
              and xam_contexts.get_data_context(i.context_id) = xam_contexts.get_data_context(p_context_id));
  p_result := case when found then 0 else 1 end;
end
$$;

-- Marks an open task done by a user and makes the tasks of the rules that follow its job. p_next_task_id
-- is the first open task of the state that the user may handle (null when there is none). p_result 0, or
-- 1 when the task is not open (then nothing changes).
create function xam_handler_chy.mark_done(p_task_id numeric, p_user_id numeric, out p_result numeric, out p_next_task_id numeric)
language plpgsql as $$
declare
  v_task record;
begin
  update xam_task set has_seen = 2, last_run_date = now() where task_id = p_task_id and has_seen < 2
  returning state_id, jobdef_id into v_task;
  if not found then
    p_result := 1;
    return;
  end if;
  perform xam_rules.apply(v_task.state_id, (select subject_id from xam_sequence_state where state_id = v_task.state_id),
    null, 'J', v_task.jobdef_id, null);
  select g.task_id into p_next_task_id from xam_handler_chy.get_tasks(null, null, p_user_id, v_task.state_id) g order by g.task_id limit 1;
  p_result := 0;
end
$$;
