-- xam_lib: library domains, the sets of contexts that are exported together with their questions,
-- answers, queries, alerts and rights, each of which gets a library id (lib_guid) that stays the same
-- across exports.
create schema if not exists xam_lib;

-- Adds (no id) or edits a domain; an edit raises its version. r_lib_domain_id is the domain's id.
-- p_result: 0 saved, 1 no name or no such domain.
create function xam_lib.domain_addedit(p_lib_domain_id numeric, p_lib_domain_name varchar, p_lib_organisation varchar,
  out r_lib_domain_id numeric, out p_result numeric)
language plpgsql as $$
begin
  r_lib_domain_id := p_lib_domain_id;
  if coalesce(p_lib_domain_name, '') = '' then
    p_result := 1;
  elsif p_lib_domain_id is null then
    insert into xam_lib_domain (lib_domain_name, lib_organisation) values (p_lib_domain_name, nullif(p_lib_organisation, ''))
    returning lib_domain_id into r_lib_domain_id;
    p_result := 0;
  else
    update xam_lib_domain set lib_domain_name = p_lib_domain_name, lib_organisation = nullif(p_lib_organisation, ''),
      lib_version = lib_version + 1
    where lib_domain_id = p_lib_domain_id;
    p_result := case when found then 0 else 1 end;
  end if;
end
$$;

-- Puts the contexts of a comma list in the domain (those of the domain that are not in the list leave
-- it) and gives them, their questions, answers, queries, alerts and rights a library id where they
-- have none. Returns 0, or 1 when there is no such domain.
create function xam_lib.generate_guid(p_lib_domain_id numeric, p_context_ids text) returns numeric
language plpgsql as $$
declare
  v_ids numeric[];
  v_organisation varchar;
begin
  select lib_organisation into v_organisation from xam_lib_domain where lib_domain_id = p_lib_domain_id;
  if not found then
    return 1;
  end if;
  select coalesce(array_agg(kp_util.sanatizenumber(x)), '{}') into v_ids
  from unnest(string_to_array(p_context_ids, ',')) x where kp_util.sanatizenumber(x) is not null;

  update xam_context set lib_domain_id = null where lib_domain_id = p_lib_domain_id and context_id <> all(v_ids);
  update xam_context set lib_domain_id = p_lib_domain_id, lib_guid = coalesce(lib_guid, nextval('xam_seq'))
  where context_id = any(v_ids);
  update xam_context_question set lib_guid = coalesce(lib_guid, nextval('xam_seq')) where context_id = any(v_ids);
  update xam_context_auth set lib_guid = coalesce(lib_guid, nextval('xam_seq')) where context_id = any(v_ids);

  update xam_question set lib_domain_id = null
  where lib_domain_id = p_lib_domain_id
  and question_id not in (select question_id from xam_context_question where context_id = any(v_ids));
  update xam_question set lib_domain_id = p_lib_domain_id, lib_organisation = v_organisation,
    lib_guid = coalesce(lib_guid, nextval('xam_seq'))
  where question_id in (select question_id from xam_context_question where context_id = any(v_ids));
  update xam_questionanswer set lib_guid = coalesce(lib_guid, nextval('xam_seq'))
  where question_id in (select question_id from xam_question where lib_domain_id = p_lib_domain_id);
  update xam_query set lib_guid = coalesce(lib_guid, nextval('xam_seq'))
  where query_id in (select qq.query_id from xam_questionquery qq join xam_question q on q.question_id = qq.question_id
                     where q.lib_domain_id = p_lib_domain_id);

  update xam_alert_def set lib_domain_id = null where lib_domain_id = p_lib_domain_id and context_id <> all(v_ids);
  update xam_alert_def set lib_domain_id = p_lib_domain_id, lib_organisation = v_organisation,
    lib_guid = coalesce(lib_guid, nextval('xam_seq'))
  where context_id = any(v_ids);
  return 0;
end
$$;
