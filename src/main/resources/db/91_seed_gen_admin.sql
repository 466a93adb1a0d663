-- Seed rows of the admin dialogs: a taxonomy type, since no dialog here adds one (admin.taxonomytypeaddedit
-- is not in this repository).
insert into gen_taxonomy_type (txnt_code, txnt_name, txnt_desc, txnt_hierarchical, txnt_searchable) values
  ('SECTOR', 'Sector', 'Sectoren', 1, 1);
