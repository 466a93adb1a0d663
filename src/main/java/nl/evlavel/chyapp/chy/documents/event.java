package nl.evlavel.chyapp.chy.documents;

public class event extends nl.evlavel.cheyenne.engine.Dialog {
    /** Index of the currently active language.
     */
    private int iLanguageIdx;

    private String iAuthRoles;

    private static org.apache.log4j.Logger log4j = nl.knowledgeplaza.util.Log4jUtil.createLogger();

    protected void initialize() {
        // Do not execute this dialog in legacy mode
        setLegacyMode(false);
        setAnnotation("role", "user,mailer,public,admin");
    }

    // Load section (performed at the beginning of the process)
    protected void loadSection() {
        // Check whether the user is allowed to active this dialogue logic.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles!=null) {
            String lRole = getRole();

            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);

            // No active role
            if ((lRole==null)||lRole.equals("")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }

            // Check role name against annotation
            if ( !(("," + iAuthRoles + ",").contains(("," + lRole + ",")))) {
                // Not allowed to activate this servlet...
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

        {
            if (",mailer,".contains(("," + getRole() + ","))) {
                // Action: Assign (unnamed)
                nl.evlavel.cheyenne.engine.components.Assign lAssign = newAssign();
                lAssign.start();
                lAssign.assign("THIS_USER_ID", "" + resolve("%OVERWRITE_USER_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
                lAssign.finish();
            }
        }

        // convert the document name to a file safe name
        {
            // Action: Sql
            nl.evlavel.cheyenne.engine.components.Sql lSql = newSql();
            lSql.start();
            // Action SQL parameters

            lSql.addParameters(resolve("%P_DOC_NAME%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            // Action SQL query
            lSql.append("SELECT kp_util.get_file_safe_string(?) P_DOC_NAME\n");
            // Action SQL finish
            lSql.finish();
        }

        // Only look up the document when an application path is given
        if (!resolve("%P_APP_PATH%").isEmpty()) {
            {
                // Action: Assign (unnamed)
                nl.evlavel.cheyenne.engine.components.Assign lAssign = newAssign();
                lAssign.start();
                lAssign.assign("APP_PATH", "" + resolve("%P_APP_PATH%%P_DOC_NAME%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
                lAssign.finish();
            }

            // retrieve the document id at the application path
            {
                // Action: Sql
                nl.evlavel.cheyenne.engine.components.Sql lSql = newSql();
                lSql.start();
                // Action SQL parameters

                lSql.addParameters(resolve("%APP_PATH%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);

                lSql.addParameters(resolve("%THIS_USER_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                // Action SQL query
                lSql.append("select l.doc_id P_DOC_ID from xam_documents.dav_list(?,1,kp_util.sanatizenumber(?)) l\n");
                // Action SQL finish
                lSql.finish();
            }
        }

        {
            // Action: Sql
            nl.evlavel.cheyenne.engine.components.Sql lSql = newSql();
            lSql.setId("stmt_1");
            lSql.start();
            // Action SQL parameters
            lSql.addParameters("P_VERSION_ID", nl.evlavel.cheyenne.engine.components.Sql.InOutType.OUT, nl.evlavel.cheyenne.engine.components.Sql.SqlOutType.NUM);

            // Action SQL query
            lSql.append("{ ? = call xam_documents.addversion(\n");
            lSql.addParameters(resolve("%P_DOC_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            lSql.append("kp_util.sanatizenumber(?),\n");
            lSql.addParameters(resolve("%THIS_USER_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            lSql.append("kp_util.sanatizenumber(?),\n");
            lSql.addParameters(resolve("%dirName%%fileName%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            lSql.append("?,\n");
            lSql.addParameters(resolve("%contentType%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            lSql.append("?,\n");
            lSql.addParameters(resolve("%size%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            lSql.append("kp_util.sanatizenumber(?),\n");
            lSql.addParameters("P_RESULT", nl.evlavel.cheyenne.engine.components.Sql.InOutType.OUT, nl.evlavel.cheyenne.engine.components.Sql.SqlOutType.NUM);

            lSql.append("?\n");
            lSql.append(")}\n");
            // Action SQL finish
            lSql.finish();
        }

        {
            // Action: Sql
            nl.evlavel.cheyenne.engine.components.Sql lSql = newSql();
            lSql.start();
            // Action SQL parameters
            lSql.addParameters(resolve("%P_VERSION_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            // Action SQL query
            lSql.append("select ? \"V_ID\"\n");
            // Action SQL finish
            lSql.finish();
        }

        {
            // Action: Assign (unnamed)
            nl.evlavel.cheyenne.engine.components.Assign lAssign = newAssign();
            lAssign.setScope("session");
            lAssign.start();
            lAssign.assign("LAST_VERSION_ID", "" + resolve("%P_VERSION_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
            lAssign.finish();
        }
    }

    // Dialog section (performed every time a dialog should be built)
    protected void dialogSection() {
        // Check whether the user is allowed to active this dialogue logic.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles!=null) {
            String lRole = getRole();

            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);

            // No active role
            if ((lRole==null)||lRole.equals("")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }

            // Check role name against annotation
            if ( !(("," + iAuthRoles + ",").contains(("," + lRole + ",")))) {
                // Not allowed to activate this servlet...
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

        print("<diag revision=\"$Revision: 1.8 $\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" name=\"" + cTranslations[0][iLanguageIdx] + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") +"/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");

        print("<attrset>");
        print("<attr fieldtype=\"labelfield\" id=\"empty\">");
        print("<content>");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }

    // Submit section (performed after a submit from the dialog)
    protected void submitSection() {
        // Check whether the user is allowed to active this dialogue logic.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles!=null) {
            String lRole = getRole();

            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);

            // No active role
            if ((lRole==null)||lRole.equals("")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }

            // Check role name against annotation
            if ( !(("," + iAuthRoles + ",").contains(("," + lRole + ",")))) {
                // Not allowed to activate this servlet...
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
    }

    // Implement string arrays and string matrices as required...
    private static final String cLanguages[] = {
            null, "nl", "en"
    };
    private static final String cTranslations[][] = {{
            "DMODocumentEvent.cap", "DMODocumentEvent.cap", "DMODocumentEvent.cap"
    }};
}
