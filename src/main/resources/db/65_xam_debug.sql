-- The debug page (dialog debug): a context with its type, the instances of a context, one instance;
-- debug_message names what does not fit the data model ('ok' when all fits).

-- The context, its parent (see xam_context) and its type; the message counts the live instances of its data context.
create function xam_debug_context_id(p_context_id numeric)
returns table (debug_context_id numeric, debug_parent_id numeric, debug_context_name varchar,
               debug_contexttype_name varchar, debug_message text)
language sql stable as $$
  select c.context_id, c.parent_id, c.context_name, ct.contexttype_name,
    case when d.data_context_id is null then 'no data context'
      else 'data context ' || d.data_context_id || ': ' || (select count(*) from xam_instance i
        where i.context_id = d.data_context_id and i.deleted = 0) || ' instances' end
  from xam_context c
  join xam_contexttype ct on ct.contexttype_id = c.contexttype_id
  left join xam_data_context d on d.context_id = c.context_id
  where c.context_id = p_context_id
$$;

-- The instances of the context's data context; the message names a deleted instance, a missing
-- subject and a parent that is not in the parent data context.
create function xam_debug_context_id_relation(p_context_id numeric)
returns table (debug_instance_id numeric, debug_parent_id numeric, debug_subject_id numeric,
               debug_context_id numeric, debug_message text)
language sql stable as $$
  select i.instance_id, i.parent_id, i.subject_id, i.context_id,
    coalesce(nullif(concat_ws('; ',
      case when i.deleted = 1 then 'deleted' end,
      case when i.subject_id is null then 'no subject' end,
      case when coalesce(p.context_id, -1) <> c.parent_id
        then 'parent in context ' || coalesce(p.context_id, -1) || ', expected ' || c.parent_id end), ''), 'ok')
  from xam_data_context d
  join xam_context c on c.context_id = d.data_context_id
  join xam_instance i on i.context_id = d.data_context_id
  left join xam_instance p on p.instance_id = i.parent_id
  where d.context_id = p_context_id
  order by i.instance_id
$$;

-- The instance with its parent and the parent's context; the message adds that the instance is not of
-- the given context's data context.
create function xam_debug_instance_id(p_instance_id numeric, p_context_id numeric)
returns table (debug_instance_id numeric, debug_subject_id numeric, debug_parent_id numeric,
               debug_parent_context_id numeric, debug_context_id numeric, debug_message text)
language sql stable as $$
  select r.debug_instance_id, r.debug_subject_id, r.debug_parent_id, p.context_id, r.debug_context_id,
    case when p_context_id is null or d.data_context_id = r.debug_context_id then r.debug_message
      else concat_ws('; ', nullif(r.debug_message, 'ok'),
        'not of context ' || p_context_id || ' (data context ' || coalesce(d.data_context_id, -1) || ')') end
  from xam_instance i
  cross join xam_debug_context_id_relation(i.context_id) r
  left join xam_instance p on p.instance_id = r.debug_parent_id
  left join xam_data_context d on d.context_id = p_context_id
  where i.instance_id = p_instance_id and r.debug_instance_id = i.instance_id
$$;
