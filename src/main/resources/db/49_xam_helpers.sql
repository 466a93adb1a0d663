-- XAM helpers that the SQL calls without a schema.

-- The XAM role of the user behind a (USER) subject: the user's group with the lowest role position.
-- The second subject, the one the form is about, does not change it.
create function xam_get_role_id(p_curr_subject_id numeric, p_subject_id numeric) returns numeric
language sql stable as $$
  select p.role_id
  from xam_subject s
  join gen_ug_childs g on g.child_ug_id = s.ext_id
  join xam_role_position p on p.role_id = g.ug_id
  where s.subject_id = p_curr_subject_id and s.type = 'USER'
  order by p.position
  limit 1
$$;

-- A question text with each {TAG} replaced by the current answer under that tag of the instance
-- whose subject is p_subject_id (empty when there is none).
create function xam_getdynamiclabel(p_text text, p_subject_id numeric, p_task_id numeric) returns text
language plpgsql stable as $$
declare
  v_text text := p_text;
  v_tag text;
begin
  for v_tag in select distinct m[1] from regexp_matches(p_text, '\{(\w+)\}', 'g') m loop
    v_text := replace(v_text, '{' || v_tag || '}', coalesce((
      select coalesce(v.answer_text, v.answer_number::text, to_char(v.answer_date, 'DD-MM-YYYY'))
      from xam_instance i cross join xam_instances.get_value_by_tag(i.instance_id, v_tag) v
      where i.subject_id = p_subject_id limit 1), ''));
  end loop;
  return v_text;
end
$$;

-- A number for display: currency (display type code currency, or mode 'valuta') with two decimals
-- and a decimal comma; anything else as it is.
create function xam_format(p_value text, p_displaytype_id numeric, p_mode text) returns varchar
language sql stable as $$
  select case when kp_util.sanatizenumber(p_value) is not null
    and (p_mode = 'valuta' or exists (select 1 from xam_displaytype d
                                      where d.displaytype_id = p_displaytype_id and d.displaytype_code = 'currency'))
    then replace(to_char(round(kp_util.sanatizenumber(p_value), 2), 'FM999999999999990.00'), '.', ',')
    else p_value end
$$;

-- Percent-encoding of everything but the unreserved characters A-Z a-z 0-9 - _ . ~ (UTF-8 bytes).
create function urlencode(p_value text) returns text language sql immutable as $$
  select coalesce(string_agg(case when c ~ '^[A-Za-z0-9_.~-]$' then c
    else regexp_replace(upper(encode(convert_to(c, 'UTF8'), 'hex')), '(..)', '%\1', 'g') end, '' order by n), '')
  from regexp_split_to_table(p_value, '') with ordinality t(c, n)
$$;
