/*
 * Renders the admin top bar: the logged-in user's name and role, a small account menu, and a row
 * of section buttons, each shown only to the roles named beside it. On load it also applies a
 * language change requested through LANG. It stores the new language in the session, sets
 * NO_RELOAD so that the change runs once, and records the change for the current user through a
 * stored procedure. Every phase first checks the caller's role against the annotation set in
 * initialize. The users and xam buttons each fill two window areas, and the users button loads the
 * admin.menu_user navigation into one of them.
 */
package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class menutop extends Dialog {

    protected void initialize() {
        setLegacyMode(false);
        // A role outside this list is rejected in every section, so the per-button role tests
        // further down can only narrow it.
        setAnnotation("role", "sysadm,admin,beheerder");
    }

    protected void loadSection() {
        iAuthRoles = getAnnotation("role");

        // Comma wrapping on both sides makes the match whole-entry only, so a role such as "adm"
        // does not pass because of "sysadm" or "admin". A null or empty role throws its own
        // message before that test.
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
        // A language change runs only when LANG is set and NO_RELOAD is still empty. For example,
        // a first load with LANG=en and NO_RELOAD empty changes the language and sets NO_RELOAD to
        // true, and a second load with LANG=en then takes the else branch.
        if (!(resolve("%LANG%").equals("")) && resolve("%NO_RELOAD%").equals("")) {
            {
                Assign clanguageAssign = newAssign();
                clanguageAssign.setScope("session");
                clanguageAssign.setDefault("" + resolve("%clanguage%", ESCAPING.NONE) + "");
                clanguageAssign.start();
                clanguageAssign.assign("clanguage", "" + resolve("%LANG%", ESCAPING.NONE) + "");
                clanguageAssign.finish();
            }

            {
                Assign noReloadAssign = newAssign();
                noReloadAssign.setScope("session");
                noReloadAssign.start();
                noReloadAssign.assign("NO_RELOAD", "true");
                noReloadAssign.finish();
            }
            // Both branches call gen_authorization.userchangelang with the user id and the new
            // clanguage. Parameters are added in placeholder order, so for type 2 the OUT result
            // comes first to match "? = call", while in the default block it is the third
            // argument.
            switch (getDatabaseType()) {
                case 2: {
                    Sql oracleSql = newSql();
                    oracleSql.start();
                    oracleSql.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
                    oracleSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                    oracleSql.addParameters(resolve("%clanguage%", ESCAPING.NONE), Sql.InOutType.IN);
                    oracleSql.append("{ ? = call gen_authorization.userchangelang(?::numeric, ?) }\n");
                    oracleSql.finish();
                    break;
                }
                default: {
                    Sql defaultSql = newSql();
                    defaultSql.start();
                    defaultSql.append("BEGIN\n");
                    defaultSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                    defaultSql.addParameters(resolve("%clanguage%", ESCAPING.NONE), Sql.InOutType.IN);
                    defaultSql.addParameters("P_RESULT", Sql.InOutType.OUT);
                    defaultSql.append("gen_authorization.userchangelang(?, ?, ?);\n");
                    defaultSql.append("END;\n");
                    defaultSql.finish();
                    break;
                }
            }
        } else {
            {
                // Any other load, including a repeat load with NO_RELOAD already true, assigns
                // %EMPTY% to NO_RELOAD in the session.
                Assign clearReloadAssign = newAssign();
                clearReloadAssign.setScope("session");
                clearReloadAssign.start();
                clearReloadAssign.assign("NO_RELOAD", "" + resolve("%EMPTY%", ESCAPING.NONE) + "");
                clearReloadAssign.finish();
            }
        }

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
        print("<diag revision=\"$Revision: 1.7 $\" name=\"menutop\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
        // The hidden component_refresh field is printed under the same condition that drives the
        // language change in loadSection: LANG set and NO_RELOAD empty.
        if (!(resolve("%LANG%").equals(""))) {
            {
                if (resolve("%NO_RELOAD%").equals("")) {
                    print("<attrset>");
                    print("<attr fieldtype=\"hidden\" id=\"component_refresh\">");
                    print("<content>");
                    print("true");
                    print("</content>");
                    print("</attr>");
                    print("</attrset>");

                }
            }
        }
        // The data block carries the display name and group name for the header; the address
        // element is always printed empty.
        print("<data>");
        print("<loggedIn>");
        print("" + resolve("%THIS_DISPLAYNAME%") + "");
        print("</loggedIn>");
        print("<rolename>");
        print("" + resolve("%THIS_GROUP_NAME%") + "");
        print("</rolename>");
        print("<address>");
        print("</address>");
        print("</data>");
        print("<menuset>");
        // modman is listed here, but the class annotation stops modman earlier, so this button
        // only ever appears for admin, sysadm and beheerder.
        if (",admin,sysadm,modman,beheerder,".contains("," + getRole() + ",")) {


            print("<attr fieldtype=\"hard_url_button\" id=\"change_password\" class=\"btn-link\" button_label=\"" + cTranslations[0][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" role=\"admin,sysadm,modman,beheerder\">");
            print("<content target=\"kpwindowoverlay\">");
            print("" + resolve("%DD_URL%") + "=gen_changepassword");
            print("</content>");
            print("</attr>");

        }
        // Logout has no role test, so every role that passes the class check gets it.
        print("<attr fieldtype=\"hard_url_button\" id=\"XAM_LOGOUT\" class=\"btn-link\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\">");
        print("<content target=\"_self\">");
        print("jsp/logout.jsp");
        print("</content>");
        print("</attr>");
        print("</menuset>");
        // Each top button carries mode="top" and a role attribute that mirrors the Java test
        // around it.
        print("<topmenuset id=\"XAMMainMenu\">");
        if (",admin,sysadm,beheerder,".contains("," + getRole() + ",")) {


            print("<attr fieldtype=\"hard_url_button\" id=\"home\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin,sysadm,beheerder\">");
            print("<content target=\"_self\">");
            print("" + resolve("%DD_URL%") + "=main&amp;cmode=kpwindow");
            print("</content>");
            print("</attr>");

        }
        if (",admin,beheerder,".contains("," + getRole() + ",")) {

            // Clicking clears the kpwindowb2 widgets and empties kpwindowb1, then loads the user
            // list into kpwindowb2 and the admin.menu_user navigation into kpwindowb1.
            print("<attr fieldtype=\"hard_url_button\" id=\"users\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin,beheerder\" onclick=\"cleanupWidgets(&apos;kpwindowb2&apos;);KPWindowClearElement(&apos;kpwindowb1&apos;);\">");
            print("<content target=\"kpwindowb2\">");
            print("" + resolve("%DD_URL%") + "=admin.userlist");
            print("</content>");
            print("<content target=\"kpwindowb1\">");
            print("" + resolve("%DD_URL%") + "=admin.menu_user");
            print("</content>");
            print("</attr>");

        }
        if (",admin,beheerder,sysadm,".contains("," + getRole() + ",")) {


            print("<attr fieldtype=\"hard_url_button\" id=\"enumtypelist\" button_label=\"" + cTranslations[4][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin,beheerder,sysadm\" onclick=\"cleanupWidgets(&apos;kpwindowb2&apos;);KPWindowClearElement(&apos;kpwindowb1&apos;);\">");
            print("<content target=\"kpwindowb2\">");
            print("" + resolve("%DD_URL%") + "=admin.enumtypelist");
            print("</content>");
            print("</attr>");

        }
        // The xam and nav buttons share the same sysadm,admin test, so beheerder sees neither.
        if (",sysadm,admin,".contains("," + getRole() + ",")) {

            print("<attr fieldtype=\"hard_url_button\" id=\"xam\" button_label=\"" + cTranslations[5][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"sysadm,admin\" onclick=\"cleanupWidgets(&apos;kpwindowb2&apos;);KPWindowClearElement(&apos;kpwindowb1&apos;);\">");
            print("<content target=\"kpwindowb2\">");
            print("" + resolve("%DD_URL%") + "=xam.context_list");
            print("</content>");
            print("<content target=\"kpwindowb1\">");
            print("" + resolve("%DD_URL%") + "=admin.menu_form");
            print("</content>");
            print("</attr>");

        }
        if (",sysadm,admin,".contains("," + getRole() + ",")) {

            print("<attr fieldtype=\"hard_url_button\" id=\"nav\" button_label=\"" + cTranslations[6][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"sysadm,admin\" onclick=\"cleanupWidgets(&apos;kpwindowb2&apos;);KPWindowClearElement(&apos;kpwindowb1&apos;);\">");
            print("<content target=\"kpwindowb2\">");
            print("" + resolve("%DD_URL%") + "=xam.navigation_list");
            print("</content>");
            print("</attr>");

        }
        if (",admin,beheerder,sysadm,".contains("," + getRole() + ",")) {

            // This label is a fixed string rather than a cTranslations entry, so it does not
            // change with the language.
            print("<attr fieldtype=\"hard_url_button\" id=\"tax\" button_label=\"Taxonomy (DEP)\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin,beheerder,sysadm\" onclick=\"cleanupWidgets(&apos;kpwindowb2&apos;);KPWindowClearElement(&apos;kpwindowb1&apos;);\">");
            print("<content target=\"kpwindowb2\">");
            print("" + resolve("%DD_URL%") + "=admin.taxonomy");
            print("</content>");
            print("</attr>");

        }
        print("</topmenuset>");
        print("</diag>");
    }

    /**
     * Submit does nothing beyond the role check and setting the language index.
     */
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
    /**
     * Position 0 is null and lines up with the key column of cTranslations, so language index 1
     * selects the Dutch labels and index 2 the English ones.
     */
    private static final String cLanguages[] = {null, "nl", "en"};
    // each row: translation key, then one label per entry of cLanguages
    private static final String cTranslations[][] = {{"changepassword.lbl", "wachtwoord wijzigen", ""},
        {"logout.lbl", "uitloggen", "logout"},
        {"mnuStart.lbl", "Home", ""},
        {"mnuUser.lbl", "gebruikers", ""},
        {"mnuEnumlist.lbl", "Keuzelijsten", "Enumlists"},
        {"mnuEase.lbl", "EASE", "EASE"},
        {"mnuNavs.lbl", "Navigatie", ""}};
    private static Logger log4j = Log4jUtil.createLogger();
}
