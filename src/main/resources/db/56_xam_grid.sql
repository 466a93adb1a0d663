-- xam_grid: the answers of an instance, read and set.
create schema if not exists xam_grid;

-- The answers of an instance to one question or to all ('*'), of one subject or of any ('*' or empty):
-- mode 'last' the current answers, any other mode every answer ever saved.
create function xam_grid.get_answers(p_subject_id text, p_question_id text, p_instance_id numeric, p_mode text default 'last')
returns setof xam_intake_answer
language sql stable as $$
  select a.* from xam_intake_answer a
  where a.instance_id = p_instance_id
    and (p_question_id = '*' or a.question_id = kp_util.sanatizenumber(p_question_id))
    and (coalesce(p_subject_id, '') in ('*', '') or a.subject_id = kp_util.sanatizenumber(p_subject_id))
    and (p_mode is distinct from 'last'
         or a.intake_answer_id in (select c.intake_answer_id from xam_intake_answer_actual c where c.instance_id = p_instance_id))
  order by a.question_id, a.set_sequence nulls first, a.intake_answer_id
$$;

-- Sets the answer of an instance to its question under a tag (the value, and for a choice its text)
-- in an intake filled in by the user: p_result 0 done (also when unchanged), 1 no question with that tag.
create function xam_grid.set_value(p_instance_id numeric, p_user_id numeric, p_tag text, p_value text, p_text text,
  out p_result numeric)
language plpgsql as $$
declare
  v_question numeric;
  v_intake numeric;
begin
  select cq.question_id into v_question
  from xam_instance i
  join xam_context_question cq on cq.context_id = i.context_id
  join xam_tag t on t.tag_id = cq.tag_id and t.tag = p_tag
  where i.instance_id = p_instance_id
  order by cq.display_order limit 1;
  if v_question is null then
    p_result := 1;
    return;
  end if;
  insert into xam_intake (subject_id, context_id, filling_subject_id)
  select i.subject_id, i.context_id, (select s.subject_id from xam_subject_user s where s.ug_id = p_user_id)
  from xam_instance i where i.instance_id = p_instance_id
  returning intake_id into v_intake;
  if xam_process.save_answer(v_intake, p_instance_id, v_question, p_value, p_text, null) = 0 then
    delete from xam_intake where intake_id = v_intake;
  end if;
  p_result := 0;
end
$$;
