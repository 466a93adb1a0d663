-- Seed of the save step: the organisation form with a grid of its contracts (a LISTVIEW context whose
-- list is the contract list).
insert into xam_context (context_id, contexttype_id, context_name, context_code, parent_id) values
  (1302, 4, 'Organisatie met contracten', 'ORG_LV', 1002);

insert into xam_data_context (context_id, data_context_id) values (1302, 1002);

insert into xam_context_default (context_id, contexttype_id, default_context_id) values (1302, 2, 1111);

insert into xam_context_question (context_id, question_id, display_order, displaytype_id)
  select 1302, question_id, display_order, displaytype_id from xam_context_question where context_id = 1002;

-- the tags of the organisation picker (json.popup): ORG_NAME on the name, ORG_BTW on the VAT number
insert into xam_tag (tag) values ('ORG_NAME'), ('ORG_BTW');
insert into xam_question (question_id, questiontype_id, question_text) values (2004, 1, 'BTW-nummer');
insert into xam_context_question (context_id, question_id, display_order, displaytype_id) values
  (1002, 2004, 4, 1), (1202, 2004, 4, 1), (1302, 2004, 4, 1);
update xam_context_question cq set tag_id = t.tag_id from xam_tag t
  where cq.context_id in (1002, 1202, 1302) and (cq.question_id, t.tag) in ((2001, 'ORG_NAME'), (2004, 'ORG_BTW'));
