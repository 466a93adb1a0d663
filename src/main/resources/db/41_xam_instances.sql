-- xam_instances: an instance's path, name labels and tagged answers.
create schema if not exists xam_instances;

-- The instance and its ancestors, root first; nothing for NULL.
create function xam_instances.get_instance_path_as_table(p_instance_id numeric)
returns table (instance_id numeric, context_id numeric)
language sql stable as $$
  select i.instance_id, i.context_id
  from xam_instance s
  cross join unnest(s.parent_path || s.instance_id) with ordinality p(id, n)
  join xam_instance i on i.instance_id = p.id
  where s.instance_id = p_instance_id
  order by p.n
$$;

-- The caption of a dialog on a context (the names of the instance and its ancestors, then the
-- context's name) and the header of its grid (the context's name).
create function xam_instances.get_dialog_labels(p_context_id numeric, p_instance_id numeric)
returns table (p_data_label varchar, p_view_label varchar)
language sql stable as $$
  select concat_ws(' / ',
      (select string_agg(ia.answer_text, ' / ' order by p.n)
       from xam_instance s
       cross join unnest(s.parent_path || s.instance_id) with ordinality p(id, n)
       join xam_instance i on i.instance_id = p.id
       join xam_context_question cq on cq.context_id = i.context_id and cq.display_order = 1
       join xam_intake_answer_actual ia on ia.instance_id = i.instance_id and ia.question_id = cq.question_id
       where s.instance_id = p_instance_id),
      c.context_name)::varchar,
    c.context_name
  from xam_context c
  where c.context_id = p_context_id
$$;

-- The current answers of the instance to the question(s) carrying the tag.
create function xam_instances.get_value_by_tag(p_instance_id numeric, p_tag text)
returns table (question_id numeric, questiontype_id numeric, answer_text varchar, answer_number numeric,
               answer_date date, intake_answer_file numeric)
language sql stable as $$
  select ia.question_id, ia.questiontype_id, ia.answer_text, ia.answer_number, ia.answer_date, ia.intake_answer_file
  from xam_intake_answer_actual ia
  join xam_tag t on t.tag_id = ia.tag_id
  where ia.instance_id = p_instance_id and t.tag = p_tag
  order by ia.set_sequence, ia.intake_answer_id
$$;

-- Deletes an instance softly (deleted = 1), with the instances below it, when the user may inactivate
-- or delete in its context: 0 done, 4 not authorised, 1 no such instance.
create function xam_instances.instance_delete(p_instance_id numeric, p_user_id numeric) returns numeric
language plpgsql as $$
declare
  v_context numeric := (select context_id from xam_instance where instance_id = p_instance_id);
begin
  if v_context is null then
    return 1;
  end if;
  if not exists (select 1 from xam_contexts.get_permissions(p_user_id, v_context, p_instance_id) p
                 where p.auth_inactive = 1 or p.auth_delete = 1) then
    return 4;
  end if;
  update xam_instance set deleted = 1 where instance_id = p_instance_id or p_instance_id = any(parent_path);
  return 0;
end
$$;
