-- xam_navigations: the menu tree.
create schema if not exists xam_navigations;

-- The navigation entry (level 0) and its ancestors, level counting up towards the root.
create function xam_navigations.navigation_reverse_list(p_nav_id numeric)
returns table (nav_id numeric, label varchar, context_id numeric, level integer)
language sql stable as $$
  with recursive r as (
    select n.nav_id, n.label, n.context_id, n.parent_id, 0 level from xam_navigation n where n.nav_id = p_nav_id
    union all
    select n.nav_id, n.label, n.context_id, n.parent_id, r.level + 1 from xam_navigation n join r on n.nav_id = r.parent_id
  )
  select nav_id, label, context_id, level from r
$$;
