-- xam_queries: the queries (1 SQL, 2 grid command, 3 JSON) that give the options of a query-select
-- question (xam_questionquery).
create schema if not exists xam_queries;

-- Adds a query. p_result: 0 saved (p_id its id), 1 no name or text, or a type that is not 1, 2 or 3.
create function xam_queries.add(p_query_name varchar, p_query_text varchar, p_query_type numeric,
  out p_result numeric, out p_id numeric)
language plpgsql as $$
begin
  if coalesce(p_query_name, '') = '' or coalesce(p_query_text, '') = '' or p_query_type is null or p_query_type not in (1, 2, 3) then
    p_result := 1;
  else
    insert into xam_query (query_name, query_text, query_type) values (p_query_name, p_query_text, p_query_type)
    returning query_id into p_id;
    p_result := 0;
  end if;
end
$$;

-- Edits a query; p_result as for add, and 1 when there is no such query.
create function xam_queries.modify(p_query_id numeric, p_query_name varchar, p_query_text varchar, p_query_type numeric)
returns numeric language plpgsql as $$
begin
  if coalesce(p_query_name, '') = '' or coalesce(p_query_text, '') = '' or p_query_type is null or p_query_type not in (1, 2, 3) then
    return 1;
  end if;
  update xam_query set query_name = p_query_name, query_text = p_query_text, query_type = p_query_type
  where query_id = p_query_id;
  return case when found then 0 else 1 end;
end
$$;

-- The options of a query-select question as its form has them (xam_named_set.getvalues), with numeric ids.
create function xam_queries.getvalues(p_question_id numeric, p_subject_id numeric, p_user_id numeric, p_language text)
returns table (res_id numeric, res_value varchar) language sql stable as $$
  select kp_util.sanatizenumber(v.res_id), v.res_value
  from xam_named_set.getvalues(p_question_id, p_subject_id, p_user_id, p_language) v
$$;
