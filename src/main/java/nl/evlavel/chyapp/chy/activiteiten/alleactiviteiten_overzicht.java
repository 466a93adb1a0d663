/*
 * Builds a paged, searchable list of activities whose status is 'Afgehandeld', optionally narrowed
 * by project, organisation, involved user, sales opportunity and a free-text search. The framework
 * calls the sections in turn. loadSection runs the queries and sets variables. dialogSection reads
 * those results back through resolve() and prints the list as XML, either as a compact dashboard
 * block or as a full grid with search, export and pager. submitSection turns a search submit into
 * a redirect that feeds the search term back in as P_SEARCH. All three sections repeat the same
 * role check first.
 */
package nl.evlavel.chyapp.chy.activiteiten;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * A dialogue whose three overridden sections share state only through dialogue variables, named
 * query results and the two instance fields.
 */
public class alleactiviteiten_overzicht extends Dialog {

	/**
	 * Column index into the cTranslations rows, recomputed from cLanguages at the start of every
	 * section before any translated label is printed.
	 */
	private int iLanguageIdx;

	// Authorization roles required for running this dialogue
	private String iAuthRoles;
	/**
	 * Shared by all instances; the role check in each section logs the current and required roles
	 * through it at info level.
	 */
	private static Logger log4j = Log4jUtil.createLogger();

	// Initialize the dialogue
	@Override
	protected void initialize () {
		// Registers "user" as the role annotation, which each section reads back into iAuthRoles
		// for its authorization check.
		setLegacyMode(false);
		setAnnotation("role","user");
	} // initialize

	// Run the data section of the dialogue
	@Override
	protected void loadSection () {
		// Check authorization
		iAuthRoles = getAnnotation("role");
		// With no role annotation the check is skipped entirely. Otherwise the active role must be
		// non-empty and appear as a whole item in the comma-separated role list.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			// The role list and the role are both wrapped in commas so only whole items match.
			// With roles "user", role "user" gives ",user," and passes, while "superuser" gives
			// ",superuser," and is rejected.
			if ((lRole==null)||(lRole.equals(""))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!(","+iAuthRoles+",").contains((","+lRole+","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		// Must run before any translated label is used; a language outside cLanguages yields
		// whatever index getLanguageIdx returns for it.
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Copies the external LOCK_LIB and EXTERNAL_USERMANAGEMENT values into the variables
		// LOCK_LIB and LOCK_USERMANAGEMENT, passing "true" as the default.
		Assign lAssign1 = newAssign();
		lAssign1.setDefault("true");
		lAssign1.start();
		lAssign1.assign("LOCK_LIB",""+this.resolve("%LOCK_LIB%",Dialog.ESCAPING.NONE)+"");
		lAssign1.assign("LOCK_USERMANAGEMENT",""+this.resolve("%EXTERNAL_USERMANAGEMENT%",Dialog.ESCAPING.NONE)+"");
		lAssign1.finish();
		// Named result "nav_btns": navigation buttons under the current navigation node, in
		// nav_order. OVBUTTON rows get the overlay window as target, and every other button gets
		// kpwindowb2.
		Sql lSql2 = newSql();
		lSql2.setId("nav_btns");
		lSql2.start();
		lSql2.append("select n.nav_id,\n");
		lSql2.append("n.label,\n");
		lSql2.append("n.context_id,\n");
		lSql2.append("n.url,\n");
		lSql2.append("ct.dialog,\n");
		lSql2.append("decode(n.type,'OVBUTTON','kpwindowoverlay','kpwindowb2') diag_target\n");
		lSql2.append("from xam_navigation n\n");
		lSql2.append("left outer join xam_context c on n.context_id = c.context_id\n");
		lSql2.append("left outer join xam_contexttype ct on c.contexttype_id = ct.contexttype_id\n");
		// Parameters are bound in the order they are added, so each addParameters call must sit
		// next to the fragment holding its placeholder. Here P_NAV_ID fills the parent_id
		// placeholder.
		lSql2.addParameters(this.resolve("%P_NAV_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql2.append("where n.parent_id = kp_util.sanatizenumber(?) and\n");
		lSql2.append("n.type in ('BUTTON','OVBUTTON')\n");
		// THIS_GROUP_ID is split on commas into a numeric array, and PostgreSQL's && keeps rows
		// whose roles array shares at least one element. For example, "3,7" becomes {3,7} and
		// matches a row with roles {7,9}.
		lSql2.addParameters(this.resolve("%THIS_GROUP_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql2.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
		lSql2.append("order by n.nav_order\n");
		lSql2.finish();
		// In overlay mode, all five DEFAULT_TARGET_* variables are forced to the overlay window so
		// every link opens inside it.
		if (this.resolve("%cmode%").contains("overlay")) {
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
		}
		else {
			// Outside overlay mode, each target takes its OVERWRITE_DEFAULT_TARGET_* value, with
			// the current DEFAULT_TARGET_* value passed as the default.
			Assign lAssign8 = newAssign();
			lAssign8.setDefault(""+this.resolve("%DEFAULT_TARGET_TOPCONTROLS%",Dialog.ESCAPING.NONE)+"");
			lAssign8.start();
			lAssign8.assign("DEFAULT_TARGET_TOPCONTROLS",""+this.resolve("%OVERWRITE_DEFAULT_TARGET_TOPCONTROLS%",Dialog.ESCAPING.NONE)+"");
			lAssign8.finish();
			Assign lAssign9 = newAssign();
			lAssign9.setDefault(""+this.resolve("%DEFAULT_TARGET_DIAGCONTROLS%",Dialog.ESCAPING.NONE)+"");
			lAssign9.start();
			lAssign9.assign("DEFAULT_TARGET_DIAGCONTROLS",""+this.resolve("%OVERWRITE_DEFAULT_TARGET_DIAGCONTROLS%",Dialog.ESCAPING.NONE)+"");
			lAssign9.finish();
			Assign lAssign10 = newAssign();
			lAssign10.setDefault(""+this.resolve("%DEFAULT_TARGET_LISTLINKS%",Dialog.ESCAPING.NONE)+"");
			lAssign10.start();
			lAssign10.assign("DEFAULT_TARGET_LISTLINKS",""+this.resolve("%OVERWRITE_DEFAULT_TARGET_LISTLINKS%",Dialog.ESCAPING.NONE)+"");
			lAssign10.finish();
			Assign lAssign11 = newAssign();
			lAssign11.setDefault(""+this.resolve("%DEFAULT_TARGET_LISTCONTROLS%",Dialog.ESCAPING.NONE)+"");
			lAssign11.start();
			lAssign11.assign("DEFAULT_TARGET_LISTCONTROLS",""+this.resolve("%OVERWRITE_DEFAULT_TARGET_LISTCONTROLS%",Dialog.ESCAPING.NONE)+"");
			lAssign11.finish();
			Assign lAssign12 = newAssign();
			lAssign12.setDefault(""+this.resolve("%DEFAULT_TARGET_MOREBUTTONS%",Dialog.ESCAPING.NONE)+"");
			lAssign12.start();
			lAssign12.assign("DEFAULT_TARGET_MOREBUTTONS",""+this.resolve("%OVERWRITE_DEFAULT_TARGET_MOREBUTTONS%",Dialog.ESCAPING.NONE)+"");
			lAssign12.finish();
		}
		// A page size that arrives in the request and differs from the remembered one is written
		// to the session-scoped ctxITEMS_PER_PAGE, with 10 passed as default. Choosing 50 stores
		// "50", so a later request without ITEMS_PER_PAGE falls back to 50.
		if ((!this.resolve("%ITEMS_PER_PAGE%").equals(""))&&(!this.resolve("%ITEMS_PER_PAGE%").equals(this.resolve("%ctxITEMS_PER_PAGE%")))) {
			Assign lAssign13 = newAssign();
			lAssign13.setScope("session");
			lAssign13.setDefault("10");
			lAssign13.start();
			lAssign13.assign("ctxITEMS_PER_PAGE",""+this.resolve("%ITEMS_PER_PAGE%",Dialog.ESCAPING.NONE)+"");
			lAssign13.finish();
		}
		// ITEMS_PER_PAGE takes the request value, with the session value passed as default. This
		// is why the session store above has to run first.
		Assign lAssign14 = newAssign();
		lAssign14.setDefault(""+this.resolve("%ctxITEMS_PER_PAGE%",Dialog.ESCAPING.NONE)+"");
		lAssign14.start();
		lAssign14.assign("ITEMS_PER_PAGE",""+this.resolve("%ITEMS_PER_PAGE%",Dialog.ESCAPING.NONE)+"");
		lAssign14.finish();
		// PAGE_INDEX gets default "1". A request without a page index, such as the search
		// redirect, therefore shows the first page.
		Assign lAssign15 = newAssign();
		lAssign15.setDefault("1");
		lAssign15.start();
		lAssign15.assign("PAGE_INDEX",""+this.resolve("%PAGE_INDEX%",Dialog.ESCAPING.NONE)+"");
		lAssign15.finish();
		Assign lAssign16 = newAssign();
		lAssign16.setDefault("10");
		lAssign16.start();
		lAssign16.assign("LIMIT",""+this.resolve("%LIMIT%",Dialog.ESCAPING.NONE)+"");
		lAssign16.finish();
		// Computes PAGE_OFFSET as (PAGE_INDEX - 1) * ITEMS_PER_PAGE, for example (3 - 1) * 25 =
		// 50. The two parameters are added before the select text, but their order still matches
		// the two placeholders.
		Sql lSql17 = newSql();
		lSql17.start();
		lSql17.addParameters(this.resolve("%PAGE_INDEX%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql17.addParameters(this.resolve("%ITEMS_PER_PAGE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql17.append("select (kp_util.sanatizenumber(?) - 1)*kp_util.sanatizenumber(?) PAGE_OFFSET\n");
		lSql17.finish();
		Assign lAssign18 = newAssign();
		lAssign18.setDefault("10");
		lAssign18.start();
		lAssign18.assign("ITEMS_PER_PAGE",""+this.resolve("%ITEMS_PER_PAGE%",Dialog.ESCAPING.NONE)+"");
		lAssign18.finish();
		// Sort column, default w_deadline. The acts query turns it into SQL through
		// resolveColumnName.
		Assign lAssign19 = newAssign();
		lAssign19.setDefault("w_deadline");
		lAssign19.start();
		lAssign19.assign("SORT",""+this.resolve("%SORT%",Dialog.ESCAPING.NONE)+"");
		lAssign19.finish();
		// P_KANS_ID, with P_INSTANCE_ID passed as default, so opening this list from a sales
		// opportunity's home can filter by that opportunity.
		Assign lAssign20 = newAssign();
		lAssign20.setDefault(""+this.resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE)+"");
		lAssign20.start();
		lAssign20.assign("P_KANS_ID",""+this.resolve("%P_KANS_ID%",Dialog.ESCAPING.NONE)+"");
		lAssign20.finish();
		// Named result "acts": one page of completed activities. Its columns (ACTNAAM, ORG,
		// PROJNAAM, VERKOOP, EIGENAAR, FASE, STATUS, EINDDATUM, MID, color, instance_id) are what
		// dialogSection prints per row.
		Sql lSql21 = newSql();
		lSql21.setId("acts");
		lSql21.start();
		lSql21.append("select \t\tw_act_naam \t\t\tACTNAAM,\n");
		lSql21.append("w_proj_txt \t\t\tPROJNAAM,\n");
		lSql21.append("w_status_txt \t\tSTATUS,\n");
		lSql21.append("to_char(w_deadline,'DD-MM-YYYY') DEADLINE,\n");
		lSql21.append("to_char(w_werk_eind,'DD-MM-YYYY') EINDDATUM,\n");
		lSql21.append("w_betrokken_txt \tBETROKKEN,\n");
		lSql21.append("w_fase_txt \t\t\tFASE,\n");
		lSql21.append("w_eigenaar_txt\t\tEIGENAAR,\n");
		lSql21.append("act.w_verkoop_txt\tVERKOOP,\n");
		lSql21.append("m.instance_id \t\tMID,\n");
		lSql21.append("act.w_org_txt\t\tORG,\n");
		lSql21.append("act.instance_id,\n");
		// The color column becomes the row's CSS class. The branches are checked in order, so an
		// overdue unfinished activity is marked 'deadline' before its status is considered. With
		// the status filter further down, each returned row lands on 'afgehandeld'.
		lSql21.append("case when\t(w_deadline <= current_date and w_status_txt != 'Afgehandeld')\n");
		lSql21.append("then \t\t'deadline'\n");
		lSql21.append("when \t\tw_status_txt = 'Nog niet gestart'\n");
		lSql21.append("then\t\t'nietgestart'\n");
		lSql21.append("when \t\tw_status_txt = 'Niet ingepland'\n");
		lSql21.append("then\t\t'ingepland'\n");
		lSql21.append("when \t\tw_status_txt = 'In behandeling'\n");
		lSql21.append("then\t\t'behandeling'\n");
		lSql21.append("when \t\tw_status_txt = 'Nog niet klaar om te starten'\n");
		lSql21.append("then\t\t'nietklaar'\n");
		lSql21.append("when \t\tw_status_txt = 'Afgehandeld'\n");
		lSql21.append("then\t\t'afgehandeld'\n");
		lSql21.append("when \t\tw_status_txt = 'On hold'\n");
		lSql21.append("then\t\t'onhold'\n");
		lSql21.append("end\t\t\tcolor,\n");
		// The window count is evaluated before LIMIT/OFFSET, so COUNTALL holds the number of all
		// matching rows on every row of the page. The pager uses it as its total.
		lSql21.append("count(*) over() COUNTALL\n");
		lSql21.append("from \t\tbp_act_vw act\n");
		lSql21.append("left join bp_medewerker_vw m on w_eigenaar=m.instance_id\n");
		// Each optional filter binds its parameter twice: once for kp_util.is_empty and once for
		// the comparison. An empty P_PROJ_ID makes the first test 1 and switches the filter off; a
		// value keeps only rows where w_proj equals it.
		lSql21.addParameters(this.resolve("%P_PROJ_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql21.addParameters(this.resolve("%P_PROJ_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql21.append("where \t\t(kp_util.is_empty(?)=1 or w_proj=kp_util.sanatizenumber(?))\n");
		lSql21.addParameters(this.resolve("%P_ORG_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql21.addParameters(this.resolve("%P_ORG_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql21.append("AND (kp_util.is_empty(?)=1 or w_org=kp_util.sanatizenumber(?))\n");
		lSql21.addParameters(this.resolve("%P_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql21.addParameters(this.resolve("%P_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql21.append("AND (kp_util.is_empty(?)=1 or w_betrokken=kp_util.sanatizenumber(?))\n");
		lSql21.addParameters(this.resolve("%P_KANS_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql21.addParameters(this.resolve("%P_KANS_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql21.append("AND (kp_util.is_empty(?)=1 or w_verkoop=kp_util.sanatizenumber(?))\n");
		// The search term is bound five times: once for the emptiness test and once for each of
		// the four ilike columns. It is wrapped in % on both sides, so "off" matches any activity,
		// project, status or involved-person text containing it, regardless of case.
		lSql21.addParameters(this.resolve("%P_SEARCH%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql21.addParameters(this.resolve("%P_SEARCH%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql21.append("AND (kp_util.is_empty(?)=1 OR (w_act_naam ilike '%' || ? || '%')\n");
		lSql21.addParameters(this.resolve("%P_SEARCH%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql21.append("OR (w_proj_txt ilike '%' || ? || '%')\n");
		lSql21.addParameters(this.resolve("%P_SEARCH%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql21.append("OR (w_status_txt ilike '%' || ? || '%')\n");
		lSql21.addParameters(this.resolve("%P_SEARCH%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql21.append("OR (w_betrokken_txt ilike '%' || ? || '%'))\n");
		// Only activities whose status text is exactly 'Afgehandeld' are listed here. The totalact
		// count below applies the same restriction.
		lSql21.append("AND (w_status_txt = 'Afgehandeld')\n");
		// The ORDER BY text comes from resolveColumnName("SORT") rather than from a bound
		// parameter, because column names cannot be placeholders.
		lSql21.append("order by \t"+this.resolveColumnName("SORT")+"\n");
		// The bind order ITEMS_PER_PAGE, PAGE_INDEX, ITEMS_PER_PAGE matches LIMIT ? OFFSET ((? -
		// 1) * ?). PAGE_INDEX 3 with 25 per page gives LIMIT 25 OFFSET 50, which is rows 51 to 75.
		lSql21.addParameters(this.resolve("%ITEMS_PER_PAGE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql21.addParameters(this.resolve("%PAGE_INDEX%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql21.addParameters(this.resolve("%ITEMS_PER_PAGE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql21.append("LIMIT kp_util.sanatizenumber(?) offset ((kp_util.sanatizenumber(?) - 1)*kp_util.sanatizenumber(?))\n");
		lSql21.finish();
		// Named result "totalact": TOTAL_ACT counts completed activities with the same project,
		// organisation, user and opportunity filters as acts, but without the text search. The
		// dashboard's "All" button shows this count.
		Sql lSql22 = newSql();
		lSql22.setId("totalact");
		lSql22.start();
		lSql22.append("select\n");
		lSql22.append("COUNT(instance_id) TOTAL_ACT\n");
		lSql22.append("from \tbp_act_vw\n");
		lSql22.addParameters(this.resolve("%P_PROJ_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql22.addParameters(this.resolve("%P_PROJ_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql22.append("where\t(kp_util.is_empty(?)=1 or w_proj=kp_util.sanatizenumber(?))\n");
		lSql22.addParameters(this.resolve("%P_ORG_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql22.addParameters(this.resolve("%P_ORG_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql22.append("AND (kp_util.is_empty(?)=1 or w_org=kp_util.sanatizenumber(?))\n");
		lSql22.addParameters(this.resolve("%P_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql22.addParameters(this.resolve("%P_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql22.append("AND (kp_util.is_empty(?)=1 or w_betrokken=kp_util.sanatizenumber(?))\n");
		lSql22.addParameters(this.resolve("%P_KANS_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql22.addParameters(this.resolve("%P_KANS_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql22.append("AND (kp_util.is_empty(?)=1 or w_verkoop=kp_util.sanatizenumber(?))\n");
		lSql22.append("AND (w_status_txt = 'Afgehandeld')\n");
		lSql22.finish();
		// Named result "org_proj": the parent_id of the filtered project, returned as W_ORG_ID;
		// limit 1 keeps at most one row.
		Sql lSql23 = newSql();
		lSql23.setId("org_proj");
		lSql23.start();
		lSql23.append("select\tparent_id W_ORG_ID\n");
		lSql23.append("from\tbp_proj_vw\n");
		lSql23.addParameters(this.resolve("%P_PROJ_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql23.append("where \tinstance_id = kp_util.sanatizenumber(?)\n");
		lSql23.append("limit 1\n");
		lSql23.finish();
		// P_ADD_ID takes the project's organisation found above, with P_ORG_ID passed as default.
		// The organisation add link uses it as w_org_t.
		Assign lAssign24 = newAssign();
		lAssign24.setDefault(""+this.resolve("%P_ORG_ID%",Dialog.ESCAPING.NONE)+"");
		lAssign24.start();
		lAssign24.assign("P_ADD_ID",""+this.resolve("%W_ORG_ID%",Dialog.ESCAPING.NONE)+"");
		lAssign24.finish();
		// Named result "org_verkoopkans": the organisation (w_org) of one activity that belongs to
		// the filtered sales opportunity, as ORG.
		Sql lSql25 = newSql();
		lSql25.setId("org_verkoopkans");
		lSql25.start();
		lSql25.append("select\tw_org ORG\n");
		lSql25.append("from\tbp_act_vw\n");
		lSql25.addParameters(this.resolve("%P_KANS_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql25.append("where \tw_verkoop = kp_util.sanatizenumber(?)\n");
		lSql25.append("limit 1\n");
		lSql25.finish();
		// ACT_ADD_ID takes the ORG value from the previous query, with P_ORG_ID passed as default.
		Assign lAssign26 = newAssign();
		lAssign26.setDefault(""+this.resolve("%P_ORG_ID%",Dialog.ESCAPING.NONE)+"");
		lAssign26.start();
		lAssign26.assign("ACT_ADD_ID",""+this.resolve("%ORG%",Dialog.ESCAPING.NONE)+"");
		lAssign26.finish();
		// Must run after acts, because it reads COUNTALL. It takes the first comma-separated
		// element of COUNTALL as the total and uses 0 when that is missing, then lets
		// kp_util.calculate_pages derive the bounds, page count, next/previous pages and pager
		// window.
		Sql lSql27 = newSql();
		lSql27.start();
		lSql27.append("select\n");
		lSql27.addParameters(this.resolve("%COUNTALL%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql27.append("NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0') TOTAL_ITEMS,\n");
		lSql27.append("current_first\tCURRENTFIRST,\n");
		lSql27.append("current_last\tCURRENTLAST,\n");
		lSql27.append("total_pages\t\tTOTAL_PAGES,\n");
		lSql27.append("next_page\t\tNEXT_PAGE,\n");
		lSql27.append("prev_page\t\tPREV_PAGE,\n");
		lSql27.append("pagerstart\t\tFIRST_PAGE,\n");
		lSql27.append("pagerend\t\tLAST_PAGE\n");
		// Binds PAGE_INDEX, ITEMS_PER_PAGE and COUNTALL, in that order, to the three arguments of
		// calculate_pages; the first COUNTALL binding above belongs to the TOTAL_ITEMS column.
		lSql27.addParameters(this.resolve("%PAGE_INDEX%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql27.addParameters(this.resolve("%ITEMS_PER_PAGE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql27.addParameters(this.resolve("%COUNTALL%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql27.append("from kp_util.calculate_pages(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0'))\n");
		lSql27.finish();
		// Named result "listpagenumber": one PAGER row per page number from FIRST_PAGE to
		// LAST_PAGE. It depends on the pager query above having set those two variables.
		Sql lSql28 = newSql();
		lSql28.setId("listpagenumber");
		lSql28.start();
		lSql28.append("SELECT\n");
		lSql28.append("list_number\tPAGER\n");
		lSql28.addParameters(this.resolve("%FIRST_PAGE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql28.addParameters(this.resolve("%LAST_PAGE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql28.append("FROM kp_util.LIST_NUMBER(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
		lSql28.finish();
		// PAGE_CALL starts with the current dialogue id and carries every active filter. The pager
		// appends it after DD_URL=, and the Excel export passes it as cddid, so both reproduce the
		// same filtered list.
		Assign lAssign29 = newAssign();
		lAssign29.start();
		lAssign29.assign("PAGE_CALL",""+this.resolve("%cddid%",Dialog.ESCAPING.NONE)+"&P_SEARCH="+this.resolve("%P_SEARCH%",Dialog.ESCAPING.NONE)+"&P_CONTEXT_CODE=ACT&P_NAV_ID="+this.resolve("%P_NAV_ID%",Dialog.ESCAPING.NONE)+"&P_DASHBOARD_VIEW="+this.resolve("%P_DASHBOARD_VIEW%",Dialog.ESCAPING.NONE)+"&INSTANCE_ID="+this.resolve("%INSTANCE_ID%",Dialog.ESCAPING.NONE)+"&P_USER_ID="+this.resolve("%P_USER_ID%",Dialog.ESCAPING.NONE)+"&P_ORG_ID="+this.resolve("%P_ORG_ID%",Dialog.ESCAPING.NONE)+"&P_PROJ_ID="+this.resolve("%P_PROJ_ID%",Dialog.ESCAPING.NONE)+"&P_KANS_ID="+this.resolve("%P_KANS_ID%",Dialog.ESCAPING.NONE)+"&P_ONLY_SALES="+this.resolve("%P_ONLY_SALES%",Dialog.ESCAPING.NONE)+"");
		lAssign29.finish();
		// The four suffix assignments run in order, and a later match overwrites an earlier one.
		// If both the organisation and the project differ from the row variables, the suffix ends
		// up as PROJ_ACT.
		if (!this.resolve("%w_org%").equals(this.resolve("%P_ORG_ID%"))) {
			Assign lAssign30 = newAssign();
			lAssign30.start();
			lAssign30.assign("ADD_LINK_SUFFIX","&P_CONTEXT_CODE=ACT_ORG&P_ACTION=add&P_NAV_ID="+this.resolve("%P_NAV_ID%",Dialog.ESCAPING.NONE)+"&P_INSTANCE_ID="+this.resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE)+"&w_org_t="+this.resolve("%P_ADD_ID%",Dialog.ESCAPING.NONE)+"");
			lAssign30.finish();
		}
		// Project context: the add form is opened with the filtered project pre-filled as
		// w_proj_t.
		if (!this.resolve("%w_proj%").equals(this.resolve("%P_PROJ_ID%"))) {
			Assign lAssign31 = newAssign();
			lAssign31.start();
			lAssign31.assign("ADD_LINK_SUFFIX","&P_CONTEXT_CODE=PROJ_ACT&P_ACTION=add&P_NAV_ID="+this.resolve("%P_NAV_ID%",Dialog.ESCAPING.NONE)+"&P_INSTANCE_ID="+this.resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE)+"&w_proj_t="+this.resolve("%P_PROJ_ID%",Dialog.ESCAPING.NONE)+"");
			lAssign31.finish();
		}
		// Sales context: the add form is opened with the filtered opportunity pre-filled as
		// w_verkoop_t.
		if (!this.resolve("%w_verkoop%").equals(this.resolve("%P_KANS_ID%"))) {
			Assign lAssign32 = newAssign();
			lAssign32.start();
			lAssign32.assign("ADD_LINK_SUFFIX","&P_CONTEXT_CODE=SALES_ACT&P_ACTION=add&P_NAV_ID="+this.resolve("%P_NAV_ID%",Dialog.ESCAPING.NONE)+"&P_INSTANCE_ID="+this.resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE)+"&w_verkoop_t="+this.resolve("%P_KANS_ID%",Dialog.ESCAPING.NONE)+"");
			lAssign32.finish();
		}
		// Only when all three pairs match does the plain ACT context apply. None of the earlier
		// branches can have fired in that case.
		if (this.resolve("%w_verkoop%").equals(this.resolve("%P_KANS_ID%"))&&this.resolve("%w_proj%").equals(this.resolve("%P_PROJ_ID%"))&&this.resolve("%w_org%").equals(this.resolve("%P_ORG_ID%"))) {
			Assign lAssign33 = newAssign();
			lAssign33.start();
			lAssign33.assign("ADD_LINK_SUFFIX","&P_CONTEXT_CODE=ACT&P_ACTION=add&P_NAV_ID="+this.resolve("%P_NAV_ID%",Dialog.ESCAPING.NONE)+"&P_INSTANCE_ID="+this.resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE)+"");
			lAssign33.finish();
		}
		// When no custom add dialogue is given, the add link goes to xam.instance_addedit with the
		// chosen suffix; otherwise P_ADD_CONTEXT_DIAG and the suffix are resolved together as one
		// string after DD_URL=.
		if (this.resolve("%P_ADD_CONTEXT_DIAG%").equals("")) {
			Assign lAssign34 = newAssign();
			lAssign34.start();
			lAssign34.assign("ADD_LINK",""+this.resolve("%DD_URL%",Dialog.ESCAPING.NONE)+"=xam.instance_addedit"+this.resolve("%ADD_LINK_SUFFIX%",Dialog.ESCAPING.NONE)+"");
			lAssign34.finish();
		}
		else {
			Assign lAssign35 = newAssign();
			lAssign35.start();
			lAssign35.assign("ADD_LINK",""+this.resolve("%DD_URL%",Dialog.ESCAPING.NONE)+"="+this.resolve("%P_ADD_CONTEXT_DIAG%%ADD_LINK_SUFFIX%",Dialog.ESCAPING.NONE)+"");
			lAssign35.finish();
		}
	} // loadSection


	// Run the display section of the dialogue
	@Override
	protected void dialogSection () {
		// Check authorization
		iAuthRoles = getAnnotation("role");
		// Same role check as in loadSection; the display section repeats it rather than relying on
		// the data section having run.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			if ((lRole==null)||(lRole.equals(""))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!(","+iAuthRoles+",").contains((","+lRole+","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Root element of the output. The css attribute resolves a nested variable, so cmode
		// "overlay" would select the value of overlay_CSS.
		print("<diag revision=\"$Revision: 1.1 $\" name=\"Historie van activiteiten\" klantlogo=\""+this.resolve("%COMM_LOGO%")+"\" id=\""+this.resolve("%cddid%")+"\" debug=\""+this.resolve("%DD_DIAG_DEBUG%")+"\" css=\""+this.resolve("%%cmode%_CSS%")+"\" user=\""+this.resolve("%cusername%")+"\" base=\""+this.resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+this.resolve("%DD_SUB_NAME%")+"\">");
		// The dashboard view prints the same table without search, export controls or pager. The
		// add link and the "All" button come after the grid.
		if (this.resolve("%P_DASHBOARD_VIEW%").equals("true")) {
			print("<grid>");
			print("<attrset>");
			// sortcall rebuilds this dialogue's URL with its filters and P_DASHBOARD_VIEW=true, so
			// re-sorting stays in the dashboard view. Inside XML attributes & is written as &amp;.
			print("<attr id=\"list\" fieldtype=\"table_list\" lspan=\"0\" width=\"100%\" sortcall=\""+this.resolve("%DD_URL%")+"="+this.resolve("%cddid%")+"&amp;P_SEARCH="+this.resolve("%P_SEARCH%")+"&amp;P_NAV_ID="+this.resolve("%P_NAV_ID%")+"&amp;P_INSTANCE_ID="+this.resolve("%P_INSTANCE_ID%")+"&amp;P_CONTEXT_CODE=ACT&amp;P_SELECT="+this.resolve("%P_SELECT%")+"&amp;P_USER_ID="+this.resolve("%P_USER_ID%")+"&amp;P_ORG_ID="+this.resolve("%P_ORG_ID%")+"&amp;P_PROJ_ID="+this.resolve("%P_PROJ_ID%")+"&amp;P_DASHBOARD_VIEW=true&amp;cmode="+this.resolve("%cmode%")+"\" sort=\""+this.resolve("%SORT%")+"\">");
			print("<header sort=\"ACTNAAM\">");
			print("Titel");
			print("</header>");
			// Each header condition must match the label condition in the row loop; otherwise
			// headers and cells fall out of alignment.
			if (!this.resolve("%w_org%").equals(this.resolve("%P_ORG_ID%"))) {
				print("<header sort=\"ORG\">");
				print("Organisatie");
				print("</header>");
			}
			if (!this.resolve("%w_proj%").equals(this.resolve("%P_PROJ_ID%"))) {
				print("<header sort=\"PROJNAAM\">");
				print("Project");
				print("</header>");
			}
			if (!this.resolve("%w_verkoop%").equals(this.resolve("%P_KANS_ID%"))) {
				print("<header sort=\"VERKOOP\">");
				print("Verkoopkans");
				print("</header>");
			}
			// The owner column appears only when none of the organisation, project or opportunity
			// columns is shown.
			if (this.resolve("%w_verkoop%").equals(this.resolve("%P_KANS_ID%"))&&this.resolve("%w_proj%").equals(this.resolve("%P_PROJ_ID%"))&&this.resolve("%w_org%").equals(this.resolve("%P_ORG_ID%"))) {
				print("<header sort=\"EIGENAAR\">");
				print("Eigenaar");
				print("</header>");
			}
			print("<header sort=\"FASE\">");
			print("Fase");
			print("</header>");
			print("<header sort=\"STATUS\">");
			print("Status");
			print("</header>");
			print("<header sort=\"EINDDATUM\">");
			print("Einddatum");
			print("</header>");
			print("<header>");
			print("Edit");
			print("</header>");
			// Iterates the "acts" rows. Inside the loop, resolve() returns the current row's
			// columns such as ACTNAAM and color.
			Loop lLoop83 = newLoop();
			lLoop83.setOver("acts");
			lLoop83.start();
			while(lLoop83.isTrue()) {
				// The item's class is the color value computed in the acts query.
				print("<item value=\""+this.resolve("%instance_id%")+"\" class=\""+this.resolve("%color%")+"\">");
				// The title opens the activity's home read-only in kpwindowb2. The navigation id
				// here is a fixed literal.
				print("<label target=\"kpwindowb2\" detailscall=\""+this.resolve("%DD_URL%")+"=homes.act_home&amp;P_CONTEXT_CODE=ACT&amp;P_NAV_ID=1040&amp;P_INSTANCE_ID="+this.resolve("%instance_id%")+"&amp;P_READONLY=true\">");
				print(""+this.resolve("%ACTNAAM%")+"");
				print("</label>");
				if (!this.resolve("%w_org%").equals(this.resolve("%P_ORG_ID%"))) {
					print("<label>");
					print(""+this.resolve("%ORG%")+"");
					print("</label>");
				}
				if (!this.resolve("%w_proj%").equals(this.resolve("%P_PROJ_ID%"))) {
					print("<label>");
					print(""+this.resolve("%PROJNAAM%")+"");
					print("</label>");
				}
				if (!this.resolve("%w_verkoop%").equals(this.resolve("%P_KANS_ID%"))) {
					print("<label>");
					print(""+this.resolve("%VERKOOP%")+"");
					print("</label>");
				}
				if (this.resolve("%w_verkoop%").equals(this.resolve("%P_KANS_ID%"))&&this.resolve("%w_proj%").equals(this.resolve("%P_PROJ_ID%"))&&this.resolve("%w_org%").equals(this.resolve("%P_ORG_ID%"))) {
					print("<label>");
					print(""+this.resolve("%EIGENAAR%")+"");
					print("</label>");
				}
				print("<label>");
				print(""+this.resolve("%FASE%")+"");
				print("</label>");
				print("<label>");
				print(""+this.resolve("%STATUS%")+"");
				print("</label>");
				print("<label>");
				print(""+this.resolve("%EINDDATUM%")+"");
				print("</label>");
				// Edit links appear only on rows whose owner (MID) equals THIS_MEDEWERKER_ID. The
				// context code of each link mirrors the branch used to build ADD_LINK_SUFFIX.
				if (this.resolve("%MID%").equals(this.resolve("%THIS_MEDEWERKER_ID%"))) {
					if (!this.resolve("%w_proj%").equals(this.resolve("%P_PROJ_ID%"))) {
						print("<controls>");
						// Tooltip is row 0 of cTranslations, which is "Wijzig" when the language
						// index is 1.
						print("<edit_link target=\"kpwindowoverlay\" detailscall=\""+this.resolve("%DD_URL%")+"=xam.instance_addedit&amp;P_CONTEXT_CODE=PROJ_ACT&amp;P_INSTANCE_ID="+this.resolve("%INSTANCE_ID%")+"&amp;P_NAV_ID=\" tooltip=\""+cTranslations[0][iLanguageIdx]+"\">");
						print("</edit_link>");
						print("</controls>");
					}
					if (!this.resolve("%w_org%").equals(this.resolve("%P_ORG_ID%"))) {
						print("<controls>");
						print("<edit_link target=\"kpwindowoverlay\" detailscall=\""+this.resolve("%DD_URL%")+"=xam.instance_addedit&amp;P_CONTEXT_CODE=ACT_ORG&amp;P_INSTANCE_ID="+this.resolve("%INSTANCE_ID%")+"&amp;P_NAV_ID=\" tooltip=\""+cTranslations[0][iLanguageIdx]+"\">");
						print("</edit_link>");
						print("</controls>");
					}
					if (!this.resolve("%w_verkoop%").equals(this.resolve("%P_KANS_ID%"))) {
						print("<controls>");
						print("<edit_link target=\"kpwindowoverlay\" detailscall=\""+this.resolve("%DD_URL%")+"=xam.instance_addedit&amp;P_CONTEXT_CODE=SALES_ACT&amp;P_INSTANCE_ID="+this.resolve("%INSTANCE_ID%")+"&amp;P_NAV_ID=\" tooltip=\""+cTranslations[0][iLanguageIdx]+"\">");
						print("</edit_link>");
						print("</controls>");
					}
					if (this.resolve("%w_verkoop%").equals(this.resolve("%P_KANS_ID%"))&&this.resolve("%w_proj%").equals(this.resolve("%P_PROJ_ID%"))&&this.resolve("%w_org%").equals(this.resolve("%P_ORG_ID%"))) {
						print("<controls>");
						print("<edit_link target=\"kpwindowoverlay\" detailscall=\""+this.resolve("%DD_URL%")+"=xam.instance_addedit&amp;P_CONTEXT_CODE=ACT&amp;P_INSTANCE_ID="+this.resolve("%INSTANCE_ID%")+"&amp;P_NAV_ID=\" tooltip=\""+cTranslations[0][iLanguageIdx]+"\">");
						print("</edit_link>");
						print("</controls>");
					}
				}
				print("</item>");
			}
			lLoop83.finish();
			print("</attr>");
			print("</attrset>");
			print("</grid>");
		}
		else {
			// The grid header is a non-breaking space, so the header row is printed with no
			// visible text.
			print("<grid header=\""+"\u00a0"+"\">");
			print("<controls>");
			// ADD_LINK was built at the end of loadSection.
			print("<add_link target=\"kpwindowoverlay\" detailscall=\""+this.resolve("%ADD_LINK%")+"\">");
			print("</add_link>");
			// Excel export calls excel with PAGE_CALL as its cddid, and the file name comes from
			// P_VIEW_LABEL plus .xlsx.
			print("<export_link tooltip=\""+cTranslations[1][iLanguageIdx]+"\" detailscall=\"excel?cddid="+this.resolve("%PAGE_CALL%")+"&amp;filename="+this.resolve("%P_VIEW_LABEL%")+".xlsx\" target=\"_new\" class=\"excel\">");
			print("</export_link>");
			print("</controls>");
			print("<attrset class=\"search_set\">");
			// The search box is F_SEARCH; submitSection copies its value to P_SEARCH, which this
			// field then shows again.
			print("<attr fieldtype=\"text\" id=\"F_SEARCH\" class=\"inline search_field\" fspan=\"1\" width=\"\">");
			print("<content>");
			print(""+this.resolve("%P_SEARCH%")+"");
			print("</content>");
			print("</attr>");
			// The submit button id "search" is one of the targets submitSection accepts.
			print("<attr fieldtype=\"submit_button\" button_label=\""+" "+"\" id=\"search\" fspan=\"1\" class=\"search_button\" align=\"right\" width=\"\">");
			print("</attr>");
			print("</attrset>");
			print("<attrset>");
			// Unlike the dashboard sortcall, this one leaves out P_DASHBOARD_VIEW, so sorting
			// keeps the full view.
			print("<attr id=\"list\" fieldtype=\"table_list\" lspan=\"0\" width=\"100%\" sortcall=\""+this.resolve("%DD_URL%")+"="+this.resolve("%cddid%")+"&amp;P_SEARCH="+this.resolve("%P_SEARCH%")+"&amp;P_NAV_ID="+this.resolve("%P_NAV_ID%")+"&amp;P_INSTANCE_ID="+this.resolve("%P_INSTANCE_ID%")+"&amp;P_CONTEXT_CODE=ACT&amp;P_USER_ID="+this.resolve("%P_USER_ID%")+"&amp;P_ORG_ID="+this.resolve("%P_ORG_ID%")+"&amp;P_PROJ_ID="+this.resolve("%P_PROJ_ID%")+"&amp;P_SELECT="+this.resolve("%P_SELECT%")+"&amp;cmode="+this.resolve("%cmode%")+"\" sort=\""+this.resolve("%SORT%")+"\">");
			print("<header sort=\"ACTNAAM\">");
			print("Titel");
			print("</header>");
			if (!this.resolve("%w_org%").equals(this.resolve("%P_ORG_ID%"))) {
				print("<header sort=\"ORG\">");
				print("Organisatie");
				print("</header>");
			}
			if (!this.resolve("%w_proj%").equals(this.resolve("%P_PROJ_ID%"))) {
				print("<header sort=\"PROJNAAM\">");
				print("Project");
				print("</header>");
			}
			if (!this.resolve("%w_verkoop%").equals(this.resolve("%P_KANS_ID%"))) {
				print("<header sort=\"VERKOOP\">");
				print("Verkoopkans");
				print("</header>");
			}
			if (this.resolve("%w_verkoop%").equals(this.resolve("%P_KANS_ID%"))&&this.resolve("%w_proj%").equals(this.resolve("%P_PROJ_ID%"))&&this.resolve("%w_org%").equals(this.resolve("%P_ORG_ID%"))) {
				print("<header sort=\"EIGENAAR\">");
				print("Eigenaar");
				print("</header>");
			}
			print("<header sort=\"FASE\">");
			print("Fase");
			print("</header>");
			print("<header sort=\"STATUS\">");
			print("Status");
			print("</header>");
			print("<header sort=\"EINDDATUM\">");
			print("Einddatum");
			print("</header>");
			print("<header>");
			print("Edit");
			print("</header>");
			// Same per-row output as the dashboard loop.
			Loop lLoop138 = newLoop();
			lLoop138.setOver("acts");
			lLoop138.start();
			while(lLoop138.isTrue()) {
				print("<item value=\""+this.resolve("%instance_id%")+"\" class=\""+this.resolve("%color%")+"\">");
				print("<label target=\"kpwindowb2\" detailscall=\""+this.resolve("%DD_URL%")+"=homes.act_home&amp;P_CONTEXT_CODE=ACT&amp;P_NAV_ID=1040&amp;P_INSTANCE_ID="+this.resolve("%instance_id%")+"&amp;P_READONLY=true\">");
				print(""+this.resolve("%ACTNAAM%")+"");
				print("</label>");
				if (!this.resolve("%w_org%").equals(this.resolve("%P_ORG_ID%"))) {
					print("<label>");
					print(""+this.resolve("%ORG%")+"");
					print("</label>");
				}
				if (!this.resolve("%w_proj%").equals(this.resolve("%P_PROJ_ID%"))) {
					print("<label>");
					print(""+this.resolve("%PROJNAAM%")+"");
					print("</label>");
				}
				if (!this.resolve("%w_verkoop%").equals(this.resolve("%P_KANS_ID%"))) {
					print("<label>");
					print(""+this.resolve("%VERKOOP%")+"");
					print("</label>");
				}
				if (this.resolve("%w_verkoop%").equals(this.resolve("%P_KANS_ID%"))&&this.resolve("%w_proj%").equals(this.resolve("%P_PROJ_ID%"))&&this.resolve("%w_org%").equals(this.resolve("%P_ORG_ID%"))) {
					print("<label>");
					print(""+this.resolve("%EIGENAAR%")+"");
					print("</label>");
				}
				print("<label>");
				print(""+this.resolve("%FASE%")+"");
				print("</label>");
				print("<label>");
				print(""+this.resolve("%STATUS%")+"");
				print("</label>");
				print("<label>");
				print(""+this.resolve("%EINDDATUM%")+"");
				print("</label>");
				if (this.resolve("%MID%").equals(this.resolve("%THIS_MEDEWERKER_ID%"))) {
					if (!this.resolve("%w_proj%").equals(this.resolve("%P_PROJ_ID%"))) {
						print("<controls>");
						print("<edit_link target=\"kpwindowoverlay\" detailscall=\""+this.resolve("%DD_URL%")+"=xam.instance_addedit&amp;P_CONTEXT_CODE=PROJ_ACT&amp;P_INSTANCE_ID="+this.resolve("%INSTANCE_ID%")+"&amp;P_NAV_ID=\" tooltip=\""+cTranslations[0][iLanguageIdx]+"\">");
						print("</edit_link>");
						print("</controls>");
					}
					if (!this.resolve("%w_org%").equals(this.resolve("%P_ORG_ID%"))) {
						print("<controls>");
						print("<edit_link target=\"kpwindowoverlay\" detailscall=\""+this.resolve("%DD_URL%")+"=xam.instance_addedit&amp;P_CONTEXT_CODE=ACT_ORG&amp;P_INSTANCE_ID="+this.resolve("%INSTANCE_ID%")+"&amp;P_NAV_ID=\" tooltip=\""+cTranslations[0][iLanguageIdx]+"\">");
						print("</edit_link>");
						print("</controls>");
					}
					if (!this.resolve("%w_verkoop%").equals(this.resolve("%P_KANS_ID%"))) {
						print("<controls>");
						print("<edit_link target=\"kpwindowoverlay\" detailscall=\""+this.resolve("%DD_URL%")+"=xam.instance_addedit&amp;P_CONTEXT_CODE=SALES_ACT&amp;P_INSTANCE_ID="+this.resolve("%INSTANCE_ID%")+"&amp;P_NAV_ID=\" tooltip=\""+cTranslations[0][iLanguageIdx]+"\">");
						print("</edit_link>");
						print("</controls>");
					}
					if (this.resolve("%w_verkoop%").equals(this.resolve("%P_KANS_ID%"))&&this.resolve("%w_proj%").equals(this.resolve("%P_PROJ_ID%"))&&this.resolve("%w_org%").equals(this.resolve("%P_ORG_ID%"))) {
						print("<controls>");
						print("<edit_link target=\"kpwindowoverlay\" detailscall=\""+this.resolve("%DD_URL%")+"=xam.instance_addedit&amp;P_CONTEXT_CODE=ACT&amp;P_INSTANCE_ID="+this.resolve("%INSTANCE_ID%")+"&amp;P_NAV_ID=\" tooltip=\""+cTranslations[0][iLanguageIdx]+"\">");
						print("</edit_link>");
						print("</controls>");
					}
				}
				print("</item>");
			}
			lLoop138.finish();
			// The pager label reads, for example, "26-50 van 120 totaal" for page 2 at 25 per page
			// in Dutch, using CURRENTFIRST, CURRENTLAST and TOTAL_ITEMS from the pager query.
			print("<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\""+this.resolve("%DD_URL%")+"="+this.resolve("%PAGE_CALL%")+"\" pageindex=\"PAGE_INDEX\" current=\""+this.resolve("%PAGE_INDEX%")+"\" pagesize=\"ITEMS_PER_PAGE\" pagerlabel=\""+this.resolve("%CURRENTFIRST%")+"-"+this.resolve("%CURRENTLAST%")+" "+cTranslations[2][iLanguageIdx]+" "+this.resolve("%TOTAL_ITEMS%")+" "+cTranslations[3][iLanguageIdx]+"\">");
			print("<page id=\"first\" page_index=\"1\" label=\""+cTranslations[4][iLanguageIdx]+"\">");
			print("</page>");
			print("<page id=\"prev\" page_index=\""+this.resolve("%PREV_PAGE%")+"\" label=\""+cTranslations[5][iLanguageIdx]+"\">");
			print("</page>");
			// Numbered page links from the listpagenumber rows, between the previous and next
			// links.
			Loop lLoop143 = newLoop();
			lLoop143.setOver("listpagenumber");
			lLoop143.start();
			while(lLoop143.isTrue()) {
				print("<page page_index=\""+this.resolve("%PAGER%")+"\" label=\""+this.resolve("%PAGER%")+"\">");
				print("</page>");
			}
			lLoop143.finish();
			print("<page id=\"next\" page_index=\""+this.resolve("%NEXT_PAGE%")+"\" label=\""+cTranslations[6][iLanguageIdx]+"\">");
			print("</page>");
			// The last link jumps to TOTAL_PAGES; the first link above is always page 1.
			print("<page id=\"last\" page_index=\""+this.resolve("%TOTAL_PAGES%")+"\" label=\""+cTranslations[7][iLanguageIdx]+"\">");
			print("</page>");
			// The page-size choices are sent as ITEMS_PER_PAGE, which loadSection stores in the
			// session when it changes.
			print("<pagesize prefix=\""+cTranslations[8][iLanguageIdx]+"\">");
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
		}
		// Dashboard footer: the add link plus a button that opens the full list in kpwindowb2,
		// keeping sort and filters.
		if (this.resolve("%P_DASHBOARD_VIEW%").equals("true")) {
			print("<controls>");
			print("<add_link target=\"kpwindowoverlay\" detailscall=\""+this.resolve("%ADD_LINK%")+"\">");
			print("</add_link>");
			print("</controls>");
			print("<attrset>");
			// The button label combines the "All" translation with TOTAL_ACT from the totalact
			// query, for example "Alle 42".
			print("<attr fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\""+cTranslations[9][iLanguageIdx]+" "+this.resolve("%TOTAL_ACT%")+"\" mode=\"bottom\" class=\"more\">");
			print("<content target=\"kpwindowb2\">");
			// This link leaves out P_DASHBOARD_VIEW, so the target dialogue renders its full grid
			// with the pager.
			print(""+this.resolve("%DD_URL%")+"=activiteiten.alleactiviteiten_overzicht&amp;SORT="+this.resolve("%SORT%")+"&amp;INSTANCE_ID="+this.resolve("%INSTANCE_ID%")+"&amp;P_USER_ID="+this.resolve("%P_USER_ID%")+"&amp;P_ORG_ID="+this.resolve("%P_ORG_ID%")+"&amp;P_PROJ_ID="+this.resolve("%P_PROJ_ID%")+"");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}
		print("</diag>");
	} // dialogSection


	// Run the "submit" part of the dialogue
	@Override
	protected void submitSection () {
		// Check authorization
		iAuthRoles = getAnnotation("role");
		// Same role check as the other sections.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			if ((lRole==null)||(lRole.equals(""))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!(","+iAuthRoles+",").contains((","+lRole+","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		// The comma-wrapped list accepts only exact targets "search" and "Submit"; any other
		// target falls through without a redirect.
		if (",search,Submit,".contains((","+this.getTarget()+","))) {
			Redirect lRedirect161 = newRedirect();
			lRedirect161.start();
			// Values are URL-escaped here, unlike the unescaped resolves in loadSection. F_SEARCH
			// is passed on as P_SEARCH, and PAGE_INDEX is left out, so loadSection's default of 1
			// applies to the new search.
			lRedirect161.append("cddid="+this.resolve("%cddid%",Dialog.ESCAPING.URL)+"&cmode="+this.resolve("%cmode%",Dialog.ESCAPING.URL)+"&P_NAV_ID="+this.resolve("%P_NAV_ID%",Dialog.ESCAPING.URL)+"&P_INSTANCE_ID="+this.resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.URL)+"&P_CONTEXT_ID="+this.resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.URL)+"&SORT="+this.resolve("%SORT%",Dialog.ESCAPING.URL)+"&P_SEARCH="+this.resolve("%F_SEARCH%",Dialog.ESCAPING.URL)+"&P_SELECT="+this.resolve("%P_SELECT%",Dialog.ESCAPING.URL)+"&P_PROJ_ID="+this.resolve("%P_PROJ_ID%",Dialog.ESCAPING.URL)+"&P_ORG_ID="+this.resolve("%P_ORG_ID%",Dialog.ESCAPING.URL)+"&P_USER_ID="+this.resolve("%P_USER_ID%",Dialog.ESCAPING.URL)+"&P_KANS_ID="+this.resolve("%P_KANS_ID%",Dialog.ESCAPING.URL)+"");
			lRedirect161.finish();
			return;
		}
	} // submitSection



	// Constants
	private static final String[] cLanguages = new String[] { null, "nl", "en" };
	/**
	 * Each row holds a key in column 0, then the Dutch and English text in the columns that line
	 * up with "nl" and "en" in cLanguages. The code refers to rows by number, so rows must not be
	 * reordered.
	 */
	private static final String[][] cTranslations = new String[][] {
		/* 0 */ new String[] { "Edit.cmd", "Wijzig", "Edit" },
		/* 1 */ new String[] { "ExportExcel.lbl", "Exporteren naar Excel", "" },
		/* 2 */ new String[] { "PageFrom", "van", "of" },
		/* 3 */ new String[] { "PageTotal", "totaal", "total" },
		/* 4 */ new String[] { "PageFirst.cmd", "&lt;&lt;", "&lt;&lt;" },
		/* 5 */ new String[] { "PagePrevious.cmd", "&lt;", "&lt;" },
		/* 6 */ new String[] { "PageNext.cmd", "&gt;", "&gt;" },
		/* 7 */ new String[] { "PageLast.cmd", "&gt;&gt;", "&gt;&gt;" },
		/* 8 */ new String[] { "PageSize", "Aantal items per pagina:", "Number of entries per page:" },
		/* 9 */ new String[] { "All.cmd", "Alle", "All" }
	};
}
