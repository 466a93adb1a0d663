-- xam_contexts: context types, the data, list and view context of a context, the context tree and the
-- rights of a user on a context.
create schema if not exists xam_contexts;

create function xam_contexts.datatype() returns numeric language sql stable as $$
  select contexttype_id from xam_contexttype where contexttype_name = 'DATA'
$$;

create function xam_contexts.viewtype() returns numeric language sql stable as $$
  select contexttype_id from xam_contexttype where contexttype_name = 'VIEW'
$$;

create function xam_contexts.listviewtype() returns numeric language sql stable as $$
  select contexttype_id from xam_contexttype where contexttype_name = 'LISTVIEW'
$$;

create function xam_contexts.get_data_context(p_context_id numeric) returns numeric language sql stable as $$
  select data_context_id from xam_data_context where context_id = p_context_id
$$;

-- The context (by id, else by code) as its data context (holding the instances), list context (the
-- columns) and view context (the form). A list or view (or listview) context is its own list or view;
-- otherwise the default of the context itself, then that of its data context, applies.
create function xam_contexts.get_context_ids(p_context_id numeric, p_context_code text,
  out p_data_context_id numeric, out p_list_context_id numeric, out p_view_context_id numeric)
language sql stable as $$
  select dc.data_context_id,
    case when ct.contexttype_name = 'LIST' then c.context_id else
      (select d.default_context_id from xam_context_default d join xam_contexttype t on t.contexttype_id = d.contexttype_id
       where d.context_id in (c.context_id, dc.data_context_id) and t.contexttype_name = 'LIST'
       order by d.context_id = c.context_id desc limit 1) end,
    case when ct.contexttype_name in ('VIEW', 'LISTVIEW') then c.context_id else
      (select d.default_context_id from xam_context_default d join xam_contexttype t on t.contexttype_id = d.contexttype_id
       where d.context_id in (c.context_id, dc.data_context_id) and t.contexttype_name in ('VIEW', 'LISTVIEW')
       order by d.context_id = c.context_id desc, t.contexttype_name desc limit 1) end
  from xam_context c
  join xam_contexttype ct on ct.contexttype_id = c.contexttype_id
  left join xam_data_context dc on dc.context_id = c.context_id
  where c.context_id = p_context_id or (p_context_id is null and c.context_code = p_context_code)
$$;

-- The contexts below a context (level 1 and deeper), or with -1 or NULL all contexts from the roots
-- (level 0); srt_path sorts a tree walk.
create function xam_contexts.context_list(p_context_id numeric)
returns table (context_id numeric, context_name varchar, context_code varchar, contexttype_id numeric,
               level integer, srt_path text)
language sql stable as $$
  with recursive t as (
    select c.context_id, c.context_name, c.context_code, c.contexttype_id,
      case when coalesce(p_context_id, -1) = -1 then 0 else 1 end level, lpad(c.context_id::text, 12, '0') srt_path
    from xam_context c where c.parent_id = coalesce(p_context_id, -1)
    union all
    select c.context_id, c.context_name, c.context_code, c.contexttype_id, t.level + 1,
      t.srt_path || '/' || lpad(c.context_id::text, 12, '0')
    from xam_context c join t on c.parent_id = t.context_id
  )
  select * from t
$$;

-- The rights of a user on a context: those of all the user's groups together (xam_context_auth per
-- group); 0 where none grants. The rights are per context: an instance does not change them.
create function xam_contexts.get_permissions(p_user_id numeric, p_context_id numeric, p_instance_id numeric default null)
returns table (auth_create numeric, auth_read numeric, auth_update numeric, auth_inactive numeric, auth_delete numeric)
language sql stable as $$
  select coalesce(max(a.auth_create), 0), coalesce(max(a.auth_read), 0), coalesce(max(a.auth_update), 0),
    coalesce(max(a.auth_inactive), 0), coalesce(max(a.auth_delete), 0)
  from xam_context_auth a
  join gen_ug_childs g on g.ug_id = a.role_id
  where g.child_ug_id = p_user_id and a.context_id = p_context_id
$$;

-- 1 when the user may read the instance of the context, else 0
create function xam_contexts.get_read_permission(p_user_id numeric, p_context_id numeric, p_instance_id numeric)
returns numeric language sql stable as $$
  select auth_read from xam_contexts.get_permissions(p_user_id, p_context_id, p_instance_id)
$$;

-- Stores the rights of a role (group) on a context; an empty flag is 0. Returns 0.
create function xam_contexts.set_permissions(p_context_id numeric, p_role_id numeric, p_create numeric,
  p_read numeric, p_update numeric, p_inactive numeric, p_delete numeric)
returns numeric language sql as $$
  insert into xam_context_auth (context_id, role_id, auth_create, auth_read, auth_update, auth_inactive, auth_delete)
  values (p_context_id, p_role_id, coalesce(p_create, 0), coalesce(p_read, 0), coalesce(p_update, 0),
    coalesce(p_inactive, 0), coalesce(p_delete, 0))
  on conflict (context_id, role_id) do update set auth_create = excluded.auth_create, auth_read = excluded.auth_read,
    auth_update = excluded.auth_update, auth_inactive = excluded.auth_inactive, auth_delete = excluded.auth_delete;
  select 0::numeric
$$;

-- Maps a question of a context to a target question, filled from the source attribute (a tag) of the
-- picked instance; an existing mapping gets the new source. Returns 0.
create function xam_contexts.question_mapping_addedit(p_context_id numeric, p_question_id numeric,
  p_target_question_id numeric, p_source_attr varchar)
returns numeric language sql as $$
  insert into xam_context_question_mapping (context_id, question_id, target_question_id, source_attr)
  values (p_context_id, p_question_id, p_target_question_id, nullif(p_source_attr, ''))
  on conflict (context_id, question_id, target_question_id) do update set source_attr = excluded.source_attr;
  select 0::numeric
$$;
