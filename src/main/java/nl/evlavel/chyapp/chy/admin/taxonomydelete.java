/*
 * Shows an admin confirmation for removing one taxonomy item and, when it is confirmed, marks that
 * item deleted. loadSection checks the caller's role, settles the taxonomy type code from the
 * request or the session, reads the type row, and then reads the item chosen by P_TXN_ID.
 * dialogSection prints the confirmation as XML from those resolved values. submitSection sets
 * deleted = 1 on the row when the delete button is the target, and redirects to endstream in every
 * case. Each of the three sections repeats the same role check against the annotation set in
 * initialize.
 */
package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.Dialog;

public class taxonomydelete extends Dialog {

    /**
     * logger.
     */
    private static org.apache.log4j.Logger log4j = nl.knowledgeplaza.util.Log4jUtil.createLogger();    
    
	/**
	 * Registers the allowed roles as one comma-separated annotation, which every section reads
	 * back through getAnnotation("role") before doing anything else.
	 */
	protected void initialize() {
		setLegacyMode(false);
		setAnnotation("role", "admin,beheerder,sysadm");
	}

	/**
	 *  Default load of dialog
	 *     
	 */
	protected void loadSection() {
        // Authorizations for default....
        iAuthRoles = getAnnotation("role");
        // When there is no role annotation the whole check is skipped and any caller passes.
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A missing or empty role is refused before the list is searched, so an empty role can
            // never match.
            if ((lRole == null) || lRole.equals("")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
                        "Unauthorized for this dialogue. No active role found...");
            }
            // addup , so match is wiht startinf and ending comman...
            if (!(","+iAuthRoles+",").contains("," + lRole + ",")) {
                // Worked example: role "beheerder" becomes ",beheerder," and is found in
                // ",admin,beheerder,sysadm,". Role "adm" becomes ",adm," and is not found, so a
                // role that is only part of an allowed name is refused.
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
                        "Unauthorized for this dialogue");
            }
        }

        // The index selects a column of cTranslations: 1 gives the Dutch text and 2 the English
        // text, matching the positions of "nl" and "en" in cLanguages. Column 0 holds the label
        // key itself.
        iLanguageIdx = getLanguageIdx(cLanguages);
      
		// Store the taxonomy type when one is passed in, otherwise take it from the session.
		if (!resolve("%P_TXNT_CODE%").equals("")){
			// A type code in the request is kept for this request and also copied to session scope
			// as ctxP_TXNT_CODE. A later call without the parameter then takes the else branch and
			// works on the same type again.
			nl.evlavel.cheyenne.engine.components.Assign lAssign = newAssign();
			lAssign.start();
			lAssign.assign("P_TXNT_CODE", ""+ resolve("%P_TXNT_CODE%", Dialog.ESCAPING.NONE) + "");
			lAssign.finish();
			nl.evlavel.cheyenne.engine.components.Assign lAssign2 = newAssign();
            lAssign2.setScope("session");
			lAssign2.start();
			lAssign2.assign("ctxP_TXNT_CODE", ""+ resolve("%P_TXNT_CODE%", Dialog.ESCAPING.NONE) + "");
			lAssign2.finish();				
		} else {
			nl.evlavel.cheyenne.engine.components.Assign lAssign = newAssign();
			lAssign.start();
			lAssign.assign("P_TXNT_CODE", ""+ resolve("%ctxP_TXNT_CODE%", Dialog.ESCAPING.NONE) + "");
			lAssign.finish();
		}		
		
		//Retrieve the taxonomy type:
		nl.evlavel.cheyenne.engine.components.Sql lSql = newSql();
        // Reads the whole type row; TXNT_HIERARCHICAL, tested further down, and TXNT_NAME, printed
        // in the title, are among the names resolved after it.
        lSql.start();
		lSql.append("select *\n");		
		lSql.append("from gen_taxonomy_type\n");
		lSql.addParameters(resolve("%P_TXNT_CODE%", Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
		lSql.append("where TXNT_CODE=?\n");
        lSql.finish();
		
		// Puts the item id into flash scope because the update in submitSection resolves
		// %P_TXN_ID% when the form is posted, not while this page is loading.
		nl.evlavel.cheyenne.engine.components.Assign lAssign5 = newAssign();
        lAssign5.setScope("flash");
		lAssign5.start();
		lAssign5.assign("P_TXN_ID", ""+ resolve("%P_TXN_ID%", Dialog.ESCAPING.NONE) + "");
		lAssign5.finish();		
		
		// Without an item id no item query runs at all, so the page has no name or path to show.
		if (!resolve("%P_TXN_ID%").equals("")) {
			// Only the exact string "1" counts as hierarchical; any other value, including an
			// empty one, takes the flat lookup.
			if (resolve("%TXNT_HIERARCHICAL%").equals("1")) { // If hierarchical els if not.
				nl.evlavel.cheyenne.engine.components.Sql lSql2 = newSql();
				lSql2.start();
				lSql2.append("SELECT\n");
				lSql2.append("txn_id,\n");
				lSql2.append("txn_name,\n");
				lSql2.append("txn_desc,\n");
				lSql2.append("path\n");
				// Parameters are added in the same order as the ? markers they fill: type code and
				// language for taxonomy_list, then the item id for the where clause.
				lSql2.addParameters(resolve("%P_TXNT_CODE%", Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
				lSql2.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
				lSql2.append("FROM gen_admin.taxonomy_list(?, '',?)\n");
				lSql2.addParameters(resolve("%P_TXN_ID%", Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
				lSql2.append("where txn_id = kp_util.sanatizenumber(?)\n");
				lSql2.finish();					
			} else {
				nl.evlavel.cheyenne.engine.components.Sql lSql2 = newSql();
				lSql2.start();
				lSql2.append("SELECT\n");
				lSql2.append("txn_id,\n");
				lSql2.append("txn_name ,\n");
				lSql2.append("txn_desc,\n");
				// The item name is aliased as PATH so that dialogSection can print %PATH%
				// whichever branch ran.
				lSql2.append("txn_name PATH\n");
				// The order here is type code, id, language, matching the three markers in the
				// taxonomy_byid call.
				lSql2.addParameters(resolve("%P_TXNT_CODE%", Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
				lSql2.addParameters(resolve("%P_TXN_ID%", Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
				lSql2.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
				lSql2.append("FROM gen_admin.taxonomy_byid(?, kp_util.sanatizenumber(?),?)\n");		
				lSql2.finish();
			}
		}
  }

	private static final String[] cLanguages = {null, "nl", "en"};
	private static final String[][] cTranslations = {{"TaxonomyDeleteConfirm.lbl", "Weet u zeker dat u het volgende item wilt verwijderen?", "Weet u zeker dat u het volgende item wilt verwijderen?"},
													{"TaxonomyName.lbl", "Naam", "Name"},
													{"Yes.cmd", "Ja", "Yes"},
													{"No.cmd", "Nee","No"}};

	/**
	 * Index of printed language.
	 */
	private int iLanguageIdx;
	/**
	 * Authorization roles.
	 */
	private String iAuthRoles;
	
	/**
	 * Prints the confirmation page: the question, the item's name, a delete submit button and a
	 * back link. It resolves TXNT_NAME, PATH and TXN_NAME, the same names as the columns
	 * loadSection selects.
	 */
	protected void dialogSection() {
        // Authorizations for default....
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || lRole.equals("")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
                        "Unauthorized for this dialogue. No active role found...");
            }
            // addup , so match is wiht startinf and ending comman...
            if (!(","+iAuthRoles+",").contains("," + lRole + ",")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
                        "Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
      
		// The dialog title joins the type name and the item path with one space between them.
		print("<diag revision=\"$Revision: 1.3 $\" name=\"" + resolve("%TXNT_NAME%") + " "+ resolve("%PATH%")+"\" klantlogo=\""+ resolve("%COMM_LOGO%") +"\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		print("<attrset>");
			print("<attr fieldtype=\"labelfield\">");
				print("<content>");
					print("" + cTranslations[0][iLanguageIdx] + "");
				print("</content>");
			print("</attr>");
		print("</attrset>");
		print("<attrset>");
			print("<attr id=\"TXN_NAME\" fieldtype=\"labelfield\" label=\"" + cTranslations[1][iLanguageIdx] + "\">");
				print("<content>");
					print("" + resolve("%TXN_NAME%") + "");
				print("</content>");
			print("</attr>");
		print("</attrset>");
		print("<attrset>");
			// The id "delete" is what submitSection compares getTarget() with. If it is renamed
			// here but not there, confirming redirects without updating the row.
			print("<attr id=\"delete\" class=\"btn-primary\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
			print("</attr>");
			// The back button is a fixed link to endstream rather than a submit button, so leaving
			// by it does not reach the update.
			print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
				print("<content>");
					// "&amp;" is needed because this text goes into XML output.
					print("" + resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%") + "");
				print("</content>");
			print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

    /**

     * Handles any submit associated with the dialogue, which includes button
     * choices
     */
    protected void submitSection() {
        // Authorizations for default....
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || lRole.equals("")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
                        "Unauthorized for this dialogue. No active role found...");
            }
            // addup , so match is wiht startinf and ending comman...
            if (!(","+iAuthRoles+",").contains("," + lRole + ",")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
                        "Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
      
        // The target must equal "delete" exactly. For example, "del" becomes ",del," and is not
        // found, and a null target becomes ",null," and is not found either.
        if (",delete,".contains("," + getTarget() + ",")) {
            nl.evlavel.cheyenne.engine.components.Sql lSql22 = newSql();
            lSql22.start();
            lSql22.append("update gen_taxonomy\n");
            // The row is only flagged with deleted = 1, not removed, so it stays in gen_taxonomy.
            lSql22.append("set deleted = 1\n");			
            lSql22.addParameters(resolve("%P_TXN_ID%", Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            lSql22.append("where txn_id =  kp_util.sanatizenumber(?)\n");
            lSql22.finish();
        }
		// The redirect runs whatever the target was, so a submit that is not a delete also returns
		// to endstream.
		nl.evlavel.cheyenne.engine.components.Redirect lRedirect23 = newRedirect();
        lRedirect23.start();
        // Plain "&" is used here because this is a redirect URL, not XML output, and cmode is
        // URL-escaped before it is joined.
        lRedirect23.append("cddid=" + "endstream" + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "");	//Defaultredirect
        lRedirect23.finish();
    }
}
