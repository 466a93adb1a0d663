/*
 * Shows one user-group record, identified by P_UG_ID, against every group of type 1, and lets the
 * viewer add or remove a membership or choose the default group. loadSection runs two queries: the
 * record with its default group and a comma-joined list of its group ids, and a query registered
 * as "list" that returns all groups. dialogSection loops over "list" and prints XML items that
 * link to the sub-calls select, deselect or make_default. submitSection maps the chosen target to
 * one stored-function call, then redirects with the same cddid, P_UG_ID and cmode so the data is
 * read again. Each section repeats the same role check before any other work.
 */
package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class usergroups extends Dialog {
	protected void initialize() {

		setLegacyMode(false);
	}

	protected void loadSection() {

		// A null annotation skips the check entirely. Otherwise the annotation is a
		// comma-separated role list, and wrapping both sides in commas matches whole items only;
		// for example, roles "admin,editor" and role "edit" give ",admin,editor," without
		// ",edit,", so access is refused.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = this.getRole();
			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// The index selects a column of cTranslations. Column 0 holds the key and columns 1 and 2
		// hold Dutch and English, matching the positions in cLanguages.
		iLanguageIdx = getLanguageIdx(cLanguages);

		// This unnamed query supplies the default_group and groups values that dialogSection
		// compares as %DEFAULT_GROUP% and %GROUPS%.
		Sql lSql20 = newSql();
		lSql20.start();
		lSql20.append("SELECT\n");
		lSql20.append("u.ug_id,\n");
		lSql20.append("u.displayname,\n");
		lSql20.append("dg.ug_id default_group,\n");
		// The dg join keeps only the membership flagged is_default = 1, while g joins every
		// membership. Grouping collapses these rows to one per user, so a user with no groups gets
		// null for both columns.
		lSql20.append("string_agg(to_char(g.ug_id), ',') groups\n");
		lSql20.append("FROM gen_ug u\n");
		lSql20.append("left join gen_ug_childs dg on dg.child_ug_id = u.ug_id and dg.is_default =1::numeric\n");
		lSql20.append("left join gen_ug_childs g on g.child_ug_id = u.ug_id\n");
		// The parameter is added before the text holding its placeholder; parameters bind to the ?
		// marks in the order they are added.
		lSql20.addParameters(resolve("%P_UG_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql20.append("where u.ug_id = kp_util.sanatizenumber(?)\n");
		lSql20.append("group by u.ug_id,\n");
		lSql20.append("u.displayname,\n");
		lSql20.append("dg.ug_id\n");
		lSql20.finish();

		Sql lSql21 = newSql();
		// The id "list" is what lLoop22 iterates over in dialogSection.
		lSql21.setId("list");
		lSql21.start();
		lSql21.append("SELECT\n");
		lSql21.append("ug_id group_id,\n");
		lSql21.append("displayname group_name\n");
		lSql21.append("FROM gen_ug\n");
		lSql21.append("where type =1\n");
		lSql21.finish();
	}

	protected void dialogSection() {

		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = this.getRole();
			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + " "
				+ resolve("%DISPLAYNAME%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\""
				+ resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\""
				+ resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\""
				+ resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		print("<attrset>");
		print("<attr fieldtype=\"table_list\" id=\"GROUP_ID\">");
		print("<header>");
		print("" + cTranslations[1][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[2][iLanguageIdx] + "");
		print("</header>");
		// On each pass, %GROUP_ID% and %GROUP_NAME% resolve to the current row of "list".
		Loop lLoop22 = newLoop();
		lLoop22.setOver("list");
		lLoop22.start();
		while (lLoop22.isTrue()) {

			// GROUPS holds the comma-separated ids of the groups the user belongs to
			if (("," + resolve("%GROUPS%") + ",").contains("," + resolve("%GROUP_ID%") + ",")) {
				print("<item value=\"" + resolve("%GROUP_ID%") + "\" class=\"info\">");
				print("<label details_sub_call=\"deselect\">");
				print("" + resolve("%GROUP_NAME%") + "");
				print("</label>");
				// The current default group gets an icon with an empty sub-call, so it cannot be
				// made default again; any other group gets a make_default link.
				if (resolve("%DEFAULT_GROUP%").equals(resolve("%GROUP_ID%"))) {
					print("<label details_sub_call=\"\" linkclass=\"icon-ok\">");
					print("</label>");
				} else {
					print("<label details_sub_call=\"make_default\">");
					print("" + cTranslations[3][iLanguageIdx] + "");
					print("</label>");
				}
				print("</item>");

			} else {

				print("<item value=\"" + resolve("%GROUP_ID%") + "\">");
				print("<label details_sub_call=\"select\">");
				print("" + resolve("%GROUP_NAME%") + "");
				print("</label>");
				if (resolve("%DEFAULT_GROUP%").equals(resolve("%GROUP_ID%"))) {
					print("<label details_sub_call=\"\" linkclass=\"icon-ok\">");
					print("</label>");
				} else {
					print("<label details_sub_call=\"make_default\">");
					print("" + cTranslations[3][iLanguageIdx] + "");
					print("</label>");
				}
				print("</item>");
			}

		}
		lLoop22.finish();
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print(
				"<attr fieldtype=\"hard_url_button\" id=\"cancel\" button_label=\"" + cTranslations[4][iLanguageIdx]
						+ "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
		print("<content>");
		print("" + resolve("%DD_URL%") + "=" + "endstream&amp;cmode=" + resolve("%cmode%") + "");
		print("</content>");
		print("</attr>");
		// The hidden field returns the user id to submitSection, which needs it for the stored
		// calls and the redirect.
		print("<attr fieldtype=\"hidden\" id=\"P_UG_ID\">");
		print("<content>");
		print("" + resolve("%P_UG_ID%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	protected void submitSection() {

		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = this.getRole();
			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		// The comma wrapping around a single value makes this an exact match on the target. The
		// three checks are independent, so an unknown target makes no call but still redirects.
		if (("," + "select" + ",").contains("," + getTarget() + ",")) {
			Sql lSql30 = newSql();
			lSql30.start();
			// The OUT result is registered first because it binds to the leading ? of the call
			// escape.
			lSql30.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
			lSql30.append("{ ? = call gen_authorization.addusertogroup(\n");
			lSql30.addParameters(resolve("%P_UG_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql30.append("kp_util.sanatizenumber(?),\n");
			lSql30.addParameters(resolve("%GROUP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql30.append("kp_util.sanatizenumber(?),\n");
			// The trailing argument is the only difference from the make_default call, which
			// passes 1 here.
			lSql30.append("0\n");
			lSql30.append(") }\n");
			lSql30.finish();
		}

		if (("," + "deselect" + ",").contains("," + getTarget() + ",")) {
			Sql lSql31 = newSql();
			lSql31.start();
			lSql31.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
			lSql31.append("{ ? = call gen_authorization.removeuserfromgroup(\n");
			lSql31.addParameters(resolve("%P_UG_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql31.append("kp_util.sanatizenumber(?),\n");
			lSql31.addParameters(resolve("%GROUP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql31.append("kp_util.sanatizenumber(?)\n");
			lSql31.append(") }\n");
			lSql31.finish();
		}

		if (("," + "make_default" + ",").contains("," + getTarget() + ",")) {
			Sql lSql32 = newSql();
			lSql32.start();
			lSql32.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
			lSql32.append("{ ? = call gen_authorization.addusertogroup(\n");
			lSql32.addParameters(resolve("%P_UG_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql32.append("kp_util.sanatizenumber(?),\n");
			lSql32.addParameters(resolve("%GROUP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql32.append("kp_util.sanatizenumber(?),\n");
			lSql32.append("1\n");
			lSql32.append(") }\n");
			lSql32.finish();
		}

		// Redirecting to the same dialog with URL-escaped parameters runs loadSection again, so
		// the list shows the changed memberships.
		Redirect lRedirect33 = newRedirect();
		lRedirect33.start();
		lRedirect33.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_UG_ID="
				+ resolve("%P_UG_ID%", Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "");
		lRedirect33.finish();
	}

	private int iLanguageIdx;
	/**
	 * Reloaded from the "role" annotation at the start of every section, not kept between them.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();
	private static final String[] cLanguages = { null, "nl", "en" };
	/**
	 * Rows are read by index: 0 caption, 1 and 2 column headers, 3 make-default label, 4 close
	 * button.
	 */
	private static final String[][] cTranslations = {
			{ "UserGroups.cap", "Groepen", "Groups" },
			{ "GroupName.lbl", "Groep", "Group" },
			{ "GroupIsDefault.lbl", "Hoofdgroep", "Default group" },
			{ "GroupMakeDefault.lbl", "Maak hoofdgroep", "Make default" },
			{ "Close.cmd", "Afsluiten", "Close" }
	};
}
