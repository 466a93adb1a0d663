-- xam_address: addresses of instances, a path of steps read left to right:
--   /C:<context code>            the instances of that code's data context (after a step: its children)
--   /C:<code>[@<tag>='<value>']  ... that have the current answer value under the tag ('' is a quote)
--   /I:<instance id>             that instance (after a step: if it is a child of the one before)
--   /@<tag> at the end           the answer under that tag (get_with_tag)
-- e.g. /I:5001/C:NOTE_LIST are the notes of instance 5001; /C:MED_ACT[@ACT_ID='x'] an activity.
create schema if not exists xam_address;

-- The context named by the last code of the address.
create function xam_address.get_target_context(p_address text) returns numeric language sql stable as $$
  select c.context_id from xam_context c
  where c.context_code = (select m[1] from regexp_matches(p_address, '/C:(\w+)', 'g') with ordinality x(m, n)
                          order by n desc limit 1)
$$;

-- The live instances at the address; with a user, only those the user may read.
create function xam_address.get(p_address text, p_user_id numeric) returns table (instance_id numeric)
language plpgsql stable as $$
declare
  v_step text[];
  v_ids numeric[];
  v_first boolean := true;
begin
  for v_step in select regexp_matches(p_address, '/(?:C:(\w+)(?:\[@(\w+)=''((?:[^'']|'''')*)''\])?|I:([^/\[]*))', 'g') loop
    if v_step[1] is null then
      select array_agg(i.instance_id) into v_ids from xam_instance i
      where i.instance_id = kp_util.sanatizenumber(v_step[4]) and i.deleted = 0 and (v_first or i.parent_id = any(v_ids));
    else
      select array_agg(i.instance_id) into v_ids from xam_instance i
      join xam_data_context dc on dc.data_context_id = i.context_id
      join xam_context c on c.context_id = dc.context_id and c.context_code = v_step[1]
      where i.deleted = 0 and (v_first or i.parent_id = any(v_ids))
      and (v_step[2] is null or exists (
        select 1 from xam_intake_answer_actual ia join xam_tag t on t.tag_id = ia.tag_id
        where ia.instance_id = i.instance_id and t.tag = v_step[2]
        and coalesce(ia.answer_text, ia.answer_number::text) = replace(v_step[3], '''''', '''')));
    end if;
    v_first := false;
  end loop;
  return query select i.instance_id from xam_instance i where i.instance_id = any(v_ids)
    and (p_user_id is null or xam_contexts.get_read_permission(p_user_id, i.context_id, i.instance_id) = 1)
    order by i.instance_id;
end
$$;

-- The instances at an address ending in /@<tag>, each with its answer under that tag.
create function xam_address.get_with_tag(p_address text, p_user_id numeric)
returns table (instance_id numeric, answer_text varchar, intake_date timestamp)
language sql stable as $$
  select ia.instance_id, ia.answer_text, ia.intake_date
  from xam_address.get(p_address, p_user_id) g
  join xam_intake_answer_actual ia on ia.instance_id = g.instance_id
  join xam_tag t on t.tag_id = ia.tag_id and t.tag = substring(p_address from '/@(\w+)$')
  order by ia.instance_id
$$;

-- The shown value of a question for an instance: its own current answer, else an ancestor's.
create function xam_address.cell(p_instance_id numeric, p_question_id numeric, p_displaytype_id numeric)
returns varchar language plpgsql stable as $$
begin
  return (select case when ia.answer_date is not null then to_char(ia.answer_date, 'DD-MM-YYYY')::varchar
      when ia.answer_text is not null then ia.answer_text
      when ia.intake_answer_file is not null then ia.intake_answer_file::varchar
      when ia.answer_number is not null then xam_format(ia.answer_number::text, p_displaytype_id, null) end
    from xam_instance i
    join xam_intake_answer_actual ia on ia.question_id = p_question_id
      and (ia.instance_id = i.instance_id or ia.instance_id = any(i.parent_path))
    where i.instance_id = p_instance_id
    order by ia.instance_id = i.instance_id desc
    limit 1);
end
$$;

-- One page of the instances at the address as rows of the target's list context: instance_id, a
-- varchar per list question (by display order), countall (all rows). A search text keeps the rows
-- with a value containing it; sorted on the first column. Read with a column definition list.
create function xam_address.list(p_address text, p_search text, p_page numeric, p_size numeric)
returns setof record language plpgsql stable as $$
declare
  v_list numeric := (select p_list_context_id from xam_contexts.get_context_ids(xam_address.get_target_context(p_address), null));
  v_columns text := '';
  v_search text := '';
  v_order text;
  q record;
begin
  for q in select cq.question_id, cq.displaytype_id, cq.display_order
           from xam_context_question cq where cq.context_id = v_list order by cq.display_order loop
    v_columns := v_columns || format(', xam_address.cell(a.instance_id, %s, %s) c%s', q.question_id, q.displaytype_id, q.display_order);
    v_search := v_search || format(' or x.c%s ilike ''%%'' || $2 || ''%%''', q.display_order);
    v_order := coalesce(v_order, format('upper(x.c%s), ', q.display_order));
  end loop;
  return query execute format('select x.*, count(*) over () countall from (select a.instance_id%s from xam_address.get($1, null) a) x'
      || ' where coalesce($2, '''') = ''''%s order by %sx.instance_id limit $4 offset ($3 - 1) * $4',
      v_columns, v_search, coalesce(v_order, ''))
    using p_address, p_search, coalesce(p_page, 1), p_size;
end
$$;
