/*
 * Lets an admin edit the descriptions of all items of one taxonomy type in one chosen language.
 * loadSection checks the role, settles the type code from the request or the session, reads the
 * type name and keeps P_LANG in flash as P_LANG_FLASH. It then runs two named queries: "list" for
 * the type's items in that language and "lang" for the available languages. dialogSection loops
 * over "lang" to build a language navbar and over "list" to print one row per item with an
 * editable description. submitSection loops over the posted TXN_ID values and, for the save
 * button, stores each description through gen_admin.taxonomy_savelang, then redirects back to the
 * same language.
 */
package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.Dialog;

public class taxonomylang extends Dialog {

    /**
     * logger.
     */
    private static org.apache.log4j.Logger log4j = nl.knowledgeplaza.util.Log4jUtil.createLogger();    
    
	/**
	 * Same role list as the delete dialog; each section checks the caller's role against it before
	 * any query or output.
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
                // Worked example: role "sysadm" matches through ",sysadm," in
                // ",admin,beheerder,sysadm,", while an unlisted role is refused here.
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
                        "Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
      
		// Store the taxonomy type when one is passed in, otherwise take it from the session.
		if (!resolve("%P_TXNT_CODE%").equals("")){
			// As in the delete dialog, a code in the request is also stored in the session, so the
			// language links built in dialogSection, and any later call without a code, keep the
			// same type.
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
		
		//Retrieve the taxonomy type name:
		nl.evlavel.cheyenne.engine.components.Sql lSql = newSql();
        lSql.start();
		lSql.append("select txnt_name\n");		
		lSql.append("from gen_taxonomy_type\n");
		lSql.addParameters(resolve("%P_TXNT_CODE%", Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
		lSql.append("where txnt_CODE=?\n");
        lSql.finish();
		
		// The chosen language is copied to flash because submitSection saves under %P_LANG_FLASH%,
		// not %P_LANG%.
		nl.evlavel.cheyenne.engine.components.Assign lAssign5 = newAssign();
        lAssign5.setScope("flash");
		lAssign5.start();
		lAssign5.assign("P_LANG_FLASH", ""+ resolve("%P_LANG%", Dialog.ESCAPING.NONE) + "");
		lAssign5.finish();		
		
		nl.evlavel.cheyenne.engine.components.Sql lSql2 = newSql();
		// The id "list" names this result so that the table loop in dialogSection can iterate over
		// it through setOver("list").
		lSql2.setId("list");
		lSql2.start();
		lSql2.append("SELECT\n");
		lSql2.append("txn_id,\n");
		lSql2.append("txn_name,\n");
		lSql2.append("txn_desc,\n");
		lSql2.append("parent_name,\n");
		lSql2.append("level\n");
		// Type code then language fill the two markers of taxonomy_list; the middle argument is
		// passed as an empty string.
		lSql2.addParameters(resolve("%P_TXNT_CODE%", Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
		lSql2.addParameters(resolve("%P_LANG%", Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
		lSql2.append("FROM gen_admin.taxonomy_list(?, '', ?)\n");		
		lSql2.finish();
	
		nl.evlavel.cheyenne.engine.components.Sql lSql3 = newSql();
		// Named "lang" for the navbar loop; it reads the language codes without a filter.
		lSql3.setId("lang");
		lSql3.start();
		lSql3.append("select\n");
		lSql3.append("lang\n");
		lSql3.append("from gen_language\n");		
		lSql3.finish();			
  }

	private static final String[] cLanguages = {null, "nl", "en"};
	private static final String[][] cTranslations = {{"TaxonomyName.lbl", "Naam", "Name"},
													{"TaxonomyDescription.lbl", "Beschrijving", "Description"},
													{"Save.cmd", "Opslaan", "Save"}};

	/**
	 * Index of printed language.
	 */
	private int iLanguageIdx;
	/**
	 * Authorization roles.
	 */
	private String iAuthRoles;
	
	/**
	 * Renders the navbar, the table of items with an input field per row, and the save button.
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
      
		print("<diag revision=\"$Revision: 1.3 $\" name=\"" + resolve("%txnt_name%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		print("<attrset>");
			print("<attr fieldtype=\"navbar\">");
				// The first navbar entry leads back to the taxonomy list of the same type.
				print("<item id=\"admin.userlist\" url=\"" + resolve("%DD_URL%") + "=admin.taxonomylist&amp;P_TXNT_CODE=" + resolve("%P_TXNT_CODE%") + "\" label=\""+ resolve("%TXNT_NAME%") +"\">");
				print("</item>");
				
				nl.evlavel.cheyenne.engine.components.Loop lLoop13 = newLoop();
				lLoop13.setOver("lang");
				lLoop13.start();
				while (lLoop13.isTrue()) {					
					// The entry whose language equals the current P_LANG is printed with
					// class="active"; otherwise both branches print the same link.
					if (resolve("%P_LANG%").equals(resolve("%LANG%"))){
						print("<item id=\"admin.userlist\" url=\"" + resolve("%DD_URL%") + "=admin.taxonomylang&amp;P_TXNT_CODE=" + resolve("%P_TXNT_CODE%") + "&amp;P_LANG=" + resolve("%lang%") + "\" label=\""+ resolve("%LANG%") +"\" class=\"active\">");
						print("</item>");						
					} else {
						print("<item id=\"admin.userlist\" url=\"" + resolve("%DD_URL%") + "=admin.taxonomylang&amp;P_TXNT_CODE=" + resolve("%P_TXNT_CODE%") + "&amp;P_LANG=" + resolve("%lang%") + "\" label=\""+ resolve("%LANG%") +"\">");
						print("</item>");
					}
				}
				lLoop13.finish();
			print("</attr>");
		print("</attrset>");		
		print("<attrset>");
			// The table's id TXN_ID is the name that submitSection later checks and loops over.
			print("<attr fieldtype=\"table_list\" id=\"TXN_ID\" width=\"100%\">");
				print("<header>");
					print("" + cTranslations[0][iLanguageIdx] + "");
				print("</header>");
				print("<header>");
					print("" + cTranslations[1][iLanguageIdx] + "");
				print("</header>");
				nl.evlavel.cheyenne.engine.components.Loop lLoop29 = newLoop();
				lLoop29.setOver("list");
				lLoop29.start();
				while (lLoop29.isTrue()) {
					print("<item value=\"" + resolve("%TXN_ID%") + "\">");
						print("<label>");
							print("" + resolve("%TXN_NAME%") + "");
						print("</label>");
						print("<label>");
							print("" + resolve("%TXN_DESC%") + "");
						print("</label>");
						print("<label attrset=\"true\">");
							// Each input is named after its item id plus "_DESC"; for item 42 the
							// field is 42_DESC, which is the name submitSection reads back.
							print("<attr fieldtype=\"text\" id=\"" + resolve("%TXN_ID%") + "_DESC\">");
							print("<content>");
							print("" + resolve("%TXN_DESC%") + "");
							print("</content>");
							print("</attr>");
						print("</label>");
					print("</item>");
				}
				lLoop29.finish();
			print("</attr>");
		print("</attrset>");
		print("<attrset>");
			// The id "save" is the target that both checks in submitSection require.
			print("<attr fieldtype=\"submit_button\" id=\"save\" fspan=\"1\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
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
      
      	// When no TXN_ID is posted the loop is skipped and nothing is saved.
      	if (!resolve("%TXN_ID%").equals("")) {
			nl.evlavel.cheyenne.engine.components.Loop lLoop33 = newLoop();
			lLoop33.setOver("TXN_ID");
			lLoop33.start();
			while (lLoop33.isTrue()) {					
				
				// The target is checked inside the loop, so for any target other than "save" the
				// loop runs without calling the database.
				if (",save,".contains("," + getTarget() + ",")) {
					nl.evlavel.cheyenne.engine.components.Sql lSql32 = newSql();
					lSql32.start();
					// The OUT parameter is added first because it fills the leading "? =" marker
					// of the call.
					lSql32.addParameters("P_RESULT", nl.evlavel.cheyenne.engine.components.Sql.InOutType.OUT, nl.evlavel.cheyenne.engine.components.Sql.SqlOutType.NUM);
					lSql32.append("{ ? = call\n");
					lSql32.append("gen_admin.taxonomy_savelang(\n");				
					lSql32.addParameters(resolve("%TXN_ID%", Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
					lSql32.append("kp_util.sanatizenumber(?),\n");			
					// Nested resolving reads the field for the current item, for example %42_DESC%
					// when TXN_ID is 42.
					lSql32.addParameters(resolve("%%TXN_ID%_DESC%", Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
					lSql32.append("?,\n");		
					// Saves under the language kept in flash by loadSection, which is the language
					// the page was shown in.
					lSql32.addParameters(resolve("%P_LANG_FLASH%", Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
					lSql32.append("?) }\n");			
					lSql32.finish();
				}
				
			}
			lLoop33.finish();				
		}				
      	
		// Only a save redirects. It returns to this same dialog with P_LANG set, so the page
		// reloads in the language that was just saved; any other target ends without a redirect.
		if (",save,".contains("," + getTarget() + ",")) {
			nl.evlavel.cheyenne.engine.components.Redirect lRedirect34 = newRedirect();
			lRedirect34.start();
			lRedirect34.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_LANG=" + resolve("%P_LANG_FLASH%", Dialog.ESCAPING.URL) + "");
			lRedirect34.finish();
			return;
		}				
    }
}
