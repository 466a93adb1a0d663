-- xam_named_set: the options of a query-select question.
create schema if not exists xam_named_set;

-- The options of a query-select question from its queries (xam_questionquery): a SQL query (type 1)
-- gives its rows, the first two columns as res_id and res_value, with {SUBJECT_ID}, {USER_ID} and
-- {LANG} filled in as literals; a query of another type (a grid or JSON source, which the form hands
-- to the picker as data_url) gives its id and text.
create function xam_named_set.getvalues(p_question_id numeric, p_subject_id numeric, p_user_id numeric, p_lang text)
returns table (res_id text, res_value text)
language plpgsql stable as $$
declare
  v_query record;
begin
  for v_query in
    select q.query_id, q.query_text, q.query_type
    from xam_questionquery qq join xam_query q on q.query_id = qq.query_id
    where qq.question_id = p_question_id
    order by q.query_id
  loop
    if v_query.query_type = 1 then
      return query execute format('select r.c1::text, r.c2::text from (%s) r (c1, c2)',
        replace(replace(replace(v_query.query_text, '{SUBJECT_ID}', quote_nullable(p_subject_id)),
          '{USER_ID}', quote_nullable(p_user_id)), '{LANG}', quote_nullable(p_lang)));
    else
      res_id := v_query.query_id;
      res_value := v_query.query_text;
      return next;
    end if;
  end loop;
end
$$;
