/*
 * Builds a paged, searchable list of instances for one context as a dialog for the Cheyenne
 * engine. loadSection runs a chain of Assign and Sql steps. Each step publishes values that later
 * steps read back through resolve, so the order of the steps matters: navigation or address
 * lookups give the context ids, those give the permissions, and the permissions gate the headers,
 * list rows, labels and show-more flag. dialogSection prints the page XML from those variables and
 * from the named result sets nav_btns, headers and list. submitSection handles the search, select
 * and save targets and ends each with a redirect.
 */
package nl.evlavel.chyapp.chy.xam;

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
 * The only instance state is the role string and the language index, and each section sets both
 * again before using them.
 */
public class instance_simple_list extends Dialog {

	/**
	 * Column index into cTranslations, taken from getLanguageIdx against cLanguages at the start
	 * of every section and read by each translated label in dialogSection.
	 */
	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Positions 1 and 2 line up with columns 1 and 2 of cTranslations, and position 0 lines up
	 * with the key column. dialogSection addresses translation rows by position (0 edit, 1 delete,
	 * 2 add, 3 save, 4 more, 5 close, 6 not-authorised message), so inserting or reordering rows
	 * shifts those labels.
	 */
	private static final String[] cLanguages = {null, "nl", "en"};

	//@formatter:off
	private static final String[][] cTranslations = {
			{"Edit.cmd", "Wijzig", "Edit"},
			{"Delete.cmd", "Verwijder", "Delete"},
			{"Add.cmd", "Toevoegen", "Add"},
			{"Save.cmd", "Opslaan", "Save"},
			{"More.cmd", "Meer", "More"},
			{"Close.cmd", "Afsluiten", "Close"},
			{"XAMNotAuthorised.msg", "U hebt geen machtigingen om dit onderdeel te bekijken.", "You are not authorised to view this."}
	};
	//@formatter:on

	@Override
	protected void initialize() {
		setLegacyMode(false);
	}

	/**
	 * Each Assign or unnamed Sql step publishes its columns as variables that later resolve calls
	 * read. For example, the auth_read column of the permission query becomes AUTH_READ, which
	 * gates the list queries. Named queries (nav_btns, getauth_l, headers, list) stay available as
	 * result sets for Loop. Moving a step above the step that sets its inputs leaves those inputs
	 * empty.
	 */
	@Override
	protected void loadSection() {
		// Role gate repeated in all three sections. When a role annotation exists, the current
		// role must be non-empty and appear as a whole entry of the comma list. With roles "10,20"
		// and role "1", the test looks for ",1," in ",10,20," and fails.
		iAuthRoles = this.getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = this.getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// An empty role is rejected before the membership test, because an empty role would
			// otherwise match any list holding an empty entry, such as "a,,b".
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// initialize constants
		iLanguageIdx = this.getLanguageIdx(cLanguages);

		// declare a subgroup for section LOCK_LIB
		Assign lAssign1 = this.newAssign();
		// Both lock values come from the outer variables, and "true" is the fallback passed to
		// setDefault.
		lAssign1.setDefault("true");
		lAssign1.start();
		lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
		lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
		lAssign1.finish();

		// declare a subgroup for section nav_btns
		Sql lSql2 = this.newSql();
		//@formatter:off
		lSql2.setId("nav_btns");
		// The nav_btns result set is looped in dialogSection to print one control per button.
		// diag_target maps type OVBUTTON to kpwindowoverlay and BUTTON to kpwindowb2. The ? marks
		// are bound in the order addParameters is called, and that order matches their position in
		// the text.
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
        lSql2.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql2.append("where n.parent_id = kp_util.sanatizenumber(?) and\n");
        lSql2.append("n.type in ('BUTTON','OVBUTTON')\n");
        lSql2.addParameters(resolve("%THIS_GROUP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // Array overlap test: THIS_GROUP_ID "3,7" becomes {3,7}, and a button is kept when its
        // roles contain 3 or 7.
        lSql2.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
        lSql2.append("order by n.nav_order\n");
        lSql2.finish();
		//@formatter:on

		// decide the default targets
		if (resolve("%cmode%").contains("overlay")) {
            Assign lAssign3 = this.newAssign();
            lAssign3.start();
            lAssign3.assign("DEFAULT_TARGET_TOPCONTROLS", "kpwindowoverlay");
            lAssign3.finish();
			Assign lAssign4 = this.newAssign();
			lAssign4.start();
			lAssign4.assign("DEFAULT_TARGET_DIAGCONTROLS", "kpwindowoverlay");
			lAssign4.finish();
			Assign lAssign5 = this.newAssign();
			lAssign5.start();
			lAssign5.assign("DEFAULT_TARGET_LISTLINKS", "kpwindowoverlay");
			lAssign5.finish();
            Assign lAssign6 = this.newAssign();
            lAssign6.start();
            lAssign6.assign("DEFAULT_TARGET_LISTCONTROLS", "kpwindowoverlay");
            lAssign6.finish();
            Assign lAssign7 = this.newAssign();
            lAssign7.start();
            lAssign7.assign("DEFAULT_TARGET_MOREBUTTONS", "kpwindowoverlay");
            lAssign7.finish();
		} else {
            // use the overwrite values, falling back to the current defaults
            Assign lAssign8 = this.newAssign();
            // Each of the five targets takes its OVERWRITE_ value, with the target's current value
            // passed to setDefault as the fallback.
            lAssign8.setDefault("" + resolve("%DEFAULT_TARGET_TOPCONTROLS%", Dialog.ESCAPING.NONE) + "");
            lAssign8.start();
            lAssign8.assign("DEFAULT_TARGET_TOPCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_TOPCONTROLS%", Dialog.ESCAPING.NONE) + "");
            lAssign8.finish();
			Assign lAssign9 = this.newAssign();
			lAssign9.setDefault("" + resolve("%DEFAULT_TARGET_DIAGCONTROLS%", Dialog.ESCAPING.NONE) + "");
			lAssign9.start();
			lAssign9.assign("DEFAULT_TARGET_DIAGCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_DIAGCONTROLS%", Dialog.ESCAPING.NONE) + "");
			lAssign9.finish();
			Assign lAssign10 = this.newAssign();
			lAssign10.setDefault("" + resolve("%DEFAULT_TARGET_LISTLINKS%", Dialog.ESCAPING.NONE) + "");
			lAssign10.start();
			lAssign10.assign("DEFAULT_TARGET_LISTLINKS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTLINKS%", Dialog.ESCAPING.NONE) + "");
			lAssign10.finish();
            Assign lAssign11 = this.newAssign();
            lAssign11.setDefault("" + resolve("%DEFAULT_TARGET_LISTCONTROLS%", Dialog.ESCAPING.NONE) + "");
            lAssign11.start();
            lAssign11.assign("DEFAULT_TARGET_LISTCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTCONTROLS%", Dialog.ESCAPING.NONE) + "");
            lAssign11.finish();
            Assign lAssign12 = this.newAssign();
            lAssign12.setDefault("" + resolve("%DEFAULT_TARGET_MOREBUTTONS%", Dialog.ESCAPING.NONE) + "");
            lAssign12.start();
            lAssign12.assign("DEFAULT_TARGET_MOREBUTTONS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_MOREBUTTONS%", Dialog.ESCAPING.NONE) + "");
            lAssign12.finish();
		}

		//check if the page item_per_page attribute is set
		Assign lAssign13 = this.newAssign();
		// A given ITEMS_PER_PAGE is kept, otherwise ctxITEMS_PER_PAGE is used. The list query's
		// LIMIT and OFFSET and the show-more test all read this value.
		lAssign13.setDefault("" + resolve("%ctxITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) + "");
		lAssign13.start();
		lAssign13.assign("ITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) + "");
		lAssign13.finish();

		//check if we have a specified sort parameter
        Assign lAssign14 = this.newAssign();
        // SORT is later placed into the list query's ORDER BY as text, so it must name an
        // expression over that query's columns, such as c1_val.
        lAssign14.setDefault("upper(c1_val)");
        lAssign14.start();
        lAssign14.assign("SORT", "" + resolve("%SORT%", Dialog.ESCAPING.NONE) + "");
        lAssign14.finish();

        //check if we have a specified start page
        Assign lAssign15 = this.newAssign();
        // PAGE_INDEX counts from 1, because the list query computes its OFFSET as (PAGE_INDEX - 1)
        // * ITEMS_PER_PAGE.
        lAssign15.setDefault("1");
        lAssign15.start();
        lAssign15.assign("PAGE_INDEX", "" + resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) + "");
        lAssign15.finish();

        //check if we have an address
        if (resolve("%P_XAM_ADDRESS%").isEmpty()) {
            // Without an explicit address, the navigation row supplies the add, view and edit
            // overrides (read later as S_ADD_CONTEXT, S_VIEW_CONTEXT and S_EDIT_CONTEXT) and the
            // raw address. Rows marked deleted are skipped.
            Sql lSql16 = this.newSql();
            //@formatter:off
            lSql16.start();
            lSql16.append("SELECT\n");
            lSql16.append("add_context s_add_context,\n");
            lSql16.append("view_context s_view_context,\n");
            lSql16.append("edit_context s_edit_context,\n");
            lSql16.append("address address_raw\n");
            lSql16.append("FROM xam_navigation n\n");
            lSql16.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql16.append("WHERE n.nav_id=kp_util.sanatizenumber(?)\n");
            lSql16.append("AND n.deleted = 0\n");
            lSql16.finish();
            //@formatter:on
        } else {
            // An explicit address replaces the navigation lookup. It becomes ADDRESS_RAW, and the
            // view context of its target serves as the add, edit and view override alike.
            Assign lAssign17 = this.newAssign();
            lAssign17.start();
            lAssign17.assign("ADDRESS_RAW", "" + resolve("%P_XAM_ADDRESS%", Dialog.ESCAPING.NONE) + "");
            lAssign17.finish();

            Sql lSql18 = this.newSql();
            //@formatter:off
            lSql18.start();
            lSql18.append("select\n");
            lSql18.append("p_view_context_id s_add_context,\n");
            lSql18.append("p_view_context_id s_edit_context,\n");
            lSql18.append("p_view_context_id s_view_context\n");
            lSql18.addParameters(resolve("%P_XAM_ADDRESS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql18.append("from xam_contexts.get_context_ids( xam_address.get_target_context(?),null)\n");
            lSql18.finish();
            //@formatter:on
        }

        //resolve the target context and the address placeholders
        if (!resolve("%ADDRESS_RAW%").equals("")) {
            // Only when an address exists: P_CONTEXT_ID is replaced by the address's target
            // context and P_CONTEXT_CODE is emptied, so the context-id lookup below follows the
            // address rather than the request.
            Sql lSql19 = this.newSql();
            //@formatter:off
            lSql19.start();
            lSql19.addParameters(resolve("%ADDRESS_RAW%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql19.append("select xam_address.get_target_context(?) P_CONTEXT_ID, '' P_CONTEXT_CODE\n");
            lSql19.finish();
            //@formatter:on

            Sql lSql20 = this.newSql();
            //@formatter:off
            lSql20.start();
            // Replaces the two tokens in the address. With P_INSTANCE_ID 12, "a/$P_INSTANCE_ID$"
            // becomes "a/12". The three parameters fill the three ? marks in order. A non-empty
            // ADDRESS later switches the list to xam_address.list.
            lSql20.addParameters(resolve("%ADDRESS_RAW%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql20.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql20.addParameters(resolve("%THIS_MEDEWERKER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql20.append("select replace(replace(?,'$P_INSTANCE_ID$',?),'{THIS_MEDEWERKER_ID}',?) address\n");
            lSql20.finish();
            //@formatter:on
        }

        //get the context ids
        Sql lSql21 = this.newSql();
        //@formatter:off
        lSql21.start();
        // Derives the data, list and view context ids from P_CONTEXT_ID or P_CONTEXT_CODE. The
        // data and list ids drive the permissions, headers and list further down.
        lSql21.append("select\n");
        lSql21.append("p_data_context_id,\n");
        lSql21.append("p_list_context_id,\n");
        lSql21.append("p_view_context_id\n");
        lSql21.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql21.addParameters(resolve("%P_CONTEXT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql21.append("from xam_contexts.get_context_ids(kp_util.sanatizenumber(?),?)\n");
        lSql21.finish();
        //@formatter:on

        //get dialog labels
        Sql lSql22 = this.newSql();
        //@formatter:off
        lSql22.start();
        // Fetches the data and view labels for the list context and the parent instance, published
        // as P_DATA_LABEL and P_VIEW_LABEL.
        lSql22.addParameters(resolve("%P_LIST_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql22.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql22.append("SELECT p_data_label, p_view_label FROM xam_instances.get_dialog_labels(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?));\n");
        lSql22.finish();
        //@formatter:on

        //set data context as auth context
        Assign lAssign23 = this.newAssign();
        // Permissions are checked against the data context, not the list context.
        lAssign23.start();
        lAssign23.assign("P_AUTH_CONTEXT_ID", "" + resolve("%P_DATA_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign23.finish();

        Assign lAssign24 = this.newAssign();
        lAssign24.start();
        lAssign24.assign("P_READONLY", "" + resolve("%P_READONLY%", Dialog.ESCAPING.NONE) + "");
        lAssign24.assign("P_HANDLE_TASK_ID", "" + resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign24.finish();

        //override the default contexts for view, add and edit
        Assign lAssign25 = this.newAssign();
        // Each S_ override that is given replaces its context. Otherwise the view context from the
        // lookup above is the fallback, so add, edit and view can all end up on the same context.
        lAssign25.setDefault("" + resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign25.start();
        lAssign25.assign("P_ADD_CONTEXT_ID", "" + resolve("%S_ADD_CONTEXT%", Dialog.ESCAPING.NONE) + "");
        lAssign25.assign("P_EDIT_CONTEXT_ID", "" + resolve("%S_EDIT_CONTEXT%", Dialog.ESCAPING.NONE) + "");
        lAssign25.assign("P_VIEW_CONTEXT_ID", "" + resolve("%S_VIEW_CONTEXT%", Dialog.ESCAPING.NONE) + "");
        lAssign25.finish();

        // When neither the request nor the address gave a context, the list context id becomes
        // P_CONTEXT_ID. The hidden fields and links in dialogSection carry this value forward.
        if (resolve("%P_CONTEXT_ID%").isEmpty()) {
            Assign lAssign26 = this.newAssign();
            lAssign26.start();
            lAssign26.assign("P_CONTEXT_ID", "" + resolve("%p_list_context_id%", Dialog.ESCAPING.NONE) + "");
            lAssign26.finish();
        }

        //get the context dialogs
        Sql lSql27 = this.newSql();
        //@formatter:off
        lSql27.start();
        // This lookup and the two that follow map a context id to its context type's dialog,
        // published as P_ADD_CONTEXT_DIAG, P_EDIT_CONTEXT_DIAG and P_VIEW_CONTEXT_DIAG.
        lSql27.append("select\n");
        lSql27.append("ct.dialog\tP_ADD_CONTEXT_DIAG\n");
        lSql27.append("from xam_context c\n");
        lSql27.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
        lSql27.addParameters(resolve("%P_ADD_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql27.append("where c.context_id = kp_util.sanatizenumber(?)\n");
        lSql27.finish();
        //@formatter:on

        Sql lSql28 = this.newSql();
        //@formatter:off
        lSql28.start();
        lSql28.append("select\n");
        lSql28.append("ct.dialog\tP_EDIT_CONTEXT_DIAG\n");
        lSql28.append("from xam_context c\n");
        lSql28.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
        lSql28.addParameters(resolve("%P_EDIT_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql28.append("where c.context_id = kp_util.sanatizenumber(?)\n");
        lSql28.finish();
        //@formatter:on

        Sql lSql29 = this.newSql();
        //@formatter:off
        lSql29.start();
        lSql29.append("select\n");
        lSql29.append("ct.dialog\tP_VIEW_CONTEXT_DIAG\n");
        lSql29.append("from xam_context c\n");
        lSql29.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
        lSql29.addParameters(resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.append("where c.context_id = kp_util.sanatizenumber(?)\n");
        lSql29.finish();
        //@formatter:on

		switch (getDatabaseType()) {
		// The switch has only a default branch, so every database type runs the same queries,
		// written with PostgreSQL constructs such as crosstab, ::numeric casts and
		// regexp_split_to_array.
		default:
			{
				Sql lSql31 = this.newSql();
				// Returns the create, read, update, inactive and delete flags for the user, data
				// context and parent instance. The page compares each flag with "1", so any other
				// value, including empty, denies that action.
				lSql31.setId("getauth_l");

				//@formatter:off
				lSql31.start();
				lSql31.append("SELECT\n");
				lSql31.append("auth_create,\n");
				lSql31.append("auth_read,\n");
				lSql31.append("auth_update,\n");
				lSql31.append("auth_inactive,\n");
				lSql31.append("auth_delete\n");
				lSql31.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql31.addParameters(resolve("%P_AUTH_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql31.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql31.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
				lSql31.finish();
				//@formatter:on

				if ("1".equals(resolve("%AUTH_READ%"))) {

					// declare a subgroup for section headers
					Sql lSql32 = this.newSql();
					// Without read permission none of the headers, list, data files or labels are
					// built, and dialogSection then prints only the not-authorised message.
					lSql32.setId("headers");
					//@formatter:off
					lSql32.start();
					// One row per question of the list context, in display order. For
					// display_order 3 it yields fieldname "c3_val varchar" (a crosstab column
					// definition), fieldname2 "c3_val" (the searched column), display_order "c3"
					// (the prefix of the per-row variable c3_VAL) and an orderby expression. A
					// number question orders via kp_util.sanatizenumber(val3), and a plain
					// question via val3.
					lSql32.append("select\n");
					lSql32.append("question_text,\n");
					lSql32.append("'c' || to_char(cq.display_order) || '_val varchar' fieldname,\n");
					lSql32.append("'c' || to_char(cq.display_order) || '_val' fieldname2,\n");
					lSql32.append("'c' || to_char(cq.display_order) display_order,\n");
					lSql32.append("qt.questiontype_name questiontype,\n");
					lSql32.append("decode(q.questiontype_id, qtnumberid(),\n");
					lSql32.append("'kp_util.sanatizenumber(val'||to_char(cq.display_order)||')', qtdateid(),'kp_util.sanatizedate(val)',\n");
					lSql32.append("'val'||to_char(cq.display_order)) orderby\n");

					lSql32.append("from xam_context_question cq\n");
					lSql32.append("join xam_question q on q.question_id = cq.question_id\n");
					lSql32.append("join xam_questiontype qt on qt.questiontype_id = q.questiontype_id\n");
					lSql32.addParameters(resolve("%P_LIST_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					lSql32.append("where context_id = kp_util.sanatizenumber(?)\n");
					lSql32.append("order by cq.display_order\n");
					lSql32.finish();
					//@formatter:on

		            //determine first column for ordering the list datacollection
		            Sql lSql33 = this.newSql();
		            //@formatter:off
		            lSql33.start();
		            // Same ordering expression as the headers query, but limited to the first
		            // question and published as DEFAULT_ORDERBY.
		            lSql33.append("select\n");
		            lSql33.append("decode(q.questiontype_id, qtnumberid(),\n");
		            lSql33.append("'kp_util.sanatizenumber(val'||to_char(cq.display_order)||')', qtdateid(),'kp_util.sanatizedate(val)',\n");
		            lSql33.append("'val'||to_char(cq.display_order)) default_orderby\n");
		            lSql33.append("from xam_context_question cq\n");
		            lSql33.append("join xam_question q on q.question_id = cq.question_id\n");
		            lSql33.addParameters(resolve("%P_LIST_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		            lSql33.append("where context_id = kp_util.sanatizenumber(?)\n");
		            lSql33.append("order by cq.display_order\n");
		            lSql33.append("limit 1\n");
		            lSql33.finish();
		            //@formatter:on

		            Assign lAssign34 = this.newAssign();
		            // SORT already holds a value from the earlier step, so DEFAULT_ORDERBY acts
		            // only as this step's fallback.
		            lAssign34.setDefault("" + resolve("%DEFAULT_ORDERBY%", Dialog.ESCAPING.NONE) + "");
		            lAssign34.start();
		            lAssign34.assign("SORT", "" + resolve("%SORT%", Dialog.ESCAPING.NONE) + "");
		            lAssign34.finish();

		            // declare a subgroup for section list
					if (resolve("%ADDRESS%").equals("")) {
						// Without an address the list comes from crosstab, which pivots each
						// instance's answers into one row with a column per question. COUNT(*)
						// OVER () is evaluated before LIMIT, so countall holds the total number of
						// matches rather than the page size.
						Sql lSql35 = this.newSql();
						lSql35.setId("list");
						//@formatter:off
						lSql35.start();
						lSql35.append("SELECT ct.*,i2.subject_id,COUNT (*) OVER () countall\n");
						lSql35.append("FROM crosstab(\n");
						    // The inner query is a string literal handed to crosstab, so values
						    // enter it through resolveColumnName instead of ? marks, and its
						    // quotes are doubled, as in ''DD-MM-YYYY''. Answers come from the
						    // instance itself or from any instance on its parent_path.
						    lSql35.append("'SELECT\n");
								lSql35.append("i.instance_id, q.question_text instance_name,\n");
								// The first non-null of the date, text, file and number answers
								// becomes the cell text. Numbers are formatted by xam_format with
								// the question's display type.
								lSql35.append("CASE WHEN ia.answer_date IS NOT NULL THEN TO_CHAR(ia.answer_date,''DD-MM-YYYY'')::varchar\n");
								lSql35.append("WHEN ia.answer_text IS NOT NULL THEN ia.answer_text\n");
								lSql35.append("WHEN ia.intake_answer_file IS NOT NULL THEN TO_CHAR(ia.intake_answer_file)\n");
								lSql35.append("WHEN ia.answer_number IS NOT NULL THEN xam_format(TO_CHAR(ia.answer_number),dt.displaytype_id,null)\n");
								lSql35.append("END answer_text\n");
							    lSql35.append("FROM xam_instance i\n");
							    lSql35.append("JOIN xam_context_question cq ON cq.context_id = " + this.resolveColumnName("P_LIST_CONTEXT_ID") + "\n");
								lSql35.append("JOIN xam_question q ON q.question_id = cq.question_id\n");
								lSql35.append("join xam_displaytype dt on dt.displaytype_id = cq.displaytype_id\n");
								lSql35.append("LEFT JOIN xam_intake_answer_actual ia ON ia.question_id = cq.question_id AND\n");
								lSql35.append("(ia.instance_id = i.instance_id OR ia.instance_id=ANY(i.parent_path))\n");
							    lSql35.append("WHERE i.context_id = " + this.resolveColumnName("P_DATA_CONTEXT_ID") + "\n");
							    	// An empty P_INSTANCE_ID lists all instances of the data
							    	// context. Otherwise only the direct children of that instance
							    	// are listed.
							    	lSql35.append("AND (kp_util.is_empty(''" +  this.resolveColumnName("P_INSTANCE_ID") + "'') = 1::NUMERIC OR i.parent_id=kp_util.sanatizenumber(''" +  this.resolveColumnName("P_INSTANCE_ID") + "''))\n");
								lSql35.append("AND i.deleted = 0::NUMERIC\n");
								// Each instance is also filtered by the user's read permission on
								// that instance, on top of the context-level AUTH_READ check.
								lSql35.append("AND xam_contexts.get_read_permission(" + this.resolveColumnName("THIS_USER_ID") + "," + this.resolveColumnName("P_DATA_CONTEXT_ID") + ",i.instance_id)=1\n");
								// Single-argument crosstab fills the value columns in the order
								// rows arrive per row id, so ordering by instance_id and then
								// display_order puts each answer into its matching cN column.
								lSql35.append("ORDER BY i.instance_id, cq.display_order')\n");
							lSql35.append("AS ct(instance_id NUMERIC\n");
							// Builds the column definition list from the headers rows: two
							// questions give "(instance_id NUMERIC, c1_val varchar, c2_val
							// varchar)".
							Loop lSqlLoop139Loop = this.newLoop();
							lSqlLoop139Loop.setOver("headers");
							lSqlLoop139Loop.start();
							while (lSqlLoop139Loop.isTrue()) {
								lSql35.append(", " + this.resolveColumnName("FIELDNAME") + "\n");
							}
						lSql35.append(") join xam_instance i2 on i2.instance_id = ct.instance_id\n");
						lSql35.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						// An empty P_SEARCH passes every row. Otherwise the 1=0 seed lets each
						// loop pass begin with OR. Each header adds a plain and an unaccented
						// case-insensitive match on its cN_val column, and its two P_SEARCH
						// bindings are added just before the text holding their ? marks, which
						// keeps the binding order aligned.
						lSql35.append("WHERE (kp_util.is_empty(?) = 1 OR\n");
							lSql35.append("(1=0\n");
							Loop lSqlLoop139Loop1 = this.newLoop();
							lSqlLoop139Loop1.setOver("headers");
							lSqlLoop139Loop1.start();
							while (lSqlLoop139Loop1.isTrue()) {
								lSql35.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
								lSql35.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
								lSql35.append("OR " + this.resolveColumnName("FIELDNAME2") + " ilike '%' || ? || '%' OR kp_util.unaccent(" + this.resolveColumnName("FIELDNAME2") + ") ILIKE '%' || ? || '%'\n");
							}
						lSql35.append(")\n");
						lSql35.append(")\n");
						// SORT goes in as text rather than as a bound value, because ORDER BY
						// needs a column expression here.
						lSql35.append("ORDER BY " + this.resolveColumnName("SORT") + "\n");
						// With ignorepaging 'true', both CASE expressions yield NULL, which
						// PostgreSQL treats as no LIMIT and no OFFSET. Otherwise PAGE_INDEX 3 and
						// ITEMS_PER_PAGE 20 give LIMIT 20 OFFSET 40, which are rows 41 to 60.
						lSql35.addParameters(resolve("%ignorepaging%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						lSql35.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						lSql35.append("LIMIT CASE WHEN ? != 'true' THEN kp_util.sanatizenumber(?) END\n");
						lSql35.addParameters(resolve("%ignorepaging%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						lSql35.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						lSql35.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						lSql35.append("OFFSET CASE WHEN ? != 'true' THEN ((kp_util.sanatizenumber(?) - 1) * kp_util.sanatizenumber(?)) END\n");
						lSql35.finish();
						//@formatter:on
					} else {
						// With an address, xam_address.list supplies the page of rows. The
						// definition list repeats the header columns and ends with countall
						// bigint, so countall comes from the function instead of a window count.
						Sql lSql36 = this.newSql();
						lSql36.setId("list");
						//@formatter:off
						lSql36.start();
						lSql36.addParameters(resolve("%ADDRESS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						lSql36.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						lSql36.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						lSql36.append("SELECT ct.*, i2.subject_id FROM xam_address.list(?,'',kp_util.sanatizenumber(?),kp_util.sanatizenumber(?)) AS ct(instance_id NUMERIC\n");
						Loop lSqlLoop142Loop = this.newLoop();
						lSqlLoop142Loop.setOver("headers");
						lSqlLoop142Loop.start();
						while (lSqlLoop142Loop.isTrue()) {
							lSql36.append(", " + this.resolveColumnName("FIELDNAME") + "\n");
						}
						lSql36.append(", countall bigint  ) join xam_instance i2 on i2.instance_id = ct.instance_id\n");
						lSql36.finish();
						//@formatter:on
					}

					//create the data files we need for the table
					Loop lLoop40 = this.newLoop();
					// Visits every list row and, inside it, every header. For text questions the
					// cell value is selected as textval and a Textfile step named after that value
					// is run.
					lLoop40.setOver("list");
					lLoop40.start();
					while (lLoop40.isTrue()) {
						Loop lLoop39 = this.newLoop();
						lLoop39.setOver("headers");
						lLoop39.start();
						while (lLoop39.isTrue()) {
							if (resolve("%questiontype%").equals("text")) {
								//@formatter:off
								Sql lSql37 = this.newSql();
								lSql37.start();
								// The nested name resolves from the inside out: DISPLAY_ORDER "c2"
								// turns %%DISPLAY_ORDER%_VAL% into %c2_VAL%, which is the current
								// row's cell.
								lSql37.addParameters(resolve("%%DISPLAY_ORDER%_VAL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
								lSql37.append("select ? textval\n");
								lSql37.finish();
								//@formatter:on

								Textfile lTextfile38 = this.newTextfile();
								// The id and filename both derive from the cell text. A value V
								// gives id "V_content" and file "V_xam_intake_answer", so cells
								// with equal text share a name.
								lTextfile38.setId("" + resolve("%%DISPLAY_ORDER%_VAL%", Dialog.ESCAPING.NONE) + "_content");
								lTextfile38.setFilename("" + resolve("%%DISPLAY_ORDER%_VAL%", Dialog.ESCAPING.NONE) + "_xam_intake_answer");
								lTextfile38.start();
								lTextfile38.finish();
							}
						}
						lLoop39.finish();
					}
					lLoop40.finish();

					//check if there are any instances which require coloring
					//@formatter:off
					Sql lSql41 = this.newSql();
					// Stored as ASSIGN, each result row sets a variable named by its first column
					// to its second column. Instance 42 with color_state answer 2 sets "42state"
					// to "warning", and dialogSection reads it through %%INSTANCE_ID%state% as the
					// row's class.
					lSql41.setStoreAs("ASSIGN");
					lSql41.start();
					lSql41.append("select\n");
					lSql41.append("ia.instance_id || 'state',\n");
					lSql41.append("CASE ia.answer_number\n");
					lSql41.append("WHEN 1 THEN 'error'\n");
					lSql41.append("WHEN 2 THEN 'warning'\n");
					lSql41.append("WHEN 3 THEN 'normal'\n");
					lSql41.append("ELSE 'other'\n");
					lSql41.append("END\n");
					lSql41.append("FROM xam_intake_answer_actual ia\n");
					lSql41.append("JOIN xam_tag t ON t.tag_id = ia.tag_id AND t.tag = 'color_state'\n");
					lSql41.addParameters(resolve("%INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					// Keeps only the answers whose instance id is one of the entries of the
					// comma-separated INSTANCE_ID value.
					lSql41.append("WHERE (ARRAY[TO_CHAR(ia.instance_id)] <@ regexp_split_to_array(?, ','))\n");
					lSql41.finish();
					//@formatter:on

					//get the default child navigation item
			        Sql lSql42 = this.newSql();
			        //@formatter:off
			        lSql42.start();
			        // Looks up the non-deleted child navigation item flagged as default under
			        // P_NAV_ID.
			        lSql42.append("SELECT nav_id\n");
			        lSql42.append("FROM xam_navigation\n");
			        lSql42.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			        lSql42.append("WHERE parent_id = kp_util.sanatizenumber(?)\n");
			        lSql42.append("AND is_default = 1\n");
			        lSql42.append("AND deleted = 0\n");
			        lSql42.finish();
			        //@formatter:on

					if (resolve("%P_NAV_ID%").equals("")) {
						//just add level 1 of context_id
						Sql lSql44 = this.newSql();
						//@formatter:off
						lSql44.start();
						// Without a navigation item, the page label is built from the context
						// name, replaced by the task's job name when one exists, and prefixed with
						// the parent instance path.
						lSql44.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						lSql44.append("select context_name from xam_context where context_id = kp_util.sanatizenumber(?)\n");
						lSql44.finish();
						//@formatter:on

						if (!resolve("%P_TASK_ID%").equals("")) {
							//@formatter:off
							Sql lSql45 = this.newSql();
							lSql45.start();
							lSql45.append("select\n");
							lSql45.append("j.job_name\n");
							lSql45.append("from xam_task t\n");
							lSql45.append("join xam_jobdef j on j.jobdef_id = t.jobdef_id\n");
							lSql45.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
							lSql45.append("where t.task_id = kp_util.sanatizenumber(?)\n");
							lSql45.finish();
							//@formatter:on

							if (!resolve("%JOB_NAME%").equals("")) {
								// Only a non-empty job name replaces CONTEXT_NAME, so a task
								// without a job keeps the context name.
								Assign lAssign46 = this.newAssign();
								lAssign46.start();
								lAssign46.assign("CONTEXT_NAME", "" + resolve("%JOB_NAME%", Dialog.ESCAPING.NONE) + "");
								lAssign46.finish();
							}
						}

						//@formatter:off
						Sql lSql47 = this.newSql();
						lSql47.start();
						// Joins the first-question answer of each instance on the path with " / ",
						// ordered by depth with null depths first, giving for example "North /
						// Block 2".
						lSql47.append("select string_agg(x.answer_text, ' / ') PARENT_PATH\n");
						lSql47.append("from (\n");
							lSql47.append("select /*string_agg(ia.answer_text, ' / ') PARENT_PATH*/\n");
							lSql47.append("array_length(ii.parent_path, 1) lst_order,\n");
							lSql47.append("ia.answer_text\n");
							lSql47.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
							lSql47.append("from xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i\n");
							lSql47.append("join xam_instance ii on i.instance_id = ii.instance_id\n");
							lSql47.append("left outer join xam_context_question cq on cq.context_id =\n");
							lSql47.append("i.context_id and cq.display_order = 1\n");
							lSql47.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
							lSql47.append("i.instance_id and ia.question_id = cq.question_id\n");
							lSql47.append("order by lst_order nulls first\n");
						lSql47.append(") x\n");
						lSql47.finish();
						//@formatter:on

						if (resolve("%PARENT_PATH%").equals("")) {
							// With no path the label is the name alone, which avoids a leading " /
							// ". Otherwise "North / Block 2" and "Rooms" give "North / Block 2 /
							// Rooms".
							Assign lAssign48 = this.newAssign();
							lAssign48.start();
							lAssign48.assign("CONTEXT_LABEL", "" + resolve("%CONTEXT_NAME%", Dialog.ESCAPING.NONE) + "");
							lAssign48.finish();
						} else {
							Assign lAssign49 = this.newAssign();
							lAssign49.start();
							lAssign49.assign("CONTEXT_LABEL", "" + resolve("%PARENT_PATH%", Dialog.ESCAPING.NONE) + " / " + resolve("%CONTEXT_NAME%", Dialog.ESCAPING.NONE) + "");
							lAssign49.finish();
						}
					} else {
						//@formatter:off
						Sql lSql43 = this.newSql();
						lSql43.start();
						// Builds the label from the navigation chain of P_NAV_ID, ordered by level
						// descending. The item P_NAV_ID itself shows its own label, and each other
						// item shows the first-question answer of the matching instance on the
						// instance path. Item -1 is excluded.
						lSql43.append("select string_agg(s.context_label, ' / ') context_label\n");
						lSql43.append("from (\n");
							lSql43.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
							lSql43.append("SELECT decode(n.nav_id, kp_util.sanatizenumber(?), n.label,\n");
							lSql43.append("ia.answer_text) context_label\n");
							lSql43.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
							lSql43.append("from xam_navigations.navigation_reverse_list(kp_util.sanatizenumber(?))\n");
							lSql43.append("n\n");
							lSql43.append("join xam_data_context dc on n.context_id = dc.context_id\n");
							lSql43.append("left outer join xam_instances.get_instance_path_as_table(\n");
							lSql43.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
							lSql43.append("kp_util.sanatizenumber(?)) i on dc.data_context_id = i.context_id\n");
							lSql43.append("left outer join xam_context_question cq on cq.context_id =\n");
							lSql43.append("n.context_id and cq.display_order = 1\n");
							lSql43.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
							lSql43.append("i.instance_id and ia.question_id = cq.question_id\n");
							lSql43.append("where n.nav_id != - 1::numeric\n");
							lSql43.append("order by n.level desc\n");
						lSql43.append(") s\n");
						lSql43.finish();
						//@formatter:on
					}

				}

				//should we render the show more button?
				Sql lSql50 = this.newSql();
				//@formatter:off
				lSql50.start();
				// Runs even without read permission. With COUNTALL 45 and ITEMS_PER_PAGE 20 it
				// returns show_more 'true', while with 20 and 20 it returns no row.
				lSql50.addParameters(resolve("%COUNTALL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql50.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql50.append("select 'true' show_more from dual where kp_util.sanatizenumber(?) > kp_util.sanatizenumber(?)\n");
				lSql50.finish();
				//@formatter:on
				return;
			}
		}
	}

	/**
	 * Prints the page XML from the variables and result sets that loadSection published, after
	 * repeating the role check and language setup. Values are inserted through resolve, and each &
	 * inside a URL is written as &amp; to keep the XML valid.
	 */
	@Override
	protected void dialogSection() {
		iAuthRoles = this.getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = this.getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// initialize constants
		iLanguageIdx = this.getLanguageIdx(cLanguages);

		// print diag
		print("<diag revision=\"$Revision: 1.6 $\" name=\"" + resolve("%CONTEXT_LABEL%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		// Each navigation button gets its own controls element. A button with a context opens that
		// context type's dialog read-only for the current instance, while a button without one
		// uses its URL column as the dialog id.
		Loop lLoop55 = this.newLoop();
		lLoop55.setOver("nav_btns");
		lLoop55.start();
		while (lLoop55.isTrue()) {
			print("<controls>");
			if (!resolve("%CONTEXT_ID%").equals("")) {
				print("<item detailscall=\"" + resolve("%DD_URL%") + "=" + resolve("%DIALOG%") + "&amp;P_CONTEXT_ID=" + resolve("%CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "&amp;P_READONLY=true\" target=\"" + resolve("%diag_target%") + "\" label=\"" + resolve("%LABEL%") + "\">");
				print("</item>");
			} else {
				print("<item detailscall=\"" + resolve("%DD_URL%") + "=" + resolve("%URL%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "\" target=\"" + resolve("%diag_target%") + "\" label=\"" + resolve("%LABEL%") + "\">");
				print("</item>");
			}
			print("</controls>");
		}
		lLoop55.finish();
		print("<attrset>");
		// Outside overlay mode, the menu for the same navigation, context and instance is loaded
		// into kpwindowb1.
		if (!resolve("%cmode%").contains("overlay")) {
			print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
			print("<content target=\"kpwindowb1\">");
			print("" + resolve("%DD_URL%") + "=xam.menu&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_NOFOCUS=1");
			print("</content>");
			print("</attr>");
		}
		// Hidden fields keep the navigation, instance, context, sort, task and select state in the
		// form, and the search redirect in submitSection reads these values back.
		print("<attr fieldtype=\"hidden\" id=\"DEL_INSTANCE_ID\">");
		print("</attr>");
		print("<attr fieldtype=\"hidden\" id=\"P_NAV_ID\">");
		print("<content>");
		print("" + resolve("%P_NAV_ID%") + "");
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"hidden\" id=\"P_INSTANCE_ID\">");
		print("<content>");
		print("" + resolve("%P_INSTANCE_ID%") + "");
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"hidden\" id=\"P_CONTEXT_ID\">");
		print("<content>");
		print("" + resolve("%P_CONTEXT_ID%") + "");
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"hidden\" id=\"P_DATA_CONTEXT_ID\">");
		print("<content>");
		print("" + resolve("%P_DATA_CONTEXT_ID%") + "");
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"hidden\" id=\"SORT\">");
		print("<content>");
		print("" + resolve("%SORT%") + "");
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"hidden\" id=\"P_TASK_ID\">");
		print("<content>");
		print("" + resolve("%P_TASK_ID%") + "");
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"hidden\" id=\"P_SELECT\">");
		print("<content>");
		print("" + resolve("%P_SELECT%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		if ("1".equals(resolve("%AUTH_READ%"))) {
			print("<attrset>");
			// The table's sortcall reloads this same dialog (cddid) with the current search,
			// navigation, instance, context and task state.
			print("<attr fieldtype=\"table_list\" id=\"INSTANCE_ID\" width=\"100%\" sortcall=\"" + resolve("%DD_URL%") + "=" + resolve("%cddid%") + "&amp;P_SEARCH=" + resolve("%P_SEARCH%") + "&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;P_TASK_ID=" +
					resolve("%P_TASK_ID%") + "&amp;P_SELECT=" + resolve("%P_SELECT%") + "\" sort=\"" + resolve("%SORT%") + "\">");
			Loop lLoop86 = this.newLoop();
			lLoop86.setOver("headers");
			lLoop86.start();
			while (lLoop86.isTrue()) {
				// Header sort keys take the form "cN_val", matching the crosstab column names that
				// SORT refers to.
				print("<header sort=\"" + resolve("%DISPLAY_ORDER%") + "_val\">");
				print("" + resolve("%QUESTION_TEXT%") + "");
				print("</header>");
			}
			lLoop86.finish();
			Loop lLoop99 = this.newLoop();
			lLoop99.setOver("list");
			lLoop99.start();
			while (lLoop99.isTrue()) {
				// The row class is the color state that loadSection stored under the instance id
				// followed by "state".
				print("<item value=\"" + resolve("%INSTANCE_ID%") + "\" class=\"" + resolve("%%INSTANCE_ID%state%") + "\">");
				Loop lLoop94 = this.newLoop();
				lLoop94.setOver("headers");
				lLoop94.start();
				while (lLoop94.isTrue()) {
					// Only column c1 is a link. In task select mode (task set, P_SELECT true, not
					// read-only) it triggers the select sub-call. Otherwise it opens the instance
					// read-only in its view context, in the DEFAULT_TARGET_LISTLINKS window.
					if (resolve("%DISPLAY_ORDER%").equals("c1") && !resolve("%P_TASK_ID%").equals("") && resolve("%P_SELECT%").equals("true") && !resolve("%P_READONLY%").equals("true")) {
						print("<label details_sub_call=\"select\">");
						print("" + resolve("%%DISPLAY_ORDER%_VAL%") + "");
					} else if (resolve("%DISPLAY_ORDER%").equals("c1")) {
						print("<label class=\"" + resolve("%%INSTANCE_ID%state%") + "\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_ID=" + resolve("%P_VIEW_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_READONLY=true&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "&amp;P_TASK_ID=" + resolve("%P_TASK_ID%") + "\" target=\"" + resolve("%DEFAULT_TARGET_LISTLINKS%") + "\">");
						print("" + resolve("%%DISPLAY_ORDER%_VAL%") + "");
					} else {
						print("<label>");
						print("" + resolve("%%DISPLAY_ORDER%_VAL%") + "");
					}
					print("</label>");
				}
				lLoop94.finish();
				// Edit and delete icons appear only outside tasks and outside read-only mode. Edit
				// needs an edit context other than "-1" and update permission. Delete checks
				// AUTH_INACTIVE and calls xam.instance_delete.
				if (resolve("%P_TASK_ID%").equals("") && !resolve("%P_READONLY%").equals("true")) {
					if (!resolve("%S_EDIT_CONTEXT%").equals("-1") && resolve("%AUTH_UPDATE%").equals("1")) {
						print("<label width=\"16px\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_ID=" + resolve("%P_EDIT_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "\" linkclass=\"icon-pencil\" tooltip=\"" + cTranslations[0][iLanguageIdx] + "\" lock=\"" + resolve("%P_READONLY%") + "\">");
						print("</label>");
					}
					if (resolve("%AUTH_INACTIVE%").equals("1")) {
						print("<label detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_delete&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "\" width=\"16px\" linkclass=\"icon-trash\" tooltip=\"" + cTranslations[1][iLanguageIdx] + "\">");
						print("</label>");
					}
				} else if (!resolve("%P_TASK_ID%").equals("") && resolve("%P_SELECT%").equals("true")) {
					// In task select mode the row instead ends with a separate select label.
					print("<label details_sub_call=\"select\">");
						print("Selecteer");
					print("</label>");
				}
				print("</item>");
			}
			lLoop99.finish();
			print("</attr>");
			print("</attrset>");

			// The add button needs create permission plus either an add override other than -1, 0
			// or empty, or an add context when no navigation item is set. For example,
			// S_ADD_CONTEXT "0" with P_NAV_ID "5" hides it.
			if (((!resolve("%S_ADD_CONTEXT%").equals("-1") && !resolve("%S_ADD_CONTEXT%").equals("0") && !resolve("%S_ADD_CONTEXT%").equals("")) || (resolve("%P_NAV_ID%").equals("") && !resolve("%P_ADD_CONTEXT_ID%").equals(""))) && resolve("%AUTH_CREATE%").equals("1")) {
				print("<attrset>");
				print("<attr fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" mode=\"" + resolve("%BUTTON_MODE%") + "\" lock=\"" + resolve("%P_READONLY%") + "\">");
				// The task id is passed to the add dialog only when a task is set outside select
				// mode.
				if (resolve("%P_TASK_ID%").equals("") || resolve("%P_SELECT%").equals("true")) {
					print("<content>");
					print("" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_ID=" + resolve("%P_ADD_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_ACTION=add&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "");
					print("</content>");
				} else {
					print("<content>");
					print("" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_ID=" + resolve("%P_ADD_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_ACTION=add&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "&amp;P_TASK_ID=" + resolve("%P_TASK_ID%") + "");
					print("</content>");
				}
				print("</attr>");
				print("</attrset>");
			}
			// Inside a task outside select mode, a submit button with id save appears.
			// submitSection handles the save target by marking the task done.
			if (!resolve("%P_TASK_ID%").equals("") && !resolve("%P_SELECT%").equals("true")) {
				print("<attrset>");
				print("<attr id=\"save\" fieldtype=\"submit_button\" fspan=\"1\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" mode=\"" + resolve("%BUTTON_MODE%") + "\" lock=\"" + resolve("%P_READONLY%") + "\">");
				print("</attr>");
				print("</attrset>");
			}
            // The more link reopens xam.instance_list with the address, instance, context,
            // read-only flag and sort, in DEFAULT_TARGET_MOREBUTTONS. It is printed whenever
            // AUTH_READ is 1.
            print("<attr id=\"save\" fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\"" + cTranslations[4][iLanguageIdx] + "\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
            print("<content target=\"" + resolve("%DEFAULT_TARGET_MOREBUTTONS%") + "\">");
            print("" + resolve("%DD_URL%") + "=xam.instance_list&amp;P_XAM_ADDRESS=" + resolve("%P_XAM_ADDRESS%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;P_READONLY=" + resolve("%P_READONLY%") + "&amp;SORT=" + resolve("%SORT%") + "");
            print("</content>");
            print("</attr>");

			// In overlay mode a close button is added. When editable it ends the stream with
			// P_HANDLE_TASK_ID, and when read-only it only hides the overlay in the browser.
			if (resolve("%cmode%").contains("overlay")) {
				print("<attrset>");
				if (!resolve("%P_READONLY%").equals("true")) {
					print("<attr id=\"save\" fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\"" + cTranslations[5][iLanguageIdx] + "\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
					print("<content>");
					print("" + resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%") + "&amp;P_HANDLE_TASK_ID=" + resolve("%P_HANDLE_TASK_ID%") + "");
					print("</content>");
					print("</attr>");
				} else {
					print("<attr id=\"save\" fieldtype=\"onclick_button\" fspan=\"1\" button_label=\"" + cTranslations[5][iLanguageIdx] + "\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
					print("<content>");
					print("KPWindowHideOverlay();");
					print("</content>");
					print("</attr>");
				}
				print("</attrset>");
			}
		} else {
			// Without read permission the page shows only the translated not-authorised message.
			print("<attrset>");
			print("<attr id=\"feedbackerrortext\" fieldtype=\"feedbackerrortext\" width=\"100%\">");
			print("<content>");
			print("" + cTranslations[6][iLanguageIdx] + "");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}
		print("</diag>");
	}

	/**
	 * Handles form targets after the role check. search and Submit redirect back to this list.
	 * select records the chosen instance, then both select and save mark the task done and move to
	 * the next task. Any other target passes through with no action.
	 */
	@Override
	protected void submitSection() {
		iAuthRoles = this.getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = this.getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// initialize constants
		iLanguageIdx = this.getLanguageIdx(cLanguages);

		// Wrapping both the target and the list in commas matches whole names only. The redirect
		// copies the hidden state and turns the typed F_SEARCH into P_SEARCH, but passes no
		// PAGE_INDEX. Values are URL-escaped here, unlike the NONE escaping used for SQL
		// parameters.
		if (",search,Submit,".contains("," + getTarget() + ",")) {
			Redirect lRedirect122 = this.newRedirect();
			lRedirect122.start();
			lRedirect122.append("cddid=" + this.resolve("%cddid%", Dialog.ESCAPING.URL) + "&cmode=" + this.resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_NAV_ID=" + this.resolve("%P_NAV_ID%", Dialog.ESCAPING.URL) + "&P_INSTANCE_ID=" + this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.URL) + "&P_CONTEXT_ID=" + this.resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.URL) + "&SORT=" + this.resolve("%SORT%", Dialog.ESCAPING.URL) + "&P_SEARCH=" + this.resolve("%F_SEARCH%", Dialog.ESCAPING.URL) + "&P_TASK_ID=" + this.resolve("%P_TASK_ID%", Dialog.ESCAPING.URL) + "&P_SELECT=" + this.resolve("%P_SELECT%", Dialog.ESCAPING.URL) + "");
			lRedirect122.finish();
			return;
		}

		if (",select,".contains("," + getTarget() + ",")) {
			Sql lSql123 = newSql();
			//@formatter:off
			lSql123.start();
			lSql123.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql123.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			// The table_list attribute printed by dialogSection is named INSTANCE_ID, and this
			// step reads its value.
			lSql123.addParameters(resolve("%INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql123.append("SELECT p_result FROM xam_handler_chy.select_instance(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
			lSql123.finish();
			//@formatter:on
		}

		if (",select,save,".contains("," + getTarget() + ",")) {

			// mark_done returns p_next_task_id, and the redirect below reads it as P_NEXT_TASK_ID,
			// so this step has to run before that redirect.
			Sql lSql124 = newSql();
			//@formatter:off
			lSql124.start();
			lSql124.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql124.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql124.append("select p_result, p_next_task_id from xam_handler_chy.mark_done(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
			lSql124.finish();
			//@formatter:on
		}

		if (",select,save,".contains("," + getTarget() + ",")) {
			//Redirect to the next task
			Redirect lRedirect125 = this.newRedirect();
			lRedirect125.start();
			// Sends the user to the next task, passes the finished task as PREV_TASK_ID and skips
			// window history. The return that follows ends the submit here.
			lRedirect125.append("cddid=xam.handle_task&P_TASK_ID=" + this.resolve("%P_NEXT_TASK_ID%", Dialog.ESCAPING.URL) + "&PREV_TASK_ID=" + this.resolve("%P_TASK_ID%", Dialog.ESCAPING.URL) + "&skipkpwindowhistory=true");
			lRedirect125.finish();
			return;
		}
	}
}
