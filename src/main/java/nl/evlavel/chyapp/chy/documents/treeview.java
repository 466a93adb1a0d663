/*
 * Renders a document explorer dialog with a folder tree on the left and an empty right-hand grid,
 * and deletes documents on request. loadSection settles the current path (request value, then the
 * per-instance session value, then root_path) and saves it back to the session. It then runs
 * queries for the folder's documents, the user's rights on the path, the path's structure, folder
 * and instance ids, and the folder ACL. dialogSection prints the tree XML, and submitSection
 * handles the delete target and redirects back to the same path. Each of the three sections
 * repeats the same role check before any other work.
 */
package nl.evlavel.chyapp.chy.documents;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class treeview extends Dialog 
{  private int iLanguageIdx;
   /**
    * Comma-separated list of roles read from the "role" annotation; re-read at the start of every
    * section.
    */
   private String iAuthRoles;
   private static Logger log4j = Log4jUtil.createLogger();
protected void initialize() 
{ setLegacyMode(false);
  // With this annotation set, each section only continues when the current role is "user" or
  // listed among the annotated roles.
  setAnnotation("role", "user");
}

protected void loadSection() 
{
 iAuthRoles = getAnnotation("role");
 if ( iAuthRoles != null )
 {
  String lRole = getRole();
  log4j.info("Current role: " + getRole());
  log4j.info("Required roles: " + iAuthRoles);

  if ( lRole == null || lRole.equals("")) {
   throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
  }

  // Both sides are wrapped in commas so that only whole entries match: role "user" passes for
  // "admin,user" but not for "superuser".
  if(!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
   throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
  }
 }

iLanguageIdx=getLanguageIdx(cLanguages);
 { Assign lAssign1 = newAssign();
    lAssign1.start();
    lAssign1.assign("path","" + resolve("%path%", Dialog.ESCAPING.NONE)       + "");
    lAssign1.finish();
 }
 { Assign lAssign2 = newAssign();
    // root_path falls back to the path value when no root_path is supplied.
    lAssign2.setDefault("" + resolve("%path%", Dialog.ESCAPING.NONE)       + "");
    lAssign2.start();
    lAssign2.assign("root_path","" + resolve("%root_path%", Dialog.ESCAPING.NONE)       + "");
    lAssign2.finish();
 }
 { Assign lAssign3 = newAssign();
    // SORT names the column the list query orders by, with l.item_name as its default.
    lAssign3.setDefault("l.item_name");
    lAssign3.start();
    lAssign3.assign("SORT","" + resolve("%SORT%", Dialog.ESCAPING.NONE)       + "");
    lAssign3.finish();
 }
 // The path is chosen in order: request value, then the value stored for this instance in the
 // session, then root_path. With P_INSTANCE_ID 7, the session key resolved here is "7_sess_path".
 if ( resolve("%path%").equals("") && !resolve("%%P_INSTANCE_ID%_sess_path%").equals("") )
 { Assign lAssign4 = newAssign();
    lAssign4.start();
    lAssign4.assign("path","" + resolve("%%P_INSTANCE_ID%_sess_path%", Dialog.ESCAPING.NONE)       + "");
    lAssign4.finish();
 }
 else
 if ( resolve("%path%").equals("") )
 { Assign lAssign5 = newAssign();
    lAssign5.start();
    lAssign5.assign("path","" + resolve("%root_path%", Dialog.ESCAPING.NONE)       + "");
    lAssign5.finish();
 }
 { Assign lAssign6 = newAssign();
    // Storing the settled path per instance lets a later request without a path reopen the same
    // folder.
    lAssign6.setScope("session");
    lAssign6.start();
    lAssign6.assign("" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE)       + "_sess_path","" + resolve("%path%", Dialog.ESCAPING.NONE)       + "");
    lAssign6.finish();
 }
 { Sql lSql7 = newSql();
 lSql7.setId("list");
   lSql7.start();
   lSql7.append("SELECT\n");
   lSql7.append("l.item_name,\n");
   lSql7.append("l.created,\n");
   lSql7.append("l.modified,\n");
   lSql7.append("to_date(l.modified,'DD-MM-YYYY HH24:MI:SS') date_modified,\n");
   lSql7.append("l.docstore_path,\n");
   lSql7.append("l.docstore_path_newversion,\n");
   lSql7.append("l.doc_id ,\n");
   lSql7.append("xam_documents.strip_filename(l.item_name) file_ext,\n");
   // Parameters bind in the order added, so each addParameters call must come before the text
   // holding its placeholder. Here WEBDAV_BASE, path and THIS_USER_ID fill the three ? in that
   // order.
   lSql7.addParameters(resolve("%WEBDAV_BASE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql7.append("? || '/' || xam_documents.build_document_path(l.doc_id) docpath,\n");
   lSql7.append("l.is_folder,\n");
   // Yields 'false' when locked is 0 and 'true' for any other value.
   lSql7.append("decode(l.locked,0::numeric,'false','true') locked,\n");
   lSql7.append("round(l.size/1000) size_f,\n");
   // Permission columns that are null count as granted (1); can_delete repeats auth_delete.
   lSql7.append("nvl(l.auth_create, 1::numeric) auth_create,\n");
   lSql7.append("nvl(l.auth_read, 1::numeric) auth_read,\n");
   lSql7.append("nvl(l.auth_update, 1::numeric) auth_update,\n");
   lSql7.append("nvl(l.auth_delete, 1::numeric) auth_delete,\n");
   lSql7.append("nvl(l.auth_delete, 1::numeric) can_delete,\n");
   lSql7.append("l.instance_id\n");
   lSql7.addParameters(resolve("%path%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql7.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql7.append("FROM xam_documents.dav_list(?, 0::numeric, kp_util.sanatizenumber(?)) l\n");
   // The inner join drops list rows with no matching xam_document row.
   lSql7.append("INNER JOIN xam_document doc ON l.doc_id = doc.doc_id\n");
   // Only documents are listed, not folders, and a row is hidden only when auth_read is exactly 0,
   // so null read rights stay visible.
   lSql7.append("where l.is_folder = 0\n");
   lSql7.append("and (l.auth_read is null or l.auth_read != 0)\n");
   lSql7.append("order by " + resolveColumnName("SORT")    + "\n");
   lSql7.finish();
 }
 { Sql lSql8 = newSql();
   lSql8.start();
   lSql8.append("SELECT\n");
   // For a row with is_folder = -1 every right is forced to 0; otherwise null rights default to 1.
   lSql8.append("case when is_folder = -1 then 0 else nvl((auth_create), 1::numeric) end p_auth_create,\n");
   lSql8.append("case when is_folder = -1 then 0 else nvl((auth_read), 1::numeric)    end p_auth_read,\n");
   lSql8.append("case when is_folder = -1 then 0 else nvl((auth_update), 1::numeric)  end p_auth_update,\n");
   lSql8.append("case when is_folder = -1 then 0 else nvl((auth_delete), 1::numeric)  end p_auth_delete,\n");
   lSql8.append("case when is_folder = -1 then 0 else nvl((auth_acl), 1::numeric)  end p_auth_acl\n");
   lSql8.addParameters(resolve("%path%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql8.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql8.append("FROM xam_documents.dav_path_auth(?,0::numeric, kp_util.sanatizenumber(?))\n");
   lSql8.finish();
 }
 { Sql lSql9 = newSql();
   lSql9.start();
   lSql9.append("select\n");
   lSql9.append("p_structure_id c_structure_id,\n");
   lSql9.append("p_folder_id c_folder_id,\n");
   lSql9.append("p_instance_id c_instance_id\n");
   lSql9.addParameters(resolve("%path%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   // Its c_structure_id, c_folder_id and c_instance_id results are resolved further on, so this
   // query must run before the ACL lookup.
   lSql9.append("from xam_documents.private_resolve_path(?)\n");
   lSql9.finish();
 }
 // The folder ACL is only queried when the path resolved to a folder id.
 if ( ! resolve("%c_folder_id%").isEmpty() )
 { Sql lSql10 = newSql();
   lSql10.start();
   lSql10.addParameters(resolve("%c_folder_id%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql10.append("select acl_id folder_acl_id from xam_doc_folder where folder_id=kp_util.sanatizenumber(?)\n");
   lSql10.finish();
 }
}


protected void dialogSection() 
{
 iAuthRoles = getAnnotation("role");
 if ( iAuthRoles != null )
 {
  String lRole = getRole();
  log4j.info("Current role: " + getRole());
  log4j.info("Required roles: " + iAuthRoles);

  if ( lRole == null || lRole.equals("")) {
   throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
  }

  if(!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
   throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
  }
 }

iLanguageIdx=getLanguageIdx(cLanguages);
 // The dialog name uses column iLanguageIdx of the first translation row; column 0 holds the key
 // and column 1 the Dutch label, matching the order of cLanguages.
 print("<diag revision=\"$Revision: 1.9 $\" name=\"" + cTranslations[0][iLanguageIdx] + " " + resolve("%root%")       + "\" klantlogo=\"" + resolve("%COMM_LOGO%")       + "\" id=\"" + resolve("%cddid%")       + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%")       + "\" css=\"" + resolve("%%cmode%_CSS%")       + "\" user=\"" + resolve("%cusername%")       + "\" base=\"" + resolve("%DD_PUB_BASE_URL%")       + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%")       + "\">");
 print("<grid class=\"explorer explorer_left\">");
 // The add-folder link is printed only when P_AUTH_CREATE resolves to exactly "1".
 if ( resolve("%P_AUTH_CREATE%").equals("1") )
 { print("<control>");
   // The path is URL-escaped here because it sits inside a query string in an attribute.
   print("<add_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%")       + "=documents.folder_addedit&amp;path=" + resolve("%path%", Dialog.ESCAPING.URL)       + "&amp;action=add\">");
   print("</add_link>");
   print("</control>");
 }
 { print("<attrset>");
   // Both URLs end in an open path= parameter. The details call also carries P_INSTANCE_ID,
   // root_path and SORT, so the right-hand pane works on the same instance state.
   print("<attr id=\"P_TREEVIEW\" fieldtype=\"dav_tree\" root_id=\"0\" text_link=\"true\" width=\"100%\" select=\"4\" url=\"" + resolve("%DD_URL%")       + "=documents.dav&amp;cmode=json_dav&amp;path=\" root=\"" + resolve("%root_path%")       + "\" detailscall=\"" + resolve("%DD_URL%")       + "=documents.treeview_right&amp;cmode=snippet&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%")       + "&amp;root_path=" + resolve("%root_path%")       + "&amp;SORT=" + resolve("%SORT%")       + "&amp;path=\">");
   print("<content>");
   print("" + resolve("%path%")       + "");
   print("</content>");
   print("</attr>");
   print("</attrset>");
 }
 print("</grid>");
 print("<grid id=\"explorer_right\">");
 print("</grid>");
 print("</diag>");
}


protected void submitSection() 
{
 iAuthRoles = getAnnotation("role");
 if ( iAuthRoles != null )
 {
  String lRole = getRole();
  log4j.info("Current role: " + getRole());
  log4j.info("Required roles: " + iAuthRoles);

  if ( lRole == null || lRole.equals("")) {
   throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
  }

  if(!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
   throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
  }
 }

iLanguageIdx=getLanguageIdx(cLanguages);
 // Matches only a target of exactly "delete"; a null target becomes ",null," and does not match.
 if ( ",delete,".contains("," + getTarget() + ",") )
 { Sql lSql20 = newSql();
   lSql20.start();
   lSql20.append("{\n");
   lSql20.append("CALL xam_documents.document_delete(\n");
   lSql20.addParameters(resolve("%P_DOC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql20.append("kp_util.sanatizenumber(?),\n");
   lSql20.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql20.append("kp_util.sanatizenumber(?),\n");
   // The procedure's numeric result is returned in the P_RESULT out parameter.
   lSql20.addParameters("P_RESULT", Sql.InOutType.OUT,  Sql.SqlOutType.NUM);
   lSql20.append("?)\n");
   lSql20.append("}\n");
   lSql20.finish();
 }
 // After a delete, the user is sent back to this dialog at the same path, and return ends
 // submitSection there.
 if ( ",delete,".contains("," + getTarget() + ",") )
 { Redirect lRedirect21 = newRedirect();
   lRedirect21.start();
   lRedirect21.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL)        + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL)        + "&path=" + resolve("%path%", Dialog.ESCAPING.URL)        + "");
   lRedirect21.finish();
   return;
 }
}

/**
 * Index 0 is null, so a language index of 0 selects the translation key instead of a label.
 */
private static final String cLanguages[] = {null, "nl", "en" }; 
/**
 * Each row is a key followed by one label per language in cLanguages order.
 */
private static final String cTranslations[][] = { new String[] {
"mnuDocumenten.lbl","Documenten",""}
 
};
}
