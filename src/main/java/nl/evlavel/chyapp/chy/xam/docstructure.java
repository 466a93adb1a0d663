/*
 * Builds an admin page that lists the document structure tree below a chosen root, and lets an
 * admin pick the root, open a node's ACL, edit a node or mark it deleted. initialize registers the
 * allowed roles. Each of loadSection, dialogSection and submitSection checks the current role
 * against those roles before doing anything else. loadSection runs the queries whose ids
 * ("fil_root", "list") and columns dialogSection then loops over and resolves while printing the
 * page XML. submitSection marks the node in the hidden P_STRUCTURE_ID field as deleted when the
 * target is delete, then redirects back to this dialog with the current P_ROOT so the selection
 * survives the round trip.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class docstructure extends Dialog
{
    /**
     * Index into each cTranslations row, recomputed from cLanguages at the start of every section
     * before any label is looked up.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated role list read back from the "role" annotation; a null value skips the role
     * check entirely.
     */
    private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize()
    {
          // Every section reads this "role" annotation into iAuthRoles, so the allowed roles are
          // changed in this one string.
          setLegacyMode(false);
          setAnnotation("role", "sysadm,admin");	
    }

    protected void loadSection()
    {
		iAuthRoles = getAnnotation("role");
		 if (iAuthRoles != null)
		 {
			 String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			 // An empty or null role throws here, before the list test below is reached.
			 if ((lRole == null) || (lRole.equals(""))) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			 // Wrapping both sides in commas makes contains() match whole entries only: with
			 // "sysadm,admin" a role of "admin" finds ",admin," in ",sysadm,admin," and passes,
			 // while "adm" looks for ",adm," and fails.
			 if(!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		 }
		iLanguageIdx = getLanguageIdx(cLanguages);	
        Assign assignLocks = newAssign();
// lock flags, default true when not set
        assignLocks.setDefault("true");
        assignLocks.start();
        // Both values are taken unescaped from their variables; when a variable resolves to
        // nothing the "true" default applies.
        assignLocks.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
        assignLocks.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
        assignLocks.finish();
// sql to retrieve all structure items to populate the root selector drop down
        Sql rootListSql = newSql();
        // The id "fil_root" is what rootLoop in dialogSection iterates over, and the aliases
        // root_id and root_name feed %ROOT_ID% and %ROOT_NAME% there.
        rootListSql.setId("fil_root");
        rootListSql.start();
        rootListSql.append("SELECT\n");
        rootListSql.append("c.structure_id \t\troot_id,\n");
        // One non-breaking space per level indents each popup option, so a level 3 node shows
        // three spaces before its name; ordering by srt_path keeps children right under their
        // parent.
        rootListSql.append("repeat('\u00a0', level) || c.name root_name\n");
        rootListSql.append("FROM xam_documents.structure_list(null) c\n");
        rootListSql.append("order by c.srt_path\n");
        rootListSql.finish();
// set the ROOT id to the prefered value or -1
        Assign assignRoot = newAssign();
        assignRoot.setDefault("-1");
        assignRoot.start();
        assignRoot.assign("P_ROOT", "" + resolve("%P_ROOT%", Dialog.ESCAPING.NONE) + "");
        assignRoot.finish();
// try to retrieve structure name, if not found the default is none
        Sql rootNameSql = newSql();
        // Without an id this query is not looped over; its single s_root_name column is what
        // dialogSection tests as %S_ROOT_NAME% for the caption.
        rootNameSql.start();
        rootNameSql.append("select\n");
        rootNameSql.append("name s_root_name\n");
        rootNameSql.append("from xam_doc_structure\n");
        // The parameter is registered right before the text holding its ?, keeping the bind order
        // equal to the placeholder order; the raw P_ROOT text goes through kp_util.sanatizenumber
        // in SQL.
        rootNameSql.addParameters(resolve("%P_ROOT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        rootNameSql.append("where structure_id = kp_util.sanatizenumber(?)\n");
        rootNameSql.finish();
// sql to list all structure item for the current root
        Sql listSql = newSql();
        listSql.setId("list");
        listSql.start();
        listSql.append("SELECT\n");
        listSql.append("c.structure_id,\n");
        listSql.append("c.name,\n");
        listSql.append("c.xam_address,\n");
        listSql.append("c.level,\n");
        listSql.append("c.parent_id,\n");
        listSql.append("c.sym_link,\n");
        listSql.append("c.acl_id,\n");
        // Rows that carry a sym_link get the class 'info', which the list loop copies onto the
        // item as %ROW_CLASS%.
        listSql.append("case when c.sym_link is not null then 'info' else '' end row_class\n");
        listSql.addParameters(resolve("%P_ROOT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        listSql.append("FROM xam_documents.structure_list(kp_util.sanatizenumber(?)) c\n");
        listSql.append("order by c.srt_path\n");
        listSql.finish();
    }

    protected void dialogSection()
    {
		iAuthRoles = getAnnotation("role");
		 if (iAuthRoles != null)
		 {
			 String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			 if ((lRole == null) || (lRole.equals(""))) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			 if(!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		 }
		iLanguageIdx = getLanguageIdx(cLanguages);
        // The caption is row 0 of cTranslations in the current language; the other attributes are
        // filled from request and configuration variables.
        print("<diag revision=\"$Revision: 1.5 $\" " + 
            "name=\"" + cTranslations[0][iLanguageIdx] + "\" " + 
            "klantlogo=\"" + resolve("%COMM_LOGO%") + "\" " + 
            "id=\"" + resolve("%cddid%") + "\" " + 
            "css=\"" + resolve("%%cmode%_CSS%") + "\" " + 
            "user=\"" + resolve("%cusername%") + "\" " + 
            "base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" " + 
            "sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
        print("<attrset>");
        print("<attr " + 
            "fieldtype=\"table_list\" " + 
            "width=\"100%\">");
        print("<item value=\"x\">");
        print("<label width=\"150px\">");
        print("" + cTranslations[1][iLanguageIdx] + "");
        print("</label>");
        // The chevron calls togglerow2 with the id navstart and the class hidden, which address
        // the next item, the initially hidden row holding the root popup.
        print("<label " + 
            "onclick=\"togglerow2(&apos;navstart&apos;,&apos;hidden&apos;,&apos;startswith&apos;);\" " + 
            "linkclass=\"icon-chevron-down\" " + 
            "width=\"16px\">");
        print("</label>");
        // With no matching root name the cell falls back to translation row 2 instead of staying
        // blank.
        if (resolve("%S_ROOT_NAME%").equals("")) {
            print("<label colspan=\"2\">");
            print("" + cTranslations[2][iLanguageIdx] + "");
            print("</label>");
        } else {
            print("<label colspan=\"2\">");
            print("" + resolve("%S_ROOT_NAME%") + "");
            print("</label>");
        }
        print("</item>");
        print("<item value=\"x\" id=\"navstart\" class=\"hidden warning\">");
        print("<label colspan=\"2\">");
        print("" + cTranslations[3][iLanguageIdx] + "");
        print("</label>");
        print("<label attrset=\"true\" colspan=\"2\">");
        print("<attr id=\"P_ROOT\" fieldtype=\"popup\">");
        Loop rootLoop = newLoop();
        rootLoop.setOver("fil_root");
        rootLoop.start();
        while(rootLoop.isTrue()) {
            print("<item value=\"" + resolve("%ROOT_ID%") + "\" " + 
                "label=\"" + resolve("%ROOT_NAME%") + "\">");
            print("</item>");
        }
        rootLoop.finish();
        print("<content>");
        // The content holds the current P_ROOT so the popup opens on the root in use, or on -1
        // when none was given.
        print("" + resolve("%P_ROOT%") + "");
        print("</content>");
        print("</attr>");
        print("</label>");
        print("</item>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // Its id "search" is one of the targets submitSection answers with a redirect that carries
        // P_ROOT.
        print("<attr " + 
            "fieldtype=\"submit_button\" " + 
            "id=\"search\" " + 
            "button_label=\"" + cTranslations[4][iLanguageIdx] + "\" " + 
            "class=\"btn-primary bottom10\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr " + 
            "fieldtype=\"table_list\" " + 
            "id=\"STRUCTURE_ID\" " + 
            "width=\"100%\">");
        print("<header>");
        print("" + cTranslations[5][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[6][iLanguageIdx] + "");
        print("</header>");
        Loop listLoop = newLoop();
        listLoop.setOver("list");
        listLoop.start();
        while(listLoop.isTrue()) {
            print("<item value=\"" + resolve("%STRUCTURE_ID%") + "\" " + 
                "class=\"" + resolve("%ROW_CLASS%") + "\">");
            // The level feeds a CSS class name, so a level 2 node gets "paddingleft2" and is
            // indented by depth.
            print("<label class=\"paddingleft" + resolve("%LEVEL%") + "\">");
            print("" + resolve("%NAME%") + " [" + resolve("%STRUCTURE_ID%") + "]");
            print("</label>");
            print("<label>");
            // A node with no address but a sym_link shows the link instead, e.g. "Symbolic Link
            // Id: 42"; otherwise the address is printed, even when empty.
            if ((resolve("%XAM_ADDRESS%").isEmpty())&&(!resolve("%SYM_LINK%").isEmpty())) {
                print("" + cTranslations[7][iLanguageIdx] + " Id: " + resolve("%SYM_LINK%") + "");
            } else {
                print("" + resolve("%XAM_ADDRESS%") + "");
            }
            print("</label>");
            print("<label " + 
                "detailscall=\"" + resolve("%DD_URL%") + "=gen.acl_edit&amp;P_ACL_ID=" + resolve("%ACL_ID%") + "&amp;ACL_TITLE=" + resolve("%NAME%") + "\" " + 
                "target=\"kpwindowoverlay\">");
            print("" + cTranslations[8][iLanguageIdx] + "");
            print("</label>");
            print("<label " + 
                "width=\"16px\" " + 
                "detailscall=\"" + resolve("%DD_URL%") + "=xam.docstructure_addedit&amp;P_STRUCTURE_ID=" + resolve("%STRUCTURE_ID%") + "\" " + 
                "linkclass=\"icon-pencil\" " + 
                "tooltip=\"" + cTranslations[9][iLanguageIdx] + "\">");
            print("</label>");
            print("<label " + 
                "width=\"16px\" " + 
                "onclick=\"document.getElementById(&apos;P_STRUCTURE_ID&apos;).value=&apos;" + resolve("%STRUCTURE_ID%") + "&apos;;verifyDelete(&apos;delete&apos;, this);\" " + 
                "linkclass=\"icon-trash\" " + 
                "tooltip=\"" + cTranslations[10][iLanguageIdx] + "\">");
            print("</label>");
            print("</item>");
        }
        listLoop.finish();
        print("</attr>");
        print("<attr fieldtype=\"hidden\" id=\"P_STRUCTURE_ID\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr " + 
            "fieldtype=\"hard_url_button\" " + 
            "fspan=\"1\" " + 
            "button_label=\"" + cTranslations[11][iLanguageIdx] + "\" " + 
            "mode=\"" + resolve("%BUTTON_MODE%") + "\">");
        print("<content>");
        // The add button opens the same edit dialog as the pencil icon but passes no
        // P_STRUCTURE_ID.
        print("" + resolve("%DD_URL%") + "=xam.docstructure_addedit");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }

    protected void submitSection()
    {
		iAuthRoles = getAnnotation("role");
		 if (iAuthRoles != null)
		 {
			 String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			 if ((lRole == null) || (lRole.equals(""))) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			 if(!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		 }
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Deletion sets deleted = 1 instead of removing the row, and runs before the redirect
		// below.
		if(",delete,".contains("," + getTarget() + ",")) {
            Sql deleteSql = newSql();
            deleteSql.start();
            deleteSql.addParameters(resolve("%P_STRUCTURE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            deleteSql.append("update xam_doc_structure set deleted = 1 where structure_id = kp_util.sanatizenumber(?)\n");
            deleteSql.finish();
        }
        // delete is in this list too, so a deletion also reloads the page; cddid and P_ROOT are
        // URL-escaped so the chosen root is kept. Any other target gets no redirect.
        if(",search,Submit,delete,".contains("," + getTarget() + ",")) {
            Redirect redirect = newRedirect();
            redirect.start();
            redirect.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_ROOT=" + resolve("%P_ROOT%", Dialog.ESCAPING.URL) + "");
            redirect.finish();
            return;
        }
    }

    /**
     * The three positions line up with the three columns of each cTranslations row, position 0
     * being null.
     */
    private static final String[] cLanguages = {null, "nl", "en"};
    /**
     * The sections read rows by fixed index, so inserting a row shifts every later label; new rows
     * belong at the end.
     */
    private static final String[][] cTranslations = {
            {"XAMDocStructureList.cap", "Documenten structuur", "Document structure"},
            {"XAMContextRootType.lbl", "Begin punt", ""},
            {"lblNone.lbl", "-Geen-", "-None-"},
            {"XAMNavRootSelect.lbl", "Selecteer begin punt", "Select root"},
            {"Search.cmd", "Zoek", "Search"},
            {"Name.sn", "Naam", "Name"},
            {"XAMAddress.lbl", "XAM Address", ""},
            {"XAMSymLink.lbl", "Symbolic Link", "Symbolic Link"},
            {"XAMContextAuth.cmd", "Authorisaties", ""},
            {"Edit.cmd", "Wijzig", "Edit"},
            {"Delete.cmd", "Verwijder", "Delete"},
            {"Add.cmd", "Toevoegen", "Add"}
        };
}
