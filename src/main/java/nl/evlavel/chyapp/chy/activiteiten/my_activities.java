/*
 * Serves a calendar feed of the activities owned by the current employee, and saves edits sent
 * back from it. loadSection checks the role, sets the lock variables, selects the owned activities
 * with full start and end timestamps, and reads the user's create, read, update and delete rights
 * on activities. dialogSection prints one item per activity row, with the rights as attributes.
 * submitSection passes an edited item's id, uid, name and dates, together with the user id, to a
 * stored save function.
 */
package nl.evlavel.chyapp.chy.activiteiten;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class my_activities extends Dialog {
	/**
	* Initialization
	*/
	protected void initialize() {
		//legacyMode
		setLegacyMode(false);
        setAnnotation("role", "user");
	}

	/**
	* Load section
	*/
	protected void loadSection() {
		//Authorisation
		iAuthRoles = getAnnotation("role");
		if(iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
	
			if(lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} 
			else if(!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		//Language
		iLanguageIdx = getLanguageIdx(cLanguages);

		Assign lAssign1 = newAssign();	
		lAssign1.setDefault("true");
		lAssign1.start();
		lAssign1.assign("LOCK_LIB","" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
		lAssign1.assign("LOCK_USERMANAGEMENT","" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
		lAssign1.finish();
		//Activities to render
		Sql lSql2 = newSql();	
		lSql2.setId("act");	
		lSql2.start();
		lSql2.append("select \t\ta.w_act_naam ACTNAAM,\n");
		lSql2.append("a.w_proj PROJ_ID,\n");
		lSql2.append("a.w_proj_txt PROJNAAM,\n");
		lSql2.append("a.w_status_txt STATUS,\n");
		// The stored time has its first character cut off and is added to the planned date, e.g.
		// "T14:30:00" becomes 14:30:00 on that date. An empty time falls back to "T09:00:00", i.e.
		// 09:00:00, and the result is formatted with a literal "T" and the time zone.
		lSql2.append("to_char(a.w_gepl_start + substring(case when kp_util.is_empty(a.w_starttijd)=1 then 'T09:00:00' else a.w_starttijd end from 2)::time, 'YYYY-MM-DD\"T\"HH24:MI:SSTZ') START_ACT,\n");
		lSql2.append("to_char(a.w_gepl_eind + substring(case when kp_util.is_empty(a.w_eindtijd)=1 then 'T09:00:00' else a.w_eindtijd end from 2)::time, 'YYYY-MM-DD\"T\"HH24:MI:SSTZ') EIND_ACT,\n");
		lSql2.append("a.instance_id INSTANCE_ID_ACT,\n");
		// Uses the latest intake answer date for this activity as the modified time; the value is
		// null when no answers exist.
		lSql2.append("(select to_char(max(ia.intake_date),'YYYY-MM-DD\"T\"HH24:MI:SS') from xam_intake_answer_actual ia where ia.instance_id=a.instance_id) moddate,\n");
		// Every row is marked writable here, whatever the rights query returns.
		lSql2.append("false readonly,\n");
		lSql2.append("a.w_caldav_id uid\n");
		lSql2.append("from \t\tbp_act_vw a\n");
		lSql2.addParameters(resolve("%THIS_MEDEWERKER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		// Only activities whose owner is THIS_MEDEWERKER_ID are listed; the value is passed
		// through kp_util.sanatizenumber.
		lSql2.append("where a.w_eigenaar=kp_util.sanatizenumber(?)\n");
		lSql2.finish();
		//get permissions on activities
		Sql lSql3 = newSql();	
		lSql3.start();
		lSql3.append("select\n");
		lSql3.append("auth_create,\n");
		lSql3.append("auth_read,\n");
		lSql3.append("auth_update,\n");
		lSql3.append("auth_delete\n");
		lSql3.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		// The context id is looked up by the code 'ACT', so the rights returned apply to
		// activities in general, not to single rows.
		lSql3.append("from xam_contexts.get_permissions(kp_util.sanatizenumber(?),(select context_id from xam_context c where c.context_code='ACT'))\n");
		lSql3.finish();
	}

	/**
	* Render
	*/
	protected void dialogSection() {
		//Authorisation
		iAuthRoles = getAnnotation("role");
		if(iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
	
			if(lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} 
			else if(!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		//Language
		iLanguageIdx = getLanguageIdx(cLanguages);

		print("<json>");
		Loop lLoop27 = newLoop();
		lLoop27.setOver("act");
		lLoop27.start();
		while(lLoop27.isTrue()) {
			// Writes the same four rights on every item, since they come from the rights query and
			// not from the activity row.
			print("<item auth_create=\"" + resolve("%auth_create%") + "\" auth_read=\"" + resolve("%auth_read%") + "\" auth_update=\"" + resolve("%auth_update%") + "\" auth_delete=\"" + resolve("%auth_delete%") + "\">");
			print("<id>");
			print("" + resolve("%INSTANCE_ID_ACT%") + "");
			print("</id>");
			print("<uid>");
			print("" + resolve("%uid%") + "");
			print("</uid>");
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
			print("" + resolve("%DD_URL%") + "=gantt.dialoog&amp;INSTANCE_ID=" + resolve("%INSTANCE_ID_ACT%") + "&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "");
			print("</overlay_url>");
			print("<post_url>");
			print("</post_url>");
			print("<modified>");
			// Reports the moddate column, the latest intake answer date found in loadSection.
			print("" + resolve("%moddate%") + "");
			print("</modified>");
			print("<readonly>");
			print("" + resolve("%readonly%") + "");
			print("</readonly>");
			print("</item>");
		}
		lLoop27.finish();
		print("</json>");
	}

	/**
	* Submit section
	*/
	protected void submitSection() {
		//Authorisation
		iAuthRoles = getAnnotation("role");
		if(iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
	
			if(lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			else if(!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		//Language
		iLanguageIdx = getLanguageIdx(cLanguages);

		// The six parameters must stay in this order to fill the placeholders of save_activiteit:
		// id, uid, name, date_from, date_to and then the saving user.
		Sql lSql28 = newSql();	
		lSql28.start();
		lSql28.addParameters(resolve("%id%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql28.addParameters(resolve("%uid%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql28.addParameters(resolve("%name%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql28.addParameters(resolve("%date_from%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql28.addParameters(resolve("%date_to%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql28.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		// The two dates are cast to timestamp, so date_from and date_to must be in a form the
		// database can parse. id and THIS_USER_ID go through kp_util.sanatizenumber first.
		lSql28.append("SELECT * FROM activiteiten.save_activiteit(kp_util.sanatizenumber(?), ?, ?, ?::timestamp, ?::timestamp, kp_util.sanatizenumber(?));\n");
		lSql28.finish();
	}

	//item attributes
	private int iLanguageIdx;
	private String iAuthRoles;
	private final static String[] cLanguages = {null,"nl","en"};
	private final static String[][] cTranslations = new String[][]{};

	private static Logger log4j = Log4jUtil.createLogger();

}
