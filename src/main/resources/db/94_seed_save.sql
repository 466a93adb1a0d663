-- The tags of the organisation picker (json.popup): ORG_NAME on the name, ORG_BTW on the VAT number
insert into xam_tag (tag) values ('ORG_NAME'), ('ORG_BTW');
insert into xam_question (question_id, questiontype_id, question_text) values (2004, 1, 'BTW-nummer');
insert into xam_context_question (context_id, question_id, display_order, displaytype_id) values
  (1002, 2004, 4, 1), (1202, 2004, 4, 1);
update xam_context_question cq set tag_id = t.tag_id from xam_tag t
  where cq.context_id in (1002, 1202) and (cq.question_id, t.tag) in ((2001, 'ORG_NAME'), (2004, 'ORG_BTW'));
