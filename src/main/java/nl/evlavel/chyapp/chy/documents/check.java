/*
 * Reports whether a document may be worked on, judged by a uniqueness flag and a lock state. After
 * the shared role check, loadSection looks up the locked column for the document id in P_DOC_ID.
 * dialogSection then prints a diag element holding a uniqueness message, an empty placeholder
 * field, or a LOCKED message. submitSection only repeats the role check and the language lookup.
 */
package nl.evlavel.chyapp.chy.documents;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class check extends Dialog {

	  private int iLanguageIdx;
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();
  
	/**
	 * Method to initialize the dialogue's params.
	 */
	
	protected void initialize () {
         setLegacyMode(false);
         // Four roles are accepted; an empty or missing role is still refused by the section
         // checks.
         setAnnotation ("role", "user,mailer,public,admin");
 	}

	/**
	 * Method for the load section logic.
	 */
	protected void loadSection() {

    iAuthRoles = getAnnotation ("role");
    if(iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
     // Whole-entry match: role mailer becomes ",mailer," and is found in
     // ",user,mailer,public,admin,", while role mail becomes ",mail," and is refused.
     if(lRole == null || lRole.equals("")) {
        throw new  CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if(!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new  CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    
    // Determine language and translation index
    iLanguageIdx = getLanguageIdx (cLanguages);

								Sql lLockSql = newSql ();
				lLockSql.start ();
				lLockSql.append ("select\n");
					lLockSql.append ("locked\n");
				// The only parameter is the document id from P_DOC_ID, turned into a number in
				// SQL; the only column selected is named locked, the same name the dialog section
				// reads as %LOCKED%.
				lLockSql.addParameters (resolve("%P_DOC_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN);
				lLockSql.append ("from xam_document where doc_id = kp_util.sanatizenumber(?)\n");
 				 lLockSql.finish ();

  }

	/**
	 * Method for the main dialogue section
	 */
	
	protected void dialogSection() {

    iAuthRoles = getAnnotation ("role");
    if(iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
     if(lRole == null || lRole.equals("")) {
        throw new  CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if(!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new  CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    
    // Determine language and translation index
    iLanguageIdx = getLanguageIdx (cLanguages);

													    	        // The name attribute comes from the single
													    	        // translation row, which holds the same key in every
													    	        // language column.
													    	        print ("<diag revision=\"$Revision: 1.1 $\" klantlogo=\"" + resolve("%COMM_LOGO%")  + "\" id=\"" + resolve("%cddid%")  +  "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" name=\"" + cTranslations[0][iLanguageIdx] + "\" base=\""  +resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+ resolve("%DD_SUB_NAME%")+"\">");
			    	        // A non-empty UNQ takes priority over any lock state.
			    	        if (!resolve("%UNQ%").equals("")) {
			    	            print ("<message>");
			    print ("Uniek");
			    	            print ("</message>");
			    	        }	
			    	        else if (resolve("%LOCKED%").equals("0") || resolve("%LOCKED%").equals("") || resolve("%LOCKED%").equals("2") || resolve("%action%").equals("R") ) {
						    	        print ("<attrset>");
						    	        print ("<attr fieldtype=\"labelfield\" id=\"empty\">");
						    	        print ("<content>");
						    	        print ("</content>");
						    	        print ("</attr>");
						    	        print ("</attrset>");
						    	    }
						    	        else {
										    	        print ("<message>");
										    print ("LOCKED");
										    	        print ("</message>");
			    	        } 	
	  											        print ("</diag>");
	        }
	

	/**
	 * Method for the submit section logic
	 */
	protected void submitSection () {

    // There is no submit action; this section only repeats the role check and the language lookup.
    iAuthRoles = getAnnotation ("role");
    if(iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
     if(lRole == null || lRole.equals("")) {
        throw new  CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if(!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new  CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    
    // Determine language and translation index
    iLanguageIdx = getLanguageIdx (cLanguages);

	}

	/**
	 * Static declarations for translation support
	 */
	private static final String[] cLanguages = {null, "nl", "en"};
	/**
	 * A single row whose columns all hold the same key, so the dialog name is identical in every
	 * language.
	 */
	private static final String[][] cTranslations = {
		{"DMODocumentEvent.cap", "DMODocumentEvent.cap", "DMODocumentEvent.cap"}
	};
}
