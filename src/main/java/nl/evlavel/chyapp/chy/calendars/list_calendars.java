/*
 * Describes two calendars, each with a change marker and create, read, update and delete flags,
 * for sessions whose role is user. loadSection runs three unnamed queries: the highest intake id
 * under MED_ACT, the same under PROJ_ACT, and the user's permissions on the MED_ACT context.
 * dialogSection prints the resolved results into the calendar elements. Each section first checks
 * the session role against the "user" annotation set in initialize and then sets the language
 * index.
 */
package nl.evlavel.chyapp.chy.calendars;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class list_calendars extends Dialog {

	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
		setAnnotation("role", "user");
	}

	protected void loadSection() {
		iAuthRoles = getAnnotation("role");
    // Only the single entry "user" passes: ",user," must occur in the comma-wrapped list. A null
    // or empty role throws the "No active role" message instead.
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")){ // Check if a role exists
        throw new CheyenneAuthorizationException("Unauthorized for this " +
                                                 "dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) { // Role does not exist in list of all roles, unauthorized
        throw new CheyenneAuthorizationException("Unauthorized for this " +
                                                 "dialogue");
      }
    }
		// Determine current language
		iLanguageIdx = getLanguageIdx(cLanguages);

		// Finds the highest intake id among answers to the question with display_order 1, in
		// MED_ACT instances whose parent is THIS_MEDEWERKER_ID and that the user may read. Its
		// alias last_intake becomes the etag of the Default calendar, so any qualifying intake
		// with a higher id changes it.
		Sql sql0 = newSql();
	  sql0.start();
	  sql0.append("select max(ia.intake_id) last_intake\n");
		sql0.append("from xam_instance i\n");
		sql0.append("join xam_context c on c.context_id = i.context_id and c.context_code = 'MED_ACT'\n");
		sql0.append("join xam_intake_answer_actual ia on i.instance_id = ia.instance_id\n");
		sql0.append("join xam_context_question cq on ia.question_id = cq.question_id and cq.display_order = 1\n");
		// THIS_USER_ID binds to the ? of the permission test and THIS_MEDEWERKER_ID to the
		// parent_id ?, matching the order in which the markers are appended.
		sql0.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),
    									Sql.InOutType.IN);
		sql0.append("where xam_contexts.get_read_permission(kp_util.sanatizenumber(?), c.context_id, ia.instance_id) = 1 and\n");
		sql0.addParameters(resolve("%THIS_MEDEWERKER_ID%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
		sql0.append("i.parent_id = kp_util.sanatizenumber(?)\n");
		sql0.finish();

		Sql sql1 = newSql();
	  sql1.start();
	  sql1.append("select max(ia.intake_id) last_intake_proj_act\n");
		sql1.append("from xam_instance i\n");
		sql1.append("join xam_context c on c.context_id = i.context_id and c.context_code = 'PROJ_ACT'\n");
		sql1.append("join xam_intake_answer_actual ia on i.instance_id = ia.instance_id\n");
		sql1.append("join xam_context_question cq on ia.question_id = cq.question_id and cq.display_order = 1\n");
		sql1.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),
    									Sql.InOutType.IN);
		sql1.append("where xam_contexts.get_read_permission(kp_util.sanatizenumber(?), c.context_id, ia.instance_id) = 1 and\n");
		sql1.addParameters(resolve("%THIS_MEDEWERKER_ID%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
		sql1.append("i.parent_id = kp_util.sanatizenumber(?)\n");
		sql1.finish();
	        
	        
		// Permission flags on the MED_ACT context, whose id is looked up by code in the subquery;
		// both calendars print the read, update and delete flags from this one row.
		Sql sql2 = newSql();
	  sql2.start();
	  sql2.append("select\n");
		sql2.append("auth_create,\n");
		sql2.append("auth_read,\n");
		sql2.append("auth_update,\n");
		sql2.append("auth_delete\n");
		sql2.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),
    									Sql.InOutType.IN);
		sql2.append("from xam_contexts.get_permissions(kp_util.sanatizenumber(?),(select context_id from xam_context c where c.context_code='MED_ACT'))\n");
		sql2.finish();
		
		
	}

	protected void dialogSection() {
		iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")){ // Check if a role exists
        throw new CheyenneAuthorizationException("Unauthorized for this " +
                                                 "dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) { // Role does not exist in list of all roles, unauthorized
        throw new CheyenneAuthorizationException("Unauthorized for this " +
                                                 "dialogue");
      }
    }
		// Determine current language
		iLanguageIdx = getLanguageIdx(cLanguages);

		print("<calendars>");
		// Default calendar: its etag comes from last_intake and all four flags from the MED_ACT
		// permissions.
		print("<calendar name=\"Default\" view=\"calendars.default_items\" etag=\""+ resolve("%last_intake%") +"\" auth_create=\""+ resolve("%auth_create%") +"\" auth_read=\""+ resolve("%auth_read%") +"\" auth_update=\""+ resolve("%auth_update%") +"\" auth_delete=\""+ resolve("%auth_delete%") +"\">");
	    print("</calendar>");
	    print("<calendar name=\"ToDo\" view=\"calendars.my_items\" etag=\""+ resolve("%last_intake_proj_act%") +"\" auth_create=\"0\" auth_read=\""+ resolve("%auth_read%") +"\" auth_update=\""+ resolve("%auth_update%") +"\" auth_delete=\""+ resolve("%auth_delete%") +"\">");
	    print("</calendar>");
	    print("</calendars>");
  }

	/**
	 * Submit only repeats the role check and the language lookup.
	 */
	protected void submitSection() {
		iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")){ // Check if a role exists
        throw new CheyenneAuthorizationException("Unauthorized for this " +
                                                 "dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) { // Role does not exist in list of all roles, unauthorized
        throw new CheyenneAuthorizationException("Unauthorized for this " +
                                                 "dialogue");
      }
    }
		// Determine current language
		iLanguageIdx = getLanguageIdx(cLanguages);

	}

	private final static String[] cLanguages = { null, "nl", "en" };

	private final static String[][] cTranslations = {
    };

}
