/*
 * A dialog that lets users with an admin role add or edit one entry of a taxonomy type.
 * loadSection fixes the type code, reads the type row, loads the existing entry when an id is
 * present, and builds a "parent" result for hierarchical types. dialogSection renders the form as
 * diag XML from the resolved values. submitSection calls gen_admin.taxonomy_addedit on save and
 * turns its result code into a redirect. Every section first repeats the same role check and
 * recomputes the language index, and the type code travels between requests in the session
 * variable ctxP_TXNT_CODE.
 */
package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class taxonomyaddedit extends Dialog {

	/**
	 * Column into cTranslations, recomputed at the start of every section from cLanguages; column
	 * 0 holds the translation keys.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role list read back from the "role" annotation at the start of every
	 * section.
	 */
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();  
	
	protected void initialize() {
		setLegacyMode(false);
		// The sections read this annotation back as their list of permitted roles.
		setAnnotation("role", "admin,beheerder,sysadm");
	}

	protected void loadSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());			
			log4j.info("Required roles: " + iAuthRoles);			
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");        
			} else if ((","+iAuthRoles+",").contains(","+lRole+",") == false) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");        
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);


		// A type code on the request wins and is also stored in the session; without one, the code
		// is restored from the session, so follow-up requests stay on the same type.
		if (!resolve("%P_TXNT_CODE%").equals("")) {
		{	// press to assign P_TXNT_CODE
			Assign lAssign = newAssign();
			lAssign.start();
			lAssign.assign("P_TXNT_CODE", "" + (resolve("%P_TXNT_CODE%", Dialog.ESCAPING.NONE)) + "");
			lAssign.finish();
		}



		{	// press to assign ctxP_TXNT_CODE
			Assign lAssign = newAssign();
			// Session scope is what lets the else branch and submitSection read ctxP_TXNT_CODE on
			// later requests.
			lAssign.setScope("session");
			lAssign.start();
			lAssign.assign("ctxP_TXNT_CODE", "" + (resolve("%P_TXNT_CODE%", Dialog.ESCAPING.NONE)) + "");
			lAssign.finish();
		}
		} else {
		{	// press to assign P_TXNT_CODE
			Assign lAssign = newAssign();
			lAssign.start();
			lAssign.assign("P_TXNT_CODE", "" + (resolve("%ctxP_TXNT_CODE%", Dialog.ESCAPING.NONE)) + "");
			lAssign.finish();
		}


		}

		{	// press to look up TXNT_CODE
			// Reads the taxonomy type row for the code; later steps test %TXNT_HIERARCHICAL% only
			// after this lookup has run.
			Sql lSql = newSql();
			lSql.start();
			lSql.append("select *\n");
			lSql.append("from gen_taxonomy_type\n");
			lSql.addParameters(resolve("%P_TXNT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql.append("where TXNT_CODE=?\n");
			lSql.finish();
		}



		{	// daxpress to assign P_TXN_ID
			Assign lAssign = newAssign();
			// Re-assigns P_TXN_ID with its own current value in flash scope.
			lAssign.setScope("flash");
			lAssign.start();
			lAssign.assign("P_TXN_ID", "" + (resolve("%P_TXN_ID%", Dialog.ESCAPING.NONE)) + "");
			lAssign.finish();
		}



		// Only when editing: loads the entry's name, description and parent. Parameters bind in
		// the order of the placeholders: type code, id, language.
		if (!resolve("%P_TXN_ID%").equals("")) {
			{	// press to look up TAXONOMY_ATTR_BYID
				Sql lSql = newSql();
				lSql.start();
				lSql.append("SELECT\n");
				lSql.append("txn_id,\n");
				lSql.append("txn_name,\n");
				lSql.append("txn_desc,\n");
				lSql.append("txn_parent_id\n" );
				lSql.addParameters(resolve("%P_TXNT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql.addParameters(resolve("%P_TXN_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql.append("FROM gen_admin.taxonomy_byid(?, kp_util.sanatizenumber(?),?)\n");
				lSql.finish();
			}
		}

		// Parent choices are built only when TXNT_HIERARCHICAL resolves to "1". The else below
		// pairs with the P_TXN_ID test, not with this one.
		if (resolve("%TXNT_HIERARCHICAL%").equals("1")) {

		if (!resolve("%P_TXN_ID%").equals("")) {
		{	// press to look up TXN_PARENT_ID 
			Sql lSql = newSql();
			// The "parent" id names the result set that dialogSection's loop iterates.
			lSql.setId("parent");
			lSql.start();
			lSql.append("SELECT\n");
			lSql.append("txn_id\t\tparent_id,\n" );
			lSql.append("txn_name\tparent_name\n" );
			lSql.addParameters(resolve("%P_TXNT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			// Five parameters in placeholder order: code and language for taxonomy_list, then
			// code, id and language for taxonomy_children_new.
			lSql.append("FROM gen_admin.taxonomy_list(?, '', ?) l\n");
			lSql.addParameters(resolve("%P_TXNT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql.addParameters(resolve("%P_TXN_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			// When editing, drops every list entry also returned by taxonomy_children_new for this
			// entry.
			lSql.append("where not exists (select 1 from gen_admin.taxonomy_children_new(?, kp_util.sanatizenumber(?), ?) l2 where l.txn_id = l2.txn_id )\n");	
			lSql.finish();
		}

		} else {
		{	// press to look up TXN_PARENT_ID 
			// When adding, every entry that taxonomy_list returns for the type becomes a parent
			// candidate.
			Sql lSql = newSql();
			lSql.setId("parent");
			lSql.start();
			lSql.append("SELECT\n");
			lSql.append("txn_id\t\tparent_id,\n" );
			lSql.append("txn_name\tparent_name\n" );
			lSql.addParameters(resolve("%P_TXNT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql.append("FROM gen_admin.taxonomy_list(?, '',?) l\n");
			lSql.finish();
		}
		}

		}

	}

	protected void dialogSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());			
			log4j.info("Required roles: " + iAuthRoles);			
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");        
			} else if ((","+iAuthRoles+",").contains(","+lRole+",") == false) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");        
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);


		print("<diag revision=\"$Revision: 1.6 $\" name=\"" + resolve("%TXNT_NAME%") + " " + resolve("%TXN_NAME%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%")  + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		// Feedback labels appear only when their value is non-empty; submitSection puts
		// FEEDBACK_ERROR on the redirect URL after a failed save.
		if (!resolve("%FEEDBACK_OK%").equals("")) {
			print("<attrset>");
			print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
			print("<content>");
			print("" + resolve("%FEEDBACK_OK%") + "");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}
		if (!resolve("%FEEDBACK_ERROR%").equals("")) {
			print("<attrset>");
			print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
			print("<content>");
			print("" + resolve("%FEEDBACK_ERROR%") + "");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}
		if (!resolve("%txnt_desc%").equals(""))
		{
			print("<attrset>");
			print("<attr fieldtype=\"label\" width=\"100%\">");
			print("<content>");
			print("" + resolve("%txnt_desc%") + "");
			print("</content>");
			print("</attr>");
			print("</attrset>");
			print("<attrset>");
			print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
			print("</attr>");
			print("</attrset>");
		}
		print("<attrset>");
		// Labels come from cTranslations by row and language column; the validate rule limits the
		// name to 1 to 50 characters.
		print("<attr id=\"TXN_NAME\" fieldtype=\"text\" label=\"" + cTranslations[0][iLanguageIdx] + "\" validate=\"length|1|50\" required=\"true\">");
		print("<content>");
		print("" + resolve("%TXN_NAME%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"TXN_DESC\" fieldtype=\"text\" label=\"" + cTranslations[1][iLanguageIdx] + "\" validate=\"length|1|256|bok\" class=\"txn_desc\" required=\"true\">");
		print("<content>");
		print("" + resolve("%TXN_DESC%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		// The parent popup needs a hierarchical type and a non-empty PARENT_ID, so a type with no
		// parent candidates shows no popup at all.
		if (resolve("%TXNT_HIERARCHICAL%").equals("1") && !resolve("%PARENT_ID%").equals("")) {
			print("<attrset>");
			print("<attr id=\"TXN_PARENT_ID\" fieldtype=\"popup\" label=\"" + cTranslations[2][iLanguageIdx] + "\">");
			// The empty-value first item lets the user choose no parent.
			print("<item value=\"\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
			print("</item>");
			// Each loop iteration resolves PARENT_ID and PARENT_NAME from the current row of the
			// "parent" result.
			Loop lLoop36 = newLoop();
			lLoop36.setOver("parent");
			lLoop36.start();
			while (lLoop36.isTrue()) {
				print("<item value=\"" + resolve("%PARENT_ID%") + "\" label=\"" + resolve("%PARENT_NAME%") + "\">");
				print("</item>");
			} // end while
			lLoop36.finish();
			print("<content>");
			// The content carries the entry's current parent id.
			print("" + resolve("%TXN_PARENT_ID%") + "");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}
		print("<attrset>");
		print("<attr id=\"CMD_SAVE\" class=\"btn-primary\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[4][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
		print("</attr>");
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[5][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
		print("<content>");
		// The ampersand is written as &amp; because the URL sits inside XML content.
		print("" + resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	protected void submitSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());			
			log4j.info("Required roles: " + iAuthRoles);			
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");        
			} else if ((","+iAuthRoles+",").contains(","+lRole+",") == false) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");        
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);



		// With no P_TXN_ID the entry is added and the first function argument is null; otherwise
		// the id is passed in through kp_util.sanatizenumber.
		if (resolve("%P_TXN_ID%").equals("")) {

			if ((","+"CMD_SAVE"+",").contains(","+getTarget()+",")) {
				Sql lSql = newSql();
				lSql.start();
				// Parameters must be added in placeholder order: this OUT parameter binds the
				// leading return-value placeholder, so the function result lands in P_TXN_ID.
				lSql.addParameters("P_TXN_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
				lSql.append("{ ? = call gen_admin.taxonomy_addedit(\n");
				lSql.append("null,\n" );
				// The type code comes from the session, not from the request.
				lSql.addParameters(resolve("%ctxP_TXNT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql.append("?,\n");
				lSql.addParameters(resolve("%TXN_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql.append("?,\n");
				lSql.addParameters(resolve("%TXN_DESC%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql.append("?,\n");
				lSql.addParameters(resolve("%TXN_PARENT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql.append("kp_util.sanatizenumber(?),\n");
				// The last argument is an OUT parameter whose numeric result code is read back as
				// P_RESULT below.
				lSql.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
				lSql.append("?\n");
				lSql.append(") }\n");	
				lSql.finish();
			}
		} else {
			if ((","+"CMD_SAVE"+",").contains(","+getTarget()+",")) {
				Sql lSql = newSql();
				lSql.start();
				// Same order of calls as the add branch, except that the first argument is the
				// existing id.
				lSql.addParameters("P_TXN_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
				lSql.append("{ ? = call gen_admin.taxonomy_addedit(\n" );
				lSql.addParameters(resolve("%P_TXN_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql.append("kp_util.sanatizenumber(?),\n");
				lSql.addParameters(resolve("%ctxP_TXNT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql.append("?,\n");
				lSql.addParameters(resolve("%TXN_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql.append("?,\n");
				lSql.addParameters(resolve("%TXN_DESC%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql.append("?,\n");
				lSql.addParameters(resolve("%TXN_PARENT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql.append("kp_util.sanatizenumber(?),\n");
				lSql.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
				lSql.append("?\n");
				lSql.append(") }\n");	
				lSql.finish();
			}
		}



		// Maps the result code to a target name, for example P_RESULT 0 gives RES_0, with RES_1
		// set as the assignment's default.
		if ((","+"CMD_SAVE"+",").contains(","+getTarget()+",")) {
			{	// press to assign target
				Assign lAssign = newAssign();
				lAssign.setDefault("RES_1");
				lAssign.start();
				lAssign.assign("target", "RES_" + (resolve("%P_RESULT%", Dialog.ESCAPING.NONE)) + "");
				lAssign.finish();
			}
		}

		// RES_0 ends the dialog with a redirect to endstream, keeping cmode.
		if ((","+"RES_0"+",").contains(","+getTarget()+",")) {
			{	// press to redirect
				Redirect lRedirect = newRedirect();
				lRedirect.start();
				lRedirect.append("cddid=endstream"+"&cmode=" + (resolve("%cmode%", Dialog.ESCAPING.URL)) + "");
				lRedirect.finish();
			}
			return;
		}
		// RES_1 to RES_3 reopen this dialog with the translated error message and the current id.
		// Any other result code matches neither test and produces no redirect.
		if ((","+"RES_1,RES_2,RES_3"+",").contains(","+getTarget()+",")) {
			{	// press to redirect
				Redirect lRedirect = newRedirect();
				lRedirect.start();
				lRedirect.append("cddid=" + (resolve("%cddid%", Dialog.ESCAPING.URL)) + "&cmode=" + (resolve("%cmode%", Dialog.ESCAPING.URL)) + "&FEEDBACK_ERROR=" + cTranslations[6][iLanguageIdx] + "&P_TXN_ID=" + (resolve("%P_TXN_ID%", Dialog.ESCAPING.URL)) + "");
				lRedirect.finish();
			}
			return;
		}
	}

	/**
	 * Language codes whose positions line up with the columns of cTranslations; position 0 is
	 * null, matching the key column.
	 */
	private static final String[] cLanguages = {null, "nl", "en"};
	/**
	 * Rows are referenced by index: 0 name, 1 description, 2 parent, 3 select, 4 save, 5 cancel, 6
	 * save error. Each row holds the key and then one text per language in cLanguages.
	 */
	private static final String[][] cTranslations = {
		{"TaxonomyName.lbl", "Naam", "Name"},
		{"TaxonomyDescription.lbl", "Beschrijving", "Description"},
		{"TaxonomyParent.lbl", "Parent", "Parent"},
		{"Select.cmd", "Selecteer", "Select"},
		{"Save.cmd", "Opslaan", "Save"},
		{"Cancel.cmd", "Annuleer", "Cancel"},
		{"TaxonomyAddEditError.msg", "TaxonomyAddEditError.msg", "TaxonomyAddEditError.msg"}
	};
}
