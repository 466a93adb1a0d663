-- xam_process: turns the posted answers of a save (XAM_TMP_ANSWER rows of a transaction) into intakes
-- and answers.
create schema if not exists xam_process;

-- An answer compared as text: option, number, date and text together.
create function xam_process.answer_key(p_questionanswer_id numeric, p_number numeric, p_date date, p_text text)
returns text language sql immutable as $$
  select concat_ws('^^', p_questionanswer_id, trim_scale(p_number), to_char(p_date, 'DD-MM-YYYY'), p_text)
$$;

-- One answer of an instance into an intake (of the instance's data context), stored by its question
-- type: number and assessment in answer_number, a date (dd-mm-yyyy) in answer_date, a choice as its
-- option id with the else text or the option's value as text (a multiple choice: one row per option
-- id of a comma list), a query choice or a file as number with the else text, a long text without a
-- value (its text goes to a file, see xam_intakes.create_file_pointer), anything else as answer_text.
-- A number and a date also go into answer_text, as the lists show them.
-- Nothing is written when the answer equals the current one (a long text always counts as changed),
-- or when it is empty and there is none. The rows keep the current answer as old value, with
-- history_dirty_flag 1 for a first answer and 2 for a change. Returns the number of rows written.
-- A draft intake (dirty_flag -1) takes every answer, with history_dirty_flag 0.
create function xam_process.save_answer(p_intake_id numeric, p_instance_id numeric, p_question_id numeric,
  p_answer text, p_answer_else text, p_set_sequence numeric) returns integer
language plpgsql as $$
declare
  v_q record;
  v_old xam_intake_answer_actual%rowtype;
  v_current text;
  v_values text[];
  v_count integer;
begin
  select q.questiontype_id, t.questiontype_name, q.question_text, cq.tag_id, cq.rights_view, cq.rights_create, cq.rights_edit,
    cq.displaytype_id, i.dirty_flag
  into v_q
  from xam_intake i
  join xam_context_question cq on cq.context_id = i.context_id and cq.question_id = p_question_id
  join xam_question q on q.question_id = cq.question_id
  join xam_questiontype t on t.questiontype_id = q.questiontype_id
  where i.intake_id = p_intake_id;
  select string_agg(xam_process.answer_key(a.questionanswer_id, a.answer_number, a.answer_date, a.answer_text), ',' order by 1)
  into v_current from xam_intake_answer_actual a where a.instance_id = p_instance_id and a.question_id = p_question_id;
  select * into v_old from xam_intake_answer_actual a where a.instance_id = p_instance_id and a.question_id = p_question_id
  order by a.set_sequence nulls first, a.intake_answer_id limit 1;
  v_values := array(select v from unnest(case when v_q.questiontype_name = 'multi_sel' then string_to_array(p_answer, ',')
                                         else array[p_answer] end) v where coalesce(v, '') <> '');
  if cardinality(v_values) = 0 then
    if v_old.intake_answer_id is null then
      return 0;
    end if;
    v_values := array[null];
  end if;
  insert into xam_intake_answer (intake_id, instance_id, question_id, context_id, subject_id, filling_subject_id,
      questiontype_id, question_text, tag_id, set_sequence, questionanswer_id, answer_text, answer_number, answer_date,
      oldanswer_text, oldanswer_number, oldanswer_date, history_dirty_flag, rights_view, rights_create, rights_edit)
  select i.intake_id, p_instance_id, p_question_id, i.context_id, i.subject_id, i.filling_subject_id,
    v_q.questiontype_id, v_q.question_text, v_q.tag_id, p_set_sequence,
    case when v_q.questiontype_name in ('single_sel', 'multi_sel') then kp_util.sanatizenumber(v) end,
    case when v_q.questiontype_name in ('single_sel', 'multi_sel') then coalesce(nullif(p_answer_else, ''),
           (select o.questionanswer_value from xam_questionanswer o where o.questionanswer_id = kp_util.sanatizenumber(v)))
         when v_q.questiontype_name in ('single_sel_q', 'file_q') then p_answer_else
         when v_q.questiontype_name = 'number' then xam_format(to_char(kp_util.sanatizenumber(v)), v_q.displaytype_id, null)
         when v_q.questiontype_name = 'date' then to_char(kp_util.sanatizedate(v), 'DD-MM-YYYY')
         when v_q.questiontype_name not in ('number', 'assessment', 'date', 'text') then v end,
    case when v_q.questiontype_name in ('number', 'assessment', 'single_sel_q', 'file_q') then kp_util.sanatizenumber(v) end,
    case when v_q.questiontype_name = 'date' then kp_util.sanatizedate(v) end,
    v_old.answer_text, v_old.answer_number, v_old.answer_date,
    case when i.dirty_flag = -1 then 0 when v_old.intake_answer_id is null then 1 else 2 end,
    v_q.rights_view, v_q.rights_create, v_q.rights_edit
  from xam_intake i cross join unnest(v_values) v
  where i.intake_id = p_intake_id;
  get diagnostics v_count = row_count;
  if v_q.questiontype_name <> 'text' and v_q.dirty_flag <> -1 and v_current is not distinct from (
      select string_agg(xam_process.answer_key(a.questionanswer_id, a.answer_number, a.answer_date, a.answer_text), ',' order by 1)
      from xam_intake_answer a where a.intake_id = p_intake_id and a.question_id = p_question_id) then
    delete from xam_intake_answer where intake_id = p_intake_id and question_id = p_question_id;
    return 0;
  end if;
  return v_count;
end
$$;

-- The posted fields of a transaction, the latest row of each: the field id's prefix (the instance,
-- or N<row>_<data context> for a new one), the existing instance, and the data context (the
-- instance's, the one in the field id, else the question's, first one whose parent context is that of
-- an instance on the path of p_instance_id, where the new instance goes).
create function xam_process.fields(p_trx_id text, p_instance_id numeric)
returns table (prefix text, existing numeric, instance_id numeric, context_id numeric, question_id numeric,
               answer varchar, answer_else varchar, set_sequence numeric)
language sql stable as $$
  select f.prefix, kp_util.sanatizenumber(f.prefix), i.instance_id,
    coalesce(i.context_id, kp_util.sanatizenumber(substring(f.prefix from '_([0-9]+)$')),
      (select cq.context_id from xam_context_question cq join xam_context c on c.context_id = cq.context_id
       where cq.question_id = f.question_id and c.contexttype_id = xam_contexts.datatype()
       order by c.parent_id in (select p.context_id from xam_instances.get_instance_path_as_table(p_instance_id) p) desc,
         cq.context_id limit 1)),
    f.question_id, f.answer, f.answer_else, f.set_sequence
  from (select distinct on (t.field_id) substring(t.field_id from '^(.*)-[0-9]{4}$') prefix, t.question_id, t.answer,
          t.answer_else, t.set_sequence
        from xam_tmp_answer t where t.trx_id = p_trx_id order by t.field_id, t.tmp_answer_id desc) f
  left join xam_instance i on i.instance_id = kp_util.sanatizenumber(f.prefix)
$$;

-- Saves the posted answers of a transaction: per instance an intake (filled in by the user) with the
-- answers that changed; a new instance is made in its data context under the instance of the parent
-- data context on the path of p_instance_id (the parent the form was opened on), a new activity
-- (PROJ_ACT, a root) under the employee of the user as the calendars file theirs, with the parent path
-- and a subject of its own. The posted rows are removed, and the user's drafts (see xam_process.draft) of
-- the subject of p_instance_id in the contexts of the saved data contexts end. p_result 0: saved, with
-- p_new_instance_id the (first) new instance; 4: the user may not create (new) or update (existing) in a
-- context, nothing written; 1: a field names no instance or no question of its data context, nothing
-- written.
create function xam_process.process(p_trx_id text, p_user_id numeric, p_instance_id numeric,
  out p_result numeric, out p_new_instance_id numeric)
language plpgsql as $$
declare
  v_user_subject numeric := (select subject_id from xam_subject_user where ug_id = p_user_id);
  g record;
  a record;
  v_instance numeric;
  v_parent numeric;
  v_subject numeric;
  v_intake numeric;
  v_saved integer;
begin
  if exists (select 1 from xam_process.fields(p_trx_id, p_instance_id) f
             where f.context_id is null or (f.existing is not null and f.instance_id is null)
             or not exists (select 1 from xam_context_question cq where cq.context_id = f.context_id and cq.question_id = f.question_id)) then
    p_result := 1;
    return;
  end if;
  if exists (select 1 from (select distinct f.instance_id, f.context_id from xam_process.fields(p_trx_id, p_instance_id) f) f
             cross join xam_contexts.get_permissions(p_user_id, f.context_id, f.instance_id) p
             where case when f.instance_id is null then p.auth_create else p.auth_update end <> 1) then
    p_result := 4;
    return;
  end if;
  for g in select distinct f.prefix, f.instance_id, f.context_id from xam_process.fields(p_trx_id, p_instance_id) f loop
    v_instance := g.instance_id;
    if v_instance is null then
      select i.instance_id into v_parent from xam_instances.get_instance_path_as_table(p_instance_id) i
      where i.context_id = (select c.parent_id from xam_context c where c.context_id = g.context_id);
      if v_parent is null and (select c.context_code from xam_context c where c.context_id = g.context_id) = 'PROJ_ACT' then
        v_parent := (select m.medewerker_id from medewerker m where m.ug_id = p_user_id);
      end if;
      insert into xam_instance (context_id, parent_id, parent_path)
      values (g.context_id, v_parent, coalesce((select p.parent_path || p.instance_id from xam_instance p where p.instance_id = v_parent), '{}'))
      returning instance_id into v_instance;
      insert into xam_subject (type, ext_id) values ('INSTANCE', v_instance) returning subject_id into v_subject;
      update xam_instance set subject_id = v_subject where instance_id = v_instance;
      p_new_instance_id := coalesce(p_new_instance_id, v_instance);
    end if;
    insert into xam_intake (subject_id, context_id, filling_subject_id)
    select subject_id, context_id, v_user_subject from xam_instance where instance_id = v_instance
    returning intake_id into v_intake;
    v_saved := 0;
    for a in select * from xam_process.fields(p_trx_id, p_instance_id) f where f.prefix = g.prefix loop
      v_saved := v_saved + xam_process.save_answer(v_intake, v_instance, a.question_id, a.answer, a.answer_else, a.set_sequence);
    end loop;
    if v_saved = 0 then
      delete from xam_intake where intake_id = v_intake;
    end if;
  end loop;
  with d as (delete from xam_intake where dirty_flag = -1 and filling_subject_id = v_user_subject
             and subject_id = (select subject_id from xam_instance where instance_id = p_instance_id)
             and context_id in (select dc.context_id from xam_process.fields(p_trx_id, p_instance_id) f
                                join xam_data_context dc on dc.data_context_id = f.context_id) returning intake_id)
  delete from xam_intake_answer where intake_id in (select intake_id from d);
  delete from xam_tmp_answer where trx_id = p_trx_id;
  p_result := 0;
end
$$;

-- A posted field also goes into a draft, which the forms read back until a save (xam_process.process)
-- ends it: the draft intake (dirty_flag -1) of the subject of the instance the form was opened on, filled
-- in by the user of the transaction, one per context of the field's data context that holds the question
-- (the form's context is not posted); the field's answer there replaces its earlier one.
create function xam_process.draft() returns trigger
language plpgsql as $$
declare
  d record;
  v_intake numeric;
begin
  for d in select i.subject_id, dc.context_id, u.subject_id filling_subject_id, coalesce(f.instance_id, i.instance_id) instance_id
           from xam_process.fields(new.trx_id, new.instance_id) f
           join xam_data_context dc on dc.data_context_id = f.context_id
           join xam_context_question cq on cq.context_id = dc.context_id and cq.question_id = f.question_id
           join xam_instance i on i.instance_id = new.instance_id and i.subject_id is not null
           join xam_transactions t on t.trx_id = new.trx_id
           join xam_subject_user u on u.ug_id = t.user_id
           where f.prefix = substring(new.field_id from '^(.*)-[0-9]{4}$') and f.question_id = new.question_id loop
    select k.intake_id into v_intake from xam_intake k where k.subject_id = d.subject_id and k.context_id = d.context_id
    and k.filling_subject_id = d.filling_subject_id and k.dirty_flag = -1;
    if v_intake is null then
      insert into xam_intake (subject_id, context_id, filling_subject_id, dirty_flag)
      values (d.subject_id, d.context_id, d.filling_subject_id, -1) returning intake_id into v_intake;
    end if;
    delete from xam_intake_answer where intake_id = v_intake and instance_id = d.instance_id and question_id = new.question_id
    and set_sequence is not distinct from new.set_sequence;
    perform xam_process.save_answer(v_intake, d.instance_id, new.question_id, new.answer, new.answer_else, new.set_sequence);
  end loop;
  return null;
end
$$;
create trigger xam_tmp_answer_draft after insert on xam_tmp_answer for each row execute function xam_process.draft();
