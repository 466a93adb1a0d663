/*
 * Shows and processes an add-or-edit form for one user account on the Cheyenne Dialog engine. Each
 * of the three sections first rejects callers whose role is not in the "role" annotation set in
 * initialize, then picks a language column for cTranslations. loadSection runs named queries: the
 * edited user's fields when P_UG_ID is given, plus the role and group option lists. dialogSection
 * prints the form as XML from those results, and submitSection saves the user through
 * GEN_AUTHORIZATION.USERADDEDIT, optionally moves it to one group, and redirects based on the
 * returned status code.
 */
package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.evlavel.cheyenne.engine.components.Sql.SqlOutType;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class useraddedit extends Dialog {
	/**
	 * Column index into every cTranslations row, recomputed at the start of each section from
	 * cLanguages; the rows are laid out so column positions match cLanguages positions.
	 */
	private int iLanguageIdx;
        
        /**
         * Comma-separated list of allowed roles read back from the "role" annotation at the start
         * of each section.
         */
        private String iAuthRoles;
        private static Logger log4j = Log4jUtil.createLogger();
        
        @Override
	protected void initialize() {
		setLegacyMode(false);
		// Each section reads this back and lets the request continue only when the current role is
		// exactly one of these comma-separated entries.
		setAnnotation("role","admin,beheerder");
	}
	
	// LOADSECTION
	protected void loadSection() {
		if ((iAuthRoles = getAnnotation("role")) != null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			if ((lRole == null) || (lRole.equals(""))) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			// Wrapping both sides in commas turns contains into an exact entry match: role "admin"
			// is found as ",admin," in ",admin,beheerder,", while "adm" fails because ",adm," is
			// not a substring.
			if (!(","+iAuthRoles+",").contains(","+lRole+",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		
		Assign lAssign1 = newAssign();
		lAssign1.setScope("flash");
		lAssign1.start();
		// Stores the incoming P_UG_ID unescaped in flash scope, because submitSection decides
		// between insert and update by whether %P_UG_ID% is empty.
		lAssign1.assign("P_UG_ID",""+resolve("%P_UG_ID%", ESCAPING.NONE)+"");
		lAssign1.finish();
		
		// An empty P_UG_ID means add mode, so no existing user row is loaded.
		if (!resolve("%P_UG_ID%").equals("")) {
			Sql lSql2 = newSql();
			lSql2.start();
			lSql2.append("SELECT\n");
			lSql2.append("i.UG_ID\t\t\t\tUSER_ID,\n");
			lSql2.append("i.UG_NAME\t\t\tUSER_NAME,\n");
			lSql2.append("i.DISPLAYNAME\t\tUSER_DISPLAYNAME,\n");
			lSql2.append("i.ROLE_ID\t\t\tUSER_ROLE_ID,\n");
			lSql2.append("i.ORG_ID\t\t\tUSER_ORG_ID,\n");
			lSql2.append("i.EMAILADDRESS\t\tUSER_EMAILADDRESS,\n");
			lSql2.append("c.ug_id\t\t\t\tUSER_GROUP\n");
			// Parameters bind in the order of the ? markers below: the current user id first, then
			// the requested user id, both passed through kp_util.sanatizenumber.
			lSql2.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN );
			lSql2.addParameters(resolve("%P_UG_ID%", ESCAPING.NONE), InOutType.IN );
			lSql2.append("FROM gen_AUTHORIZATION.userbyid(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))i\n");
			// The left join keeps the user row even without a default parent group; USER_GROUP is
			// then null. The USER_* aliases are the names dialogSection resolves.
			lSql2.append("left join gen_ug_childs c on c.child_ug_id = i.ug_id and c.is_default = 1::numeric\n");
			lSql2.finish();
		}
		
		Sql lSql3 = newSql();
		// The id "listrole" names this result so the role popup Loop in dialogSection can iterate
		// it through setOver.
		lSql3.setId("listrole");
		lSql3.start();
		lSql3.append("SELECT\n");
		lSql3.append("ROLE_ID,\n");
		lSql3.append("ROLE_CODE,\n");
		lSql3.append("ROLE_DESCRIPTION\n");
		lSql3.append("FROM GEN_ROLES\n");
		lSql3.append("ORDER BY ROLE_DESCRIPTION\n");
		lSql3.finish();
		
		Sql lSql4 = newSql();
		lSql4.setId("listgroup");
		lSql4.start();
		lSql4.append("SELECT\n");
		lSql4.append("g.ug_id\tgroup_id,\n");
		// Falls back to ug_name when a group has no display name.
		lSql4.append("nvl(g.displayname, g.ug_name) group_name\n");
		lSql4.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN );
		lSql4.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), InOutType.IN );
		// Searches with the current user id, a fixed 1 and the P_SEARCH text; only active rows are
		// kept and "order by 2" sorts on group_name.
		lSql4.append("FROM gen_authorization.search(kp_util.sanatizenumber(?), 1::numeric,?) g\n");
		lSql4.append("where is_active = 1::numeric\n");
		lSql4.append("order by 2\n");
		lSql4.finish();
		
	}
	
	// DIALOGSECTION
	protected void dialogSection() {
		if ((iAuthRoles = getAnnotation("role")) != null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			if ((lRole == null) || (lRole.equals(""))) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if (!(","+iAuthRoles+",").contains(","+lRole+",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		
		print("<diag revision=\"$Revision: 1.4 $\" name=\""+cTranslations[0][iLanguageIdx]+" "+resolve("%USER_NAME%")+"\" klantlogo=\""+resolve("%COMM_LOGO%")+"\" id=\""+resolve("%cddid%")+"\" debug=\""+resolve("%DD_DIAG_DEBUG%")+"\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve("%DD_SUB_NAME%")+"\">");
		// The feedback labels are printed only when their value is non-empty; FEEDBACK_ERROR is
		// filled by the error redirect at the end of submitSection.
		if (!resolve("%FEEDBACK_OK%").equals("")) {
			print("<attrset>");
			print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
			print("<content>");
			print(""+resolve("%FEEDBACK_OK%")+"");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}
		if (!resolve("%FEEDBACK_ERROR%").equals("")) {
			print("<attrset>");
			print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
			print("<content>");
			print(""+resolve("%FEEDBACK_ERROR%")+"");
			print("</content>");
			print("</attr>");
			print("</attrset>");

		}
		
		print("<attrset>");
		print("<attr id=\"USER_NAME\" fieldtype=\"text\" label=\""+cTranslations[1][iLanguageIdx]+"\" validate=\"length|1|50|bok\">");
		print("<content>");
		print(""+resolve("%USER_NAME%")+"");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		
		print("<attrset>");
		print("<attr id=\"DISPLAYNAME\" fieldtype=\"text\" label=\""+cTranslations[2][iLanguageIdx]+"\">");
		print("<content>");
		print(""+resolve("%USER_DISPLAYNAME%")+"");
		print("</content>");
		print("</attr>");
		print("</attrset>");

		print("<attrset>");
		print("<attr id=\"EMAILADDRESS\" fieldtype=\"text\" label=\""+cTranslations[3][iLanguageIdx]+"\">");
		print("<content>");
		print(""+resolve("%USER_EMAILADDRESS%")+"");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		
		print("<attrset>");
		// Content is left empty, so no stored password is written into the form; the length rule
		// asks for 1 to 50 characters, which makes a password necessary on every save, edits
		// included.
		print("<attr id=\"PASSWORD\" fieldtype=\"password\" label=\""+cTranslations[4][iLanguageIdx]+"\" validate=\"length|1|50|bok\">");
		print("<content>");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		
		print("<attrset>");
		// The equalto rule compares this field with the PASSWORD field.
		print("<attr id=\"PASSWORD_REPEAT\" fieldtype=\"password\" label=\""+cTranslations[5][iLanguageIdx]+"\" validate=\"equalto|PASSWORD|bok\" errortext=\"Password are not equal\">");
		print("<content>");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		
		print("<attrset>");
		print("<attr id=\"ROLE_ID\" fieldtype=\"popup\" label=\""+cTranslations[6][iLanguageIdx]+"\" validate=\"required\">");
		// The empty-valued first item is the "Select" placeholder; with the required rule on
		// ROLE_ID, leaving it chosen fails validation.
		print("<item value=\"\" label=\""+cTranslations[7][iLanguageIdx]+"\">");
		print("</item>");
		
		
		// Each pass prints one option from the current listrole row, where %ROLE_ID% and
		// %ROLE_DESCRIPTION% resolve to that row's columns; the content element after the loop
		// carries the loaded user's role id.
		Loop lLoop36 = newLoop();
		lLoop36.setOver("listrole");
		lLoop36.start();
		while(lLoop36.isTrue()) {
			print("<item value=\""+resolve("%ROLE_ID%")+"\" label=\""+resolve("%ROLE_DESCRIPTION%")+"\">");
			print("</item>");
		}
		lLoop36.finish();
		print("<content>");
		print(""+resolve("%USER_ROLE_ID%")+"");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		
		print("<attrset>");
		// Unlike the role popup this has no required rule, so saving with the empty choice skips
		// the group steps in submitSection and keeps existing group links.
		print("<attr id=\"GROUP_ID\" fieldtype=\"popup\" label=\""+cTranslations[8][iLanguageIdx]+"\">");
		print("<item value=\"\" label=\""+cTranslations[7][iLanguageIdx]+"\">");
		print("</item>");
		
		
		Loop lLoop43 = newLoop();
		lLoop43.setOver("listgroup");
		lLoop43.start();
		while(lLoop43.isTrue()) {
			print("<item value=\""+resolve("%GROUP_ID%")+"\" label=\""+resolve("%GROUP_NAME%")+"\">");
			print("</item>");
		}
		lLoop43.finish();
		print("<content>");
		print(""+resolve("%USER_GROUP%")+"");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		
		print("<attrset>");
		print("<attr id=\"CMD_SAVE\" class=\"btn-primary\" fieldtype=\"submit_button\" button_label=\""+cTranslations[9][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
		print("</attr>");
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""+cTranslations[10][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
		print("<content>");
		// Points the back button at the endstream dialog with the current cmode, the same place a
		// successful save redirects to; the ampersand is written as &amp; because it sits inside
		// XML.
		print(""+resolve("%DD_URL%")+"=endstream&amp;cmode="+resolve("%cmode%")+"");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	// SUBMITSECTION
	protected void submitSection() {
		if ((iAuthRoles = getAnnotation("role")) != null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			if ((lRole == null) || (lRole.equals(""))) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if (!(","+iAuthRoles+",").contains(","+lRole+",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		
		// Add mode passes null as the first USERADDEDIT argument, edit mode the sanitized existing
		// id. In both branches the function's return value is bound as the OUT parameter P_UG_ID,
		// so the group steps below use the id it returns, the new user's id when adding.
		if (resolve("%P_UG_ID%").equals("")) {
			// Matches only when the request target is the CMD_SAVE button.
			if (",CMD_SAVE,".contains(","+getTarget()+",")) {
				Sql lSql51 = newSql();
				lSql51.start();
				lSql51.addParameters("P_UG_ID",InOutType.OUT, SqlOutType.NUM);
				lSql51.append("{ ? = call GEN_AUTHORIZATION.USERADDEDIT(\n");
				lSql51.append("null,\n");
				lSql51.addParameters(resolve("%USER_NAME%", ESCAPING.NONE), InOutType.IN );
				lSql51.append("?,\n");
				lSql51.addParameters(resolve("%PASSWORD%", ESCAPING.NONE), InOutType.IN );
				lSql51.append("?,\n");
				lSql51.addParameters(resolve("%ROLE_ID%", ESCAPING.NONE), InOutType.IN );
				lSql51.append("kp_util.sanatizenumber(?),\n");
				lSql51.addParameters(resolve("%DISPLAYNAME%", ESCAPING.NONE), InOutType.IN );
				lSql51.append("?,\n");
				lSql51.append("1,\n");
				lSql51.addParameters(resolve("%EMAILADDRESS%", ESCAPING.NONE), InOutType.IN );
				lSql51.append("?,\n");
				// The numeric status code written here is turned into the next target after the
				// group steps.
				lSql51.addParameters("P_RESULT",InOutType.OUT, SqlOutType.NUM);
				lSql51.append("?\n");
				lSql51.append(") }\n");
				lSql51.finish();
			}
		}
		else {
			if (",CMD_SAVE,".contains(","+getTarget()+",")) {
				Sql lSql52 = newSql();
				lSql52.start();
				lSql52.addParameters("P_UG_ID",InOutType.OUT, SqlOutType.NUM);
				lSql52.append("{ ? = call GEN_AUTHORIZATION.USERADDEDIT(\n");
				lSql52.addParameters(resolve("%P_UG_ID%", ESCAPING.NONE), InOutType.IN );
				lSql52.append("kp_util.sanatizenumber(?),\n");
				lSql52.addParameters(resolve("%USER_NAME%", ESCAPING.NONE), InOutType.IN );
				lSql52.append("?,\n");
				lSql52.addParameters(resolve("%PASSWORD%", ESCAPING.NONE), InOutType.IN );
				lSql52.append("?,\n");
				lSql52.addParameters(resolve("%ROLE_ID%", ESCAPING.NONE), InOutType.IN );
				lSql52.append("kp_util.sanatizenumber(?),\n");
				lSql52.addParameters(resolve("%DISPLAYNAME%", ESCAPING.NONE), InOutType.IN );
				lSql52.append("?,\n");
				lSql52.append("1,\n");
				lSql52.addParameters(resolve("%EMAILADDRESS%", ESCAPING.NONE), InOutType.IN );
				lSql52.append("?,\n");
				lSql52.addParameters("P_RESULT",InOutType.OUT, SqlOutType.NUM);
				lSql52.append("?\n");
				lSql52.append(") }\n");
				lSql52.finish();
			}
		}
		// When a group is chosen, every gen_ug_childs row with this user as child is deleted
		// before addusertogroup links the chosen group, so the earlier group links are not left
		// beside the new one.
		if (!resolve("%GROUP_ID%").equals("")) {
			if (",CMD_SAVE,".contains(","+getTarget()+",")) {
				Sql lSql53 = newSql();
				lSql53.start();
				lSql53.append("delete from gen_ug_childs\n");
				lSql53.addParameters(resolve("%P_UG_ID%", ESCAPING.NONE), InOutType.IN );
				lSql53.append("where child_ug_id = kp_util.sanatizenumber(?)\n");
				lSql53.finish();
			}
			if (",CMD_SAVE,".contains(","+getTarget()+",")) {
				Sql lSql54 = newSql();
				lSql54.start();
				lSql54.addParameters("GROUP_RESULT",InOutType.OUT, SqlOutType.NUM);
				lSql54.append("{ ? = call GEN_AUTHORIZATION.addusertogroup(\n");
				lSql54.addParameters(resolve("%P_UG_ID%", ESCAPING.NONE), InOutType.IN );
				lSql54.append("kp_util.sanatizenumber(?),\n");
				lSql54.addParameters(resolve("%GROUP_ID%", ESCAPING.NONE), InOutType.IN );
				lSql54.append("kp_util.sanatizenumber(?),\n");
				lSql54.append("kp_util.sanatizenumber('1')\n");
				lSql54.append(") }\n");
				lSql54.finish();
			}
		}
		
		if (",CMD_SAVE,".contains(","+getTarget()+",")) {
			Assign lAssign55 = newAssign();
			// The target becomes "RES_" plus P_RESULT, with RES_1 given as the default. For
			// example P_RESULT 0 gives RES_0 and the endstream redirect below; 2 gives RES_2 and
			// the error redirect; a code such as 4 matches neither check and the method returns
			// without a redirect.
			lAssign55.setDefault("RES_1");
			lAssign55.start();
			lAssign55.assign("target","RES_"+resolve("%P_RESULT%", ESCAPING.NONE)+"");
			lAssign55.finish();
		}
		
		if (",RES_0,".contains(","+getTarget()+",")) {
			Redirect lRedirect56 = newRedirect();
			lRedirect56.start();
			// cmode is URL-escaped because it is placed into a query string.
			lRedirect56.append("cddid=endstream&cmode="+resolve("%cmode%", ESCAPING.URL)+"");
			lRedirect56.finish();
			return;
		}
		
		if (",RES_1,RES_2,RES_3,".contains(","+getTarget()+",")) {
			Redirect lRedirect57 = newRedirect();
			lRedirect57.start();
			// Reopens this dialog with the current P_UG_ID and the error text from cTranslations
			// row 11, which dialogSection then shows in the FEEDBACK_ERROR label.
			lRedirect57.append("cddid=admin.useraddedit&P_UG_ID="+resolve("%P_UG_ID%", ESCAPING.URL)+"&FEEDBACK_ERROR="+cTranslations[11][iLanguageIdx]+"&cmode="+resolve("%cmode%", ESCAPING.URL)+"");
			lRedirect57.finish();
			return;
		}
	}
	/**
	 * Positions 1 and 2 name the languages of columns 1 and 2 in each cTranslations row; position
	 * 0 lines up with the key column.
	 */
	private static final String[] cLanguages = {null,"nl","en"};
	/**
	 * Each row holds a key followed by the Dutch and English texts, and the sections address rows
	 * by number, so inserting or reordering rows shifts every later index used above.
	 */
	private static final String[][] cTranslations = {
		{"UserAddEdit.cap","Gebruiker","Gebruiker"},
		{"UserName.lbl","Gebruikersnaam","Gebruikersnaam"},
		{"NickName.lbl","Weergave naam","Display name"},
		{"EmailAddress.lbl","E-mailadres","Emailaddress"},
		{"Password.lbl","Wachtwoord","Wachtwoord"},
		{"RepeatPassword.lbl","Herhaal wachtwoord",""},
		{"BaseRole.lbl","Basis rol","Base role"},
        {"Select.cmd","Selecteer","Select"},
	    {"Group.lbl","Groep","Group"},
		{"Save.cmd","Opslaan","Save"},
		{"Cancel.cmd","Annuleer","Cancel"},
		{"UserAddEditError","UserAddEditError","UserAddEditError"}
	};
}
