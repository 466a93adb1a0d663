/*
 * Renders a paged, sortable list of instances whose answer matches a search term, as dialog XML
 * for the Cheyenne engine. loadSection runs first and fills named variables and recordsets: it
 * settles search, sort, page size and page index, then runs the list query, the totals query and
 * the page-number query in that order, each reading values that the one before produced.
 * dialogSection then reads those same names through resolve, loops over the "list" and
 * "listpagenumber" recordsets and prints the table and the pager. Both sections repeat the same
 * role check and pick the translation column before doing anything else.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class searchresults extends Dialog { 

	/**
	 * Index for selecting language-specific translations from cTranslations.
	 */
	private int iLanguageIdx;
	
	/**
	 * The required roles to access this dialog
	 */
	private String iAuthRoles;
	
	private static Logger log4j = Log4jUtil.createLogger();
	
	public searchresults() {
		// Nothing to construct
	}
	
	protected void initialize() {
		setLegacyMode(false);
	}
	
	/**
	 * Reads from the database and prefetches the recordset.
	 */		
	protected void loadSection() {
		// The role annotation is optional; when it is null, every role may open the dialog and the
		// checks below are skipped.
		iAuthRoles = getAnnotation("role");

		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// Both lists are wrapped in commas so only whole entries match: with required roles
			// "1,12" and role "2", ",1,12," does not contain ",2,", whereas a plain contains("2")
			// would match inside "12". An empty or missing role fails before that comparison.
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		
		// The index selects the column of cTranslations; cLanguages holds null at 0 so that column
		// 0 stays the code key, while 1 and 2 pick the nl and en texts.
		iLanguageIdx = getLanguageIdx(cLanguages);

		{
			Assign assign = newAssign();
			assign.start();
			// P_SEARCH is copied unescaped into its own name so later resolve calls in both
			// sections see one settled value; it reaches the list query only as a bind parameter.
			assign.assign("P_SEARCH",""+resolve("%P_SEARCH%", ESCAPING.NONE)+"");
			assign.finish();
		}
		{
			/* P_SORT is taken from SORT, falling back to "instance_name" */
			Assign assign_sort = newAssign();
			assign_sort.setDefault("instance_name");
			assign_sort.start();
			assign_sort.assign("P_SORT", ""+resolve("%SORT%", ESCAPING.NONE)+"");
			assign_sort.finish();
			
		}
		// A non-empty page size that differs from the session copy is written to session scope, so
		// a size picked from the pager's pagesize list persists on later requests that send none;
		// an equal value skips the write.
		if (!resolve("%ITEMS_PER_PAGE%").equals("") && !resolve("%ITEMS_PER_PAGE%").equals(resolve("%ctxITEMS_PER_PAGE%"))) {
			Assign assign = newAssign();
			assign.setScope("session");
			assign.setDefault("10");
			assign.start();
			assign.assign("ctxITEMS_PER_PAGE", ""+resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE)+"");
			assign.finish();
		}
		// The default here is the session value, so a session holding 25 and a request without
		// ITEMS_PER_PAGE gives 25 rows per page.
		Assign assign_items_per_page = newAssign();
		assign_items_per_page.setDefault(""+resolve("%ctxITEMS_PER_PAGE%", ESCAPING.NONE)+"");
		assign_items_per_page.start();
		assign_items_per_page.assign("ITEMS_PER_PAGE","" + resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
		assign_items_per_page.finish();
		Assign assign_page_index = newAssign();
		// Page numbers are one-based; the offset formulas below subtract 1, so the default page 1
		// starts at offset 0.
		assign_page_index.setDefault("1");
		assign_page_index.start();
		assign_page_index.assign("PAGE_INDEX","" + resolve("%PAGE_INDEX%", ESCAPING.NONE) + "");
		assign_page_index.finish();
		Assign assign_limit = newAssign();
		assign_limit.setDefault("10");
		assign_limit.start();
		assign_limit.assign("LIMIT","" + resolve("%LIMIT%", ESCAPING.NONE) + "");
		assign_limit.finish();
		// PAGE_OFFSET is (page index - 1) * page size, e.g. page 3 at 25 per page gives 50; the
		// two addParameters calls bind the two placeholders left to right.
		Sql sql_page_offset = newSql();
		sql_page_offset.start();
		sql_page_offset.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		sql_page_offset.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
		sql_page_offset.append("select (kp_util.sanatizenumber(?) - 1)*kp_util.sanatizenumber(?) PAGE_OFFSET\n");
		sql_page_offset.finish();
		
		//
		// Instance results
		//
		
		if (!resolve("%P_DISTINCT%").equals("true")) {
			// Any P_DISTINCT value other than "true", including an empty one, takes this branch,
			// which also returns the field and value that matched.
			Sql sql_list = newSql();
			// The id "list" names the recordset that dialogSection loops over; both branches use
			// it, so the dialog reads the same name either way.
			sql_list.setId("list");
			sql_list.start();
			sql_list.append("SELECT DISTINCT\n");
			sql_list.append("iaa.instance_id,\n");
			sql_list.append("c.context_name,\n");
			sql_list.append("c.context_id,\n");
			sql_list.append("NVL(iaa.answer_text, iaa.answer_number::VARCHAR) instance_name,\n");
			sql_list.append("urlencode(NVL(iaa.answer_text, iaa.answer_number::VARCHAR)) instance_name_uri,\n");
			sql_list.append("iaa.question_text search_field,\n");
			sql_list.append("NVL(iaa.answer_text, iaa.answer_number::VARCHAR)  search_value,\n");
			sql_list.append("n.nav_id,\n");
			sql_list.append("n.url nav_url,\n");
			sql_list.append("ct.dialog nav_dialog,\n");
			sql_list.append("n.context_id nav_context_id,\n");
			// The window count is taken before LIMIT, so every returned row carries the match
			// count across all pages; the totals query reads it as COUNTALL.
			sql_list.append("COUNT (iaa.instance_id) OVER () countall\n");
			sql_list.append("FROM\n");
			sql_list.append("xam_intake_answer_actual iaa\n");
			sql_list.append("INNER JOIN xam_context c ON c.context_id = iaa.context_id AND c.context_id IN (1002, 1011, 1015) /* Only organisations, contracts and invoices */\n");
			// Only answers to the question at display_order 1 of each context are searched, so
			// each instance is matched on that single question.
			sql_list.append("INNER JOIN xam_context_question cq ON cq.context_id = c.context_id AND cq.display_order = 1 AND iaa.question_id = cq.question_id\n");
			sql_list.append("left join xam_context_default d on d.context_id = c.context_id and d.contexttype_id in (xam_contexts.viewtype(),xam_contexts.listviewtype())\n");
			// When a default view or list-view context exists, nvl routes the navigation lookup
			// through it; otherwise the instance's own context is used.
			sql_list.append("left join xam_navigation n on n.context_id = nvl(d.default_context_id, c.context_id)\n");
			sql_list.append("and n.is_default = 1\n");
			// THIS_GROUP_ID is split on commas into a numeric array and overlapped with n.roles;
			// since this sits in the ON clause of a left join, a failed match leaves the
			// navigation columns null instead of dropping the row, which drives the label
			// fallbacks in dialogSection.
			sql_list.addParameters(resolve("%THIS_GROUP_ID%", ESCAPING.NONE), InOutType.IN);
			sql_list.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
			sql_list.append("left outer join xam_context cn on n.context_id = cn.context_id\n");
			sql_list.append("left outer join xam_contexttype ct on cn.contexttype_id = ct.contexttype_id\n");
			sql_list.append("join xam_instance i on iaa.instance_id = i.instance_id\n");
			// The term is bound, not inlined, and wrapped as '%' || ? || '%' for a
			// case-insensitive substring match; an empty term yields '%%', which matches any
			// non-null answer.
			sql_list.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), InOutType.IN);
			sql_list.append("WHERE NVL(iaa.answer_text, iaa.answer_number::VARCHAR) ILIKE '%' || ? || '%'\n");
			// Rows are kept only for contexts where the get_permissions result for THIS_USER_ID
			// has a row with auth_read = 1.
			sql_list.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN);
			sql_list.append("AND EXISTS (SELECT 1 from xam_contexts.get_permissions(kp_util.sanatizenumber(?), c.context_id) where auth_read = 1)\n");
			sql_list.append("AND i.deleted != 1\n");
			// A column name cannot be a bind parameter, so the sort column from P_SORT goes into
			// the SQL text through resolveColumnName.
			sql_list.append("ORDER BY " + resolveColumnName("P_SORT") + "\n");
			// Three bindings feed the LIMIT clause in placeholder order: page size, page index,
			// page size again; page 2 at 10 per page gives LIMIT 10 OFFSET 10.
			sql_list.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
			sql_list.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
			sql_list.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
			sql_list.append("LIMIT kp_util.sanatizenumber(?) offset ((kp_util.sanatizenumber(?) - 1)*kp_util.sanatizenumber(?))\n");
			sql_list.finish();
		} else {
			// With P_DISTINCT "true" the query has no search_field or search_value columns; it
			// pages with LIMIT and OFFSET like the other branch.
			Sql sql_list = newSql();
			sql_list.setId("list");
			sql_list.start();
			sql_list.append("SELECT DISTINCT\n");
			sql_list.append("iaa.instance_id,\n");
			sql_list.append("c.context_name,\n");
			sql_list.append("c.context_id,\n");
			sql_list.append("NVL(iaa.answer_text, iaa.answer_number::VARCHAR) instance_name,\n");
			sql_list.append("urlencode(NVL(iaa.answer_text, iaa.answer_number::VARCHAR)) instance_name_uri,\n");
			sql_list.append("n.nav_id,\n");
			sql_list.append("n.url nav_url,\n");
			sql_list.append("ct.dialog nav_dialog,\n");
			sql_list.append("n.context_id nav_context_id,\n");
			sql_list.append("COUNT (iaa.instance_id) OVER () countall\n");
			sql_list.append("FROM\n");
			sql_list.append("xam_intake_answer_actual iaa\n");
			sql_list.append("INNER JOIN xam_context c ON c.context_id = iaa.context_id AND c.context_id IN (1002, 1011, 1015) /* Only organisations, contracts and invoices */\n");
			sql_list.append("INNER JOIN xam_context_question cq ON cq.context_id = c.context_id AND cq.display_order = 1 AND iaa.question_id = cq.question_id\n");
			sql_list.append("left join xam_context_default d on d.context_id = c.context_id and d.contexttype_id in (xam_contexts.viewtype(),xam_contexts.listviewtype())\n");
			sql_list.append("left join xam_navigation n on n.context_id = nvl(d.default_context_id, c.context_id)\n");
			sql_list.append("and n.is_default = 1\n");
			sql_list.addParameters(resolve("%THIS_GROUP_ID%", ESCAPING.NONE), InOutType.IN);
			sql_list.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
			sql_list.append("left outer join xam_context cn on n.context_id = cn.context_id\n");
			sql_list.append("left outer join xam_contexttype ct on cn.contexttype_id = ct.contexttype_id\n");
			sql_list.append("join xam_instance i on iaa.instance_id = i.instance_id\n");
			sql_list.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), InOutType.IN);
			sql_list.append("WHERE NVL(iaa.answer_text, iaa.answer_number::VARCHAR) ILIKE '%' || ? || '%'\n");
			sql_list.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN);
			sql_list.append("AND EXISTS (SELECT 1 from xam_contexts.get_permissions(kp_util.sanatizenumber(?), c.context_id) where auth_read = 1)\n");
			sql_list.append("AND i.deleted != 1\n");
			sql_list.append("ORDER BY " + resolveColumnName("P_SORT") + "\n");
			sql_list.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
			sql_list.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
			sql_list.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
			sql_list.append("LIMIT kp_util.sanatizenumber(?) offset ((kp_util.sanatizenumber(?) - 1)*kp_util.sanatizenumber(?))\n");
			sql_list.finish();
		}
		{
			// PAGE_CALL holds the query string for pager links without the DD_URL prefix, which
			// the pager element adds; it carries search, sort and navigation parameters, while the
			// page index and page size are named separately on the pager element.
			Assign assign_pagecall = newAssign();
			assign_pagecall.start();
			assign_pagecall.assign("PAGE_CALL","" + resolve("%cddid%", ESCAPING.NONE) 
			+ "&P_SEARCH=" + resolve("%P_SEARCH%", ESCAPING.NONE)
			+ "&SORT=" + resolve("%P_SORT%", ESCAPING.NONE)
			+ "&P_NAV_ID=" + resolve("%P_NAV_ID%", ESCAPING.NONE)
			+ "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", ESCAPING.NONE)
			+ ""
			);
			assign_pagecall.finish();
		}
		// This must run after the list query, because COUNTALL comes from its countall column;
		// only the first comma-separated element is used and a missing count becomes 0.
		// calculate_pages supplies the bounds and neighbouring pages the pager prints.
		Sql sql_totals = newSql();
		sql_totals.start();
		sql_totals.append("select\n");
		sql_totals.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), InOutType.IN);
		sql_totals.append("NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0') TOTAL_ITEMS,\n");
		sql_totals.append("current_first\tCURRENTFIRST,\n");
		sql_totals.append("current_last\tCURRENTLAST,\n");
		sql_totals.append("total_pages\t\tTOTAL_PAGES,\n");
		sql_totals.append("next_page\t\tNEXT_PAGE,\n");
		sql_totals.append("prev_page\t\tPREV_PAGE,\n");
		sql_totals.append("pagerstart\t\tFIRST_PAGE,\n");
		sql_totals.append("pagerend\t\tLAST_PAGE\n");
		sql_totals.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		sql_totals.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
		sql_totals.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), InOutType.IN);
		sql_totals.append("from kp_util.calculate_pages(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0'))\n");
		sql_totals.finish();
		// This runs after the totals query because FIRST_PAGE and LAST_PAGE are that query's
		// pagerstart and pagerend aliases; each PAGER row of listpagenumber becomes one numbered
		// pager link.
		Sql sql_page_number = newSql();
		sql_page_number.setId("listpagenumber");
		sql_page_number.start();
		sql_page_number.append("SELECT\n");
		sql_page_number.append("list_number\tPAGER\n");
		sql_page_number.addParameters(resolve("%FIRST_PAGE%", ESCAPING.NONE), InOutType.IN);
		sql_page_number.addParameters(resolve("%LAST_PAGE%", ESCAPING.NONE), InOutType.IN);
		sql_page_number.append("FROM kp_util.LIST_NUMBER(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
		sql_page_number.finish();
	}

	/**
	 * Prints the dialog.
	 */			
	protected void dialogSection() {		
		// The same role check as in loadSection runs again, so the dialog throws before printing
		// anything when the role does not match.
		iAuthRoles = getAnnotation("role");

		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		
		iLanguageIdx = getLanguageIdx(cLanguages);

		// The dialog name is row 0 of cTranslations in the chosen language, e.g. "Search results"
		// for en.
		print("<diag revision=\"$Revision: 1.4 $\" name=\""+cTranslations[0][iLanguageIdx]+"\" klantlogo=\""+resolve("%COMM_LOGO%")+"\" id=\""+resolve("%cddid%")+"\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve("%DD_SUB_NAME%")+"\">");
		print("<attrset>");
		print("<attr fieldtype=\"label\" width=\"100%\">");
		print("<content>");
		// Four fragments frame the count and term: with 5 results for "abc" the nl text is "Er
		// zijn 5 resultaten gevonden op zoekterm abc." and the en text, whose opening fragment is
		// empty, starts directly with "5 results found".
		print(""+cTranslations[1][iLanguageIdx]+""+resolve("%TOTAL_ITEMS%")+""+cTranslations[2][iLanguageIdx]+""+resolve("%P_SEARCH%")+""+cTranslations[3][iLanguageIdx]+"");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// sortcall repeats the search and navigation parameters so a resort keeps the current
		// search; sort marks the active column, and each header's sort value is a column alias of
		// the list query that ORDER BY can use through P_SORT.
		print("<attr fieldtype=\"table_list\" id=\"INSTANCE_ID\" width=\"100%\" sortcall=\""+resolve("%DD_URL%")+"="+resolve("%cddid%")+"&amp;P_SEARCH="+resolve("%P_SEARCH%")+"&amp;P_NAV_ID="+resolve("%P_NAV_ID%")+"&amp;P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%")+"\" sort=\""+resolve("%P_SORT%")+"\">");
		print("<header sort=\"instance_name\">");
		print(""+cTranslations[4][iLanguageIdx]+"");
		print("</header>");
		print("<header sort=\"context_name\">");
		print(""+cTranslations[5][iLanguageIdx]+"");
		print("</header>");
		print("<header sort=\"search_field\">");
		print(""+cTranslations[6][iLanguageIdx]+"");
		print("</header>");
		print("<header sort=\"search_value\">");
		print(""+cTranslations[7][iLanguageIdx]+"");
		print("</header>");

		Loop loop_item = newLoop();
		loop_item.setOver("list");
		loop_item.start();
		// One item is printed per row of the "list" recordset; inside the loop, resolve reads the
		// current row's columns.
		while (loop_item.isTrue()) {
			print("<item value=\""+resolve("%INSTANCE_ID%")+"\">");
			
			// The details link falls back in three steps: the navigation URL, else the dialog of
			// the navigation context's type, else xam.instance_addedit on the instance's own
			// context; each opens read-only and passes NAV_ID.
			if (! resolve("%NAV_URL%").equals("")) {
				print("<label class=\""+resolve("%context_name%")+"\" detailscall=\""+resolve("%DD_URL%")+"="+resolve("%nav_url%")+"&amp;P_CONTEXT_ID="+resolve("%context_id%")+"&amp;P_INSTANCE_ID="+resolve("%INSTANCE_ID%")+"&amp;P_READONLY=true&amp;P_NAV_ID="+resolve("%NAV_ID%")+"\">");
				print(""+resolve("%instance_name%")+"");
				print("</label>");
			
			} else if (!resolve("%NAV_CONTEXT_ID%").equals("")) {
				print("<label class=\""+resolve("%context_name%")+"\" detailscall=\""+resolve("%DD_URL%")+"="+resolve("%nav_dialog%")+"&amp;P_CONTEXT_ID="+resolve("%NAV_CONTEXT_ID%")+"&amp;P_INSTANCE_ID="+resolve("%INSTANCE_ID%")+"&amp;P_READONLY=true&amp;P_NAV_ID="+resolve("%NAV_ID%")+"\">");
				print(""+resolve("%instance_name%")+"");
				print("</label>");

			} else {			
				print("<label class=\""+resolve("%context_name%")+"\" detailscall=\""+resolve("%DD_URL%")+"=xam.instance_addedit&amp;P_CONTEXT_ID="+resolve("%context_id%")+"&amp;P_INSTANCE_ID="+resolve("%INSTANCE_ID%")+"&amp;P_READONLY=true&amp;P_NAV_ID="+resolve("%NAV_ID%")+"\">");
				print(""+resolve("%instance_name%")+"");
				print("</label>");
			}
			print("<label>");
			print(""+resolve("%context_name%")+"");
			print("</label>");
			print("<label>");
			print(""+resolve("%search_field%")+"");
			print("</label>");
			print("<label>");
			print(""+resolve("%search_value%")+"");
			print("</label>");
			print("</item>");

		}
		loop_item.finish();
		// The label joins first, last and total with two translated words, e.g. "11-20 of 57
		// total" in en when CURRENTFIRST is 11, CURRENTLAST is 20 and TOTAL_ITEMS is 57.
		print("<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\""+resolve("%DD_URL%")+"="+resolve("%PAGE_CALL%")+"\" pageindex=\"PAGE_INDEX\" current=\""+resolve("%PAGE_INDEX%")+"\" pagesize=\"ITEMS_PER_PAGE\" pagerlabel=\""+resolve("%CURRENTFIRST%")+"-"+resolve("%CURRENTLAST%")+" "+cTranslations[8][iLanguageIdx]+" "+resolve("%TOTAL_ITEMS%")+" "+cTranslations[9][iLanguageIdx]+"\">");
		// The first link always targets page 1, while prev, next and last take PREV_PAGE,
		// NEXT_PAGE and TOTAL_PAGES from the totals query.
		print("<page id=\"first\" page_index=\"1\" label=\""+cTranslations[10][iLanguageIdx]+"\">");
		print("</page>");
		print("<page id=\"prev\" page_index=\""+resolve("%PREV_PAGE%")+"\" label=\""+cTranslations[11][iLanguageIdx]+"\">");
		print("</page>");

		Loop loop_pagenumber = newLoop();
		loop_pagenumber.setOver("listpagenumber");
		loop_pagenumber.start();
		while (loop_pagenumber.isTrue()) {
			print("<page page_index=\""+resolve("%PAGER%")+"\" label=\""+resolve("%PAGER%")+"\">");
			print("</page>");
		}
		loop_pagenumber.finish();
		print("<page id=\"next\" page_index=\""+resolve("%NEXT_PAGE%")+"\" label=\""+cTranslations[12][iLanguageIdx]+"\">");
		print("</page>");
		print("<page id=\"last\" page_index=\""+resolve("%TOTAL_PAGES%")+"\" label=\""+cTranslations[13][iLanguageIdx]+"\">");
		print("</page>");
		// The page sizes offered are fixed at 10, 25, 50 and 100; a choice comes back as
		// ITEMS_PER_PAGE and is stored in the session by loadSection.
		print("<pagesize prefix=\""+cTranslations[14][iLanguageIdx]+"\">");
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
		print("</diag>");
	}

	/**
	 * The language codes for all languages that are used on this page. Each language must have a 
	 * corresponding column for its actual translations in <code>cTranslations</code>.<p>
	 */
	private static final String[] cLanguages = { null, "nl", "en" };

	/**
	 * The static translation table for this dialog. In the dialog code, the second index for this table is accessed
	 * via the variable {@link #iLanguageIdx} which represents the index of the required language.
	 */
	@SuppressWarnings("nls")
	private static final String[][] cTranslations = {
		// {code, nl, en}
		{"SearchResult.cap",					"Zoekresultaten",							"Search results" },
		{"SearchResultFoundPre.lbl",			"Er zijn\u00a0",							"" },
		{"SearchResultFoundPostAmountPreKeyword.lbl","\u00a0resultaten gevonden op zoekterm\u00a0","\u00a0results found for keyword\u00a0" },
		{"SearchResultFoundPostKeyword.lbl",	".",										"." },
		{"SearchInstance.lbl",					"Naam",										"Name" },
		{"SearchType.lbl",						"Type",										"Type" },
		{"SearchField.lbl",						"Gevonden in veld",							"Found in field" },
		{"SearchValue.lbl",						"Gevonden waarde",							"Value found" },
		{"PageFrom",							"van",										"of" },
		{"PageTotal",							"totaal",									"total" },
		{"PageFirst.cmd",						"&lt;&lt;",									"&lt;&lt;" },
		{"PagePrevious.cmd",					"&lt;",										"&lt;" },
		{"PageNext.cmd",						"&gt;",										"&gt;" },
		{"PageLast.cmd",						"&gt;&gt;",									"&gt;&gt;" },
		{"PageSize",							"Aantal items per pagina:",					"Number of entries per page:" },
	};
}
