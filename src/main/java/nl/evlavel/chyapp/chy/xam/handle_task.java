/*
 * Forwards the browser after a task step. loadSection asks the database for the URL of the task in
 * P_TASK_ID and, separately, looks up the instance, context and default navigation of the task in
 * PREV_TASK_ID. dialogSection then prints a diag response that takes the first matching outcome of
 * four: open the next task's URL, end and refresh an overlay, open the previous task's instance
 * read-only, or go to the main page. All three sections begin with the same annotation-based role
 * check.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class handle_task extends Dialog {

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
        Sql lSql1 = newSql();
        lSql1.start();
        lSql1.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // The URL is computed in the database and aliased P_NEXT_CHY, which dialogSection tests
        // for emptiness before forwarding to it.
        lSql1.append("select xam_handler_chy.get_task_url(kp_util.sanatizenumber(?)) P_NEXT_CHY\n");
        lSql1.finish();
        Sql lSql2 = newSql();
        lSql2.start();
        lSql2.append("select\n");
        lSql2.append("i.instance_id,i.context_id, n.nav_id\n");
        lSql2.append("from xam_task t\n");
        lSql2.append("join xam_sequence_state s on s.state_id = t.state_id\n");
        lSql2.append("join xam_instance i on i.instance_id = s.instance_id\n");
        // The left join keeps the instance row when its context has no default, undeleted
        // navigation, which leaves nav_id empty; limit 1 keeps a single row if several match.
        lSql2.append("left join xam_navigation n on n.context_id = i.context_id and n.is_default = 1::numeric AND n.deleted = 0\n");
        // This query keys on PREV_TASK_ID, not P_TASK_ID, so it describes the task just finished;
        // only the context fallback in dialogSection prints its values.
        lSql2.addParameters(resolve("%PREV_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql2.append("where t.task_id = kp_util.sanatizenumber(?)\n");
        lSql2.append("limit 1\n");
        lSql2.finish();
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
        print("<diag revision=\"$Revision: 1.2 $\" name=\"\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
        // Both the next URL and the task id must be non-empty; a next task wins even in overlay
        // mode, so the overlay-closing branch below is reached only when there is no next task.
        if (!resolve("%P_NEXT_CHY%").equals("") && !resolve("%P_TASK_ID%").equals("")) {
            print("<attrset>");
            // The two forwards differ only in target window, kpwindowoverlay when cmode contains
            // "overlay" and kpwindowb2 otherwise; the URL carries cmode along so the next dialog
            // opens in the same mode.
            if (resolve("%cmode%").contains("overlay")) {
                print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
                print("<content target=\"kpwindowoverlay\">");
                // Ampersands are written as &amp; because this text is XML element content, and
                // each forward in this method appends skipkpwindowhistory=true.
                print("" + resolve("%DD_URL%") + "=" + resolve("%P_NEXT_CHY%") + "&amp;cmode=" + resolve("%cmode%") + "&amp;skipkpwindowhistory=true");
                print("</content>");
                print("</attr>");
            }
            else {
                print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
                print("<content target=\"kpwindowb2\">");
                print("" + resolve("%DD_URL%") + "=" + resolve("%P_NEXT_CHY%") + "&amp;cmode=" + resolve("%cmode%") + "&amp;skipkpwindowhistory=true");
                print("</content>");
                print("</attr>");
            }
            print("</attrset>");
        }
        else if (resolve("%cmode%").contains("overlay")) {
            print("<attrset>");
            print("<attr fieldtype=\"hidden\" id=\"component_endstream\">");
            print("<content>");
            print("true");
            print("</content>");
            print("</attr>");
            print("</attrset>");
            print("<attrset>");
            print("<attr fieldtype=\"hidden\" id=\"component_refresh\">");
            print("<content>");
            print("true");
            print("</content>");
            print("</attr>");
            print("</attrset>");
        }
        else if (!resolve("%CONTEXT_ID%").isEmpty()) {
            print("<attrset>");
            print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
            print("<content target=\"kpwindowb2\">");
            print("" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_READONLY=true&amp;P_CONTEXT_ID=" + resolve("%CONTEXT_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "&amp;skipkpwindowhistory=true");
            print("</content>");
            print("</attr>");
            print("</attrset>");
        }
        else {
            // Last resort when there is no next task, no overlay mode and no context: forward to
            // main in kpwindowb2.
            print("<attrset>");
            print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
            print("<content target=\"kpwindowb2\">");
            print("" + resolve("%DD_URL%") + "=main");
            print("</content>");
            print("</attr>");
            print("</attrset>");
        }
        print("</diag>");
    }

    /**
     * Only the role check and language lookup run here; a submit performs no forwarding of its
     * own.
     */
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
