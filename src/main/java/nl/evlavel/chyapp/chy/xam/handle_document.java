/*
 * Renames an XAM document and reports its id, cleaned name and previous title in a small
 * json-tagged XML response. loadSection works in a fixed order: an optional user override for the
 * mailer role, cleaning of the requested name, an optional lookup of the document id by
 * application path, a read of the current title, and finally the name update. dialogSection only
 * prints variables those steps produced. As in the sibling dialogs, every section starts with the
 * annotation-based role check.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class handle_document extends Dialog {

    private int iLanguageIdx;

    private String iAuthRoles;

    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize() {
        setLegacyMode(false);
    }

    protected void loadSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        // Only the role mailer has its THIS_USER_ID replaced by OVERWRITE_USER_ID, before the path
        // lookup below uses it; a null role becomes ",null," and does not match, and this test
        // runs even when no role annotation is set.
        if (",mailer,".contains("," + getRole() + ",")) {
            Assign lAssign1 = newAssign();
            lAssign1.start();
            lAssign1.assign("THIS_USER_ID", "" + resolve("%OVERWRITE_USER_ID%", Dialog.ESCAPING.NONE) + "");
            lAssign1.finish();
        }
        Sql lSql2 = newSql();
        lSql2.start();
        // In every query here bind values are added in the same order as their question marks
        // appear, which is what keeps each value paired with its placeholder; the cleaned name is
        // aliased P_DOC_NAME, the same name that later steps resolve.
        lSql2.addParameters(resolve("%P_DOC_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql2.append("SELECT kp_util.get_file_safe_string(?) P_DOC_NAME\n");
        lSql2.finish();
        // The path lookup runs only when P_APP_PATH is non-empty; otherwise the statements below
        // use P_DOC_ID as it stood before this step.
        if (!resolve("%P_APP_PATH%").isEmpty()) {
            Assign lAssign3 = newAssign();
            lAssign3.start();
            // Path and name are joined with no separator added, so "/projects/a/" and "plan.pdf"
            // give "/projects/a/plan.pdf"; P_APP_PATH has to end with its own separator.
            lAssign3.assign("APP_PATH", "" + resolve("%P_APP_PATH%%P_DOC_NAME%", Dialog.ESCAPING.NONE) + "");
            lAssign3.finish();
            Sql lSql4 = newSql();
            lSql4.start();
            lSql4.addParameters(resolve("%APP_PATH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql4.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            // The doc_id returned for that path and user is aliased P_DOC_ID, the variable both
            // statements below bind.
            lSql4.append("select l.doc_id P_DOC_ID from xam_documents.dav_list(?,0,kp_util.sanatizenumber(?)) l\n");
            lSql4.finish();
        }
        Sql lSql5 = newSql();
        lSql5.start();
        lSql5.append("select\n");
        lSql5.append("d.name title,gd.name\n");
        lSql5.append("from xam_document d\n");
        // Only the version flagged is_last=1 is joined, so title comes from the document record
        // and name from the file row of its latest version.
        lSql5.append("join xam_doc_version dv on dv.doc_id = d.doc_id and dv.is_last=1\n");
        lSql5.append("join gen_document gd on gd.doc_id = dv.doc_file_id\n");
        lSql5.addParameters(resolve("%P_DOC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql5.append("where d.doc_id = kp_util.sanatizenumber(?)\n");
        lSql5.finish();
        Sql lSql6 = newSql();
        lSql6.start();
        // The update comes after the title read, so the printed TITLE is the name before this
        // rename; moving it earlier would print the new name instead. Its binds go name first,
        // then id, matching the two placeholders.
        lSql6.append("update xam_document\n");
        lSql6.addParameters(resolve("%P_DOC_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql6.append("set name = ?\n");
        lSql6.addParameters(resolve("%P_DOC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql6.append("where doc_id = kp_util.sanatizenumber(?)\n");
        lSql6.finish();
    }

    protected void dialogSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        // Values printed here go through the one-argument resolve, while the SQL bind values in
        // loadSection use ESCAPING.NONE.
        print("<json revision=\"$Revision: 1.5 $\" name=\"" + resolve("%cddid%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
        print("<id>");
        print("" + resolve("%P_DOC_ID%") + "");
        print("</id>");
        print("<name>");
        print("" + resolve("%P_DOC_NAME%") + "");
        print("</name>");
        print("<title>");
        print("" + resolve("%TITLE%") + "");
        print("</title>");
        print("</json>");
    }

    protected void submitSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
    }

    private static final String[] cLanguages = { null, "nl", "en"};

    private static final String[][] cTranslations = {};
}
