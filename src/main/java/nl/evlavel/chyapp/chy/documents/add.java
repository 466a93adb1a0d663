/*
 * Shows a form for uploading a document to a path, then stores the uploaded file against that
 * path. initialize sets the allowed role list. loadSection, dialogSection and submitSection each
 * start by refusing any caller whose role is not in that list, then pick the translation column.
 * loadSection copies the request path into the dialog variable path, and dialogSection prints the
 * XML form with a file field, a hidden path and save and close buttons. When save is the target,
 * submitSection calls the database to add the document and then redirects.
 */
package nl.evlavel.chyapp.chy.documents;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class add extends Dialog {

	  /**
	   * Column into cTranslations, chosen by getLanguageIdx from cLanguages; it is recomputed at
	   * the start of every section before any label is printed.
	   */
	  private int iLanguageIdx;
  /**
   * Comma-separated role list read back from the "role" annotation; when it is null the role check
   * is skipped entirely.
   */
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();
  
	/**
	 * Method to initialize the dialogue's params.
	 */
	
	protected void initialize () {
         setLegacyMode(false);
         // Only the role user may open this dialog; every section compares the current role
         // against this list.
         setAnnotation ("role", "user");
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
     // An empty or absent role is refused before the list test. The list and the role are both
     // wrapped in commas so only whole entries match: with list user, role user gives ",user,"
     // inside ",user," and passes, while role us gives ",us," and is refused.
     if(lRole == null || lRole.equals("")) {
        throw new  CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if(!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new  CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    
    // Determine language and translation index
    iLanguageIdx = getLanguageIdx (cLanguages);

    					Assign lPathAssign = newAssign ();
									lPathAssign.start ();
				// The path is copied unescaped into the dialog variable path, so it keeps its raw
				// value for the later sections.
				lPathAssign.assign ("path" , "" + resolve("%path%",Dialog.ESCAPING.NONE) + "");
				lPathAssign.finish ();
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

													    	        // The outer diag element carries the page title with
													    	        // the current path, plus the layout, user and
													    	        // base-url attributes.
													    	        print ("<diag revision=\"$Revision: 1.11 $\" name=\"Documenten toevoegen " +resolve("%path%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%")  + "\" id=\"" + resolve("%cddid%")  +  "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""  +resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+ resolve("%DD_SUB_NAME%")+"\" class=\"explorer_tool\">");
			    	        print ("<grid class=\"explorer_tool\">");
			    	        print ("<attrset>");
			    	        // The upload field gets the session id and the store base; on save,
			    	        // submitSection binds %fileupload_fileid% as the file id.
			    	        print ("<attr fieldtype=\"inline_file\" id=\"fileupload\" session_id=\"" + resolve("%SESSIONID%")  + "\" base=\"" + resolve("%DOCSTORE_BASE%")  + "\" fspan=\"0.98\">");
			    	        print ("</attr>");
			    	        // The hidden field sends the path back so submitSection can bind it as
			    	        // the first SQL parameter.
			    	        print ("<attr fieldtype=\"hidden\" id=\"path\">");
			    	        print ("<content>");
			    print ("" + resolve("%path%") + "");
			    	        print ("</content>");
			    	        print ("</attr>");
			    	        print ("</attrset>");
			    	        print ("</grid>");
			    	        print ("<attrset>");
			    	        // The label comes from row 0 of cTranslations in the chosen language
			    	        // column; the id save is the target that submitSection tests for.
			    	        print ("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" +  cTranslations[0][iLanguageIdx]  + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%")  + "\">");
			    	        print ("</attr>");
			    	        print ("<attr fieldtype=\"hard_url_button\" id=\"close\" button_label=\"" +  cTranslations[1][iLanguageIdx]  + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%")  + "\">");
			    	        print ("<content>");
			    // The ampersand is written as &amp; because this URL sits inside XML content.
			    print ("" + resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%") + "");
			    	        print ("</content>");
			    	        print ("</attr>");
			    	        print ("</attrset>");
	  											        print ("</diag>");
	        }
	

	/**
	 * Method for the submit section logic
	 */
	protected void submitSection () {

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

	      		// The target is wrapped in commas for a whole-entry match against ",save,"; a null
	      		// target becomes ",null," and matches nothing.
	      		if (",save," . contains (","+getTarget()+",")) {
				Sql lSaveSql = newSql ();
				lSaveSql.start ();
				// Parameters fill the question marks in the order they are added: path, then file
				// id, then user id; the two numeric ones pass through kp_util.sanatizenumber
				// inside the query.
				lSaveSql.addParameters (resolve("%path%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN);
				lSaveSql.addParameters (resolve("%fileupload_fileid%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN);
				lSaveSql.addParameters (resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN);
				lSaveSql.append ("select * FROM xam_documents.add_document(?, kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
 				lSaveSql.finish ();
	       		 }

		//Execute the target if this is the targeted dialogue
		if (",save,".contains ("," + getTarget() + ",")) {
			Redirect lSaveRedirect = newRedirect ();
      lSaveRedirect.start ();
			lSaveRedirect.append ("cddid=endstream&cmode=" +  resolve("%cmode%" , Dialog.ESCAPING.URL)  + "");
			lSaveRedirect.finish ();
		}

	}

	/**
	 * Static declarations for translation support
	 */
	private static final String[] cLanguages = {null, "nl", "en"};
	/**
	 * Rows are keys and columns follow cLanguages: index 1 is the nl text, index 2 the en text,
	 * and column 0 holds the key itself.
	 */
	private static final String[][] cTranslations = {
		{"Save.cmd", "Opslaan", "Save"},
		{"Close.cmd", "Afsluiten", "Close"}
	};
}
