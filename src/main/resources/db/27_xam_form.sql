-- The name of the form of a (data) context, shown in the answer history.
create table xam_form (
  context_id numeric primary key references xam_context,
  form_name varchar(100) not null
);
