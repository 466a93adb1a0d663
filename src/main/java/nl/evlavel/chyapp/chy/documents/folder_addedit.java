/*
 * Drives a dialogue that adds, renames or soft-deletes a document folder. loadSection checks the
 * role, copies path, folder id and instance id into flash scope, reads the folder's current name
 * and sets P_MODE to ADD, DEL or EDIT with a matching title. dialogSection renders the name field,
 * hidden path and P_MODE fields, and a save or delete button whose ids submitSection tests through
 * getTarget. submitSection branches on the posted P_MODE and runs the matching database call. For
 * EDIT and DEL it also refreshes the per-instance session path, and after save or delete it
 * redirects to endstream.
 */
package nl.evlavel.chyapp.chy.documents;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * The folder_addedit JAVA-dialogue.
 * 
 * Functional desciption:
 * This dialogue is used to manipulate the documents-folder structure.
 */

public class folder_addedit extends Dialog
{
   /**
    * Column index into cTranslations, recomputed at the start of every section before any lookup.
    */
   private int iLanguageIdx;
   /**
    * Comma-separated list of allowed roles read from the "role" annotation, reread in each
    * section.
    */
   private String iAuthRoles;

   
   private static Logger log4j = Log4jUtil.createLogger();
   
   /**
    * initialize (optional)
    * Method that is called initially if the dialog is created at runtime.
    */
   protected void initialize ()
   {
      /*
       * Sets whether this dialog should use predfined (legacy)
       * grid layouts.
       */
      setLegacyMode(false);
      
      /*
       * Legacy authorisation role annotation
       */
      setAnnotation("role", "user");
   }

   /**
    * Load - section
    */
   protected void loadSection ()
   {
      // legacy authorisation block
      iAuthRoles = getAnnotation("role");
      // A null annotation skips the whole check; initialize sets it to "user", so the check runs
      // here.
      if (iAuthRoles != null)
      {
         String lRole = getRole();
         log4j.info("Current role: "+getRole());
         log4j.info("Required roles: "+iAuthRoles);
         // A missing or empty role is rejected before any comparison with the allowed list.
         if (lRole==null || lRole.equals(""))
         {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         }
         else
         {
            // Wrapping both sides in commas matches whole entries only: with allowed roles "user",
            // role "user" gives ",user," and passes, while "superuser" gives ",superuser," and is
            // rejected.
            if (!(","+iAuthRoles+",").contains(","+lRole+","))
            {
               throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
         }
      }
      // This value indexes the cTranslations columns: 1 picks the Dutch text, 2 the English, and 0
      // would give the key string.
      iLanguageIdx = getLanguageIdx(cLanguages);
      
      /* 
       * DESC: The assign components
       */
      Assign lAssign1 = newAssign();
      // Copies path, P_FOLDER_ID and P_INSTANCE_ID, unescaped, into flash scope under the same
      // names that dialogSection and submitSection later resolve.
      lAssign1.setScope("flash");
      lAssign1.start();
      lAssign1.assign("path", ""+resolve("%path%", Dialog.ESCAPING.NONE)+"");
      lAssign1.assign("P_FOLDER_ID", ""+resolve("%P_FOLDER_ID%", Dialog.ESCAPING.NONE)+"");
      lAssign1.assign("P_INSTANCE_ID", ""+resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE)+"");
      lAssign1.finish();
      /* 
       * DESC: The SQL components
       */
      Sql lSql2 = newSql();
      // Selects the folder's id and current name for the edit and delete forms; dialogSection
      // prints %name% as the name field content.
      lSql2.start();
      lSql2.append("select\n");
      lSql2.append("folder_id,\n");
      lSql2.append("name\n");
      lSql2.append("from xam_doc_folder\n");
      // Parameters fill the ? placeholders in the order addParameters is called, so calling it
      // before the where text is appended still binds the single placeholder.
      lSql2.addParameters(resolve("%P_FOLDER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql2.append("where folder_id = kp_util.sanatizenumber(?)\n");
      lSql2.finish();
      // An empty folder id means a new folder; this test comes first, so action=delete without a
      // folder id still yields ADD.
      if (resolve("%P_FOLDER_ID%").isEmpty())
      {
         Assign lAssign3 = newAssign();
         lAssign3.start();
         lAssign3.assign("P_MODE", "ADD");
         lAssign3.finish();
         Assign lAssign4 = newAssign();
         lAssign4.start();
         // Column 0 holds the key, so with index 2 this yields "Add folder" and with index 1 "Map
         // toevoegen".
         lAssign4.assign("DIAG_TITLE", ""+cTranslations[0][iLanguageIdx]+"");
         lAssign4.finish();
      }
      else if (resolve("%action%").equals("delete"))
      {
         // Delete mode shows the name read-only and makes dialogSection offer a delete button
         // instead of save.
         Assign lAssign5 = newAssign();
         lAssign5.start();
         lAssign5.assign("P_MODE", "DEL");
         lAssign5.finish();
         Assign lAssign6 = newAssign();
         lAssign6.start();
         lAssign6.assign("DIAG_TITLE", "Map verwijderen");
         lAssign6.finish();
         Assign lAssign7 = newAssign();
         lAssign7.start();
         lAssign7.assign("READONLY", "true");
         lAssign7.finish();
      }
      else
      {
         // Any request with a folder id and no delete action edits the existing folder.
         Assign lAssign8 = newAssign();
         lAssign8.start();
         lAssign8.assign("P_MODE", "EDIT");
         lAssign8.finish();
         Assign lAssign9 = newAssign();
         lAssign9.start();
         lAssign9.assign("DIAG_TITLE", "Map wijzigen");
         lAssign9.finish();
      }
   }
   
   /**
    * Dialog - section
    */
   protected void dialogSection ()
   {
      // legacy authorisation block
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null)
      {
         String lRole = getRole();
         log4j.info("Current role: "+getRole());
         log4j.info("Required roles: "+iAuthRoles);
         if (lRole==null || lRole.equals(""))
         {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         }
         else
         {
            if (!(","+iAuthRoles+",").contains(","+lRole+","))
            {
               throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
         }
      }
      iLanguageIdx = getLanguageIdx(cLanguages);
      
      // The dialogue name joins the title chosen in loadSection with the current path.
      print("<diag revision=\"$Revision: 1.4 $\" name=\""+resolve("%DIAG_TITLE%")+" "+resolve("%path%")+"\" klantlogo=\""+resolve("%COMM_LOGO%")+"\" id=\""+resolve("%cddid%")+"\" debug=\""+resolve("%DD_DIAG_DEBUG%")+"\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve("%DD_SUB_NAME%")+"\">");
      print("<grid class=\"explorer_tool\">");
      // The feedback row is printed only when FEEDBACK_OK is non-empty.
      if (!resolve("%FEEDBACK_OK%").equals(""))
      {
         print("<attrset>");
         print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
         print("<content>");
         print(""+resolve("%FEEDBACK_OK%")+"");
         print("</content>");
         print("</attr>");
         print("</attrset>");
      }
      print("<attrset>");
      // validate length|1|256 requires 1 to 256 characters; READONLY is "true" in delete mode, set
      // by loadSection.
      print("<attr fieldtype=\"text\" id=\"P_NAME\" label=\""+cTranslations[1][iLanguageIdx]+"\" validate=\"length|1|256\" readonly=\""+resolve("%READONLY%")+"\">");
      print("<content>");
      print(""+resolve("%name%")+"");
      print("</content>");
      print("</attr>");
      print("<attr fieldtype=\"hidden\" id=\"path\">");
      print("<content>");
      print(""+resolve("%path%")+"");
      print("</content>");
      print("</attr>");
      // Posting P_MODE back as a hidden field is what lets submitSection choose its branch.
      print("<attr fieldtype=\"hidden\" id=\"P_MODE\">");
      print("<content>");
      print(""+resolve("%P_MODE%")+"");
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("</grid>");
      print("<attrset>");
      // The ids "delete" and "save" are the names submitSection compares with getTarget.
      if (resolve("%P_MODE%").equals("DEL"))
      {
         print("<attr fieldtype=\"submit_button\" id=\"delete\" button_label=\""+cTranslations[2][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
         print("</attr>");
      }
      else
      {
         print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\""+cTranslations[3][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
         print("</attr>");
      }
      // Cancel is a URL button to endstream carrying the current cmode, not a submit button.
      print("<attr fieldtype=\"hard_url_button\" id=\"cancel\" button_label=\""+cTranslations[4][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
      print("<content>");
      print(""+resolve("%DD_URL%")+"=endstream&amp;cmode="+resolve("%cmode%")+"");
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("</diag>");
   }
   
   /**
    * Submit - section
    */
   protected void submitSection ()
   {
      // legacy authorisation block
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null)
      {
         String lRole = getRole();
         log4j.info("Current role: "+getRole());
         log4j.info("Required roles: "+iAuthRoles);
         if (lRole==null || lRole.equals(""))
         {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         }
         else
         {
            if (!(","+iAuthRoles+",").contains(","+lRole+","))
            {
               throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
         }
      }
      iLanguageIdx = getLanguageIdx(cLanguages);
      // ADD acts only for the save target; other targets fall through to the redirect test at the
      // end.
      if (resolve("%P_MODE%").equals("ADD"))
      {
         if (",save,".contains(","+getTarget()+","))
         {
            /* 
             * DESC: DAV listing of the new folder path
             */
            Sql lSql32 = newSql();
            lSql32.start();
            // Lists DAV items at path joined with the new name, e.g. path "/a/" and name "b" give
            // "/a/b"; the path, name and user id fill the three ? in that order.
            lSql32.append("select item_name\n");
            lSql32.append("from xam_documents.dav_list (\n");
            lSql32.addParameters(resolve("%path%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql32.addParameters(resolve("%P_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql32.append("? || ?,\n");
            lSql32.append("2::numeric,\n");
            lSql32.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql32.append("kp_util.sanatizenumber(?)\n");
            lSql32.append(")\n");
            lSql32.finish();
         }
      }
      else if (resolve("%P_MODE%").equals("EDIT"))
      {
         /* 
          * DESC: The SQL components
          */
         Sql lSql33 = newSql();
         lSql33.start();
         // EDIT runs without checking the target: calls folder_addedit with folder id, new name,
         // three nulls and user id, selecting p_result.
         lSql33.append("select p_result from xam_documents.folder_addedit(\n");
         lSql33.addParameters(resolve("%P_FOLDER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql33.append("kp_util.sanatizenumber(?),\n");
         lSql33.addParameters(resolve("%P_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql33.append("?,\n");
         lSql33.append("null,\n");
         lSql33.append("null,\n");
         lSql33.append("null,\n");
         lSql33.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql33.append("kp_util.sanatizenumber(?)\n");
         lSql33.append(")\n");
         lSql33.finish();
         /* 
          * DESC: The SQL components
          */
         Sql lSql34 = newSql();
         lSql34.start();
         // The result is aliased new_path so the following assignment can resolve %new_path%.
         lSql34.addParameters(resolve("%P_FOLDER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql34.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql34.append("select xam_documents.build_folder_path(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?)) new_path\n");
         lSql34.finish();
         Assign lAssign35 = newAssign();
         lAssign35.setScope("session");
         lAssign35.start();
         // The session key is the instance id plus "_sess_path", e.g. instance 7 gives
         // "7_sess_path", so each instance keeps its own path.
         lAssign35.assign(""+resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE)+"_sess_path", ""+resolve("%new_path%", Dialog.ESCAPING.NONE)+"");
         lAssign35.finish();
      }
      else if (resolve("%P_MODE%").equals("DEL"))
      {
         // Sets deleted=1 only when private_allowed with 'D' holds for this user; if it does not,
         // the where clause matches no row and nothing changes.
         if (",delete,".contains(","+getTarget()+","))
         {
            Sql lSql36 = newSql();
            lSql36.start();
            lSql36.addParameters(resolve("%P_FOLDER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql36.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql36.append("update xam_doc_folder set deleted=1 where folder_id=kp_util.sanatizenumber(?) and xam_documents.private_allowed(structure_id, folder_id, kp_util.sanatizenumber(?), 'D')\n");
            lSql36.finish();
         }
         /* 
          * DESC: The SQL components
          */
         Sql lSql37 = newSql();
         // Runs whether or not the target is delete; parent_id is aliased P_FOLDER_ID ahead of the
         // path query that resolves %P_FOLDER_ID%.
         lSql37.start();
         lSql37.addParameters(resolve("%P_FOLDER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql37.append("select parent_id P_FOLDER_ID from xam_doc_folder where folder_id=kp_util.sanatizenumber(?)\n");
         lSql37.finish();
         Sql lSql38 = newSql();
         lSql38.start();
         lSql38.addParameters(resolve("%P_FOLDER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql38.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql38.append("select xam_documents.build_folder_path(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?)) new_path\n");
         lSql38.finish();
         Assign lAssign39 = newAssign();
         lAssign39.setScope("session");
         lAssign39.start();
         lAssign39.assign(""+resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE)+"_sess_path", ""+resolve("%new_path%", Dialog.ESCAPING.NONE)+"");
         lAssign39.finish();
      }
      // Whole-entry comma match: "save" or "delete" redirects, while any other target ends the
      // section without a redirect.
      if (",save,delete,".contains(","+getTarget()+","))
      {
         /* 
          * DESC: The redirect components
          */
         Redirect lRedirect40 = newRedirect();
         lRedirect40.start();
         // cmode is URL-escaped because it goes into a query string.
         lRedirect40.append("cddid=endstream&cmode="+resolve("%cmode%", Dialog.ESCAPING.URL)+"");
         lRedirect40.finish();
         return;
      }
   }
   
   /**
    * Position 0 is null so that positions line up with the cTranslations columns, where column 0
    * is the key.
    */
   private static final String[] cLanguages = 
   {
      null, "nl", "en"
   };
   /**
    * Rows are read by fixed index: 0 add title, 1 name label, 2 delete, 3 save, 4 cancel.
    */
   private static final String cTranslations[][] =
   {
      /*
       * Please use the keys when specifying a translation (showing the language array)
       */
      /*                key                 nl                en */
      new String[] {"FolderAddEdit.cap",  "Map toevoegen", "Add folder"},
      new String[] {"Name.sn",            "Naam",          "Name"},
      new String[] {"Delete.cmd",         "Verwijder",     "Delete"},
      new String[] {"Save.cmd",           "Opslaan",       "Save"},
      new String[] {"Cancel.cmd",         "Annuleer",      "Cancel"} 
   };
}
