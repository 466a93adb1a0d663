/*
 * Builds and serves a paged, searchable list of instances for one data context, and stores the
 * answers posted back for those instances. loadSection resolves the context ids, the user's
 * permissions and the column headers, then builds the list query, paging figures, labels and
 * links. dialogSection prints those results as json-style markup, and submitSection deletes posted
 * instances, stages posted answers and processes them per instance. The sections pass everything
 * through the dialog's named variables, which Assign and Sql set and resolve reads. Any reordering
 * of steps must keep each variable set before the first step that resolves it.
 */
package nl.evlavel.chyapp.chy.xam.json;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * The three section methods share data only through the named variables and the two instance
 * fields, so moving a step between sections also moves the variables it sets.
 */
public class instance_list extends Dialog {
    /**
     * Recomputed at the start of every section by getLanguageIdx over cLanguages, so it holds
     * whatever the current request's language maps to.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated role list read from the "role" annotation; when the annotation is absent
     * this stays null and the role check in each section is skipped.
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize() {

		setLegacyMode(false);

    }
    /**
     * Runs the whole data phase. It checks the role, sets link-target defaults and page size,
     * resolves which contexts apply, and reads permissions. When read access is granted it also
     * loads headers and the list rows, paging, breadcrumb label, links and the extended header
     * used for output. Most Sql steps here feed later ones through the column names they select,
     * such as P_DATA_CONTEXT_ID, P_LIST_CONTEXT_ID and AUTH_READ.
     */
    protected void loadSection() {
		// The same role gate opens every section. A missing or empty current role fails at once,
		// and otherwise the role must appear as a whole entry of the annotation list.
		iAuthRoles = this.getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = this.getRole();
			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			// Both sides are wrapped in commas so only whole entries match: roles "admin,editor"
			// become ",admin,editor,", which contains ",editor," but not ",edit,", so role "edit"
			// is refused.
			if (!(("," + iAuthRoles + ",").contains(("," + lRole + ",")))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = this.getLanguageIdx(cLanguages);

		// Copies the two lock settings into LOCK_LIB and LOCK_USERMANAGEMENT, with "true" set as
		// the default of this assignment.
		Assign __assign011 = newAssign();
		__assign011.setDefault("true");
		__assign011.start();
		__assign011.assign("LOCK_LIB", "" + this.resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
		__assign011.assign("LOCK_USERMANAGEMENT", "" + this.resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
		__assign011.finish();

		// Loads the navigation buttons under P_NAV_ID into the "nav_btns" result. Type OVBUTTON
		// maps its target to kpwindowoverlay and any other type to kpwindowb2. The two outer joins
		// keep buttons that have no context or context type, giving a null dialog.
		Sql __sql0111 = newSql();
		__sql0111.setId("nav_btns");
		__sql0111.start();
		__sql0111.append("select n.nav_id,\n");
		__sql0111.append("n.label,\n");
		__sql0111.append("n.context_id,\n");
		__sql0111.append("n.url,\n");
		__sql0111.append("ct.dialog,\n");
		__sql0111.append("decode(n.type,'OVBUTTON','kpwindowoverlay','kpwindowb2') diag_target\n");
		__sql0111.append("from xam_navigation n\n");
		__sql0111.append("left outer join xam_context c on n.context_id = c.context_id\n");
		__sql0111.append("left outer join xam_contexttype ct on c.contexttype_id = ct.contexttype_id\n");
		// Parameters are bound by position, so each addParameters call must come in the same order
		// as the ? marks it fills, even when it is called before the text that holds its ?.
		__sql0111.addParameters(this.resolve("%P_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		__sql0111.append("where n.parent_id = kp_util.sanatizenumber(?) and\n");
		__sql0111.append("n.type in ('BUTTON','OVBUTTON')\n");
		__sql0111.addParameters(this.resolve("%THIS_GROUP_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		// Postgres array overlap: a button is kept when its roles share at least one value with
		// THIS_GROUP_ID split on commas, e.g. "3,7" becomes {3,7} and matches roles {7,9}.
		__sql0111.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
		__sql0111.append("order by n.nav_order\n");
		__sql0111.finish();

		// In overlay mode all five default link targets are forced to kpwindowoverlay, so every
		// link the list renders opens in the overlay window.
		if(this.resolve("%cmode%").contains("overlay")){
			Assign __assign0211 = newAssign();
			__assign0211.start();
			__assign0211.assign("DEFAULT_TARGET_TOPCONTROLS", "kpwindowoverlay");
			__assign0211.finish();

			Assign __assign0311 = newAssign();
			__assign0311.start();
			__assign0311.assign("DEFAULT_TARGET_DIAGCONTROLS", "kpwindowoverlay");
			__assign0311.finish();

			Assign __assign0411 = newAssign();
			__assign0411.start();
			__assign0411.assign("DEFAULT_TARGET_LISTLINKS", "kpwindowoverlay");
			__assign0411.finish();

			Assign __assign0511 = newAssign();
			__assign0511.start();
			__assign0511.assign("DEFAULT_TARGET_LISTCONTROLS", "kpwindowoverlay");
			__assign0511.finish();

			Assign __assign0611 = newAssign();
			__assign0611.start();
			__assign0611.assign("DEFAULT_TARGET_MOREBUTTONS", "kpwindowoverlay");
			__assign0611.finish();
		}else{
			// Outside overlay mode each target takes its OVERWRITE_ value, with the current value
			// of the same target given as the default.
			Assign __assign0711 = newAssign();
			__assign0711.setDefault("" + this.resolve("%DEFAULT_TARGET_TOPCONTROLS%", ESCAPING.NONE) + "");
			__assign0711.start();
			__assign0711.assign("DEFAULT_TARGET_TOPCONTROLS", "" + this.resolve("%OVERWRITE_DEFAULT_TARGET_TOPCONTROLS%", ESCAPING.NONE) + "");
			__assign0711.finish();

			Assign __assign0811 = newAssign();
			__assign0811.setDefault("" + this.resolve("%DEFAULT_TARGET_DIAGCONTROLS%", ESCAPING.NONE) + "");
			__assign0811.start();
			__assign0811.assign("DEFAULT_TARGET_DIAGCONTROLS", "" + this.resolve("%OVERWRITE_DEFAULT_TARGET_DIAGCONTROLS%", ESCAPING.NONE) + "");
			__assign0811.finish();

			Assign __assign0911 = newAssign();
			__assign0911.setDefault("" + this.resolve("%DEFAULT_TARGET_LISTLINKS%", ESCAPING.NONE) + "");
			__assign0911.start();
			__assign0911.assign("DEFAULT_TARGET_LISTLINKS", "" + this.resolve("%OVERWRITE_DEFAULT_TARGET_LISTLINKS%", ESCAPING.NONE) + "");
			__assign0911.finish();

			Assign __assign1011 = newAssign();
			__assign1011.setDefault("" + this.resolve("%DEFAULT_TARGET_LISTCONTROLS%", ESCAPING.NONE) + "");
			__assign1011.start();
			__assign1011.assign("DEFAULT_TARGET_LISTCONTROLS", "" + this.resolve("%OVERWRITE_DEFAULT_TARGET_LISTCONTROLS%", ESCAPING.NONE) + "");
			__assign1011.finish();

			Assign __assign1111 = newAssign();
			__assign1111.setDefault("" + this.resolve("%DEFAULT_TARGET_MOREBUTTONS%", ESCAPING.NONE) + "");
			__assign1111.start();
			__assign1111.assign("DEFAULT_TARGET_MOREBUTTONS", "" + this.resolve("%OVERWRITE_DEFAULT_TARGET_MOREBUTTONS%", ESCAPING.NONE) + "");
			__assign1111.finish();
		}

		// A page size is stored in the session only when the request sends one that differs from
		// the session copy. For example, request 25 with session 10 stores 25, and a later request
		// without ITEMS_PER_PAGE then gets 25 from the following assignment.
		if(!(this.resolve("%ITEMS_PER_PAGE%").equals("")) && !(this.resolve("%ITEMS_PER_PAGE%").equals(this.resolve("%ctxITEMS_PER_PAGE%")))){
			
			Assign __assign1311 = newAssign();
			__assign1311.setScope("session");
			__assign1311.setDefault("10");
			__assign1311.start();
			__assign1311.assign("ctxITEMS_PER_PAGE", "" + this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
			__assign1311.finish();
		}

		// ITEMS_PER_PAGE is reassigned with the session value ctxITEMS_PER_PAGE as its default, so
		// a size chosen earlier in the session carries over.
		Assign __assign1211 = newAssign();
		__assign1211.setDefault("" + this.resolve("%ctxITEMS_PER_PAGE%", ESCAPING.NONE) + "");
		__assign1211.start();
		__assign1211.assign("ITEMS_PER_PAGE", "" + this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
		__assign1211.finish();

		// PAGE_INDEX counts from 1. The LIMIT/OFFSET arithmetic further down subtracts one, so the
		// default "1" gives offset 0.
		Assign __assign1411 = newAssign();
		__assign1411.setDefault("1");
		__assign1411.start();
		__assign1411.assign("PAGE_INDEX", "" + this.resolve("%PAGE_INDEX%", ESCAPING.NONE) + "");
		__assign1411.finish();

		Assign __assign1511 = newAssign();
		__assign1511.setDefault("10");
		__assign1511.start();
		__assign1511.assign("LIMIT", "" + this.resolve("%LIMIT%", ESCAPING.NONE) + "");
		__assign1511.finish();

		// Derives PAGE_OFFSET as (PAGE_INDEX - 1) * ITEMS_PER_PAGE; page 3 with 10 per page gives
		// 20.
		Sql __sql1611 = newSql();
		__sql1611.start();
		__sql1611.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
		__sql1611.addParameters(this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
		__sql1611.append("select (kp_util.sanatizenumber(?) - 1)*kp_util.sanatizenumber(?) PAGE_OFFSET\n");
		__sql1611.finish();

		// SORT is set here with default upper(c1_val) and again after the headers load, where
		// DEFAULT_ORDERBY becomes its default.
		Assign __assign1711 = newAssign();
		__assign1711.setDefault("upper(c1_val)");
		__assign1711.start();
		__assign1711.assign("SORT", "" + this.resolve("%SORT%", ESCAPING.NONE) + "");
		__assign1711.finish();

		Assign __assign1811 = newAssign();
		__assign1811.setDefault("1");
		__assign1811.start();
		__assign1811.assign("PAGE_INDEX", "" + this.resolve("%PAGE_INDEX%", ESCAPING.NONE) + "");
		__assign1811.finish();

		// Without an explicit P_XAM_ADDRESS, the add, view and edit contexts and the raw address
		// come from the navigation row P_NAV_ID. Only rows with deleted = 0 are read.
		if(this.resolve("%P_XAM_ADDRESS%").isEmpty()){

			Sql __sql1911 = newSql();
			__sql1911.start();
			__sql1911.append("SELECT\n");
			__sql1911.append("add_context s_add_context,\n");
			__sql1911.append("view_context s_view_context,\n");
			__sql1911.append("edit_context s_edit_context,\n");
			__sql1911.append("address address_raw\n");
			__sql1911.append("FROM xam_navigation n\n");
			__sql1911.addParameters(this.resolve("%P_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			__sql1911.append("WHERE n.nav_id=kp_util.sanatizenumber(?)\n");
			__sql1911.append("AND n.deleted = 0\n");
			__sql1911.finish();
		}else{
			// With an explicit address, that address becomes ADDRESS_RAW. All three S_ contexts
			// are set to the view context of the address's target context.
			Assign __assign2011 = newAssign();
			__assign2011.start();
			__assign2011.assign("ADDRESS_RAW", "" + this.resolve("%P_XAM_ADDRESS%", ESCAPING.NONE) + "");
			__assign2011.finish();

			Sql __sql2111 = newSql();
			__sql2111.start();
			__sql2111.append("select\n");
			__sql2111.append("p_view_context_id s_add_context,\n");
			__sql2111.append("p_view_context_id s_edit_context,\n");
			__sql2111.append("p_view_context_id s_view_context\n");
			__sql2111.addParameters(this.resolve("%P_XAM_ADDRESS%", ESCAPING.NONE), Sql.InOutType.IN);
			__sql2111.append("from xam_contexts.get_context_ids( xam_address.get_target_context(?),null)\n");
			__sql2111.finish();
		}

		// Any raw address, from either branch above, overrides P_CONTEXT_ID with the address's
		// target context and blanks P_CONTEXT_CODE. It also expands the address into ADDRESS,
		// which selects the address-based list query below.
		if(!(this.resolve("%ADDRESS_RAW%").equals(""))){

			Sql __sql2211 = newSql();
			__sql2211.start();
			__sql2211.addParameters(this.resolve("%ADDRESS_RAW%", ESCAPING.NONE), Sql.InOutType.IN);
			__sql2211.append("select xam_address.get_target_context(?) P_CONTEXT_ID, '' P_CONTEXT_CODE\n");
			__sql2211.finish();

			// Substitutes the two placeholders in the raw address, e.g.
			// "list/$P_INSTANCE_ID$/{THIS_MEDEWERKER_ID}" with instance 42 and employee 8 becomes
			// "list/42/8".
			Sql __sql2311 = newSql();
			__sql2311.start();
			__sql2311.addParameters(this.resolve("%ADDRESS_RAW%", ESCAPING.NONE), Sql.InOutType.IN);
			__sql2311.addParameters(this.resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			__sql2311.addParameters(this.resolve("%THIS_MEDEWERKER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			__sql2311.append("select replace(replace(?,'$P_INSTANCE_ID$',?),'{THIS_MEDEWERKER_ID}',?) address\n");
			__sql2311.finish();
		}

		// Turns P_CONTEXT_ID or P_CONTEXT_CODE into the data, list and view context ids. Nearly
		// every later query depends on P_DATA_CONTEXT_ID and P_LIST_CONTEXT_ID.
		Sql __sql2411 = newSql();
		__sql2411.start();
		__sql2411.append("select\n");
		__sql2411.append("p_data_context_id,\n");
		__sql2411.append("p_list_context_id,\n");
		__sql2411.append("p_view_context_id\n");
		__sql2411.addParameters(this.resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		__sql2411.addParameters(this.resolve("%P_CONTEXT_CODE%", ESCAPING.NONE), Sql.InOutType.IN);
		__sql2411.append("from xam_contexts.get_context_ids(kp_util.sanatizenumber(?),?)\n");
		__sql2411.finish();

		// Loads the labels for the list context and instance; P_DATA_LABEL becomes the name
		// attribute of the printed root element.
		Sql __sql2511 = newSql();
		__sql2511.start();
		__sql2511.addParameters(this.resolve("%P_LIST_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		__sql2511.addParameters(this.resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		__sql2511.append("SELECT p_data_label, p_view_label FROM xam_instances.get_dialog_labels(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?));\n");
		__sql2511.finish();

		// Permissions are checked against the data context, the one whose instances the list
		// reads.
		Assign __assign2611 = newAssign();
		__assign2611.start();
		__assign2611.assign("P_AUTH_CONTEXT_ID", "" + this.resolve("%P_DATA_CONTEXT_ID%", ESCAPING.NONE) + "");
		__assign2611.finish();

		Assign __assign2711 = newAssign();
		__assign2711.start();
		__assign2711.assign("P_READONLY", "" + this.resolve("%P_READONLY%", ESCAPING.NONE) + "");
		__assign2711.assign("P_HANDLE_TASK_ID", "" + this.resolve("%P_HANDLE_TASK_ID%", ESCAPING.NONE) + "");
		__assign2711.finish();

		// Each of the add, edit and view contexts takes its S_ value, with P_VIEW_CONTEXT_ID given
		// as the default. The view context is assigned last, so the add and edit defaults use the
		// view id as it was before this step.
		Assign __assign2811 = newAssign();
		__assign2811.setDefault("" + this.resolve("%P_VIEW_CONTEXT_ID%", ESCAPING.NONE) + "");
		__assign2811.start();
		__assign2811.assign("P_ADD_CONTEXT_ID", "" + this.resolve("%S_ADD_CONTEXT%", ESCAPING.NONE) + "");
		__assign2811.assign("P_EDIT_CONTEXT_ID", "" + this.resolve("%S_EDIT_CONTEXT%", ESCAPING.NONE) + "");
		__assign2811.assign("P_VIEW_CONTEXT_ID", "" + this.resolve("%S_VIEW_CONTEXT%", ESCAPING.NONE) + "");
		__assign2811.finish();
		// Without an incoming context the list context stands in, so ext_header and the parent
		// lookup further down still have a context id.
		if(this.resolve("%P_CONTEXT_ID%").isEmpty()){

			Assign __assign2911 = newAssign();
			__assign2911.start();
			__assign2911.assign("P_CONTEXT_ID", "" + this.resolve("%p_list_context_id%", ESCAPING.NONE) + "");
			__assign2911.finish();
		}

		// These three queries look up the dialog of the add, edit and view contexts through their
		// context type. The results P_ADD_CONTEXT_DIAG and P_EDIT_CONTEXT_DIAG are used to build
		// the links.
		Sql __sql3011 = newSql();
		__sql3011.start();
		__sql3011.append("select\n");
		__sql3011.append("ct.dialog	P_ADD_CONTEXT_DIAG\n");
		__sql3011.append("from xam_context c\n");
		__sql3011.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
		__sql3011.addParameters(this.resolve("%P_ADD_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		__sql3011.append("where c.context_id = kp_util.sanatizenumber(?)\n");
		__sql3011.finish();

		Sql __sql3111 = newSql();
		__sql3111.start();
		__sql3111.append("select\n");
		__sql3111.append("ct.dialog	P_EDIT_CONTEXT_DIAG\n");
		__sql3111.append("from xam_context c\n");
		__sql3111.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
		__sql3111.addParameters(this.resolve("%P_EDIT_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		__sql3111.append("where c.context_id = kp_util.sanatizenumber(?)\n");
		__sql3111.finish();

		Sql __sql3211 = newSql();
		__sql3211.start();
		__sql3211.append("select\n");
		__sql3211.append("ct.dialog	P_VIEW_CONTEXT_DIAG\n");
		__sql3211.append("from xam_context c\n");
		__sql3211.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
		__sql3211.addParameters(this.resolve("%P_VIEW_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		__sql3211.append("where c.context_id = kp_util.sanatizenumber(?)\n");
		__sql3211.finish();
		// The switch has only a default branch, so every database type runs the same steps.
		switch(this.getDatabaseType()) {
			default:

				// Reads the create, read, update, inactive and delete flags for this user, data
				// context and instance. AUTH_READ gates the whole list block below.
				Sql __sql3311 = newSql();
				__sql3311.setId("getauth_l");
				__sql3311.start();
				__sql3311.append("SELECT\n");
				__sql3311.append("auth_create,\n");
				__sql3311.append("auth_read,\n");
				__sql3311.append("auth_update,\n");
				__sql3311.append("auth_inactive,\n");
				__sql3311.append("auth_delete\n");
				__sql3311.addParameters(this.resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				__sql3311.addParameters(this.resolve("%P_AUTH_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				__sql3311.addParameters(this.resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				__sql3311.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
				__sql3311.finish();
				// Without read permission no headers, list, paging or label is loaded. The links
				// and ext_header below still run, and dialogSection then prints no attrs or
				// instances rows.
				if(("1").equals(this.resolve("%AUTH_READ%"))){

					// One row per list-context question in display order. For display order 3 it
					// yields fieldname "c3_val varchar" for the crosstab column list, fieldname2
					// "c3_val" for search, and display_order "c3". The orderby expression wraps
					// number and date questions in kp_util sanitizers.
					Sql __sql3411 = newSql();
					__sql3411.setId("headers");
					__sql3411.start();
					__sql3411.append("select\n");
					__sql3411.append("question_text,\n");
					__sql3411.append("'c' || to_char(cq.display_order) || '_val varchar' fieldname,\n");
					__sql3411.append("'c' || to_char(cq.display_order) || '_val' fieldname2,\n");
					__sql3411.append("'c' || to_char(cq.display_order) display_order,\n");
					__sql3411.append("qt.questiontype_name questiontype,\n");
					__sql3411.append("decode(q.questiontype_id, qtnumberid(),\n");
					__sql3411.append("'kp_util.sanatizenumber(val'||to_char(cq.display_order)||')', qtdateid(),'kp_util.sanatizedate(val)',\n");
					__sql3411.append("'val'||to_char(cq.display_order)) orderby\n");
					__sql3411.append("from xam_context_question cq\n");
					__sql3411.append("join xam_question q on q.question_id = cq.question_id\n");
					__sql3411.append("join xam_questiontype qt on qt.questiontype_id = q.questiontype_id\n");
					__sql3411.addParameters(this.resolve("%P_LIST_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3411.append("where context_id = kp_util.sanatizenumber(?)\n");
					__sql3411.append("order by cq.display_order\n");
					__sql3411.finish();

					// Takes the sort expression of the first question only (limit 1), which
					// becomes the default for SORT.
					Sql __sql3511 = newSql();
					__sql3511.start();
					__sql3511.append("select\n");
					__sql3511.append("decode(q.questiontype_id, qtnumberid(),\n");
					__sql3511.append("'kp_util.sanatizenumber(val'||to_char(cq.display_order)||')', qtdateid(),'kp_util.sanatizedate(val)',\n");
					__sql3511.append("'val'||to_char(cq.display_order)) default_orderby\n");
					__sql3511.append("from xam_context_question cq\n");
					__sql3511.append("join xam_question q on q.question_id = cq.question_id\n");
					__sql3511.addParameters(this.resolve("%P_LIST_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3511.append("where context_id = kp_util.sanatizenumber(?)\n");
					__sql3511.append("order by cq.display_order\n");
					__sql3511.append("limit 1\n");
					__sql3511.finish();

					Assign __assign3611 = newAssign();
					__assign3611.setDefault("" + this.resolve("%DEFAULT_ORDERBY%", ESCAPING.NONE) + "");
					__assign3611.start();
					__assign3611.assign("SORT", "" + this.resolve("%SORT%", ESCAPING.NONE) + "");
					__assign3611.finish();

					// An empty ADDRESS selects the crosstab query, and a filled one selects the
					// xam_address.list query. Both are stored as "list" with the same column
					// layout.
					if(this.resolve("%ADDRESS%").equals("")){

						// Pivots answers into one row per instance and one column per question.
						// COUNT(*) OVER () is computed before LIMIT, so countall holds the total
						// across all pages and not just the current page.
						Sql __sql3711 = newSql();
						__sql3711.setId("list");
						__sql3711.start();
						__sql3711.append("SELECT ct.*,i2.subject_id,COUNT (*) OVER () countall\n");
						__sql3711.append("FROM crosstab(\n");
						// The inner query is a quoted SQL string passed to crosstab, so its quotes
						// are doubled. Values such as the context and user ids are inlined with
						// resolveColumnName here instead of being bound as ? parameters.
						__sql3711.append("'SELECT\n");
						__sql3711.append("i.instance_id, q.question_text instance_name,\n");
						// Each cell takes the first non-null of date (as DD-MM-YYYY), text, file
						// reference or formatted number.
						__sql3711.append("CASE WHEN ia.answer_date IS NOT NULL THEN TO_CHAR(ia.answer_date,''DD-MM-YYYY'')::varchar\n");
						__sql3711.append("WHEN ia.answer_text IS NOT NULL THEN ia.answer_text\n");
						__sql3711.append("WHEN ia.intake_answer_file IS NOT NULL THEN TO_CHAR(ia.intake_answer_file)\n");
						__sql3711.append("WHEN ia.answer_number IS NOT NULL THEN xam_format(TO_CHAR(ia.answer_number),dt.displaytype_id,null)\n");
						__sql3711.append("END answer_text\n");
						__sql3711.append("FROM xam_instance i\n");
						__sql3711.append("JOIN xam_context_question cq ON cq.context_id = " + this.resolveColumnName("P_LIST_CONTEXT_ID") + "\n");
						__sql3711.append("JOIN xam_question q ON q.question_id = cq.question_id\n");
						__sql3711.append("join xam_displaytype dt on dt.displaytype_id = cq.displaytype_id\n");
						// Answers of the instance itself or of any ancestor in parent_path are
						// joined, so a question answered on a parent also fills the child's cell.
						__sql3711.append("LEFT JOIN xam_intake_answer_actual ia ON ia.question_id = cq.question_id AND\n");
						__sql3711.append("(ia.instance_id = i.instance_id OR ia.instance_id=ANY(i.parent_path))\n");
						__sql3711.append("WHERE i.context_id = " + this.resolveColumnName("P_DATA_CONTEXT_ID") + "\n");
						// An empty P_INSTANCE_ID lists every instance of the data context;
						// otherwise only its direct children, where parent_id equals it, are
						// listed.
						__sql3711.append("AND (kp_util.is_empty(''" + this.resolveColumnName("P_INSTANCE_ID") + "'') = 1::NUMERIC OR i.parent_id=kp_util.sanatizenumber(''" + this.resolveColumnName("P_INSTANCE_ID") + "''))\n");
						__sql3711.append("AND i.deleted = 0::NUMERIC\n");
						__sql3711.append("AND xam_contexts.get_read_permission(" + this.resolveColumnName("THIS_USER_ID") + "," + this.resolveColumnName("P_DATA_CONTEXT_ID") + ",i.instance_id)=1\n");
						__sql3711.append("ORDER BY i.instance_id, cq.display_order')\n");
						__sql3711.append("AS ct(instance_id NUMERIC\n");
						// The column definition list must match the inner query's question order.
						// It is built from the same "headers" rows, giving instance_id NUMERIC
						// followed by one varchar column per question.
						Loop __loop3811 = newLoop();
						__loop3811.setOver("headers");
						__loop3811.start();
						while(__loop3811.isTrue()) {
							__sql3711.append(", " + this.resolveColumnName("FIELDNAME") + "\n");
						}
						__sql3711.append(") join xam_instance i2 on i2.instance_id = ct.instance_id\n");
						// Binding order: one P_SEARCH for is_empty, then two P_SEARCH per header,
						// then ignorepaging and size for LIMIT, then ignorepaging, page and size
						// for OFFSET. Any change to the appended text must keep this order.
						__sql3711.addParameters(this.resolve("%P_SEARCH%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql3711.append("WHERE (kp_util.is_empty(?) = 1 OR\n");
						// "1=0" seeds the OR chain so each header can prepend "OR". With an empty
						// search the first test passes and every row is kept; otherwise a row
						// matches when any column contains the term, plain or unaccented, ignoring
						// case.
						__sql3711.append("(1=0\n");
						Loop __loop3911 = newLoop();
						__loop3911.setOver("headers");
						__loop3911.start();
						while(__loop3911.isTrue()) {
							__sql3711.addParameters(this.resolve("%P_SEARCH%", ESCAPING.NONE), Sql.InOutType.IN);
							__sql3711.addParameters(this.resolve("%P_SEARCH%", ESCAPING.NONE), Sql.InOutType.IN);
							__sql3711.append("OR " + this.resolveColumnName("FIELDNAME2") + " ilike '%' || ? || '%' OR kp_util.unaccent(" + this.resolveColumnName("FIELDNAME2") + ") ILIKE '%' || ? || '%'\n");
						}
						__sql3711.append(")\n");
						__sql3711.append(")\n");
						__sql3711.append("ORDER BY " + this.resolveColumnName("SORT") + "\n");
						// When ignorepaging is "true" both CASE expressions give NULL, which
						// Postgres treats as no limit and offset 0. Otherwise page 3 with size 10
						// gives LIMIT 10 OFFSET 20.
						__sql3711.addParameters(this.resolve("%ignorepaging%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql3711.addParameters(this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql3711.append("LIMIT CASE WHEN ? != 'true' THEN kp_util.sanatizenumber(?) END\n");
						__sql3711.addParameters(this.resolve("%ignorepaging%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql3711.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql3711.addParameters(this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql3711.append("OFFSET CASE WHEN ? != 'true' THEN ((kp_util.sanatizenumber(?) - 1) * kp_util.sanatizenumber(?)) END\n");
						__sql3711.finish();
					}else{

						// The address query receives the page and size itself, so no search, sort
						// or paging SQL is appended here.
						Sql __sql4011 = newSql();
						__sql4011.setId("list");
						__sql4011.start();
						__sql4011.addParameters(this.resolve("%ADDRESS%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql4011.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql4011.addParameters(this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql4011.append("SELECT ct.*, i2.subject_id FROM xam_address.list(?,'',kp_util.sanatizenumber(?),kp_util.sanatizenumber(?)) AS ct(instance_id NUMERIC\n");
						Loop __loop4111 = newLoop();
						__loop4111.setOver("headers");
						__loop4111.start();
						while(__loop4111.isTrue()) {
							__sql4011.append(", " + this.resolveColumnName("FIELDNAME") + "\n");
						}
						// countall is declared as a last column here, because the address function
						// supplies it instead of a window count.
						__sql4011.append(", countall bigint  ) join xam_instance i2 on i2.instance_id = ct.instance_id\n");
						__sql4011.finish();
					}

					// For every list row and every text-type header, the cell value is treated as
					// a file key: the stored text is loaded under the id "<value>_content" so
					// dialogSection can print it.
					Loop __loop4211 = newLoop();
					__loop4211.setOver("list");
					__loop4211.start();
					while(__loop4211.isTrue()) {

						Loop __loop4311 = newLoop();
						__loop4311.setOver("headers");
						__loop4311.start();
						while(__loop4311.isTrue()) {
							if(this.resolve("%questiontype%").equals("text")){

								Sql __sql4411 = newSql();
								__sql4411.start();
								// Nested resolve: DISPLAY_ORDER "c2" turns %%DISPLAY_ORDER%_VAL%
								// into %c2_VAL%, which is the c2_val column of the current list
								// row.
								__sql4411.addParameters(this.resolve("%%DISPLAY_ORDER%_VAL%", ESCAPING.NONE), Sql.InOutType.IN);
								__sql4411.append("select ? textval\n");
								__sql4411.finish();

								// A value of 7 gives id "7_content" and file
								// "7_xam_intake_answer", the same name submitSection writes for a
								// file pointer of 7.
								Textfile __textfile4511 = newTextfile();
								__textfile4511.setId("" + this.resolve("%%DISPLAY_ORDER%_VAL%", ESCAPING.NONE) + "_content");
								__textfile4511.setFilename("" + this.resolve("%%DISPLAY_ORDER%_VAL%", ESCAPING.NONE) + "_xam_intake_answer");
								__textfile4511.start();
								__textfile4511.finish();
							}
						}
						__loop4311.finish();
					}
					__loop4211.finish();

					// Maps each tagged color_state answer to a key of instance id plus "state".
					// Answer numbers 1, 2 and 3 give error, warning and normal, and anything else
					// gives other. The instance filter splits INSTANCE_ID on commas, so "5,9"
					// matches instances 5 and 9.
					Sql __sql4611 = newSql();
					__sql4611.setStoreAs("ASSIGN");
					__sql4611.start();
					__sql4611.append("select\n");
					__sql4611.append("ia.instance_id || 'state',\n");
					__sql4611.append("CASE ia.answer_number\n");
					__sql4611.append("WHEN 1 THEN 'error'\n");
					__sql4611.append("WHEN 2 THEN 'warning'\n");
					__sql4611.append("WHEN 3 THEN 'normal'\n");
					__sql4611.append("ELSE 'other'\n");
					__sql4611.append("END\n");
					__sql4611.append("FROM xam_intake_answer_actual ia\n");
					__sql4611.append("JOIN xam_tag t ON t.tag_id = ia.tag_id AND t.tag = 'color_state'\n");
					__sql4611.addParameters(this.resolve("%INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql4611.append("WHERE (ARRAY[TO_CHAR(ia.instance_id)] <@ regexp_split_to_array(?, ','))\n");
					__sql4611.finish();

					// Reads the total from the first comma element of COUNTALL, with 0 when it is
					// absent. calculate_pages then returns the current first and last item, total
					// pages, next and previous page, and the pager window.
					Sql __sql4711 = newSql();
					__sql4711.start();
					__sql4711.append("select\n");
					__sql4711.addParameters(this.resolve("%COUNTALL%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql4711.append("NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0') TOTAL_ITEMS,\n");
					__sql4711.append("current_first	CURRENTFIRST,\n");
					__sql4711.append("current_last	CURRENTLAST,\n");
					__sql4711.append("total_pages		TOTAL_PAGES,\n");
					__sql4711.append("next_page		NEXT_PAGE,\n");
					__sql4711.append("prev_page		PREV_PAGE,\n");
					__sql4711.append("pagerstart		FIRST_PAGE,\n");
					__sql4711.append("pagerend		LAST_PAGE\n");
					__sql4711.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql4711.addParameters(this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql4711.addParameters(this.resolve("%COUNTALL%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql4711.append("from kp_util.calculate_pages(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0'))\n");
					__sql4711.finish();

					// Expands the pager window FIRST_PAGE to LAST_PAGE into rows of PAGER numbers
					// under "listpagenumber", e.g. 1 to 5 gives five rows.
					Sql __sql4811 = newSql();
					__sql4811.setId("listpagenumber");
					__sql4811.start();
					__sql4811.append("SELECT\n");
					__sql4811.append("list_number	PAGER\n");
					__sql4811.addParameters(this.resolve("%FIRST_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql4811.addParameters(this.resolve("%LAST_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql4811.append("FROM kp_util.LIST_NUMBER(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
					__sql4811.finish();

					// Finds the default navigation child of P_NAV_ID, exposed as nav_id and
					// nav_url.
					Sql __sql4911 = newSql();
					__sql4911.start();
					__sql4911.append("SELECT nav_id, url nav_url\n");
					__sql4911.append("FROM xam_navigation\n");
					__sql4911.addParameters(this.resolve("%P_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql4911.append("WHERE parent_id = kp_util.sanatizenumber(?)\n");
					__sql4911.append("AND is_default = 1\n");
					__sql4911.append("AND deleted = 0\n");
					__sql4911.finish();

					// PARENT_CONTEXT_ID is printed on the context element.
					Sql __sql5011 = newSql();
					__sql5011.start();
					__sql5011.addParameters(this.resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql5011.append("SELECT parent_id PARENT_CONTEXT_ID FROM xam_context WHERE context_id = kp_util.sanatizenumber(?)\n");
					__sql5011.finish();
					// With a navigation id, the label is the navigation path joined with " / ".
					// The entry for P_NAV_ID itself uses its own label, and the other entries use
					// the first question's answer of the matching instance on the path, ordered
					// from highest level down.
					if(!(this.resolve("%P_NAV_ID%").equals(""))){

						Sql __sql5111 = newSql();
						__sql5111.start();
						__sql5111.append("select string_agg(s.context_label, ' / ') context_label\n");
						__sql5111.append("from (\n");
						__sql5111.addParameters(this.resolve("%P_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql5111.append("SELECT decode(n.nav_id, kp_util.sanatizenumber(?), n.label,\n");
						__sql5111.append("ia.answer_text) context_label\n");
						__sql5111.addParameters(this.resolve("%P_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql5111.append("from xam_navigations.navigation_reverse_list(kp_util.sanatizenumber(?))\n");
						__sql5111.append("n\n");
						__sql5111.append("join xam_data_context dc on n.context_id = dc.context_id\n");
						__sql5111.append("left outer join xam_instances.get_instance_path_as_table(\n");
						__sql5111.addParameters(this.resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql5111.append("kp_util.sanatizenumber(?)) i on dc.data_context_id = i.context_id\n");
						__sql5111.append("left outer join xam_context_question cq on cq.context_id =\n");
						__sql5111.append("n.context_id and cq.display_order = 1\n");
						__sql5111.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
						__sql5111.append("i.instance_id and ia.question_id = cq.question_id\n");
						__sql5111.append("where n.nav_id != - 1::numeric\n");
						__sql5111.append("order by n.level desc\n");
						__sql5111.append(") s\n");
						__sql5111.finish();
					}else{

						// Without a navigation id, the label is built from the context name,
						// optionally replaced by the task's job name, and prefixed by the
						// instance's parent path.
						Sql __sql5211 = newSql();
						__sql5211.start();
						__sql5211.addParameters(this.resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql5211.append("select context_name from xam_context where context_id = kp_util.sanatizenumber(?)\n");
						__sql5211.finish();
						if(!(this.resolve("%P_TASK_ID%").equals(""))){

							Sql __sql5311 = newSql();
							__sql5311.start();
							__sql5311.append("select\n");
							__sql5311.append("j.job_name\n");
							__sql5311.append("from xam_task t\n");
							__sql5311.append("join xam_jobdef j on j.jobdef_id = t.jobdef_id\n");
							__sql5311.addParameters(this.resolve("%P_TASK_ID%", ESCAPING.NONE), Sql.InOutType.IN);
							__sql5311.append("where t.task_id = kp_util.sanatizenumber(?)\n");
							__sql5311.finish();
							// A non-empty job name replaces CONTEXT_NAME, so task-driven lists
							// show the job instead of the context.
							if(!(this.resolve("%JOB_NAME%").equals(""))){

								Assign __assign5411 = newAssign();
								__assign5411.start();
								__assign5411.assign("CONTEXT_NAME", "" + this.resolve("%JOB_NAME%", ESCAPING.NONE) + "");
								__assign5411.finish();
							}
						}

						// Joins the first-question answers along the instance path with " / ",
						// ordering entries by the length of their parent_path, with nulls first.
						Sql __sql5511 = newSql();
						__sql5511.start();
						__sql5511.append("select string_agg(x.answer_text, ' / ') PARENT_PATH\n");
						__sql5511.append("from (\n");
						__sql5511.append("select /*string_agg(ia.answer_text, ' / ') PARENT_PATH*/\n");
						__sql5511.append("array_length(ii.parent_path, 1) lst_order,\n");
						__sql5511.append("ia.answer_text\n");
						__sql5511.addParameters(this.resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql5511.append("from xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i\n");
						__sql5511.append("join xam_instance ii on i.instance_id = ii.instance_id\n");
						__sql5511.append("left outer join xam_context_question cq on cq.context_id =\n");
						__sql5511.append("i.context_id and cq.display_order = 1\n");
						__sql5511.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
						__sql5511.append("i.instance_id and ia.question_id = cq.question_id\n");
						__sql5511.append("order by lst_order nulls first\n");
						__sql5511.append(") x\n");
						__sql5511.finish();
						// An empty path leaves just the name; otherwise e.g. path "Client A" and
						// name "Intake" give "Client A / Intake".
						if(this.resolve("%PARENT_PATH%").equals("")){

							Assign __assign5611 = newAssign();
							__assign5611.start();
							__assign5611.assign("CONTEXT_LABEL", "" + this.resolve("%CONTEXT_NAME%", ESCAPING.NONE) + "");
							__assign5611.finish();
						}else{

							Assign __assign5711 = newAssign();
							__assign5711.start();
							__assign5711.assign("CONTEXT_LABEL", "" + this.resolve("%PARENT_PATH%", ESCAPING.NONE) + " / " + this.resolve("%CONTEXT_NAME%", ESCAPING.NONE) + "");
							__assign5711.finish();
						}
					}

				}

				// These steps run even without read permission. With add context 12, nav 5 and
				// instance 42 the suffix is
				// "&P_CONTEXT_ID=12&P_ACTION=add&P_NAV_ID=5&P_INSTANCE_ID=42".
				Assign __assign5811 = newAssign();
				__assign5811.start();
				__assign5811.assign("ADD_LINK_SUFFIX", "&P_CONTEXT_ID=" + this.resolve("%P_ADD_CONTEXT_ID%", ESCAPING.NONE) + "&P_ACTION=add&P_NAV_ID=" + this.resolve("%P_NAV_ID%", ESCAPING.NONE) + "&P_INSTANCE_ID=" + this.resolve("%P_INSTANCE_ID%", ESCAPING.NONE) + "");
				__assign5811.finish();
				// Without a dialog for the add context the link falls back to
				// xam.instance_addedit. Otherwise the dialog name and the suffix are resolved in
				// one pattern and placed after DD_URL and "=".
				if(this.resolve("%P_ADD_CONTEXT_DIAG%").equals("")){

					Assign __assign5911 = newAssign();
					__assign5911.start();
					__assign5911.assign("ADD_LINK", "" + this.resolve("%DD_URL%", ESCAPING.NONE) + "=xam.instance_addedit" + this.resolve("%ADD_LINK_SUFFIX%", ESCAPING.NONE) + "");
					__assign5911.finish();
				}else{

					Assign __assign6011 = newAssign();
					__assign6011.start();
					__assign6011.assign("ADD_LINK", "" + this.resolve("%DD_URL%", ESCAPING.NONE) + "=" + this.resolve("%P_ADD_CONTEXT_DIAG%%ADD_LINK_SUFFIX%", ESCAPING.NONE) + "");
					__assign6011.finish();
				}
				// The task id is appended only for a task list that is not in select mode.
				if(!(this.resolve("%P_TASK_ID%").equals("")) && !(this.resolve("%P_SELECT%").equals("true"))){

					Assign __assign6111 = newAssign();
					__assign6111.start();
					__assign6111.assign("ADD_LINK", "" + this.resolve("%ADD_LINK%", ESCAPING.NONE) + "&P_TASK_ID=" + this.resolve("%P_TASK_ID%", ESCAPING.NONE) + "");
					__assign6111.finish();
				}

				// The edit link carries the edit context and P_READONLY=false; the instance id
				// itself is not part of it.
				Assign __assign6211 = newAssign();
				__assign6211.start();
				__assign6211.assign("EDIT_LINK_SUFFIX", "&P_CONTEXT_ID=" + this.resolve("%P_EDIT_CONTEXT_ID%", ESCAPING.NONE) + "&P_READONLY=false");
				__assign6211.finish();

				Assign __assign6311 = newAssign();
				__assign6311.start();
				__assign6311.assign("EDIT_LINK", "" + this.resolve("%DD_URL%", ESCAPING.NONE) + "=" + this.resolve("%P_EDIT_CONTEXT_DIAG%%EDIT_LINK_SUFFIX%", ESCAPING.NONE) + "");
				__assign6311.finish();

				// The cancel link ends the stream while keeping the window mode and the handled
				// task.
				Assign __assign6411 = newAssign();
				__assign6411.start();
				__assign6411.assign("CANCEL_LINK", "" + this.resolve("%DD_URL%", ESCAPING.NONE) + "=endstream&cmode=" + this.resolve("%cmode%", ESCAPING.NONE) + "&P_HANDLE_TASK_ID=" + this.resolve("%P_HANDLE_TASK_ID%", ESCAPING.NONE) + "");
				__assign6411.finish();

				// PAGE_CALL repeats the current dialog and filters, so pager links keep search,
				// navigation, instance, context, task and select mode.
				Assign __assign6511 = newAssign();
				__assign6511.start();
				__assign6511.assign("PAGE_CALL", "" + this.resolve("%cddid%", ESCAPING.NONE) + "&P_SEARCH=" + this.resolve("%P_SEARCH%", ESCAPING.NONE) + "&P_NAV_ID=" + this.resolve("%P_NAV_ID%", ESCAPING.NONE) + "&P_INSTANCE_ID=" + this.resolve("%P_INSTANCE_ID%", ESCAPING.NONE) + "&P_CONTEXT_ID=" + this.resolve("%P_CONTEXT_ID%", ESCAPING.NONE) + "&P_TASK_ID=" + this.resolve("%P_TASK_ID%", ESCAPING.NONE) + "&P_SELECT=" + this.resolve("%P_SELECT%", ESCAPING.NONE) + "");
				__assign6511.finish();

				// The instance's subject id is printed as subject_id on the context element.
				Sql __sql6611 = newSql();
				__sql6611.start();
				__sql6611.addParameters(this.resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				__sql6611.append("SELECT i.subject_id i_subject_id FROM xam_instance i WHERE i.instance_id=kp_util.sanatizenumber(?)\n");
				__sql6611.finish();

				// Finds the subject of the logged-in user by user name. The role-position lookup
				// below needs CURR_SUBJECT_ID_S.
				Sql __sql6711 = newSql();
				__sql6711.setId("stmt_10");
				__sql6711.start();
				__sql6711.append("/*Haal huidige gebruiker*/\n");
				__sql6711.append("SELECT\n");
				__sql6711.append("SUBJECT_ID CURR_SUBJECT_ID_S\n");
				__sql6711.append("FROM XAM_SUBJECT_USER\n");
				__sql6711.addParameters(this.resolve("%cusername%", ESCAPING.NONE), Sql.InOutType.IN);
				__sql6711.append("WHERE SUBJECT_DESCRIPTION = ?\n");
				__sql6711.finish();

				// The role position comes from the role that XAM_GET_ROLE_ID gives for the current
				// subject and P_SUBJECT_ID, with 0 set as the default of ROLE_POS.
				Sql __sql6811 = newSql();
				__sql6811.setId("roleposition");
				__sql6811.start();
				__sql6811.append("SELECT\n");
				__sql6811.append("P.POSITION \"ROLE_POS\"\n");
				__sql6811.append("FROM XAM_ROLE_POSITION P\n");
				__sql6811.addParameters(this.resolve("%CURR_SUBJECT_ID_S%", ESCAPING.NONE), Sql.InOutType.IN);
				__sql6811.addParameters(this.resolve("%P_SUBJECT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				__sql6811.append("WHERE P.ROLE_ID = XAM_GET_ROLE_ID(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
				__sql6811.finish();

				Assign __assign6911 = newAssign();
				__assign6911.setDefault("0");
				__assign6911.start();
				__assign6911.assign("ROLE_POS", "" + this.resolve("%ROLE_POS%", ESCAPING.NONE) + "");
				__assign6911.finish();

				// Same column naming as "headers", but for P_CONTEXT_ID and with display-type
				// details. dialogSection uses these rows for both the attrs block and the cells of
				// each instance.
				Sql __sql7011 = newSql();
				__sql7011.setId("ext_header");
				__sql7011.start();
				__sql7011.append("select cq.question_id,\n");
				__sql7011.append("q.question_text,\n");
				__sql7011.append("dt.displaytype_code,\n");
				__sql7011.append("dt.displaytype_maxlength,\n");
				__sql7011.append("dt.displaytype_format,\n");
				__sql7011.append("'c' || to_char(cq.display_order) || '_val varchar' fieldname,\n");
				__sql7011.append("'c' || to_char(cq.display_order) || '_val' fieldname2,\n");
				__sql7011.append("'c' || to_char(cq.display_order) display_order,\n");
				__sql7011.append("qt.questiontype_name questiontype,\n");
				__sql7011.addParameters(this.resolve("%ROLE_POS%", ESCAPING.NONE), Sql.InOutType.IN);
				// Tests bit ROLE_POS of RIGHTS_VIEW: position 3 gives power(2,2)=4, and
				// RIGHTS_VIEW 5 (binary 101) AND 4 is 4, so auth_view is "true". With RIGHTS_VIEW
				// 3 the result is 0 and auth_view is "false".
				__sql7011.append("case when bitand(cast(cq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then 'false' else 'true' end auth_view\n");
				__sql7011.append("from xam_context c\n");
				__sql7011.append("join xam_context_question cq on c.context_id = cq.context_id\n");
				__sql7011.append("join xam_displaytype dt on cq.displaytype_id = dt.displaytype_id\n");
				__sql7011.append("join xam_question q on q.question_id = cq.question_id\n");
				__sql7011.append("join xam_questiontype qt on qt.questiontype_id = q.questiontype_id\n");
				__sql7011.addParameters(this.resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				__sql7011.append("where c.context_id = kp_util.sanatizenumber(?)\n");
				__sql7011.append("order by cq.display_order\n");
				__sql7011.finish();
				break;
		    }
    }
    /**
     * Prints the result as nested elements, reading only variables and results that loadSection
     * prepared. It repeats the role gate first.
     */
    protected void dialogSection() {
		iAuthRoles = this.getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = this.getRole();
			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!(("," + iAuthRoles + ",").contains(("," + lRole + ",")))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = this.getLanguageIdx(cLanguages);

		// The css attribute resolves in two steps: cmode "overlay" makes it the value of
		// %overlay_CSS%.
		print("<json " + "revision=\"$Revision: 1.4 $\" " + "name=\"" + this.resolve("%P_DATA_LABEL%") + "\" " + "klantlogo=\"" + this.resolve("%COMM_LOGO%") + "\" " + "id=\"" + this.resolve("%cddid%") + "\" " + "css=\"" + this.resolve("%%cmode%_CSS%") + "\" " + "user=\"" + this.resolve("%cusername%") + "\" " + "base=\"" + this.resolve("%DD_PUB_BASE_URL%") + "/\" " + "sub_base=\"" + this.resolve("%DD_SUB_NAME%") + "\">");
		print("<context "+ "context_id=\"" + this.resolve("%P_CONTEXT_ID%") + "\" " + "parent_context_id=\"" + this.resolve("%PARENT_CONTEXT_ID%") + "\" " + "name=\"" + this.resolve("%CONTEXT_NAME%") + "\" " + "subject_id=\"" + this.resolve("%i_subject_id%") + "\" " + "instance_id=\"" + this.resolve("%P_INSTANCE_ID%") + "\">");
		// Question attributes and instance rows are printed only when an instance id is given;
		// otherwise the context element stays empty.
		if(!(this.resolve("%P_INSTANCE_ID%").equals(""))){

			Loop __loop101 = newLoop();
			__loop101.setOver("ext_header");
			__loop101.start();
			while(__loop101.isTrue()) {
				// Only questions the role position may view are listed as attrs.
				if(this.resolve("%auth_view%").equals("true")){

					print("<attrs "+ "question_id=\"" + this.resolve("%question_id%") + "\" " + "question_text=\"" + this.resolve("%question_text%") + "\" " + "question_type=\"" + this.resolve("%questiontype%") + "\" " + "force-array=\"1\" " + "auth_view=\"" + this.resolve("%auth_view%") + "\">");
					print("<display_type "+ "code=\"" + this.resolve("%displaytype_code%") + "\" " + "validation=\"" + this.resolve("%displaytype_format%") + "\" " + "maxlength=\"" + this.resolve("%displaytype_maxlength%") + "\">");
					print("</display_type>");
					print("</attrs>");
				}
			}
			__loop101.finish();

			// One instances element per "list" row, holding one attrs child per ext_header
			// question. The cells are matched to questions through DISPLAY_ORDER, so ext_header
			// and the list must use the same display orders.
			Loop __loop121 = newLoop();
			__loop121.setOver("list");
			__loop121.start();
			while(__loop121.isTrue()) {
				print("<instances "+ "instance_id=\"" + this.resolve("%INSTANCE_ID%") + "\" " + "subject_id=\"" + this.resolve("%subject_id%") + "\" " + "force-array=\"1\">");

				Loop __loop131 = newLoop();
				__loop131.setOver("ext_header");
				__loop131.start();
				while(__loop131.isTrue()) {
					// Text questions print the content loaded from the "<value>_content" file, one
					// attrs per content row. Other types print the cell value directly, e.g.
					// %c2_VAL% for display order c2.
					if(this.resolve("%questiontype%").equals("text")){

						Loop __loop141 = newLoop();
						__loop141.setOver("" + this.resolve("%%DISPLAY_ORDER%_VAL%") + "_content");
						__loop141.start();
						while(__loop141.isTrue()) {
							print("<attrs " + "question_id=\"" + this.resolve("%question_id%") + "\" " + "value=\"" + this.resolve("%CONTENT%") + "\">");
							print("</attrs>");
						}
						__loop141.finish();
					}else{
						print("<attrs " + "question_id=\"" + this.resolve("%question_id%") + "\" " + "value=\"" + this.resolve("%%DISPLAY_ORDER%_VAL%") + "\" " + "force-array=\"1\">");
						print("</attrs>");
					}
				}
				__loop131.finish();
				print("</instances>");
			}
			__loop121.finish();
		}
		print("</context>");
		print("</json>");
    }
    /**
     * Handles a post: deletes the instances listed under deleted, then for each posted instance
     * copies its fields, checks permissions, stages the answers and processes them. It also writes
     * text and assessment files, and may finish a task. A processing failure rolls back, redirects
     * to xam.error and returns.
     */
    protected void submitSection() {
		iAuthRoles = this.getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = this.getRole();
			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!(("," + iAuthRoles + ",").contains(("," + lRole + ",")))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = this.getLanguageIdx(cLanguages);
		// A save_and_next post keeps the original target in org_target and continues as a save.
		// The task block at the end checks org_target to advance to the next task.
		if((",save_and_next,").contains(("," + this.getTarget() + ","))){

			Assign __assign151 = newAssign();
			__assign151.setDefault("save");
			__assign151.start();
			__assign151.assign("org_target", "" + this.resolve("%target%", ESCAPING.NONE) + "");
			__assign151.assign("target", "save");
			__assign151.finish();
		}

		// The target variable is set to save whatever was posted.
		Assign __assign161 = newAssign();
		__assign161.start();
		__assign161.assign("target", "save");
		__assign161.finish();

		// CURR_SUBJECT_ID here is looked up by user name the same way as CURR_SUBJECT_ID_S in
		// loadSection.
		Sql __sql171 = newSql();
		__sql171.setId("stmt_10");
		__sql171.start();
		__sql171.append("SELECT\n");
		__sql171.append("SUBJECT_ID CURR_SUBJECT_ID\n");
		__sql171.append("FROM XAM_SUBJECT_USER\n");
		__sql171.addParameters(this.resolve("%cusername%", ESCAPING.NONE), Sql.InOutType.IN);
		__sql171.append("WHERE SUBJECT_DESCRIPTION = ?\n");
		__sql171.finish();

		// These queries load each question type's id by name into a QT_ variable, e.g. QT_TEXT and
		// QT_ASSESSMENT, which the file queries use to pick answers.
		Sql __sql181 = newSql();
		__sql181.setId("questiontypes_s");
		__sql181.start();
		__sql181.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
		__sql181.finish();

		Sql __sql191 = newSql();
		__sql191.setId("questiontypes_s");
		__sql191.start();
		__sql191.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
		__sql191.finish();

		Sql __sql201 = newSql();
		__sql201.setId("questiontypes_s");
		__sql201.start();
		__sql201.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
		__sql201.finish();

		Sql __sql211 = newSql();
		__sql211.setId("questiontypes_s");
		__sql211.start();
		__sql211.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
		__sql211.finish();

		Sql __sql221 = newSql();
		__sql221.setId("questiontypes_s");
		__sql221.start();
		__sql221.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
		__sql221.finish();

		Sql __sql231 = newSql();
		__sql231.setId("questiontypes_s");
		__sql231.start();
		__sql231.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
		__sql231.finish();

		Sql __sql241 = newSql();
		__sql241.setId("questiontypes_s");
		__sql241.start();
		__sql241.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
		__sql241.finish();

		Sql __sql251 = newSql();
		__sql251.setId("questiontypes_s");
		__sql251.start();
		__sql251.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
		__sql251.finish();

		Sql __sql261 = newSql();
		__sql261.setId("questiontypes_s");
		__sql261.start();
		__sql261.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
		__sql261.finish();

		Sql __sql271 = newSql();
		__sql271.setId("questiontypes_s");
		__sql271.start();
		__sql271.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
		__sql271.finish();

		Sql __sql281 = newSql();
		__sql281.setId("questiontypes_s");
		__sql281.start();
		__sql281.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
		__sql281.finish();

		Sql __sql291 = newSql();
		__sql291.setId("questiontypes_s");
		__sql291.start();
		__sql291.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
		__sql291.finish();

		Loop __loop302 = newLoop();
		__loop302.setOver("xp://deleted");
		__loop302.start();
		while(__loop302.isTrue()) {

			Assign __assign312 = newAssign();
			__assign312.start();
			__assign312.assign("P_INSTANCE_ID", "" + this.resolve("%xv:P_INSTANCE_ID%", ESCAPING.NONE) + "");
			__assign312.finish();
			if((",save,").contains(("," + this.getTarget() + ","))){

				Sql __sql322 = newSql();
				__sql322.start();
				__sql322.append("{\n");
				// The function's result is returned through the OUT parameter P_RESULT as a
				// number.
				__sql322.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
				__sql322.append("? = CALL xam_instances.instance_delete(\n");
				__sql322.addParameters(this.resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				__sql322.append("kp_util.sanatizenumber(?),\n");
				__sql322.addParameters(this.resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				__sql322.append("kp_util.sanatizenumber(?))\n");
				__sql322.append("}\n");
				__sql322.finish();
			}
		}
		__loop302.finish();

		// Each posted instance node sets P_INSTANCE_ID, P_CONTEXT_ID and ACTION_F. Everything
		// inside the loop reads these values, so they must be set first.
		Loop __loop332 = newLoop();
		__loop332.setOver("xp://instances");
		__loop332.start();
		while(__loop332.isTrue()) {

			Assign __assign342 = newAssign();
			__assign342.start();
			__assign342.assign("P_INSTANCE_ID", "" + this.resolve("%xv:P_INSTANCE_ID%", ESCAPING.NONE) + "");
			__assign342.finish();

			Assign __assign352 = newAssign();
			__assign352.start();
			__assign352.assign("P_CONTEXT_ID", "" + this.resolve("%xv:P_CONTEXT_ID%", ESCAPING.NONE) + "");
			__assign352.finish();

			Assign __assign362 = newAssign();
			__assign362.start();
			__assign362.assign("ACTION_F", "" + this.resolve("%xv:P_ACTION%", ESCAPING.NONE) + "");
			__assign362.finish();

			Sql __sql372 = newSql();
			__sql372.start();
			__sql372.addParameters(this.resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			__sql372.append("SELECT subject_id P_SUBJECT_ID FROM xam_instance i where i.instance_id=kp_util.sanatizenumber(?)\n");
			__sql372.finish();

			// Builds one field key per question of the context. For instance 42 and question 7,
			// FORM_F1 is "F_42-7" and FORM_F is "42-7"; when the instance id is null the prefix is
			// N, e.g. "N-7".
			Sql __sql382 = newSql();
			__sql382.setId("FORM_F");
			__sql382.start();
			__sql382.append("select\n");
			__sql382.addParameters(this.resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			__sql382.append("'F_'::varchar || nvl(?::varchar,'N'::varchar) || '-'::varchar || cq.question_id::varchar FORM_F1,\n");
			__sql382.addParameters(this.resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			__sql382.append("nvl(?::varchar,'N'::varchar) || '-'::varchar || cq.question_id::varchar FORM_F\n");
			__sql382.append("from xam_context_question cq\n");
			__sql382.addParameters(this.resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			__sql382.append("where context_id= kp_util.sanatizenumber(?)\n");
			__sql382.finish();

			Loop __loop392 = newLoop();
			__loop392.setOver("FORM_F");
			__loop392.start();
			while(__loop392.isTrue()) {

				// val holds the posted field name, e.g. "xv:F_42-7". The next step copies
				// %xv:F_42-7% into a variable named "42-7", which the staging insert and the
				// TEXT_FIELD lookup read later.
				Assign __assign3101 = newAssign();
				__assign3101.start();
				__assign3101.assign("val", "xv:F_" + this.resolve("%FORM_F%", ESCAPING.NONE) + "");
				__assign3101.finish();

				Assign __assign3111 = newAssign();
				__assign3111.start();
				__assign3111.assign("" + this.resolve("%FORM_F%", ESCAPING.NONE) + "", "" + this.resolve("%%val%%", ESCAPING.NONE) + "");
				__assign3111.finish();

				Sql __sql3121 = newSql();
				__sql3121.start();
				__sql3121.append("select\n");
				__sql3121.addParameters(this.resolve("%val%", ESCAPING.NONE), Sql.InOutType.IN);
				__sql3121.append("? a,\n");
				__sql3121.addParameters(this.resolve("%FORM_F%", ESCAPING.NONE), Sql.InOutType.IN);
				__sql3121.append("? b\n");
				__sql3121.finish();
			}
			__loop392.finish();

			// Recomputes the context ids for this instance's posted context, because each posted
			// instance may belong to a different context.
			Sql __sql3131 = newSql();
			__sql3131.start();
			__sql3131.append("SELECT\n");
			__sql3131.append("p_data_context_id,\n");
			__sql3131.append("p_list_context_id,\n");
			__sql3131.append("p_view_context_id\n");
			__sql3131.addParameters(this.resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			__sql3131.addParameters(this.resolve("%P_CONTEXT_CODE%", ESCAPING.NONE), Sql.InOutType.IN);
			__sql3131.append("FROM xam_contexts.get_context_ids(kp_util.sanatizenumber(?), ?)\n");
			__sql3131.finish();

			Assign __assign3141 = newAssign();
			__assign3141.start();
			__assign3141.assign("P_AUTH_CONTEXT_ID", "" + this.resolve("%P_DATA_CONTEXT_ID%", ESCAPING.NONE) + "");
			__assign3141.finish();

			// Unlike loadSection, the permission lookup passes only user and data context, so the
			// flags apply to the context as a whole.
			Sql __sql3151 = newSql();
			__sql3151.setId("getauth_s");
			__sql3151.start();
			__sql3151.append("select\n");
			__sql3151.append("auth_create,auth_read,auth_update,auth_inactive,auth_delete\n");
			__sql3151.addParameters(this.resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			__sql3151.addParameters(this.resolve("%P_AUTH_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			__sql3151.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
			__sql3151.finish();
			// With interlink on, an add that is allowed to create sets instance and subject to the
			// text "null", so the rest of the loop works as if the instance is new.
			if(this.resolve("%P_INTERLINK%").equals("1") && this.resolve("%ACTION_F%").equals("add") && this.resolve("%auth_create%").equals("1")){

				Assign __assign3161 = newAssign();
				__assign3161.start();
				__assign3161.assign("P_INSTANCE_ID", "null");
				__assign3161.finish();

				Assign __assign3171 = newAssign();
				__assign3171.start();
				__assign3171.assign("P_SUBJECT_ID", "null");
				__assign3171.finish();
			}
			// Java evaluates && before ||, so this reads (add and may create) or (not add and may
			// update). For example, an edit with auth_update "1" passes, and an add with only
			// auth_update "1" does not.
			if(this.resolve("%ACTION_F%").equals("add") && this.resolve("%auth_create%").equals("1") || !(this.resolve("%ACTION_F%").equals("add")) && this.resolve("%auth_update%").equals("1")){
				if((",save,tmpsave,").contains(("," + this.getTarget() + ","))){

					Assign __assign3181 = newAssign();
					__assign3181.start();
					__assign3181.assign("CURR_SUBJECT_ID", "" + this.resolve("%CURR_SUBJECT_ID_F%", ESCAPING.NONE) + "");
					__assign3181.assign("FORM_ID", "" + this.resolve("%FORM_ID_F%", ESCAPING.NONE) + "");
					__assign3181.finish();
				}
				// save stages with TMP_SAVE 0 and tmpsave with TMP_SAVE 1.
				if((",save,").contains(("," + this.getTarget() + ","))){

					Assign __assign3191 = newAssign();
					__assign3191.start();
					__assign3191.assign("TMP_SAVE", "0");
					__assign3191.finish();
				}
				if((",tmpsave,").contains(("," + this.getTarget() + ","))){

					Assign __assign3201 = newAssign();
					__assign3201.start();
					__assign3201.assign("TMP_SAVE", "1");
					__assign3201.finish();
				}
				// Only add and edit set an action code, C or U; any other action leaves
				// P_ACTION_SHORT unchanged.
				if(this.resolve("%ACTION_F%").equals("add")){

					Assign __assign3211 = newAssign();
					__assign3211.start();
					__assign3211.assign("P_ACTION_SHORT", "C");
					__assign3211.finish();
				}else if(this.resolve("%ACTION_F%").equals("edit")){

					Assign __assign3221 = newAssign();
					__assign3221.start();
					__assign3221.assign("P_ACTION_SHORT", "U");
					__assign3221.finish();
				}
				// A transaction is created only while P_TRX_ID is empty, so later instances in the
				// same post reuse the first transaction id.
				if(this.resolve("%P_TRX_ID%").equals("") && (",save,tmpsave,").contains(("," + this.getTarget() + ","))){

					Sql __sql3231 = newSql();
					__sql3231.start();
					__sql3231.append("select trx.P_TRX_ID\n");
					__sql3231.addParameters(this.resolve("%SESSIONID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3231.addParameters(this.resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3231.append("from xam_transactions.create_trx(?,  kp_util.sanatizenumber(?)) trx;\n");
					__sql3231.finish();
				}

				// Stages one XAM_TMP_ANSWER row per field key of this instance, tagged with the
				// transaction id.
				Loop __loop3241 = newLoop();
				__loop3241.setOver("FORM_F");
				__loop3241.start();
				while(__loop3241.isTrue()) {
					if((",save,tmpsave,").contains(("," + this.getTarget() + ","))){

						Sql __sql3251 = newSql();
						__sql3251.start();
						__sql3251.append("INSERT INTO XAM_TMP_ANSWER\n");
						__sql3251.append("(intake_id, answer, answer_else, set_sequence, question_id, instance_id, field_id, trx_id)\n");
						__sql3251.append("VALUES\n");
						__sql3251.append("(\n");
						__sql3251.addParameters(this.resolve("%P_INTAKE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql3251.append("kp_util.sanatizenumber(?),\n");
						// The posted value is cut to its first 256 characters before list_element.
						// When an _else value is present, it is cut the same way and used as
						// answer_else; otherwise list_element with position 2 supplies it.
						__sql3251.addParameters(this.resolve("%%FORM_F%%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql3251.append("kp_util.list_element(substr(?,1,256), 1,'^^'),\n");
						__sql3251.addParameters(this.resolve("%%FORM_F%_else%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql3251.append("case when kp_util.is_empty(?) = 0\n");
						__sql3251.addParameters(this.resolve("%%FORM_F%_else%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql3251.append("then substr(?,1,256)\n");
						__sql3251.addParameters(this.resolve("%%FORM_F%%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql3251.append("else kp_util.list_element(substr(?,1,256), 2,'^^')\n");
						__sql3251.append("end,\n");
						__sql3251.addParameters(this.resolve("%%FORM_F%_ordergroup%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql3251.append("kp_util.sanatizenumber(?),\n");
						// The question id column gets the last four characters of FORM_F, e.g.
						// "1234" from "42-1234", while field_id stores the full key.
						__sql3251.addParameters(this.resolve("%FORM_F%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql3251.append("kp_util.sanatizenumber(substring(? from '....$')),\n");
						__sql3251.addParameters(this.resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql3251.append("kp_util.sanatizenumber(?),\n");
						__sql3251.addParameters(this.resolve("%FORM_F%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql3251.append("?,\n");
						__sql3251.addParameters(this.resolve("%P_TRX_ID%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql3251.append("?\n");
						__sql3251.append(")\n");
						__sql3251.finish();
					}
				}
				__loop3241.finish();
				// The staged rows are committed before xam_process.process runs on the same
				// P_TRX_ID.
				if((",save,tmpsave,").contains(("," + this.getTarget() + ","))){

					Sql __sql3261 = newSql();
					__sql3261.start();
					__sql3261.append("COMMIT;\n");
					__sql3261.finish();
				}
				if((",save,").contains(("," + this.getTarget() + ","))){

					Sql __sql3271 = newSql();
					__sql3271.start();
					__sql3271.addParameters(this.resolve("%P_TRX_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3271.addParameters(this.resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3271.addParameters(this.resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3271.append("select P_RESULT, P_NEW_INSTANCE_ID NEW_INSTANCE_ID from xam_process.process(?, kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
					__sql3271.finish();
				}
				// Result 4 means not authorised and any other non-zero result is a general error.
				// Both roll back, redirect to xam.error with URL-escaped context, and return, so
				// no later instance is handled.
				if(this.resolve("%P_RESULT%").equals("4")){

					Assign __assign3281 = newAssign();
					__assign3281.start();
					__assign3281.assign("target", "notautorised");
					__assign3281.finish();

					Sql __sql3291 = newSql();
					__sql3291.start();
					__sql3291.append("ROLLBACK\n");
					__sql3291.finish();

					Redirect __redirect3301 = newRedirect();
					__redirect3301.start();
					__redirect3301.append("cddid=xam.error&cmode=" + this.resolve("%cmode%", ESCAPING.URL) + "&P_CONTEXT_ID=" + this.resolve("%P_CONTEXT_ID%", ESCAPING.URL) + "&P_INSTANCE_ID=" + this.resolve("%P_INSTANCE_ID%", ESCAPING.URL) + "&P_TASK_ID=" + this.resolve("%P_TASK_ID%", ESCAPING.URL) + "&P_NAV_ID=" + this.resolve("%P_NAV_ID%", ESCAPING.URL) + "&P_ACTION=" + this.resolve("%P_ACTION%", ESCAPING.URL) + "&P_HANDLE_TASK_ID=" + this.resolve("%P_HANDLE_TASK_ID%", ESCAPING.URL) + "&P_DIALOG=" + this.resolve("%cddid%", ESCAPING.URL) + "&P_TRX_ID=" + this.resolve("%P_TRX_ID%", ESCAPING.URL) + "");
					__redirect3301.finish();
					return;
				}else{
					if(!(this.resolve("%P_RESULT%").equals("0"))){

						Assign __assign3311 = newAssign();
						__assign3311.start();
						__assign3311.assign("target", "error");
						__assign3311.finish();

						Sql __sql3321 = newSql();
						__sql3321.start();
						__sql3321.append("ROLLBACK\n");
						__sql3321.finish();

						Redirect __redirect3331 = newRedirect();
						__redirect3331.start();
						__redirect3331.append("cddid=xam.error&cmode=" + this.resolve("%cmode%", ESCAPING.URL) + "&P_CONTEXT_ID=" + this.resolve("%P_CONTEXT_ID%", ESCAPING.URL) + "&P_INSTANCE_ID=" + this.resolve("%P_INSTANCE_ID%", ESCAPING.URL) + "&P_TASK_ID=" + this.resolve("%P_TASK_ID%", ESCAPING.URL) + "&P_NAV_ID=" + this.resolve("%P_NAV_ID%", ESCAPING.URL) + "&P_ACTION=" + this.resolve("%P_ACTION%", ESCAPING.URL) + "&P_HANDLE_TASK_ID=" + this.resolve("%P_HANDLE_TASK_ID%", ESCAPING.URL) + "&P_DIALOG=" + this.resolve("%cddid%", ESCAPING.URL) + "&P_TRX_ID=" + this.resolve("%P_TRX_ID%", ESCAPING.URL) + "");
						__redirect3331.finish();
						return;
					}
				}

				// P_ROW_ID defaults to "N0" and prefixes the field names of answers for a newly
				// created instance.
				Assign __assign3341 = newAssign();
				__assign3341.setDefault("N0");
				__assign3341.start();
				__assign3341.assign("P_ROW_ID", "" + this.resolve("%P_ROW_ID%", ESCAPING.NONE) + "");
				__assign3341.finish();
				// Picks text and assessment answers of the new instance, or of P_INSTANCE_ID when
				// there is none. TEXT_FIELD names the variable holding the posted text: "42-7" for
				// an existing instance, or "N0_12-7" for new-instance answers with context 12 and
				// question 7.
				if((",save,tmpsave,").contains(("," + this.getTarget() + ","))){

					Sql __sql3351 = newSql();
					__sql3351.setId("files");
					__sql3351.start();
					__sql3351.append("SELECT\n");
					__sql3351.append("INTAKE_ANSWER_ID \"FILE_NAME\",\n");
					__sql3351.append("CASE\n");
					__sql3351.addParameters(this.resolve("%NEW_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3351.append("WHEN ia.instance_id=kp_util.sanatizenumber(?) THEN\n");
					__sql3351.addParameters(this.resolve("%P_ROW_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3351.append("? || '_' || ia.context_id || '-' ||ia.question_id\n");
					__sql3351.append("ELSE ia.instance_id || '-' || ia.question_id\n");
					__sql3351.append("END \"TEXT_FIELD\"\n");
					__sql3351.append("FROM XAM_INTAKE_ANSWER_ACTUAL ia\n");
					__sql3351.addParameters(this.resolve("%NEW_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3351.addParameters(this.resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3351.append("WHERE INSTANCE_ID=nvl(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
					__sql3351.addParameters(this.resolve("%QT_TEXT%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3351.addParameters(this.resolve("%QT_ASSESSMENT%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3351.append("AND (QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
					__sql3351.finish();
				}
				if((",save,tmpsave,").contains(("," + this.getTarget() + ","))){

					// Each file gets a pointer from create_file_pointer. The text is saved as
					// "<pointer>_xam_intake_answer", the name loadSection reads back, with data
					// from the variable that TEXT_FIELD names.
					Loop __loop3361 = newLoop();
					__loop3361.setOver("files");
					__loop3361.start();
					while(__loop3361.isTrue()) {
						if((",save,tmpsave,").contains(("," + this.getTarget() + ","))){

							Sql __sql3371 = newSql();
							__sql3371.start();
							__sql3371.addParameters("FILE_POINTER", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
							__sql3371.addParameters(this.resolve("%FILE_NAME%", ESCAPING.NONE), Sql.InOutType.IN);
							__sql3371.append("{ ? = call xam_intakes.create_file_pointer(kp_util.sanatizenumber(?)) }\n");
							__sql3371.finish();
						}
						if((",save,tmpsave,").contains(("," + this.getTarget() + ","))){

							Textfile __textfile3381 = newTextfile();
							__textfile3381.setFilename("" + this.resolve("%FILE_POINTER%", ESCAPING.NONE) + "_xam_intake_answer");
							__textfile3381.setAction("save");
							__textfile3381.start();
							__textfile3381.setData("" + this.resolve("%%TEXT_FIELD%%", ESCAPING.NONE) + "");
							__textfile3381.finish();
						}
					}
					__loop3361.finish();
				}
				// Assessment answers get a second pair of files: the cleaned text, and a comment
				// file filled from %empty%.
				if((",save,tmpsave,").contains(("," + this.getTarget() + ","))){

					Sql __sql3391 = newSql();
					__sql3391.setId("assess");
					__sql3391.start();
					__sql3391.append("SELECT\n");
					__sql3391.append("INTAKE_ANSWER_ID \"ASSESS_FILENAME\",\n");
					__sql3391.append("CASE\n");
					__sql3391.addParameters(this.resolve("%NEW_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3391.append("WHEN ia.instance_id=kp_util.sanatizenumber(?) THEN\n");
					__sql3391.addParameters(this.resolve("%P_ROW_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3391.append("? || '_' || ia.context_id || '-' ||ia.question_id\n");
					__sql3391.append("ELSE ia.instance_id || '-' || ia.question_id\n");
					__sql3391.append("END \"ASSESS_TEXT_FIELD\"\n");
					__sql3391.append("FROM XAM_INTAKE_ANSWER_ACTUAL ia\n");
					__sql3391.addParameters(this.resolve("%NEW_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3391.addParameters(this.resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3391.append("WHERE INSTANCE_ID=nvl(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
					__sql3391.addParameters(this.resolve("%QT_ASSESSMENT%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3391.append("AND QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
					__sql3391.finish();
				}
				if((",save,tmpsave,").contains(("," + this.getTarget() + ","))){

					Loop __loop3401 = newLoop();
					__loop3401.setOver("assess");
					__loop3401.start();
					while(__loop3401.isTrue()) {
						if((",save,tmpsave,").contains(("," + this.getTarget() + ","))){

							Sql __sql3411 = newSql();
							__sql3411.start();
							__sql3411.addParameters("FILE_POINTER", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
							__sql3411.addParameters(this.resolve("%ASSESS_FILENAME%", ESCAPING.NONE), Sql.InOutType.IN);
							__sql3411.append("{ ? = call xam_intakes.create_file_pointer(kp_util.sanatizenumber(?)) }\n");
							__sql3411.finish();
						}
						if((",save,tmpsave,").contains(("," + this.getTarget() + ","))){

							Textfile __textfile3421 = newTextfile();
							__textfile3421.setFilename("" + this.resolve("%FILE_POINTER%", ESCAPING.NONE) + "_xam_intake_answer_clean");
							__textfile3421.setAction("save");
							__textfile3421.start();
							__textfile3421.setData("" + this.resolve("%%ASSESS_TEXT_FIELD%%", ESCAPING.NONE) + "");
							__textfile3421.finish();
						}
						if((",save,tmpsave,").contains(("," + this.getTarget() + ","))){

							Textfile __textfile3431 = newTextfile();
							__textfile3431.setFilename("" + this.resolve("%FILE_POINTER%", ESCAPING.NONE) + "_xam_intake_answer_comment");
							__textfile3431.setAction("save");
							__textfile3431.start();
							__textfile3431.setData("" + this.resolve("%empty%", ESCAPING.NONE) + "");
							__textfile3431.finish();
						}
					}
					__loop3401.finish();
				}
				// This second commit covers the file pointers created for the text and assessment
				// files.
				if((",save,tmpsave,").contains(("," + this.getTarget() + ","))){

					Sql __sql3441 = newSql();
					__sql3441.start();
					__sql3441.append("COMMIT\n");
					__sql3441.finish();
				}
			}else{

				// Without the needed create or update permission, nothing is staged or saved for
				// this instance and target becomes notautorised.
				Assign __assign3451 = newAssign();
				__assign3451.start();
				__assign3451.assign("target", "notautorised");
				__assign3451.finish();
			}
			// NEW_INSTANCE_ID falls back to P_INSTANCE_ID, so the task step below always has an
			// instance id after a save.
			if((",save,tmpsave,").contains(("," + this.getTarget() + ","))){

				Assign __assign3461 = newAssign();
				__assign3461.setDefault("" + this.resolve("%P_INSTANCE_ID%", ESCAPING.NONE) + "");
				__assign3461.start();
				__assign3461.assign("NEW_INSTANCE_ID", "" + this.resolve("%NEW_INSTANCE_ID%", ESCAPING.NONE) + "");
				__assign3461.finish();
			}
			if(!(this.resolve("%P_TASK_ID%").equals(""))){
				// A saved add under a task links the new instance to that task.
				if(this.resolve("%ACTION_F%").equals("add") && (",save,").contains(("," + this.getTarget() + ","))){

					Sql __sql3471 = newSql();
					__sql3471.setId("IntakeShow_07");
					__sql3471.start();
					__sql3471.addParameters(this.resolve("%P_TASK_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3471.addParameters(this.resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3471.addParameters(this.resolve("%NEW_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					__sql3471.append("SELECT p_result FROM xam_handler_chy.select_instance(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
					__sql3471.finish();
				}
				// For save_and_next, the task is marked done and the next task id is returned. The
				// post redirects to handle that task and returns, so any instances after this one
				// in the post are not handled.
				if(this.resolve("%org_target%").equals("save_and_next")){
					if((",save,").contains(("," + this.getTarget() + ","))){

						Sql __sql3481 = newSql();
						__sql3481.start();
						__sql3481.addParameters(this.resolve("%P_TASK_ID%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql3481.addParameters(this.resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
						__sql3481.append("select p_result, p_next_task_id from xam_handler_chy.mark_done(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
						__sql3481.finish();
					}
					if((",save,").contains(("," + this.getTarget() + ","))){

						Redirect __redirect3491 = newRedirect();
						__redirect3491.start();
						__redirect3491.append("cddid=xam.handle_task&P_TASK_ID=" + this.resolve("%P_NEXT_TASK_ID%", ESCAPING.URL) + "&PREV_TASK_ID=" + this.resolve("%P_TASK_ID%", ESCAPING.URL) + "&skipkpwindowhistory=true");
						__redirect3491.finish();
						return;
					}
				}
			}
		}
		__loop332.finish();
    }
    /**
     * Language table handed to getLanguageIdx: index 0 is null, 1 is "nl" and 2 is "en".
     */
    private static final String[] cLanguages = new String[] {null, "nl", "en"};
    private static final String[][] cTranslations = new String[][] {
    };
}
