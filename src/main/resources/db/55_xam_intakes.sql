-- xam_intakes: the questions of a form, their defaults and autonumbers, and the files of long texts.
create schema if not exists xam_intakes;

-- The questions of a (view) context for a form; rights that are NULL grant every role (-1, all bits).
create function xam_intakes.context_questions(p_context_id numeric, p_intake_id numeric, p_subject_id numeric,
  p_curr_subject_id numeric, p_lang text)
returns table (question_id numeric, context_id numeric, questiontype_id numeric, multiple numeric, set_id numeric,
  set_order numeric, display_order numeric, question_text varchar, question_help varchar, displaytype_id numeric,
  mandatory numeric, default_value varchar, rights_view numeric, rights_create numeric, rights_edit numeric)
language sql stable as $$
  select cq.question_id, cq.context_id, q.questiontype_id, 0::numeric, null::numeric, null::numeric, cq.display_order, q.question_text,
    q.question_help, cq.displaytype_id, cq.mandatory, cq.default_value,
    coalesce(cq.rights_view, -1), coalesce(cq.rights_create, -1), coalesce(cq.rights_edit, -1)
  from xam_context_question cq
  join xam_question q on q.question_id = cq.question_id
  where cq.context_id = p_context_id
$$;

create sequence xam_autonumber_seq;

-- The next autonumber for a format: the number in place of its run of # (zero-padded to its length),
-- else after the format.
create function xam_intakes.getautonumber(p_format text) returns text
language sql volatile as $$
  select case when p_format ~ '#' then regexp_replace(p_format, '#+', lpad(n::text, length(substring(p_format from '#+')), '0'), 1, 1)
    else coalesce(p_format, '') || n end
  from nextval('xam_autonumber_seq') n
$$;

-- A question's default value for a form, with {TODAY} (dd-mm-yyyy), {CONTEXT_ID}, {SUBJECT_ID},
-- {USER_ID} and {INSTANCE_ID} filled in.
create function xam_intakes.getdefaultvalue(p_default text, p_context_id numeric, p_subject_id numeric,
  p_user_id numeric, p_instance_id numeric) returns text
language sql stable as $$
  select replace(replace(replace(replace(replace(p_default, '{TODAY}', to_char(current_date, 'DD-MM-YYYY')),
    '{CONTEXT_ID}', coalesce(p_context_id::text, '')), '{SUBJECT_ID}', coalesce(p_subject_id::text, '')),
    '{USER_ID}', coalesce(p_user_id::text, '')), '{INSTANCE_ID}', coalesce(p_instance_id::text, ''))
$$;

-- A file pointer for a long-text answer: the prefix of the file that holds its text
-- (<pointer>_xam_intake_answer). An answer keeps the first pointer it gets; a later call gives a
-- pointer of its own, so a save that writes the text of an answer it did not make (one that is
-- current but not posted, or a draft) leaves that answer's file as it is.
create function xam_intakes.create_file_pointer(p_intake_answer_id numeric) returns numeric
language plpgsql volatile as $$
declare
  v_pointer numeric := nextval('xam_seq');
begin
  update xam_intake_answer set intake_answer_file = v_pointer
  where intake_answer_id = p_intake_answer_id and intake_answer_file is null;
  return v_pointer;
end
$$;
