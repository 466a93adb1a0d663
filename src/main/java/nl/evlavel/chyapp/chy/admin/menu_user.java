/*
 * Builds the navigation bar for the user administration pages, and only the admin and beheerder
 * roles may open it. The load, dialog and submit phases each repeat the same role check before
 * doing any work. The dialog phase then prints an XML diag document whose item labels come from
 * cTranslations. The user-list item is printed for every role that passes the check, and the
 * group-list item is printed only for admin.
 */
package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class menu_user extends Dialog {

    protected void initialize() {
        setLegacyMode(false);
        // Declares the roles allowed into this dialog; every section reads this annotation back
        // and rejects any other role.
        setAnnotation("role", "admin,beheerder");
    }

    protected void loadSection() {
        iAuthRoles = getAnnotation("role");

        // The role list and the role are both wrapped in commas, so only whole entries match:
        // "admin,beheerder" becomes ",admin,beheerder,", which contains ",admin," but not ",adm,".
        // A null or empty role is rejected before that test with its own message.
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
        // The index is used as the column of cTranslations, where column 1 holds the "nl" label
        // and column 2 the "en" label, in line with cLanguages.
        iLanguageIdx = getLanguageIdx(cLanguages);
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
        print("<diag revision=\"$Revision: 1.1 $\" name=\"\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
        print("<attrset>");
        print("<attr fieldtype=\"navbar\">");
        print("<item id=\"admin.userlist\" target=\"kpwindowb2\" url=\"" + resolve("%DD_URL%") + "=admin.userlist\" label=\"" + cTranslations[0][iLanguageIdx] + "\" class=\"active\">");
        print("</item>");
        // Only admin reaches this entry; beheerder passes the class role check but sees only the
        // user list.
        if (",admin,".contains("," + getRole() + ",")) {
            print("<item id=\"admin.grouplist\" target=\"kpwindowb2\" url=\"" + resolve("%DD_URL%") + "=admin.grouplist\" label=\"" + cTranslations[1][iLanguageIdx] + "\" role=\"admin\">");
            print("</item>");
        }
        print("</attr>");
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
    }
    private String iAuthRoles;
    private int iLanguageIdx;
    private static final String cLanguages[] = {null, "nl", "en"};
    // each row: translation key, then one label per entry of cLanguages
    private static final String cTranslations[][] = {{"mnuUserList.lbl", "Gebruikers", ""},
        {"mnuGroupList.lbl", "Groepen", ""}};
    private static Logger log4j = Log4jUtil.createLogger();
}
