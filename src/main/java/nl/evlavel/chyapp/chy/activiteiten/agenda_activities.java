/*
 * Produces the list of activities that the current staff member is involved in, as one item
 * element per activity. loadSection runs the "act" query on bp_act_vw, filtered on
 * THIS_MEDEWERKER_ID, and sets PAGE_CALL. dialogSection loops over that "act" result and prints
 * each row's fields inside a json element. submitSection does nothing beyond the role check and
 * language refresh, which all three sections repeat.
 */
package nl.evlavel.chyapp.chy.activiteiten;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class agenda_activities extends Dialog {

	private int iLanguageIdx;

	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
		// Same single-role rule as the Gantt dialog: in each section only the role "user" passes
		// the comma-wrapped list test.
		setAnnotation("role", "user");
	} // initialize()

	protected void loadSection() {
		// Role authorization
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String role = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (role == null || role.equals("")) {
				// No active role found
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			}
			if (!(("," + iAuthRoles + ",").contains("," + role + ","))) {
				// Unauthorized : role is known, but is not authorized
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}
		// Set the language
		iLanguageIdx = getLanguageIdx(cLanguages);

		{
			//<assign>
			Assign locks = newAssign();
			locks.setDefault("true");
			locks.start();
			locks.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
			locks.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
			locks.finish();
		}
		{
			//<sql>
			Sql actSql = newSql();
			// The id "act" is the name dialogSection's loop gives to setOver, so the two must stay
			// equal.
			actSql.setId("act");
			actSql.start();
			actSql.append("select \t\ta.w_act_naam ACTNAAM,\n");
			actSql.append("a.w_proj PROJ_ID,\n");
			actSql.append("a.w_proj_txt PROJNAAM,\n");
			actSql.append("a.w_status_txt STATUS,\n");
			// substring(... from 2) drops the first character of the time field, and an empty
			// field falls back to 'T09:00:00', so a missing start time becomes 09:00 on the
			// planned date; for example 'T14:30:00' adds 14:30:00.
			actSql.append("to_char(a.w_gepl_start + substring(case when kp_util.is_empty(a.w_starttijd)=1 then 'T09:00:00' else a.w_starttijd end from 2)::time, 'YYYY-MM-DD\"T\"HH24:MI:SSTZ') START_ACT,\n");
			// Same rule for the end: an empty end time also defaults to 09:00, not to the end of
			// the day.
			actSql.append("to_char(a.w_gepl_eind + substring(case when kp_util.is_empty(a.w_eindtijd)=1 then 'T09:00:00' else a.w_eindtijd end from 2)::time, 'YYYY-MM-DD\"T\"HH24:MI:SSTZ') EIND_ACT,\n");
			actSql.append("a.instance_id INSTANCE_ID_ACT,\n");
			// Latest intake date recorded for this activity instance, or null when there is none.
			actSql.append("(select to_char(max(ia.intake_date),'YYYY-MM-DD\"T\"HH24:MI:SS') from xam_intake_answer_actual ia where ia.instance_id=a.instance_id) moddate,\n");
			// Parameters fill the ? placeholders in the order they are added: the first
			// THIS_MEDEWERKER_ID goes to the readonly test, the second to the where clause.
			actSql.addParameters(resolve("%THIS_MEDEWERKER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			// readonly is true when someone other than the current staff member owns the activity.
			actSql.append("(select a.w_eigenaar!=kp_util.sanatizenumber(?)) readonly\n");
			actSql.append("from \t\tbp_act_vw a\n");
			actSql.addParameters(resolve("%THIS_MEDEWERKER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			// Selects the activities in which the current staff member is involved, not only the
			// ones they own.
			actSql.append("where a.w_betrokken=kp_util.sanatizenumber(?)\n");
			actSql.finish();
		}
		{
			//<assign>
			Assign pageCall = newAssign();
			pageCall.start();
			pageCall.assign("PAGE_CALL", "" + resolve("%cddid%", ESCAPING.NONE) + "&INSTANCE_ID=" + resolve("%INSTANCE_ID%", ESCAPING.NONE) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", ESCAPING.NONE) + "");
			pageCall.finish();
		}
	} // loadSection()

	protected void dialogSection() {
		// Role authorization
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String role = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (role == null || role.equals("")) {
				// No active role found
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			}
			if (!(("," + iAuthRoles + ",").contains("," + role + ","))) {
				// Unauthorized : role is known, but is not authorized
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}
		// Set the language
		iLanguageIdx = getLanguageIdx(cLanguages);

		print("<json>");
		{
			//<loop>
			Loop loop =	newLoop();
			loop.setOver("act");
			loop.start();
			// Each pass reads one "act" row, whose aliased columns are resolved by name in the
			// prints below.
			while (loop.isTrue()) {
				print("<item>");
				print("<id>");
				print("" + resolve("%INSTANCE_ID_ACT%") + "");
				print("</id>");
				print("<parent>");
				print("" + resolve("%PROJ_ID%") + "");
				print("</parent>");
				print("<name>");
				print("" + resolve("%ACTNAAM%") + "");
				print("</name>");
				print("<date_from>");
				print("" + resolve("%START_ACT%") + "");
				print("</date_from>");
				print("<date_to>");
				print("" + resolve("%EIND_ACT%") + "");
				print("</date_to>");
				print("<desc>");
				print("" + resolve("%STATUS%") + "");
				print("</desc>");
				print("<overlay_url>");
				// The &amp; entities are needed because the output is markup; the overlay link
				// opens gantt.dialoog for this activity instance.
				print("" + resolve("%DD_URL%") + "=gantt.dialoog&amp;INSTANCE_ID=" + resolve("%INSTANCE_ID_ACT%") + "&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "");
				print("</overlay_url>");
				// post_url is printed empty for every item.
				print("<post_url>");
				print("</post_url>");
				print("<modified>");
				print("" + resolve("%moddate%") + "");
				print("</modified>");
				print("<readonly>");
				// Prints the readonly boolean from the query as resolved text.
				print("" + resolve("%readonly%") + "");
				print("</readonly>");
				print("</item>");
			}
			loop.finish();
		}
		print("</json>");
	} // dialogSection()

	protected void submitSection() {
		// Role authorization
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String role = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (role == null || role.equals("")) {
				// No active role found
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			}
			if (!(("," + iAuthRoles + ",").contains("," + role + ","))) {
				// Unauthorized : role is known, but is not authorized
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}
		// Set the language
		iLanguageIdx = getLanguageIdx(cLanguages);

	} // submitSection()

	/**
	 * Translations
	 */
	private static final String[] cLanguages = { null, "nl", "en" };
	private static final String[][] cTranslations = {};

} // class agenda_activities
