/*
 * Renders a debugging view of instance, context and subject data in the Cheyenne dialog engine,
 * open only to callers whose role appears in the dialog's role annotation. initialize sets that
 * annotation, and loadSection, dialogSection and submitSection each repeat the same role check
 * before doing anything else. loadSection declares one assignment and several named SQL queries,
 * fed from request values such as P_CONTEXT_ID, P_INSTANCE_ID and DEBUG_PARENT_ID. dialogSection
 * then prints the dialog markup, with each Loop walking the rows of the query whose id it names in
 * setOver and building table rows with links that reopen this dialog or the instance edit and
 * delete dialogs.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Cheyenne dialog class: debug
 */
public class debug extends Dialog {
	// Current iLanguage
	private int iLanguageIdx;
	// Required authorizations
	private String iAuthRoles;
	// Current logger
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);

			// Sets the role list that each section's authorization check reads back through
			// getAnnotation("role"); with "user" here, only a caller whose role is exactly user
			// passes.
			setAnnotation("role", "user");
	}

	/**
	 * Checks authorization, then builds the dialog's data components; nothing is printed here. The
	 * id given to each Sql is the name a loop in dialogSection passes to setOver, so renaming one
	 * means renaming the matching setOver too.
	 */
	protected void loadSection() {
		// Check for authorization to this dialog
		iAuthRoles = getAnnotation("role");
		// The check only runs when a role annotation exists; with no annotation every caller gets
		// through.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: "+ getRole());
			log4j.info("Required roles: "+ iAuthRoles);
			// A missing or empty role is rejected before the list comparison, so an empty role can
			// never match an empty entry in a list like "a,,b".
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			// Wrapping both sides in commas turns the substring test into an exact token match:
			// with roles "user,admin", role "admin" is found as ",admin," in ",user,admin,", while
			// "adm" becomes ",adm," and is rejected.
			if (!("," + iAuthRoles +",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// Find current language
		// Strings may differ in different languages
		iLanguageIdx = getLanguageIdx(cLanguages);

		// Calls the context lookup function for the requested P_CONTEXT_ID; the single added
		// parameter fills the single ? placeholder.
		contextIdSql = newSql();
		contextIdSql.setId("debug_context_id");
		contextIdSql.start();
		contextIdSql.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), InOutType.IN);
		contextIdSql.append("select * from xam_debug_context_id(kp_util.sanatizenumber(?))\n");
		contextIdSql.finish();

		// Sets DEBUG_PARENT_ID from its own currently resolved value; it sits before parentIdSql,
		// which binds that same variable.
		parentIdAssign = newAssign();
		parentIdAssign.start();
		parentIdAssign.assign("DEBUG_PARENT_ID", ""+ resolve("%DEBUG_PARENT_ID%", ESCAPING.NONE) +"");
		parentIdAssign.finish();

		// Calls the same database function as contextIdSql but with DEBUG_PARENT_ID as the
		// argument, giving a separate result set under its own id for the first table of the
		// Context Info grid.
		parentIdSql = newSql();
		parentIdSql.setId("debug_parent_id");
		parentIdSql.start();
		parentIdSql.addParameters(resolve("%DEBUG_PARENT_ID%", ESCAPING.NONE), InOutType.IN);
		parentIdSql.append("select * from xam_debug_context_id(kp_util.sanatizenumber(?))\n");
		parentIdSql.finish();

		// Relation rows for the requested P_CONTEXT_ID; loop4 iterates these for the
		// related-instance table.
		contextRelationSql = newSql();
		contextRelationSql.setId("debug_context_id_relation");
		contextRelationSql.start();
		contextRelationSql.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), InOutType.IN);
		contextRelationSql.append("select * from xam_debug_context_id_relation(kp_util.sanatizenumber(?))\n");
		contextRelationSql.finish();

		// Parameters bind by position: the first added value, P_INSTANCE_ID, fills the first ?,
		// and P_CONTEXT_ID the second; swapping the addParameters calls swaps the function's
		// arguments.
		instanceIdSql = newSql();
		instanceIdSql.setId("debug_instance_id");
		instanceIdSql.start();
		instanceIdSql.addParameters(resolve("%P_INSTANCE_ID%", ESCAPING.NONE), InOutType.IN);
		instanceIdSql.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), InOutType.IN);
		instanceIdSql.append("select * from xam_debug_instance_id(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
		instanceIdSql.finish();

		// Selects subjects joined to the relation rows for P_CONTEXT_ID, matching each subject's
		// ext_id to a debug_instance_id. The aliases sub_id, sub_description, sub_ext_id and
		// sub_type are the placeholder names loop6 resolves, so both must change together.
		subjectIdSql = newSql();
		subjectIdSql.setId("debug_subject_id");
		subjectIdSql.start();
		subjectIdSql.append("select \txs.subject_id sub_id,\n");
		subjectIdSql.append("xs.subject_description sub_description,\n");
		subjectIdSql.append("xs.ext_id sub_ext_id,\n");
		subjectIdSql.append("xs.type sub_type\n");
		subjectIdSql.append("from xam_subject xs\n");
		// Added between appends, the parameter still binds to the only ?, which is in the join
		// line that follows.
		subjectIdSql.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), InOutType.IN);
		subjectIdSql.append("join xam_debug_context_id_relation(kp_util.sanatizenumber(?)) xi on xi.debug_instance_id = xs.ext_id\n");
		subjectIdSql.finish();
	}

	/**
	 * Prints the dialog as markup: one grid of instance rows, then a grid of four tables for the
	 * parent context, the context itself, subjects and related instances. Each table's rows come
	 * from a loop over a query declared in loadSection.
	 */
	protected void dialogSection() {
		// Check for authorization to this dialog
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: "+ getRole());
			log4j.info("Required roles: "+ iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!("," + iAuthRoles +",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// Find current language
		// Strings may differ in different languages
		iLanguageIdx = getLanguageIdx(cLanguages);

		print("<diag name=\"Debug\">");
		print("<controls>");
			// A substring test, so the close link appears for any cmode containing overlay, not
			// only one equal to it.
			if (resolve("%cmode%").contains("overlay")) {
				print("<close_link tooltip=\""+ resolve("%CANCEL_BUTTON_LABEL%") +"\" detailscall=\"KPWindowHideOverlay();\" target=\"none\">");
				print("</close_link>");
			}
		print("</controls>");
		print("<grid header=\"Instance Info\">");
		print("<attrset>");
		print("<attr fieldtype=\"table_list\">");
		print("<header>");
			print("Instance");
		print("</header>");
		print("<header>");
			print("Subject");
		print("</header>");
		print("<header>");
			print("Parent");
		print("</header>");
		print("<header>");
			print("Context");
		print("</header>");
		print("<header>");
			print("Debug");
		print("</header>");
		// Iterates over the rows of instanceIdSql; inside the loop the DEBUG_* placeholders take
		// the values of the current row.
		loop1 = newLoop();
		loop1.setOver("debug_instance_id");
		loop1.start();
		while (loop1.isTrue()) {
			print("<item value=\""+ resolve("%DEBUG_INSTANCE_ID%") +"\">");
			// Ampersands are written as &amp; because the URL sits inside an XML attribute, where
			// a bare & would break the markup.
			print("<label target=\"kpwindowoverlay\" detailscall=\""+ resolve("%DD_URL%")
					+ "=xam.instance_addedit&amp;P_CONTEXT_ID="+ resolve("%DEBUG_CONTEXT_ID%")
					+ "&amp;P_READONLY=false&amp;P_INSTANCE_ID="+ resolve("%DEBUG_INSTANCE_ID%")
					+ "\" tooltip=\"Edit instance "+ resolve("%DEBUG_INSTANCE_ID%")
					+ " in context "+ resolve("%DEBUG_CONTEXT_ID%")
					+ "\" lock=\""+ resolve("%P_READONLY%")
					+ "\">");
			print(""+ resolve("%DEBUG_INSTANCE_ID%") +"");
			print("</label>");
			print("<label>");
			print(""+ resolve("%DEBUG_SUBJECT_ID%") +"");
			print("</label>");
			// Opens this same debug dialog for the parent, passing the parent's context and
			// instance ids as the P_CONTEXT_ID and P_INSTANCE_ID that loadSection reads, so the
			// user can walk up the hierarchy.
			print("<label target=\"kpwindowoverlay\" detailscall=\""+ resolve("%DD_URL%")
					+ "=debug&amp;P_CONTEXT_ID="+ resolve("%DEBUG_PARENT_CONTEXT_ID%")
					+ "&amp;P_INSTANCE_ID="+ resolve("%DEBUG_PARENT_ID%")
					+ "\" tooltip=\"Debug parent instance "+ resolve("%DEBUG_PARENT_ID%")
					+ " in parent context "+ resolve("%DEBUG_PARENT_CONTEXT_ID%")
					+ "\" lock=\""+ resolve("%P_READONLY%")
					+ "\">");
			print(""+ resolve("%DEBUG_PARENT_ID%") +"");
			print("</label>");
			// Passes P_ACTION=add with the current row's instance id as P_INSTANCE_ID, which the
			// tooltip describes as the parent of the new instance.
			print("<label target=\"kpwindowoverlay\" detailscall=\""+ resolve("%DD_URL%")
					+ "=xam.instance_addedit&amp;P_CONTEXT_ID="+ resolve("%DEBUG_CONTEXT_ID%")
					+ "&amp;P_READONLY=false&amp;P_INSTANCE_ID="+ resolve("%DEBUG_INSTANCE_ID%")
					+ "&amp;P_ACTION=add"
					+ "\" tooltip=\"Add a new intance with context "+ resolve("%DEBUG_CONTEXT_ID%")
					+ " and parent instance "+ resolve("%DEBUG_INSTANCE_ID%")
					+ "\" lock=\""+ resolve("%P_READONLY%")
					+ "\">");
			print(""+ resolve("%DEBUG_CONTEXT_ID%") +"");
			print("</label>");
			print("<label>");
			print(""+ resolve("%DEBUG_MESSAGE%") +"");
			print("</label>");
			print("<controls>");
			// The delete call uses a fixed cheyenne?cddid= prefix instead of DD_URL like the other
			// links, and passes only the instance id.
			print("<delete_link target=\"kpwindowoverlay\" detailscall=\"cheyenne?cddid=xam.instance_delete&amp;P_INSTANCE_ID="+ resolve("%DEBUG_INSTANCE_ID%") +"\" tooltip=\"Verwijder\">");
			print("</delete_link>");
			print("</controls>");
			print("</item>");
		}
		// Rows stop printing once isTrue returns false, so an empty result leaves a table with
		// headers only.
		loop1.finish();
		print("</attr>");
		print("</attrset>");
		print("</grid>");
		print("<grid header=\"Context Info\">");
		print("<attrset>");
		print("<attr fieldtype=\"table_list\">");
		print("<header>");
			print("Context");
		print("</header>");
		print("<header>");
			print("Parent");
		print("</header>");
		print("<header>");
			print("Context Name");
		print("</header>");
		print("<header>");
			print("Context Type Name");
		print("</header>");
		print("<header>");
			print("Debug");
		print("</header>");
		// Walks the parentIdSql rows, so this first table shows the context data found for
		// DEBUG_PARENT_ID.
		loop2 = newLoop();
		loop2.setOver("debug_parent_id");
		loop2.start();
		while (loop2.isTrue()) {
			print("<item value=\""+ resolve("%DEBUG_CONTEXT_ID%") +"\">");
			print("<label target=\"kpwindowoverlay\" detailscall=\""+ resolve("%DD_URL%")
					+ "=xam.instance_addedit&amp;P_CONTEXT_ID="+ resolve("%DEBUG_CONTEXT_ID%")
					+ "&amp;P_READONLY=false&amp;P_ACTION=add"
					+ "\" tooltip=\"Add a new intance with context "+ resolve("%DEBUG_CONTEXT_ID%")
					+ "\" lock=\""+ resolve("%P_READONLY%")
					+ "\">");
			print(""+ resolve("%DEBUG_CONTEXT_ID%") +"");
			print("</label>");
			// Reopens this dialog with only P_CONTEXT_ID, set to the row's parent id, and no
			// instance id.
			print("<label target=\"kpwindowoverlay\" detailscall=\""+ resolve("%DD_URL%")
					+ "=debug&amp;P_CONTEXT_ID="+ resolve("%DEBUG_PARENT_ID%")
					+ "\" tooltip=\"Debug parent context "+ resolve("%DEBUG_PARENT_ID%")
					+ "\" lock=\""+ resolve("%P_READONLY%")
					+ "\">");
			print(""+ resolve("%DEBUG_PARENT_ID%") +"");
			print("</label>");
			print("<label>");
			print(""+ resolve("%DEBUG_CONTEXT_NAME%") +"");
			print("</label>");
			print("<label>");
			print(""+ resolve("%DEBUG_CONTEXTTYPE_NAME%") +"");
			print("</label>");
			print("<label>");
			print(""+ resolve("%DEBUG_MESSAGE%") +"");
			print("</label>");
			print("</item>");
		}
		loop2.finish();
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"table_list\">");
		print("<header>");
			print("Context");
		print("</header>");
		print("<header>");
			print("Parent");
		print("</header>");
		print("<header>");
			print("Context Name");
		print("</header>");
		print("<header>");
			print("Context Type Name");
		print("</header>");
		print("<header>");
			print("Debug");
		print("</header>");
		// Same columns and links as the previous table, but over the contextIdSql rows for the
		// requested P_CONTEXT_ID itself.
		loop3 = newLoop();
		loop3.setOver("debug_context_id");
		loop3.start();
		while (loop3.isTrue()) {
			print("<item value=\""+ resolve("%DEBUG_CONTEXT_ID%") +"\">");
			print("<label target=\"kpwindowoverlay\" detailscall=\""+ resolve("%DD_URL%")
					+ "=xam.instance_addedit&amp;P_CONTEXT_ID="+ resolve("%DEBUG_CONTEXT_ID%")
					+ "&amp;P_READONLY=false&amp;P_ACTION=add"
					+ "\" tooltip=\"Add a new intance with context "+ resolve("%DEBUG_CONTEXT_ID%")
					+ "\" lock=\""+ resolve("%P_READONLY%")
					+ "\">");
			print(""+ resolve("%DEBUG_CONTEXT_ID%") +"");
			print("</label>");
			print("<label target=\"kpwindowoverlay\" detailscall=\""+ resolve("%DD_URL%")
					+ "=debug&amp;P_CONTEXT_ID="+ resolve("%DEBUG_PARENT_ID%")
					+ "\" tooltip=\"Debug parent context "+ resolve("%DEBUG_PARENT_ID%")
					+ "\" lock=\""+ resolve("%P_READONLY%")
					+ "\">");
			print(""+ resolve("%DEBUG_PARENT_ID%") +"");
			print("</label>");
			print("<label>");
			print(""+ resolve("%DEBUG_CONTEXT_NAME%") +"");
			print("</label>");
			print("<label>");
			print(""+ resolve("%DEBUG_CONTEXTTYPE_NAME%") +"");
			print("</label>");
			print("<label>");
			print(""+ resolve("%DEBUG_MESSAGE%") +"");
			print("</label>");
			print("</item>");
		}
		loop3.finish();
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"table_list\">");
		print("<header>");
			print("Subject");
		print("</header>");
		print("<header>");
			print("Subject Description");
		print("</header>");
		print("<header>");
			print("Extended ID");
		print("</header>");
		print("<header>");
			print("Type");
		print("</header>");
		// Subject rows use the lowercase aliases from subjectIdSql instead of DEBUG_* names, and
		// carry no links.
		loop6 = newLoop();
		loop6.setOver("debug_subject_id");
		loop6.start();
		while (loop6.isTrue()) {
			print("<item value=\""+ resolve("%sub_id%") +"\">");
			print("<label>");
			print(""+ resolve("%sub_id%") +"");
			print("</label>");
			print("<label>");
			print(""+ resolve("%sub_description%") +"");
			print("</label>");
			print("<label>");
			print(""+ resolve("%sub_ext_id%") +"");
			print("</label>");
			print("<label>");
			print(""+ resolve("%sub_type%") +"");
			print("</label>");
			print("</item>");
		}
		loop6.finish();
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"table_list\">");
		print("<header>");
			print("Instance");
		print("</header>");
		print("<header>");
			print("Parent");
		print("</header>");
		print("<header>");
			print("Subject");
		print("</header>");
		print("<header>");
			print("Context");
		print("</header>");
		print("<header>");
			print("Debug");
		print("</header>");
		// Lists related instances from contextRelationSql with the same edit, add and delete links
		// as the Instance Info grid, plus a Parent column.
		loop4 = newLoop();
		loop4.setOver("debug_context_id_relation");
		loop4.start();
		while (loop4.isTrue()) {
			print("<item value=\""+ resolve("%DEBUG_INSTANCE_ID%") +"\">");
			print("<label target=\"kpwindowoverlay\" detailscall=\""+ resolve("%DD_URL%")
					+ "=xam.instance_addedit&amp;P_CONTEXT_ID="+ resolve("%DEBUG_CONTEXT_ID%")
					+ "&amp;P_READONLY=false&amp;P_INSTANCE_ID="+ resolve("%DEBUG_INSTANCE_ID%")
					+ "\" tooltip=\"Edit instance "+ resolve("%DEBUG_INSTANCE_ID%")
					+ " in context "+ resolve("%DEBUG_CONTEXT_ID%")
					+ "\" lock=\""+ resolve("%P_READONLY%")
					+ "\">");
			print(""+ resolve("%DEBUG_INSTANCE_ID%") +"");
			print("</label>");
			print("<label>");
			print(""+ resolve("%DEBUG_PARENT_ID%") +"");
			print("</label>");
			print("<label>");
			print(""+ resolve("%DEBUG_SUBJECT_ID%") +"");
			print("</label>");
			print("<label target=\"kpwindowoverlay\" detailscall=\""+ resolve("%DD_URL%")
					+ "=xam.instance_addedit&amp;P_CONTEXT_ID="+ resolve("%DEBUG_CONTEXT_ID%")
					+ "&amp;P_READONLY=false&amp;P_INSTANCE_ID="+ resolve("%DEBUG_INSTANCE_ID%")
					+ "&amp;P_ACTION=add"
					+ "\" tooltip=\"Add a new intance with context "+ resolve("%DEBUG_CONTEXT_ID%")
					+ " and parent instance "+ resolve("%DEBUG_INSTANCE_ID%")
					+ "\" lock=\""+ resolve("%P_READONLY%")
					+ "\">");
			print(""+ resolve("%DEBUG_CONTEXT_ID%") +"");
			print("</label>");
			print("<label>");
			print(""+ resolve("%DEBUG_MESSAGE%") +"");
			print("</label>");
			print("<controls>");
			print("<delete_link target=\"kpwindowoverlay\" detailscall=\"cheyenne?cddid=xam.instance_delete&amp;P_INSTANCE_ID="+ resolve("%DEBUG_INSTANCE_ID%") +"\" tooltip=\"Verwijder\">");
			print("</delete_link>");
			print("</controls>");
			print("</item>");
		}
		loop4.finish();
		print("</attr>");
		print("</attrset>");
		print("</grid>");
		print("</diag>");
	}

	/**
	 * Repeats only the role check and language lookup; no component acts on a submit in this
	 * dialog.
	 */
	protected void submitSection() {
		// Check for authorization to this dialog
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: "+ getRole());
			log4j.info("Required roles: "+ iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!("," + iAuthRoles +",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// Find current language
		// Strings may differ in different languages
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	// Dialog components
	private Sql contextIdSql;
	/**
	 * Each component is created anew in loadSection or dialogSection and kept in a field; the
	 * loops refer to the Sql ids, not to these field names.
	 */
	private Assign parentIdAssign;
	private Sql parentIdSql;
	private Sql contextRelationSql;
	private Sql instanceIdSql;
	private Sql subjectIdSql;
	/**
	 * Each loop field holds the iteration for one table printed in dialogSection.
	 */
	private Loop loop1;
	private Loop loop2;
	private Loop loop3;
	private Loop loop6;
	private Loop loop4;

	// Dialog legal languages
	private static final String[] cLanguages = {null, "nl","en"};
	// Dialog translations
	private static final String[][] cTranslations = {
	};
}
