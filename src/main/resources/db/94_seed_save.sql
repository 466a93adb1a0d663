-- Seed of the save step: the organisation form with a grid of its contracts (a LISTVIEW context whose
-- list is the contract list).
insert into xam_context (context_id, contexttype_id, context_name, context_code, parent_id) values
  (1302, 4, 'Organisatie met contracten', 'ORG_LV', 1002);

insert into xam_data_context (context_id, data_context_id) values (1302, 1002);

insert into xam_context_default (context_id, contexttype_id, default_context_id) values (1302, 2, 1111);

insert into xam_context_question (context_id, question_id, display_order, displaytype_id)
  select 1302, question_id, display_order, displaytype_id from xam_context_question where context_id = 1002;
