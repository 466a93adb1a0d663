-- XAM question types (by the names the code reads) and display types (the widgets of a question).
create table xam_questiontype (
  questiontype_id numeric primary key,
  questiontype_name varchar(50) not null unique,
  -- 1: the answers of the type can come from a choice list (gen_enum)
  questiontype_enum numeric not null default 0,
  -- the kind of value: txt, num or date
  questiontype_base varchar(10) not null
);

create table xam_displaytype (
  displaytype_id numeric primary key,
  displaytype_name varchar(100) not null,
  displaytype_code varchar(50) not null,
  questiontype_id numeric not null references xam_questiontype,
  displaytype_format varchar(500),
  displaytype_maxlength numeric,
  displaytype_multiselect varchar(5) default 'false',
  displaytype_rows numeric default 1,
  displaytype_cols numeric default 40,
  displaytype_linebreak numeric default 0
);

insert into xam_questiontype (questiontype_id, questiontype_name, questiontype_enum, questiontype_base) values
  (1, 'open', 0, 'txt'),
  (2, 'number', 1, 'num'),
  (3, 'date', 1, 'date'),
  (4, 'text', 0, 'txt'),
  (5, 'single_sel', 1, 'txt'),
  (6, 'multi_sel', 1, 'txt'),
  (7, 'assessment', 0, 'num'),
  (8, 'set', 0, 'txt'),
  (9, 'comment', 0, 'txt'),
  (10, 'DynamicLabel', 0, 'txt'),
  (11, 'document', 0, 'txt'),
  (12, 'single_sel_q', 0, 'txt'),
  (13, 'autonumber', 0, 'num'),
  (14, 'file_q', 0, 'txt');

insert into xam_displaytype (displaytype_id, displaytype_name, displaytype_code, questiontype_id, displaytype_format,
    displaytype_maxlength, displaytype_multiselect, displaytype_rows, displaytype_cols, displaytype_linebreak) values
  (1, 'Tekstveld', 'text', 1, null, 255, 'false', 1, 40, 0),
  (2, 'Valuta', 'currency', 2, '^-?[0-9]+([.][0-9]{1,2})?$|bok', 20, 'false', 1, 20, 0),
  (3, 'Getal', 'number', 2, '^-?[0-9]+([.][0-9]+)?$|bok', 20, 'false', 1, 20, 0),
  (4, 'Datum', 'date_picker', 3, 'dd-mm-yyyy', 10, 'false', 1, 10, 0),
  (5, 'Tekstvak', 'textarea', 4, null, 4000, 'false', 5, 60, 0),
  (6, 'Keuzelijst', 'popup', 5, null, null, 'false', 1, 40, 0),
  (7, 'Keuzerondjes', 'radio', 5, null, null, 'false', 1, 40, 1),
  (8, 'Aankruisvakjes', 'checkbox', 6, null, null, 'true', 1, 40, 1),
  (9, 'Beoordeling', 'assessment', 7, null, null, 'false', 1, 40, 0),
  (10, 'Set', 'set', 8, null, null, 'false', 1, 40, 0),
  (11, 'Opmerking', 'comment', 9, null, 4000, 'false', 5, 60, 0),
  (12, 'Label', 'label', 10, null, null, 'false', 1, 40, 0),
  (13, 'Document', 'document', 11, null, null, 'false', 1, 40, 0),
  (14, 'Keuzelijst (query)', 'popup', 12, null, null, 'false', 1, 40, 0),
  (15, 'Volgnummer', 'autonumber', 13, null, 20, 'false', 1, 20, 0),
  (16, 'Bestand', 'file', 14, null, null, 'false', 1, 40, 0);

-- the ids of the question types that the SQL names by function
create function qtnumberid() returns numeric language sql stable as $$ select questiontype_id from xam_questiontype where questiontype_name = 'number' $$;
create function qtdateid() returns numeric language sql stable as $$ select questiontype_id from xam_questiontype where questiontype_name = 'date' $$;
create function qttextid() returns numeric language sql stable as $$ select questiontype_id from xam_questiontype where questiontype_name = 'text' $$;
create function qtsetid() returns numeric language sql stable as $$ select questiontype_id from xam_questiontype where questiontype_name = 'set' $$;
create function qtcommentid() returns numeric language sql stable as $$ select questiontype_id from xam_questiontype where questiontype_name = 'comment' $$;
create function qtsingleselquery() returns numeric language sql stable as $$ select questiontype_id from xam_questiontype where questiontype_name = 'single_sel_q' $$;
