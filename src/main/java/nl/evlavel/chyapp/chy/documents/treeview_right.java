/*
 * Serves the right-hand pane of a document explorer. The load section settles the current folder
 * path, stores it in the session and queries that folder's documents, permissions and identifiers.
 * The dialog section turns those results into XML markup with a control bar, a sortable table and
 * links for each document. The submit section deletes a document and redirects back when the
 * target is delete. Every section first checks the active role against the role annotation and
 * picks a translation column, and the dialog section reads its values only through engine
 * variables and the list result set filled during loading.
 */
package nl.evlavel.chyapp.chy.documents;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Both instance fields are overwritten at the start of each section, so no section relies on a
 * value another section left behind.
 */
public class treeview_right extends nl.evlavel.cheyenne.engine.Dialog {
  protected void initialize() {
        setLegacyMode(false);
        // Each section reads this annotation back in its authorisation check; if it were null,
        // those checks would be skipped entirely.
        setAnnotation("role", "user");    
  }
  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * Column index into cTranslations, recomputed by every section before any label is printed.
   */
  private int iLanguageIdx;
  private String iAuthRoles;

  /**
   * Positions line up with cTranslations columns: 1 is Dutch, 2 is English, and position 0 matches
   * the key column.
   */
  private static final String[] cLanguages = {null, "nl", "en"};
  /**
   * Each row holds a key, the Dutch text and the English text; dialogSection addresses rows by
   * position (row 2 is the rename-folder tooltip), so reordering or inserting rows shifts every
   * label after it.
   */
  private static final String[][] cTranslations = {{"FolderAdd.lbl", "Map toevoegen", "Add folder"}
                                ,{"DocumentAdd.lbl", "Document toevoegen", "Add document"}
                                ,{"FolderEdit.lbl", "Mapnaam wijzigen", "Rename folder"}
                                ,{"FolderDelete.lbl", "Map verwijderen", "Delete folder"}
                                ,{"XAMContextAuth.cmd", "Authorisaties", ""}
                                ,{"DocumentName.lbl", "Document", "Document"}
                                ,{"DocumentDate.lbl", "Datum", "Date"}
                                ,{"DocumentSize.lbl", "Grootte", "Size"}
                                ,{"Open.cmd", "Open", "Open"}
                                ,{"Rename.lbl", "Naam wijzigen", "Rename"}
                                ,{"Historie.lbl", "Historie", "History"}
                                ,{"Delete.cmd", "Verwijder", "Delete"}
                               };

  protected void loadSection() {
    // Check for authorisation
    iAuthRoles = getAnnotation("role");
    // Membership test by wrapping both sides in commas, so a role must match a whole list entry:
    // roles "user" and role "user" give ",user," inside ",user," and pass, while role "use" gives
    // ",use," and fails.
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // An empty or missing role fails before the list test, which would otherwise look for ",,"
      // in the wrapped list.
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    // Get language index
    iLanguageIdx = getLanguageIdx(cLanguages);

    // Behaviours
    // Initialise variables
    Assign lAssign1 = newAssign();
    lAssign1.start();
    // Copies the incoming path into the path variable; the fallbacks below only apply when this
    // comes out empty.
    lAssign1.assign("path", ""+resolve("%path%", Dialog.ESCAPING.NONE)+"");
    lAssign1.finish();

    // Initialise Cheyenne variables
    Assign lAssign2 = newAssign();
    lAssign2.setDefault(""+resolve("%path%", Dialog.ESCAPING.NONE)+"");
    lAssign2.start();
    lAssign2.assign("root_path", ""+resolve("%root_path%", Dialog.ESCAPING.NONE)+"");
    lAssign2.finish();

    // Initialise Cheyenne variables
    Assign lAssign3 = newAssign();
    // l.item_name is also the sort attribute of the first table header, so the default order
    // matches sorting by document name.
    lAssign3.setDefault("l.item_name");
    lAssign3.start();
    lAssign3.assign("SORT", ""+resolve("%SORT%", Dialog.ESCAPING.NONE)+"");
    lAssign3.finish();

    // Without a path, restore the one saved in the session, or else fall back to the root path
    if (resolve("%path%").equals("") && !resolve("%%P_INSTANCE_ID%_sess_path%").equals("")) {
      // A remembered session path wins over the root path, so returning to the pane without a path
      // reopens the last folder of this instance.
      Assign lAssign4 = newAssign();
      lAssign4.start();
      lAssign4.assign("path", ""+resolve("%%P_INSTANCE_ID%_sess_path%", Dialog.ESCAPING.NONE)+"");
      lAssign4.finish();
    } else if (resolve("%path%").equals("")) {
      // Reached only when neither a request path nor a session path exists.
      Assign lAssign5 = newAssign();
      lAssign5.start();
      lAssign5.assign("path", ""+resolve("%root_path%", Dialog.ESCAPING.NONE)+"");
      lAssign5.finish();
    }

    // Save current path to session
    Assign lAssign6 = newAssign();
    // The key includes the instance id, so with P_INSTANCE_ID 7 the path is stored as 7_sess_path,
    // the same variable the restore step above reads, and each instance keeps its own folder.
    lAssign6.setScope("session");
    lAssign6.start();
    lAssign6.assign(""+resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE)+"_sess_path", ""+resolve("%path%", Dialog.ESCAPING.NONE)+"");
    lAssign6.finish();

    // Retrieve document list
    Sql lSql7 = newSql();
    // The id list is what the loop in dialogSection iterates over; renaming it breaks the table
    // rows.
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
    // Placeholders are bound in the order addParameters is called, so the web-folder base must be
    // added just before the docpath expression, ahead of the path and user id used in the FROM
    // clause.
    lSql7.addParameters(resolve("%WEBDAV_BASE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql7.append("? || '/' || xam_documents.build_document_path(l.doc_id) docpath,\n");
    lSql7.append("l.is_folder,\n");
    // A lock value of 0 becomes the text false and anything else true; dialogSection offers
    // deletion only for false.
    lSql7.append("decode(l.locked,0::numeric,'false','true') locked,\n");
    lSql7.append("round(l.size/1000) size_f,\n");
    // A null permission counts as granted (1), so only an explicit 0 denies.
    lSql7.append("nvl(l.auth_create, 1::numeric) auth_create,\n");
    lSql7.append("nvl(l.auth_read, 1::numeric) auth_read,\n");
    lSql7.append("nvl(l.auth_update, 1::numeric) auth_update,\n");
    lSql7.append("nvl(l.auth_delete, 1::numeric) auth_delete,\n");
    // can_delete repeats auth_delete, and the delete link needs it to equal 1.
    lSql7.append("nvl(l.auth_delete, 1::numeric) can_delete,\n");
    lSql7.append("l.instance_id\n");
    lSql7.addParameters(resolve("%path%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql7.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql7.append("FROM xam_documents.dav_list(?, 0::numeric, kp_util.sanatizenumber(?)) l\n");
    lSql7.append("INNER JOIN xam_document doc ON l.doc_id = doc.doc_id\n");
    // Folders are left out of this pane, and documents whose read permission is explicitly 0 are
    // hidden.
    lSql7.append("where l.is_folder = 0\n");
    lSql7.append("and (l.auth_read is null or l.auth_read != 0)\n");
    // The sort column is inserted as text through resolveColumnName rather than bound, since SQL
    // placeholders cannot stand for column names.
    lSql7.append("order by " + resolveColumnName("SORT") + "\n");
    lSql7.finish();

    // Retrieve path authorisations
    Sql lSql8 = newSql();
    lSql8.start();
    lSql8.append("SELECT\n");
    // When is_folder is -1 every permission becomes 0, which hides every control that
    // dialogSection gates on these values being 1.
    lSql8.append("case when is_folder = -1 then 0 else nvl((auth_create), 1::numeric) end p_auth_create,\n");
    lSql8.append("case when is_folder = -1 then 0 else nvl((auth_read), 1::numeric)    end p_auth_read,\n");
    lSql8.append("case when is_folder = -1 then 0 else nvl((auth_update), 1::numeric)  end p_auth_update,\n");
    lSql8.append("case when is_folder = -1 then 0 else nvl((auth_delete), 1::numeric)  end p_auth_delete,\n");
    lSql8.append("case when is_folder = -1 then 0 else nvl((auth_acl), 1::numeric)  end p_auth_acl\n");
    lSql8.addParameters(resolve("%path%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql8.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // The bind order follows the calls above: path first, then user id.
    lSql8.append("FROM xam_documents.dav_path_auth(?,0::numeric, kp_util.sanatizenumber(?))\n");
    lSql8.finish();

    // Resolve structure/folder/instance for path
    Sql lSql9 = newSql();
    lSql9.start();
    lSql9.append("select\n");
    lSql9.append("p_structure_id c_structure_id,\n");
    lSql9.append("p_folder_id c_folder_id,\n");
    lSql9.append("p_instance_id c_instance_id\n");
    lSql9.addParameters(resolve("%path%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // Supplies c_folder_id, which the ACL query below and the folder controls in dialogSection
    // test, so this query must stay before them.
    lSql9.append("from xam_documents.private_resolve_path(?)\n");
    lSql9.finish();

    // Get folder ACL
    if (!resolve("%c_folder_id%").isEmpty()) {
      // With no folder id for the path, no ACL id is fetched and dialogSection omits the edit,
      // delete and ACL controls.
      Sql lSql10 = newSql();
      lSql10.start();
      lSql10.addParameters(resolve("%c_folder_id%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // Provides folder_acl_id for the ACL editor link in the control bar.
      lSql10.append("select acl_id folder_acl_id from xam_doc_folder where folder_id=kp_util.sanatizenumber(?)\n");
      lSql10.finish();
    }
}


  /**
   * Prints the pane as nested XML: a diag root, a grid with a control bar, and a table_list
   * attribute whose headers and per-row labels must line up column by column. Ampersands inside
   * attribute values are written as &amp; to keep the markup well formed, and paths placed in
   * query strings are URL-escaped. Both add buttons appear together, only when P_AUTH_CREATE is 1.
   */
  protected void dialogSection() {
    // Check for authorisation
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    // Get language index
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Dialogue
    print("<diag revision=\"$Revision: 1.3 $\" name=\"\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");

    // Form
    // <grid class="explorer explorer_right" header=[%path%]>
    print("<grid class=\"explorer explorer_right\" header=\"" + resolve("%path%") + "\">");

    // Add the (+) buttons to the top right
    print("<controls>");
    // Create subfolder button
    if ("1".equals(resolve("%P_AUTH_CREATE%"))) {
      // <item label={$>FolderAdd.lbl} detailscall=[%DD_URL%=documents.folder_addedit&path=%path%&action=add]>
      print("<item label=\"" + cTranslations[0][iLanguageIdx] + "\" detailscall=\"" + resolve("%DD_URL%") + "=documents.folder_addedit&amp;path=" + resolve("%path%", Dialog.ESCAPING.URL) + "&amp;action=add\">");
      // </item>
      print("</item>");

      // Add document button
      // <item detailscall=[%DD_URL%=documents.add&path=%path%] label={$>DocumentAdd.lbl}>
      print("<item detailscall=\"" + resolve("%DD_URL%") + "=documents.add&amp;path=" + resolve("%path%", Dialog.ESCAPING.URL) + "\" label=\"" + cTranslations[1][iLanguageIdx] + "\">");
      // </item>
      print("</item>");
    }

    //
    // Edit folder
    //
    // <edit_link tooltip={$>FolderEdit.lbl} detailscall=[%DD_URL%=documents.folder_addedit&P_FOLDER_ID=%c_folder_id%&P_INSTANCE_ID=%P_INSTANCE_ID%&path=%path%]/>
    if (!resolve("%c_folder_id%").isEmpty() && "1".equals(resolve("%P_AUTH_UPDATE%"))) {
      // Shown only when the path resolved to a folder and update permission is 1; the same
      // folder_addedit call without action=delete opens the rename form.
      print("<edit_link tooltip=\"" + cTranslations[2][iLanguageIdx] + "\" detailscall=\"" + resolve("%DD_URL%") + "=documents.folder_addedit&amp;P_FOLDER_ID=" + resolve("%c_folder_id%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;path=" + resolve("%path%", Dialog.ESCAPING.URL) + "\">");
      print("</edit_link>");
    }
    //
    // Delete folder
    //
    // <delete_link tooltip={$>FolderDelete.lbl} detailscall=[%DD_URL%=documents.folder_addedit&P_FOLDER_ID=%c_folder_id%&P_INSTANCE_ID=%P_INSTANCE_ID%&path=%path%&action=delete]/>
    if (!resolve("%c_folder_id%").isEmpty() && "1".equals(resolve("%P_AUTH_DELETE%"))) {
      // Same target as the edit link plus action=delete, under the delete permission.
      print("<delete_link tooltip=\"" + cTranslations[3][iLanguageIdx] + "\" detailscall=\"" + resolve("%DD_URL%") + "=documents.folder_addedit&amp;P_FOLDER_ID=" + resolve("%c_folder_id%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;path=" + resolve("%path%", Dialog.ESCAPING.URL) + "&amp;action=delete\">");
      print("</delete_link>");
    }
    //
    // ACL of folder
    //
    if (!resolve("%c_folder_id%").isEmpty() && "1".equals(resolve("%P_AUTH_ACL%"))) {
      // <item tooltip={$>XAMContextAuth.cmd} detailscall=[%DD_URL%=gen.acl_edit&P_ACL_ID=%folder_acl_id%] class="fa fa-key">
      print("<item tooltip=\"" + cTranslations[4][iLanguageIdx] + "\" detailscall=\"" + resolve("%DD_URL%") + "=gen.acl_edit&amp;P_ACL_ID=" + resolve("%folder_acl_id%") + "\" class=\"fa fa-key\">");
      // </item>
      print("</item>");
    }
    // Closes the control bar after every optional control, whether or not any of them was printed.
    print("</controls>");

    // The grid
    print("<attrset>");
    // Sorting calls documents.treeview with the instance, root and current path, so a new sort
    // reloads with the same folder, and the current SORT value marks the active column.
    print("<attr fieldtype=\"table_list\" width=\"100%\" class=\"explorer\" sortcall=\"" + resolve("%DD_URL%") + "=documents.treeview&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;root_path=" + resolve("%root_path%") + "&amp;path=" + resolve("%path%", Dialog.ESCAPING.URL) + "\" sort=\"" + resolve("%SORT%") + "\">");
    // Header, document name
    // <header sort="l.item_name" class="tableheader">
    print("<header sort=\"l.item_name\" class=\"tableheader\">");
    // { $>DocumentName.lbl
    print("" + cTranslations[5][iLanguageIdx] + "");
    // The first three headers carry sort values (name, modification date, size) that come back as
    // SORT; the four empty headers match the open, rename, history and delete columns.
    print("</header>");
    // Header, last modified
    // <header sort="date_modified" class="tableheader">
    print("<header sort=\"date_modified\" class=\"tableheader\">");
    // { $>DocumentDate.lbl
    print("" + cTranslations[6][iLanguageIdx] + "");
    print("</header>");
    // Size
    // <header sort="l.size" class="tableheader">
    print("<header sort=\"l.size\" class=\"tableheader\">");
    // { $>DocumentSize.lbl
    print("" + cTranslations[7][iLanguageIdx] + "");
    // Seven headers in all, so every row below must print exactly seven labels.
    print("</header>");
    // Link to document
    // <header class="tableheader">
    print("<header class=\"tableheader\">");
    // </header>
    print("</header>");
    // Options, rename file
    // <header class="tableheader">
    print("<header class=\"tableheader\">");
    // </header>
    print("</header>");
    // Options, Edit version history
    // <header class="tableheader">
    print("<header class=\"tableheader\">");
    // </header>
    print("</header>");
    // Options, delete/archive
    // <header class="tableheader">
    print("<header class=\"tableheader\">");
    // </header>
    print("</header>");
    // Iterate the content of this folder
    Loop lLoop43 = newLoop();
    // Walks the rows of the list query, exposing each row's columns as variables such as DOCPATH,
    // ITEM_NAME and DOC_ID.
    lLoop43.setOver("list");
    lLoop43.start();
    // Each row prints seven labels; when the delete link is withheld (document locked or
    // CAN_DELETE not 1), an empty label still fills the last column so the row stays aligned with
    // the headers.
    while (lLoop43.isTrue()) {
      // Open in new window
      // <item value=[%DOCPATH%]>
        print("<item value=\"" + resolve("%DOCPATH%") + "\">");
      // <label>
      print("<label>");
      // Document name
      print("" + resolve("%ITEM_NAME%") + "");
      // </label>
      print("</label>");
      // Last modified date
      // <label>
      print("<label>");
      // Prints the raw modified text; date_modified exists only for the sortable header.
      print("" + resolve("%MODIFIED%") + "");
      // </label>
      print("</label>");
      // Size
      // <label class="align-right">
      print("<label class=\"align-right\">");
      // SIZE_F is the byte size divided by 1000 and rounded, so the unit printed is kb.
      print("" + resolve("%SIZE_F%") + " kb");
      // </label>
      print("</label>");
      // Link to the file
      // <label width="16px" detailscall=%DOCPATH% target="_new" class="align-right" tooltip={$>Open.cmd} linkclass="icon-file icon-%FILE_EXT%">
      print("<label width=\"16px\" detailscall=\"" + resolve("%DOCPATH%") + "\" target=\"_new\" class=\"align-right\" tooltip=\"" + cTranslations[8][iLanguageIdx] + "\" linkclass=\"icon-file icon-" + resolve("%FILE_EXT%") + "\">");
      // </label>
      print("</label>");
      // Edit document name
      // <label width="16px" linkclass="icon-pencil" target="kpwindowoverlay" tooltip={$>Rename.lbl} detailscall=[%DD_URL%=documents.document_rename&P_DOC_ID=%DOC_ID%&path=%path%%ITEM_NAME%]>
      print("<label width=\"16px\" linkclass=\"icon-pencil\" target=\"kpwindowoverlay\" tooltip=\"" + cTranslations[9][iLanguageIdx] + "\" detailscall=\"" + resolve("%DD_URL%") + "=documents.document_rename&amp;P_DOC_ID=" + resolve("%DOC_ID%") + "&amp;path=" + resolve("%path%%ITEM_NAME%", Dialog.ESCAPING.URL) + "\">");
      // </label>
      print("</label>");
      // Edit version history
      // <label width="16px" linkclass="icon-history" target="kpwindowoverlay" tooltip={$>Historie.lbl} detailscall=[%DD_URL%=documents.history&P_DOC_ID=%DOC_ID%]>
      print("<label width=\"16px\" linkclass=\"icon-history\" target=\"kpwindowoverlay\" tooltip=\"" + cTranslations[10][iLanguageIdx] + "\" detailscall=\"" + resolve("%DD_URL%") + "=documents.history&amp;P_DOC_ID=" + resolve("%DOC_ID%") + "\">");
      // </label>
      print("</label>");
      // This is the last column, add a delete link if the document can be deleted
      // <when>
      if (resolve("%LOCKED%").equals("false") && resolve("%CAN_DELETE%").equals("1")) {
        // Delete document if its not locked
        // <label width="16px" linkclass="icon-trash" target="kpwindowoverlay" tooltip={$>Delete.cmd} detailscall=[%DD_URL%=documents.document_rename&P_DOC_ID=%DOC_ID%&path=%path%%ITEM_NAME%&action=delete]>
        print("<label width=\"16px\" linkclass=\"icon-trash\" target=\"kpwindowoverlay\" tooltip=\"" + cTranslations[11][iLanguageIdx] + "\" detailscall=\"" + resolve("%DD_URL%") + "=documents.document_rename&amp;P_DOC_ID=" + resolve("%DOC_ID%") + "&amp;path=" + resolve("%path%%ITEM_NAME%", Dialog.ESCAPING.URL) + "&amp;action=delete\">");
        // </label>
        print("</label>");
        // </when>
      } else {
        // Still need another empty column
        // <label>
        print("<label>");
        // </label>
        print("</label>");
      }
      // </item>
      print("</item>");
    }
    // Ends the loop after the last row; with an empty folder only the headers are printed.
    lLoop43.finish();
    // </attr>
    print("</attr>");
    // Document ID field for modal dialogue
    // <attr fieldtype="hidden" id="P_DOC_ID">
    print("<attr fieldtype=\"hidden\" id=\"P_DOC_ID\">");
    // </attr>
    print("</attr>");
    // </attrset>
    print("</attrset>");
    // </grid>
    print("</grid>");

    // </diag>
    print("</diag>");
  }

  /**
   * Acts only when the target is delete: it first runs the delete procedure for P_DOC_ID, then
   * redirects back to the same pane. Any other target does nothing.
   */
  protected void submitSection() {
    // Check for authorisation
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    // Get language index
    iLanguageIdx = getLanguageIdx(cLanguages);
    // The comma wrapping against a single name means the target must equal delete exactly.
    if (("," + "delete" + ",").contains("," + getTarget() + ",")) {
      // Delete the document
      Sql lSql45 = newSql();
      lSql45.start();
      lSql45.append("{\n");
      lSql45.append("CALL xam_documents.document_delete(\n");
      // The document id and user id pass through kp_util.sanatizenumber in the procedure call, and
      // the procedure returns a numeric result into P_RESULT through the third, OUT placeholder.
      lSql45.addParameters(resolve("%P_DOC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql45.append("kp_util.sanatizenumber(?),\n");
      lSql45.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql45.append("kp_util.sanatizenumber(?),\n");
      lSql45.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
      lSql45.append("?)\n");
      lSql45.append("}\n");
      lSql45.finish();
    }
    // Kept as a second test with the same condition, so the redirect happens only after the delete
    // call has run.
    if (("," + "delete" + ",").contains("," + getTarget() + ",")) {
      // Redirect
      Redirect lRedirect46 = newRedirect();
      lRedirect46.start();
      // Passes cddid, cmode and path back so the reloaded pane shows the same folder the document
      // was deleted from.
      lRedirect46.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&path=" + resolve("%path%", Dialog.ESCAPING.URL) + "");
      lRedirect46.finish();
      // <global-return>
      return;
    }
  }
}
