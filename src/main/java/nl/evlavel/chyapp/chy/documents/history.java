/*
 * Shows the version history of one document. loadSection checks the role, then runs a permission
 * query for the user and a list query named "list" for the document in P_DOC_ID. dialogSection
 * loops over "list" to print one table row per version with title, creator, date and a link that
 * opens that version. submitSection only repeats the role check and language lookup.
 */
package nl.evlavel.chyapp.chy.documents;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * The history JAVA-dialogue.
 * 
 * Functional description:
 * Lists all document versions by original document id
 */

public class history extends Dialog
{
   /**
    * Column index into cTranslations, set at the start of each section.
    */
   private int iLanguageIdx;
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
      // Same comma-wrapped test as folder_addedit: a null annotation skips it, an empty role
      // throws, and the role must match a whole entry of the list.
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
      // 1 selects the Dutch column of cTranslations, 2 the English one, 0 the key.
      iLanguageIdx = getLanguageIdx(cLanguages);
      // Only a default branch exists, so every database type runs the same two queries.
      switch (getDatabaseType())
      {
         default:
         /* 
          * DESC: Doc auth for this user
          */
         Sql lSql1 = newSql();
         // Named getauth_l; passes user, auth context and instance ids to get_permissions to read
         // the five auth flags.
         lSql1.setId("getauth_l");
         lSql1.start();
         lSql1.append("SELECT\n");
         lSql1.append("auth_create,\n");
         lSql1.append("auth_read,\n");
         lSql1.append("auth_update,\n");
         lSql1.append("auth_inactive,\n");
         lSql1.append("auth_delete\n");
         lSql1.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql1.addParameters(resolve("%P_AUTH_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql1.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql1.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
         lSql1.finish();
         /* 
          * DESC: The SQL components
          */
         Sql lSql2 = newSql();
         // Named "list" so the Loop in dialogSection can iterate its rows.
         lSql2.setId("list");
         lSql2.start();
         lSql2.append("select\n");
         lSql2.append("d.doc_id,\n");
         lSql2.append("d.doc_title,\n");
         lSql2.append("d.doc_desc,\n");
         lSql2.append("d.version_id,\n");
         lSql2.append("d.version_nr,\n");
         lSql2.append("d.is_last last_version,\n");
         lSql2.append("d.created_by,\n");
         lSql2.append("to_char(d.created_date, 'dd-mm-yyyy hh24:mi') created_date,\n");
         // doctype is 1 for names ending in .fo, e.g. "a.fo", and 0 otherwise.
         lSql2.append("case when d.doc_name like '%.fo' then 1 else 0 end doctype,\n");
         // The four parameters bind in call order to the four ?: document store base, DAV base,
         // document id, user id.
         lSql2.addParameters(resolve("%DOCSTORE_BASE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         // docpath prefixes DOCSTORE_BASE to doc_name, with nvl turning a null name into ''.
         lSql2.append("(?||nvl(d.doc_name,'')) docpath,\n");
         lSql2.append("xam_documents.strip_filename(d.doc_name) file_ext,\n");
         lSql2.addParameters(resolve("%WEBDAV_BASE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         // web_dav_path is WEBDAV_BASE followed by the history path of this version; dialogSection
         // uses it as the open link.
         lSql2.append("? || xam_documents.dav_getpath_history(d.version_id) web_dav_path,\n");
         lSql2.append("(nvl(d.doc_name,'')) doc_name,\n");
         lSql2.append("d.locked\n");
         lSql2.addParameters(resolve("%P_DOC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql2.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql2.append("from xam_documents.list_history(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?)) d\n");
         lSql2.finish();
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
      
      // The dialogue name joins the translated history title with DOCTYPE_NAME.
      print("<diag revision=\"$Revision: 1.2 $\" name=\""+cTranslations[0][iLanguageIdx]+" "+resolve("%DOCTYPE_NAME%")+"\" klantlogo=\""+resolve("%COMM_LOGO%")+"\" id=\""+resolve("%cddid%")+"\" debug=\""+resolve("%DD_DIAG_DEBUG%")+"\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve("%DD_SUB_NAME%")+"\">");
      print("<grid header=\"Historie\">");
      print("<attrset>");
      // Four header cells, so each item below prints four labels in the same order.
      print("<attr fieldtype=\"table_list\" width=\"100%\">");
      print("<header>");
      print("Document");
      print("</header>");
      print("<header>");
      print("Aangemaakt door");
      print("</header>");
      print("<header>");
      print("Aangemaakt op");
      print("</header>");
      print("<header>");
      print("Openen");
      print("</header>");
      Loop lLoop25 = newLoop();
      lLoop25.setOver("list");
      // Iterates the rows of the "list" query; inside, the upper-case column names are resolved
      // per row.
      lLoop25.start();
      while (lLoop25.isTrue())
      {
         print("<item value=\""+resolve("%VERSION_ID%")+"\">");
         // Rows without VERSION_NR get an empty label so each row still has four cells.
         if (!resolve("%VERSION_NR%").equals(""))
         {
            print("<label>");
            // E.g. title "Report" with version 3 prints "Report (v3)".
            print(""+resolve("%DOC_TITLE%")+" (v"+resolve("%VERSION_NR%")+")");
            print("</label>");
         }
         else
         {
            print("<label>");
            print("</label>");
         }
         print("<label>");
         print(""+resolve("%CREATED_BY%")+"");
         print("</label>");
         print("<label>");
         print(""+resolve("%CREATED_DATE%")+"");
         print("</label>");
         if (!resolve("%VERSION_NR%").equals(""))
         {
            // The icon class appends FILE_EXT, e.g. "pdf" gives "icon-file icon-pdf"; the link
            // opens WEB_DAV_PATH in a new window.
            print("<label width=\"16px\" detailscall=\""+resolve("%WEB_DAV_PATH%")+"\" target=\"_blank\" linkclass=\"icon-file icon-"+resolve("%FILE_EXT%")+"\">");
            print("</label>");
         }
         else
         {
            print("<label>");
            print("</label>");
         }
         print("</item>");
      }
      lLoop25.finish();
      print("</attr>");
      print("</attrset>");
      print("</grid>");
      print("<attrset>");
      // The back button reuses the Cancel.cmd translation and links to endstream with the current
      // cmode.
      print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""+cTranslations[1][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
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
      // Nothing is written or redirected here; the section ends after the role check and language
      // lookup.
      iLanguageIdx = getLanguageIdx(cLanguages);
   }
   
   /**
    * Index 0 is null to line up with the key column of cTranslations.
    */
   private static final String[] cLanguages = 
   {
      null, "nl", "en"
   };
   /**
    * Row 0 is the dialogue title, row 1 the back button label.
    */
   private static final String cTranslations[][] =
   {
      /*
       * Please use the keys when specifying a translation (showing the language array)
       */
      /*                key                         nl                en */
      new String[] {"DocumentHistory.cap",  "Document versies",  "Document versions"},
      new String[] {"Cancel.cmd",           "Annuleer",          "Cancel"} 
   };
}
