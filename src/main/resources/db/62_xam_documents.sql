-- xam_documents: the document tree (25_xam_documents.sql). A path runs from below ROOT through node
-- names, an instance id after each node with an address, and folder names; a place's path ends in /, a
-- document's path is its place's path and its name. The rights columns are NULL where nothing up the
-- tree has rights stored (the callers read NULL as allowed). p_result: 0 done, 1 no such item, place or
-- name, 2 no right, 3 locked, 4 the name is taken.
create schema if not exists xam_documents;

-- a row of a listing; is_folder 1 a place, 0 a document, -1 (the only row) nowhere or not readable
create type xam_documents.dav_item as (item_name text, created text, modified text, docstore_path text,
  docstore_path_newversion text, doctype_id numeric, doc_id numeric, is_folder numeric, locked numeric,
  size numeric, auth_create numeric, auth_read numeric, auth_update numeric, auth_delete numeric,
  instance_id numeric);

-- The place a path leads to. p_kind C: a node (with the instance there) or a folder; I: a node with an
-- address, whose next segment is one of its instances (below p_instance_id, the one before, if any).
-- All NULL when the path leads nowhere.
create function xam_documents.private_resolve_path(p_path text, out p_structure_id numeric,
  out p_folder_id numeric, out p_instance_id numeric, out p_kind text)
language plpgsql stable as $$
declare
  v_segment text;
  v_address text;
begin
  select structure_id into p_structure_id from xam_doc_structure where name = 'ROOT' and parent_id is null and deleted = 0;
  p_kind := case when p_structure_id is not null then 'C' end;
  foreach v_segment in array string_to_array(coalesce(p_path, ''), '/') loop
    continue when v_segment = '';
    if p_kind = 'I' then
      select g.instance_id into p_instance_id from xam_address.get(coalesce('/I:' || p_instance_id, '') || v_address, null) g
      where g.instance_id = kp_util.sanatizenumber(v_segment);
      p_kind := 'C';
    elsif p_folder_id is null and exists (select 1 from xam_doc_structure
        where parent_id = p_structure_id and name = v_segment and deleted = 0) then
      select structure_id, nullif(xam_address, '') into p_structure_id, v_address from xam_doc_structure
      where parent_id = p_structure_id and name = v_segment and deleted = 0 order by structure_id limit 1;
      p_kind := case when v_address is null then 'C' else 'I' end;
    else
      select folder_id into p_folder_id from xam_doc_folder
      where parent_id is not distinct from p_folder_id and structure_id = p_structure_id
        and instance_id is not distinct from p_instance_id and name = v_segment and deleted = 0;
    end if;
    if not found then
      select null, null, null, null into p_structure_id, p_folder_id, p_instance_id, p_kind;
      return;
    end if;
  end loop;
end
$$;

-- The rights of a user at a node or a folder: those stored on the nearest folder or node up the tree
-- that has any (gen_acl rows of its acl_id; for a node also xam_doc_structure_auth), the highest of the
-- user's groups (in an ACL also the user's own), 0 where none grants.
create function xam_documents.private_rights(p_structure_id numeric, p_folder_id numeric, p_user_id numeric)
returns table (auth_create numeric, auth_read numeric, auth_update numeric, auth_delete numeric, auth_acl numeric)
language sql stable as $$
  with recursive folders (folder_id, parent_id, acl_id, depth) as (
    select folder_id, parent_id, acl_id, 0 from xam_doc_folder where folder_id = p_folder_id
    union all
    select f.folder_id, f.parent_id, f.acl_id, c.depth + 1 from xam_doc_folder f join folders c on f.folder_id = c.parent_id
  ), nodes (structure_id, parent_id, acl_id, depth) as (
    select structure_id, parent_id, acl_id, 1000000 from xam_doc_structure where structure_id = p_structure_id
    union all
    select s.structure_id, s.parent_id, s.acl_id, c.depth + 1 from xam_doc_structure s join nodes c on s.structure_id = c.parent_id
  ), stored as (
    select c.depth, a.ug_id, a.auth_create, a.auth_read, a.auth_update, a.auth_delete, a.auth_acl
    from (select acl_id, depth from folders union all select acl_id, depth from nodes) c join gen_acl a on a.acl_id = c.acl_id
    union all
    select c.depth, a.role_id, a.auth_create, a.auth_read, a.auth_update, a.auth_delete, 0
    from nodes c join xam_doc_structure_auth a on a.structure_id = c.structure_id
  )
  select coalesce(max(s.auth_create), 0), coalesce(max(s.auth_read), 0), coalesce(max(s.auth_update), 0),
    coalesce(max(s.auth_delete), 0), coalesce(max(s.auth_acl), 0)
  from stored s
  where s.depth = (select min(depth) from stored)
    and (s.ug_id = p_user_id or s.ug_id in (select ug_id from gen_ug_childs where child_ug_id = p_user_id))
  having exists (select 1 from stored)
  union all
  select null, null, null, null, null where not exists (select 1 from stored)
$$;

-- Whether the user may (right C, R, U or D) at a node or a folder.
create function xam_documents.private_allowed(p_structure_id numeric, p_folder_id numeric, p_user_id numeric,
  p_right text) returns boolean
language sql stable as $$
  select coalesce(case p_right when 'C' then auth_create when 'R' then auth_read when 'U' then auth_update
    else auth_delete end, 1) <> 0
  from xam_documents.private_rights(p_structure_id, p_folder_id, p_user_id)
$$;

-- The path of a place (node, instance there, folder), ending in /.
create function xam_documents.private_path(p_structure_id numeric, p_instance_id numeric, p_folder_id numeric)
returns text language plpgsql stable as $$
declare
  v_path text := '';
  v_node numeric := p_structure_id;
  v_instance numeric := p_instance_id;
  v_folder numeric := p_folder_id;
  r record;
begin
  while v_folder is not null loop
    select name, parent_id into r from xam_doc_folder where folder_id = v_folder;
    v_path := r.name || '/' || v_path;
    v_folder := r.parent_id;
  end loop;
  loop
    select name, parent_id, nullif(xam_address, '') address into r from xam_doc_structure where structure_id = v_node;
    exit when r.parent_id is null;
    if r.address is null then
      v_path := r.name || '/' || v_path;
    else
      v_path := r.name || '/' || v_instance || '/' || v_path;
      v_instance := (select parent_id from xam_instance where instance_id = v_instance);
    end if;
    v_node := r.parent_id;
  end loop;
  return '/' || v_path;
end
$$;

-- Whether a node, folder or document other than p_except_id has the name at a place.
create function xam_documents.private_taken(p_structure_id numeric, p_instance_id numeric, p_folder_id numeric,
  p_name text, p_except_id numeric) returns boolean
language sql stable as $$
  select exists (select 1 from xam_doc_structure
      where p_folder_id is null and parent_id = p_structure_id and name = p_name and deleted = 0)
    or exists (select 1 from xam_doc_folder where structure_id = p_structure_id and instance_id is not distinct from p_instance_id
      and parent_id is not distinct from p_folder_id and name = p_name and deleted = 0 and folder_id is distinct from p_except_id)
    or exists (select 1 from xam_document where structure_id = p_structure_id and instance_id is not distinct from p_instance_id
      and folder_id is not distinct from p_folder_id and name = p_name and deleted = 0 and doc_id is distinct from p_except_id)
$$;

-- The document at a path, or NULL.
create function xam_documents.private_find_document(p_path text) returns numeric
language sql stable as $$
  select d.doc_id from xam_documents.private_resolve_path(substring(p_path from '^(.*/)')) c
  join xam_document d on d.structure_id = c.p_structure_id and d.instance_id is not distinct from c.p_instance_id
    and d.folder_id is not distinct from c.p_folder_id
  where c.p_kind = 'C' and d.deleted = 0 and d.name = substring(p_path from '[^/]*$')
$$;

-- The documents at a place (with p_name: that one) as listing rows. docstore_path is the current
-- version's file in the document store (gen_ini DOCSTORE_BASE), docstore_path_newversion where the
-- next version is to be written.
create function xam_documents.private_documents(p_structure_id numeric, p_instance_id numeric, p_folder_id numeric,
  p_name text, p_user_id numeric) returns setof xam_documents.dav_item
language sql stable as $$
  select d.name::text, to_char(d.created_date, 'DD-MM-YYYY HH24:MI:SS'), to_char(v.created_date, 'DD-MM-YYYY HH24:MI:SS'),
    b.ini_str_value || g.name, b.ini_str_value || '/' || d.doc_id || '/' || coalesce(v.version_nr + 1, 1) || '/' || d.name,
    null::numeric, d.doc_id, 0::numeric, d.locked, g.size, r.auth_create, r.auth_read, r.auth_update, r.auth_delete, d.instance_id
  from xam_document d
  left join xam_doc_version v on v.doc_id = d.doc_id and v.is_last = 1
  left join gen_document g on g.doc_id = v.doc_file_id
  left join gen_ini b on b.ini_keyword = 'DOCSTORE_BASE'
  cross join xam_documents.private_rights(p_structure_id, p_folder_id, p_user_id) r
  where d.structure_id = p_structure_id and d.instance_id is not distinct from p_instance_id
    and d.folder_id is not distinct from p_folder_id and d.deleted = 0 and (p_name is null or d.name = p_name)
$$;

-- Adds a version (the file p_file_id) to a document; the version id.
create function xam_documents.private_add_version(p_doc_id numeric, p_file_id numeric, p_user_id numeric) returns numeric
language sql as $$
  update xam_doc_version set is_last = 0 where doc_id = p_doc_id;
  insert into xam_doc_version (doc_id, version_nr, doc_file_id, created_by)
  select p_doc_id, coalesce(max(version_nr), 0) + 1, p_file_id, p_user_id from xam_doc_version where doc_id = p_doc_id
  returning version_id;
$$;

-- Renames a folder (p_folder_id), or makes the folder p_name in the folder p_parent_id at the node and
-- instance given.
create function xam_documents.folder_addedit(p_folder_id numeric, p_name text, p_parent_id numeric,
  p_structure_id numeric, p_instance_id numeric, p_user_id numeric, out p_result numeric)
language plpgsql as $$
declare
  f record;
begin
  if p_folder_id is null then
    select null::numeric folder_id, p_parent_id parent_id, p_structure_id structure_id, p_instance_id instance_id into f;
  else
    select folder_id, parent_id, structure_id, instance_id into f from xam_doc_folder where folder_id = p_folder_id and deleted = 0;
  end if;
  if f.structure_id is null or coalesce(p_name, '') = '' or p_name like '%/%' then
    p_result := 1;
  elsif not xam_documents.private_allowed(f.structure_id, coalesce(f.folder_id, f.parent_id), p_user_id,
      case when p_folder_id is null then 'C' else 'U' end) then
    p_result := 2;
  elsif xam_documents.private_taken(f.structure_id, f.instance_id, f.parent_id, p_name, f.folder_id) then
    p_result := 4;
  elsif p_folder_id is null then
    insert into xam_doc_folder (parent_id, structure_id, instance_id, name) values (f.parent_id, f.structure_id, f.instance_id, p_name);
    p_result := 0;
  else
    update xam_doc_folder set name = p_name where folder_id = p_folder_id;
    p_result := 0;
  end if;
end
$$;

-- The listing of a path: at a place its nodes, folders and documents (at a node with an address: its
-- instances the user may read, as folders), else the document at the path. p_create 1 first makes an
-- empty document at a path that leads nowhere, 2 a folder.
create function xam_documents.dav_list(p_path text, p_create numeric, p_user_id numeric)
returns setof xam_documents.dav_item
language plpgsql as $$
declare
  v_path text := rtrim(coalesce(p_path, ''), '/');
  v_name text := substring(rtrim(coalesce(p_path, ''), '/') from '[^/]*$');
  v_nowhere xam_documents.dav_item;
  c record;
begin
  c := xam_documents.private_resolve_path(p_path);
  if c.p_kind is null and p_create in (1, 2) and xam_documents.private_find_document(v_path) is null then
    c := xam_documents.private_resolve_path(left(v_path, length(v_path) - length(v_name)));
    if c.p_kind = 'C' and p_create = 2 then
      perform xam_documents.folder_addedit(null, v_name, c.p_folder_id, c.p_structure_id, c.p_instance_id, p_user_id);
    elsif c.p_kind = 'C' and v_name <> '' and xam_documents.private_allowed(c.p_structure_id, c.p_folder_id, p_user_id, 'C') then
      insert into xam_document (folder_id, structure_id, instance_id, name)
      values (c.p_folder_id, c.p_structure_id, c.p_instance_id, v_name);
    end if;
    c := xam_documents.private_resolve_path(p_path);
  end if;
  if c.p_kind is null then
    return query select l.* from xam_document d
      cross join xam_documents.private_documents(d.structure_id, d.instance_id, d.folder_id, d.name, p_user_id) l
      where d.doc_id = xam_documents.private_find_document(v_path) and coalesce(l.auth_read, 1) <> 0;
    if found then
      return;
    end if;
  elsif not xam_documents.private_allowed(c.p_structure_id, c.p_folder_id, p_user_id, 'R') then
    null;
  elsif c.p_kind = 'I' then
    return query select g.instance_id::text, null, null, null, null, null::numeric, null::numeric, 1::numeric, 0::numeric,
        null::numeric, r.auth_create, r.auth_read, r.auth_update, r.auth_delete, g.instance_id
      from xam_doc_structure s
      cross join xam_address.get(coalesce('/I:' || c.p_instance_id, '') || s.xam_address, p_user_id) g
      cross join xam_documents.private_rights(s.structure_id, null, p_user_id) r
      where s.structure_id = c.p_structure_id
      order by 1;
    return;
  else
    return query select s.name::text, null, null, null, null, null::numeric, null::numeric, 1::numeric, 0::numeric,
        null::numeric, r.auth_create, r.auth_read, r.auth_update, r.auth_delete, c.p_instance_id
      from xam_doc_structure s cross join xam_documents.private_rights(s.structure_id, null, p_user_id) r
      where s.parent_id = c.p_structure_id and s.deleted = 0 and c.p_folder_id is null
      union all
      select f.name::text, to_char(f.created_date, 'DD-MM-YYYY HH24:MI:SS'), to_char(f.created_date, 'DD-MM-YYYY HH24:MI:SS'),
        null, null, null::numeric, null::numeric, 1::numeric, 0::numeric, null::numeric, r.auth_create, r.auth_read, r.auth_update, r.auth_delete, f.instance_id
      from xam_doc_folder f cross join xam_documents.private_rights(f.structure_id, f.folder_id, p_user_id) r
      where f.structure_id = c.p_structure_id and f.instance_id is not distinct from c.p_instance_id
        and f.parent_id is not distinct from c.p_folder_id and f.deleted = 0
      union all
      select * from xam_documents.private_documents(c.p_structure_id, c.p_instance_id, c.p_folder_id, null, p_user_id)
      order by 8 desc, 1;
    return;
  end if;
  v_nowhere.is_folder := -1;
  return next v_nowhere;
end
$$;

-- The user's rights on the place or the document at a path (see dav_item for is_folder; locked: the
-- document's).
create function xam_documents.dav_path_auth(p_path text, p_create numeric, p_user_id numeric)
returns table (is_folder numeric, locked numeric, auth_create numeric, auth_read numeric, auth_update numeric,
  auth_delete numeric, auth_acl numeric)
language sql stable as $$
  select case when coalesce(r.auth_read, 1) = 0 then -1 else x.is_folder end, x.locked,
    r.auth_create, r.auth_read, r.auth_update, r.auth_delete, r.auth_acl
  from (select 1 is_folder, 0 locked, c.p_structure_id structure_id, c.p_folder_id folder_id
        from xam_documents.private_resolve_path(p_path) c where c.p_kind is not null
        union all
        select 0, d.locked, d.structure_id, d.folder_id from xam_document d
        where d.doc_id = xam_documents.private_find_document(rtrim(p_path, '/'))
        union all
        select -1, 0, null, null) x
  cross join xam_documents.private_rights(x.structure_id, x.folder_id, p_user_id) r
  order by x.is_folder desc
  limit 1
$$;

-- The path of an instance's place at the first node whose address is at the instance's data context
-- (no / at the end).
create function xam_documents.build_structure_path(p_context_id numeric, p_instance_id numeric) returns text
language sql stable as $$
  select rtrim(xam_documents.private_path(s.structure_id, p_instance_id, null), '/')
  from xam_doc_structure s
  where s.deleted = 0 and xam_contexts.get_data_context(xam_address.get_target_context(s.xam_address))
    = xam_contexts.get_data_context(p_context_id)
  order by s.structure_id
  limit 1
$$;

-- The path of a folder; without one, the path of the instance's place.
create function xam_documents.build_folder_path(p_folder_id numeric, p_instance_id numeric) returns text
language sql stable as $$
  select coalesce((select xam_documents.private_path(f.structure_id, f.instance_id, f.folder_id)
                   from xam_doc_folder f where f.folder_id = p_folder_id),
    (select xam_documents.build_structure_path(i.context_id, i.instance_id) || '/' from xam_instance i
     where i.instance_id = p_instance_id))
$$;

-- The path of a document without its leading /.
create function xam_documents.build_document_path(p_doc_id numeric) returns text
language sql stable as $$
  select substr(xam_documents.private_path(structure_id, instance_id, folder_id), 2) || name
  from xam_document where doc_id = p_doc_id
$$;

-- The path of a version: the document's path, for an earlier version with ?version=<nr>.
create function xam_documents.dav_getpath_history(p_version_id numeric) returns text
language sql stable as $$
  select '/' || xam_documents.build_document_path(doc_id) || case when is_last = 1 then '' else '?version=' || version_nr end
  from xam_doc_version where version_id = p_version_id
$$;

-- The extension of a file name, in lower case.
create function xam_documents.strip_filename(p_name text) returns text
language sql immutable as $$
  select lower(substring(p_name from '\.([^./]*)$'))
$$;

-- The versions of a document that the user may read, newest first.
create function xam_documents.list_history(p_doc_id numeric, p_user_id numeric)
returns table (doc_id numeric, doc_title varchar, doc_desc varchar, version_id numeric, version_nr numeric,
  is_last numeric, created_by varchar, created_date timestamp, doc_name varchar, locked numeric)
language sql stable as $$
  select d.doc_id, d.name, null, v.version_id, v.version_nr, v.is_last, coalesce(u.displayname, u.ug_name),
    v.created_date, g.name, d.locked
  from xam_document d
  join xam_doc_version v on v.doc_id = d.doc_id
  join gen_document g on g.doc_id = v.doc_file_id
  left join gen_ug u on u.ug_id = v.created_by
  where d.doc_id = p_doc_id and d.deleted = 0 and xam_documents.private_allowed(d.structure_id, d.folder_id, p_user_id, 'R')
  order by v.version_nr desc
$$;

create function xam_documents.document_delete(p_doc_id numeric, p_user_id numeric, out p_result numeric)
language plpgsql as $$
declare
  d record;
begin
  select * into d from xam_document where doc_id = p_doc_id and deleted = 0;
  if not found then
    p_result := 1;
  elsif not xam_documents.private_allowed(d.structure_id, d.folder_id, p_user_id, 'D') then
    p_result := 2;
  elsif d.locked = 1 then
    p_result := 3;
  else
    update xam_document set deleted = 1 where doc_id = p_doc_id;
    p_result := 0;
  end if;
end
$$;

-- Deletes the document or the folder at a path.
create function xam_documents.dav_delete(p_path text, p_user_id numeric, out p_result numeric)
language plpgsql as $$
declare
  v_doc numeric := xam_documents.private_find_document(rtrim(p_path, '/'));
  c record;
begin
  c := xam_documents.private_resolve_path(p_path);
  if v_doc is not null then
    p_result := xam_documents.document_delete(v_doc, p_user_id);
  elsif c.p_folder_id is null then
    p_result := 1;
  elsif not xam_documents.private_allowed(c.p_structure_id, c.p_folder_id, p_user_id, 'D') then
    p_result := 2;
  else
    update xam_doc_folder set deleted = 1 where folder_id = c.p_folder_id;
    p_result := 0;
  end if;
end
$$;

-- Renames the document or the folder at a path to p_new_name, or moves it when p_new_name is a path
-- (starting with /): to that name in that place.
create function xam_documents.dav_rename(p_path text, p_user_id numeric, p_new_name text, out p_result numeric)
language plpgsql as $$
declare
  v_path text := rtrim(p_path, '/');
  v_target text := rtrim(case when p_new_name like '/%' then p_new_name
    else substring(rtrim(p_path, '/') from '^(.*/)') || p_new_name end, '/');
  v_name text := substring(v_target from '[^/]*$');
  v_doc numeric := xam_documents.private_find_document(v_path);
  v_folders numeric[];
  i record;
  t record;
begin
  t := xam_documents.private_resolve_path(substring(v_target from '^(.*/)'));
  if v_doc is not null then
    select doc_id id, structure_id, instance_id, folder_id place_folder_id, folder_id rights_folder_id, locked into i
    from xam_document where doc_id = v_doc;
  else
    select f.folder_id id, f.structure_id, f.instance_id, f.parent_id place_folder_id, f.folder_id rights_folder_id, 0::numeric locked into i
    from xam_documents.private_resolve_path(v_path) c join xam_doc_folder f on f.folder_id = c.p_folder_id;
  end if;
  with recursive sub (folder_id) as (
    select folder_id from xam_doc_folder where folder_id = i.id
    union all
    select f.folder_id from xam_doc_folder f join sub on f.parent_id = sub.folder_id
  ) select array_agg(folder_id) into v_folders from sub;
  if i.id is null or t.p_kind is distinct from 'C' or coalesce(v_name, '') = '' or t.p_folder_id = any(v_folders) then
    p_result := 1;
  elsif not xam_documents.private_allowed(i.structure_id, i.rights_folder_id, p_user_id, 'U')
      or ((i.structure_id, i.instance_id, i.place_folder_id) is distinct from (t.p_structure_id, t.p_instance_id, t.p_folder_id)
          and not xam_documents.private_allowed(t.p_structure_id, t.p_folder_id, p_user_id, 'C')) then
    p_result := 2;
  elsif i.locked = 1 then
    p_result := 3;
  elsif xam_documents.private_taken(t.p_structure_id, t.p_instance_id, t.p_folder_id, v_name, i.id) then
    p_result := 4;
  elsif v_doc is not null then
    update xam_document set name = v_name, structure_id = t.p_structure_id, instance_id = t.p_instance_id,
      folder_id = t.p_folder_id where doc_id = v_doc;
    p_result := 0;
  else
    update xam_doc_folder set name = v_name, parent_id = t.p_folder_id where folder_id = i.id;
    update xam_doc_folder set structure_id = t.p_structure_id, instance_id = t.p_instance_id where folder_id = any(v_folders);
    update xam_document set structure_id = t.p_structure_id, instance_id = t.p_instance_id where folder_id = any(v_folders);
    p_result := 0;
  end if;
end
$$;

-- Files the document store's file p_file_id as a new document at a path (a place: under the file's
-- title), or as a new version of the document of that name there.
create function xam_documents.add_document(p_path text, p_file_id numeric, p_user_id numeric,
  out p_result numeric, out p_doc_id numeric)
language plpgsql as $$
declare
  v_name text := substring(p_path from '[^/]*$');
  c record;
begin
  c := xam_documents.private_resolve_path(p_path);
  if c.p_kind is not null then
    v_name := (select coalesce(title, substring(name from '[^/]*$')) from gen_document where doc_id = p_file_id);
  else
    c := xam_documents.private_resolve_path(substring(p_path from '^(.*/)'));
  end if;
  p_doc_id := (select doc_id from xam_document where structure_id = c.p_structure_id
    and instance_id is not distinct from c.p_instance_id and folder_id is not distinct from c.p_folder_id
    and name = v_name and deleted = 0);
  if c.p_kind is distinct from 'C' or coalesce(v_name, '') = '' or not exists (select 1 from gen_document where doc_id = p_file_id) then
    p_result := 1;
  elsif not xam_documents.private_allowed(c.p_structure_id, c.p_folder_id, p_user_id, case when p_doc_id is null then 'C' else 'U' end) then
    p_result := 2;
  elsif p_doc_id is null and xam_documents.private_taken(c.p_structure_id, c.p_instance_id, c.p_folder_id, v_name, null) then
    p_result := 4;
  else
    if p_doc_id is null then
      insert into xam_document (folder_id, structure_id, instance_id, name)
      values (c.p_folder_id, c.p_structure_id, c.p_instance_id, v_name) returning doc_id into p_doc_id;
    end if;
    perform xam_documents.private_add_version(p_doc_id, p_file_id, p_user_id);
    p_result := 0;
    return;
  end if;
  p_doc_id := null;
end
$$;

-- Stores a new version of a document: the file at p_storage_path (below DOCSTORE_BASE) of p_size bytes
-- (the content type is not kept); its version id.
create function xam_documents.addversion(p_doc_id numeric, p_user_id numeric, p_storage_path text,
  p_content_type text, p_size numeric, out p_version_id numeric, out p_result numeric)
language plpgsql as $$
declare
  d record;
  v_file numeric;
begin
  select * into d from xam_document where doc_id = p_doc_id and deleted = 0;
  if not found then
    p_result := 1;
  elsif not xam_documents.private_allowed(d.structure_id, d.folder_id, p_user_id, 'U') then
    p_result := 2;
  else
    insert into gen_document (doc_id, title, name, size) values (gen_documents.get_next_docid(), d.name, p_storage_path, p_size)
    returning doc_id into v_file;
    p_version_id := xam_documents.private_add_version(p_doc_id, v_file, p_user_id);
    p_result := 0;
  end if;
end
$$;

-- The structure below a node (the node at level 0), or with NULL or -1 the whole tree from ROOT;
-- srt_path (the names from the top) sorts a tree walk.
create function xam_documents.structure_list(p_root_id numeric)
returns table (structure_id numeric, name varchar, xam_address varchar, level integer, parent_id numeric,
  sym_link numeric, acl_id numeric, srt_path text[])
language sql stable as $$
  with recursive t as (
    select s.structure_id, s.name, s.xam_address, 0 level, s.parent_id, s.sym_link, s.acl_id, array[s.name::text] srt_path
    from xam_doc_structure s
    where s.deleted = 0 and (s.structure_id = p_root_id or (coalesce(p_root_id, -1) = -1 and s.parent_id is null))
    union all
    select s.structure_id, s.name, s.xam_address, t.level + 1, s.parent_id, s.sym_link, s.acl_id, t.srt_path || s.name::text
    from xam_doc_structure s join t on s.parent_id = t.structure_id
    where s.deleted = 0
  )
  select * from t
$$;

-- Adds (no id; under ROOT without a parent) or edits a node. p_result 2: the parent is the node or below it.
create function xam_documents.structure_addedit(p_id numeric, p_name text, p_parent_id numeric, p_address text,
  p_sym_link numeric, out p_structure_id numeric, out p_result numeric)
language plpgsql as $$
declare
  v_parent numeric := coalesce(p_parent_id,
    (select structure_id from xam_doc_structure where name = 'ROOT' and parent_id is null and deleted = 0));
begin
  p_structure_id := p_id;
  if coalesce(p_name, '') = '' or p_name like '%/%' then
    p_result := 1;
  elsif p_id is not null and p_parent_id in (select structure_id from xam_documents.structure_list(p_id)) then
    p_result := 2;
  elsif p_id is null then
    insert into xam_doc_structure (parent_id, name, xam_address, sym_link)
    values (v_parent, p_name, nullif(p_address, ''), p_sym_link) returning structure_id into p_structure_id;
    p_result := 0;
  else
    update xam_doc_structure set name = p_name, parent_id = case when parent_id is not null then v_parent end,
      xam_address = nullif(p_address, ''), sym_link = p_sym_link
    where structure_id = p_id and deleted = 0;
    p_result := case when found then 0 else 1 end;
  end if;
end
$$;

-- Stores a role's rights on a node; no value is 0.
create function xam_documents.set_structure_permissions(p_structure_id numeric, p_role_id numeric, p_create numeric,
  p_read numeric, p_update numeric, p_delete numeric) returns numeric
language sql as $$
  insert into xam_doc_structure_auth (structure_id, role_id, auth_create, auth_read, auth_update, auth_delete)
  values (p_structure_id, p_role_id, coalesce(p_create, 0), coalesce(p_read, 0), coalesce(p_update, 0), coalesce(p_delete, 0))
  on conflict (structure_id, role_id) do update set auth_create = excluded.auth_create, auth_read = excluded.auth_read,
    auth_update = excluded.auth_update, auth_delete = excluded.auth_delete;
  select 0::numeric;
$$;
