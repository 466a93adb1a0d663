-- kp_util: conversions and paging helpers that the dialogs' SQL calls.
create schema if not exists kp_util;

-- Text to number; NULL for empty or non-numeric text, never an error.
create or replace function kp_util.sanatizenumber(p_value text) returns numeric
language sql immutable as $$
  select case when btrim(p_value) ~ '^[-+]?([0-9]+([.][0-9]*)?|[.][0-9]+)$' then btrim(p_value)::numeric end
$$;

-- Text dd-mm-yyyy to a date; NULL for empty or malformed text.
create or replace function kp_util.sanatizedate(p_value text) returns date
language plpgsql immutable as $$
begin
  if btrim(coalesce(p_value, '')) !~ '^[0-9]{1,2}-[0-9]{1,2}-[0-9]{4}$' then
    return null;
  end if;
  return to_date(btrim(p_value), 'DD-MM-YYYY');
exception when others then
  return null;
end
$$;

create or replace function kp_util.is_empty(p_value text) returns integer
language sql immutable as $$
  select case when p_value is null or p_value = '' then 1 else 0 end
$$;

-- The n-th (1-based) element of a delimited list; NULL when there is none.
create or replace function kp_util.list_element(p_list text, p_index integer, p_delimiter text) returns text
language sql immutable as $$
  select nullif(split_part(p_list, p_delimiter, p_index), '')
$$;

-- One row of pager figures for a page index, a page size and a total; without a size all items are one page.
create or replace function kp_util.calculate_pages(p_page numeric, p_size numeric, p_total numeric)
returns table (current_first numeric, current_last numeric, total_pages numeric, next_page numeric,
               prev_page numeric, pagerstart numeric, pagerend numeric)
language plpgsql immutable as $$
declare
  v_total numeric := coalesce(p_total, 0);
  v_size numeric := case when coalesce(p_size, 0) > 0 then p_size else greatest(v_total, 1) end;
  v_pages numeric := ceil(v_total / v_size);
  v_page numeric := least(greatest(coalesce(p_page, 1), 1), greatest(v_pages, 1));
begin
  current_first := case when v_total = 0 then 0 else (v_page - 1) * v_size + 1 end;
  current_last := least(v_page * v_size, v_total);
  total_pages := v_pages;
  next_page := least(v_page + 1, greatest(v_pages, 1));
  prev_page := greatest(v_page - 1, 1);
  pagerstart := greatest(least(v_page - 4, v_pages - 9), 1);
  pagerend := least(pagerstart + 9, v_pages);
  return next;
end
$$;

create or replace function kp_util.list_number(p_from numeric, p_to numeric) returns table (list_number numeric)
language sql immutable as $$
  select generate_series(p_from, p_to)
$$;

-- A name that can stand as a file name: characters that a file system forbids become _.
create or replace function kp_util.get_file_safe_string(p_value text) returns text
language sql immutable as $$
  select regexp_replace(p_value, '[\\/:*?"<>|]', '_', 'g')
$$;

create or replace function kp_util.unaccent(p_value text) returns text
language sql stable as $$
  select public.unaccent(p_value)
$$;
