-- Seed rows: languages, roles, the admin user and its group, settings.
insert into gen_language (lang) values ('nl'), ('en');

insert into gen_roles (role_id, role_code, role_description) values
  (1, 'admin', 'Administrator'),
  (2, 'beheerder', 'Beheerder'),
  (3, 'sysadm', 'Systeembeheerder'),
  (4, 'user', 'Gebruiker'),
  (5, 'modman', 'Modulebeheerder');

insert into gen_ug (ug_id, ug_name, displayname, type, is_active, passwd, role_id) values
  (1, 'admin', 'Administrator', 0, 1, 'admin', 1),
  (2, 'beheer', 'Beheer', 1, 1, null, null);
select setval('gen_ug_seq', 100);

insert into gen_ug_childs (ug_id, child_ug_id, is_default) values (2, 1, 1);

insert into gen_ini (ini_keyword, ini_int_value) values ('no_sequences', 0);
