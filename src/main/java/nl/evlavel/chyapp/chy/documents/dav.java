/*
 * Produces an XML listing of a document path for the current user. loadSection runs two queries
 * keyed on path, create mode and user id. The query with id lst lists the entries under the path;
 * the second returns the lock state and the create, read, update and delete rights of the path
 * itself, and its read right is copied to V_AUTH_READ with default 1. dialogSection then prints
 * either one resource, when the path names a document, or a folder element with one child per lst
 * row. That folder may be followed by one marker file that signals its rights or lock.
 * submitSection adds nothing beyond the role check.
 */
package nl.evlavel.chyapp.chy.documents;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class dav extends Dialog {

	  private int iLanguageIdx;
  /**
   * Comma-separated role list read back from the "role" annotation each section; when it is null
   * the role check is skipped.
   */
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();
  
	/**
	 * Method to initialize the dialogue's params.
	 */
	
	protected void initialize () {
         setLegacyMode(false);
         // user, mailer and admin may list paths; any other role, including an empty one, is
         // refused.
         setAnnotation ("role", "user,mailer,admin");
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
     // Whole-entry match: role admin becomes ",admin," and is found in ",user,mailer,admin,",
     // while role adm becomes ",adm," and is refused.
     if(lRole == null || lRole.equals("")) {
        throw new  CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if(!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new  CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    
    // Determine language and translation index
    iLanguageIdx = getLanguageIdx (cLanguages);

										Sql lListSql = newSql ();
				// The id lst names this result so the loop in dialogSection can walk its rows.
				lListSql.setId ("lst");
					lListSql.start ();
				lListSql.append ("SELECT\n");
					lListSql.append ("item_name,\n");
					lListSql.append ("created,\n");
					lListSql.append ("modified,\n");
					lListSql.append ("docstore_path,\n");
					lListSql.append ("docstore_path_newversion,\n");
					lListSql.append ("doctype_id,\n");
					lListSql.append ("doc_id ,\n");
					lListSql.append ("is_folder,\n");
					// A locked value of 0 becomes 'false' and any other value 'true'; null rights
					// default to 1.
					lListSql.append ("decode(locked,0::numeric,'false','true') locked,\n");
					lListSql.append ("size,\n");
					lListSql.append ("nvl(auth_create, 1::numeric) auth_create,\n");
					lListSql.append ("nvl(auth_read, 1::numeric) auth_read,\n");
					lListSql.append ("nvl(auth_update, 1::numeric) auth_update,\n");
					lListSql.append ("nvl(auth_delete, 1::numeric) auth_delete\n");
				lListSql.addParameters (resolve("%path%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN);
				// %create% is bound twice because the CASE in the FROM clause tests it twice;
				// parameters fill the question marks in order: path, create, create, user id. For
				// example, create "true" maps to 1, "folder" to 2, and anything else, empty
				// included, to 0.
				lListSql.addParameters (resolve("%create%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN);
				lListSql.addParameters (resolve("%create%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN);
				lListSql.addParameters (resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN);
				lListSql.append ("FROM xam_documents.dav_list(?,case when ? = 'true' then 1::numeric when ? = 'folder' then 2::numeric else 0::numeric end, kp_util.sanatizenumber(?))\n");
 				lListSql.finish ();
							Sql lPathAuthSql = newSql ();
					lPathAuthSql.start ();
				lPathAuthSql.append ("SELECT\n");
					lPathAuthSql.append ("locked p_locked,\n");
					// A folder flag of -1 forces every right to 0; otherwise a null right becomes
					// 1.
					lPathAuthSql.append ("case when is_folder = -1 then 0 else nvl((auth_create), 1::numeric) end p_auth_create,\n");
					lPathAuthSql.append ("case when is_folder = -1 then 0 else nvl((auth_read), 1::numeric)    end p_auth_read,\n");
					lPathAuthSql.append ("case when is_folder = -1 then 0 else nvl((auth_update), 1::numeric)  end p_auth_update,\n");
					lPathAuthSql.append ("case when is_folder = -1 then 0 else nvl((auth_delete), 1::numeric)  end p_auth_delete\n");
				lPathAuthSql.addParameters (resolve("%path%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN);
				lPathAuthSql.addParameters (resolve("%create%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN);
				lPathAuthSql.addParameters (resolve("%create%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN);
				lPathAuthSql.addParameters (resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN);
				lPathAuthSql.append ("FROM xam_documents.dav_path_auth(?,case when ? = 'true' then 1::numeric when ? = 'folder' then 2::numeric else 0::numeric end, kp_util.sanatizenumber(?))\n");
 				lPathAuthSql.finish ();
							Assign lReadAssign = newAssign ();
				// V_AUTH_READ gets 1 as its default, and the folder element prints V_AUTH_READ as
				// its read right instead of p_auth_read.
				lReadAssign.setDefault ("1");
									lReadAssign.start ();
				lReadAssign.assign ("V_AUTH_READ" , "" + resolve("%P_AUTH_READ%",Dialog.ESCAPING.NONE) + "");
				lReadAssign.finish ();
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

													    	        print ("<diag revision=\"$Revision: 1.3 $\" name=\"" + resolve("%cddid%")  + "\" klantlogo=\"" + resolve("%COMM_LOGO%")  + "\" id=\"" + resolve("%cddid%")  +  "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""  +resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+ resolve("%DD_SUB_NAME%")+"\">");
			    	        // When IS_FOLDER is -1, nothing is printed but the empty diag wrapper.
			    	        if (!resolve("%IS_FOLDER%").equals("-1")) {
			    	            // A document path is one where IS_FOLDER is 0 and the path ends
			    	            // with the item name, such as path /a/b.txt with item b.txt; only
			    	            // that single resource is printed.
			    	            if (resolve("%IS_FOLDER%").equals("0") && resolve("%path%").endsWith(resolve("%ITEM_NAME%"))) {
			    	                print ("<resource name=\"" + resolve("%ITEM_NAME%")  + "\" created=\"" + resolve("%CREATED%")  + "\" modified=\"" + resolve("%MODIFIED%")  + "\" url=\"" + resolve("%DOCSTORE_PATH%")  + "\" doc_id=\"" + resolve("%DOC_ID%")  + "\" new_version_url=\"" + resolve("%DOCSTORE_PATH_NEWVERSION%")  + "\" locked=\"" + resolve("%LOCKED%")  + "\" size=\"" + resolve("%SIZE%")  + "\" auth_create=\"" + resolve("%auth_create%")  + "\" auth_read=\"" + resolve("%auth_read%")  + "\" auth_update=\"" + resolve("%auth_update%")  + "\" auth_delete=\"" + resolve("%auth_delete%")  + "\">");
			    	                print ("</resource>");
			    	            }
			    	            else {
			    	                // Otherwise the path is treated as a folder; its rights come
			    	                // from the path-rights query, except read, which uses
			    	                // V_AUTH_READ.
			    	                print ("<folder name=\"" + resolve("%path%")  + "\" auth_create=\"" + resolve("%p_auth_create%")  + "\" auth_read=\"" + resolve("%V_AUTH_READ%")  + "\" auth_update=\"" + resolve("%p_auth_update%")  + "\" auth_delete=\"" + resolve("%p_auth_delete%")  + "\">");
							  	        Loop lItemLoop = newLoop ();
       			  	        // The loop is tied by id to the lst query, so each pass prints one
       			  	        // child from that query's rows.
       			  	        lItemLoop.setOver("lst");
   							        lItemLoop.start ();
														    	        while (lItemLoop.isTrue ()) {
												        // Rows with IS_FOLDER 1 become folder children; all
												        // other rows become resources with their store urls,
												        // lock state and size.
												        if (resolve("%IS_FOLDER%").equals("1")) {
												            print ("<folder name=\"" + resolve("%ITEM_NAME%")  + "\" created=\"" + resolve("%CREATED%")  + "\" doctype_id=\"" + resolve("%doctype_id%")  + "\" modified=\"" + resolve("%MODIFIED%")  + "\" locked=\"" + resolve("%LOCKED%")  + "\" auth_create=\"" + resolve("%auth_create%")  + "\" auth_read=\"" + resolve("%auth_read%")  + "\" auth_update=\"" + resolve("%auth_update%")  + "\" auth_delete=\"" + resolve("%auth_delete%")  + "\">");
								        print ("</folder>");
												        }
												    
												        else {
												            print ("<resource name=\"" + resolve("%ITEM_NAME%")  + "\" created=\"" + resolve("%CREATED%")  + "\" modified=\"" + resolve("%MODIFIED%")  + "\" url=\"" + resolve("%DOCSTORE_PATH%")  + "\" doc_id=\"" + resolve("%DOC_ID%")  + "\" new_version_url=\"" + resolve("%DOCSTORE_PATH_NEWVERSION%")  + "\" locked=\"" + resolve("%LOCKED%")  + "\" size=\"" + resolve("%SIZE%")  + "\" auth_create=\"" + resolve("%auth_create%")  + "\" auth_read=\"" + resolve("%auth_read%")  + "\" auth_update=\"" + resolve("%auth_update%")  + "\" auth_delete=\"" + resolve("%auth_delete%")  + "\">");
												            print ("</resource>");
									    	        }
									    	    }
         		   	        lItemLoop.finish ();
										        // After the children, a marker resource reports the
										        // folder's rights. Create 0 with update allowed
										        // gives the first name, create allowed with update 0
										        // gives the second, and both 0 gives the third. For
										        // example, P_AUTH_CREATE 1 and P_AUTH_UPDATE 0
										        // selects the second marker.
										        if (resolve("%P_AUTH_CREATE%").equals("0") && !resolve("%P_AUTH_UPDATE%").equals("0")) {
										            // Every marker is a fixed entry with locked 1, size
										            // 0 and only auth_read set to 1.
										            print ("<resource name=\"_alleen_wijzigen.txt\" created=\"\" modified=\"\" url=\"\" doc_id=\"\" locked=\"1\" size=\"0\" auth_create=\"0\" auth_read=\"1\" auth_update=\"0\" auth_delete=\"0\">");
										            print ("</resource>");
    									        }
    									        else {
										            if (!resolve("%P_AUTH_CREATE%").equals("0") && resolve("%P_AUTH_UPDATE%").equals("0")) {
										                print ("<resource name=\"_alleen_aanmaken.txt\" created=\"\" modified=\"\" url=\"\" doc_id=\"\" locked=\"1\" size=\"0\" auth_create=\"0\" auth_read=\"1\" auth_update=\"0\" auth_delete=\"0\">");
										                print ("</resource>");
									    	        } 	
										        else {
										            if (resolve("%P_AUTH_CREATE%").equals("0") && resolve("%P_AUTH_UPDATE%").equals("0")) {
										                print ("<resource name=\"_alleen_lezen.txt\" created=\"\" modified=\"\" url=\"\" doc_id=\"\" locked=\"1\" size=\"0\" auth_create=\"0\" auth_read=\"1\" auth_update=\"0\" auth_delete=\"0\">");
										                print ("</resource>");
    									        }
										            else {
										            // The lock marker applies only when create and
										            // update are both non-zero and p_locked is 1;
										            // otherwise no marker is printed.
										            if (resolve("%p_locked%").equals("1")) {
											                print ("<resource name=\"_locked.txt\" created=\"\" modified=\"\" url=\"\" doc_id=\"\" locked=\"1\" size=\"0\" auth_create=\"0\" auth_read=\"1\" auth_update=\"0\" auth_delete=\"0\">");
											                print ("</resource>");
											            }
												    	    }
						        	            }
					       	        }
				 	                // Closes the folder element opened for the listed path.
				 	                print ("</folder>");
			    	            }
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
	 * No translation rows are defined, so no label text is looked up in this dialog.
	 */
	private static final String[][] cTranslations = {
	};
}
