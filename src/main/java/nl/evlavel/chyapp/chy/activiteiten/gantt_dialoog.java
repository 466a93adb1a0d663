/*
 * Serves the data for a Gantt chart as item markup. loadSection checks the caller's role, sets
 * lock and window-target variables, and runs named queries for navigation buttons, activities and
 * projects; the activity and project queries are narrowed by optional project, organisation and
 * user ids. dialogSection repeats the role check, then walks the "project" rows and after them the
 * "act" rows, printing one item per row, and each activity points to its project through parent.
 * The render loops find the query results through the ids that loadSection sets, so loop names and
 * query ids must stay matched. submitSection only repeats the role check and language lookup.
 */
package nl.evlavel.chyapp.chy.activiteiten;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class gantt_dialoog extends Dialog {
	/**
	* Initialization
	*/
	protected void initialize() {
		//legacyMode
		setLegacyMode(false);
        // Each section reads this annotation back for its role check, so "user" is the only role
        // let through here; changing it changes access for all three sections.
        setAnnotation("role", "user");
	}

	/**
	* Load section
	*/
	protected void loadSection() {
		//Authorisation
		iAuthRoles = getAnnotation("role");
		// The role check runs only when the annotation is set: an empty or missing role fails at
		// once, and otherwise the role must be a whole entry of the comma list. Both sides are
		// wrapped in commas so that matches are exact, e.g. roles "admin,user" become
		// ",admin,user," which contains ",user," but not ",superuser,".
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

		// LOCK_LIB and LOCK_USERMANAGEMENT are copied from their page variables, and "true" is
		// handed to setDefault for this assignment.
		Assign lAssign1 = newAssign();	
		lAssign1.setDefault("true");
		lAssign1.start();
		lAssign1.assign("LOCK_LIB","" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
		lAssign1.assign("LOCK_USERMANAGEMENT","" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
		lAssign1.finish();
		//navigationbar_array
		Sql lSql2 = newSql();	
		// The id "nav_btns" is how other parts of the dialog reach this result set.
		lSql2.setId("nav_btns");	
		lSql2.start();
		lSql2.append("select n.nav_id,\n");
		lSql2.append("n.label,\n");
		lSql2.append("n.context_id,\n");
		lSql2.append("n.url,\n");
		lSql2.append("ct.dialog,\n");
		// OVBUTTON rows open in kpwindowoverlay, and every other selected type (only BUTTON passes
		// the where clause) opens in kpwindowb2.
		lSql2.append("decode(n.type,'OVBUTTON','kpwindowoverlay','kpwindowb2') diag_target\n");
		lSql2.append("from xam_navigation n\n");
		lSql2.append("left outer join xam_context c on n.context_id = c.context_id\n");
		lSql2.append("left outer join xam_contexttype ct on c.contexttype_id = ct.contexttype_id\n");
		// Parameters bind in the order they are added, so the P_NAV_ID value must be added before
		// THIS_GROUP_ID to match the two placeholders below.
		lSql2.addParameters(resolve("%P_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql2.append("where n.parent_id = kp_util.sanatizenumber(?) and\n");
		lSql2.append("n.type in ('BUTTON','OVBUTTON')\n");
		lSql2.addParameters(resolve("%THIS_GROUP_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		// The group id string is split on commas into a numeric array, e.g. "3,7" becomes {3,7},
		// and a button is kept when its roles array shares at least one element with it.
		lSql2.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
		lSql2.append("order by n.nav_order\n");
		lSql2.finish();
		//Default diagram target values when in diagram dialoog
		if(resolve("%cmode%").contains("overlay")) {
			Assign lAssign3 = newAssign();
			lAssign3.start();
			lAssign3.assign("DEFAULT_TARGET_TOPCONTROLS","kpwindowoverlay");
			lAssign3.finish();
			Assign lAssign4 = newAssign();
			lAssign4.start();
			lAssign4.assign("DEFAULT_TARGET_DIAGCONTROLS","kpwindowoverlay");
			lAssign4.finish();
			Assign lAssign5 = newAssign();
			lAssign5.start();
			lAssign5.assign("DEFAULT_TARGET_LISTLINKS","kpwindowoverlay");
			lAssign5.finish();
			Assign lAssign6 = newAssign();
			lAssign6.start();
			lAssign6.assign("DEFAULT_TARGET_LISTCONTROLS","kpwindowoverlay");
			lAssign6.finish();
			Assign lAssign7 = newAssign();
			lAssign7.start();
			lAssign7.assign("DEFAULT_TARGET_MOREBUTTONS","kpwindowoverlay");
			lAssign7.finish();
		} else {
			// Outside overlay mode each target takes the value of its OVERWRITE_ counterpart, and
			// its present value is passed to setDefault.
			Assign lAssign8 = newAssign();
			lAssign8.setDefault("" + resolve("%DEFAULT_TARGET_TOPCONTROLS%", ESCAPING.NONE) + "");
			lAssign8.start();
			lAssign8.assign("DEFAULT_TARGET_TOPCONTROLS","" + resolve("%OVERWRITE_DEFAULT_TARGET_TOPCONTROLS%", ESCAPING.NONE) + "");
			lAssign8.finish();
			Assign lAssign9 = newAssign();
			lAssign9.setDefault("" + resolve("%DEFAULT_TARGET_DIAGCONTROLS%", ESCAPING.NONE) + "");
			lAssign9.start();
			lAssign9.assign("DEFAULT_TARGET_DIAGCONTROLS","" + resolve("%OVERWRITE_DEFAULT_TARGET_DIAGCONTROLS%", ESCAPING.NONE) + "");
			lAssign9.finish();
			Assign lAssign10 = newAssign();
			lAssign10.setDefault("" + resolve("%DEFAULT_TARGET_LISTLINKS%", ESCAPING.NONE) + "");
			lAssign10.start();
			lAssign10.assign("DEFAULT_TARGET_LISTLINKS","" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTLINKS%", ESCAPING.NONE) + "");
			lAssign10.finish();
			Assign lAssign11 = newAssign();
			lAssign11.setDefault("" + resolve("%DEFAULT_TARGET_LISTCONTROLS%", ESCAPING.NONE) + "");
			lAssign11.start();
			lAssign11.assign("DEFAULT_TARGET_LISTCONTROLS","" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTCONTROLS%", ESCAPING.NONE) + "");
			lAssign11.finish();
			Assign lAssign12 = newAssign();
			lAssign12.setDefault("" + resolve("%DEFAULT_TARGET_MOREBUTTONS%", ESCAPING.NONE) + "");
			lAssign12.start();
			lAssign12.assign("DEFAULT_TARGET_MOREBUTTONS","" + resolve("%OVERWRITE_DEFAULT_TARGET_MOREBUTTONS%", ESCAPING.NONE) + "");
			lAssign12.finish();
		}
		//Activities to render
		Sql lSql13 = newSql();	
		// The id "act" must match the setOver call in dialogSection, and the aliases below are the
		// names the render loop resolves.
		lSql13.setId("act");	
		lSql13.start();
		lSql13.append("select \t\tw_act_naam ACTNAAM,\n");
		lSql13.append("w_proj PROJ_ID,\n");
		lSql13.append("w_proj_txt PROJNAAM,\n");
		lSql13.append("w_status_txt STATUS,\n");
		lSql13.append("w_gepl_start START_ACT,\n");
		lSql13.append("w_gepl_eind EIND_ACT,\n");
		lSql13.append("instance_id INSTANCE_ID_ACT\n");
		lSql13.append("from \t\tbp_act_vw\n");
		// Each filter needs its value twice, once for kp_util.is_empty and once for the
		// comparison. When P_PROJ_ID is empty the first test is 1 and the project filter drops
		// out, and the organisation and user filters work the same way.
		lSql13.addParameters(resolve("%P_PROJ_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql13.addParameters(resolve("%P_PROJ_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql13.append("where (kp_util.is_empty(?)=1 or w_proj=kp_util.sanatizenumber(?))\n");
		lSql13.addParameters(resolve("%P_ORG_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql13.addParameters(resolve("%P_ORG_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql13.append("AND (kp_util.is_empty(?)=1 or w_org=kp_util.sanatizenumber(?))\n");
		lSql13.addParameters(resolve("%P_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql13.addParameters(resolve("%P_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql13.append("AND (kp_util.is_empty(?)=1 or w_betrokken=kp_util.sanatizenumber(?))\n");
		lSql13.append("ORDER BY w_gepl_start, w_gepl_eind\n");
		lSql13.finish();
		//Projects to render
		Sql lSql14 = newSql();	
		// The id "project" feeds the first render loop. Only the project id filters these rows, so
		// P_ORG_ID and P_USER_ID do not narrow the projects.
		lSql14.setId("project");	
		lSql14.start();
		lSql14.append("select\n");
		lSql14.append("w_proj_naam PROJNAAM,\n");
		lSql14.append("w_gepl_start START_PROJ,\n");
		lSql14.append("w_gepl_eind EIND_PROJ,\n");
		lSql14.append("instance_id INSTANCE_ID_PROJ\n");
		lSql14.append("from \t\tbp_proj_vw\n");
		lSql14.addParameters(resolve("%P_PROJ_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql14.addParameters(resolve("%P_PROJ_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql14.append("where (kp_util.is_empty(?)=1 or instance_id=kp_util.sanatizenumber(?))\n");
		lSql14.append("ORDER BY w_gepl_start, w_gepl_eind\n");
		lSql14.finish();
		//DiagDialoog call
		Assign lAssign15 = newAssign();
		lAssign15.start();
		// Joins three page variables into one query string, e.g. cddid "x", INSTANCE_ID 5 and
		// P_CONTEXT_ID 2 give "x&INSTANCE_ID=5&P_CONTEXT_ID=2".
		lAssign15.assign("PAGE_CALL","" + resolve("%cddid%", ESCAPING.NONE) + "&INSTANCE_ID=" + resolve("%INSTANCE_ID%", ESCAPING.NONE) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", ESCAPING.NONE) + "");
		lAssign15.finish();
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

		// Projects are printed before activities, and both use the same item layout so the client
		// can read them as one list.
		print("<json>");
		Loop lLoop31 = newLoop();
		lLoop31.setOver("project");
		lLoop31.start();
		while(lLoop31.isTrue()) {
			print("<item>");
			print("<id>");
			// A project item has an empty parent, which marks it as a top-level bar.
			print("" + resolve("%INSTANCE_ID_PROJ%") + "");
			print("</id>");
			print("<parent>");
			print("</parent>");
			print("<name>");
			print("" + resolve("%PROJNAAM%") + "");
			print("</name>");
			print("<date_from>");
			print("" + resolve("%START_PROJ%") + "");
			print("</date_from>");
			print("<date_to>");
			print("" + resolve("%EIND_PROJ%") + "");
			print("</date_to>");
			print("<desc>");
			print("</desc>");
			print("<overlay_url>");
			// The ampersands are written as &amp; because the URL sits inside markup.
			print("" + resolve("%DD_URL%") + "=gantt.dialoog&amp;INSTANCE_ID=" + resolve("%INSTANCE_ID_PROJ%") + "&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "");
			print("</overlay_url>");
			print("<post_url>");
			print("</post_url>");
			print("</item>");
		}
		lLoop31.finish();
		Loop lLoop48 = newLoop();
		lLoop48.setOver("act");
		lLoop48.start();
		while(lLoop48.isTrue()) {
			print("<item>");
			print("<id>");
			print("" + resolve("%INSTANCE_ID_ACT%") + "");
			print("</id>");
			print("<parent>");
			// PROJ_ID holds the project's instance id, which is the same value printed as a
			// project item's id, so activities nest under their project.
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
			print("</item>");
		}
		lLoop48.finish();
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

	}

	//item attributes
	private int iLanguageIdx;
	private String iAuthRoles;
	/**
	 * Passed to getLanguageIdx to set iLanguageIdx; entry 0 is null, then "nl" and "en".
	 */
	private final static String[] cLanguages = {null,"nl","en"};
	private final static String[][] cTranslations = new String[][]{};

	/**
	 * Shared by every instance of this dialog and used to log the current and required roles.
	 */
	private static Logger log4j = Log4jUtil.createLogger();

}
