-- The CRM views over the XAM store: one row per live instance of a data context (organisations 1002,
-- trajectories 1030, projects 1022, activities 1040, employees 1070) with its name (the answer to its
-- display order 1 question) and its current answers by tag: w_x is the number (a picked instance), a
-- date or a text, w_x_txt the text or the name of the picked instance.

create view bp_medewerker_vw as
  select i.instance_id, i.parent_id, n.answer_text medewerker_naam
  from xam_instance i
  left join xam_context_question nq on nq.context_id = i.context_id and nq.display_order = 1
  left join xam_intake_answer_actual n on n.instance_id = i.instance_id and n.question_id = nq.question_id
  where i.context_id = 1070 and i.deleted = 0;

-- org_relatie is the picked option (1009 Klant, 1096 Prospect, or Lead), org_relatie_txt its text
create view bp_org_vw as
  select i.instance_id, i.parent_id, n.answer_text org_name, r.questionanswer_id org_relatie, r.answer_text org_relatie_txt
  from xam_instance i
  left join xam_context_question nq on nq.context_id = i.context_id and nq.display_order = 1
  left join xam_intake_answer_actual n on n.instance_id = i.instance_id and n.question_id = nq.question_id
  left join (select ia.instance_id, ia.questionanswer_id, ia.answer_text from xam_intake_answer_actual ia
             join xam_tag t on t.tag_id = ia.tag_id and t.tag = 'ORG_RELATIE') r on r.instance_id = i.instance_id
  where i.context_id = 1002 and i.deleted = 0;

-- a trajectory (sales opportunity) of an organisation
create view bp_trj_vw as
  select i.instance_id, i.parent_id, n.answer_text trj_naam
  from xam_instance i
  left join xam_context_question nq on nq.context_id = i.context_id and nq.display_order = 1
  left join xam_intake_answer_actual n on n.instance_id = i.instance_id and n.question_id = nq.question_id
  where i.context_id = 1030 and i.deleted = 0;

-- a project of an organisation (its parent) with its planned start and end
create view bp_proj_vw as
  select i.instance_id, i.parent_id, n.answer_text w_proj_naam, n.answer_text proj_name, a.w_gepl_start, a.w_gepl_eind
  from xam_instance i
  left join xam_context_question nq on nq.context_id = i.context_id and nq.display_order = 1
  left join xam_intake_answer_actual n on n.instance_id = i.instance_id and n.question_id = nq.question_id
  cross join lateral (select max(ia.answer_date) filter (where t.tag = 'w_gepl_start') w_gepl_start,
      max(ia.answer_date) filter (where t.tag = 'w_gepl_eind') w_gepl_eind
    from xam_intake_answer_actual ia join xam_tag t on t.tag_id = ia.tag_id where ia.instance_id = i.instance_id) a
  where i.context_id = 1022 and i.deleted = 0;

-- an activity (edited as ACT, PROJ_ACT, ACT_ORG or SALES_ACT); its project is the picked one, else the
-- project it was made under; its organisation the picked one, else the project's; the sales
-- opportunity (verkoop) is a trajectory; betrokken (involved) and eigenaar (owner) are employees;
-- the times are texts Thh:mm:ss; w_caldav_id is the calendar id (tag ACT_ID)
create view bp_act_vw as
  select i.instance_id, i.parent_id, n.answer_text w_act_naam,
    coalesce(a.w_proj, p.instance_id) w_proj, p.w_proj_naam w_proj_txt, coalesce(a.w_org, p.parent_id) w_org, o.org_name w_org_txt,
    a.w_verkoop, v.trj_naam w_verkoop_txt, a.w_status_txt, a.w_fase_txt, a.w_deadline, a.w_werk_eind, a.w_gepl_start,
    a.w_gepl_eind, a.w_starttijd, a.w_eindtijd, a.w_betrokken, b.medewerker_naam w_betrokken_txt, a.w_eigenaar,
    e.medewerker_naam w_eigenaar_txt, a.w_caldav_id, a.w_omschrijving
  from xam_instance i
  left join xam_context_question nq on nq.context_id = i.context_id and nq.display_order = 1
  left join xam_intake_answer_actual n on n.instance_id = i.instance_id and n.question_id = nq.question_id
  cross join lateral (select max(ia.answer_number) filter (where t.tag = 'w_proj') w_proj,
      max(ia.answer_number) filter (where t.tag = 'w_org') w_org,
      max(ia.answer_number) filter (where t.tag = 'w_verkoop') w_verkoop,
      max(ia.answer_text) filter (where t.tag = 'w_status') w_status_txt,
      max(ia.answer_text) filter (where t.tag = 'w_fase') w_fase_txt,
      max(ia.answer_date) filter (where t.tag = 'w_deadline') w_deadline,
      max(ia.answer_date) filter (where t.tag = 'w_werk_eind') w_werk_eind,
      max(ia.answer_date) filter (where t.tag = 'w_gepl_start') w_gepl_start,
      max(ia.answer_date) filter (where t.tag = 'w_gepl_eind') w_gepl_eind,
      max(ia.answer_text) filter (where t.tag = 'w_starttijd') w_starttijd,
      max(ia.answer_text) filter (where t.tag = 'w_eindtijd') w_eindtijd,
      max(ia.answer_number) filter (where t.tag = 'w_betrokken') w_betrokken,
      max(ia.answer_number) filter (where t.tag = 'w_eigenaar') w_eigenaar,
      max(ia.answer_text) filter (where t.tag = 'ACT_ID') w_caldav_id,
      max(ia.answer_text) filter (where t.tag = 'w_omschrijving') w_omschrijving
    from xam_intake_answer_actual ia join xam_tag t on t.tag_id = ia.tag_id where ia.instance_id = i.instance_id) a
  left join bp_proj_vw p on p.instance_id = coalesce(a.w_proj, i.parent_id)
  left join bp_org_vw o on o.instance_id = coalesce(a.w_org, p.parent_id)
  left join bp_trj_vw v on v.instance_id = a.w_verkoop
  left join bp_medewerker_vw b on b.instance_id = a.w_betrokken
  left join bp_medewerker_vw e on e.instance_id = a.w_eigenaar
  where i.context_id = 1040 and i.deleted = 0;

-- the activities of a project (parent_id) as the calendars read them; act_user is the involved employee
create view bp_proj_act_vw as
  select instance_id, w_proj parent_id, w_caldav_id act_id, w_act_naam act_actie, w_betrokken act_user,
    w_betrokken_txt act_user_txt, w_gepl_start act_date_from, w_starttijd act_time_from, w_gepl_eind act_date_to,
    w_eindtijd act_time_to, w_omschrijving act_desc
  from bp_act_vw
  where w_proj is not null;
