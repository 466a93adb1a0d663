-- gen_documents: the files of the document store.
create schema if not exists gen_documents;

-- the id for a new file, which the upload stores under
create or replace function gen_documents.get_next_docid() returns numeric
language sql volatile as $$
  select nextval('gen_document_seq')
$$;
