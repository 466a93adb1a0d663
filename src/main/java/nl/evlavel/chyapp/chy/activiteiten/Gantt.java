/*
 * Builds the page for a Gantt chart dialog on the Cheyenne dialog engine. loadSection stores lock
 * flags, navigation buttons, link targets, paging values and the add link as named values.
 * dialogSection prints the diag markup that embeds the chart, and submitSection redirects back
 * with the search parameters. Each of the three sections first repeats the same role check against
 * the "role" annotation and refreshes iLanguageIdx, so each can throw
 * CheyenneAuthorizationException on its own before doing any work. The chart's rows are not
 * queried here; the markup only points the chart at the activiteiten.gantt_dialoog URL in JSON
 * mode through data-url.
 */
package nl.evlavel.chyapp.chy.activiteiten;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class Gantt extends Dialog {

	/**
	 * Position of the current language in cLanguages, recomputed at the start of every section.
	 */
	private int iLanguageIdx;

	/**
	 * Comma-separated list of roles allowed in this dialog, read from the "role" annotation at the
	 * start of each section.
	 */
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
		// Sets the allowed roles to the single role "user", which each section reads back through
		// getAnnotation("role").
		setAnnotation("role", "user");
	} // initialize()

	protected void loadSection() {
		// Role authorization
		iAuthRoles = getAnnotation("role");
		// A null annotation skips the whole check.
		if (iAuthRoles != null) {
			String role = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			// A missing or empty role is refused with its own message before the list test runs.
			if (role == null || role.equals("")) {
				// No active role found
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			}
			// Wrapping both sides in commas makes this an exact list-member test: with roles
			// "user", role "user" gives ",user," inside ",user," and passes, while "use" gives
			// ",use," and fails, though a plain substring test would have let it through.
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
			// Registers "true" as the default value for both lock assignments below.
			locks.setDefault("true");
			locks.start();
			locks.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
			locks.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
			locks.finish();
		}
		{
			//<sql>
			Sql navSql = newSql();
			// The id "nav_btns" names this result set so other components can refer to its rows,
			// the same way setOver("act") does in the agenda dialog.
			navSql.setId("nav_btns");
			navSql.start();
			navSql.append("select n.nav_id,\n");
			navSql.append("n.label,\n");
			navSql.append("n.context_id,\n");
			navSql.append("n.url,\n");
			navSql.append("ct.dialog,\n");
			// Maps type OVBUTTON to the target kpwindowoverlay and every other type, here only
			// BUTTON given the where clause, to kpwindowb2.
			navSql.append("decode(n.type,'OVBUTTON','kpwindowoverlay','kpwindowb2') diag_target\n");
			navSql.append("from xam_navigation n\n");
			navSql.append("left outer join xam_context c on n.context_id = c.context_id\n");
			navSql.append("left outer join xam_contexttype ct on c.contexttype_id = ct.contexttype_id\n");
			// Parameters bind to the ? placeholders in the order they are added, so each
			// addParameters call sits just before the line holding its ?; here P_NAV_ID fills the
			// parent_id test.
			navSql.addParameters(resolve("%P_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			navSql.append("where n.parent_id = kp_util.sanatizenumber(?) and\n");
			navSql.append("n.type in ('BUTTON','OVBUTTON')\n");
			navSql.addParameters(resolve("%THIS_GROUP_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			// Array overlap test: a button is listed when its roles array shares at least one
			// number with THIS_GROUP_ID split on commas; for example "3,7" becomes {3,7} and
			// matches roles {7,12}.
			navSql.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
			navSql.append("order by n.nav_order\n");
			navSql.finish();
		}
		// In overlay mode all five link and control targets are forced to kpwindowoverlay;
		// otherwise each target may be replaced by its OVERWRITE_ counterpart.
		if ((resolve("%cmode%").contains("overlay"))) {
			{
				//<assign>
				Assign topControls = newAssign();
				topControls.start();
				topControls.assign("DEFAULT_TARGET_TOPCONTROLS", "kpwindowoverlay");
				topControls.finish();
			}
			{
				//<assign>
				Assign diagControls = newAssign();
				diagControls.start();
				diagControls.assign("DEFAULT_TARGET_DIAGCONTROLS", "kpwindowoverlay");
				diagControls.finish();
			}
			{
				//<assign>
				Assign listLinks = newAssign();
				listLinks.start();
				listLinks.assign("DEFAULT_TARGET_LISTLINKS", "kpwindowoverlay");
				listLinks.finish();
			}
			{
				//<assign>
				Assign listControls = newAssign();
				listControls.start();
				listControls.assign("DEFAULT_TARGET_LISTCONTROLS", "kpwindowoverlay");
				listControls.finish();
			}
			{
				//<assign>
				Assign moreButtons = newAssign();
				moreButtons.start();
				moreButtons.assign("DEFAULT_TARGET_MOREBUTTONS", "kpwindowoverlay");
				moreButtons.finish();
			}
		} else {
			{
				//<assign>
				Assign topControls = newAssign();
				// The current DEFAULT_TARGET_TOPCONTROLS value is given as the default and the
				// OVERWRITE_ value as the assignment; the four blocks below repeat this pattern
				// for their own targets.
				topControls.setDefault("" + resolve("%DEFAULT_TARGET_TOPCONTROLS%", ESCAPING.NONE) + "");
				topControls.start();
				topControls.assign("DEFAULT_TARGET_TOPCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_TOPCONTROLS%", ESCAPING.NONE) + "");
				topControls.finish();
			}
			{
				//<assign>
				Assign diagControls = newAssign();
				diagControls.setDefault("" + resolve("%DEFAULT_TARGET_DIAGCONTROLS%", ESCAPING.NONE) + "");
				diagControls.start();
				diagControls.assign("DEFAULT_TARGET_DIAGCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_DIAGCONTROLS%", ESCAPING.NONE) + "");
				diagControls.finish();
			}
			{
				//<assign>
				Assign listLinks = newAssign();
				listLinks.setDefault("" + resolve("%DEFAULT_TARGET_LISTLINKS%", ESCAPING.NONE) + "");
				listLinks.start();
				listLinks.assign("DEFAULT_TARGET_LISTLINKS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTLINKS%", ESCAPING.NONE) + "");
				listLinks.finish();
			}
			{
				//<assign>
				Assign listControls = newAssign();
				listControls.setDefault("" + resolve("%DEFAULT_TARGET_LISTCONTROLS%", ESCAPING.NONE) + "");
				listControls.start();
				listControls.assign("DEFAULT_TARGET_LISTCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTCONTROLS%", ESCAPING.NONE) + "");
				listControls.finish();
			}
			{
				//<assign>
				Assign moreButtons = newAssign();
				moreButtons.setDefault("" + resolve("%DEFAULT_TARGET_MOREBUTTONS%", ESCAPING.NONE) + "");
				moreButtons.start();
				moreButtons.assign("DEFAULT_TARGET_MOREBUTTONS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_MOREBUTTONS%", ESCAPING.NONE) + "");
				moreButtons.finish();
			}
		}
		{
			//<assign>
			Assign itemsPerPage = newAssign();
			// Registers 10 as the default for ITEMS_PER_PAGE, which the paging query below reads
			// back.
			itemsPerPage.setDefault("10");
			itemsPerPage.start();
			itemsPerPage.assign("ITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
			itemsPerPage.finish();
		}
		{
			//<sql>
			Sql pagesSql = newSql();
			pagesSql.start();
			pagesSql.append("select\n");
			// COUNTALL is read as a comma list, and only its first element, passed through
			// sanatizenumber, becomes TOTAL_ITEMS.
			pagesSql.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), Sql.InOutType.IN);
			pagesSql.append("kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')) TOTAL_ITEMS,\n");
			pagesSql.append("current_first\tCURRENTFIRST,\n");
			pagesSql.append("current_last\tCURRENTLAST,\n");
			pagesSql.append("total_pages\t\tTOTAL_PAGES,\n");
			pagesSql.append("next_page\t\tNEXT_PAGE,\n");
			pagesSql.append("prev_page\t\tPREV_PAGE,\n");
			pagesSql.append("pagerstart\t\tFIRST_PAGE,\n");
			pagesSql.append("pagerend\t\tLAST_PAGE\n");
			// These three parameters fill the three ? of calculate_pages in order: page index,
			// items per page, then the first element of COUNTALL once more. The earlier COUNTALL
			// parameter already took the ? in the select list.
			pagesSql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
			pagesSql.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
			pagesSql.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), Sql.InOutType.IN);
			// The calculate_pages columns are aliased to FIRST_PAGE and LAST_PAGE among others,
			// the same names the pager query below resolves.
			pagesSql.append("from kp_util.calculate_pages(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')))\n");
			pagesSql.finish();
		}
		{
			//<sql>
			Sql pagerSql = newSql();
			pagerSql.setId("listpagenumber");
			pagerSql.start();
			pagerSql.append("SELECT\n");
			pagerSql.append("list_number\tPAGER\n");
			pagerSql.addParameters(resolve("%FIRST_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
			pagerSql.addParameters(resolve("%LAST_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
			// Produces PAGER rows from the FIRST_PAGE and LAST_PAGE bounds under the id
			// listpagenumber.
			pagerSql.append("FROM kp_util.LIST_NUMBER(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
			pagerSql.finish();
		}
		{
			//<assign>
			Assign pageCall = newAssign();
			pageCall.start();
			// Query string for reloading this dialog with its search, navigation, page size,
			// dashboard flag and instance. Its values are inserted without escaping, unlike the
			// URL-escaped values in submitSection's redirect.
			pageCall.assign("PAGE_CALL", "" + resolve("%cddid%", ESCAPING.NONE) + "&P_SEARCH=" + resolve("%P_SEARCH%", ESCAPING.NONE) + "&P_NAV_ID=" + resolve("%P_NAV_ID%", ESCAPING.NONE) + "&ITEMS_PER_PAGE=" + resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "&P_DASHBOARD_VIEW=" + resolve("%P_DASHBOARD_VIEW%", ESCAPING.NONE) + "&INSTANCE_ID=" + resolve("%INSTANCE_ID%", ESCAPING.NONE) + "");
			pageCall.finish();
		}
		{
			//<assign>
			Assign addLinkSuffix = newAssign();
			addLinkSuffix.start();
			// ADD_LINK_SUFFIX is assigned before the branch below because both branches read it
			// back through %ADD_LINK_SUFFIX%.
			addLinkSuffix.assign("ADD_LINK_SUFFIX", "&P_CONTEXT_CODE=ACT&P_ACTION=add&P_NAV_ID=" + resolve("%P_NAV_ID%", ESCAPING.NONE) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", ESCAPING.NONE) + "");
			addLinkSuffix.finish();
		}
		// With no P_ADD_CONTEXT_DIAG the add link opens xam.instance_addedit; otherwise that
		// dialog name is used, and the suffix is appended in the same resolve call.
		if ((resolve("%P_ADD_CONTEXT_DIAG%").equals(""))) {
			{
				//<assign>
				Assign addLink = newAssign();
				addLink.start();
				addLink.assign("ADD_LINK", "" + resolve("%DD_URL%", ESCAPING.NONE) + "=xam.instance_addedit" + resolve("%ADD_LINK_SUFFIX%", ESCAPING.NONE) + "");
				addLink.finish();
			}
		} else {
			{
				//<assign>
				Assign addLink = newAssign();
				addLink.start();
				addLink.assign("ADD_LINK", "" + resolve("%DD_URL%", ESCAPING.NONE) + "=" + resolve("%P_ADD_CONTEXT_DIAG%%ADD_LINK_SUFFIX%", ESCAPING.NONE) + "");
				addLink.finish();
			}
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

		// Opens the diag root element, whose attributes are all filled from resolved settings; the
		// closing tag is printed at the end whether or not the chart is added.
		print("<diag revision=\"$Revision: 1.1 $\" name=\"Gantt chart\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" " +
				"id=\"" + resolve("%cddid%") + "\" " +
				"debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" " +
				"css=\"" + resolve("%%cmode%_CSS%") + "\" " +
				"user=\"" + resolve("%cusername%") + "\" " +
				"base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" " +
				"sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		// Only the exact string "true" adds the chart; any other value, including an empty one,
		// leaves an empty diag element.
		if ((resolve("%P_DASHBOARD_VIEW%").equals("true"))) {
			print("<grid class=\"ganttsize\">");
			print("<attrset>");
			// Ampersands are written as &amp; because the URL sits inside an XML attribute. The
			// chart fetches its data with cmode=json.
			print("<attr id=\"gantt\" fieldtype=\"gantt\" data-url=\"" + resolve("%DD_URL%") + "=activiteiten.gantt_dialoog&amp;cmode=json" +
						"&amp;P_PROJ_ID=" + resolve("%P_PROJ_ID%") + "\" " + 
					"height=\"400px\" project_id=\"" + resolve("%P_PROJ_ID%") + "\" context_id=\"1040\" parent_context_id=\"1022\">");
			print("</attr>");
			print("</attrset>");
			print("</grid>");
		}
		print("</diag>");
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

		// The target must be exactly "search" or "Submit"; the comma wrapping keeps "Sub", for
		// example, from matching. Any other target returns without a redirect.
		if ((",search,Submit,".contains("," + getTarget() + ","))) {
			{
				//<redirect>
				Redirect redirect = newRedirect();
				redirect.start();
				// Every value is URL-escaped, and the search field F_SEARCH is carried forward as
				// P_SEARCH, the name loadSection reads when it builds PAGE_CALL.
				redirect.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "&P_NAV_ID=" + resolve("%P_NAV_ID%", ESCAPING.URL) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", ESCAPING.URL) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", ESCAPING.URL) + "&SORT=" + resolve("%SORT%", ESCAPING.URL) + "&P_SEARCH=" + resolve("%F_SEARCH%", ESCAPING.URL) + "&P_SELECT=" + resolve("%P_SELECT%", ESCAPING.URL) + "");
				redirect.finish();
			}
		}

	} // submitSection()

	/**
	 * Translations
	 */
	private static final String[] cLanguages = { null, "nl", "en" };
	private static final String[][] cTranslations = {};

} // class Gantt
