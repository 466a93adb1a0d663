-- Seed of the documents: the role of the mail program, the document store's base (as the host's
-- DOCSTORE_BASE) for the store addresses that listings give, and the structure: ROOT and the node
-- that holds the organisations' documents.
insert into gen_roles (role_id, role_code, role_description) values (6, 'mailer', 'Mailprogramma');

insert into gen_ini (ini_keyword, ini_str_value) values ('DOCSTORE_BASE', 'data/docstore');

insert into xam_doc_structure (structure_id, parent_id, name, xam_address) values
  (1, null, 'ROOT', null),
  (2, 1, 'Organisaties', '/C:ORG');
