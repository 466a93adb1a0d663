-- Extensions and the search path: orafce (nvl, decode, bitand, one-argument to_char, to_number; orafce 4
-- keeps some of them in schema oracle, searched before pg_catalog so that its to_date keeps the time),
-- tablefunc (crosstab), unaccent.
create extension if not exists orafce;
create extension if not exists tablefunc;
create extension if not exists unaccent;
create extension if not exists hstore;

do $$
begin
  execute format('alter database %I set search_path = "$user", public, oracle, pg_catalog', current_database());
end
$$;
set search_path = "$user", public, oracle, pg_catalog;
