/*
 * Builds and handles an editor for the rights each role holds on one ACL, identified by P_ACL_ID.
 * loadSection checks the dialog's role annotation and keeps P_ACL_ID in flash scope. It then asks
 * the database whether the user has the ACL right and, if so, loads each role's rights as the
 * "roles" result. dialogSection writes the screen as XML: when HAS_AUTH_ACL is 1, a save button
 * and a table with one toggle row plus one checkbox row per role, otherwise an error text, and
 * always a back button. submitSection repeats the right check, calls acl_addedit once per
 * submitted role row when the target is save, and then redirects back to this ACL. Every section
 * first recomputes the shared fields iAuthRoles and iLanguageIdx.
 */
package nl.evlavel.chyapp.chy.gen;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class acl_edit extends Dialog {

   /**
    * Column index into each cTranslations row, recomputed from cLanguages at the start of every
    * section before any text is looked up.
    */
   private int iLanguageIdx;


   public acl_edit() {
   }
   
   protected void initialize() {
      setLegacyMode(false);
   }

   protected void loadSection() {
      // The role check runs only when the dialog carries a "role" annotation. Wrapping the list
      // and the role in commas matches whole entries only: with roles "admin,editor", the role
      // "editor" passes because ",admin,editor," contains ",editor,", while "edit" fails.
      iAuthRoles = getAnnotation("role");

      if (iAuthRoles != null){

         String lRole = getRole();

         log4j.info("Current role: "+getRole());
         log4j.info("Required roles: "+iAuthRoles);
                  
         // A null or empty role is rejected before the list is searched, so an unknown role never
         // reaches the contains test.
         if (lRole==null || lRole.equals("")) {
            // Determining the role failed.
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
  
         } else if (!(","+iAuthRoles+",").contains(","+lRole+",")){
            // User is not allowed to view/access this dialogue.
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }

      this.iLanguageIdx = getLanguageIdx(cLanguages);

      // Copies the resolved P_ACL_ID, unescaped, into flash scope under the same name.
      Assign lAssign1 = newAssign();
      lAssign1.setScope("flash");
      lAssign1.start();
         lAssign1.assign("P_ACL_ID",""+resolve("%P_ACL_ID%", ESCAPING.NONE)+"");
      lAssign1.finish();


      // Must run before the HAS_AUTH_ACL test below, because that value comes from the
      // has_auth_acl column of its query.
      loadAclRight();

      // Load the roles with their rights on this ACL
      if ("1".equals(resolve("%HAS_AUTH_ACL%"))) {
         // The id "roles" names the result that the loop in dialogSection iterates, and ordering
         // by role_name fixes the table's row order.
         Sql lSql3 = newSql();
         lSql3.setId("roles");
         lSql3.start();
            lSql3.append("select\n");
            lSql3.append("role_id,\n");
            lSql3.append("role_name,\n");
            lSql3.append("auth_create,\n");
            lSql3.append("auth_read,\n");
            lSql3.append("auth_update,\n");
            lSql3.append("auth_inactive,\n");
            lSql3.append("auth_delete,\n");
            lSql3.append("auth_acl\n");
            // Parameters bind to the ? marks in the order addParameters is called; here the single
            // ? receives P_ACL_ID, which the SQL passes through kp_util.sanatizenumber.
            lSql3.addParameters(resolve("%P_ACL_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            lSql3.append("from gen_authorization.acl_list(kp_util.sanatizenumber(?))\n");
            lSql3.append("order by role_name\n");
         lSql3.finish();
      }

   }

   protected void dialogSection() {
      // Same role check as loadSection, repeated at the start of each section.
      iAuthRoles = getAnnotation("role");

      if (iAuthRoles != null){

         String lRole = getRole();

         log4j.info("Current role: "+getRole());
         log4j.info("Required roles: "+iAuthRoles);

         if (lRole==null || lRole.equals("")) {
            // Determining the role failed.
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

         } else if (!(","+iAuthRoles+",").contains(","+lRole+",")){
            // User is not allowed to view/access this dialogue.
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }

      this.iLanguageIdx = getLanguageIdx(cLanguages);

      // The root element's name joins translation row 0 with ACL_TITLE. The css value is resolved
      // through a name built from cmode, since the inner %cmode% is replaced first.
      print("<diag revision=\"$Revision: 1.3 $\" name=\""+cTranslations[0][iLanguageIdx]+" "+resolve("%ACL_TITLE%")+"\" klantlogo=\""+resolve("%COMM_LOGO%")+"\" id=\""+resolve("%cddid%")+"\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve("%DD_SUB_NAME%")+"\">");

      // The save button and the rights table appear only when the user holds the ACL right;
      // otherwise the error text in the else branch takes their place.
      if ("1".equals(resolve("%HAS_AUTH_ACL%"))) {
      print("<attrset>");
      print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\""+cTranslations[1][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
      print("</attr>");
      print("</attrset>");

      print("<attrset>");
      // Each item value in this table is what submitSection later sees as RIGHTS: 0 for the toggle
      // row, which it skips, and a role id for each role row.
      print("<attr fieldtype=\"table_list\" id=\"RIGHTS\">");
      // Seven headers: a fixed label over the role-name column, then translation rows 2 to 7, in
      // the same order as the checkbox columns below.
      print("<header>");
         print("Functie");
      print("</header>");
      print("<header>");
         print(""+cTranslations[2][iLanguageIdx]+"");
      print("</header>");
      print("<header>");
         print(""+cTranslations[3][iLanguageIdx]+"");
      print("</header>");
      print("<header>");
         print(""+cTranslations[4][iLanguageIdx]+"");
      print("</header>");
      print("<header>");
         print(""+cTranslations[5][iLanguageIdx]+"");
      print("</header>");
      print("<header>");
         print(""+cTranslations[6][iLanguageIdx]+"");
      print("</header>");
      print("<header>");
         print(""+cTranslations[7][iLanguageIdx]+"");
      print("</header>");

      print("<item value=\"0\">");
         print("<label>");
         print("</label>");
         print("<label attrset=\"true\">");
            print("<attr fieldtype=\"onclick_button\" class=\"btn-link\" button_label=\"Toggle\">");
               print("<content>");
                  // The argument is the id suffix shared by every role's create checkbox written
                  // in the loop below, so the toggle can reach the whole column.
                  print("togglecheckboxes(&apos;RIGHTS_CREATE&apos;, &apos;endswith&apos;);");
               print("</content>");
            print("</attr>");
         print("</label>");
         print("<label attrset=\"true\">");
            print("<attr fieldtype=\"onclick_button\" class=\"btn-link\" button_label=\"Toggle\">");
               print("<content>");
                  print("togglecheckboxes(&apos;RIGHTS_READ&apos;, &apos;endswith&apos;);");
               print("</content>");
            print("</attr>");
         print("</label>");
         print("<label attrset=\"true\">");
            print("<attr fieldtype=\"onclick_button\" class=\"btn-link\" button_label=\"Toggle\">");
               print("<content>");
                  print("togglecheckboxes(&apos;RIGHTS_UPDATE&apos;, &apos;endswith&apos;);");
               print("</content>");
            print("</attr>");
         print("</label>");
         print("<label attrset=\"true\">");
            print("<attr fieldtype=\"onclick_button\" class=\"btn-link\" button_label=\"Toggle\">");
               print("<content>");
                  print("togglecheckboxes(&apos;RIGHTS_INACTIVE&apos;, &apos;endswith&apos;);");
               print("</content>");
            print("</attr>");
         print("</label>");
         print("<label attrset=\"true\">");
            print("<attr fieldtype=\"onclick_button\" class=\"btn-link\" button_label=\"Toggle\">");
               print("<content>");
                  print("togglecheckboxes(&apos;RIGHTS_DELETE&apos;, &apos;endswith&apos;);");
               print("</content>");
            print("</attr>");
         print("</label>");
         print("<label attrset=\"true\">");
            print("<attr fieldtype=\"onclick_button\" class=\"btn-link\" button_label=\"Toggle\">");
               print("<content>");
                  print("togglecheckboxes(&apos;RIGHTS_ACL&apos;, &apos;endswith&apos;);");
               print("</content>");
            print("</attr>");
         print("</label>");
      print("</item>");

      // Iterates the "roles" result from loadSection; inside the loop, %ROLE_ID%, %ROLE_NAME% and
      // the AUTH_ values resolve to the current row's columns.
      Loop lLoop82 = newLoop();
      lLoop82.setOver("roles");
      lLoop82.start();
      while (lLoop82.isTrue()) {

      print("<item value=\""+resolve("%ROLE_ID%")+"\">");
         print("<label>");
            print(""+resolve("%ROLE_NAME%")+"");
         print("</label>");
         print("<label attrset=\"true\">");
            // The checkbox id is the role id plus a fixed suffix; role 12 gives 12_RIGHTS_CREATE,
            // the same name submitSection rebuilds from RIGHTS. The single item has value 1, and
            // the content carries the stored auth_create value.
            print("<attr fieldtype=\"checkbox\" id=\""+resolve("%ROLE_ID%")+"_RIGHTS_CREATE\">");
               print("<item value=\"1\" label=\"\">");
               print("</item>");
               print("<content>");
                  print(""+resolve("%AUTH_CREATE%")+"");
               print("</content>");
            print("</attr>");
         print("</label>");
         print("<label attrset=\"true\">");
            print("<attr fieldtype=\"checkbox\" id=\""+resolve("%ROLE_ID%")+"_RIGHTS_READ\">");
               print("<item value=\"1\" label=\"\">");
               print("</item>");
               print("<content>");
                  print(""+resolve("%AUTH_READ%")+"");
               print("</content>");
            print("</attr>");
         print("</label>");
         print("<label attrset=\"true\">");
            print("<attr fieldtype=\"checkbox\" id=\""+resolve("%ROLE_ID%")+"_RIGHTS_UPDATE\">");
               print("<item value=\"1\" label=\"\">");
               print("</item>");
               print("<content>");
                  print(""+resolve("%AUTH_UPDATE%")+"");
               print("</content>");
            print("</attr>");
         print("</label>");
         print("<label attrset=\"true\">");
            // The inactive column comes before delete here, matching header rows 5 and 6.
            print("<attr fieldtype=\"checkbox\" id=\""+resolve("%ROLE_ID%")+"_RIGHTS_INACTIVE\">");
               print("<item value=\"1\" label=\"\">");
               print("</item>");
               print("<content>");
                  print(""+resolve("%AUTH_INACTIVE%")+"");
               print("</content>");
            print("</attr>");
         print("</label>");
         print("<label attrset=\"true\">");
            print("<attr fieldtype=\"checkbox\" id=\""+resolve("%ROLE_ID%")+"_RIGHTS_DELETE\">");
               print("<item value=\"1\" label=\"\">");
               print("</item>");
               print("<content>");
                  print(""+resolve("%AUTH_DELETE%")+"");
               print("</content>");	
            print("</attr>");
         print("</label>");
         print("<label attrset=\"true\">");
            print("<attr fieldtype=\"checkbox\" id=\""+resolve("%ROLE_ID%")+"_RIGHTS_ACL\">");
               print("<item value=\"1\" label=\"\">");
               print("</item>");
               print("<content>");
                  print(""+resolve("%AUTH_ACL%")+"");
               print("</content>");
            print("</attr>");
         print("</label>");
      print("</item>");
      } // loop: rolenames
      lLoop82.finish();
      print("</attr>");
      print("</attrset>");
      } else{
      // Geen rechten om deze page te bekijken
      print("<attrset>");
         // Shown instead of the table when HAS_AUTH_ACL is not 1, with the message from
         // translation row 8.
         print("<attr id=\"feedbackerrortext\" fieldtype=\"feedbackerrortext\" width=\"100%\">");
            print("<content>");
            print(""+cTranslations[8][iLanguageIdx]+"");
            print("</content>");
         print("</attr>");
      print("</attrset>");}


      print("<attrset>");
      // The button label comes from row 9; its content is a target built from DD_URL with the
      // current cmode appended.
      print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""+cTranslations[9][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
      print("<content>");
         // The ampersand is written as &amp; because this text sits inside XML content.
         print(""+resolve("%DD_URL%")+"=endstream&amp;cmode="+resolve("%cmode%")+"");
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("</diag>");

   }

   /** Sets HAS_AUTH_ACL: 1 when the user may change the rights on P_ACL_ID. */
   private void loadAclRight()
   {
      // The CASE returns 1 for the role sysadm whatever the stored rights are; for any other role
      // it returns auth_acl from acl_get. The first bound value fills the ? in the WHEN, and the
      // user id and ACL id then fill acl_get's two ? marks in that order.
      Sql lSql2 = newSql();
      lSql2.start();
         lSql2.append("select\n");
         lSql2.append("case\n");
            lSql2.addParameters(resolve("%cuserrole%", ESCAPING.NONE), Sql.InOutType.IN);
            lSql2.append("when ?='sysadm' then 1\n");
            lSql2.append("else auth_acl\n");
         lSql2.append("end has_auth_acl\n");
         lSql2.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
         lSql2.addParameters(resolve("%P_ACL_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            lSql2.append("from gen_authorization.acl_get(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
      lSql2.finish();
   }

   protected void submitSection() {
      // Same role check as the other sections.
      iAuthRoles = getAnnotation("role");

      if (iAuthRoles != null){

         String lRole = getRole();

         log4j.info("Current role: "+getRole());
         log4j.info("Required roles: "+iAuthRoles);

         if (lRole==null || lRole.equals("")) {
            // Determining the role failed.
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

         } else if (!(","+iAuthRoles+",").contains(","+lRole+",")){
            // User is not allowed to view/access this dialogue.
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }

      this.iLanguageIdx = getLanguageIdx(cLanguages);

      // The ACL right on this ACL gates the save as it gates the editor in dialogSection.
      loadAclRight();

      // An empty RIGHTS value or a missing ACL right skips saving entirely, but a save still
      // redirects below.
      if ("1".equals(resolve("%HAS_AUTH_ACL%")) && !resolve("%RIGHTS%").equals("")) {
         // Each pass makes %RIGHTS% resolve to one submitted entry. The toggle row's value 0 is
         // skipped, and only a save target writes anything.
         Loop lLoop92 = newLoop();
         lLoop92.setOver("RIGHTS");
         lLoop92.start();
         while (lLoop92.isTrue()) {
            if (!resolve("%RIGHTS%").equals("0") && ",save,".contains(","+getTarget()+",")) {
            Sql lSql91 = newSql();
            lSql91.start();
            // The OUT number is bound first because it fills the leading ? of the call, which
            // takes the function's result.
            lSql91.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
            lSql91.append("{ ? = call gen_authorization.acl_addedit(\n");
               // Binds the ACL id, then the role id, then that role's checkbox values through
               // nested names: with RIGHTS 12, %%RIGHTS%_RIGHTS_CREATE% becomes
               // %12_RIGHTS_CREATE%. The binding order must follow acl_addedit's parameters:
               // create, read, update, delete, inactive, acl.
               lSql91.addParameters(resolve("%P_ACL_ID%", ESCAPING.NONE), Sql.InOutType.IN);
               lSql91.append("kp_util.sanatizenumber(?),\n");
               lSql91.addParameters(resolve("%RIGHTS%", ESCAPING.NONE), Sql.InOutType.IN);
               lSql91.append("kp_util.sanatizenumber(?),\n");
               lSql91.addParameters(resolve("%%RIGHTS%_RIGHTS_CREATE%", ESCAPING.NONE), Sql.InOutType.IN);
               lSql91.append("kp_util.sanatizenumber(?),\n");
               lSql91.addParameters(resolve("%%RIGHTS%_RIGHTS_READ%", ESCAPING.NONE), Sql.InOutType.IN);
               lSql91.append("kp_util.sanatizenumber(?),\n");
               lSql91.addParameters(resolve("%%RIGHTS%_RIGHTS_UPDATE%", ESCAPING.NONE), Sql.InOutType.IN);
               lSql91.append("kp_util.sanatizenumber(?),\n");
               lSql91.addParameters(resolve("%%RIGHTS%_RIGHTS_DELETE%", ESCAPING.NONE), Sql.InOutType.IN);
               lSql91.append("kp_util.sanatizenumber(?),\n");
               lSql91.addParameters(resolve("%%RIGHTS%_RIGHTS_INACTIVE%", ESCAPING.NONE), Sql.InOutType.IN);
               lSql91.append("kp_util.sanatizenumber(?),\n");
               lSql91.addParameters(resolve("%%RIGHTS%_RIGHTS_ACL%", ESCAPING.NONE), Sql.InOutType.IN);
               lSql91.append("kp_util.sanatizenumber(?)\n");
            lSql91.append(")}\n");
            lSql91.finish();
            }
         }
         lLoop92.finish();

      }

      // The redirect reopens this dialog for the same ACL. Each value is URL-escaped, unlike the
      // unescaped SQL parameters, and the return ends the section.
      if (",save,".contains(","+getTarget()+",")) {
         Redirect lRedirect93 = newRedirect();
         lRedirect93.start();
            lRedirect93.append("cddid="+resolve("%cddid%", ESCAPING.URL)+"&P_ACL_ID="+resolve("%P_ACL_ID%", ESCAPING.URL)+"&cmode="+resolve("%cmode%", ESCAPING.URL)+"");
         lRedirect93.finish();
         return;
      }

   }

   /**
    * One logger shared by every instance; it records the current and required roles during each
    * role check.
    */
   private static Logger log4j = Log4jUtil.createLogger();

   /**
    * The comma-separated "role" annotation; null means the dialog has no role restriction.
    */
   private String iAuthRoles;

   /**
    * Each cTranslations row is read at the position getLanguageIdx returns for this array. The
    * rows used are 0 for the title, 1 for save, 2 to 7 for the right headers, 8 for the no-rights
    * message and 9 for the back button label.
    */
   private static final String[] cLanguages = {null, "nl", "en"};
   private static final String[][] cTranslations = {
      {"XAMContextAuth.cap", "Authorisaties", ""},
      {"Save.cmd", "Opslaan", "Save"},
      {"XAMRightsCreate", "Maken", "Create"},
      {"XAMRightsView", "Tonen", "View"},
      {"XAMRightsEdit", "Wijzigen", "Edit"},
      {"XAMRightsInActive", "Verwijderen", "Delete"},
      {"XAMRightsDelete", "Definitief verwijderen", "Definitief verwijderen"},
      {"XAMRightsAcl", "XAMRightsAcl", "XAMRightsAcl"},
      {"XAMNotAuthorised.msg", "U hebt geen machtigingen om dit onderdeel te bekijken.", "You are not authorised to view this."},
      {"Cancel.cmd", "Annuleer", "Cancel"} };
}
