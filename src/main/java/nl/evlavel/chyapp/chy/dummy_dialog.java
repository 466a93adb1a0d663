/*
 * Shows a task screen with four parameter values and a submit button, and on submit marks the task
 * done and redirects to the next task. initialize sets no role annotation, yet each section still
 * runs the role-list check against whatever getAnnotation returns. loadSection assigns P_TASK_ID,
 * dialogSection writes it into a hidden field, and submitSection, when the pressed target is doit,
 * passes it with THIS_USER_ID to the mark_done function and then redirects to xam.handle_task with
 * P_NEXT_TASK_ID.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Cheyenne dialog class: dummy_dialog
 */
public class dummy_dialog extends Dialog {
	// Current iLanguage
	private int iLanguageIdx;
	// Required authorizations
	private String iAuthRoles;
	// Current logger
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {
		// Check for authorization to this dialog
		iAuthRoles = getAnnotation("role");
		// No role annotation is set in initialize, so this check depends only on what
		// getAnnotation returns; when that is null, every role passes.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: "+ getRole());
			log4j.info("Required roles: "+ iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			// Commas around both sides make this an exact match against one entry of the role
			// list, not a substring of it.
			if (!("," + iAuthRoles +",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// Find current language
		// Strings may differ in different languages
		iLanguageIdx = getLanguageIdx(cLanguages);

		// Assigns P_TASK_ID from its own resolved value; dialogSection later prints it into the
		// hidden field.
		taskAssign = newAssign();
		taskAssign.start();
		taskAssign.assign("P_TASK_ID", ""+ resolve("%P_TASK_ID%", ESCAPING.NONE) +"");
		taskAssign.finish();
	}

	protected void dialogSection() {
		// Check for authorization to this dialog
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: "+ getRole());
			log4j.info("Required roles: "+ iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!("," + iAuthRoles +",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// Find current language
		// Strings may differ in different languages
		iLanguageIdx = getLanguageIdx(cLanguages);

		// The name, id, css, user and base attributes come from request and configuration
		// placeholders; base gets a trailing slash appended.
		print("<diag revision=\"$Revision: 1.1 $\""
				+ " name=\"Doe iets "+ resolve("%PARAM_A%") +" / "+ resolve("%PARAM_B%")
				+ "\" id=\""+ resolve("%cddid%")
				+ "\" debug=\""+ resolve("%DD_DIAG_DEBUG%")
				+ "\" css=\""+ resolve("%%cmode%_CSS%")
				+ "\" user=\""+ resolve("%cusername%")
				+ "\" base=\""+ resolve("%DD_PUB_BASE_URL%") +"/"
				+ "\" sub_base=\""+ resolve("%DD_SUB_NAME%")
				+ "\">");
		print("<attrset>");
		print("<attr fieldtype=\"labelfield\" label=\"PARAM A:\" fspan=\"1\" lspan=\"1\">");
		print("<content>");
		print(""+ resolve("%PARAM_A%") +"");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"labelfield\" label=\"PARAM B:\" fspan=\"1\" lspan=\"1\">");
		print("<content>");
		print(""+ resolve("%PARAM_B%") +"");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"labelfield\" label=\"PARAM C:\" fspan=\"1\" lspan=\"1\">");
		print("<content>");
		print(""+ resolve("%PARAM_C%") +"");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"labelfield\" label=\"PARAM D:\" fspan=\"1\" lspan=\"1\">");
		print("<content>");
		print(""+ resolve("%PARAM_D%") +"");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// Its id doit is the target that submitSection compares against.
		print("<attr fieldtype=\"submit_button\" fspan=\"1\" class=\"btn btn-block\" id=\"doit\" button_label=\"Doe\">");
		print("</attr>");
		// The hidden field's id P_TASK_ID is the name submitSection resolves for markDoneSql,
		// carrying the task id across the submit.
		print("<attr fieldtype=\"hidden\" id=\"P_TASK_ID\">");
		print("<content>");
		print(""+ resolve("%P_TASK_ID%") +"");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	protected void submitSection() {
		// Check for authorization to this dialog
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: "+ getRole());
			log4j.info("Required roles: "+ iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!("," + iAuthRoles +",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// Find current language
		// Strings may differ in different languages
		iLanguageIdx = getLanguageIdx(cLanguages);

		// Wrapping the target in commas makes this an exact match against doit; a null target
		// becomes ",null," and fails.
		if (",doit,".contains(","+ getTarget() +",")) {
			// No id is set on this Sql. THIS_USER_ID is bound after the task id, matching the
			// order of the two ? placeholders.
			markDoneSql = newSql();
			markDoneSql.start();
			markDoneSql.addParameters(resolve("%P_TASK_ID%", ESCAPING.NONE), InOutType.IN);
			markDoneSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN);
			markDoneSql.append("select p_result, p_next_task_id from xam_handler_chy.mark_done(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
			markDoneSql.finish();
		}

		// Runs after the SQL, so the redirect resolves P_NEXT_TASK_ID once mark_done has run; that
		// name matches the selected p_next_task_id column apart from case. ESCAPING.URL escapes
		// the value for the query string.
		if (",doit,".contains(","+ getTarget() +",")) {
			aRedirect = newRedirect();
			aRedirect.start();
			aRedirect.append("cddid=xam.handle_task&P_TASK_ID="+ resolve("%P_NEXT_TASK_ID%", ESCAPING.URL) +"");
			aRedirect.finish();
			// Returning here ends submitSection right after the redirect is built.
			return;
		}
	}

	// Dialog components
	private Assign taskAssign;
	/**
	 * Only created when the target is doit, so it stays unset on other submits.
	 */
	private Sql markDoneSql;
	private Redirect aRedirect;

	// Dialog legal languages
	private static final String[] cLanguages = {null, "nl","en"};
	// Dialog translations
	private static final String[][] cTranslations = {
	};
}
