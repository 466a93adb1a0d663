/*
 * Renders and maintains the list of display rules attached to one XAM context, restricted to the
 * sysadm and admin roles. The annotation that initialize sets is read back by loadSection,
 * dialogSection and submitSection, and each of them repeats the same role check before doing
 * anything else. loadSection runs queries for the question type ids, for the context row and for
 * its rules under the id "events". dialogSection prints an XML dialog with one table item per
 * events row. submitSection deletes the selected rule when the target is delete and always
 * redirects back with the same context id.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Dialog for one context's question events; every printed label goes through cTranslations, with
 * the column picked by iLanguageIdx.
 */
public class context_question_event extends Dialog
{
/**
 * Column index into each cTranslations row, recomputed from cLanguages at the start of every
 * section.
 */
private int iLanguageIdx;
/**
 * Comma-separated role list read from the "role" annotation; it is null when no such annotation
 * exists, and then every role check is skipped.
 */
private String iAuthRoles;
private static Logger log4j = Log4jUtil.createLogger();

    
    /**
     * Sets the role annotation that the three section methods compare against getRole().
     */
    protected void
initialize()
{
    setLegacyMode(false);
    setAnnotation("role", "sysadm,admin");
}

    
    /**
     * Loads the data that dialogSection prints, and the order of the steps matters: FORM_F and the
     * events query both bind P_CONTEXT_ID, which the flash Assign between them rewrites.
     */
    protected void
loadSection()
{
    iAuthRoles = getAnnotation("role");
    // The list and the role are both wrapped in commas, so only whole entries match; for example,
    // role "adm" gives ",adm,", which is not found in ",sysadm,admin,", so the dialog throws.
    if (iAuthRoles != null)
    {
        String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);
        // A null role and an empty role are treated alike and rejected before the list lookup.
        if (lRole == null || lRole.equals(""))
        {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
        }
        else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
    }
    
    // getLanguageIdx maps the current language onto cLanguages; the result indexes the columns of
    // cTranslations.
    iLanguageIdx = getLanguageIdx(cLanguages);
    {
        Assign lAssign1 = newAssign();
        lAssign1.setDefault("true");
        lAssign1.start();
        lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
        lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
        lAssign1.finish();
    }
    {
        // Fourteen queries share the id "questiontypes_l", and each returns one id under its own
        // QT_ alias by exact match on QUESTIONTYPE_NAME; a name missing from XAM_QUESTIONTYPE
        // yields no row for that alias.
        Sql lSql2 = newSql();
        lSql2.setId("questiontypes_l");
        lSql2.start();
        lSql2.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
        lSql2.finish();
    }
    {
        Sql lSql3 = newSql();
        lSql3.setId("questiontypes_l");
        lSql3.start();
        lSql3.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
        lSql3.finish();
    }
    {
        Sql lSql4 = newSql();
        lSql4.setId("questiontypes_l");
        lSql4.start();
        lSql4.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
        lSql4.finish();
    }
    {
        Sql lSql5 = newSql();
        lSql5.setId("questiontypes_l");
        lSql5.start();
        lSql5.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
        lSql5.finish();
    }
    {
        Sql lSql6 = newSql();
        lSql6.setId("questiontypes_l");
        lSql6.start();
        lSql6.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
        lSql6.finish();
    }
    {
        Sql lSql7 = newSql();
        lSql7.setId("questiontypes_l");
        lSql7.start();
        lSql7.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
        lSql7.finish();
    }
    {
        Sql lSql8 = newSql();
        lSql8.setId("questiontypes_l");
        lSql8.start();
        lSql8.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
        lSql8.finish();
    }
    {
        Sql lSql9 = newSql();
        lSql9.setId("questiontypes_l");
        lSql9.start();
        lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
        lSql9.finish();
    }
    {
        Sql lSql10 = newSql();
        lSql10.setId("questiontypes_l");
        lSql10.start();
        lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
        lSql10.finish();
    }
    {
        Sql lSql11 = newSql();
        lSql11.setId("questiontypes_l");
        lSql11.start();
        lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
        lSql11.finish();
    }
    {
        Sql lSql12 = newSql();
        lSql12.setId("questiontypes_l");
        lSql12.start();
        lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
        lSql12.finish();
    }
    {
        Sql lSql13 = newSql();
        lSql13.setId("questiontypes_l");
        lSql13.start();
        lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
        lSql13.finish();
    }
    {
        Sql lSql14 = newSql();
        lSql14.setId("questiontypes_l");
        lSql14.start();
        // The tabs inside this string are only whitespace in the SQL and do not change the query.
        lSql14.append("SELECT QUESTIONTYPE_ID  \"QT_AUTONUMBER\"\t\t  FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'autonumber'\n");
        lSql14.finish();
    }
    {
        Sql lSql15 = newSql();
        lSql15.setId("questiontypes_l");
        lSql15.start();
        lSql15.append("SELECT QUESTIONTYPE_ID  \"QT_FILE\"\t\t      FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'file_q'\n");
        lSql15.finish();
    }
    {
        // Reads the context's id and name; CONTEXT_NAME and CONTEXT_ID appear in the caption
        // printed by dialogSection.
        Sql lSql17 = newSql();
        lSql17.setId("FORM_F");
        lSql17.start();
        lSql17.append("/*get form*/\n");
        lSql17.append("SELECT\n");
        lSql17.append("CONTEXT_ID,\n");
        lSql17.append("CONTEXT_NAME\n");
        lSql17.append("FROM XAM_CONTEXT\n");
        // The parameter is registered before the WHERE line that holds its "?", and the value is
        // passed through kp_util.sanatizenumber in SQL rather than spliced into the text.
        lSql17.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql17.append("WHERE CONTEXT_ID = kp_util.sanatizenumber(?)\n");
        lSql17.finish();
    }
    {
        // Copies the resolved CONTEXT_ID into P_CONTEXT_ID with flash scope, so the events query
        // below and the links and redirect that follow reuse that value.
        Assign lAssign18 = newAssign();
        lAssign18.setScope("flash");
        lAssign18.start();
        lAssign18.assign("P_CONTEXT_ID", "" + resolve("%CONTEXT_ID%", ESCAPING.NONE) + "");
        lAssign18.finish();
    }
    {
        // Fetches the rule rows for the context, sorted by trigger question text, and
        // dialogSection loops over them by the id "events".
        Sql lSql19 = newSql();
        lSql19.setId("events");
        lSql19.start();
        lSql19.append("/* get the display rules for this context */\n");
        lSql19.append("SELECT\n");
        lSql19.append("cqe.context_question_event_id,\n");
        lSql19.append("q_trigger.question_text trigger_text,\n");
        lSql19.append("cqe.answer,\n");
        lSql19.append("cqe.action,\n");
        // target_text is cqe.dst_question_id itself, because the join line below is a SQL line
        // comment that ends at its newline.
        lSql19.append("cqe.dst_question_id target_text\n");
        lSql19.append("FROM xam_context_question_event cqe\n");
        lSql19.append("INNER JOIN xam_question q_trigger ON q_trigger.question_id = cqe.question_id\n");
        lSql19.append("--LEFT JOIN xam_question q_target ON q_target.question_id = cqe.dst_question_id\n");
        lSql19.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql19.append("WHERE cqe.context_id = kp_util.sanatizenumber(?)\n");
        lSql19.append("ORDER BY q_trigger.question_text\n");
        lSql19.finish();
    }
}

    
    /**
     * Prints the dialog XML; it relies on loadSection having filled the events rows and the
     * CONTEXT_ columns.
     */
    protected void
dialogSection()
{
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null)
    {
        String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);
        if (lRole == null || lRole.equals(""))
        {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
        }
        else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
    }
    
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Caption is row 0 in the current language, followed by the context name and its id in
    // brackets.
    print("<diag revision=\"$Revision: 1.3 $\" name=\"" + cTranslations[0][iLanguageIdx] + " " + resolve("%CONTEXT_NAME%") + " [" + resolve("%CONTEXT_ID%") + "]\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
    // The feedback block is printed only when FEEDBACK_OK resolves to a non-empty string.
    if (!resolve("%FEEDBACK_OK%").equals(""))
    {
        print("<attrset>");
        print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
        print("<content>");
        print("" + resolve("%FEEDBACK_OK%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
    }
    print("<attrset>");
    // The attr id EVENTDEF_ID is the name that submitSection resolves to find the selected item's
    // value.
    print("<attr width=\"100%\" id=\"EVENTDEF_ID\" fieldtype=\"table_list\">");
    // Rows 1 to 4 give headers for the four text labels of each item; the two icon labels that
    // follow have no header.
    print("<header>");
    print("" + cTranslations[1][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[2][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[3][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[4][iLanguageIdx] + "");
    print("</header>");
    {
        // One item is printed per events row, and its value is that row's
        // context_question_event_id.
        Loop lLoop46 = newLoop();
        lLoop46.setOver("events");
        lLoop46.start();
        while (lLoop46.isTrue())
        {
            print("<item value=\"" + resolve("%context_question_event_id%") + "\">");
            print("<label>");
            print("" + resolve("%trigger_text%") + "");
            print("</label>");
            print("<label>");
            print("" + resolve("%answer%") + "");
            print("</label>");
            print("<label>");
            print("" + resolve("%action%") + "");
            print("</label>");
            print("<label>");
            print("" + resolve("%target_text%") + "");
            print("</label>");
            // &amp; is required because the URL sits inside an XML attribute. CONTEXT_ID and
            // P_CONTEXT_ID hold the same value after loadSection.
            print("<label width=\"16px\" target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%") + "=xam.context_question_event_addedit&amp;P_CONTEXT_ID=" + resolve("%CONTEXT_ID%") + "&amp;P_ID=" + resolve("%context_question_event_id%") + "\" linkclass=\"icon-pencil\" tooltip=\"" + cTranslations[5][iLanguageIdx] + "\">");
            print("</label>");
            // details_sub_call "delete" is the target that submitSection matches to run the
            // delete.
            print("<label width=\"16px\" details_sub_call=\"delete\" linkclass=\"icon-trash\" tooltip=\"" + cTranslations[6][iLanguageIdx] + "\">");
            print("</label>");
            print("</item>");
        }
        //-- end events
        lLoop46.finish();
    }
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The add link passes only P_CONTEXT_ID, while the edit link in each row also passes P_ID.
    print("<attr fieldtype=\"hard_url_button\" id=\"add\" button_label=\"" + cTranslations[7][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
    print("<content target=\"kpwindowoverlay\">");
    print("" + resolve("%DD_URL%") + "=xam.context_question_event_addedit&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "");
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hard_url_button\" id=\"cancel\" button_label=\"" + cTranslations[8][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
    print("<content>");
    // Cancel returns to xam.context_list and carries no context id.
    print("" + resolve("%DD_URL%") + "=xam.context_list");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
}

    
    /**
     * Handles a submit from the dialog: it deletes at most one rule, then always redirects.
     */
    protected void
submitSection()
{
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null)
    {
        String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);
        if (lRole == null || lRole.equals(""))
        {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
        }
        else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
    }
    
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Wrapping both sides in commas makes this an exact match on "delete"; any other target,
    // including null, goes straight to the redirect.
    if (",delete,".contains("," + getTarget() + ","))
    {
        Sql lSql54 = newSql();
        lSql54.start();
        // EVENTDEF_ID holds the value of the item chosen in the table_list, and it is bound as a
        // parameter and passed through kp_util.sanatizenumber.
        lSql54.addParameters(resolve("%EVENTDEF_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql54.append("delete from xam_context_question_event where context_question_event_id = kp_util.sanatizenumber(?)\n");
        lSql54.finish();
    }
    {
        // The redirect runs whether or not a delete happened, and every value is URL-escaped
        // because it goes into a query string, unlike the NONE escaping used for bound SQL
        // parameters.
        Redirect lRedirect55 = newRedirect();
        lRedirect55.start();
        lRedirect55.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", ESCAPING.URL) + "");
        lRedirect55.finish();
    }
}


    /**
     * Index 0 is null and matches column 0 of cTranslations, which holds the message keys; indexes
     * 1 and 2 select the Dutch and English columns.
     */
    private static final String[] cLanguages =
    {
        null,
        "nl",
        "en"
    };
    /**
     * Rows are addressed by the numbers in their comments (0 caption, 1 to 4 table headers, 5 to 8
     * command labels), and each row has one column per cLanguages entry.
     */
    private static final String[][] cTranslations =
    {
        //0
        new String[]
        {
            "XAMContextQuestionEvents.cap",
            "Display rules",
            ""
        }
        ,
        //1
        new String[]
        {
            "XAMQuestionTextTrigger.lbl",
            "Vraag",
            ""
        }
        ,
        //2
        new String[]
        {
            "XAMAnswer.lbl",
            "Antwoord",
            ""
        }
        ,
        //3
        new String[]
        {
            "XAMAction.lbl",
            "Actie",
            ""
        }
        ,
        //4
        new String[]
        {
            "XAMQuestionTextTarget.lbl",
            "Doelvraag",
            ""
        }
        ,
        //5
        new String[]
        {
            "Edit.cmd",
            "Wijzig",
            "Edit"
        }
        ,
        //6
        new String[]
        {
            "Delete.cmd",
            "Verwijder",
            "Delete"
        }
        ,
        //7
        new String[]
        {
            "Add.cmd",
            "Toevoegen",
            "Add"
        }
        ,
        //8
        new String[]
        {
            "Cancel.cmd",
            "Annuleer",
            "Cancel"
        }
        
    };

}
