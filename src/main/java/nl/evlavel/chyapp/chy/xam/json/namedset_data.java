/*
 * Builds a list of selectable options for one named set, printed as option elements inside a json
 * wrapper. Each section first checks the current role against the comma-separated "role"
 * annotation and throws CheyenneAuthorizationException on a mismatch. loadSection fixes P_NDS_ID
 * and P_SUBJECT_ID and registers a query under the id "result". dialogSection loops over those
 * rows under the same id, after one placeholder option whose label comes from cTranslations.
 * submitSection only repeats the role check and the language lookup.
 */
package nl.evlavel.chyapp.chy.xam.json;

public class namedset_data extends nl.evlavel.cheyenne.engine.Dialog {

    /**
     * Column into cTranslations; it is recomputed from cLanguages at the start of every section.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated list of allowed roles taken from the "role" annotation; when it is null, no
     * role check is made.
     */
    private String iAuthRoles;
    private static org.apache.log4j.Logger log4j = nl.knowledgeplaza.util.Log4jUtil.createLogger();

    protected void initialize() {
        setLegacyMode(false);
    }

    protected void loadSection() {

        // Dialog authorization code
        this.iAuthRoles = getAnnotation("role");
        // The role must match one whole entry of the list: with roles "user,admin", role "admin"
        // gives ",admin," inside ",user,admin," and passes, while role "adm" fails because ",adm,"
        // is not found.
        if (this.iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + this.iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + this.iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // Index into cLanguages: 1 selects the Dutch column of cTranslations and 2 the English
        // one.
        iLanguageIdx = getLanguageIdx(cLanguages);
        nl.evlavel.cheyenne.engine.components.Assign ndsAssign = newAssign();
        ndsAssign.start();
        ndsAssign.assign("P_NDS_ID",         "" + resolve("%P_NDS_ID%",   nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
        ndsAssign.finish();

        nl.evlavel.cheyenne.engine.components.Assign subjectAssign = newAssign();
        // A default of "0" is registered on this Assign before it starts, unlike the Assign for
        // P_NDS_ID.
        subjectAssign.setDefault("0");
        subjectAssign.start();
        subjectAssign.assign("P_SUBJECT_ID",         "" + resolve("%P_SUBJECT_ID%",   nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
        subjectAssign.finish();

        nl.evlavel.cheyenne.engine.components.Sql resultSql = newSql();
        // The id "result" is what the loop in dialogSection names in setOver, so the two must
        // change together.
        resultSql.setId("result");
        resultSql.start();
        // Parameters bind to the ? placeholders in the order they are added: named set id, subject
        // id, user id, language, then name.
        resultSql.addParameters(resolve("%P_NDS_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        resultSql.addParameters(resolve("%P_SUBJECT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        resultSql.addParameters(resolve("%THIS_USER_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        resultSql.addParameters(resolve("%CLANGUAGE%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        resultSql.addParameters(resolve("%name%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);

        // The three ids go through kp_util.sanatizenumber in the query, while the language and
        // name values are passed as plain text.
        resultSql.append("SELECT res_id, res_value FROM xam_named_sets.getresult(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), ?, ?);\n");

        resultSql.finish();
    }

    protected void dialogSection() {

        // Dialog authorization code
        this.iAuthRoles = getAnnotation("role");
        if (this.iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + this.iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + this.iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        print("<json revision=\"$Revision: 1.3 $\" name=\"" + resolve("%TXNT_NAME%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");

        // The first option has an empty value and a dashed label; with language index 2 the label
        // reads "-Select-".
        print("<option value=\"\" name=\"-" + cTranslations[0][iLanguageIdx] + "-\" label=\"-" + cTranslations[0][iLanguageIdx] + "-\" force-array=\"1\">");
        print("</option>");
        nl.evlavel.cheyenne.engine.components.Loop resultLoop = newLoop();

        resultLoop.setOver("result");
        resultLoop.start();
        while(resultLoop.isTrue()) {
            // Each row supplies res_id as the option value and res_value as both its name and
            // label.
            print("<option value=\"" + resolve("%res_id%") + "\" name=\"" + resolve("%res_value%") + "\" label=\"" + resolve("%res_value%") + "\" force-array=\"1\">");
            print("</option>");
        }
        resultLoop.finish();

        print("</json>");
    }

    protected void submitSection() {

        // Dialog authorization code
        this.iAuthRoles = getAnnotation("role");
        if (this.iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + this.iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + this.iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // No output is produced on submit; only the role check and the language index run.
        iLanguageIdx = getLanguageIdx(cLanguages);

    }

    /**
     * Positions line up with the columns of cTranslations; slot 0 is null, so column 0 holds the
     * key text rather than a language.
     */
    private static final String[] cLanguages = new String[] {
        null, /* 0 */
        "nl", /* 1 */
        "en" /* 2 */
    };

    /**
     * One row per label, indexed as cTranslations[row][iLanguageIdx].
     */
    private static final String[][] cTranslations = new String[][] {

        /* 0 */ { "XAMTargetgroupSelect.sn", "Selecteer", "Select" }
    };


}
