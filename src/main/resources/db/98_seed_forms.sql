-- Seed: the form of each seeded data context, under the context's name, which the answer history shows.
insert into xam_form (context_id, form_name)
  select context_id, context_name from xam_context where contexttype_id = xam_contexts.datatype();
