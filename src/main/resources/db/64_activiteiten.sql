-- activiteiten: the personal agenda's changes to an activity.
create schema if not exists activiteiten;

-- Moves or renames an activity from the agenda: its name, planned start and end (the date, and the time as
-- Thh:mm:ss) and calendar id (uid) in a new intake filled in by the user; an empty name or uid is left as it
-- is. Returns 1 when saved.
create function activiteiten.save_activiteit(p_instance_id numeric, p_uid text, p_name text, p_date_from timestamp,
  p_date_to timestamp, p_user_id numeric) returns numeric
language plpgsql as $$
declare
  v_intake numeric;
begin
  insert into xam_intake (subject_id, context_id, filling_subject_id)
  select i.subject_id, i.context_id, (select s.subject_id from xam_subject_user s where s.ug_id = p_user_id)
  from xam_instance i where i.instance_id = p_instance_id
  returning intake_id into v_intake;
  insert into xam_intake_answer (intake_id, instance_id, question_id, context_id, subject_id, filling_subject_id,
      questiontype_id, question_text, tag_id, answer_text, answer_date, rights_view, rights_create, rights_edit)
  select k.intake_id, p_instance_id, cq.question_id, k.context_id, k.subject_id, k.filling_subject_id,
    q.questiontype_id, q.question_text, cq.tag_id, v.answer_text, v.answer_date, cq.rights_view, cq.rights_create, cq.rights_edit
  from xam_intake k
  join xam_context_question cq on cq.context_id = k.context_id
  join xam_question q on q.question_id = cq.question_id
  left join xam_tag t on t.tag_id = cq.tag_id
  join (values (null, 1, nullif(p_name, ''), null::date),
               ('w_gepl_start', null, null, p_date_from::date),
               ('w_starttijd', null, to_char(p_date_from, '"T"HH24:MI:SS'), null),
               ('w_gepl_eind', null, null, p_date_to::date),
               ('w_eindtijd', null, to_char(p_date_to, '"T"HH24:MI:SS'), null),
               ('ACT_ID', null, nullif(p_uid, ''), null)) v (tag, display_order, answer_text, answer_date)
    on v.tag = t.tag or v.display_order = cq.display_order
  where k.intake_id = v_intake and (v.answer_text is not null or v.answer_date is not null);
  return 1;
end
$$;
