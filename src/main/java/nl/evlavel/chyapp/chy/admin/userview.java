/*
 * Shows one user's name, display name, e-mail address and group as read-only label fields,
 * followed by a close button, for sessions whose role is admin or beheerder. initialize tags the
 * dialog with those roles. loadSection, dialogSection and submitSection each check the session
 * role against that tag and then set the language index. loadSection copies P_UG_ID into flash
 * scope and, when it is set, runs the user lookup. The column aliases of that lookup are the
 * placeholders dialogSection resolves into the printed XML, and labels come from cTranslations by
 * language index.
 */
package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class userview extends Dialog {

	/**
	 * Column of cTranslations for the current language, set at the start of every section.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role list read from the "role" annotation; when it is null, no role check is
	 * done.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * The role annotation set here is what every section compares getRole() against.
	 */
	protected void initialize() {
		setLegacyMode(false);
		setAnnotation("role", "admin,beheerder");
	}

	protected void loadSection() {
		iAuthRoles = getAnnotation("role");
    // Both sides are wrapped in commas before matching, so only whole entries count. With
    // "admin,beheerder", the role "beheerder" matches because ",beheerder," occurs in
    // ",admin,beheerder,", while "adm" fails because ",adm," does not occur. A null or empty role
    // throws first, with its own message.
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
		// Stores P_UG_ID, resolved without escaping, in flash scope between start() and finish().
		Assign lAssignPublic = newAssign();

		lAssignPublic.setScope("flash");
		lAssignPublic.start();
    lAssignPublic.assign("P_UG_ID", ""
                      + resolve("%P_UG_ID%", Dialog.ESCAPING.NONE) + "");
		lAssignPublic.finish();

		// The user lookup runs only when a user id was given; with an empty P_UG_ID, this query
		// supplies no row for the USER_* and GROUP_NAME placeholders.
		if (!resolve("%P_UG_ID%").equals("")) {
			Sql sql = newSql();
			sql.start();
      sql.append("SELECT\n");
      sql.append("i.UG_ID\t\t\t\tUSER_ID,\n");
      sql.append("i.UG_NAME\t\t\tUSER_NAME,\n");
      sql.append("i.DISPLAYNAME\t\tUSER_DISPLAYNAME,\n");
      sql.append("i.ROLE_ID\t\t\tUSER_ROLE_ID,\n");
      sql.append("i.role_description\tUSER_ROLE_DESCRIPTION,\n");
      sql.append("i.ORG_ID\t\t\tUSER_ORG_ID,\n");
      sql.append("i.EMAILADDRESS\t\tUSER_EMAILADDRESS,\n");
      
      sql.append("nvl(g.displayname, g.ug_name) group_name\n");
      // Parameters bind to the ? markers in the order they are added: THIS_USER_ID fills the first
      // argument of userbyid and P_UG_ID the second, so swapping these calls swaps the arguments.
      sql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),
                                  Sql.InOutType.IN);
      sql.addParameters(resolve("%P_UG_ID%", Dialog.ESCAPING.NONE),
                                    Sql.InOutType.IN);
      sql.append("FROM gen_AUTHORIZATION.userbyid(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))i\n");
      // The left joins keep the user row when no parent group exists; group_name prefers the
      // group's displayname over its ug_name and is null without a group.
      sql.append("left join gen_ug_childs c on c.child_ug_id = i.ug_id\n");
      sql.append("left join gen_ug g on g.ug_id = c.ug_id\n");
			sql.finish();

		}

	 	// Role list sorted by description, registered under the id "listrole" so that a Loop can
	 	// address it by name.
	 	Sql sql20 = newSql();
    sql20.setId("listrole");
		sql20.start();
		sql20.append("SELECT\n");
    sql20.append("ROLE_ID,\n");
		sql20.append("ROLE_CODE,\n");
		sql20.append("ROLE_DESCRIPTION\n");
		sql20.append("FROM GEN_ROLES\n");
		sql20.append("ORDER BY ROLE_DESCRIPTION\n");
		sql20.finish();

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
		// The title joins row 0 of cTranslations with the resolved user name; every other
		// attribute is spliced in through resolve.
		print("<diag revision=\"$Revision: 1.2 $\" name=\""
			+ cTranslations[0][iLanguageIdx] + " " + resolve("%USER_NAME%") + "\" klantlogo=\""
			+ resolve("%COMM_LOGO%") + "\" " + "id=\"" + resolve("%cddid%")
			+ "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\""
      + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%")
			+ "\" base=\"" + resolve("%DD_PUB_BASE_URL%")
			+ "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");


		// Name
		print("<attrset>");
  	// Each attrset pairs a translation row (rows 1 to 4) as label with the matching resolved user
  	// column as content.
  	print("<attr id=\"USER_NAME\" fieldtype=\"labelfield\" " + "label=\""
    			+ cTranslations[1][iLanguageIdx] + "\">");
		print("<content>");
  	print("" + resolve("%USER_NAME%") + "");
	  print("</content>");
  	print("</attr>");
	  print("</attrset>");
	  
	  
	  // Display name
		print("<attrset>");
  	print("<attr id=\"DISPLAYNAME\" fieldtype=\"labelfield\" " + "label=\""
    			+ cTranslations[2][iLanguageIdx] + "\">");
		print("<content>");
  	print("" + resolve("%USER_DISPLAYNAME%") + "");
	  print("</content>");
  	print("</attr>");
	  print("</attrset>");
	  
	  // E-mail address
		print("<attrset>");
  	print("<attr id=\"EMAILADDRESS\" fieldtype=\"labelfield\" " + "label=\""
    			+ cTranslations[3][iLanguageIdx] + "\">");
		print("<content>");
  	print("" + resolve("%USER_EMAILADDRESS%") + "");
	  print("</content>");
  	print("</attr>");
	  print("</attrset>");

 	
  	// Group
		print("<attrset>");
  	print("<attr id=\"GROUP_NAME\" fieldtype=\"labelfield\" " + "label=\""
    			+ cTranslations[4][iLanguageIdx] + "\">");
		print("<content>");
  	print("" + resolve("%GROUP_NAME%") + "");
	  print("</content>");
  	print("</attr>");
	  print("</attrset>");


	  // Close button
		print("<attrset>");
		// Its content is the dialog URL plus endstream and the current cmode; the & is written as
		// &amp; so the printed text stays well-formed XML.
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""
        + cTranslations[5][iLanguageIdx] + "\" fspan=\"1\" "
  			+ "mode=\"" + resolve("%BUTTON_MODE%") + "\">");
		print("<content>");
		print("" + resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%")
      				+ "");
		print("</content>");
		print("</attr>");
		print("</attrset>");

    print("</diag>");
  }

	/**
	 * Submit does only the role check and language lookup, so it either returns or throws
	 * CheyenneAuthorizationException.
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
	 * Position 0 is null so that indexes line up with cTranslations columns, where column 0 holds
	 * the key: index 1 selects the nl text and 2 the en text.
	 */
	private final static String[] cLanguages = { null, "nl", "en" };

	/**
	 * Each row holds a key, the nl text and the en text; dialogSection reads rows 0 to 5 by
	 * position, so inserting a row shifts every later label.
	 */
	private final static String[][] cTranslations = {
  	{ "UserView.cap", "Gebruiker", "Gebruiker" },  		//0
    { "UserName.lbl", "Gebruikersnaam", "Gebruikersnaam" },
    { "NickName.lbl", "Weergave naam", "Display name" },
		{ "EmailAddress.lbl", "E-mailadres", "Emailaddress" },
		{ "Group.lbl", "Groep", "Group" },
		{ "Close.cmd", "Afsluiten", "Close" }
  };

}
