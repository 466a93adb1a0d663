-- vp_documents: paths of the form /<org id>/<project id>/<fr id>/<rest>, as the WebDAV gateway names
-- documents of an instance by its id.
create schema if not exists vp_documents;

-- Splits /org/proj/fr/rest into its parts ('' where a part is empty).
create function vp_documents.dav_parse_path(p_path text, out p_org_id text, out p_proj_id text, out p_fr_id text,
  out p_rest text)
language sql immutable as $$
  select split_part(p_path, '/', 2), split_part(p_path, '/', 3), split_part(p_path, '/', 4),
    coalesce(substring(p_path from '^/[^/]*/[^/]*/[^/]*/(.*)$'), '')
$$;

-- The document at /<instance id>/.../<path in the tree of the last instance>, 0 when there is none.
create function vp_documents.dav_get_docid(p_url_path text) returns numeric
language plpgsql stable as $$
declare
  v_rest text := ltrim(coalesce(p_url_path, ''), '/');
  v_instance numeric;
  v_id numeric;
begin
  loop
    v_id := (select instance_id from xam_instance
             where instance_id = kp_util.sanatizenumber(split_part(v_rest, '/', 1)) and strpos(v_rest, '/') > 0);
    exit when v_id is null;
    v_instance := v_id;
    v_rest := substring(v_rest from strpos(v_rest, '/') + 1);
  end loop;
  return coalesce(xam_documents.private_find_document(coalesce((select xam_documents.build_structure_path(context_id, instance_id)
    from xam_instance where instance_id = v_instance), '') || '/' || v_rest), 0);
end
$$;
