/*
 * Builds and handles an admin page that sets, for each question of one context, which roles may
 * view, create and edit its answers, kept as bitmasks where a role's position selects one bit.
 * loadSection checks the caller's role, then runs the queries whose results the other sections
 * read by id or column name: the context row, its questions, the role list, the selected role and
 * one rights query per question. dialogSection prints the page markup from those results, with a
 * role popup and one checkbox per right per question. submitSection clears the selected role's bit
 * in each stored mask and adds back the posted checkbox value. The sync button also copies the
 * masks onto existing intake answers, and a submit that passes the role check ends by redirecting
 * back with a saved message and the same context and role.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class context_question_rights extends Dialog
{
  /**
   * Index into the columns of cTranslations, recomputed at the start of each section before any
   * text is looked up.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated role list read from the "role" annotation; each section re-reads it before its
   * own authorization check.
   */
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();
  
  protected void initialize()
  {
    setLegacyMode(false);
    // Only these two roles pass the checks at the top of the three sections, because the
    // annotation value is what those checks compare against.
    setAnnotation("role", "sysadm,admin");
  }
  
  protected void loadSection()
  {
    // A null annotation skips the whole check, so the dialog is open to any role in that case.
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null)
    {
      final String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      
      // A missing or empty role is rejected with its own message before the list match is tried.
      if (lRole == null || lRole.equals(""))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    // Must run before any cTranslations lookup, since the sections index that table by this value.
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Copies two settings into LOCK_LIB and LOCK_USERMANAGEMENT, with "true" as the default given
    // to the Assign.
    Assign lAssign1 = newAssign();
			lAssign1.setDefault("true");
			lAssign1.start();
			lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
			lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
			lAssign1.finish();
			
			
		   // Every query in this run shares the id questiontypes_l, and each returns one question
		   // type id under its own QT_ column alias.
		   Sql lSql2 = newSql();  
				 lSql2.setId("questiontypes_l");  
				 lSql2.start();
				 lSql2.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
				 lSql2.finish();
				 Sql lSql3 = newSql();  
				 lSql3.setId("questiontypes_l");  
				 lSql3.start();
				 lSql3.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
				 lSql3.finish();
				 Sql lSql4 = newSql();  
				 lSql4.setId("questiontypes_l");  
				 lSql4.start();
				 lSql4.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
				 lSql4.finish();
				 Sql lSql5 = newSql();  
				 lSql5.setId("questiontypes_l");  
				 lSql5.start();
				 lSql5.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
				 lSql5.finish();
				 Sql lSql6 = newSql();  
				 lSql6.setId("questiontypes_l");  
				 lSql6.start();
				 lSql6.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
				 lSql6.finish();
				 Sql lSql7 = newSql();  
				 lSql7.setId("questiontypes_l");  
				 lSql7.start();
				 lSql7.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
				 lSql7.finish();
				 Sql lSql8 = newSql();  
				 lSql8.setId("questiontypes_l");  
				 lSql8.start();
				 lSql8.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
				 lSql8.finish();
				 Sql lSql9 = newSql();  
				 lSql9.setId("questiontypes_l");  
				 lSql9.start();
				 lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
				 lSql9.finish();
				 Sql lSql10 = newSql();  
				 lSql10.setId("questiontypes_l");  
				 lSql10.start();
				 lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
				 lSql10.finish();
				 Sql lSql11 = newSql();  
				 lSql11.setId("questiontypes_l");  
				 lSql11.start();
				 lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
				 lSql11.finish();
				 Sql lSql12 = newSql();  
				 lSql12.setId("questiontypes_l");  
				 lSql12.start();
				 lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
				 lSql12.finish();
				 Sql lSql13 = newSql();  
				 lSql13.setId("questiontypes_l");  
				 lSql13.start();
				 lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
				 lSql13.finish();
				 Sql lSql14 = newSql();  
				 lSql14.setId("questiontypes_l");  
				 lSql14.start();
				 lSql14.append("SELECT QUESTIONTYPE_ID  \"QT_AUTONUMBER\"\t\t  FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'autonumber'\n");
				 lSql14.finish();
				 Sql lSql15 = newSql();  
				 lSql15.setId("questiontypes_l");  
				 lSql15.start();
				 lSql15.append("SELECT QUESTIONTYPE_ID  \"QT_FILE\"\t\t      FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'file_q'\n");
				 lSql15.finish();
			

		  		
    // Looks up the context row for the requested P_CONTEXT_ID; its CONTEXT_NAME and CONTEXT_ID
    // feed the page title, and its id feeds the flash assignment that follows.
    Sql lSql17 = newSql();
			lSql17.setId("FORM_F");
			lSql17.start();
			lSql17.append("/*get form*/\n");
			lSql17.append("SELECT\n");
			lSql17.append("CONTEXT_ID,\n");
			lSql17.append("CONTEXT_NAME\n");
			lSql17.append("FROM XAM_CONTEXT\n");
			lSql17.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), InOutType.IN);
			lSql17.append("WHERE CONTEXT_ID = kp_util.sanatizenumber(?)\n");
			lSql17.finish();
			
			// Re-stores P_CONTEXT_ID in flash scope from the CONTEXT_ID column just loaded, so the
			// later queries, the popup URL and the redirect use the looked-up id.
			Assign lAssign18 = newAssign();
			lAssign18.setScope("flash");
			lAssign18.start();
			lAssign18.assign("P_CONTEXT_ID", "" + resolve("%CONTEXT_ID%", ESCAPING.NONE) + "");
			lAssign18.finish();
			
    // Lists the questions of the context under the id questions; both the per-question rights loop
    // below and the table rows in dialogSection iterate it.
    Sql lSql19 = newSql();
			lSql19.setId("questions");
			lSql19.start();
			lSql19.append("SELECT\n");
			lSql19.append("F_Q.QUESTION_ID QUESTION_ID_S,\n");
			lSql19.append("CASE\n");
			// Questions that belong to a set get a leading " - " so they read as members under
			// their set row.
			lSql19.append("WHEN F_Q.SET_ID IS NOT NULL THEN ' - ' || Q.QUESTION_TEXT\n");
			lSql19.append("else Q.QUESTION_TEXT\n");
			lSql19.append("END QUESTION_TEXT_S,\n");
			lSql19.append("Q.QUESTION_NAME QUESTION_NAME_S,\n");
			lSql19.append("F_Q.DISPLAY_ORDER QUESTION_DISPLAY_ORDER_S,\n");
			lSql19.append("dc.context_code data_contextname\n");
			lSql19.append("FROM XAM_CONTEXT_QUESTION F_Q\n");
			lSql19.append("join XAM_QUESTION Q on F_Q.QUESTION_ID = Q.QUESTION_ID\n");
			lSql19.append("join xam_context_question dcq on dcq.question_id = f_q.question_id\n");
      // These inner joins keep only questions that also sit in a context of the data type, and
      // supply that context's code shown in brackets after the question text; a question with no
      // such context drops out of the list.
      lSql19.append("join xam_context dc on dc.context_id = dcq.context_id and dc.contexttype_id = xam_contexts.datatype()\n");
			lSql19.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), InOutType.IN);
			lSql19.append("WHERE F_Q.CONTEXT_ID = kp_util.sanatizenumber(?)\n");
			// NULLS FIRST places a row with no set order ahead of rows sharing its display order,
			// so a set row comes before its members.
			lSql19.append("ORDER BY F_Q.DISPLAY_ORDER, F_Q.SET_ORDER NULLS FIRST\n");
			lSql19.finish();
			
			
			
			// Has no id; its single column DEFAULT_ROLE_ID is read right after, and holds the role
			// with the lowest position because of the ordering and limit 1.
			Sql lSql20 = newSql();  
				lSql20.start();
				lSql20.append("SELECT\n");
				lSql20.append("R.ROLE_ID DEFAULT_ROLE_ID\n");
				lSql20.append("FROM XAM_ROLES R, XAM_ROLE_POSITION P\n");
				lSql20.append("WHERE R.ROLE_ID = P.ROLE_ID ORDER BY p.POSITION\n");
				lSql20.append("limit 1\n");
				lSql20.finish();
			
			
			// Keeps a P_ROLE_ID passed in by the request or redirect, with DEFAULT_ROLE_ID as the
			// default given to the Assign, so the first visit shows the lowest-position role.
			Assign lAssign21 = newAssign();
			lAssign21.setDefault("" + resolve("%DEFAULT_ROLE_ID%", ESCAPING.NONE) + "");
			lAssign21.start();
			lAssign21.assign("P_ROLE_ID", "" + resolve("%P_ROLE_ID%", ESCAPING.NONE) + "");
			lAssign21.finish();
			
			
			
			// Runs one rights query per question; its id is the question id plus "_rights", the
			// same name dialogSection builds to loop over that question's rows.
			Loop lLoop23 = newLoop();
			lLoop23.setOver("questions");
			lLoop23.start();
			while(lLoop23.isTrue())
			{
				Sql lSql22 = newSql();
				lSql22.setId("" + resolve("%QUESTION_ID_S%", ESCAPING.NONE) + "_rights");
				lSql22.start();
				lSql22.append("SELECT\n");
				// VALUE is the bit for the role's position: position 3 gives ceil(2^2) = 4,
				// position 1 gives 1.
				lSql22.append("ceil(power(2,p.position -1)) \"VALUE\",\n");
				lSql22.append("CASE\n");
				// Each right column holds the bit when bitand finds it set in the stored mask, and
				// is null otherwise; a mask of 5 with bit 4 gives 4. When bitand yields null, nvl
				// substitutes 1, so the test passes and the bit is shown as granted.
				lSql22.append("WHEN nvl(bitand(cast(fq.RIGHTS_VIEW as bigint),cast(power(2,p.position -1) as bigint)),cast(1 as bigint)) > 0 THEN ceil(power(2,p.position -1)) END \"RIGHTS_VIEW\",\n");
				lSql22.append("CASE WHEN nvl(bitand(cast(fq.RIGHTS_CREATE as bigint),cast(power(2,p.position -1) as bigint)),cast(1 as bigint)) > 0 THEN ceil(power(2,p.position -1)) END \"RIGHTS_CREATE\",\n");
				lSql22.append("CASE WHEN nvl(bitand(cast(fq.RIGHTS_EDIT as bigint),cast(power(2,p.position -1) as bigint)),cast(1 as bigint)) > 0 THEN ceil(power(2,p.position -1)) END \"RIGHTS_EDIT\"\n");
				lSql22.append("FROM XAM_CONTEXT_QUESTION fq, XAM_ROLE_POSITION p\n");
				lSql22.addParameters(resolve("%QUESTION_ID_S%", ESCAPING.NONE), InOutType.IN);
				lSql22.append("WHERE fq.QUESTION_ID = kp_util.sanatizenumber(?)\n");
				lSql22.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), InOutType.IN);
				lSql22.append("AND fq.CONTEXT_ID = kp_util.sanatizenumber(?)\n");
				// Restricts the rows to the positions of the role chosen in the popup, so each
				// checkbox reflects that single role.
				lSql22.addParameters(resolve("%P_ROLE_ID%", ESCAPING.NONE), InOutType.IN);
				lSql22.append("and p.role_id = kp_util.sanatizenumber(?)\n");
				lSql22.append("ORDER BY p.position\n");
				lSql22.finish();
			}
			lLoop23.finish();
			
			
			
			
			
			// All roles with their positions, in position order, under the id stmt_10;
			// dialogSection fills the role popup from it.
			Sql lSql24 = newSql();   /* roles*/
				lSql24.setId("stmt_10");
				lSql24.start();
				lSql24.append("SELECT\n");
				lSql24.append("R.ROLE_ID, R.ROLE_NAME \"ROLE_NAME\", P.POSITION \"POS\"\n");
				lSql24.append("FROM XAM_ROLES R, XAM_ROLE_POSITION P WHERE\n");
				lSql24.append("R.ROLE_ID = P.ROLE_ID ORDER BY p.POSITION\n");
				lSql24.finish();
  }
  
  protected void dialogSection()
  {
		iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null)
    {
      final String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      
      if (lRole == null || lRole.equals(""))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
		
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Opens the diag element; the title combines translation row 0 with the context name and id
    // loaded in loadSection.
    print("<diag revision=\"$Revision: 1.3 $\" name=\"" + cTranslations[0][iLanguageIdx] + " " + resolve("%CONTEXT_NAME%") + " [" + resolve("%CONTEXT_ID%") + "]\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
    // FEEDBACK_OK is set only by the redirect at the end of submitSection, so this block appears
    // just after a save.
    if (!resolve("%FEEDBACK_OK%").equals(""))
    {
      print("<attrset>");
      print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"1\" align=\"center\">");
      print("<content>");
      print("" + resolve("%FEEDBACK_OK%") + "");
      print("</content>");
      print("</attr>");
      print("</attrset>");
    }
    
    print("<attrset>");
		// Changing the popup reloads this dialog with the current context; the role placeholder is
		// written with backslashes rather than resolved here, unlike the context id.
		print("<attr id=\"P_ROLE_ID\" fieldtype=\"popup\" lalign=\"right\" onchange=\"" + resolve("%DD_URL%") + "=" + resolve("%cddid%") + "&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;P_ROLE_ID=\\%P_ROLE_ID\\%\">");
		Loop lLoop33 = newLoop();
		 lLoop33.setOver("stmt_10");
		 lLoop33.start();
		 while(lLoop33.isTrue())
		 {
		 print("<item value=\"" + resolve("%ROLE_ID%") + "\" label=\"" + resolve("%ROLE_NAME%") + "\">");
		 print("</item>");
		 }
		 lLoop33.finish();
		print("<content>");
		// The popup's current value is the P_ROLE_ID fixed in loadSection, either the requested
		// role or the default one.
		print("" + resolve("%P_ROLE_ID%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		
    print("<attrset>");
    print("<attr fieldtype=\"thinstripe\" id=\"streep\" fspan=\"2\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
	
    print("<attr fieldtype=\"table_list\" id=\"FORM_F\" fspan=\"2\">");
		print("<header>");
		print("" + cTranslations[1][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[2][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[3][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[4][iLanguageIdx] + "");
		print("</header>");
		 // A leading row with value 0 holds one Toggle button per right column, each aimed at
		 // checkboxes whose ids end in that column's suffix.
		 print("<item value=\"0\">");
		 print("<label>");
		 print("</label>");
		 print("<label attrset=\"true\">");
		 print("<attr fieldtype=\"onclick_button\" class=\"btn-link\" button_label=\"Toggle\">");
		 print("<content>");
		 print("togglecheckboxes(&apos;RIGHTS_VIEW&apos;, &apos;endswith&apos;);");
		 print("</content>");
		 print("</attr>");
		 print("</label>");
		 print("<label attrset=\"true\">");
		 print("<attr fieldtype=\"onclick_button\" class=\"btn-link\" button_label=\"Toggle\">");
		 print("<content>");
		 print("togglecheckboxes(&apos;RIGHTS_CREATE&apos;, &apos;endswith&apos;);");
		 print("</content>");
		 print("</attr>");
		 print("</label>");
		 print("<label attrset=\"true\">");
		 print("<attr fieldtype=\"onclick_button\" class=\"btn-link\" button_label=\"Toggle\">");
		 print("<content>");
		 print("togglecheckboxes(&apos;RIGHTS_EDIT&apos;, &apos;endswith&apos;);");
		 print("</content>");
		 print("</attr>");
		 print("</label>");
		 print("</item>");
		  /* one row per question */
		  Loop lLoop86 = newLoop();
		   lLoop86.setOver("questions");
		   lLoop86.start();
		   while(lLoop86.isTrue())
		   {
		   // The row value is the question id; submitSection reads it back through %FORM_F% as the
		   // question to update.
		   print("<item value=\"" + resolve("%QUESTION_ID_S%") + "\">");
		   print("<label>");
		   print("" + resolve("%QUESTION_TEXT_S%") + " [" + resolve("%data_contextname%") + "]");
		   print("</label>");
		   print("<label attrset=\"true\">");
		   // The checkbox id is the question id plus _RIGHTS_VIEW, the name submitSection resolves
		   // as %<question id>_RIGHTS_VIEW% to read the posted value.
		   print("<attr fieldtype=\"checkbox\" id=\"" + resolve("%QUESTION_ID_S%") + "_RIGHTS_VIEW\">");
		   // One item per row of this question's rights query, offering that position's bit as the
		   // checked value.
		   Loop lLoop68 = newLoop();
		    lLoop68.setOver("" + resolve("%QUESTION_ID_S%") + "_rights");
		    lLoop68.start();
		    while(lLoop68.isTrue())
		    {
		    print("<item value=\"" + resolve("%VALUE%") + "\" label=\"\">");
		    print("</item>");
		    }
		    lLoop68.finish();
		   // A second pass over the same rows writes the current state: the bit when granted,
		   // empty content when the column is null.
		   Loop lLoop71 = newLoop();
		    lLoop71.setOver("" + resolve("%QUESTION_ID_S%") + "_rights");
		    lLoop71.start();
		    while(lLoop71.isTrue())
		    {
		    print("<content>");
		    print("" + resolve("%RIGHTS_VIEW%") + "");
		    print("</content>");
		    }
		    lLoop71.finish();
		   print("</attr>");
		   print("</label>");
		   print("<label attrset=\"true\">");
		   // Same pattern as the view checkbox, with the _RIGHTS_CREATE suffix and the
		   // RIGHTS_CREATE column.
		   print("<attr fieldtype=\"checkbox\" id=\"" + resolve("%QUESTION_ID_S%") + "_RIGHTS_CREATE\">");
		   Loop lLoop75 = newLoop();
		    lLoop75.setOver("" + resolve("%QUESTION_ID_S%") + "_rights");
		    lLoop75.start();
		    while(lLoop75.isTrue())
		    {
		    print("<item value=\"" + resolve("%VALUE%") + "\" label=\"\">");
		    print("</item>");
		    }
		    lLoop75.finish();
		   Loop lLoop78 = newLoop();
		    lLoop78.setOver("" + resolve("%QUESTION_ID_S%") + "_rights");
		    lLoop78.start();
		    while(lLoop78.isTrue())
		    {
		    print("<content>");
		    print("" + resolve("%RIGHTS_CREATE%") + "");
		    print("</content>");
		    }
		    lLoop78.finish();
		   print("</attr>");
		   print("</label>");
		   print("<label attrset=\"true\">");
		   // Same pattern again for edit rights, using the _RIGHTS_EDIT suffix.
		   print("<attr fieldtype=\"checkbox\" id=\"" + resolve("%QUESTION_ID_S%") + "_RIGHTS_EDIT\">");
		   Loop lLoop82 = newLoop();
		    lLoop82.setOver("" + resolve("%QUESTION_ID_S%") + "_rights");
		    lLoop82.start();
		    while(lLoop82.isTrue())
		    {
		    print("<item value=\"" + resolve("%VALUE%") + "\" label=\"\">");
		    print("</item>");
		    }
		    lLoop82.finish();
		   Loop lLoop85 = newLoop();
		    lLoop85.setOver("" + resolve("%QUESTION_ID_S%") + "_rights");
		    lLoop85.start();
		    while(lLoop85.isTrue())
		    {
		    print("<content>");
		    print("" + resolve("%RIGHTS_EDIT%") + "");
		    print("</content>");
		    }
		    lLoop85.finish();
		   print("</attr>");
		   print("</label>");
		   print("</item>");
		   }
		   lLoop86.finish();
		 
		print("</attr>");
		print("</attrset>");
    print("<attrset>");
    // The save and sync buttons have the ids save and sync, which submitSection compares with
    // getTarget to decide what to write.
    print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[5][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
    print("</attr>");
    print("<attr fieldtype=\"confirm_button\" id=\"sync\" button_label=\"" + cTranslations[6][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
    print("</attr>");
    print("<attr fieldtype=\"hard_url_button\" id=\"cancel\" button_label=\"" + cTranslations[7][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
    print("<content>");
    // Cancel leads to the context_list dialog without submitting anything.
    print("" + resolve("%DD_URL%") + "=xam.context_list");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }
  
  protected void submitSection()
  {
		iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null)
    {
      final String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      
      if (lRole == null || lRole.equals(""))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
		
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Iterates FORM_F, and each pass uses %FORM_F% as the question id of the row being saved.
    Loop lLoop95 = newLoop();
    lLoop95.setOver("FORM_F");
    lLoop95.start();
    while (lLoop95.isTrue())
    {
			/* current rights with the selected role's bit cleared */
			if (",save,sync,".contains("," + getTarget() + ","))
    	{
				// Has no id, so its RIGHTS_ columns are resolved by the update below; the query
				// must run first. It returns the stored mask with this role's bit removed: 5 with
				// bit 4 becomes 1, while 1 with bit 4 stays 1.
				Sql lSql93 = newSql();
				lSql93.start();
				lSql93.append("SELECT\n");
				// If RIGHTS_VIEW is null, nvl makes the test pass and the subtraction on null
				// stays null, which the update then turns into 0.
				lSql93.append("CASE WHEN nvl(bitand(cast(fq.RIGHTS_VIEW as bigint),cast(power(2,p.position -1) as bigint)),cast(1 as bigint)) > 0 THEN ceil(cast(RIGHTS_VIEW - power(2,p.position -1) as numeric)) ELSE ceil(cast(RIGHTS_VIEW as numeric)) END \"RIGHTS_VIEW\",\n");
				lSql93.append("CASE WHEN nvl(bitand(cast(fq.RIGHTS_CREATE as bigint),cast(power(2,p.position -1) as bigint)),cast(1 as bigint)) > 0 THEN ceil(cast(RIGHTS_CREATE - power(2,p.position -1) as numeric)) else ceil(cast(RIGHTS_CREATE as numeric)) END \"RIGHTS_CREATE\",\n");
				lSql93.append("CASE WHEN nvl(bitand(cast(fq.RIGHTS_EDIT as bigint),cast(power(2,p.position -1) as bigint)),cast(1 as bigint)) > 0 THEN ceil(cast(RIGHTS_EDIT - power(2,p.position -1) as numeric)) else ceil(cast(RIGHTS_EDIT as numeric)) END \"RIGHTS_EDIT\"\n");
				lSql93.append("FROM XAM_CONTEXT_QUESTION fq, XAM_ROLE_POSITION p\n");
				lSql93.addParameters(resolve("%FORM_F%", ESCAPING.NONE), InOutType.IN);
				lSql93.append("WHERE fq.QUESTION_ID = kp_util.sanatizenumber(?)\n");
				lSql93.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), InOutType.IN);
				lSql93.append("AND fq.CONTEXT_ID = kp_util.sanatizenumber(?)\n");
				lSql93.addParameters(resolve("%P_ROLE_ID%", ESCAPING.NONE), InOutType.IN);
				lSql93.append("and p.role_id = kp_util.sanatizenumber(?)\n");
				lSql93.finish();
			}
			if (",save,sync,".contains("," + getTarget() + ","))
    	{
				// New mask = cleared mask + posted checkbox value, with each side replaced by 0
				// when it comes out null. Example: cleared 1 plus a checked box worth 4 stores 5;
				// an unchecked box adds 0 and stores 1.
				Sql lSql94 = newSql();
				lSql94.start();
				lSql94.append("UPDATE xam_context_question SET\n");
				lSql94.addParameters(resolve("%RIGHTS_VIEW%", ESCAPING.NONE), InOutType.IN);
				lSql94.addParameters(resolve("%%FORM_F%_RIGHTS_VIEW%", ESCAPING.NONE), InOutType.IN);
				lSql94.append("RIGHTS_VIEW = nvl(kp_util.sanatizenumber(?),0::numeric) + nvl(kp_util.sanatizenumber(?),0::numeric),\n");
				lSql94.addParameters(resolve("%RIGHTS_CREATE%", ESCAPING.NONE), InOutType.IN);
				lSql94.addParameters(resolve("%%FORM_F%_RIGHTS_CREATE%", ESCAPING.NONE), InOutType.IN);
				lSql94.append("RIGHTS_CREATE = nvl(kp_util.sanatizenumber(?),0::numeric) + nvl(kp_util.sanatizenumber(?),0::numeric),\n");
				lSql94.addParameters(resolve("%RIGHTS_EDIT%", ESCAPING.NONE), InOutType.IN);
				lSql94.addParameters(resolve("%%FORM_F%_RIGHTS_EDIT%", ESCAPING.NONE), InOutType.IN);
				lSql94.append("RIGHTS_EDIT = nvl(kp_util.sanatizenumber(?),0::numeric) + nvl(kp_util.sanatizenumber(?),0::numeric)\n");
				lSql94.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), InOutType.IN);
				lSql94.append("WHERE CONTEXT_ID = kp_util.sanatizenumber(?)\n");
				lSql94.addParameters(resolve("%FORM_F%", ESCAPING.NONE), InOutType.IN);
				lSql94.append("AND QUESTION_ID=kp_util.sanatizenumber(?)\n");
				lSql94.finish();
			}
		}
		lLoop95.finish();
		
		// Only the sync button copies the masks from the question rows onto the answers stored for
		// this context.
		if (",sync,".contains("," + getTarget() + ","))
   	{
			Sql lSql96 = newSql();
			lSql96.start();
			lSql96.append("update xam_intake_answer ia set\n");
			// An answer whose question has no xam_context_question row in the same context gets
			// null for all three rights, since the subquery finds no row.
			lSql96.append("rights_view = (select rights_view from xam_context_question q where q.question_id = ia.question_id and q.context_id=ia.context_id),\n");
			lSql96.append("rights_create = (select rights_create from xam_context_question q where q.question_id = ia.question_id and q.context_id=ia.context_id),\n");
			lSql96.append("rights_edit = (select rights_edit from xam_context_question q where q.question_id = ia.question_id and q.context_id=ia.context_id)\n");
			lSql96.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), InOutType.IN);
			lSql96.append("where context_id = kp_util.sanatizenumber(?)\n");
			lSql96.finish();
		}
		if (",sync,".contains("," + getTarget() + ","))
   	{
			// Repeats the copy for the xam_intake_answer_actual table with the same subqueries.
			Sql lSql97 = newSql();
			lSql97.start();
			lSql97.append("update xam_intake_answer_actual ia set\n");
			lSql97.append("rights_view = (select rights_view from xam_context_question q where q.question_id = ia.question_id and q.context_id=ia.context_id),\n");
			lSql97.append("rights_create = (select rights_create from xam_context_question q where q.question_id = ia.question_id and q.context_id=ia.context_id),\n");
			lSql97.append("rights_edit = (select rights_edit from xam_context_question q where q.question_id = ia.question_id and q.context_id=ia.context_id)\n");
			lSql97.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), InOutType.IN);
			lSql97.append("where context_id = kp_util.sanatizenumber(?)\n");
			lSql97.finish();
		}
		
		// Returns to this dialog with the saved message in FEEDBACK_OK, keeping the context and
		// role; the message text from translation row 8 is added without URL escaping, unlike the
		// other values.
		Redirect lRedirect98 = newRedirect();
		 lRedirect98.start();
		 lRedirect98.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&FEEDBACK_OK=" + cTranslations[8][iLanguageIdx] + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", ESCAPING.URL) + "&P_ROLE_ID=" + resolve("%P_ROLE_ID%", ESCAPING.URL) + "");
		 lRedirect98.finish();
  }
  
  /**
   * Language codes passed to getLanguageIdx; the null in front lines up with the key column at
   * index 0 of each translation row.
   */
  private static final String[] cLanguages =
  {
    null, "nl", "en"
  };
  
  /**
   * Each row holds a key followed by its Dutch and English text; rows 0 to 8 supply the title, the
   * four column headers, the three button labels and the saved message.
   */
  private static final String[][] cTranslations =
  {
    {
      "XAMContextQuestionRights.cap", "Rechten", 
      ""
    },
    {
      "XAMQuestiontext.sn", "Formulering van de vraag", "Formulate question"
    },
    {
      "XAMRightsView", "Tonen", 
      "View"
    },
    {
      "XAMRightsCreate", "Maken", 
      "Create"
    },
    {
      "XAMRightsEdit", "Wijzigen", 
      "Edit"
    },
    {
      "Save.cmd", "Opslaan", 
      "Save"
    },
    {
      "XAMSyncToOld.lbl", "Doorvoeren op bestaande data", 
      "Doorvoeren op bestaande data"
    },
    {
      "Cancel.cmd", "Annuleer", 
      "Cancel"
    },
    {
      "XAMContextQuestionRightsSaved.msg", "Rechten opgeslagen!", 
      ""
    }
  };
  
}
