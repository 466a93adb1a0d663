/*
 * Exports one library domain as a printable SQL import script and saves the domain's name and
 * organisation. loadSection checks the caller's role, copies the domain id into flash scope and
 * defines a series of queries keyed by ids such as context, questions and queries; all of them
 * except alertemaildefs, taxonomytypes and taxonomies are filtered on P_LIB_DOMAIN_ID.
 * dialogSection repeats the role check and renders an XML dialog whose code block loops over those
 * same ids, printing one INSERT or UPDATE per row, so every id it loops over must already be
 * defined in loadSection. submitSection, on the save target, calls xam_lib.domain_addedit with a
 * null or a given id, depending on whether P_LIB_DOMAIN_ID is empty, and then redirects. The three
 * sections share the iAuthRoles and iLanguageIdx fields and the static language tables at the end
 * of the class.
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
 * Extends the engine's Dialog base. The calls used unqualified here (resolve, print, getRole,
 * getAnnotation, getTarget and the newSql, newLoop, newAssign and newRedirect factories) are
 * inherited from that base, as are the ESCAPING constants.
 */
public class lib_domain_script extends Dialog {

    /**
     * Column index into cTranslations for the current language. Each of the three sections sets it
     * from cLanguages before any use, so a value left over from an earlier section is never read.
     */
    private int iLanguageIdx;
    /**
     * Raw value of the role annotation, read again at the start of each section. Null means the
     * dialog has no role restriction, and the whole check is skipped.
     */
    private String iAuthRoles;

    /**
     * One static logger shared by every instance of the dialog; the role checks log the active
     * role and the required list through it each time they run.
     */
    private static Logger log4j = Log4jUtil.createLogger();
    /**
     * Only setup step: it switches legacy mode off through the base class and touches neither
     * field nor query.
     */
    protected void initialize()
    {
        setLegacyMode(false);
    }

    /**
     * Runs the role check, copies the domain id into flash scope, then declares the queries the
     * render step reads. Every filtered query binds P_LIB_DOMAIN_ID as its single IN parameter.
     * The unnamed Current query returns lib_domain_name, lib_organisation and lib_version, the
     * same names the header fields and the first script statements later resolve.
     */
    protected void loadSection()
    {
        /**************************************************************************/
        /* iAuthRoles contains a list (seperated with commas!) of valid roles for */
        /* this dialogue.                                                         */
        /**************************************************************************/
        iAuthRoles = getAnnotation("role");
        // Membership is tested by wrapping both the list and the role in commas, so only whole
        // entries match. With roles "admin,editor", role "editor" becomes ",editor,", which is
        // found in ",admin,editor,", so it passes. Role "edit" looks for ",edit," and is rejected.
        // Spaces count: the list "admin, editor" gives ",admin, editor,", which holds no
        // ",editor,".
        if (iAuthRoles!=null)
        {
            String    lRole = getRole();
            log4j.info("Current role: "+getRole());
            log4j.info("Required roles: "+iAuthRoles);

            // A null or empty role fails before the list is consulted. On a match the empty
            // else-if body lets execution fall through to the rest of the section. Any other role
            // throws, which stops the section before a single query is declared.
            if (lRole==null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            else if ((","+iAuthRoles+",").contains(","+lRole+","));
            else throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
        /**************************************************************************/




        iLanguageIdx = getLanguageIdx(cLanguages);

        /* Start Assign: flash */
        Assign flashAssign = newAssign();
        // The Assign gets its scope before start, and its assign calls sit between start and
        // finish. Every Sql, Loop and Redirect in this class follows the same start/finish
        // bracket.
        flashAssign.setScope("flash");
        flashAssign.start();
        // Copies the current P_LIB_DOMAIN_ID, resolved with ESCAPING.NONE, into the flash scope.
        // The empty string literals on each side only make the expression a String.
        flashAssign.assign("P_LIB_DOMAIN_ID","" + resolve("%P_LIB_DOMAIN_ID%",ESCAPING.NONE) + "");
        flashAssign.finish();
        /* Slot XAMLibPlus */
        /* Start Sql: Current */
        Sql CurrentSql = newSql();
        // Unnamed query: it has no setId, so no Loop refers to it. Its three columns describe the
        // domain itself and feed the two label fields and the domain section at the top of the
        // script.
        CurrentSql.start();
        CurrentSql.append("SELECT\n");
        CurrentSql.append("d.lib_domain_name,\n");
        CurrentSql.append("d.lib_organisation,\n");
        CurrentSql.append("d.lib_version\n");
        CurrentSql.append("FROM xam_lib_domain d\n");
        // Each parameter is registered just before the WHERE line that holds its ? mark. Every
        // filtered query here has exactly one placeholder, so the single IN value lines up with
        // it.
        CurrentSql.addParameters(resolve("%P_LIB_DOMAIN_ID%",ESCAPING.NONE),Sql.InOutType.IN);
        // The id arrives as text resolved with ESCAPING.NONE and is turned into a number only
        // inside SQL, by kp_util.sanatizenumber, the same function the printed script wraps around
        // its numeric values.
        CurrentSql.append("WHERE d.lib_domain_id = kp_util.sanatizenumber(?)\n");
        CurrentSql.finish();
        /* Start Sql: context */
        Sql contextSql = newSql();
        // The id context is the name the first script loop passes to setOver. Renaming either side
        // breaks that pairing, and the contexts section of the script would no longer find these
        // rows.
        contextSql.setId("context");
        contextSql.start();
        contextSql.append("SELECT\n");
        contextSql.append("c.context_id,\n");
        // In SQL, '''' is a literal holding one quote and '''''' one holding two, and 'g' replaces
        // every match. A name like it's comes back as it''s, which stays a single literal when the
        // script wraps it in quotes.
        contextSql.append("regexp_replace(c.context_name, '''', '''''', 'g') context_name,\n");
        contextSql.append("c.context_code,\n");
        contextSql.append("c.layout,\n");
        contextSql.append("c.parent_id,\n");
        contextSql.append("c.contexttype_id,\n");
        contextSql.append("c.lib_guid,\n");
        // Aliased to c_lib_domain_id, the name the context loop resolves for the lib_domain_id
        // value it prints.
        contextSql.append("c.lib_domain_id c_lib_domain_id\n");
        contextSql.append("FROM xam_context c\n");
        contextSql.addParameters(resolve("%P_LIB_DOMAIN_ID%",ESCAPING.NONE),Sql.InOutType.IN);
        contextSql.append("WHERE c.lib_domain_id = kp_util.sanatizenumber(?)\n");
        contextSql.finish();
        /* Start Sql: questions */
        Sql questionsSql = newSql();
        // Questions are filtered on their own lib_domain_id, with no join. Answers, query links,
        // authorisations and context questions, by contrast, reach the domain through a question
        // or context.
        questionsSql.setId("questions");
        questionsSql.start();
        questionsSql.append("SELECT\n");
        questionsSql.append("q.question_id,\n");
        questionsSql.append("q.questiontype_id,\n");
        // As in the context query, quotes in question_text, and in question_help below, are
        // doubled so the printed literals stay intact.
        questionsSql.append("regexp_replace(q.question_text, '''', '''''', 'g') question_text,\n");
        questionsSql.append("q.question_name,\n");
        questionsSql.append("regexp_replace(q.question_help, '''', '''''', 'g') question_help,\n");
        questionsSql.append("q.question_image,\n");
        questionsSql.append("q.lib_domain_id,\n");
        questionsSql.append("q.lib_organisation,\n");
        questionsSql.append("q.lib_guid,\n");
        questionsSql.append("q.set_id,\n");
        questionsSql.append("q.set_order\n");
        questionsSql.append("FROM xam_question q\n");
        questionsSql.addParameters(resolve("%P_LIB_DOMAIN_ID%",ESCAPING.NONE),Sql.InOutType.IN);
        questionsSql.append("WHERE q.lib_domain_id = kp_util.sanatizenumber(?)\n");
        questionsSql.finish();
        /* Start Sql: queries */
        Sql queriesSql = newSql();
        queriesSql.setId("queries");
        queriesSql.start();
        // A query reaches the domain through every question linked to it. Without DISTINCT, a
        // query tied to three questions of the domain would come back three times and be printed
        // as three identical INSERT statements.
        queriesSql.append("SELECT DISTINCT\n");
        queriesSql.append("qry.query_id,\n");
        queriesSql.append("qry.query_name,\n");
        queriesSql.append("regexp_replace(qry.query_text, '''', '''''', 'g') query_text,\n");
        queriesSql.append("qry.query_type,\n");
        queriesSql.append("qry.lib_guid\n");
        queriesSql.append("FROM\n");
        queriesSql.append("xam_query qry\n");
        // Queries are reached through xam_questionquery and then xam_question, and it is the
        // question's lib_domain_id that the WHERE clause filters on.
        queriesSql.append("INNER JOIN xam_questionquery qqry ON qqry.query_id = qry.query_id\n");
        queriesSql.append("INNER JOIN xam_question q ON qqry.question_id = q.question_id\n");
        queriesSql.addParameters(resolve("%P_LIB_DOMAIN_ID%",ESCAPING.NONE),Sql.InOutType.IN);
        queriesSql.append("WHERE q.lib_domain_id = kp_util.sanatizenumber(?)\n");
        queriesSql.finish();
        /* Start Sql: questionqueries */
        Sql questionqueriesSql = newSql();
        questionqueriesSql.setId("questionqueries");
        questionqueriesSql.start();
        questionqueriesSql.append("SELECT\n");
        // Links are exported as a pair of guids rather than numeric ids. The aliases q_lib_guid
        // and qry_lib_guid keep the two lib_guid columns apart, and the link loop resolves exactly
        // those aliases.
        questionqueriesSql.append("q.lib_guid q_lib_guid,\n");
        questionqueriesSql.append("qry.lib_guid qry_lib_guid\n");
        questionqueriesSql.append("FROM\n");
        questionqueriesSql.append("xam_questionquery qqry\n");
        questionqueriesSql.append("INNER JOIN xam_question q ON qqry.question_id = q.question_id\n");
        questionqueriesSql.append("INNER JOIN xam_query qry ON qqry.query_id = qry.query_id\n");
        questionqueriesSql.addParameters(resolve("%P_LIB_DOMAIN_ID%",ESCAPING.NONE),Sql.InOutType.IN);
        questionqueriesSql.append("WHERE q.lib_domain_id = kp_util.sanatizenumber(?)\n");
        questionqueriesSql.finish();
        /* Start Sql: questionanswers */
        Sql questionanswersSql = newSql();
        questionanswersSql.setId("questionanswers");
        questionanswersSql.start();
        questionanswersSql.append("SELECT\n");
        // Each answer row carries its own lib_guid, which the script uses to skip answers already
        // imported.
        questionanswersSql.append("qa.questionanswer_id,\n");
        questionanswersSql.append("qa.question_id,\n");
        questionanswersSql.append("qa.questionanswer_value,\n");
        questionanswersSql.append("qa.questionanswer_order,\n");
        questionanswersSql.append("qa.questionanswer_hasmanualinput,\n");
        questionanswersSql.append("qa.lib_guid\n");
        questionanswersSql.append("FROM\n");
        questionanswersSql.append("xam_questionanswer qa\n");
        // Answers are filtered to the domain through their question. An answer whose question sits
        // in another domain is left out, even though the answer table is not filtered directly.
        questionanswersSql.append("INNER JOIN xam_question q ON q.question_id = qa.question_id\n");
        questionanswersSql.addParameters(resolve("%P_LIB_DOMAIN_ID%",ESCAPING.NONE),Sql.InOutType.IN);
        questionanswersSql.append("WHERE q.lib_domain_id = kp_util.sanatizenumber(?)\n");
        questionanswersSql.finish();
        /* Start Sql: alertdefs */
        Sql alertdefsSql = newSql();
        alertdefsSql.setId("alertdefs");
        alertdefsSql.start();
        alertdefsSql.append("SELECT\n");
        // Alert definitions are filtered on their own lib_domain_id, not through their context or
        // question.
        alertdefsSql.append("ad.alertdef_id,\n");
        alertdefsSql.append("ad.context_id,\n");
        alertdefsSql.append("ad.question_id,\n");
        alertdefsSql.append("ad.answer_val,\n");
        alertdefsSql.append("ad.role_id,\n");
        alertdefsSql.append("ad.prio,\n");
        // The alert text is the only column of this query whose quotes are doubled for the script.
        alertdefsSql.append("regexp_replace(ad.alert_text, '''', '''''', 'g') alert_text,\n");
        alertdefsSql.append("ad.email_id,\n");
        alertdefsSql.append("ad.lib_domain_id,\n");
        alertdefsSql.append("ad.lib_organisation,\n");
        alertdefsSql.append("ad.lib_guid\n");
        alertdefsSql.append("FROM\n");
        alertdefsSql.append("xam_alert_def ad\n");
        alertdefsSql.addParameters(resolve("%P_LIB_DOMAIN_ID%",ESCAPING.NONE),Sql.InOutType.IN);
        alertdefsSql.append("WHERE ad.lib_domain_id = kp_util.sanatizenumber(?)\n");
        alertdefsSql.finish();
        /* Start Sql: contextauthorisations */
        Sql contextauthorisationsSql = newSql();
        contextauthorisationsSql.setId("contextauthorisations");
        contextauthorisationsSql.start();
        // Authorisation rows carry no domain filter of their own; the join to xam_context below
        // limits them to contexts of the domain.
        contextauthorisationsSql.append("SELECT\n");
        contextauthorisationsSql.append("ca.context_id,\n");
        contextauthorisationsSql.append("ca.role_id,\n");
        contextauthorisationsSql.append("ca.auth_create,\n");
        contextauthorisationsSql.append("ca.auth_read,\n");
        contextauthorisationsSql.append("ca.auth_update,\n");
        contextauthorisationsSql.append("ca.auth_inactive,\n");
        contextauthorisationsSql.append("ca.auth_delete,\n");
        contextauthorisationsSql.append("ca.lib_guid\n");
        contextauthorisationsSql.append("FROM\n");
        contextauthorisationsSql.append("xam_context_auth ca\n");
        contextauthorisationsSql.append("INNER JOIN xam_context c ON c.context_id = ca.context_id\n");
        contextauthorisationsSql.addParameters(resolve("%P_LIB_DOMAIN_ID%",ESCAPING.NONE),Sql.InOutType.IN);
        contextauthorisationsSql.append("WHERE c.lib_domain_id = kp_util.sanatizenumber(?)\n");
        contextauthorisationsSql.finish();
        /* Start Sql: contextquestions */
        Sql contextquestionsSql = newSql();
        contextquestionsSql.setId("contextquestions");
        contextquestionsSql.start();
        // The rights_view, rights_create and rights_edit columns are not printed by the insert
        // loop. A later loop walks this same result again and writes them with UPDATE statements.
        contextquestionsSql.append("SELECT\n");
        contextquestionsSql.append("cq.context_id,\n");
        contextquestionsSql.append("cq.question_id,\n");
        contextquestionsSql.append("cq.displaytype_id,\n");
        contextquestionsSql.append("cq.display_order,\n");
        contextquestionsSql.append("cq.tag_id,\n");
        contextquestionsSql.append("cq.default_value,\n");
        contextquestionsSql.append("cq.mandatory,\n");
        contextquestionsSql.append("cq.multiple,\n");
        contextquestionsSql.append("cq.set_id,\n");
        contextquestionsSql.append("cq.set_order,\n");
        contextquestionsSql.append("cq.dashboard_order,\n");
        contextquestionsSql.append("cq.is_reference,\n");
        contextquestionsSql.append("cq.lib_guid,\n");
        contextquestionsSql.append("cq.rights_view,\n");
        contextquestionsSql.append("cq.rights_create,\n");
        contextquestionsSql.append("cq.rights_edit\n");
        contextquestionsSql.append("FROM\n");
        contextquestionsSql.append("xam_context_question cq\n");
        contextquestionsSql.append("INNER JOIN xam_context c ON c.context_id = cq.context_id\n");
        contextquestionsSql.addParameters(resolve("%P_LIB_DOMAIN_ID%",ESCAPING.NONE),Sql.InOutType.IN);
        contextquestionsSql.append("WHERE c.lib_domain_id = kp_util.sanatizenumber(?)\n");
        contextquestionsSql.finish();
        /* Start Sql: tag */
        Sql tagSql = newSql();
        tagSql.setId("tag");
        tagSql.start();
        tagSql.append("SELECT DISTINCT\n");
        // One row comes back per distinct tag carried by a context question of the domain. A tag
        // used by several questions is therefore listed, and printed, only once.
        tagSql.append("t.tag_id, t.tag\n");
        tagSql.append("FROM xam_context_question cq\n");
        tagSql.append("INNER JOIN xam_context c ON c.context_id = cq.context_id\n");
        // The inner join on tag_id drops context questions that have no tag, so only tags in use
        // by the domain appear.
        tagSql.append("INNER JOIN xam_tag t on t.tag_id = cq.tag_id\n");
        tagSql.addParameters(resolve("%P_LIB_DOMAIN_ID%",ESCAPING.NONE),Sql.InOutType.IN);
        tagSql.append("WHERE c.lib_domain_id = kp_util.sanatizenumber(?)\n");
        tagSql.finish();
        /* Start Sql: alertemaildefs */
        Sql alertemaildefsSql = newSql();
        alertemaildefsSql.setId("alertemaildefs");
        alertemaildefsSql.start();
        // No parameter and no WHERE clause: every alert email definition in the table is exported,
        // whatever the domain.
        alertemaildefsSql.append("SELECT\n");
        alertemaildefsSql.append("aed.email_id,\n");
        alertemaildefsSql.append("aed.dialog,\n");
        alertemaildefsSql.append("aed.email_name\n");
        alertemaildefsSql.append("FROM\n");
        alertemaildefsSql.append("xam_alert_email_def aed\n");
        alertemaildefsSql.finish();
        /* Start Sql: taxonomytypes */
        Sql taxonomytypesSql = newSql();
        taxonomytypesSql.setId("taxonomytypes");
        taxonomytypesSql.start();
        // Also unfiltered: every taxonomy type is exported, not just those the domain uses.
        taxonomytypesSql.append("SELECT\n");
        taxonomytypesSql.append("txnt.txnt_id,\n");
        taxonomytypesSql.append("txnt.txnt_code,\n");
        taxonomytypesSql.append("txnt.txnt_name,\n");
        taxonomytypesSql.append("txnt.txnt_desc,\n");
        taxonomytypesSql.append("txnt.txnt_hierarchical,\n");
        taxonomytypesSql.append("txnt.txnt_searchable\n");
        taxonomytypesSql.append("FROM\n");
        taxonomytypesSql.append("gen_taxonomy_type txnt\n");
        taxonomytypesSql.finish();
        /* Start Sql: taxonomies */
        Sql taxonomiesSql = newSql();
        taxonomiesSql.setId("taxonomies");
        taxonomiesSql.start();
        // Unfiltered as well. The printed statements shift the ids of these rows and of the types
        // they point to by the same amount.
        taxonomiesSql.append("SELECT\n");
        taxonomiesSql.append("txn.txn_id,\n");
        taxonomiesSql.append("txn.txn_parent_id,\n");
        taxonomiesSql.append("txn.txn_name,\n");
        taxonomiesSql.append("txn.txn_desc,\n");
        taxonomiesSql.append("txn.txnt_id,\n");
        taxonomiesSql.append("txn.sortorder\n");
        taxonomiesSql.append("FROM\n");
        taxonomiesSql.append("gen_taxonomy txn\n");
        taxonomiesSql.finish();
    }

    /**
     * Renders the page as XML through print calls: a header with a back button and a hidden id,
     * two label fields, then one plain field whose code block holds the generated script. Each
     * script section opens a Loop on a query id from loadSection and prints one statement per row,
     * resolving that row's columns by name. The loop bodies never call the Loop object; only
     * isTrue and finish drive it.
     */
    protected void dialogSection()
    {
        /**************************************************************************/
        /* iAuthRoles contains a list (seperated with commas!) of valid roles for */
        /* this dialogue.                                                         */
        /**************************************************************************/
        iAuthRoles = getAnnotation("role");
        // The same comma-bounded role match as in loadSection. Nothing is printed until it passes,
        // so a rejected role gets no partial page.
        if (iAuthRoles!=null)
        {
            String    lRole = getRole();
            log4j.info("Current role: "+getRole());
            log4j.info("Required roles: "+iAuthRoles);

            if (lRole==null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            else if ((","+iAuthRoles+",").contains(","+lRole+","));
            else throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
        /**************************************************************************/

        iLanguageIdx = getLanguageIdx(cLanguages);
        /* Start Render: diag */
        print("<diag revision=\"$Revision: 1.8 $\" name=\""+cTranslations[0 ][iLanguageIdx]+"\" klantlogo=\""+resolve("%COMM_LOGO%")+"\" id=\""+resolve("%cddid%")+"\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve("%DD_SUB_NAME%")+"\">");
        /* Start Render: attrset */
        print("<attrset>");
        /* Slot title */
        /* Start Render: attr */
            print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""+cTranslations[1 ][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
            /* Start Render: content */
                print("<content>");
                // "&amp;" is written because this text sits inside XML content. The back button
                // points to DD_URL with endstream and the current cmode.
                print(""+resolve("%DD_URL%")+"=endstream&amp;cmode="+resolve("%cmode%")+"");
                print("</content>");
                /* End Render: content */
        print("</attr>");
        /* End Render: attr */
        /* Start Render: attr */
            print("<attr fieldtype=\"hidden\" id=\"P_LIB_DOMAIN_ID\">");
            /* Start Render: content */
                print("<content>");
                // Resolved here without an escaping argument, unlike the flash and query uses,
                // which pass ESCAPING.NONE.
                print(""+resolve("%P_LIB_DOMAIN_ID%")+"");
                print("</content>");
                /* End Render: content */
        print("</attr>");
        /* End Render: attr */
        /* End Render: attrset */
        print("</attrset>");
        /* Start Render: attrset */
        print("<attrset>");
        /* Start Render: attr */
            print("<attr fieldtype=\"labelfield\" id=\"LIB_DOMAIN_NAME\" label=\""+cTranslations[2 ][iLanguageIdx]+"\">");
            /* Start Render: content */
                print("<content>");
                print(""+resolve("%lib_domain_name%")+"");
                print("</content>");
                /* End Render: content */
        print("</attr>");
        /* End Render: attr */
        /* End Render: attrset */
        print("</attrset>");
        /* Start Render: attrset */
        print("<attrset>");
        /* Start Render: attr */
            print("<attr fieldtype=\"labelfield\" id=\"LIB_ORGANISATION\" label=\""+cTranslations[3 ][iLanguageIdx]+"\">");
            /* Start Render: content */
                print("<content>");
                print(""+resolve("%lib_organisation%")+"");
                print("</content>");
                /* End Render: content */
            print("</attr>");
        /* End Render: attr */
        /* End Render: attrset */
        print("</attrset>");
        /* Start Render: attrset */
        print("<attrset>");
        /* Start Render: attr */
            print("<attr fieldtype=\"plain\" id=\"CONTEXT_ID\" width=\"100%\">");
            /* Start Render: content */
                print("<content>");
                // Everything up to </code> is an SQL script printed as text; nothing here runs it.
                // Quotes appear as &apos; and line breaks as <br></br> because the output is XML.
                print("<code>");
                // Lines starting with -- are SQL comments in the printed script. They only head
                // each section and have no effect when the script runs.
                print("--Add lib");
                print("<br>");
                print("</br>");
                // The domain row is guarded by lib_domain_id, while the sections below are guarded
                // by lib_guid or email_id. Running the script twice still leaves one domain row.
                print("insert into xam_import.xam_lib_domain");
                print("\t\t\t\t\t\t\t\t(lib_domain_id, lib_domain_name, lib_organisation)");
                print("\t\t\t\t\t\t\t\t(select kp_util.sanatizenumber(&apos;"+resolve("%P_LIB_DOMAIN_ID%")+"&apos;), &apos;"+resolve("%LIB_DOMAIN_NAME%")+"&apos;, &apos;"+resolve("%LIB_ORGANISATION%")+"&apos;");
                print("\t\t\t\t\t\t\twhere not exists (select 1 FROM xam_import.xam_lib_domain where lib_domain_id = kp_util.sanatizenumber(&apos;"+resolve("%P_LIB_DOMAIN_ID%")+"&apos;)));");
                print("<br>");
                print("</br>");
                // The version from the Current query is printed without quotes, so the script
                // carries it as a bare value. The update runs even when the insert above was
                // skipped.
                print("update xam_lib_domain set lib_version = "+resolve("%lib_version%")+" where lib_domain_id = kp_util.sanatizenumber(&apos;"+resolve("%P_LIB_DOMAIN_ID%")+"&apos;);");
                print("<br>");
                print("</br>");
                print("<br>");
                print("</br>");
                print("--Add contexts");
                print("<br>");
                print("</br>");
                /* Start Render: loop */
                Loop contextLoop = newLoop();
                // Walks the rows of the query with id context. Each pass prints one guarded
                // INSERT, followed by a line break in the XML.
                contextLoop.setOver("context");
                contextLoop.start();
                /* End Render: loop */
                while (contextLoop.isTrue()) {
                    print("INSERT INTO xam_import.xam_context");
                    print("\t\t\t\t\t\t\t\t\t(context_id, contexttype_id, context_name,");
                    print("\t\t\t\t\t\t\t\t\t\tcontext_code, parent_id, lib_domain_id, lib_guid)");
                    print("\t\t\t\t\t\t\t\t\t(SELECT");
                    // Numeric values are printed inside quoted literals and wrapped in
                    // kp_util.sanatizenumber, so the script converts them when it runs. Text
                    // values such as context_name are only quoted and rely on the quote doubling
                    // done in loadSection.
                    print("\t\t\t\t\t\t\t\t\t\tkp_util.sanatizenumber(&apos;"+resolve("%context_id%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%contexttype_id%")+"&apos;), &apos;"+resolve("%context_name%")+"&apos;,");
                    print("\t\t\t\t\t\t\t\t\t\t&apos;"+resolve("%context_code%")+"&apos;, kp_util.sanatizenumber(&apos;"+resolve("%parent_id%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%c_lib_domain_id%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%lib_guid%")+"&apos;)");
                    // The NOT EXISTS guard on lib_guid makes the statement a no-op for a context
                    // already in the import table. Running the script twice therefore adds no
                    // duplicate contexts.
                    print("\t\t\t\t\t\t\t\tWHERE NOT EXISTS (SELECT 1 FROM xam_import.xam_context WHERE lib_guid = kp_util.sanatizenumber(&apos;"+resolve("%lib_guid%")+"&apos;)));");
                    print("<br>");
                    print("</br>");
                    /* Start Render: end */
                }
                contextLoop.finish();
                /* End Render: end */
                print("--Add questions");
                print("<br>");
                print("</br>");
                /* Start Render: loop */
                Loop questionsLoop = newLoop();
                // Walks the questions result. The lib_domain_id resolved below comes from each
                // question row, not from the request parameter.
                questionsLoop.setOver("questions");
                questionsLoop.start();
                /* End Render: loop */
                while (questionsLoop.isTrue()) {
                    print("INSERT INTO xam_import.xam_question");
                    print("\t\t\t\t\t\t\t\t\t(question_id, questiontype_id, question_text, question_name, question_help, question_image,");
                    print("\t\t\t\t\t\t\t\t\t\tlib_domain_id, lib_organisation, lib_guid, set_id, set_order)");
                    print("\t\t\t\t\t\t\t\t\t(SELECT");
                    print("\t\t\t\t\t\t\t\t\t\tkp_util.sanatizenumber(&apos;"+resolve("%question_id%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%questiontype_id%")+"&apos;), &apos;"+resolve("%question_text%")+"&apos;, &apos;"+resolve("%question_name%")+"&apos;, &apos;"+resolve("%question_help%")+"&apos;, &apos;"+resolve("%question_image%")+"&apos;,");
                    print("\t\t\t\t\t\t\t\t\t\tkp_util.sanatizenumber(&apos;"+resolve("%lib_domain_id%")+"&apos;), &apos;"+resolve("%lib_organisation%")+"&apos;, kp_util.sanatizenumber(&apos;"+resolve("%lib_guid%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%set_id%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%set_order%")+"&apos;)");
                    print("\t\t\t\t\t\t\t\tWHERE NOT EXISTS");
                    print("\t\t\t\t\t\t\t\t\t(");
                    print("\t\t\t\t\t\t\t\t\t\tSELECT 1 FROM xam_import.xam_question");
                    // Same lib_guid guard as for contexts; a question already imported is skipped
                    // whole, so its text is not refreshed either.
                    print("\t\t\t\t\t\t\t\t\t\tWHERE lib_guid = kp_util.sanatizenumber(&apos;"+resolve("%lib_guid%")+"&apos;))");
                    print("\t\t\t\t\t\t\t\t\t);");
                    print("<br>");
                    print("</br>");
                    /* Start Render: end */
                }
                questionsLoop.finish();
                /* End Render: end */
                print("--Add queries");
                print("<br>");
                print("</br>");
                /* Start Render: loop */
                Loop queriesLoop = newLoop();
                // Walks the DISTINCT queries result, so each linked query is printed once.
                queriesLoop.setOver("queries");
                queriesLoop.start();
                /* End Render: loop */
                while (queriesLoop.isTrue()) {
                    print("INSERT INTO xam_import.xam_query");
                    print("\t\t\t\t\t\t\t\t\t(query_id, query_name, query_text, query_type, lib_guid)");
                    print("\t\t\t\t\t\t\t\t\t(SELECT");
                    // query_type is printed without quotes or kp_util.sanatizenumber, so it goes
                    // into the script as a bare value.
                    print("\t\t\t\t\t\t\t\t\t\tkp_util.sanatizenumber(&apos;"+resolve("%query_id%")+"&apos;), &apos;"+resolve("%query_name%")+"&apos;, &apos;"+resolve("%query_text%")+"&apos;, "+resolve("%query_type%")+", kp_util.sanatizenumber(&apos;"+resolve("%lib_guid%")+"&apos;)");
                    print("\t\t\t\t\t\t\t\t\tWHERE NOT EXISTS");
                    print("\t\t\t\t\t\t\t\t\t\t(");
                    print("\t\t\t\t\t\t\t\t\t\t\tSELECT 1 FROM xam_import.xam_query");
                    print("\t\t\t\t\t\t\t\t\t\t\tWHERE lib_guid = kp_util.sanatizenumber(&apos;"+resolve("%lib_guid%")+"&apos;))");
                    print("\t\t\t\t\t\t\t\t\t\t);");
                    print("<br>");
                    print("</br>");
                    /* Start Render: end */
                }
                queriesLoop.finish();
                /* End Render: end */
                print("--Add questionqueries");
                print("<br>");
                print("</br>");
                print("--Warning: when a question is already linked to a query, this link will NOT be updated!");
                /* Start Render: loop */
                Loop questionqueriesLoop = newLoop();
                // Walks the guid pairs from questionqueries. It runs after both the question and
                // the query sections, so the script lists both ends of a link before the link
                // itself.
                questionqueriesLoop.setOver("questionqueries");
                questionqueriesLoop.start();
                /* End Render: loop */
                while (questionqueriesLoop.isTrue()) {
                    print("INSERT INTO xam_import.xam_questionquery");
                    print("\t\t\t\t\t\t\t\t\t(question_lib_guid, query_lib_guid)");
                    print("\t\t\t\t\t\t\t\t\t(");
                    print("\t\t\t\t\t\t\t\t\t\tSELECT kp_util.sanatizenumber(&apos;"+resolve("%q_lib_guid%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%qry_lib_guid%")+"&apos;)");
                    // The guard tests only question_lib_guid. A question that already has a link
                    // row in the import table gets no new one, whichever query guid the new row
                    // names, which is what the printed warning above announces.
                    print("\t\t\t\t\t\t\t\t\t\tWHERE NOT EXISTS (SELECT 1 FROM xam_import.xam_questionquery WHERE question_lib_guid = kp_util.sanatizenumber(&apos;"+resolve("%q_lib_guid%")+"&apos;))");
                    print("\t\t\t\t\t\t\t\t\t);");
                    print("<br>");
                    print("</br>");
                    /* Start Render: end */
                }
                questionqueriesLoop.finish();
                /* End Render: end */
                print("--Add questionanswer");
                print("<br>");
                print("</br>");
                /* Start Render: loop */
                Loop questionanswersLoop = newLoop();
                // Answers follow the questions section in the script. Each answer's question_id is
                // printed as the number read from the database.
                questionanswersLoop.setOver("questionanswers");
                questionanswersLoop.start();
                /* End Render: loop */
                while (questionanswersLoop.isTrue()) {
                    print("INSERT INTO xam_import.xam_questionanswer");
                    print("\t\t\t\t\t\t\t\t\t(questionanswer_id, question_id, questionanswer_value,");
                    print("\t\t\t\t\t\t\t\t\t\tquestionanswer_order, questionanswer_hasmanualinput, lib_guid)");
                    print("\t\t\t\t\t\t\t\t\t(");
                    print("\t\t\t\t\t\t\t\t\t\tSELECT");
                    print("\t\t\t\t\t\t\t\t\t\t\tkp_util.sanatizenumber(&apos;"+resolve("%questionanswer_id%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%question_id%")+"&apos;), &apos;"+resolve("%questionanswer_value%")+"&apos;,");
                    print("\t\t\t\t\t\t\t\t\t\t\tkp_util.sanatizenumber(&apos;"+resolve("%questionanswer_order%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%questionanswer_hasmanualinput%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%lib_guid%")+"&apos;)");
                    // Guarded on the answer's own lib_guid, so re-running the script adds no
                    // duplicate answers.
                    print("\t\t\t\t\t\t\t\t\t\tWHERE NOT EXISTS (SELECT 1 FROM xam_import.xam_questionanswer WHERE lib_guid = kp_util.sanatizenumber(&apos;"+resolve("%lib_guid%")+"&apos;))");
                    print("\t\t\t\t\t\t\t\t\t);");
                    print("<br>");
                    print("</br>");
                    /* Start Render: end */
                }
                questionanswersLoop.finish();
                /* End Render: end */
                print("--Add alert definitions");
                print("<br>");
                print("</br>");
                /* Start Render: loop */
                Loop alertdefsLoop = newLoop();
                // Walks the alertdefs result. Each row carries context, question, role and email
                // ids, printed as numbers through kp_util.sanatizenumber.
                alertdefsLoop.setOver("alertdefs");
                alertdefsLoop.start();
                /* End Render: loop */
                while (alertdefsLoop.isTrue()) {
                    print("INSERT INTO xam_import.xam_alert_def");
                    print("\t\t\t\t\t\t\t\t\t(alertdef_id, context_id, question_id,");
                    print("\t\t\t\t\t\t\t\t\t\tanswer_val, role_id, prio, alert_text, email_id,");
                    print("\t\t\t\t\t\t\t\t\t\tlib_domain_id, lib_organisation, lib_guid)");
                    print("\t\t\t\t\t\t\t\t\t(SELECT");
                    print("\t\t\t\t\t\t\t\t\t\tkp_util.sanatizenumber(&apos;"+resolve("%alertdef_id%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%context_id%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%question_id%")+"&apos;),");
                    // answer_val and alert_text are quoted text; only alert_text had its quotes
                    // doubled in the query.
                    print("\t\t\t\t\t\t\t\t\t\t&apos;"+resolve("%answer_val%")+"&apos;, kp_util.sanatizenumber(&apos;"+resolve("%role_id%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%prio%")+"&apos;), &apos;"+resolve("%alert_text%")+"&apos;, kp_util.sanatizenumber(&apos;"+resolve("%email_id%")+"&apos;),");
                    print("\t\t\t\t\t\t\t\t\t\tkp_util.sanatizenumber(&apos;"+resolve("%lib_domain_id%")+"&apos;), &apos;"+resolve("%lib_organisation%")+"&apos;, kp_util.sanatizenumber(&apos;"+resolve("%lib_guid%")+"&apos;)");
                    print("\t\t\t\t\t\t\t\t\tWHERE NOT EXISTS (SELECT 1 FROM xam_import.xam_alert_def WHERE lib_guid = kp_util.sanatizenumber(&apos;"+resolve("%lib_guid%")+"&apos;)));");
                    print("<br>");
                    print("</br>");
                    /* Start Render: end */
                }
                alertdefsLoop.finish();
                /* End Render: end */
                print("--Add authorisations");
                print("<br>");
                print("</br>");
                /* Start Render: loop */
                Loop contextauthorisationsLoop = newLoop();
                // Walks the contextauthorisations result; each row's five auth flags are printed
                // as numbers.
                contextauthorisationsLoop.setOver("contextauthorisations");
                contextauthorisationsLoop.start();
                /* End Render: loop */
                while (contextauthorisationsLoop.isTrue()) {
                    print("INSERT INTO xam_import.xam_context_auth");
                    print("\t\t\t\t\t\t\t\t\t(context_id, role_id, auth_create,");
                    print("\t\t\t\t\t\t\t\t\t\tauth_read, auth_update, auth_inactive, auth_delete, lib_guid)");
                    print("\t\t\t\t\t\t\t\t\t(SELECT");
                    print("\t\t\t\t\t\t\t\t\t\tkp_util.sanatizenumber(&apos;"+resolve("%context_id%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%role_id%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%auth_create%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%auth_read%")+"&apos;),");
                    print("\t\t\t\t\t\t\t\t\t\tkp_util.sanatizenumber(&apos;"+resolve("%auth_update%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%auth_inactive%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%auth_delete%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%lib_guid%")+"&apos;)");
                    // Guarded on lib_guid like the other per-row sections, so an existing
                    // authorisation keeps its old flags.
                    print("\t\t\t\t\t\t\t\t\tWHERE NOT EXISTS (SELECT 1 FROM xam_import.xam_context_auth WHERE lib_guid = kp_util.sanatizenumber(&apos;"+resolve("%lib_guid%")+"&apos;)));");
                    print("<br>");
                    print("</br>");
                    /* Start Render: end */
                }
                contextauthorisationsLoop.finish();
                /* End Render: end */
                print("--Add context questions without authorisations");
                print("<br>");
                print("</br>");
                /* Start Render: loop */
                Loop contextquestionsLoop = newLoop();
                // Inserts context questions without their rights columns. Those are written by the
                // UPDATE loop further down, which needs these rows to exist, so the insert section
                // must stay ahead of it in the script.
                contextquestionsLoop.setOver("contextquestions");
                contextquestionsLoop.start();
                /* End Render: loop */
                while (contextquestionsLoop.isTrue()) {
                    print("INSERT INTO xam_import.xam_context_question");
                    print("\t\t\t\t\t\t\t\t\t(context_id, question_id, displaytype_id, display_order,");
                    print("\t\t\t\t\t\t\t\t\t\ttag_id, default_value, mandatory, multiple, set_id,");
                    print("\t\t\t\t\t\t\t\t\t\tset_order, dashboard_order, is_reference, lib_guid)");
                    print("\t\t\t\t\t\t\t\t\t(SELECT");
                    print("\t\t\t\t\t\t\t\t\t\tkp_util.sanatizenumber(&apos;"+resolve("%context_id%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%question_id%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%displaytype_id%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%display_order%")+"&apos;),");
                    print("\t\t\t\t\t\t\t\t\t\tkp_util.sanatizenumber(&apos;"+resolve("%tag_id%")+"&apos;), &apos;"+resolve("%default_value%")+"&apos;, kp_util.sanatizenumber(&apos;"+resolve("%mandatory%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%multiple%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%set_id%")+"&apos;),");
                    print("\t\t\t\t\t\t\t\t\t\tkp_util.sanatizenumber(&apos;"+resolve("%set_order%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%dashboard_order%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%is_reference%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%lib_guid%")+"&apos;)");
                    // Guarded on lib_guid, so a context question already imported is not inserted
                    // again.
                    print("\t\t\t\t\t\t\t\t\tWHERE NOT EXISTS (SELECT 1 FROM xam_import.xam_context_question WHERE lib_guid = kp_util.sanatizenumber(&apos;"+resolve("%lib_guid%")+"&apos;)));");
                    print("<br>");
                    print("</br>");
                    /* Start Render: end */
                }
                contextquestionsLoop.finish();
                /* End Render: end */
                print("--Add tags");
                print("<br>");
                print("</br>");
                /* Start Render: loop */
                Loop tagLoop = newLoop();
                // Walks the DISTINCT tags found through the domain's context questions; each pass
                // prints one INSERT into the import tag table.
                tagLoop.setOver("tag");
                tagLoop.start();
                /* End Render: loop */
                while (tagLoop.isTrue()) {
                    print("INSERT INTO xam_import.xam_tag");
                    print("\t\t\t\t\t\t\t\t(");
                    print("\t\t\t\t\t\t\t\t\ttag_id,");
                    print("\t\t\t\t\t\t\t\t\ttag");
                    print("\t\t\t\t\t\t\t\t)");
                    print("\t\t\t\t\t\t\t\t(");
                    print("\t\t\t\t\t\t\t\t\tSELECT");
                    print("\t\t\t\t\t\t\t\t\t\tkp_util.sanatizenumber(&apos;"+resolve("%tag_id%")+"&apos;), &apos;"+resolve("%tag%")+"&apos;");
                    print("\t\t\t\t\t\t\t\t);");
                    print("<br>");
                    print("</br>");
                    /* Start Render: end */
                }
                tagLoop.finish();
                /* End Render: end */
                print("--Add context question rechten");
                print("<br>");
                print("</br>");
                /* Start Render: loop */
                Loop contextquestionsLoop2 = newLoop();
                // A second Loop over contextquestions walks the same rows again. Each UPDATE finds
                // its row by lib_guid, so a row the earlier insert skipped because it already
                // existed still gets its three rights columns overwritten.
                contextquestionsLoop2.setOver("contextquestions");
                contextquestionsLoop2.start();
                /* End Render: loop */
                while (contextquestionsLoop2.isTrue()) {
                    print("UPDATE xam_import.xam_context_question");
                    print("\t\t\t\t\t\t\t\tSET rights_view = kp_util.sanatizenumber(&apos;"+resolve("%rights_view%")+"&apos;), rights_create = kp_util.sanatizenumber(&apos;"+resolve("%rights_create%")+"&apos;), rights_edit = kp_util.sanatizenumber(&apos;"+resolve("%rights_edit%")+"&apos;)");
                    print("\t\t\t\t\t\t\t\tWHERE lib_guid = kp_util.sanatizenumber(&apos;"+resolve("%lib_guid%")+"&apos;);");
                    print("<br>");
                    print("</br>");
                    /* Start Render: end */
                }
                contextquestionsLoop2.finish();
                /* End Render: end */
                print("--Add alert email definitions");
                print("<br>");
                print("</br>");
                /* Start Render: loop */
                Loop alertemaildefsLoop = newLoop();
                // Walks every alert email definition, since that query has no domain filter.
                alertemaildefsLoop.setOver("alertemaildefs");
                alertemaildefsLoop.start();
                /* End Render: loop */
                while (alertemaildefsLoop.isTrue()) {
                    print("INSERT INTO xam_import.xam_alert_email_def");
                    print("\t\t\t\t\t\t\t\t\t(email_id, dialog, email_name)");
                    print("\t\t\t\t\t\t\t\t\t(SELECT");
                    print("\t\t\t\t\t\t\t\t\t\tkp_util.sanatizenumber(&apos;"+resolve("%email_id%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%dialog%")+"&apos;), &apos;"+resolve("%email_name%")+"&apos;");
                    // Guarded on email_id rather than lib_guid; the query selects no guid for
                    // these rows.
                    print("\t\t\t\t\t\t\t\t\tWHERE NOT EXISTS (SELECT 1 FROM xam_import.xam_alert_email_def WHERE email_id = kp_util.sanatizenumber(&apos;"+resolve("%email_id%")+"&apos;)));");
                    print("<br>");
                    print("</br>");
                    /* Start Render: end */
                }
                alertemaildefsLoop.finish();
                /* End Render: end */
                print("--Add taxonomy types");
                print("<br>");
                print("</br>");
                /* Start Render: loop */
                Loop taxonomytypesLoop = newLoop();
                // Taxonomy types go into gen_taxonomy_type, without the xam_import prefix the
                // sections above use. This section comes before the taxonomies that point at these
                // types.
                taxonomytypesLoop.setOver("taxonomytypes");
                taxonomytypesLoop.start();
                /* End Render: loop */
                while (taxonomytypesLoop.isTrue()) {
                    print("INSERT INTO gen_taxonomy_type");
                    print("\t\t\t\t\t\t\t\t(");
                    print("\t\t\t\t\t\t\t\t\ttxnt_id,");
                    print("\t\t\t\t\t\t\t\t\ttxnt_code,");
                    print("\t\t\t\t\t\t\t\t\ttxnt_name,");
                    print("\t\t\t\t\t\t\t\t\ttxnt_desc,");
                    print("\t\t\t\t\t\t\t\t\ttxnt_hierarchical,");
                    print("\t\t\t\t\t\t\t\t\ttxnt_searchable");
                    print("\t\t\t\t\t\t\t\t)");
                    print("\t\t\t\t\t\t\t\t(");
                    print("\t\t\t\t\t\t\t\t\tSELECT");
                    // The printed id adds 1000 to the source id when the script runs: a type with
                    // txnt_id 5 is inserted as 1005. The code, name and description are quoted
                    // text.
                    print("\t\t\t\t\t\t\t\t\t\tkp_util.sanatizenumber(&apos;"+resolve("%txnt_id%")+"&apos;)+1000, &apos;"+resolve("%txnt_code%")+"&apos;, &apos;"+resolve("%txnt_name%")+"&apos;, &apos;"+resolve("%txnt_desc%")+"&apos;, kp_util.sanatizenumber(&apos;"+resolve("%txnt_hierarchical%")+"&apos;), kp_util.sanatizenumber(&apos;"+resolve("%txnt_searchable%")+"&apos;)");
                    print("\t\t\t\t\t\t\t\t);");
                    print("<br>");
                    print("</br>");
                    /* Start Render: end */
                }
                taxonomytypesLoop.finish();
                /* End Render: end */
                print("--Add taxonomies");
                print("<br>");
                print("</br>");
                /* Start Render: loop */
                Loop taxonomiesLoop = newLoop();
                // Walks every taxonomy row; each pass prints one INSERT into gen_taxonomy.
                taxonomiesLoop.setOver("taxonomies");
                taxonomiesLoop.start();
                /* End Render: loop */
                while (taxonomiesLoop.isTrue()) {
                    print("INSERT INTO gen_taxonomy");
                    print("\t\t\t\t\t\t\t\t(");
                    print("\t\t\t\t\t\t\t\t\ttxn_id,");
                    print("\t\t\t\t\t\t\t\t\ttxn_parent_id,");
                    print("\t\t\t\t\t\t\t\t\ttxn_name,");
                    print("\t\t\t\t\t\t\t\t\ttxn_desc,");
                    print("\t\t\t\t\t\t\t\t\ttxnt_id,");
                    print("\t\t\t\t\t\t\t\t\tsortorder");
                    print("\t\t\t\t\t\t\t\t)");
                    print("\t\t\t\t\t\t\t\t(");
                    print("\t\t\t\t\t\t\t\t\tSELECT");
                    // The same 1000 offset is applied to txn_id, txn_parent_id and txnt_id, so
                    // references stay consistent. A row with id 3, parent 1 and type 2 is inserted
                    // as 1003, 1001 and 1002, matching the shifted parent row and the type row
                    // printed above.
                    print("\t\t\t\t\t\t\t\t\t\tkp_util.sanatizenumber(&apos;"+resolve("%txn_id%")+"&apos;)+1000, kp_util.sanatizenumber(&apos;"+resolve("%txn_parent_id%")+"&apos;)+1000, &apos;"+resolve("%txn_name%")+"&apos;,");
                    print("\t\t\t\t\t\t\t\t\t\t&apos;"+resolve("%txn_desc%")+"&apos;, kp_util.sanatizenumber(&apos;"+resolve("%txnt_id%")+"&apos;)+1000, kp_util.sanatizenumber(&apos;"+resolve("%sortorder%")+"&apos;)");
                    print("\t\t\t\t\t\t\t\t);");
                    print("<br>");
                    print("</br>");
                    /* Start Render: end */
                }
                taxonomiesLoop.finish();
                /* End Render: end */
                print("</code>");
                print("</content>");
                print("</attr>");
                /* End Render: attr */
        print("</attrset>");
        /* End Render: attrset */
        print("</diag>");
        /* End Render: diag */
    }

    /**
     * Handles the form submit after the role check. An empty P_LIB_DOMAIN_ID calls domain_addedit
     * with a null id, and any other value passes that id. Both calls run only for the save target,
     * and both register the function result as a numeric OUT under the name P_LIB_DOMAIN_ID.
     */
    protected void submitSection()
    {
        /**************************************************************************/
        /* iAuthRoles contains a list (seperated with commas!) of valid roles for */
        /* this dialogue.                                                         */
        /**************************************************************************/
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles!=null)
        {
            String    lRole = getRole();
            log4j.info("Current role: "+getRole());
            log4j.info("Required roles: "+iAuthRoles);

            if (lRole==null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            else if ((","+iAuthRoles+",").contains(","+lRole+","));
            else throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
        /**************************************************************************/

        iLanguageIdx = getLanguageIdx(cLanguages);
        // Only the exact empty string counts as a new domain. Any other text, spaces included,
        // takes the edit branch and is handed to kp_util.sanatizenumber.
        if (resolve("%P_LIB_DOMAIN_ID%").equals("")) {
            // Wrapping the target in commas makes this an exact match on save. Target "save" gives
            // ",save,", which matches; a null target becomes ",null," and an empty one ",,", and
            // neither matches, so nothing is called.
            if (",save,".contains(","+getTarget()+","))
            {
                /* Start Sql: Add */
                Sql addSql = newSql();
                addSql.start();
                // The first ? is the function's return value. Parameters are added in the same
                // order as their ? marks: the OUT result first, then the two IN values, then
                // P_RESULT.
                addSql.addParameters("P_LIB_DOMAIN_ID",Sql.InOutType.OUT,Sql.SqlOutType.NUM);
                addSql.append("{ ? = call xam_lib.domain_addedit(\n");
                // The id argument is the literal null, which has no ? mark, so only the name and
                // the organisation are bound as IN values.
                addSql.append("null,\n");
                addSql.addParameters(resolve("%LIB_DOMAIN_NAME%",ESCAPING.NONE),Sql.InOutType.IN);
                addSql.append("?,\n");
                addSql.addParameters(resolve("%LIB_ORGANISATION%",ESCAPING.NONE),Sql.InOutType.IN);
                addSql.append("?,\n");
                // A second numeric OUT under the name P_RESULT fills the last argument of the
                // call.
                addSql.addParameters("P_RESULT",Sql.InOutType.OUT,Sql.SqlOutType.NUM);
                addSql.append("?\n");
                addSql.append(")}\n");
                addSql.finish();
                /* End Sql: Add */
            }
        } else {
            if (",save,".contains(","+getTarget()+","))
            {
                /* Start Sql: Edit */
                Sql editSql = newSql();
                editSql.start();
                // Same layout as the add call, except that the first argument is bound as well.
                // The text id is converted by kp_util.sanatizenumber inside the call.
                editSql.addParameters("P_LIB_DOMAIN_ID",Sql.InOutType.OUT,Sql.SqlOutType.NUM);
                editSql.append("{ ? = call xam_lib.domain_addedit(\n");
                editSql.addParameters(resolve("%P_LIB_DOMAIN_ID%",ESCAPING.NONE),Sql.InOutType.IN);
                editSql.append("kp_util.sanatizenumber(?),\n");
                editSql.addParameters(resolve("%LIB_DOMAIN_NAME%",ESCAPING.NONE),Sql.InOutType.IN);
                editSql.append("?,\n");
                editSql.addParameters(resolve("%LIB_ORGANISATION%",ESCAPING.NONE),Sql.InOutType.IN);
                editSql.append("?,\n");
                editSql.addParameters("P_RESULT",Sql.InOutType.OUT,Sql.SqlOutType.NUM);
                editSql.append("?\n");
                editSql.append(")}\n");
                editSql.finish();
                /* End Sql: Edit */
            }
        }
        // The redirect happens only on save. Any other target ends the method with no database
        // call and no redirect.
        if (",save,".contains(","+getTarget()+","))
        {
            /* Start Redirect */
            Redirect toDomainsRedirect = newRedirect();
            toDomainsRedirect.start();
            // Each value is resolved with ESCAPING.URL so it fits in a query string. The pieces
            // are joined with plain ampersands, carrying cddid, P_CONTEXT_ID and cmode.
            toDomainsRedirect.append("cddid="+resolve("%cddid%",ESCAPING.URL)+"&P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%",ESCAPING.URL)+"&cmode="+resolve("%cmode%",ESCAPING.URL)+"");
            toDomainsRedirect.finish();
            /* End Redirect */
            return;
        }
    }
    /**
     * Position matters: index 0 is null, 1 is nl and 2 is en. These line up with the three columns
     * of every cTranslations row, and iLanguageIdx selects one of those columns.
     */
    private static final String[] cLanguages =  {  null
                                                ,"nl"
                                                ,"en"
                                                };
    /**
     * dialogSection reads the rows by fixed index: 0 for the dialog name, 1 for the back button
     * label, 2 for the name label and 3 for the organisation label. Column 0 holds a key and is
     * the one aligned with the null language entry; columns 1 and 2 hold the Dutch and English
     * texts.
     */
    private static final String[][] cTranslations = {
              {"XAMLibDomain.sn", "Domein","Domain"},
              {"Cancel.cmd", "Annuleer","Cancel"},
              {"Name.sn", "Naam","Name"},
              {"XAMLibOrganisation.sn", "Module beheerder","Module admin"}};
}
