/*
 * Returns the answers of one instance, given by P_ID, as prop elements, limited to instances the
 * current user may read. loadSection builds a query named "list", and dialogSection loops over
 * that name to print one prop per row. Each prop carries the tag, text, number and formatted date
 * as attributes and the question text as content. All three sections first run the role check and
 * the language lookup; initialize sets no role annotation, so the check applies only when
 * getAnnotation returns a value.
 */
package nl.evlavel.chyapp.chy.calendars;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class get_item extends Dialog {

	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {
    iAuthRoles = getAnnotation("role");
    // A present role list passes only when the session role equals one whole comma-separated
    // entry; a null or empty role throws before that comparison.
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

		Sql sql = newSql();
		// The id "list" is the name dialogSection's Loop iterates over.
		sql.setId("list");
		sql.start();
		sql.append("SELECT t.tag,\n");
		// answer_date is rendered as day-month-year with 24-hour time under the alias
		// answer_date_dsp, which feeds the value_date attribute.
		sql.append("to_char(ia.answer_date, 'DD-MM-YYYY HH24:MI:SS') answer_date_dsp,\n");
		sql.append("ia.*\n");
    // Bound to the first ?, the instance argument of get_answers; THIS_USER_ID below binds to the
    // second ?, in the permission test, so the addParameters calls must follow the order in which
    // the markers appear.
    sql.addParameters(resolve("%P_ID%", Dialog.ESCAPING.NONE),
                      Sql.InOutType.IN);
		sql.append("from xam_grid.get_answers('*', '*', kp_util.sanatizenumber(?)) ia\n");
		sql.append("join xam_tag t on t.tag_id = ia.tag_id\n");
		sql.append("join xam_instance i on i.instance_id = ia.instance_id\n");
    sql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),
                      Sql.InOutType.IN);
		// A row is kept only when get_read_permission returns 1 for the user, the instance's
		// context and the instance.
		sql.append("where xam_contexts.get_read_permission(kp_util.sanatizenumber(?), i.context_id, i.instance_id) = 1\n");
		sql.finish();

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

		// An empty result still yields an empty props element.
		print("<props>");
		Loop lLoopList = newLoop();
		lLoopList.setOver("list");
		lLoopList.start();
		while (lLoopList.isTrue()) {
			// TAG and ANSWER_DATE_DSP are aliased in the query; ANSWER_TEXT, ANSWER_NUMBER and
			// QUESTION_TEXT have to come from the ia.* columns.
			print("<prop name=\"" + resolve("%TAG%") + "\" " + "value=\"" + resolve("%ANSWER_TEXT%") + "\" "+"value_num=\"" + resolve("%ANSWER_NUMBER%") + "\" "+"value_date=\"" + resolve("%ANSWER_DATE_DSP%") 
      			+ "\">");
      print("" + resolve("%QUESTION_TEXT%") + "");
			print("</prop>");
		}
		lLoopList.finish();
    print("</props>");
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
