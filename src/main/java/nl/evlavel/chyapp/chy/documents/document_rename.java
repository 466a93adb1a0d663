/*
 * Runs a three-stage dialog that renames or deletes one document. The load stage checks the
 * caller's role, copies path, folder and document ids into flash scope, reads the document's
 * current name, and sets P_MODE, a title and a read-only flag from the action parameter. The
 * dialog stage prints the form markup from those values and picks a delete or save button by
 * P_MODE. The submit stage runs the rename or delete query for that mode, then redirects to end
 * the stream if save or delete was pressed. Each stage first repeats the same role check and
 * language lookup.
 */
package nl.evlavel.chyapp.chy.documents;

public class document_rename extends nl.evlavel.cheyenne.engine.Dialog {
    /**
     * Index of the currently active language.
     */
    private int iLanguageIdx;

    /**
     * Comma-separated list of roles allowed to run this dialog, re-read from the "role" annotation
     * at the start of each stage; when it is null the role check is skipped.
     */
    private String iAuthRoles;

    private static org.apache.log4j.Logger log4j = nl.knowledgeplaza.util.Log4jUtil.createLogger();

    protected void initialize() {
        // Do not execute this dialog in legacy mode
        setLegacyMode(false);
        // The role check at the start of each stage reads this value back, so only an active role
        // of "user" passes it.
        setAnnotation("role", "user");
    }

    // Load section (performed at the beginning of the process)
    protected void loadSection() {
        // Check whether the user is allowed to active this dialogue logic.
        iAuthRoles = getAnnotation("role");

        if (iAuthRoles != null) {
            // Matching wraps both the list and the role in commas. A role "user" becomes ",user,"
            // and is found in ",user,", but a role "use" becomes ",use," and is not, so partial
            // names never match.
            String lRole = getRole();

            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);

            // No active role
            if ((lRole == null) || lRole.equals("")) {
                // A missing or empty role fails even before the list is compared.
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }

            // Check role name against annotation
            if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
                // Not allowed to activate this servlet...
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // The index found here selects a column in cTranslations, whose column 0 (paired with the
        // null entry of cLanguages) holds the label keys instead of text.
        iLanguageIdx = getLanguageIdx(cLanguages);

        {
            // Action: Assign (unnamed)
            nl.evlavel.cheyenne.engine.components.Assign lAssign = newAssign();
            // Only this Assign uses the "flash" scope; the mode, title and read-only values below
            // use the default scope.
            lAssign.setScope("flash");
            lAssign.start();
            // ESCAPING.NONE passes the raw request value through, and the surrounding empty
            // strings only force a String result.
            lAssign.assign("path", "" + resolve("%path%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
            lAssign.assign("P_FOLDER_ID", "" + resolve("%P_FOLDER_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
            lAssign.assign("P_DOC_ID", "" + resolve("%P_DOC_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
            lAssign.finish();
        }

        // retrieve the current name of the document
        {
            nl.evlavel.cheyenne.engine.components.Sql lSql = newSql();
            lSql.start();
            lSql.append("select\n");
            lSql.append("doc_id,\n");
            lSql.append("name\n");
            lSql.append("from xam_document\n");
            // The parameter is added before the where clause holding its placeholder; with a
            // single "?" the order is simple, but addParameters calls must follow placeholder
            // order.
            lSql.addParameters(resolve("%P_DOC_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            // dialogSection shows %name% as the content of P_NAME, and this select is the only
            // place in the class that yields a name column.
            lSql.append("where doc_id = kp_util.sanatizenumber(?)\n");
            lSql.finish();
        }

        // In case our dialog mode is delete...
        if (resolve("%action%").equals("delete")) {
            {
                // Action: Assign (unnamed)
                nl.evlavel.cheyenne.engine.components.Assign lAssign = newAssign();
                lAssign.start();
                // P_MODE drives both the button choice in dialogSection and the branch taken in
                // submitSection.
                lAssign.assign("P_MODE", "DEL");
                lAssign.finish();
            }
            {
                // Action: Assign (unnamed)
                nl.evlavel.cheyenne.engine.components.Assign lAssign = newAssign();
                lAssign.start();
                lAssign.assign("DIAG_TITLE", "Document verwijderen");
                lAssign.finish();
            }
            {
                // Action: Assign (unnamed)
                nl.evlavel.cheyenne.engine.components.Assign lAssign = newAssign();
                lAssign.start();
                // Makes the name field read-only, so in delete mode the user confirms rather than
                // edits.
                lAssign.assign("READONLY", "true");
                lAssign.finish();
            }
        }
        else {
            {
                // Action: Assign (unnamed)
                nl.evlavel.cheyenne.engine.components.Assign lAssign = newAssign();
                lAssign.start();
                // Edit mode assigns no READONLY value, so the field's readonly attribute gets
                // whatever %READONLY% otherwise resolves to.
                lAssign.assign("P_MODE", "EDIT");
                lAssign.finish();
            }
            {
                // Action: Assign (unnamed)
                nl.evlavel.cheyenne.engine.components.Assign lAssign = newAssign();
                lAssign.start();
                lAssign.assign("DIAG_TITLE", "Document wijzigen");
                lAssign.finish();
            }
        }
    }

    // Dialog section (performed every time a dialog should be built)
    protected void dialogSection() {
        // Check whether the user is allowed to active this dialogue logic.
        iAuthRoles = getAnnotation("role");

        if (iAuthRoles != null) {
            String lRole = getRole();

            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);

            // No active role
            if ((lRole == null) || lRole.equals("")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }

            // Check role name against annotation
            if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
                // Not allowed to activate this servlet...
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

        print("<diag revision=\"$Revision: 1.3 $\" name=\"" + resolve("%DIAG_TITLE%") + " " + resolve("%path%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
        print("<grid class=\"explorer_tool\">");

        // Feedback
        if (!resolve("%FEEDBACK_OK%").equals("")) {
            // The feedback row is printed only when FEEDBACK_OK is non-empty.
            print("<attrset>");
            print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
            print("<content>");
            print("" + resolve("%FEEDBACK_OK%") + "");
            print("</content>");
            print("</attr>");
            print("</attrset>");
        }

        print("<attrset>");
        // Label text comes from row 0 of cTranslations; the validate rule asks for a name of 1 to
        // 256 characters.
        print("<attr fieldtype=\"text\" id=\"P_NAME\" label=\"" + cTranslations[0][iLanguageIdx] + "\" validate=\"length|1|256\" readonly=\"" + resolve("%READONLY%") + "\">");
        print("<content>");
        print("" + resolve("%name%") + "");
        print("</content>");
        print("</attr>");
        // The hidden path and P_MODE fields return these values with the submit, where
        // submitSection resolves %path% and %P_MODE%.
        print("<attr fieldtype=\"hidden\" id=\"path\">");
        print("<content>");
        print("" + resolve("%path%") + "");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"hidden\" id=\"P_MODE\">");
        print("<content>");
        print("" + resolve("%P_MODE%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</grid>");

        // The buttons sit in their own attrset after the grid is closed.
        print("<attrset>");

        // is this is a delete action?
        if (resolve("%P_MODE%").equals("DEL")) {
            // The id "delete" is the target that submitSection compares against before deleting
            // and before redirecting.
            print("<attr fieldtype=\"submit_button\" id=\"delete\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
            print("</attr>");

        } else {
            // The id "save" matches the ",save,delete," target list that triggers the redirect
            // after a rename.
            print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
            print("</attr>");
        }

        // Cancel is a URL button to the endstream address, not a submit, so none of the rename or
        // delete code runs for it.
        print("<attr fieldtype=\"hard_url_button\" id=\"cancel\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
        print("<content>");
        print("" + resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }

    // Submit section (performed after a submit from the dialog)
    protected void submitSection() {
        // Check whether the user is allowed to active this dialogue logic.
        iAuthRoles = getAnnotation("role");

        if (iAuthRoles != null) {
            String lRole = getRole();

            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);

            // No active role
            if ((lRole == null) || lRole.equals("")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }

            // Check role name against annotation
            if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
                // Not allowed to activate this servlet...
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

        // Check whether this is an edit operation or a delete operation
        if (resolve("%P_MODE%").equals("EDIT")) {
            {
                // rename the document

                nl.evlavel.cheyenne.engine.components.Sql lSql = newSql();
                lSql.start();
                // Placeholders and parameters alternate in order: path, then the sanitized user
                // id, then the new name typed into P_NAME.
                lSql.append("select p_result from xam_documents.dav_rename(\n");
                lSql.addParameters(resolve("%path%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql.append("?,\n");
                lSql.addParameters(resolve("%THIS_USER_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql.append("kp_util.sanatizenumber(?),\n");
                lSql.addParameters(resolve("%P_NAME%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql.append("?\n");
                lSql.append(")\n");
                lSql.finish();
            }

        } else if (resolve("%P_MODE%").equals("DEL")) {
            // In delete mode the document is deleted only when the pressed button's target is
            // "delete"; any other target leaves it untouched.
            if (",delete,".contains("," + getTarget() + ",")) {
                {
                    // Action: Sql
                    nl.evlavel.cheyenne.engine.components.Sql lSql = newSql();
                    lSql.start();
                    // set the deleted flag of the document
                    lSql.addParameters(resolve("%P_DOC_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                    // Both parameters are added before the single query line; their order,
                    // document id then user id, must match the two placeholders.
                    lSql.addParameters(resolve("%THIS_USER_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                    lSql.append("select p_result from xam_documents.document_delete(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
                    lSql.finish();
                }
            }
        }

        // if the user pressed save/delete, redirect to end the stream
        if (",save,delete,".contains("," + getTarget() + ","))
        {
            {
                // Action: Redirect
                nl.evlavel.cheyenne.engine.components.Redirect lRedirect = newRedirect();
                lRedirect.start();
                // cmode is URL-escaped here because it goes into a query string, unlike the raw
                // values passed to SQL parameters.
                lRedirect.append("cddid=endstream&cmode=" + resolve("%cmode%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL) + "");
                lRedirect.finish();
            }
            return;
        }
    }

    // Implement string arrays and string matrices as required...
    private static final String cLanguages[] = {
            null, "nl", "en"
    };
    /**
     * Rows are labels (name, delete, save, cancel) used by index in dialogSection; columns follow
     * the order of cLanguages.
     */
    private static final String cTranslations[][] = {
            {
                    "Name.sn", "Naam", "Name"
            },
            {
                    "Delete.cmd", "Verwijder", "Delete"
            },
            {
                    "Save.cmd", "Opslaan", "Save"
            },
            {
                    "Cancel.cmd", "Annuleer", "Cancel"
            }
    };
}
