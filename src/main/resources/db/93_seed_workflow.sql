-- Workflow seed: handler CHY (id 2, which xam.sequence_history names) and the sequence VERKOOP that
-- homes.org_home starts for an organisation: first call the customer, then make an offer, both in
-- dummy_dialog by the members of group beheer (2).
insert into xam_handler (handler_id, handler_name, handler_code, handler_active) values (2, 'Cheyenne dialoog', 'CHY', 1);

insert into xam_sequence (sequence_id, sequence_name, sequence_code, job_count) values (1, 'Verkoop', 'VERKOOP', 2);

insert into xam_jobdef (jobdef_id, job_name, job_action, handler_id, role_id, priority) values
  (1, 'Bel klant', 'dummy_dialog', 2, 2, 1),
  (2, 'Offerte', 'dummy_dialog', 2, 2, 2);

insert into xam_job_param (jobdef_id, param_order, param_name, param_data, param_type) values
  (1, 1, 'PARAM_A', 'Bel de klant', 2),
  (2, 1, 'PARAM_A', 'Maak een offerte', 2);

insert into xam_rule (rule_id, sequence_id, context_id, jobdef_id, prev_jobdef_id, rule_condition, rule_prio, is_init,
    is_default, event) values
  (1, 1, 1002, 1, null, 'true', 1, 1, 1, 'C'),
  (2, 1, 1002, 2, 1, 'true', 1, 0, 1, 'U');
