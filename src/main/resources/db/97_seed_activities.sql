-- Seed of the activities: the trajectories (sales opportunities) of an organisation and the employees,
-- under whom the activities are filed (MED_ACT, PROJ_ACT); the questions that the views read by tag
-- and those that the calendars write by id (MED_ACT 1074-1087); the organisation's relation (ORG_RELATIE:
-- Lead, Prospect 1096, Klant 1009) and the activity status texts that the overviews compare with.
insert into xam_context (context_id, contexttype_id, context_name, context_code, parent_id) values
  (1030, 1, 'Trajecten', null, 1002),
  (1070, 1, 'Medewerkers', null, -1);

insert into xam_data_context (context_id, data_context_id) values (1030, 1030), (1070, 1070);

insert into xam_context_auth (context_id, role_id, auth_create, auth_read, auth_update, auth_inactive, auth_delete) values
  (1030, 2, 1, 1, 1, 1, 1), (1070, 2, 1, 1, 1, 1, 1);

insert into xam_tag (tag) values ('ACT_ID'), ('ACT_ACTION'), ('ORG_RELATIE'), ('w_proj'), ('w_org'), ('w_verkoop'),
  ('w_status'), ('w_fase'), ('w_deadline'), ('w_werk_eind'), ('w_gepl_start'), ('w_gepl_eind'), ('w_starttijd'),
  ('w_eindtijd'), ('w_betrokken'), ('w_eigenaar'), ('w_omschrijving');

insert into xam_question (question_id, questiontype_id, question_text) values
  (1074, 1, 'Titel'), (1077, 1, 'Omschrijving'), (1078, 3, 'Datum van'), (1079, 1, 'Tijd van'),
  (1082, 3, 'Datum tot'), (1083, 1, 'Tijd tot'), (1087, 1, 'Agenda-id'),
  (3002, 12, 'Project'), (3003, 12, 'Organisatie'), (3004, 12, 'Verkoopkans'), (3005, 5, 'Status'),
  (3006, 1, 'Fase'), (3007, 3, 'Deadline'), (3008, 3, 'Einddatum'), (3013, 12, 'Betrokken'), (3014, 12, 'Eigenaar'),
  (3021, 1, 'Project'), (3022, 3, 'Geplande start'), (3023, 3, 'Gepland einde'),
  (3031, 1, 'Traject'), (3041, 1, 'Naam'), (3051, 5, 'Relatie'), (3061, 1, 'Actie');

-- the questions of each data context, in its view contexts too (not in list contexts: their columns stay);
-- the activities share the questions that the calendars write (1074-1087) with MED_ACT, so that the ToDo
-- calendar (calendars.my_items) can change a project activity
insert into xam_context_question (context_id, question_id, display_order, displaytype_id, tag_id)
  select c.context_id, q.question_id, q.display_order, q.displaytype_id, t.tag_id
  from (values (1050, 1074, 1, 1, null), (1050, 1077, 2, 1, null), (1050, 1078, 3, 4, null), (1050, 1079, 4, 1, null),
               (1050, 1082, 5, 4, null), (1050, 1083, 6, 1, null), (1050, 1087, 7, 1, 'ACT_ID'),
               (1040, 1074, 1, 1, null), (1040, 3002, 2, 14, 'w_proj'), (1040, 3003, 3, 14, 'w_org'),
               (1040, 3004, 4, 14, 'w_verkoop'), (1040, 3005, 5, 6, 'w_status'), (1040, 3006, 6, 1, 'w_fase'),
               (1040, 3007, 7, 4, 'w_deadline'), (1040, 3008, 8, 4, 'w_werk_eind'), (1040, 1078, 9, 4, 'w_gepl_start'),
               (1040, 1079, 10, 1, 'w_starttijd'), (1040, 1082, 11, 4, 'w_gepl_eind'), (1040, 1083, 12, 1, 'w_eindtijd'),
               (1040, 3013, 13, 14, 'w_betrokken'), (1040, 3014, 14, 14, 'w_eigenaar'), (1040, 1087, 15, 1, 'ACT_ID'),
               (1040, 1077, 16, 1, 'w_omschrijving'),
               (1022, 3021, 1, 1, null), (1022, 3022, 2, 4, 'w_gepl_start'), (1022, 3023, 3, 4, 'w_gepl_eind'),
               (1030, 3031, 1, 1, null), (1070, 3041, 1, 1, null), (1002, 3051, 3, 6, 'ORG_RELATIE'),
               (1060, 3061, 1, 1, 'ACT_ACTION')) q (context_id, question_id, display_order, displaytype_id, tag)
  join xam_data_context c on c.data_context_id = q.context_id
  join xam_context x on x.context_id = c.context_id and x.contexttype_id <> 2
  left join xam_tag t on t.tag = q.tag;

insert into xam_questionanswer (questionanswer_id, question_id, questionanswer_value, questionanswer_order) values
  (default, 3051, 'Lead', 1), (1096, 3051, 'Prospect', 2), (1009, 3051, 'Klant', 3),
  (default, 3005, 'Nog niet gestart', 1), (default, 3005, 'Niet ingepland', 2), (default, 3005, 'In behandeling', 3),
  (default, 3005, 'Nog niet klaar om te starten', 4), (default, 3005, 'Afgehandeld', 5), (default, 3005, 'On hold', 6);
