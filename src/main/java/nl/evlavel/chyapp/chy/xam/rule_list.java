/*
 * Shows the rules of one sequence as a table with edit links and an Add button, and redirects on
 * search, submit and delete targets. loadSection runs the query bound to P_SEQUENCE_ID under the
 * id "list". dialogSection then prints the dialog XML and loops over that same "list" result to
 * build one table row per rule. Each of the three sections first checks the current role against
 * the "role" annotation set in initialize. Each section also sets iLanguageIdx, which picks the
 * label column of cTranslations.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class rule_list extends Dialog {

    private int iLanguageIdx;
    private String iAuthRoles; 

    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize() {
	setLegacyMode(false);
	// The comma-separated role list set here is read back and enforced at the start of
	// loadSection, dialogSection and submitSection.
	setAnnotation("role", "admin,sysadm");
    }

    protected void loadSection() {
	iAuthRoles = getAnnotation("role");
	if (iAuthRoles != null) {
	    String lRole = getRole();
	    log4j.info("Current role: " + getRole());
	    log4j.info("Required roles: " + iAuthRoles);
	    // A missing or empty role is rejected here with its own message, before the list
	    // membership test.
	    if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
	    // Wrapping both sides in commas matches whole entries only. For example, role "adm"
	    // becomes ",adm,", which is not found in ",admin,sysadm,", so it is rejected, while
	    // "admin" passes.
	    if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
	}

	// The index selects a column of cTranslations, whose columns line up with cLanguages.
	iLanguageIdx = getLanguageIdx(cLanguages);

	Sql lSql = newSql();
	// The id "list" must match the setOver call in dialogSection, which loops over this result.
	lSql.setId("list");
	lSql.start();
	lSql.append(
"select\n" + 
"r.rule_id, r.rule_condition, r.rule_prio, r.is_init, r.is_default, j.jobdef_id, j.job_name, pj.jobdef_id p_jobdef_id, pj.job_name p_job_name, c.context_id, c.context_name, r.sequence_id, r.event\n" + 
"from xam_rule r\n" + 
"join xam_jobdef j on j.jobdef_id = r.jobdef_id\n" + 
"left join xam_jobdef pj on pj.jobdef_id = r.prev_jobdef_id\n" + 
"left join xam_context c on c.context_id = r.context_id\n");
	// The parameter binds to the single ? in the where clause appended next, so no escaping is
	// applied to the resolved value.
	lSql.addParameters(resolve("%P_SEQUENCE_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	lSql.append(
"where sequence_id = kp_util.sanatizenumber(?)\n" + 
"order by prev_jobdef_id nulls first, jobdef_id\n");
	lSql.finish();

    }

    protected void dialogSection() {
	iAuthRoles = getAnnotation("role");
	if (iAuthRoles != null) {
	    String lRole = getRole();
	    log4j.info("Current role: " + getRole());
	    log4j.info("Required roles: " + iAuthRoles);
	    if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
	    if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
	}

	iLanguageIdx = getLanguageIdx(cLanguages);

	// The dialog name comes from translation row 0; the other attributes are resolved from request
	// and configuration variables.
	print("<diag revision=\"$Revision: 1.3 $\"" +
		" name=\"" + cTranslations[0][iLanguageIdx] + "\"" +
			" id=\"" + resolve("%cddid%") +	"\"" +
		" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\"" +
			" css=\"" + resolve("%%cmode%_CSS%") + "\"" +
		" user=\"" + resolve("%cusername%") + "\"" +
			" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\"" +
		" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\"" +
			">");

	print("<attrset>");  

	print("<attr fieldtype=\"table_list\" id=\"sequence_ID\"" +
	    	" width=\"100%\"" +
	    	">");
	// The headers must stay in the same order as the labels in each item. Rows 8 and 7 are
	// deliberately printed in that order so that "default" comes before "event", and the last,
	// empty header sits above the edit icon column.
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
	print("<header>");  
	print("" + cTranslations[5][iLanguageIdx] + "");
	print("</header>");  
	print("<header>");  
	print("" + cTranslations[6][iLanguageIdx] + "");
	print("</header>");  
	print("<header>");  
	print("" + cTranslations[8][iLanguageIdx] + "");
	print("</header>");  
	print("<header>");  
	print("" + cTranslations[7][iLanguageIdx] + "");
	print("</header>");  
	print("<header>");  
	print("" + cTranslations[11][iLanguageIdx] + "");
	print("</header>");  
	print("<header>");  
	print("</header>");  

	Loop lLoop = newLoop();
	lLoop.setOver("list");
	lLoop.start();  
	while (lLoop.isTrue())
	{ 


	// Each row's value is the rule's job id, not its rule id.
	print("<item value=\"" + resolve("%JOBDEF_ID%") + "\">");  

	print("<label>");  
	print("" + resolve("%P_JOB_NAME%") + " [" + resolve("%P_JOBDEF_ID%") + "]");  
	print("</label>");  
	print("<label>");  
	print("" + resolve("%JOB_NAME%") + " [" + resolve("%JOBDEF_ID%") + "]");  
	print("</label>");  
	print("<label>");  
	print("" + resolve("%CONTEXT_NAME%") + " [" + resolve("%CONTEXT_ID%") + "]");  
	print("</label>");  
	print("<label>");  
	print("" + resolve("%RULE_CONDITION%") + "");  
	print("</label>");  
	print("<label>");  
	print("" + resolve("%RULE_PRIO%") + "");  
	print("</label>");  
	print("<label>");  
	print("" + resolve("%IS_INIT%") + "");  
	print("</label>");  
	print("<label>");  
	print("" + resolve("%IS_DEFAULT%") + "");  
	print("</label>");  
	print("<label>");  
	print("" + resolve("%EVENT%") + "");  
	print("</label>");  
	print("<label>");  
	print("" + resolve("%RULE_ID%") + "");  
	print("</label>");  
	// "&amp;" is needed because the URL sits inside an XML attribute.
	print("<label width=\"16px\" detailscall=\"" + resolve("%DD_URL%") + "=xam.rule_addedit&amp;P_RULE_ID=" + resolve("%RULE_ID%") + "&amp;P_SEQUENCE_ID=" + resolve("%SEQUENCE_ID%") + "\" target=\"kpwindowoverlay\" linkclass=\"icon-pencil\" tooltip=\"" + cTranslations[9][iLanguageIdx] + "\">");  
	print("</label>");  
 
	print("</item>");  
	}
	// finish closes the loop once the "list" result has no more rows.
	lLoop.finish();  
	print("</attr>");  
	print("</attrset>");  
 


	print("<attrset>");  
	// The Add button is a separate attribute set below the table.
	print("<attr fieldtype=\"hard_url_button\"" +
		    " fspan=\"1\"" +
	    	" button_label=\"" + cTranslations[10][iLanguageIdx] + "\"" +
	    	" mode=\"" + resolve("%BUTTON_MODE%") + "\"" +
	    	">");
	print("<content target=\"kpwindowoverlay\">");
	// Unlike the row edit link, this URL carries no P_RULE_ID, only the sequence id taken from the
	// request parameter.
	print("" + resolve("%DD_URL%") + "=xam.rule_addedit&amp;P_SEQUENCE_ID=" + resolve("%P_SEQUENCE_ID%") + "");
	print("</content>");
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
	    if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
	    if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
	}

	iLanguageIdx = getLanguageIdx(cLanguages);

	// The same comma-wrapping gives an exact, case-sensitive match against "search" or "Submit".
	if (",search,Submit,".contains("," + getTarget() + ",")) {
	    Redirect lSearchRedirect = newRedirect();  
	    lSearchRedirect.start();  
	    // Values are URL-escaped because they become query-string parameters of the redirect.
	    lSearchRedirect.append(
				"cddid=" + resolve("%cddid%",Dialog.ESCAPING.URL) + "&" +
				"cmode=" + resolve("%cmode%",Dialog.ESCAPING.URL) + "&" +
				"P_SEARCH=" + resolve("%F_SEARCH%",Dialog.ESCAPING.URL) + ""
				);
	    lSearchRedirect.finish();
	    return;
	}

	// Delete redirects like search but also keeps PAGE_INDEX. Any other target returns without a
	// redirect.
	if (",delete,".contains("," + getTarget() + ",")) {
	    Redirect lDeleteRedirect = newRedirect();  
	    lDeleteRedirect.start();  
	    lDeleteRedirect.append(
				"cddid=" + resolve("%cddid%",Dialog.ESCAPING.URL) + "&" +
				"cmode=" + resolve("%cmode%",Dialog.ESCAPING.URL) + "&" +
				"P_SEARCH=" + resolve("%F_SEARCH%",Dialog.ESCAPING.URL) + "&" +
				"PAGE_INDEX=" + resolve("%PAGE_INDEX%",Dialog.ESCAPING.URL) + ""
			      );
	    lDeleteRedirect.finish();
	    return;
	}

    }

    /**
     * Position 0 is null so it lines up with the key column of cTranslations; "nl" maps to column
     * 1 and "en" to column 2.
     */
    private final static String[] cLanguages = { null, "nl", "en" };
    /**
     * Each row holds a key, a Dutch text and an English text. The trailing numbers are the row
     * indexes used by the print calls above.
     */
    private final static String[][] cTranslations = { { "XAMRuleList.cap", "Sequence Regels", "Sequence Rules" } // 0
				 , { "XAMPrevJobName.sn", "Vorige Jobnaam", "Previous Jobname" } // 1
				 , { "XAMJobName.sn", "Job", "Job" } // 2
				 , { "XAMContextName.sn", "Context", "Context" } // 3	 
				 , { "XAMRuleCondition.sn", "Conditie Regel", "Rule Condition" } // 4
				 , { "XAMRulePrio.sn", "Prioriteit", "Priority" } // 5
				 , { "XAMIsInit.sn", "Init", "Init" } // 6
				 , { "XAMRuleEvent.lbl", "XAMRuleEvent.lbl", "XAMRuleEvent.lbl" } // 7 
				 , { "XAMIsDefault.sn", "XAMIsDefault.sn", "XAMIsDefault.sn" } // 8
				 , { "Edit.cmd", "Wijzig", "Edit" } // 9
				 , { "Add.cmd", "Toevoegen", "Add" } // 10
				 , { "XAMRuleId.sn", "XAMRuleId.sn", "XAMRuleId.sn" } // 11
				 };

}
