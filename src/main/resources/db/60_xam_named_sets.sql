-- xam_named_sets: option lists defined by a text that is evaluated by its type.
create schema if not exists xam_named_sets;

-- The options (res_id, res_value) that a text of a type gives:
--   1 SQL: a query (its text is run as written; $1 subject, $2 user, $3 language and $4 name may be
--     used in it); its first column is the id, its second the value (one column: both)
--   2 XAM address: the instances at the address with their name (the answer at display order 1), or
--     with the answer under the tag of an address ending in /@<tag>; only those the user may read
--   3 JSON: an object {"id": "value", ...} or an array ["value", ...]
create function xam_named_sets.evaluate(p_text text, p_type numeric, p_subject_id numeric, p_user_id numeric,
  p_language text, p_name text)
returns table (res_id varchar, res_value varchar) language plpgsql stable as $$
begin
  if p_type = 1 then
    return query execute format('select v[1]::varchar, coalesce(v[2], v[1])::varchar'
        || ' from (select array(select value from json_each_text(row_to_json(x))) v from (%s) x) y',
        rtrim(btrim(p_text), '; '))
      using p_subject_id, p_user_id, p_language, p_name;
  elsif p_type = 2 and p_text ~ '/@\w+$' then
    return query select g.instance_id::varchar, g.answer_text from xam_address.get_with_tag(p_text, p_user_id) g;
  elsif p_type = 2 then
    return query select g.instance_id::varchar,
      (select ia.answer_text from xam_instance i
       join xam_context_question cq on cq.context_id = i.context_id and cq.display_order = 1
       join xam_intake_answer_actual ia on ia.instance_id = i.instance_id and ia.question_id = cq.question_id
       where i.instance_id = g.instance_id limit 1)
    from xam_address.get(p_text, p_user_id) g;
  elsif p_type = 3 and json_typeof(p_text::json) = 'object' then
    return query select j.key::varchar, j.value::varchar from json_each_text(p_text::json) j;
  elsif p_type = 3 then
    return query select j::varchar, j::varchar from json_array_elements_text(p_text::json) j;
  end if;
end
$$;

-- Adds a named set. p_result: 0 saved (p_id its id), 1 no name or text, or a type that is not 1, 2 or 3.
create function xam_named_sets.add(p_nds_name varchar, p_nds_text varchar, p_nds_type numeric,
  out p_result numeric, out p_id numeric)
language plpgsql as $$
begin
  if coalesce(p_nds_name, '') = '' or coalesce(p_nds_text, '') = '' or p_nds_type is null or p_nds_type not in (1, 2, 3) then
    p_result := 1;
  else
    insert into xam_named_set (nds_name, nds_text, nds_type) values (p_nds_name, p_nds_text, p_nds_type)
    returning nds_id into p_id;
    p_result := 0;
  end if;
end
$$;

-- Edits a named set; p_result as for add, and 1 when there is no such set.
create function xam_named_sets.modify(p_nds_id numeric, p_nds_name varchar, p_nds_text varchar, p_nds_type numeric)
returns numeric language plpgsql as $$
begin
  if coalesce(p_nds_name, '') = '' or coalesce(p_nds_text, '') = '' or p_nds_type is null or p_nds_type not in (1, 2, 3) then
    return 1;
  end if;
  update xam_named_set set nds_name = p_nds_name, nds_text = p_nds_text, nds_type = p_nds_type where nds_id = p_nds_id;
  return case when found then 0 else 1 end;
end
$$;

-- The options of a named set for a subject, a user and a language; a name keeps the options whose
-- value contains it.
create function xam_named_sets.getresult(p_nds_id numeric, p_subject_id numeric, p_user_id numeric, p_language text,
  p_name text)
returns table (res_id varchar, res_value varchar) language sql stable as $$
  select e.res_id, e.res_value
  from xam_named_set s
  cross join xam_named_sets.evaluate(s.nds_text, s.nds_type, p_subject_id, p_user_id, p_language, p_name) e
  where s.nds_id = p_nds_id and (coalesce(p_name, '') = '' or e.res_value ilike '%' || p_name || '%')
$$;
