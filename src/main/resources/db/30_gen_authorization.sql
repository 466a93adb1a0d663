-- gen_authorization: users, groups, memberships, the user's language and the per-group rights of an ACL.
-- The first argument of search, userbyid and groupbyid is the asking user (or group); it limits nothing.
create schema if not exists gen_authorization;

-- users (type 0) or groups (type 1) whose name or display name contains the search text; all without one
create or replace function gen_authorization.search(p_this_user_id numeric, p_type numeric, p_search text)
returns table (ug_id numeric, ug_name varchar, displayname varchar, role_code varchar, role_description varchar,
               is_active numeric)
language sql stable as $$
  select u.ug_id, u.ug_name, u.displayname, r.role_code, r.role_description, u.is_active
  from gen_ug u left join gen_roles r on r.role_id = u.role_id
  where u.type = p_type
    and (coalesce(p_search, '') = ''
         or strpos(lower(u.ug_name), lower(p_search)) > 0
         or strpos(lower(coalesce(u.displayname, '')), lower(p_search)) > 0)
$$;

create or replace function gen_authorization.userbyid(p_this_user_id numeric, p_ug_id numeric)
returns table (ug_id numeric, ug_name varchar, displayname varchar, role_id numeric, role_description varchar,
               org_id numeric, emailaddress varchar)
language sql stable as $$
  select u.ug_id, u.ug_name, u.displayname, u.role_id, r.role_description, u.org_id, u.emailaddress
  from gen_ug u left join gen_roles r on r.role_id = u.role_id
  where u.ug_id = p_ug_id and u.type = 0
$$;

create or replace function gen_authorization.groupbyid(p_this_id numeric, p_ug_id numeric)
returns table (ug_id numeric, ug_name varchar, displayname varchar, role_id numeric, role_description varchar,
               org_id numeric, emailaddress varchar)
language sql stable as $$
  select u.ug_id, u.ug_name, u.displayname, u.role_id, r.role_description, u.org_id, u.emailaddress
  from gen_ug u left join gen_roles r on r.role_id = u.role_id
  where u.ug_id = p_ug_id and u.type = 1
$$;

-- Adds (no id) or edits a user; an empty password on edit keeps the old one. r_ug_id is the user's id.
-- p_result: 0 saved, 1 no name or role, 2 name taken, 3 no password for a new user.
create or replace function gen_authorization.useraddedit(p_ug_id numeric, p_ug_name text, p_passwd text,
    p_role_id numeric, p_displayname text, p_is_active numeric, p_emailaddress text,
    out r_ug_id numeric, out p_result numeric)
language plpgsql as $$
begin
  r_ug_id := p_ug_id;
  if coalesce(p_ug_name, '') = '' or p_role_id is null then
    p_result := 1;
  elsif exists (select 1 from gen_ug where ug_name = p_ug_name and ug_id is distinct from p_ug_id) then
    p_result := 2;
  elsif p_ug_id is null and coalesce(p_passwd, '') = '' then
    p_result := 3;
  elsif p_ug_id is null then
    insert into gen_ug (ug_name, displayname, type, is_active, passwd, emailaddress, role_id)
    values (p_ug_name, nullif(p_displayname, ''), 0, coalesce(p_is_active, 1), p_passwd, nullif(p_emailaddress, ''), p_role_id)
    returning ug_id into r_ug_id;
    p_result := 0;
  else
    update gen_ug set ug_name = p_ug_name, displayname = nullif(p_displayname, ''), is_active = coalesce(p_is_active, 1),
        passwd = coalesce(nullif(p_passwd, ''), passwd), emailaddress = nullif(p_emailaddress, ''), role_id = p_role_id
    where ug_id = p_ug_id and type = 0;
    p_result := case when found then 0 else 1 end;
  end if;
end
$$;

-- Adds (no id) or edits a group. p_result: 0 saved, 1 no name or no such group, 2 name taken.
create or replace function gen_authorization.groupaddedit(p_ug_id numeric, p_ug_name text, p_displayname text,
    p_is_active numeric, out r_ug_id numeric, out p_result numeric)
language plpgsql as $$
begin
  r_ug_id := p_ug_id;
  if coalesce(p_ug_name, '') = '' then
    p_result := 1;
  elsif exists (select 1 from gen_ug where ug_name = p_ug_name and ug_id is distinct from p_ug_id) then
    p_result := 2;
  elsif p_ug_id is null then
    insert into gen_ug (ug_name, displayname, type, is_active)
    values (p_ug_name, nullif(p_displayname, ''), 1, coalesce(p_is_active, 1))
    returning ug_id into r_ug_id;
    p_result := 0;
  else
    update gen_ug set ug_name = p_ug_name, displayname = nullif(p_displayname, ''), is_active = coalesce(p_is_active, 1)
    where ug_id = p_ug_id and type = 1;
    p_result := case when found then 0 else 1 end;
  end if;
end
$$;

-- Puts a user in a group; is_default 1 makes that group the user's only default. 0 done, 1 no such user or group.
create or replace function gen_authorization.addusertogroup(p_child_ug_id numeric, p_group_ug_id numeric,
    p_is_default numeric) returns numeric
language plpgsql as $$
begin
  if not exists (select 1 from gen_ug where ug_id = p_child_ug_id)
     or not exists (select 1 from gen_ug where ug_id = p_group_ug_id and type = 1) then
    return 1;
  end if;
  if p_is_default = 1 then
    update gen_ug_childs set is_default = 0 where child_ug_id = p_child_ug_id and ug_id <> p_group_ug_id;
  end if;
  insert into gen_ug_childs (ug_id, child_ug_id, is_default)
  values (p_group_ug_id, p_child_ug_id, case when p_is_default = 1 then 1 else 0 end)
  on conflict (ug_id, child_ug_id) do update set is_default = 1 where excluded.is_default = 1;
  return 0;
end
$$;

create or replace function gen_authorization.removeuserfromgroup(p_child_ug_id numeric, p_group_ug_id numeric)
returns numeric
language sql as $$
  delete from gen_ug_childs where child_ug_id = p_child_ug_id and ug_id = p_group_ug_id;
  select 0::numeric;
$$;

-- Stores the user's language. p_result: 0 stored, 1 unknown language or user.
create or replace function gen_authorization.userchangelang(p_user_id numeric, p_lang text, out p_result numeric)
language plpgsql as $$
begin
  update gen_ug set user_lang = p_lang
  where ug_id = p_user_id and exists (select 1 from gen_language where lang = p_lang);
  p_result := case when found then 0 else 1 end;
end
$$;

-- The user's rights on an ACL: the highest of the user's own and of the groups the user is in; always one row.
create or replace function gen_authorization.acl_get(p_user_id numeric, p_acl_id numeric)
returns table (auth_create numeric, auth_read numeric, auth_update numeric, auth_inactive numeric,
               auth_delete numeric, auth_acl numeric)
language sql stable as $$
  select coalesce(max(a.auth_create), 0), coalesce(max(a.auth_read), 0), coalesce(max(a.auth_update), 0),
         coalesce(max(a.auth_inactive), 0), coalesce(max(a.auth_delete), 0), coalesce(max(a.auth_acl), 0)
  from gen_acl a
  where a.acl_id = p_acl_id
    and (a.ug_id = p_user_id or a.ug_id in (select c.ug_id from gen_ug_childs c where c.child_ug_id = p_user_id))
$$;

-- Every active group with its rights on the ACL (0 where it has none).
create or replace function gen_authorization.acl_list(p_acl_id numeric)
returns table (role_id numeric, role_name varchar, auth_create numeric, auth_read numeric, auth_update numeric,
               auth_inactive numeric, auth_delete numeric, auth_acl numeric)
language sql stable as $$
  select g.ug_id, coalesce(g.displayname, g.ug_name), coalesce(a.auth_create, 0), coalesce(a.auth_read, 0),
         coalesce(a.auth_update, 0), coalesce(a.auth_inactive, 0), coalesce(a.auth_delete, 0), coalesce(a.auth_acl, 0)
  from gen_ug g left join gen_acl a on a.ug_id = g.ug_id and a.acl_id = p_acl_id
  where g.type = 1 and g.is_active = 1
$$;

-- Stores a group's rights on an ACL, in the order gen.acl_edit passes them (delete before inactive); no value is 0.
create or replace function gen_authorization.acl_addedit(p_acl_id numeric, p_ug_id numeric, p_create numeric,
    p_read numeric, p_update numeric, p_delete numeric, p_inactive numeric, p_acl numeric) returns numeric
language sql as $$
  insert into gen_acl (acl_id, ug_id, auth_create, auth_read, auth_update, auth_delete, auth_inactive, auth_acl)
  values (p_acl_id, p_ug_id, coalesce(p_create, 0), coalesce(p_read, 0), coalesce(p_update, 0),
          coalesce(p_delete, 0), coalesce(p_inactive, 0), coalesce(p_acl, 0))
  on conflict (acl_id, ug_id) do update set auth_create = excluded.auth_create, auth_read = excluded.auth_read,
      auth_update = excluded.auth_update, auth_delete = excluded.auth_delete,
      auth_inactive = excluded.auth_inactive, auth_acl = excluded.auth_acl;
  select 0::numeric;
$$;
