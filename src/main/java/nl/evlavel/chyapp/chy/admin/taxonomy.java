/*
 * Lists the searchable taxonomy types and lets a sysadm edit, add or hide them. loadSection runs
 * the query under the id "list", and the loop in dialogSection iterates it to print one table row
 * per type, each linked to that type's value list. A delete click puts the row's txnt_id into the
 * hidden P_TXNT_ID field and submits with target delete. submitSection then clears the type's
 * searchable flag instead of removing the row, and redirects back to this dialog. Every phase
 * first applies the role check from the annotation.
 */
package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class taxonomy extends Dialog {

    protected void initialize() {
        setLegacyMode(false);
        // admin and beheerder may view the list; only sysadm gets the edit, delete and add
        // controls.
        setAnnotation("role", "admin,beheerder,sysadm");
    }

    protected void loadSection() {
        iAuthRoles = getAnnotation("role");

        // Whole-entry match through comma wrapping: role "sysadm" becomes ",sysadm,", which
        // ",admin,beheerder,sysadm," contains. A null or empty role throws first.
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
        iLanguageIdx = getLanguageIdx(cLanguages);

        Sql listSql = newSql();
        // The id "list" is the name the loop in dialogSection passes to setOver, so the two must
        // stay equal.
        listSql.setId("list");
        listSql.start();
        listSql.append("select\n");
        listSql.append("txnt_id,\n");
        listSql.append("txnt_name,\n");
        listSql.append("txnt_desc,\n");
        listSql.append("txnt_code\n");
        listSql.append("from gen_taxonomy_type\n");
        // Only searchable types are listed, so a type hidden by the delete action drops out of
        // this query; "order by 2" sorts on txnt_name.
        listSql.append("where txnt_searchable = 1\n");
        listSql.append("order by 2\n");
        listSql.finish();
    }

    protected void dialogSection() {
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
        iLanguageIdx = getLanguageIdx(cLanguages);
        print("<diag revision=\"$Revision: 1.3 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
        print("<attrset>");
        print("<attr fieldtype=\"table_list\" fspan=\"1\">");
        {
            Loop taxonomyLoop = newLoop();
            taxonomyLoop.setOver("list");

            taxonomyLoop.start();
            while (taxonomyLoop.isTrue()) {
                print("<item value=\"" + resolve("%TXNT_CODE%") + "\">");
                // Each row name points its detailscall at the admin.taxonomylist dialog for that
                // type's code.
                print("<label detailscall=\"" + resolve("%DD_URL%") + "=admin.taxonomylist&amp;P_TXNT_CODE=" + resolve("%TXNT_CODE%") + "\">");
                print("" + resolve("%TXNT_NAME%") + "");
                print("</label>");

                if (",sysadm,".contains("," + getRole() + ",")) {


                    print("<label width=\"16px\" detailscall=\"" + resolve("%DD_URL%") + "=admin.taxonomytypeaddedit&amp;P_TXNT_ID=" + resolve("%txnt_id%") + "\" target=\"kpwindowoverlay\" linkclass=\"icon-pencil\" tooltip=\"" + cTranslations[1][iLanguageIdx] + "\" role=\"sysadm\">");
                    print("</label>");

                }
                if (",sysadm,".contains("," + getRole() + ",")) {


                    // The onclick stores this row's id in the hidden P_TXNT_ID attribute printed
                    // after the table, then calls verifyDelete with the target 'delete' that
                    // submitSection tests.
                    print("<label onclick=\"document.getElementById(&apos;P_TXNT_ID&apos;).value=&apos;" + resolve("%txnt_id%") + "&apos;;verifyDelete( &apos;delete&apos;, this );\" width=\"16px\" linkclass=\"icon-trash\" tooltip=\"" + cTranslations[2][iLanguageIdx] + "\" role=\"sysadm\">");
                    print("</label>");

                }
                print("</item>");
            }

            taxonomyLoop.finish();
        }

        print("</attr>");
        // Holds the id chosen by a delete click; submitSection reads it back as %P_TXNT_ID%.
        print("<attr fieldtype=\"hidden\" id=\"P_TXNT_ID\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        if (",sysadm,".contains("," + getRole() + ",")) {


            // Add opens the edit dialog in the overlay without P_TXNT_ID, unlike the per-row edit
            // link, which passes the type id.
            print("<attr fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" mode=\"" + resolve("%BUTTON_MODE%") + "\" role=\"sysadm\">");
            print("<content target=\"kpwindowoverlay\">");
            print("" + resolve("%DD_URL%") + "=admin.taxonomytypeaddedit");
            print("</content>");
            print("</attr>");

        }
        print("</attrset>");
        print("</diag>");
    }

    protected void submitSection() {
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
        iLanguageIdx = getLanguageIdx(cLanguages);
        // The update is a soft delete: setting txnt_searchable to 0 keeps the row but removes it
        // from the list query in loadSection.
        if (",delete,".contains("," + getTarget() + ",")) {
            Sql deleteSql = newSql();
            deleteSql.start();
            deleteSql.addParameters(resolve("%P_TXNT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            deleteSql.append("update gen_taxonomy_type set txnt_searchable=0 where txnt_id = kp_util.sanatizenumber(?)\n");
            deleteSql.finish();

        }
        // Both blocks test the same target, so a delete submit always runs the update before
        // redirecting.
        if (",delete,".contains("," + getTarget() + ",")) {
            Redirect redirect = newRedirect();
            redirect.start();
            // Redirects back to this dialog with the current cddid and cmode, both URL-escaped, so
            // the list is queried again without the hidden type.
            redirect.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "");
            redirect.finish();
            // Returning right after the redirect ends submitSection.
            return;

        }
    }
    private String iAuthRoles;
    private int iLanguageIdx;
    private static final String cLanguages[] = {null, "nl", "en"};
    // each row: translation key, then one label per entry of cLanguages
    private static final String cTranslations[][] = {{"Taxonomy.cap", "Keuzelijsten", ""},
        {"Edit.cmd", "Wijzig", "Edit"},
        {"Delete.cmd", "Verwijder", "Delete"},
        {"Add.cmd", "Toevoegen", "Add"}};
    private static Logger log4j = Log4jUtil.createLogger();
}
