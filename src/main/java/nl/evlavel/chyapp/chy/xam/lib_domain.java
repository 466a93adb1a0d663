/*
 * Edits one row of xam_lib_domain, meaning its name, its organisation code and the contexts linked
 * to it, starting from a context id passed in as P_CONTEXT_ID. loadSection finds the domain id
 * stored on that context, then reads the domain's fields, then registers under "context" that
 * context together with the rows xam_contexts.context_list returns for it. dialogSection writes a
 * form with those fields and a multi-select table of the contexts. submitSection calls
 * xam_lib.domain_addedit to add or update the domain, then xam_lib.generate_guid with the selected
 * contexts, and redirects back with the same context id. Every section repeats the role check and
 * language lookup before doing anything else.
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

public class lib_domain extends Dialog
{

    

    @Override
    protected void initialize()
    {
        // No role annotation is set here; the checks below run only when getAnnotation returns a
        // non-null value.
        setLegacyMode(false);
    }

  @Override
  protected void loadSection()
  {
    
    iAuthRoles = getAnnotation("role");
    
    if (iAuthRoles != null) 
    {
      String lRole = getRole();
      log4j.info("Current role: "+getRole());
      log4j.info("Required roles: "+iAuthRoles);
      if ( (lRole == null) || (lRole.equals("")) )
        throw new CheyenneAuthorizationException ("Unauthorized for this dialogue. No active role found...");
      // Whole-entry match: with roles "admin,sysadm", role "admin" passes and "admi" does not.
      if (! ("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException ("Unauthorized for this dialogue");
    }
    
    iLanguageIdx = getLanguageIdx(cLanguages);
    // prepared statement list

    // assignments
    Assign lAssign1 = newAssign();
    // Copies P_CONTEXT_ID, unescaped, into flash scope under the same name.
    lAssign1.setScope("flash");
    lAssign1.start();
    lAssign1.assign("P_CONTEXT_ID", "" + resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign1.finish();

    // This query has no id; it selects lib_domain_id under the alias P_LIB_DOMAIN_ID, the name the
    // next query resolves for its parameter.
    Sql lSql2 = newSql();
    lSql2.start();
    lSql2.append("select\n");
    lSql2.append("lib_domain_id P_LIB_DOMAIN_ID\n");
    lSql2.append("from xam_context\n");
    // Each addParameters call comes just before the append holding its ?, so parameters are added
    // in the order of the ? marks they fill.
    lSql2.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
    lSql2.append("where context_id = kp_util.sanatizenumber(?)\n");
    lSql2.finish();

    // Has to follow lSql2 because its parameter resolves %P_LIB_DOMAIN_ID%, which lSql2 selects
    // under that alias; the columns it returns are names the form fields resolve.
    Sql lSql3 = newSql();
    lSql3.start();
    lSql3.append("select\n");
    lSql3.append("lib_domain_name,\n");
    lSql3.append("lib_organisation,\n");
    lSql3.append("lib_version\n");
    lSql3.append("from xam_lib_domain\n");
    lSql3.addParameters(resolve("%P_LIB_DOMAIN_ID%", Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
    lSql3.append("where lib_domain_id = kp_util.sanatizenumber(?)\n");
    lSql3.finish();
    
    Sql lSql4 = newSql();
    // The first branch of the union returns the starting context itself with level 0 and an empty
    // srt_path; the second adds the rows context_list gives for the same id, joined to their own
    // xam_context row for lib_domain_id and to their type name. P_CONTEXT_ID is bound twice, once
    // for each ?.
    lSql4.setId("context");
    lSql4.start();
    lSql4.append("select\n");
    lSql4.append("context_id,\n");
    lSql4.append("context_name,\n");
    lSql4.append("context_code,\n");
    lSql4.append("(select contexttype_name from xam_contexttype t where t.contexttype_id = xam_context.contexttype_id) contexttype_name,\n");
    // The alias gives this branch a column named level, the same name the second branch takes from
    // c.level and the dialog resolves as LEVEL.
    lSql4.append("0\t\"level\",\n");
    lSql4.append("lib_domain_id,\n");
    lSql4.append("'' srt_path\n");
    lSql4.append("from xam_context\n");
    lSql4.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
    lSql4.append("where context_id = kp_util.sanatizenumber(?)\n");
    lSql4.append("union\n");
    lSql4.append("SELECT\n");
    lSql4.append("c.context_id,\n");
    lSql4.append("c.context_name,\n");
    lSql4.append("c.context_code,\n");
    lSql4.append("ct.contexttype_name,\n");
    lSql4.append("c.level,\n");
    lSql4.append("cl.lib_domain_id,\n");
    lSql4.append("c.srt_path\n");
    lSql4.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
    lSql4.append("FROM xam_contexts.context_list(kp_util.sanatizenumber(?)) c\n");
    lSql4.append("join xam_context cl on cl.context_id = c.context_id\n");
    lSql4.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
    // The ordering applies to the whole union, not to the second branch alone.
    lSql4.append("order by srt_path\n");
    lSql4.finish();
  }

  @Override
  protected void dialogSection()
  {
    
    iAuthRoles = getAnnotation("role");
    
    if (iAuthRoles != null) 
    {
      String lRole = getRole();
      log4j.info("Current role: "+getRole());
      log4j.info("Required roles: "+iAuthRoles);
      if ( (lRole == null) || (lRole.equals("")) )
        throw new CheyenneAuthorizationException ("Unauthorized for this dialogue. No active role found...");
      if (! ("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException ("Unauthorized for this dialogue");
    }
    
    iLanguageIdx = getLanguageIdx(cLanguages);
    // output
    print( "<diag revision=\"$Revision: 1.4 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\""+ resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">" );

    // begin buttons
    print( "<attrset>" );
    print( "<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">" );
    print( "</attr>" );
    // The script button is written only when a domain id is known, since its URL carries
    // P_LIB_DOMAIN_ID; for a new domain the resolve returns an empty string and the button is left
    // out.
    if (!resolve("%P_LIB_DOMAIN_ID%").equals("")){
        print( "<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">" );
        print( "<content>" );
        print( "" + resolve("%DD_URL%") + "=xam.lib_domain_script&amp;P_LIB_DOMAIN_ID=" + resolve("%P_LIB_DOMAIN_ID%") + "&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "" );
        print( "</content>" );
        print( "</attr>" );
    }
    print( "<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">" );
    print( "<content>" );
    print( "" + resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%") + "" );
    print( "</content>" );
    print( "</attr>" );
    // The hidden field sends the current domain id back with the form, and submitSection uses it
    // to choose between a new domain and an existing one.
    print( "<attr fieldtype=\"hidden\" id=\"P_LIB_DOMAIN_ID\">" );
    print( "<content>" );
    print( "" + resolve("%P_LIB_DOMAIN_ID%") + "" );
    print( "</content>" );
    print( "</attr>" );
    print( "</attrset>" );
    // end buttons

    // begin input fields
    print( "<attrset>" );
    print( "<attr fieldtype=\"text\" id=\"LIB_DOMAIN_NAME\" label=\"" + cTranslations[4][iLanguageIdx] + "\" validate=\"length|1|50\">" );
    print( "<content>" );
    print( "" + resolve("%lib_domain_name%") + "" );
    print( "</content>" );
    print( "</attr>" );
    print( "</attrset>" );
    // end input fields

    // begin input fields
    print( "<attrset>" );
    print( "<attr fieldtype=\"text\" id=\"LIB_ORGANISATION\" label=\"" + cTranslations[5][iLanguageIdx] + "\" validate=\"length|1|2\">" );
    print( "<content>" );
    print( "" + resolve("%LIB_ORGANISATION%") + "" );
    print( "</content>" );
    print( "</attr>" );
    print( "</attrset>" );
    // end input fields

    // begin contextlist
    print( "<attrset>" );
    print( "<attr fieldtype=\"table_multi_sel\" id=\"CONTEXT_ID\" width=\"100%\">" );
    // table header & label
    print( "<header>" );
    print( "" + cTranslations[6][iLanguageIdx] + "" );
    print( "</header>" );
    print( "<header>" );
    print( "" + cTranslations[7][iLanguageIdx] + "" );
    print( "</header>" );
    print( "<header>" );
    print( "" + cTranslations[8][iLanguageIdx] + "" );
    print( "</header>" );
    // table content
    Loop lLoop47 = newLoop();
    // Iterates the "context" query from loadSection; rows whose type name is exactly DATA get
    // class "info", and the markup is otherwise the same in both branches.
    lLoop47.setOver("context");
    lLoop47.start();
    while (lLoop47.isTrue())
    {
      if (resolve("%CONTEXTTYPE_NAME%").equals("DATA")){
        print( "<item value=\"" + resolve("%CONTEXT_ID%") + "\" class=\"info\">" );
          // The indent class is built from the row's level, e.g. level 2 gives "paddingleft2"; the
          // starting context has level 0.
          print( "<label class=\"paddingleft" + resolve("%LEVEL%") + "\">" );
          print( "" + resolve("%CONTEXT_NAME%") + "" );
          print( "</label>" );
          // end column
          // begin column
          print( "<label>" );
          print( "" + resolve("%CONTEXTTYPE_NAME%") + "" );
          print( "</label>" );
          // end column

          // begin column
          print( "<label>" );
          print( "" + resolve("%CONTEXT_CODE%") + " [" + resolve("%CONTEXT_ID%") + "]" );
          print( "</label>" );
          print( "</item>" );

      }
      else {
      print( "<item value=\"" + resolve("%CONTEXT_ID%") + "\">" );
      // begin column
      print( "<label class=\"paddingleft" + resolve("%LEVEL%") + "\">" );
      print( "" + resolve("%CONTEXT_NAME%") + "" );
      print( "</label>" );
      // end column
      // begin column
      print( "<label>" );
      print( "" + resolve("%CONTEXTTYPE_NAME%") + "" );
      print( "</label>" );
      // end column

      // begin column
      print( "<label>" );
      print( "" + resolve("%CONTEXT_CODE%") + " [" + resolve("%CONTEXT_ID%") + "]" );
      print( "</label>" );
      print( "</item>" );
      }
    }
    lLoop47.finish();
    // end table content
    
    Loop lLoop50 = newLoop();
    // A second pass over the same rows writes a content element, inside the same table_multi_sel
    // attr, with the id of each context linked to the edited domain, or of every row when there is
    // no domain id. E.g. with P_LIB_DOMAIN_ID 7, a row with lib_domain_id 7 is written and one
    // with 3 is not.
    lLoop50.setOver("context");
    lLoop50.start();
    while (lLoop50.isTrue())
    {
      if (resolve("%P_LIB_DOMAIN_ID%").equals("") || resolve("%P_LIB_DOMAIN_ID%").equals(resolve("%LIB_DOMAIN_ID%")))
      {
        print( "<content>" );
        print( "" + resolve("%CONTEXT_ID%") + "" );
        print( "</content>" );
      }

    }
    lLoop50.finish();
    
    print( "</attr>" );
    print( "</attrset>" );
    // end contextlist

    print( "</diag>" );
  }

  @Override
  protected void submitSection()
  {
    
    iAuthRoles = getAnnotation("role");
    
    if (iAuthRoles != null) 
    {
      String lRole = getRole();
      log4j.info("Current role: "+getRole());
      log4j.info("Required roles: "+iAuthRoles);
      if ( (lRole == null) || (lRole.equals("")) )
        throw new CheyenneAuthorizationException ("Unauthorized for this dialogue. No active role found...");
      if (! ("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException ("Unauthorized for this dialogue");
    }
    
    iLanguageIdx = getLanguageIdx(cLanguages);
    // save
    if (resolve("%P_LIB_DOMAIN_ID%").equals("")){
        if (",save,".contains("," + getTarget() + ","))
        {
          Sql lSql51 = newSql();
          lSql51.start();
          // The first ? is the call's return value, bound as a number under P_LIB_DOMAIN_ID;
          // P_RESULT binds the last ?, so the order of addParameters has to follow the ? marks.
          lSql51.addParameters("P_LIB_DOMAIN_ID",  Sql.InOutType.OUT, Sql.SqlOutType.NUM);
          lSql51.append("{ ? = call xam_lib.domain_addedit(\n" );
          lSql51.append("null,\n" );
          lSql51.addParameters(resolve("%LIB_DOMAIN_NAME%", Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
          lSql51.append("?,\n" );
          lSql51.addParameters(resolve("%LIB_ORGANISATION%", Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
          lSql51.append("?,\n" );
          lSql51.addParameters("P_RESULT",  Sql.InOutType.OUT, Sql.SqlOutType.NUM);
          lSql51.append("?\n" );
          lSql51.append(")}\n" );
          lSql51.finish();
        }
    }
    else {
      if (",save,".contains("," + getTarget() + ","))
      {
        Sql lSql52 = newSql();
        lSql52.start();
        // Same call as the branch above, but with the existing id passed through sanatizenumber in
        // place of null.
        lSql52.addParameters("P_LIB_DOMAIN_ID",  Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        lSql52.append("{ ? = call xam_lib.domain_addedit(\n" );
        lSql52.addParameters(resolve("%P_LIB_DOMAIN_ID%", Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
        lSql52.append("kp_util.sanatizenumber(?),\n" );
        lSql52.addParameters(resolve("%LIB_DOMAIN_NAME%", Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
        lSql52.append("?,\n" );
        lSql52.addParameters(resolve("%LIB_ORGANISATION%", Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
        lSql52.append("?,\n" );
        lSql52.addParameters("P_RESULT",  Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        lSql52.append("?\n" );
        lSql52.append(")}\n" );
        lSql52.finish();
      }
    }

    // save

    if (",save,".contains("," + getTarget() + ","))
    {
      // The add/edit call above binds its return value to P_LIB_DOMAIN_ID and this call reads that
      // name, so it has to come after that call; the selected CONTEXT_ID value is passed as given.
      Sql lSql53 = newSql();
      lSql53.start();
      // The return value is bound to P_RESULT, the same name the add/edit call used for its last
      // out parameter.
      lSql53.addParameters("P_RESULT",  Sql.InOutType.OUT, Sql.SqlOutType.NUM);
      lSql53.append("{ ? = call xam_lib.generate_guid(\n" );
      lSql53.addParameters(resolve("%P_LIB_DOMAIN_ID%", Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
      lSql53.append("kp_util.sanatizenumber(?),\n" );
      lSql53.addParameters(resolve("%CONTEXT_ID%", Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
      lSql53.append("?\n" );
      lSql53.append(")}\n" );
      lSql53.finish();
    }
    // navigate using buttons
    if (",save,".contains("," + getTarget() + ","))
    {
      Redirect lRedirect54 = newRedirect();
      lRedirect54.start();
      // Returns to this dialog with the same context id, so loadSection looks the domain up again
      // from that context.
      lRedirect54.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "" );
      lRedirect54.finish();
      return;
    }
  }

  private static final String[] cLanguages =
  {
    null, "nl", "en"
  };
  /**
   * Column 0 holds a key and columns 1 and 2 hold the texts for language indexes 1 and 2; rows 6
   * to 8 have an empty text in column 2.
   */
  private static final String[][] cTranslations =
  {
    { "XAMLibDomain.sn", "Domein", "Domain" }, // 0
    { "Save.cmd", "Opslaan", "Save" }, // 1
    { "GenerateScript.cmd", "Genereer export script", "Genereer export script" }, // 2
    { "Cancel.cmd", "Annuleer", "Cancel" }, // 3
    { "Name.sn", "Naam", "Name" }, // 4
    { "XAMLibOrganisation.sn", "Module beheerder", "Module admin" }, // 5
    { "XAMContextName.lbl", "Naam", "" }, // 6
    { "XAMContextType.lbl", "Contexttype", "" }, // 7
    { "XAMContextCode.lbl", "Code", "" } // 8
  };
  /**
   * Set at the start of every section, before any cTranslations lookup.
   */
  private int iLanguageIdx;
  private String iAuthRoles;
    
  private static Logger log4j = Log4jUtil.createLogger();

}
