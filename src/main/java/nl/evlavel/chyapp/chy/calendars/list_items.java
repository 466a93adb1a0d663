/*
 * Lists calendar items as item elements, one per row returned for a fixed tag path and the current
 * user. loadSection registers the query under the id "list". dialogSection loops over that result
 * and writes each row's instance id, name and modification time as attributes. Every section first
 * runs the role check and then the language lookup; because initialize sets no role annotation,
 * the check applies only when getAnnotation returns a value.
 */
package nl.evlavel.chyapp.chy.calendars;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class list_items extends Dialog {

	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {
        iAuthRoles = getAnnotation("role");
    // Both the role list and the session role are wrapped in commas, so a role passes only when it
    // equals one whole entry; a missing or empty session role throws before that comparison.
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

        // The item name is the answer text, and moddate is the intake date formatted as DD-MM-YYYY
        // HH24:MI:SS.
        Sql sql = newSql();
        // dialogSection's Loop finds this result by the id "list".
        sql.setId("list");
        sql.start();
        sql.append("select\n");
        sql.append("c.instance_id,\n");
        sql.append("c.answer_text item_name,\n");
        sql.append("to_char(c.intake_date,'DD-MM-YYYY HH24:MI:SS') moddate\n");
        // THIS_USER_ID, resolved without escaping, fills the only ? marker, the second argument of
        // get_with_tag.
        sql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),
                Sql.InOutType.IN);
        sql.append("from xam_address.get_with_tag('/C:ORG_ACT/@ACT_ACTION', kp_util.sanatizenumber(?)) c\n");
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

        // With no rows, an empty cal_items element is still printed; each item element has no
        // child content.
        print("<cal_items>");
        Loop lLoopList = newLoop();
        lLoopList.setOver("list");
        lLoopList.start();
        // Each pass resolves INSTANCE_ID, ITEM_NAME and MODDATE against the current row; the last
        // two are aliases defined in the query.
        while (lLoopList.isTrue()) {
            print("<item id=\"" + resolve("%INSTANCE_ID%") + "\" name=\"" + resolve("%ITEM_NAME%") + "\" moddate=\"" + resolve("%MODDATE%") + "\">");
        	    print("</item>");
  		}
		lLoopList.finish();
		print("</cal_items>");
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

	/**
	 * Candidate languages passed to getLanguageIdx; the result is stored in iLanguageIdx.
	 */
	private final static String[] cLanguages = { null, "nl", "en" };

	private final static String[][] cTranslations = {
    };

}
