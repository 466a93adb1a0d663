/*
 * Renders a paged, searchable list of users for the roles admin or beheerder, and switches a
 * user's active flag on or off. The sections share state through resolved %NAME% variables.
 * loadSection checks the role and settles page size, page index and search text. It then runs
 * three queries in order, each feeding the next: the user page with its total count, the paging
 * figures, and the page-number range. dialogSection checks the role again and prints the list as
 * XML markup from those results, and submitSection handles the activate, deactivate and search
 * targets that the markup posts back, ending with a redirect.
 */
package nl.evlavel.chyapp.chy.admin;

public class userlist extends nl.evlavel.cheyenne.engine.Dialog {
	/**
	 * Column index into cTranslations, set by getLanguageIdx(cLanguages) after the role check at
	 * the start of each section.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated allowed roles, read again from the "role" annotation by every section; a
	 * null value skips the role check entirely.
	 */
	private String iAuthRoles;
	private static org.apache.log4j.Logger log4j = nl.knowledgeplaza.util.Log4jUtil.createLogger();

	@Override
	protected void initialize() {
		setLegacyMode(false);

		// Roles allowed to open this dialog, read back through getAnnotation("role") by all three
		// sections. Names are compared whole, so the list must stay comma-separated without
		// spaces: ",admin, beheerder," would not match the role "beheerder".
		setAnnotation("role", "admin,beheerder");
	}

	@Override
	protected void loadSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles!=null){
			String lRole = getRole();
			// Logs the current and required roles at info level each time a section runs.
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			// A null or empty role is refused with its own message before the list comparison.
			if (lRole==null || lRole.equals("")){
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");      
			}
			// Wrapping both sides in commas makes this a whole-name match: role "admin" becomes
			// ",admin," and is found in ",admin,beheerder,", while "adm" becomes ",adm," and is
			// not.
			if (  !(","+iAuthRoles+",").contains("," + lRole + ",") ){      
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");      
			}
		}    

		iLanguageIdx = getLanguageIdx(cLanguages);
		/*
		 * LoadSection: store page size in context (session) variable
		 */
		{
			// A page size is written to session scope only when it is non-empty and differs from
			// the session copy, so a chosen size is kept for later requests that send none.
			if (!resolve("%ITEMS_PER_PAGE%").equals("") && !resolve("%ITEMS_PER_PAGE%").equals(resolve("%ctxITEMS_PER_PAGE%"))) {
				nl.evlavel.cheyenne.engine.components.Assign cmoAssign_ASSIGN = null;
				cmoAssign_ASSIGN = newAssign();
				cmoAssign_ASSIGN.setScope("session");
				cmoAssign_ASSIGN.setDefault("10");
				cmoAssign_ASSIGN.start();
				cmoAssign_ASSIGN.assign("ctxITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
				cmoAssign_ASSIGN.finish();
			}
		}
		/*
		 * LoadSection: Assign page-size variable
		 */
		{
			nl.evlavel.cheyenne.engine.components.Assign cmoAssign_ASSIGN = null;
			cmoAssign_ASSIGN = newAssign();
			// ITEMS_PER_PAGE is reassigned from the request, with the session value as its
			// default; both the list query and the paging query read it.
			cmoAssign_ASSIGN.setDefault("" + resolve("%ctxITEMS_PER_PAGE%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
			cmoAssign_ASSIGN.start();
			cmoAssign_ASSIGN.assign("ITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
			cmoAssign_ASSIGN.finish();
		}
		/*
		 * LoadSection: Assign PAGE_INDEX variable
		 */
		{
			nl.evlavel.cheyenne.engine.components.Assign cmoAssign_ASSIGN = null;
			cmoAssign_ASSIGN = newAssign();
			// Page index defaults to 1; the offset below subtracts 1, so page 1 starts at row 0.
			cmoAssign_ASSIGN.setDefault("1");
			cmoAssign_ASSIGN.start();
			cmoAssign_ASSIGN.assign("PAGE_INDEX", "" + resolve("%PAGE_INDEX%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
			cmoAssign_ASSIGN.finish();
		}
		/*
		 * LoadSection: Assign P_SEARCH
		 */
		{
			nl.evlavel.cheyenne.engine.components.Assign cmoAssign_ASSIGN = null;
			cmoAssign_ASSIGN = newAssign();
			cmoAssign_ASSIGN.start();
			cmoAssign_ASSIGN.assign("P_SEARCH", "" + resolve("%P_SEARCH%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
			cmoAssign_ASSIGN.finish();
		}
		/*
		 * LoadSection: Ophalen Gebruikersoverzicht
		 */
		{
			nl.evlavel.cheyenne.engine.components.Sql cmoSql_SQL = null;
			cmoSql_SQL = newSql();
			// The id "list" names this result set: dialogSection loops over it with
			// setOver("list"), and the paging step reads its COUNTALL.
			cmoSql_SQL.setId("list");
			cmoSql_SQL.start();
			cmoSql_SQL.append("SELECT\n");
			cmoSql_SQL.append("u.ug_id,\n");
			cmoSql_SQL.append("u.ug_name,\n");
			cmoSql_SQL.append("u.displayname,\n");
			cmoSql_SQL.append("u.role_code,\n");
			cmoSql_SQL.append("u.role_description,\n");
			cmoSql_SQL.append("u.is_active,\n");
			// string_agg joins the display name, or the name when that is null, of every parent
			// group found through gen_ug_childs. The left joins keep users who have no group;
			// their group_name is then null.
			cmoSql_SQL.append("string_agg(nvl(g.displayname, g.ug_name), ',') group_name,\n");
			// The window count is taken over the grouped rows before LIMIT applies, so every row
			// of the page carries the total number of matching users, not the page size.
			cmoSql_SQL.append("COUNT (*) OVER () countall\n");
			// Parameters bind by position, so the addParameters calls must stay in placeholder
			// order: the user id and search text here for the two ? in search(), then three more
			// for LIMIT and OFFSET.
			cmoSql_SQL.addParameters(resolve("%THIS_USER_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
			cmoSql_SQL.addParameters(resolve("%P_SEARCH%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
			cmoSql_SQL.append("FROM gen_authorization.search(kp_util.sanatizenumber(?), 0::numeric,?) u\n");
			cmoSql_SQL.append("left join gen_ug_childs c on c.child_ug_id = u.ug_id\n");
			cmoSql_SQL.append("left join gen_ug g on g.ug_id = c.ug_id\n");
			cmoSql_SQL.append("group by u.ug_id,\n");
			cmoSql_SQL.append("u.ug_name,\n");
			cmoSql_SQL.append("u.displayname,\n");
			cmoSql_SQL.append("u.role_code,\n");
			cmoSql_SQL.append("u.role_description,u.is_active\n");
			cmoSql_SQL.append("order by u.ug_name\n");
			// Size, index and size fill LIMIT ? offset ((? - 1) * ?): a size of 10 on page 3 gives
			// LIMIT 10 OFFSET 20, that is rows 21 to 30.
			cmoSql_SQL.addParameters(resolve("%ITEMS_PER_PAGE%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
			cmoSql_SQL.addParameters(resolve("%PAGE_INDEX%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
			cmoSql_SQL.addParameters(resolve("%ITEMS_PER_PAGE%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
			cmoSql_SQL.append("LIMIT kp_util.sanatizenumber(?) offset ((kp_util.sanatizenumber(?) - 1)*kp_util.sanatizenumber(?))\n");
			cmoSql_SQL.finish();
		}
		/*
		 * LoadSection: Calculate Paging
		 */
		{
			// This query must run after "list", whose COUNTALL it reads, and before
			// "listpagenumber", which reads the FIRST_PAGE and LAST_PAGE it produces.
			nl.evlavel.cheyenne.engine.components.Sql cmoSql_SQL = null;
			cmoSql_SQL = newSql();
			cmoSql_SQL.start();
			cmoSql_SQL.append("select\n");
			cmoSql_SQL.addParameters(resolve("%COUNTALL%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
			// LIST_ELEMENT(?, 1, ',') keeps the first comma-separated element of COUNTALL; every
			// row of the list query holds the same window total, so the first element is enough.
			cmoSql_SQL.append("kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')) TOTAL_ITEMS,\n");
			cmoSql_SQL.append("current_first	CURRENTFIRST,\n");
			cmoSql_SQL.append("current_last	CURRENTLAST,\n");
			cmoSql_SQL.append("total_pages		TOTAL_PAGES,\n");
			cmoSql_SQL.append("next_page		NEXT_PAGE,\n");
			cmoSql_SQL.append("prev_page		PREV_PAGE,\n");
			cmoSql_SQL.append("pagerstart		FIRST_PAGE,\n");
			cmoSql_SQL.append("pagerend		LAST_PAGE\n");
			// Bound in placeholder order for calculate_pages: page index, page size, then total.
			// The aliased columns become the CURRENTFIRST, TOTAL_PAGES, NEXT_PAGE and other values
			// printed in the pager.
			cmoSql_SQL.addParameters(resolve("%PAGE_INDEX%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
			cmoSql_SQL.addParameters(resolve("%ITEMS_PER_PAGE%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
			cmoSql_SQL.addParameters(resolve("%COUNTALL%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
			cmoSql_SQL.append("from kp_util.calculate_pages(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')))\n");
			cmoSql_SQL.finish();
		}
		/*
		 * LoadSection: ophalen paginering
		 */
		{
			nl.evlavel.cheyenne.engine.components.Sql cmoSql_SQL = null;
			cmoSql_SQL = newSql();
			// Named "listpagenumber" for the loop in dialogSection that prints the numbered page
			// links.
			cmoSql_SQL.setId("listpagenumber");
			cmoSql_SQL.start();
			cmoSql_SQL.append("SELECT\n");
			// Each PAGER row is one page number in the range FIRST_PAGE to LAST_PAGE.
			cmoSql_SQL.append("list_number	PAGER\n");
			cmoSql_SQL.addParameters(resolve("%FIRST_PAGE%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
			cmoSql_SQL.addParameters(resolve("%LAST_PAGE%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
			cmoSql_SQL.append("FROM kp_util.LIST_NUMBER(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
			cmoSql_SQL.finish();
		}
		/*
		 * LoadSection: toevoegen gebruiker
		 */
		{
			nl.evlavel.cheyenne.engine.components.Assign cmoAssign_ASSIGN = null;
			cmoAssign_ASSIGN = newAssign();
			cmoAssign_ASSIGN.start();
			// ADD_LINK is the DD_URL value followed by "=admin.useraddedit", which the add link in
			// dialogSection opens in the overlay window.
			cmoAssign_ASSIGN.assign("ADD_LINK", "" + resolve("%DD_URL%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "=admin.useraddedit");
			cmoAssign_ASSIGN.finish();
		}
	}

	@Override
	protected void dialogSection() {
		// Same role check as in loadSection, run again here so an unauthorized role is refused
		// before anything is printed.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles!=null){
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			if (lRole==null || lRole.equals("")){
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");      
			}
			if (  !(","+iAuthRoles+",").contains("," + lRole + ",") ){      
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");      
			}
		}    

		iLanguageIdx = getLanguageIdx(cLanguages);
		// cTranslations rows are read by fixed index, starting with row 0 for the caption;
		// iLanguageIdx picks the language column.
		print("<diag revision=\"$Revision: 1.4 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" " + "id=\"" + resolve("%cddid%") + "\" " + "debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" " + "css=\"" + resolve("%%cmode%_CSS%") + "\" " + "user=\"" + resolve("%cusername%") + "\" " + "base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" " + "sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		print("<controls>");
		// The close link is printed only when cmode contains "overlay".
		if (resolve("%cmode%").contains("overlay")){
			print("<close_link tooltip=\"" + cTranslations[1][iLanguageIdx] + "\" detailscall=\"KPWindowHideOverlay();\" target=\"none\">");
			print("</close_link>");
		}
		print("</controls>");
		print("<grid header=\"Users\">");
		print("<controls>");
		print("<add_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%ADD_LINK%") + "\">");
		print("</add_link>");
		print("</controls>");
		print("<attrset class=\"search_set\">");
		print("<attr fieldtype=\"text\" id=\"F_SEARCH\" class=\"inline search_field\" fspan=\"1\" width=\"\">");
		print("<content>");
		// The current P_SEARCH is shown in the F_SEARCH field, which submitSection reads back as
		// the next P_SEARCH.
		print("" + resolve("%P_SEARCH%") + "");
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"submit_button\" button_label=\" \" id=\"search\" fspan=\"1\" class=\"search_button\" align=\"right\" width=\"\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"table_list\" id=\"UG_ID\" width=\"100%\">");
		print("<header>");
		print("" + cTranslations[2][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[3][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[4][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[5][iLanguageIdx] + "");
		print("</header>");

		print("<header>");
		print("" + cTranslations[6][iLanguageIdx] + "");
		print("</header>");

		print("<header>");
		print("</header>");
		{
			nl.evlavel.cheyenne.engine.components.Loop cmoLoop_LOOP = null;
			cmoLoop_LOOP = newLoop();
			cmoLoop_LOOP.setOver("list");
			cmoLoop_LOOP.start();
			// Prints one item per row of the "list" result, with the user id as the item value and
			// as P_UG_ID in the view, edit and group links.
			while (cmoLoop_LOOP.isTrue()) {
				print("<item value=\"" + resolve("%UG_ID%") + "\">");
				print("<label detailscall=\"" + resolve("%DD_URL%") + "=admin.userview&amp;P_UG_ID=" + resolve("%UG_ID%") + "\" target=\"kpwindowoverlay\">");
				print("" + resolve("%UG_NAME%") + "");
				print("</label>");
				print("<label>");
				print("" + resolve("%DISPLAYNAME%") + "");
				print("</label>");

				// A non-empty FUNCTIE_CODE shows FUNCTIE_DESC in the role column; otherwise
				// ROLE_DESCRIPTION is shown.
				if (!resolve("%FUNCTIE_CODE%").equals("")) {
					print("<label>");
					print("" + resolve("%FUNCTIE_DESC%") + "");
					print("</label>");
				}
				else {
					print("<label>");
					print("" + resolve("%ROLE_DESCRIPTION%") + "");
					print("</label>");
				}

				print("<label>");
				print("" + resolve("%GROUP_NAME%") + "");
				print("</label>");

				// The active user named "admin" gets the ok icon with an empty details_sub_call,
				// so it offers no deactivate action. Other active users post user_deactivate and
				// inactive ones post user_activate, the targets that submitSection handles; an
				// inactive "admin" falls to the last branch.
				if (resolve("%UG_NAME%").equals("admin") && resolve("%IS_ACTIVE%").equals("1")) {
					print("<label width=\"16px\" " + "details_sub_call=\"" + "" + "\" " + "linkclass=\"icon-ok\">");
					print("</label>");
				}
				else if(resolve("%IS_ACTIVE%").equals("1")) {
					print("<label width=\"16px\" " + "details_sub_call=\"user_deactivate" + "\" " + "linkclass=\"icon-ok\">");
					print("</label>");
				}
				else {
					print("<label width=\"16px\" " + "details_sub_call=\"user_activate" + "\" " + "linkclass=\"icon-minus\">");
					print("</label>");
				}

				// The edit and group icons open useraddedit and usergroups for this user in the
				// overlay window.
				print("<label width=\"16px\" detailscall=\"" + resolve("%DD_URL%") + "=admin.useraddedit&amp;P_UG_ID=" + resolve("%UG_ID%") + "\" target=\"kpwindowoverlay\" linkclass=\"icon-pencil\" tooltip=\"" + cTranslations[7][iLanguageIdx] + "\">");
				print("</label>");

				print("<label width=\"16px\" detailscall=\"" + resolve("%DD_URL%") + "=admin.usergroups&amp;P_UG_ID=" + resolve("%UG_ID%") + "\" target=\"kpwindowoverlay\" linkclass=\"icon-user\">");
				print("</label>");

				print("</item>");
			}
			cmoLoop_LOOP.finish();
		}
		// pagecall repeats the search text and role_code as P_SEARCH and P_ROLE, so moving between
		// pages keeps the filter. In English the label reads for example "21-30 of 57 total",
		// built from CURRENTFIRST, CURRENTLAST and TOTAL_ITEMS.
		print("<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\"" + resolve("%DD_URL%") + "=" + resolve("%cddid%") + "&amp;P_SEARCH=" + resolve("%P_SEARCH%") + "&amp;P_ROLE=" + resolve("%role_code%") + "\" pageindex=\"PAGE_INDEX\" " + "current=\"" + resolve("%PAGE_INDEX%") + "\" pagesize=\"ITEMS_PER_PAGE\" pagerlabel=\"" + resolve("%CURRENTFIRST%") + "-" + resolve("%CURRENTLAST%") + " " + cTranslations[8][iLanguageIdx] + " " + resolve("%TOTAL_ITEMS%") + " " + cTranslations[9][iLanguageIdx] + "\">");
		// Navigation is printed in a fixed order: first page (index 1), previous, the numbered
		// pages, next, then last at TOTAL_PAGES.
		print("<page page_index=\"1\" label=\"" + cTranslations[10][iLanguageIdx] + "\">");
		print("</page>");
		print("<page page_index=\"" + resolve("%PREV_PAGE%") + "\" label=\"" + cTranslations[11][iLanguageIdx] + "\">");
		print("</page>");
		{
			nl.evlavel.cheyenne.engine.components.Loop cmoLoop_LOOP = null;
			cmoLoop_LOOP = newLoop();
			cmoLoop_LOOP.setOver("listpagenumber");
			cmoLoop_LOOP.start();
			while (cmoLoop_LOOP.isTrue()) {
				print("<page page_index=\"" + resolve("%PAGER%") + "\" label=\"" + resolve("%PAGER%") + "\">");
				print("</page>");
			}
			cmoLoop_LOOP.finish();
		}
		print("<page page_index=\"" + resolve("%NEXT_PAGE%") + "\" label=\"" + cTranslations[12][iLanguageIdx] + "\">");
		print("</page>");
		print("<page page_index=\"" + resolve("%TOTAL_PAGES%") + "\" label=\"" + cTranslations[13][iLanguageIdx] + "\">");
		print("</page>");
		// Page-size choices of 10, 25, 50 and 100 are offered for ITEMS_PER_PAGE, named by the
		// pagesize attribute above; loadSection stores a changed size in the session.
		print("<pagesize prefix=\"" + cTranslations[14][iLanguageIdx] + "\">");
		print("<item value=\"10\">");
		print("10");
		print("</item>");
		print("<item value=\"25\">");
		print("25");
		print("</item>");
		print("<item value=\"50\">");
		print("50");
		print("</item>");
		print("<item value=\"100\">");
		print("100");
		print("</item>");
		print("</pagesize>");
		print("</pager>");
		print("</attr>");
		print("</attrset>");
		print("</grid>");
		print("</diag>");
	}

	@Override
	protected void submitSection() {
		// Same role check again, so no update or redirect runs for a role outside the annotation
		// list.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles!=null){
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			if (lRole==null || lRole.equals("")){
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");      
			}
			if (  !(","+iAuthRoles+",").contains("," + lRole + ",") ){      
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");      
			}
		}    

		iLanguageIdx = getLanguageIdx(cLanguages);
		/*
		 * SubmitSection: deactivate user (is_active=0)
		 */
		if (",user_deactivate,".contains("," + getTarget() + ",")) {
			// Targets are matched by wrapping getTarget() in commas, so "user_deactivate" matches
			// only here. An empty target gives ",,", which matches none of the lists and falls
			// through to the default redirect.
			nl.evlavel.cheyenne.engine.components.Sql cmoSql_SQL = null;
			cmoSql_SQL = newSql();
			cmoSql_SQL.start();
			cmoSql_SQL.addParameters(resolve("%UG_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
			// Sets is_active to 0 on the gen_ug row whose id is the submitted UG_ID, passed
			// through sanatizenumber as a bound parameter.
			cmoSql_SQL.append("update gen_ug set is_active=0 where ug_id = kp_util.sanatizenumber(?)\n");
			cmoSql_SQL.finish();
		}
		/*
		 * SubmitSection: activate user (is_active=1)
		 */
		if (",user_activate,".contains("," + getTarget() + ",")) {
			nl.evlavel.cheyenne.engine.components.Sql cmoSql_SQL = null;
			cmoSql_SQL = newSql();
			cmoSql_SQL.start();
			cmoSql_SQL.addParameters(resolve("%UG_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
			// Same update as the deactivate branch, but sets is_active to 1.
			cmoSql_SQL.append("update gen_ug set is_active=1 where ug_id = kp_util.sanatizenumber(?)\n");
			cmoSql_SQL.finish();
		}
		/*
		 * SubmitSection: back to the list after (de)activation
		 */
		if (",user_activate,user_deactivate,".contains("," + getTarget() + ",")) {
			// After either toggle, redirects back with cddid, cmode, F_SEARCH as P_SEARCH, the
			// current PAGE_INDEX and F_ROLE as P_ROLE. The return keeps the default redirect below
			// from also running.
			nl.evlavel.cheyenne.engine.components.Redirect cmoRedirect_REDIRECT = null;
			cmoRedirect_REDIRECT = newRedirect();
			cmoRedirect_REDIRECT.start();
			cmoRedirect_REDIRECT.append("cddid=" + resolve("%cddid%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL) + "&" + "cmode=" + resolve("%cmode%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL) + "&" + "P_SEARCH=" + resolve("%F_SEARCH%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL) + "&" + "PAGE_INDEX=" + resolve("%PAGE_INDEX%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL) + "&" + "P_ROLE=" + resolve("%F_ROLE%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL) + "");
			cmoRedirect_REDIRECT.finish();
			return;
		}
		/*
		 * SubmitSection: zoekdialogue
		 */
		if (",search,Submit,".contains("," + getTarget() + ",")) {
			// Search and the generic Submit redirect with PAGE_INDEX=1, so a new search starts on
			// page one; unlike the other redirects, this one carries no cmode.
			nl.evlavel.cheyenne.engine.components.Redirect cmoRedirect_REDIRECT = null;
			cmoRedirect_REDIRECT = newRedirect();
			cmoRedirect_REDIRECT.start();
			cmoRedirect_REDIRECT.append("cddid=" + resolve("%cddid%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL) + "&" + "P_ROLE=" + resolve("%F_ROLE%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL) + "&" + "P_SEARCH=" + resolve("%F_SEARCH%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL) + "&" + "PAGE_INDEX=1" + "");
			cmoRedirect_REDIRECT.finish();
			return;
		}
		/*
		 * SubmitSection: Default redirect
		 */
		nl.evlavel.cheyenne.engine.components.Redirect cmoRedirect_REDIRECT = null;
		// Any other target, including an empty one, redirects with the filter values but without
		// PAGE_INDEX, so loadSection falls back to page 1.
		cmoRedirect_REDIRECT = newRedirect();
		cmoRedirect_REDIRECT.start();
		cmoRedirect_REDIRECT.append("cddid=" + resolve("%cddid%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL) + "&" + "cmode=" + resolve("%cmode%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL) + "&" + "P_SEARCH=" + resolve("%F_SEARCH%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL) + "&" + "P_ROLE=" + resolve("%F_ROLE%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL) + "");
		cmoRedirect_REDIRECT.finish();
	}

	/**
	 * Language codes aligned with the cTranslations columns: entry 0 is null, matching the key
	 * column, followed by nl and en.
	 */
	private static final String[] cLanguages = new String[] {null, "nl", "en"};

	/**
	 * Rows are addressed by position in dialogSection, from row 0 for the caption to row 14 for
	 * the page-size prefix, so inserting a row shifts every later index. Column 0 holds the key,
	 * and columns 1 and 2 hold the nl and en texts.
	 */
	private static final String[][] cTranslations = new String[][] {
		new String[] {"UserList.cap", "Gebruikers", "Gebruikers"},
		new String[] {"Close.cmd", "Afsluiten", "Close"},
		new String[] {"UserName.lbl", "Gebruikersnaam", "Gebruikersnaam"},
		new String[] {"NickName.lbl", "Weergave naam", "Display name"},
		new String[] {"BaseRole.lbl", "Basis rol", "Base role"},
		new String[] {"Groups.lbl", "Groepen", "Groups"},
		new String[] {"UserActive.lbl", "Actief", "Actief"},
		new String[] {"Edit.cmd", "Wijzig", "Edit"},
		new String[] {"PageFrom", "van", "of"},
		new String[] {"PageTotal", "totaal", "total"},
		new String[] {"PageFirst.cmd", "&lt;&lt;", "&lt;&lt;"},
		new String[] {"PagePrevious.cmd", "&lt;", "&lt;"},
		new String[] {"PageNext.cmd", "&gt;", "&gt;"},
		new String[] {"PageLast.cmd", "&gt;&gt;", "&gt;&gt;"},
		new String[] {"PageSize", "Aantal items per pagina:", "Number of entries per page:"}
	};
}
