/*
 * Builds the XML body of an account-information mail for one active user, who is chosen by a
 * hashed id. loadSection stores the requested language in the session and queries the active user
 * whose md5-hashed id matches HASH. dialogSection prints six translated text lines, then the NAME,
 * CLIENT_NUMBER, UG_NAME and PASSWD values; the last two share their names with the selected
 * columns. Each section repeats the role check and recomputes the language index before any
 * cTranslations lookup.
 */
package nl.evlavel.chyapp.chy.mail;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class inventation extends Dialog {
    protected void initialize() {
        setLegacyMode(false);
    }
    protected void loadSection() {
        iAuthRoles = getAnnotation("role");
        // Without a role annotation, no role is required.
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
                // Commas around both sides force whole-entry matches: the role "staff" passes
                // against the roles "admin,staff" because ",staff," occurs in ",admin,staff,",
                // while "sta" fails.
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        Assign assign = null;
        assign = newAssign();
        // The language from P_LANG is stored for the session, and the existing clanguage value is
        // supplied as the default.
        assign.setScope("session");
        assign.setDefault("" + resolve("%clanguage%", ESCAPING.NONE) + "");
        assign.start();
        assign.assign("clanguage", "" + resolve("%P_LANG%", ESCAPING.NONE) + "");
        assign.finish();
        Sql sql = null;
        sql = newSql();
        sql.start();
        sql.append("SELECT\n");
        sql.append("u.ug_name, u.passwd\n");
        sql.append("FROM gen_ug u\n");
        sql.append("where u.is_active = 1::numeric\n");
        // The parameter is added first and binds to the one ? appended on the next line.
        sql.addParameters(resolve("%HASH%", ESCAPING.NONE), Sql.InOutType.IN);
        // Only rows whose textual id hashes to the HASH value match; is_active must equal 1, so
        // inactive users yield no row.
        sql.append("and md5(to_char(u.ug_id)) = ?\n");
        sql.finish();
        return;
    }
    protected void dialogSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        print("<diag revision=\"$Revision: 1.1 $\" name=\"" +  resolve("%DIAG_TITLE%")  + "\" id=\"" +  resolve("%cddid%") +  "\" debug=\"" +  resolve("%DD_DIAG_DEBUG%") +  "\" css=\"" +  resolve("%%cmode%_CSS%") +  "\" user=\"" +  resolve("%cusername%") +  "\" base=\"" +  resolve("%DD_PUB_BASE_URL%")  + "/\" sub_base=\"" +  resolve("%DD_SUB_NAME%") + "\">");
        print("<maildata>");
        print("<txt1>");
        // Each row index selects a message and iLanguageIdx selects the column; with index 2, rows
        // 0 to 4 print empty strings.
        print("" +  cTranslations[ 0 ][ iLanguageIdx ] + "");
        print("</txt1>");
        print("<txt2>");
        print("" +  cTranslations[ 1 ][ iLanguageIdx ] + "");
        print("</txt2>");
        print("<txt3>");
        print("" +  cTranslations[ 2 ][ iLanguageIdx ] + "");
        print("</txt3>");
        print("<txt4>");
        print("" +  cTranslations[ 3 ][ iLanguageIdx ] + "");
        print("</txt4>");
        print("<txt5>");
        print("" +  cTranslations[ 4 ][ iLanguageIdx ] + "");
        print("</txt5>");
        print("<txt6>");
        print("" +  cTranslations[ 5 ][ iLanguageIdx ] + "");
        print("</txt6>");
        print("<name>");
        // NAME and CLIENT_NUMBER are not columns of the loadSection query and are resolved from
        // whatever scope supplies them.
        print("" +  resolve("%NAME%") + "");
        print("</name>");
        print("<client_number>");
        print("" +  resolve("%CLIENT_NUMBER%") + "");
        print("</client_number>");
        print("<username>");
        print("" +  resolve("%UG_NAME%") + "");
        print("</username>");
        print("<password>");
        print("" +  resolve("%PASSWD%") + "");
        print("</password>");
        print("</maildata>");
        print("</diag>");
        return;
    }
    protected void submitSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        return;
    }
    /**
     * The positions match the cTranslations columns: the null entry matches the message key, "nl"
     * the Dutch text and "en" the last column.
     */
    private static final String[] cLanguages = {
        null, 
        "nl", 
        "en"
    };
    /**
     * Row 5 holds its key in all three columns, so txt6 prints that key whatever the language
     * index.
     */
    private static final String[][] cTranslations = {
        {
            "Inventation1.msg", 
            "Beste,", 
            ""
        }, 
        {
            "Inventation2.msg", 
            "Hierbij uw account informatie:", 
            ""
        }, 
        {
            "Inventation3.msg", 
            "Gebruikersnaam:", 
            ""
        }, 
        {
            "Inventation4.msg", 
            "Wachtwoord:", 
            ""
        }, 
        {
            "Inventation5.msg", 
            "Met vriendelijke groet", 
            ""
        }, 
        {
            "Inventation6.msg", 
            "Inventation6.msg", 
            "Inventation6.msg"
        }
    };
    /**
     * This index is recomputed in every section and must be valid before the cTranslations lookups
     * in dialogSection.
     */
    private int iLanguageIdx;
    /**
     * Holds the role list from the role annotation, compared as comma-separated whole names.
     */
    private String iAuthRoles;

    private static Logger log4j = Log4jUtil.createLogger();

}
