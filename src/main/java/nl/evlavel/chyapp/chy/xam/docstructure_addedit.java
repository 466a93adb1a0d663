/*
 * Shows a form for one document structure node (name, parent, XAM address and symbolic link) and
 * saves it through a database function. Each section first checks the current role against the
 * "role" annotation registered in initialize. loadSection loads the node named by P_STRUCTURE_ID
 * and two option lists: "structure_list" for the parent popup and "symlink_targets" for the link
 * popup. dialogSection loops over both lists while printing the form. On save, submitSection
 * passes the five submitted fields to xam_documents.structure_addedit and then redirects to
 * endstream.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class docstructure_addedit extends Dialog
{
    /**
     * Index into each cTranslations row, recomputed from cLanguages at the start of every section.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated roles read back from the "role" annotation; null skips the role check.
     */
    private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize()
    {
          setLegacyMode(false);
          // Every section reads this annotation back, so the allowed roles are changed here only.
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
			 // A null or empty role throws here, before the list test is reached.
			 if ((lRole == null) || (lRole.equals(""))) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			 // Commas on both sides make contains() match whole entries: ",sysadm,admin," contains
			 // ",sysadm," but not ",sys,".
			 if(!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		 }
		iLanguageIdx = getLanguageIdx(cLanguages);
        Sql detailsSql = newSql();
        detailsSql.start();
        detailsSql.append("select\n");
        detailsSql.append("structure_id,\n");
        detailsSql.append("name,\n");
        detailsSql.append("PARENT_ID,\n");
        detailsSql.append("xam_address,\n");
        detailsSql.append("sym_link\n");
        detailsSql.append("from xam_doc_structure\n");
        // Single-row query with no id; its name, structure_id, PARENT_ID, xam_address and sym_link
        // columns are what dialogSection resolves to prefill the form and caption.
        detailsSql.addParameters(resolve("%P_STRUCTURE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        detailsSql.append("where structure_id = kp_util.sanatizenumber(?)\n");
        detailsSql.finish();
// populates structure drop down for parent selection
        Sql structureListSql = newSql();
        structureListSql.setId("structure_list");
        structureListSql.start();
        structureListSql.append("SELECT\n");
        structureListSql.append("c.structure_id \t\tparent_struct_id,\n");
        // Indents each option by one non-breaking space per level, e.g. two for a level 2 node,
        // and orders by srt_path so nodes follow their parent.
        structureListSql.append("repeat('\u00a0', level) || c.name root_name\n");
        structureListSql.append("FROM xam_documents.structure_list(null) c\n");
        structureListSql.append("order by c.srt_path\n");
        structureListSql.finish();
// symbolic link targets: non-deleted nodes below ROOT without a xam address and without children that have one
        Sql symlinkSql = newSql();
        symlinkSql.setId("symlink_targets");
        symlinkSql.start();
        // The anchor row is the node named 'ROOT' at level 0 with a one-element path; each
        // recursive step adds children of rows already found, so a node is listed only when every
        // ancestor up to ROOT passed the same filters.
        symlinkSql.append("with recursive doc_structure (structure_id,parent_id,name,level,\n");
        symlinkSql.append("srt_path) AS (\n" );
        symlinkSql.append("select\n");
        symlinkSql.append("s.structure_id,\n");
        symlinkSql.append("s.parent_id,\n");
        symlinkSql.append("s.name,\n");
        symlinkSql.append("0,\n");
        symlinkSql.append("ARRAY [ s.name ]\n");
        symlinkSql.append("from xam_doc_structure s\n");
        // The anchor is picked by name alone, so the deleted and address filters below apply to
        // its descendants only.
        symlinkSql.append("where s.name='ROOT'\n");
        symlinkSql.append("union\n");
        symlinkSql.append("select\n");
        symlinkSql.append("s.structure_id,\n");
        symlinkSql.append("s.parent_id,\n");
        symlinkSql.append("s.name,\n");
        symlinkSql.append("d.level+1,\n");
        // The cast gives the appended path the array type that the union with the anchor row
        // needs.
        symlinkSql.append("array_append(d.srt_path, s.name)::varchar(256)[]\n");
        symlinkSql.append("from xam_doc_structure s,\n");
        symlinkSql.append("doc_structure d\n");
        symlinkSql.append("where s.parent_id=d.structure_id\n");
        symlinkSql.append("and s.deleted=0\n");
        symlinkSql.append("and kp_util.is_empty(s.xam_address) =1\n");
        // Only direct children are checked: a node stays listed when just a grandchild has an
        // address, while that grandchild's parent is dropped.
        symlinkSql.append("and not EXISTS(select 1 from xam_doc_structure sc where sc.parent_id=s.structure_id and sc.xam_address is not null and sc.deleted=0)\n");
        symlinkSql.append(")\n");
        symlinkSql.append("select structure_id sl_id, name sl_name from doc_structure\n");
        // Ordering by the name path gives a depth-first list with siblings sorted by name.
        symlinkSql.append("order by srt_path\n");
        symlinkSql.finish();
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
        // The caption adds the loaded name and id to translation row 0, ending e.g. in "Reports
        // [12]".
        print("<diag revision=\"$Revision: 1.3 $\" " + 
            "name=\"" + cTranslations[0][iLanguageIdx] + " " + resolve("%name%") +  " [" + resolve("%structure_id%") + "]\" " + 
            "klantlogo=\"" + resolve("%COMM_LOGO%") + "\" " + 
            "id=\"" + resolve("%cddid%") + "\" " + 
            "debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" " + 
            "css=\"" + resolve("%%cmode%_CSS%") + "\" " + 
            "user=\"" + resolve("%cusername%") + "\" " + 
            "base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" " + 
            "sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
        // The feedback box is printed only when FEEDBACK_OK has a value; otherwise the form starts
        // with the name field.
        if (!resolve("%FEEDBACK_OK%").equals("")) {
            print("<attrset>");
            print("<attr " + 
                "id=\"FDBACK_OK\" " + 
                "fieldtype=\"feedbackoktext\" " + 
                "fspan=\"2\" " + 
                "align=\"center\">");
            print("<content>");
            print("" + resolve("%FEEDBACK_OK%") + "");
            print("</content>");
            print("</attr>");
            print("</attrset>");
        }
        print("<attrset>");
        print("<attr fieldtype=\"text\" " + 
            "id=\"P_NAME\" " + 
            "label=\"" + cTranslations[1][iLanguageIdx] + "\" " + 
            "validate=\"length|1|256\">");
        print("<content>");
        print("" + resolve("%name%") + "");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"hidden\" id=\"P_STRUCTURE_ID\">");
        print("<content>");
        // Carries the edited id through the submit so submitSection can pass it to the save
        // function.
        print("" + resolve("%P_STRUCTURE_ID%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"popup\" " + 
            "id=\"P_PARENT_ID\" " + 
            "label=\"" + cTranslations[2][iLanguageIdx] + "\">");
        Loop parentLoop = newLoop();
        parentLoop.setOver("structure_list");
        parentLoop.start();
        while(parentLoop.isTrue()) {
            print("<item value=\"" + resolve("%parent_struct_id%") + "\" " + 
                "label=\"" + resolve("%root_name%") + "\">");
            print("</item>");
        }
        parentLoop.finish();
        print("<content>");
        // The popup opens on the loaded PARENT_ID.
        print("" + resolve("%PARENT_ID%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"text\" " + 
            "id=\"P_ADDRESS\" " + 
            "label=\"" + cTranslations[3][iLanguageIdx] + "\">");
        print("<content>");
        print("" + resolve("%xam_address%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"popup\" " + 
            "id=\"P_SYMLINK\" " + 
            "label=\"" + cTranslations[4][iLanguageIdx] + "\">");
        print("<content>");
        print("" + resolve("%SYM_LINK%") + "");
        print("</content>");
        // The first option has the literal text value null and a non-breaking-space label, giving
        // a blank choice ahead of the targets from "symlink_targets".
        print("<item value=\"null\" label=\"\u00a0\">");
        print("</item>");
        Loop symlinkLoop = newLoop();
        symlinkLoop.setOver("symlink_targets");
        symlinkLoop.start();
        while(symlinkLoop.isTrue()) {
            print("<item value=\"" + resolve("%SL_ID%") + "\" " + 
                "label=\"" + resolve("%SL_NAME%") + "\">");
            print("</item>");
        }
        symlinkLoop.finish();
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr " + 
            "fieldtype=\"submit_button\" " + 
            "id=\"save\" " + 
            "button_label=\"" + cTranslations[5][iLanguageIdx] + "\" " + 
            "fspan=\"1\" " + 
            "mode=\"" + resolve("%BUTTON_MODE%") + "\">");
        print("</attr>");
        print("<attr " + 
            "fieldtype=\"hard_url_button\" " + 
            "id=\"cancel\" " + 
            "button_label=\"" + cTranslations[6][iLanguageIdx] + "\" " + 
            "fspan=\"1\" " + 
            "mode=\"" + resolve("%BUTTON_MODE%") + "\">");
        print("<content>");
        // Cancel goes straight to endstream with the current cmode, where a save also redirects,
        // without submitting the form.
        print("" + resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%") + "");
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
        // Targets other than save neither write nor redirect.
        if(",save,".contains("," + getTarget() + ",")) {
            Sql saveSql = newSql();
            saveSql.start();
            saveSql.append("select P_STRUCTURE_ID, P_RESULT\n");
            saveSql.append("from xam_documents.structure_addedit (\n");
            // Each parameter is registered just before the text holding its ?, so the five binds
            // line up in order with id, name, parent, address and link; the three numeric ones go
            // through kp_util.sanatizenumber, while name and address are passed as text.
            saveSql.addParameters(resolve("%P_STRUCTURE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            saveSql.append("kp_util.sanatizenumber(?),\n");
            saveSql.addParameters(resolve("%P_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            saveSql.append("?,\n");
            saveSql.addParameters(resolve("%P_PARENT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            saveSql.append("kp_util.sanatizenumber(?),\n");
            saveSql.addParameters(resolve("%P_ADDRESS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            saveSql.append("?,\n");
            saveSql.addParameters(resolve("%P_SYMLINK%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            saveSql.append("kp_util.sanatizenumber(?)\n");
            saveSql.append(")\n");
            saveSql.finish();
        }
        // The redirect comes after the database call, and the return ends the section once it is
        // set up.
        if(",save,".contains("," + getTarget() + ",")) {
            Redirect redirect = newRedirect();
            redirect.start();
            // Only cmode is carried over, URL-escaped.
            redirect.append("cddid=endstream&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "");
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
     * Sections read rows by fixed index, so new labels belong at the end.
     */
    private static final String[][] cTranslations = {
            {"XAMDocStructureAddEdit.cap", "XAMDocStructureAddEdit.cap", "XAMDocStructureAddEdit.cap"},
            {"Name.sn", "Naam", "Name"},
            {"XAMParent.lbl", "Onderdeel van", ""},
            {"XAMAddress.lbl", "XAM Address", ""},
            {"XAMSymLink.lbl", "Symbolic Link", "Symbolic Link"},
            {"Save.cmd", "Opslaan", "Save"},
            {"Cancel.cmd", "Annuleer", "Cancel"}
        };
}
