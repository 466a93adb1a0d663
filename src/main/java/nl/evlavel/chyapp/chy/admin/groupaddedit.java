/*
 * A dialog for adding or editing a user group, limited to the roles listed in its "role"
 * annotation. loadSection checks the role, keeps P_UG_ID in flash scope and, when an id is
 * present, queries the group's id, name and display name. dialogSection prints the XML form:
 * optional feedback labels, name and display-name fields, and save and back buttons.
 * submitSection, on CMD_SAVE, calls a stored function with null or the existing id, turns its
 * P_RESULT output into a RES_n target and redirects. Each section repeats the same role check and
 * recomputes the language index before use.
 */
package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class groupaddedit extends Dialog {
	/**
	 * Column index into every cTranslations row, taken from the position of the current language
	 * in cLanguages.
	 */
	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
		// The sections read this annotation back as a comma-separated list of permitted roles.
		setAnnotation("role", "admin,beheerder");
	}

	protected void loadSection() {

		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			// A missing or empty role is rejected with its own message before the membership test.
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			// Wrapping both values in commas matches whole entries only: role "admin" gives
			// ",admin,", found in ",admin,beheerder,", while "adm" gives ",adm,", which is not
			// found.
			if (!(("," + iAuthRoles + ",").contains(("," + lRole + ",")))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		Assign assign = newAssign();
		assign.setScope("flash");
		assign.start();
		// Stores the incoming P_UG_ID again under the same name, in flash scope.
		assign.assign("P_UG_ID", "" + resolve("%P_UG_ID%", ESCAPING.NONE) + "");
		assign.finish();

		// Only an existing group is queried; with an empty id the form fields resolve to whatever
		// those names hold without this query.
		if (!(resolve("%P_UG_ID%").equals(""))) {
			Sql sql = newSql();
			sql.start();
			sql.append("SELECT\n");
			sql.append("i.UG_ID\t\t\t\tGROUP_ID,\n");
			sql.append("i.UG_NAME\t\t\tGROUP_NAME,\n");
			sql.append("i.DISPLAYNAME\t\tGROUP_DISPLAYNAME\n");
			// The parameters are bound in placeholder order: the current user's id fills the first
			// ? and the group id the second.
			sql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.addParameters(resolve("%P_UG_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.append("FROM gen_AUTHORIZATION.groupbyid(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))i\n");
			sql.finish();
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
			}
			if (!(("," + iAuthRoles + ",").contains(("," + lRole + ",")))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + " " + resolve("%GROUP_NAME%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		// Feedback labels appear only when non-empty; FEEDBACK_ERROR is supplied by the error
		// redirect in submitSection.
		if (!resolve("%FEEDBACK_OK%").equals("")) {
			print("<attrset>");
			print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
			print("<content>");
			print("" + resolve("%FEEDBACK_OK%") + "");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}
		if (!resolve("%FEEDBACK_ERROR%").equals("")) {
			print("<attrset>");
			print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
			print("<content>");
			print("" + resolve("%FEEDBACK_ERROR%") + "");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}
		print("<attrset>");
		// The name must be 1 to 50 characters long.
		print("<attr id=\"GROUP_NAME\" fieldtype=\"text\" label=\"" + cTranslations[1][iLanguageIdx] + "\" validate=\"length|1|50|bok\">");
		print("<content>");
		print("" + resolve("%GROUP_NAME%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"DISPLAYNAME\" fieldtype=\"text\" label=\"" + cTranslations[2][iLanguageIdx] + "\">");
		print("<content>");
		// The field is named DISPLAYNAME, which submitSection reads, but its initial content comes
		// from the GROUP_DISPLAYNAME alias of the load query.
		print("" + resolve("%GROUP_DISPLAYNAME%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// This id is the target value that submitSection compares against ",CMD_SAVE,".
		print("<attr id=\"CMD_SAVE\" class=\"btn-primary\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
		print("</attr>");
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[4][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
		print("<content>");
		// The ampersand is written as &amp; because this text sits inside the XML output.
		print("" + resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%") + "");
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

			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!(("," + iAuthRoles + ",").contains(("," + lRole + ",")))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		// An empty id selects the insert call, which passes null as the group id; otherwise the
		// existing id is passed through kp_util.sanatizenumber.
		if (resolve("%P_UG_ID%").equals("")) {
			if (",CMD_SAVE,".contains((","+getTarget()+","))) {
				Sql sql = newSql();
				sql.start();
				// The first OUT parameter binds to the "? =" return value, so P_UG_ID holds the id
				// the function returns, and that id is used in the error redirect.
				sql.addParameters("P_UG_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
				sql.append("{ ? = call GEN_AUTHORIZATION.GROUPADDEDIT(\n");
				sql.append("null,\n");
				sql.addParameters(resolve("%GROUP_NAME%", ESCAPING.NONE), Sql.InOutType.IN);
				sql.append("?,\n");
				sql.addParameters(resolve("%DISPLAYNAME%", ESCAPING.NONE), Sql.InOutType.IN);
				sql.append("?,\n");
				sql.append("kp_util.sanatizenumber('1'),\n");
				// Second OUT parameter: the numeric status that chooses the redirect below.
				sql.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
				sql.append("?\n");
				sql.append(") }\n");
				sql.finish();
			}
		} else {
			if (",CMD_SAVE,".contains((","+getTarget()+","))) {
				Sql sql = newSql();
				sql.start();
				sql.addParameters("P_UG_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
				sql.append("{ ? = call GEN_AUTHORIZATION.GROUPADDEDIT(\n");
				sql.addParameters(resolve("%P_UG_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				sql.append("kp_util.sanatizenumber(?),\n");
				sql.addParameters(resolve("%GROUP_NAME%", ESCAPING.NONE), Sql.InOutType.IN);
				sql.append("?,\n");
				sql.addParameters(resolve("%DISPLAYNAME%", ESCAPING.NONE), Sql.InOutType.IN);
				sql.append("?,\n");
				sql.append("kp_util.sanatizenumber('1'),\n");
				sql.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
				sql.append("?\n");
				sql.append(") }\n");
				sql.finish();
			}
		}

		if (",CMD_SAVE,".contains((","+getTarget()+","))) {
			Assign assign = newAssign();
			assign.setDefault("RES_1");
			assign.start();
			// The target becomes "RES_" plus the status: 0 gives RES_0 and the redirect to
			// endstream, and 2 gives RES_2 and the error redirect. The default RES_1 also falls
			// into the error branch.
			assign.assign("target", "RES_" + resolve("%P_RESULT%", ESCAPING.NONE) + "");
			assign.finish();
		}

		// getTarget is compared here with the RES_ values set above; any status other than 0 to 3
		// matches neither branch and no redirect is made.
		if (",RES_0,".contains((","+getTarget()+","))) {
			Redirect redirect = newRedirect();
			redirect.start();
			redirect.append("cddid=endstream&cmode=" + resolve("%cmode%", ESCAPING.URL) + "");
			redirect.finish();
			return;
		}

		if (",RES_1,RES_2,RES_3,".contains((","+getTarget()+","))) {
			Redirect redirect = newRedirect();
			redirect.start();
			// Returns to this same dialog with the group id, the error text from translation row 5
			// and the current cmode.
			redirect.append("cddid=admin.groupaddedit&P_UG_ID=" + resolve("%P_UG_ID%", ESCAPING.URL) + "&FEEDBACK_ERROR=" + cTranslations[5][iLanguageIdx] + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "");
			redirect.finish();
			return;
		}

	}

	/**
	 * The positions match the cTranslations columns: 0 holds the key, 1 Dutch, 2 English.
	 */
	private static final String cLanguages[] = { null, "nl", "en" };
	/**
	 * Each row holds a key followed by its Dutch and English text and is read as
	 * cTranslations[row][iLanguageIdx].
	 */
	private static final String cTranslations[][] = { { "GroupAddEdit.cap", "Groep", "Group" }, { "UserName.lbl", "Gebruikersnaam", "Gebruikersnaam" }, { "NickName.lbl", "Weergave naam", "Display name" }, { "Save.cmd", "Opslaan", "Save" }, { "Cancel.cmd", "Annuleer", "Cancel" }, { "GroupAddEditError", "GroupAddEditError", "GroupAddEditError" } };
}
