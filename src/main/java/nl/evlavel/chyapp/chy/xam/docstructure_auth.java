/*
 * Shows and saves per-role create, read, update and delete rights for one document structure. Each
 * section first checks the caller's role against the optional "role" annotation. loadSection
 * copies P_STRUCTURE_ID and queries the structure and the role list. dialogSection prints a table
 * with one checkbox row per role from the "roles" query. submitSection sends each posted row to a
 * stored function, but only when the target is "save", and then redirects.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * One dialog whose three section overrides share the language index and role string fields below.
 */
public class docstructure_auth extends Dialog
{
  /**
   * Column into every cTranslations row, set from cLanguages at the start of each section.
   */
  private int iLanguageIdx;
  
  /**
   * Comma-separated list of allowed roles taken from the "role" annotation; null means no role
   * check is made.
   */
  private String iAuthRoles;
  
  private static Logger log4j = Log4jUtil.createLogger();
  
  @Override
  protected void initialize()
  {
    // Runs the dialog with legacy mode switched off.
    setLegacyMode(false);
  }
  
  @Override
  protected void loadSection()
  {
    // The role gate is repeated in every section, so it applies whichever section runs.
    this.iAuthRoles = getAnnotation("role");
    if (this.iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + this.iAuthRoles);
      // A null or empty current role is refused before the list is searched.
      if ((lRole == null) || (lRole.equals(""))) { throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); }
      // Both sides are wrapped in commas so only whole entries match: with roles "admin,editor",
      // role "editor" finds ",editor," and passes, while "edit" finds nothing and throws. Entries
      // with spaces after the commas will not match.
      if (!(","+this.iAuthRoles+",").contains(","+lRole+",")) { throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    // cLanguages has as many slots as each cTranslations row has columns, so the index it yields
    // picks a column.
    this.iLanguageIdx = getLanguageIdx(cLanguages);
    Sql lSql;
    Assign lAssign1 = newAssign();
    lAssign1.start();
    // Copies the resolved P_STRUCTURE_ID into a variable of the same name before the queries bind
    // it.
    lAssign1.assign("P_STRUCTURE_ID", "" + resolve("%P_STRUCTURE_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign1.finish();
    // Selects the structure_id and name columns, the same names the dialog header resolves as
    // %structure_id% and %name%.
    lSql = newSql();
    lSql.start();
    lSql.append("select\n");
    lSql.append("structure_id,\n");
    lSql.append("name\n");
    lSql.append("from xam_doc_structure\n");
    // The value is bound before the text holding its "?" is appended, and kp_util.sanatizenumber
    // wraps the bound value in the SQL.
    lSql.addParameters(resolve("%P_STRUCTURE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql.append("where structure_id = kp_util.sanatizenumber(?)\n");
    lSql.finish();
    lSql = newSql();
    // The id "roles" is what the dialogSection loop iterates over.
    lSql.setId("roles");
    lSql.start();
    lSql.append("select\n");
    lSql.append("r.role_id,\n");
    lSql.append("r.role_name,\n");
    lSql.append("a.auth_create,\n");
    lSql.append("a.auth_read,\n");
    lSql.append("a.auth_update,\n");
    lSql.append("a.auth_delete\n");
    lSql.append("from xam_roles r\n");
    lSql.addParameters(resolve("%P_STRUCTURE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // The join is a left outer join with the structure filter in its ON clause, so every role is
    // listed. Roles with no rights row for this structure get null auth columns.
    lSql.append("left outer join xam_doc_structure_auth a on a.role_id = r.role_id and a.structure_id=kp_util.sanatizenumber(?)\n");
    // Sorts by the second selected column, role_name.
    lSql.append("order by 2\n");
    lSql.finish();
  }
  
  @Override
  protected void dialogSection()
  {
    this.iAuthRoles = getAnnotation("role");
    if (this.iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + this.iAuthRoles);
      if ((lRole == null) || (lRole.equals(""))) { throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); }
      if (!(","+this.iAuthRoles+",").contains(","+lRole+",")) { throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    this.iLanguageIdx = getLanguageIdx(cLanguages);
    // The caption joins translation row 0 with the structure name and id. css resolves the nested
    // %%cmode%_CSS%: the inner %cmode% is resolved first, and its result names the variable that
    // is then read.
    print("<diag revision=\"$Revision: 1.2 $\" name=\"" + this.cTranslations[0][this.iLanguageIdx] + " " + resolve("%name%") + " [" + resolve("%structure_id%") + "]" + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
    print("<attrset>");
    print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + this.cTranslations[1][this.iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
    print("</attr>");
    print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + this.cTranslations[2][this.iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
    print("<content>");
    print(resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%") + "");
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hidden\" id=\"P_STRUCTURE_ID\">");
    print("<content>");
    print("" + resolve("%P_STRUCTURE_ID%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The list id RIGHTS is the name submitSection loops over when the form comes back.
    print("<attr fieldtype=\"table_list\" id=\"RIGHTS\" fspan=\"2\">");
    print("<header>");
    print("Functie");
    print("</header>");
    print("<header>");
    print("" + this.cTranslations[3][this.iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + this.cTranslations[4][this.iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + this.cTranslations[5][this.iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + this.cTranslations[6][this.iLanguageIdx] + "");
    print("</header>");
    // A header item with value "0" holds only toggle buttons, and submitSection skips the "0"
    // value.
    print("<item value=\"0\">");
    print("<label>");
    print("</label>");
    print("<label attrset=\"true\">");
    print("<attr fieldtype=\"onclick_button\" class=\"btn-link\" button_label=\"Toggle\">");
    print("<content>");
    // The 'endswith' argument makes each button act on every checkbox whose id ends with the
    // suffix, so one click covers that column for all roles.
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
    print("togglecheckboxes(&apos;RIGHTS_DELETE&apos;, &apos;endswith&apos;);");
    print("</content>");
    print("</attr>");
    print("</label>");
    print("</item>");
    // Prints one item per row of the "roles" query, keyed by ROLE_ID.
    Loop lLoop66 = newLoop();
    lLoop66.setOver("roles");
    for (lLoop66.start(); lLoop66.isTrue();)
    {
      print("<item value=\"" + resolve("%ROLE_ID%") + "\">");
      print("<label>");
      print("" + resolve("%ROLE_NAME%") + "");
      print("</label>");
      print("<label attrset=\"true\">");
      // Checkbox ids are built as ROLE_ID plus a suffix, so role 7 gets 7_RIGHTS_CREATE.
      // submitSection rebuilds that name to read the posted value.
      print("<attr fieldtype=\"checkbox\" id=\"" + resolve("%ROLE_ID%") + "_RIGHTS_CREATE\">");
      print("<item value=\"1\" label=\"\">");
      print("</item>");
      print("<content>");
      // The stored AUTH_CREATE value fills the checkbox content, which the checkbox compares with
      // its single item value "1".
      print("" + resolve("%AUTH_CREATE%") + "");
      print("</content>");
      print("</attr>");
      print("</label>");
      print("<label attrset=\"true\">");
      print("<attr fieldtype=\"checkbox\" id=\"" + resolve("%ROLE_ID%") + "_RIGHTS_READ\">");
      print("<item value=\"1\" label=\"\">");
      print("</item>");
      print("<content>");
      print("" + resolve("%AUTH_READ%") + "");
      print("</content>");
      print("</attr>");
      print("</label>");
      print("<label attrset=\"true\">");
      print("<attr fieldtype=\"checkbox\" id=\"" + resolve("%ROLE_ID%") + "_RIGHTS_UPDATE\">");
      print("<item value=\"1\" label=\"\">");
      print("</item>");
      print("<content>");
      print("" + resolve("%AUTH_UPDATE%") + "");
      print("</content>");
      print("</attr>");
      print("</label>");
      print("<label attrset=\"true\">");
      print("<attr fieldtype=\"checkbox\" id=\"" + resolve("%ROLE_ID%") + "_RIGHTS_DELETE\">");
      print("<item value=\"1\" label=\"\">");
      print("</item>");
      print("<content>");
      print("" + resolve("%AUTH_DELETE%") + "");
      print("</content>");
      print("</attr>");
      print("</label>");
      print("</item>");
    }
    lLoop66.finish();
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }
  
  @Override
  protected void submitSection()
  {
    this.iAuthRoles = getAnnotation("role");
    if (this.iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + this.iAuthRoles);
      if ((lRole == null) || (lRole.equals(""))) { throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); }
      if (!(","+this.iAuthRoles+",").contains(","+lRole+",")) { throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    this.iLanguageIdx = getLanguageIdx(cLanguages);
    // An empty RIGHTS means no rows were posted, so no stored function is called.
    if (!resolve("%RIGHTS%").equals(""))
    {
      Loop lLoop68 = newLoop();
      lLoop68.setOver("RIGHTS");
      for (lLoop68.start(); lLoop68.isTrue();)
      {
        // Skips the toggle header row (value "0"). The stored function runs only when the target
        // is "save".
        if ((!resolve("%RIGHTS%").equals("0")) && 
          (",save,".contains("," + getTarget() + ",")))
        {
          Sql lSql;
          lSql = newSql();
          lSql.start();
          // The OUT number is registered first because it binds to the leading "? =" of the call.
          lSql.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
          lSql.append("{ ? = call xam_documents.set_structure_permissions(\n");
          lSql.addParameters(resolve("%P_STRUCTURE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql.append("kp_util.sanatizenumber(?),\n");
          lSql.addParameters(resolve("%RIGHTS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql.append("kp_util.sanatizenumber(?),\n");
          // The nested name resolves the inner %RIGHTS% first. For row 7 it reads
          // %7_RIGHTS_CREATE%, the value posted by that row's checkbox.
          lSql.addParameters(resolve("%%RIGHTS%_RIGHTS_CREATE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql.append("kp_util.sanatizenumber(?),\n");
          lSql.addParameters(resolve("%%RIGHTS%_RIGHTS_READ%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql.append("kp_util.sanatizenumber(?),\n");
          lSql.addParameters(resolve("%%RIGHTS%_RIGHTS_UPDATE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql.append("kp_util.sanatizenumber(?),\n");
          lSql.addParameters(resolve("%%RIGHTS%_RIGHTS_DELETE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql.append("kp_util.sanatizenumber(?)\n");
          lSql.append(")}\n");
          lSql.finish();
        }
      }
      lLoop68.finish();
    }
    // The comma wrap means only the exact target "save" matches. An empty target gives ",," and
    // does not match.
    if (",save,".contains("," + getTarget() + ","))
    {
      Redirect lRedirect69 = newRedirect();
      lRedirect69.start();
      // cmode is URL-escaped here because it goes into a query string, not into markup.
      lRedirect69.append("cddid=endstream&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "");
      lRedirect69.finish();
      return;
    }
  }
  
  private static final String[] cLanguages = { null, "nl", "en" };
  
  /**
   * Each row is a key followed by one text per cLanguages slot. Rows 0 to 6 are used, in turn, for
   * the caption, the save and back buttons and the four column headers.
   */
  private static final String[][] cTranslations = { { "XAMContextAuth.cap", "Authorisaties", "" }, { "Save.cmd", "Opslaan", "Save" }, { "Cancel.cmd", "Annuleer", "Cancel" }, { "XAMRightsCreate", "Maken", "Create" }, { "XAMRightsView", "Tonen", "View" }, { "XAMRightsEdit", "Wijzigen", "Edit" }, { "XAMRightsInActive", "Verwijderen", "Delete" } };
}
