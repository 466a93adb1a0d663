-- gen_admin: the choice lists (enum) and taxonomies of the admin dialogs.
create schema if not exists gen_admin;

-- The values of a choice-list type in tree order (siblings by sortorder, then text), with the text in
-- p_lang (else the value's own), the value as text by the base of the type's question type, and the
-- depth from 1; a search keeps the values whose text holds it.
create or replace function gen_admin.enum_list(p_type_code text, p_search text, p_lang text)
returns table (enum_id numeric, enum_desc text, display_value text, parent_name text, level numeric, sortorder numeric)
language sql stable as $$
  with recursive v as (
    select e.enum_id, e.enum_parent_id, e.sortorder, coalesce(l.enum_desc, e.enum_desc)::text enum_desc,
      case q.questiontype_base when 'num' then e.enum_numeric_val::text
        when 'date' then to_char(e.enum_date_val, 'dd-mm-yyyy') else e.enum_text_val::text end display_value
    from gen_enum_type t
    join gen_enum e on e.enum_type_id = t.enum_type_id
    left join xam_displaytype d on d.displaytype_id = t.enum_type_display_id
    left join xam_questiontype q on q.questiontype_id = d.questiontype_id
    left join gen_enum_language l on l.enum_id = e.enum_id and l.lang = p_lang
    where t.enum_type_code = p_type_code
  ), r as (
    select v.*, row_number() over (partition by v.enum_parent_id order by v.sortorder, v.enum_desc, v.enum_id) rn from v
  ), tree as (
    select r.enum_id, r.enum_desc, r.display_value, null::text parent_name, 1::numeric level, r.sortorder, array[r.rn] path
    from r where r.enum_parent_id is null
    union all
    select r.enum_id, r.enum_desc, r.display_value, tree.enum_desc, tree.level + 1, r.sortorder, tree.path || r.rn
    from r join tree on r.enum_parent_id = tree.enum_id
  )
  select enum_id, enum_desc, display_value, parent_name, level, sortorder from tree
  where coalesce(p_search, '') = '' or strpos(lower(enum_desc), lower(p_search)) > 0
  order by path
$$;

-- A value of the type and all values below it.
create or replace function gen_admin.enum_children(p_type_code text, p_enum_id numeric, p_lang text)
returns table (enum_id numeric)
language sql stable as $$
  with recursive c as (
    select e.enum_id from gen_enum e join gen_enum_type t on t.enum_type_id = e.enum_type_id
    where t.enum_type_code = p_type_code and e.enum_id = p_enum_id
    union all
    select e.enum_id from gen_enum e join c on e.enum_parent_id = c.enum_id
  )
  select enum_id from c
$$;

-- Adds (p_enum_id null) or changes a value of a type. Returns the value's id and p_result: 0 saved;
-- 1 no such type or value, or no text; 2 the parent is not a value of the type, or is the value or below it.
create or replace function gen_admin.enum_addedit(p_enum_id numeric, p_type_code text, p_text_val text,
  p_numeric_val numeric, p_date_val date, p_desc text, p_parent_id numeric, out ret_id numeric, out p_result numeric)
language plpgsql as $$
declare
  v_type_id numeric;
begin
  ret_id := p_enum_id;
  select enum_type_id into v_type_id from gen_enum_type where enum_type_code = p_type_code;
  if v_type_id is null or coalesce(p_desc, '') = ''
      or (p_enum_id is not null and not exists (select 1 from gen_enum where enum_id = p_enum_id and enum_type_id = v_type_id)) then
    p_result := 1;
    return;
  end if;
  if p_parent_id is not null and (not exists (select 1 from gen_enum where enum_id = p_parent_id and enum_type_id = v_type_id)
      or p_parent_id in (select c.enum_id from gen_admin.enum_children(p_type_code, p_enum_id, null) c)) then
    p_result := 2;
    return;
  end if;
  if p_enum_id is null then
    insert into gen_enum (enum_type_id, enum_parent_id, enum_text_val, enum_numeric_val, enum_date_val, enum_desc)
    values (v_type_id, p_parent_id, nullif(p_text_val, ''), p_numeric_val, p_date_val, p_desc)
    returning enum_id into ret_id;
  else
    update gen_enum set enum_parent_id = p_parent_id, enum_text_val = nullif(p_text_val, ''), enum_numeric_val = p_numeric_val,
      enum_date_val = p_date_val, enum_desc = p_desc
    where enum_id = p_enum_id;
  end if;
  p_result := 0;
end
$$;

-- Stores the text of a value in a language: 0 saved, 1 no such value or language.
create or replace function gen_admin.enum_savelang(p_enum_id numeric, p_desc text, p_lang text) returns numeric
language plpgsql as $$
begin
  if not exists (select 1 from gen_enum where enum_id = p_enum_id) or not exists (select 1 from gen_language where lang = p_lang) then
    return 1;
  end if;
  insert into gen_enum_language (enum_id, enum_desc, lang) values (p_enum_id, p_desc, p_lang)
  on conflict (enum_id, lang) do update set enum_desc = excluded.enum_desc;
  return 0;
end
$$;

-- Adds (p_id null) or changes a choice-list type. Returns its id and p_result: 0 saved; 1 no such type,
-- or no code, or the code is another type's; 2 no such display type.
create or replace function gen_admin.enumtype_addedit(p_id numeric, p_code text, p_name text, p_desc text,
  p_hierarchical numeric, p_searchable numeric, p_display_id numeric, out ret_id numeric, out p_result numeric)
language plpgsql as $$
begin
  ret_id := p_id;
  if coalesce(p_code, '') = '' or (p_id is not null and not exists (select 1 from gen_enum_type where enum_type_id = p_id))
      or exists (select 1 from gen_enum_type where enum_type_code = p_code and enum_type_id is distinct from p_id) then
    p_result := 1;
    return;
  end if;
  if not exists (select 1 from xam_displaytype where displaytype_id = p_display_id) then
    p_result := 2;
    return;
  end if;
  if p_id is null then
    insert into gen_enum_type (enum_type_code, enum_type_name, enum_type_desc, enum_hierarchical, enum_type_searchable, enum_type_display_id)
    values (p_code, p_name, p_desc, p_hierarchical, p_searchable, p_display_id)
    returning enum_type_id into ret_id;
  else
    update gen_enum_type set enum_type_code = p_code, enum_type_name = p_name, enum_type_desc = p_desc, enum_hierarchical = p_hierarchical,
      enum_type_searchable = p_searchable, enum_type_display_id = p_display_id
    where enum_type_id = p_id;
  end if;
  p_result := 0;
end
$$;

-- The items of a taxonomy type that are not deleted (nor below a deleted one), in tree order (siblings by
-- sortorder, then name), with the description in p_lang (else the item's own), the depth from 1 and the
-- path of names from the top; a search keeps the items whose name or description holds it.
create or replace function gen_admin.taxonomy_list(p_txnt_code text, p_search text, p_lang text)
returns table (txn_id numeric, txn_name text, txn_desc text, parent_name text, level numeric, sortorder numeric, path text)
language sql stable as $$
  with recursive r as (
    select x.txn_id, x.txn_parent_id, x.txn_name::text txn_name, coalesce(l.txn_desc, x.txn_desc)::text txn_desc, x.sortorder,
      row_number() over (partition by x.txn_parent_id order by x.sortorder, x.txn_name, x.txn_id) rn
    from gen_taxonomy_type t
    join gen_taxonomy x on x.txnt_id = t.txnt_id
    left join gen_taxonomy_language l on l.txn_id = x.txn_id and l.lang = p_lang
    where t.txnt_code = p_txnt_code and x.deleted = 0
  ), tree as (
    select r.txn_id, r.txn_name, r.txn_desc, null::text parent_name, 1::numeric level, r.sortorder, r.txn_name path, array[r.rn] sortpath
    from r where r.txn_parent_id is null
    union all
    select r.txn_id, r.txn_name, r.txn_desc, tree.txn_name, tree.level + 1, r.sortorder, tree.path || ' / ' || r.txn_name, tree.sortpath || r.rn
    from r join tree on r.txn_parent_id = tree.txn_id
  )
  select txn_id, txn_name, txn_desc, parent_name, level, sortorder, path from tree
  where coalesce(p_search, '') = '' or strpos(lower(txn_name || ' ' || coalesce(txn_desc, '')), lower(p_search)) > 0
  order by sortpath
$$;

-- One item of a taxonomy type, with its description in p_lang (else its own).
create or replace function gen_admin.taxonomy_byid(p_txnt_code text, p_txn_id numeric, p_lang text)
returns table (txn_id numeric, txn_name text, txn_desc text, txn_parent_id numeric)
language sql stable as $$
  select x.txn_id, x.txn_name, coalesce(l.txn_desc, x.txn_desc), x.txn_parent_id
  from gen_taxonomy_type t
  join gen_taxonomy x on x.txnt_id = t.txnt_id
  left join gen_taxonomy_language l on l.txn_id = x.txn_id and l.lang = p_lang
  where t.txnt_code = p_txnt_code and x.txn_id = p_txn_id
$$;

-- An item of the type and all items below it.
create or replace function gen_admin.taxonomy_children_new(p_txnt_code text, p_txn_id numeric, p_lang text)
returns table (txn_id numeric)
language sql stable as $$
  with recursive c as (
    select x.txn_id from gen_taxonomy x join gen_taxonomy_type t on t.txnt_id = x.txnt_id
    where t.txnt_code = p_txnt_code and x.txn_id = p_txn_id
    union all
    select x.txn_id from gen_taxonomy x join c on x.txn_parent_id = c.txn_id
  )
  select txn_id from c
$$;

-- Adds (p_txn_id null) or changes an item of a taxonomy type. Returns its id and p_result: 0 saved;
-- 1 no such type or item, or no name; 2 the parent is not an item of the type, or is the item or below it.
create or replace function gen_admin.taxonomy_addedit(p_txn_id numeric, p_txnt_code text, p_name text, p_desc text,
  p_parent_id numeric, out ret_id numeric, out p_result numeric)
language plpgsql as $$
declare
  v_type_id numeric;
begin
  ret_id := p_txn_id;
  select txnt_id into v_type_id from gen_taxonomy_type where txnt_code = p_txnt_code;
  if v_type_id is null or coalesce(p_name, '') = ''
      or (p_txn_id is not null and not exists (select 1 from gen_taxonomy where txn_id = p_txn_id and txnt_id = v_type_id)) then
    p_result := 1;
    return;
  end if;
  if p_parent_id is not null and (not exists (select 1 from gen_taxonomy where txn_id = p_parent_id and txnt_id = v_type_id)
      or p_parent_id in (select c.txn_id from gen_admin.taxonomy_children_new(p_txnt_code, p_txn_id, null) c)) then
    p_result := 2;
    return;
  end if;
  if p_txn_id is null then
    insert into gen_taxonomy (txnt_id, txn_parent_id, txn_name, txn_desc) values (v_type_id, p_parent_id, p_name, p_desc)
    returning txn_id into ret_id;
  else
    update gen_taxonomy set txn_parent_id = p_parent_id, txn_name = p_name, txn_desc = p_desc where txn_id = p_txn_id;
  end if;
  p_result := 0;
end
$$;

-- Stores the description of an item in a language: 0 saved, 1 no such item or language.
create or replace function gen_admin.taxonomy_savelang(p_txn_id numeric, p_desc text, p_lang text) returns numeric
language plpgsql as $$
begin
  if not exists (select 1 from gen_taxonomy where txn_id = p_txn_id) or not exists (select 1 from gen_language where lang = p_lang) then
    return 1;
  end if;
  insert into gen_taxonomy_language (txn_id, txn_desc, lang) values (p_txn_id, p_desc, p_lang)
  on conflict (txn_id, lang) do update set txn_desc = excluded.txn_desc;
  return 0;
end
$$;
