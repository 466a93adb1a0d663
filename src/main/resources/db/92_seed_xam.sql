-- XAM seed: context types, the data model that the code names by id or code (organisations 1002,
-- contracts 1011, invoices 1015 with their list and view contexts; the context codes the dialogs
-- name), navigation, the tag color_state, and the rights of the seeded group beheer (ug_id 2).
insert into xam_contexttype (contexttype_id, contexttype_name, dialog) values
  (1, 'DATA', 'xam.instance_list'),
  (2, 'LIST', 'xam.instance_list'),
  (3, 'VIEW', 'xam.instance_addedit'),
  (4, 'LISTVIEW', 'xam.instance_listview');

-- data contexts first (parents before children), then their list and view contexts
insert into xam_context (context_id, contexttype_id, context_name, context_code, parent_id) values
  (1002, 1, 'Organisaties', 'ORG', -1),
  (1003, 1, 'Notities', null, 1002),
  (1011, 1, 'Contracten', null, 1002),
  (1015, 1, 'Facturen', null, 1011),
  (1022, 1, 'Projecten', null, 1002),
  (1040, 1, 'Activiteiten', 'PROJ_ACT', -1),
  (1050, 1, 'Medewerkeractiviteiten', 'MED_ACT', 1070),
  (1060, 1, 'Organisatieacties', 'ORG_ACT', 1002),
  (1102, 2, 'Organisaties', null, 1002),
  (1202, 3, 'Organisatie', 'ORGS', 1002),
  (1103, 2, 'Notities', 'NOTE_LIST', 1003),
  (1203, 3, 'Notitie', null, 1003),
  (1111, 2, 'Contracten', null, 1011),
  (1211, 3, 'Contract', null, 1011),
  (1115, 2, 'Facturen', null, 1015),
  (1215, 3, 'Factuur', null, 1015),
  (1240, 3, 'Activiteit', 'ACT', 1040),
  (1242, 3, 'Organisatieactiviteit', 'ACT_ORG', 1040),
  (1243, 3, 'Verkoopactiviteit', 'SALES_ACT', 1040);

insert into xam_data_context (context_id, data_context_id)
  select context_id, case when contexttype_id = 1 then context_id else parent_id end from xam_context;

insert into xam_context_default (context_id, contexttype_id, default_context_id) values
  (1002, 2, 1102), (1002, 3, 1202),
  (1003, 2, 1103), (1003, 3, 1203),
  (1011, 2, 1111), (1011, 3, 1211),
  (1015, 2, 1115), (1015, 3, 1215),
  (1040, 3, 1240);

insert into xam_tag (tag_id, tag) values (1, 'color_state');

insert into xam_question (question_id, questiontype_id, question_text) values
  (2001, 1, 'Naam'),
  (2002, 1, 'Plaats'),
  (2003, 1, 'Notitie'),
  (2011, 1, 'Contract'),
  (2012, 2, 'Bedrag'),
  (2013, 3, 'Ingangsdatum'),
  (2015, 1, 'Factuur'),
  (2016, 2, 'Bedrag');

-- each data context's questions, shown the same in its list and view context
insert into xam_context_question (context_id, question_id, display_order, displaytype_id)
  select c.context_id, q.question_id, q.display_order, q.displaytype_id
  from (values (1002, 2001, 1, 1), (1002, 2002, 2, 1), (1003, 2003, 1, 1),
               (1011, 2011, 1, 1), (1011, 2012, 2, 2), (1011, 2013, 3, 4),
               (1015, 2015, 1, 1), (1015, 2016, 2, 2)) q (context_id, question_id, display_order, displaytype_id)
  join xam_data_context c on c.data_context_id = q.context_id;

insert into xam_navigation (nav_id, parent_id, label, context_id, url, type, roles, nav_order, is_default,
    add_context, view_context, edit_context) values
  (1, -1, 'CRM', null, null, 'MENU', '{2}', 1, 0, null, null, null),
  (10, 1, 'Organisaties', 1102, null, 'MENU', '{2}', 1, 1, 1202, 1202, 1202),
  (11, 10, 'Contracten', 1111, null, 'BUTTON', '{2}', 1, 0, 1211, 1211, 1211),
  (12, 10, 'Notities', 1103, null, 'BUTTON', '{2}', 2, 0, 1203, 1203, 1203),
  (13, 10, 'Organisatie', 1202, null, 'MENU', '{2}', 3, 1, 1202, 1202, 1202),
  (1040, 1, 'Activiteiten', null, 'activiteiten.act_overzicht', 'MENU', '{2}', 2, 0, null, null, null);

insert into xam_role_position (role_id, position) values (2, 1);

insert into xam_context_auth (context_id, role_id, auth_create, auth_read, auth_update, auth_inactive, auth_delete)
  select context_id, 2, 1, 1, 1, 1, 1 from xam_context where contexttype_id = 1 or context_code = 'ACT';
