/*
 * Builds an organisation home view in three stages on the engine's Dialog base. loadSection runs
 * queries and assignments that fill named variables: context ids, permission flags, question-type
 * ids, navigation buttons, window targets, a breadcrumb label, the relationship status and a
 * linked trajectory instance. dialogSection reads those variables back through resolve and prints
 * the view's XML. submitSection acts on the posted target ("klant", "prospect" or "save_and_next")
 * and ends in a redirect. Each of the three sections first repeats the same role gate and then
 * resets the language index.
 */
package nl.evlavel.chyapp.chy.homes;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Only the three section hooks and initialize are overridden, so the rendering and the ordering of
 * the sections stay with Dialog.
 */
public class org_home extends Dialog {

  /**
   * Column into each row of cTranslations; every section sets it from cLanguages before any
   * translated text is printed.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated role list read from the "role" annotation; while it is null the role gate is
   * skipped entirely.
   */
  private String iAuthRoles;

  /**
   * Used only by the role checks, which log the current and required roles before deciding.
   */
  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * Only switches legacy mode off; what that mode changes is defined in Dialog.
   */
  protected void initialize() {
    setLegacyMode( (boolean) false);
  }

  /**
   * Fills variables in a fixed order, because later statements resolve names that earlier
   * statements set, for example P_AUTH_CONTEXT_ID before the permission query and P_INSTANCE_ID
   * before the path and status queries.
   */
  protected void loadSection() {
    // A null annotation means the dialog has no role restriction, so all users pass through to the
    // loading below.
    iAuthRoles = getAnnotation("role");
    if(iAuthRoles != null){
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // A missing or empty active role is rejected before any comparison, so the comma test below
      // never sees ",,".
      if(lRole == null || lRole.equals("")){
    	  throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); // forbidden
      }else if(!("," + iAuthRoles + ",").contains("," + lRole + ",")){
        // Both sides are wrapped in commas so only whole list entries match: roles "admin,sales"
        // with role "sales" give ",admin,sales," containing ",sales,", while role "sale" gives
        // ",sale," and throws here.
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); //forbidden
      }
    }
    // The index chosen here selects which column of cTranslations dialogSection prints.
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Reads the add, view and edit context ids stored on the current navigation row; the aliases
    // S_ADD_CONTEXT, S_VIEW_CONTEXT and S_EDIT_CONTEXT are the names resolved when the
    // P_*_CONTEXT_ID values are copied further down.
    Sql navSql = newSql();
    navSql.start();
    navSql.append("SELECT\n");
    navSql.append("add_context s_add_context,\n");
    navSql.append("view_context s_view_context,\n");
    navSql.append("edit_context s_edit_context,\n");
    navSql.append("address address_raw\n");
    navSql.append("FROM\n");
    navSql.append("xam_navigation n\n");
    navSql.append("WHERE\n");
    // Parameters are added in the same sequence as the question marks appear in the text, so each
    // addParameters call must stay in step with the line that holds its placeholder.
    navSql.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    navSql.append("n.nav_id = kp_util.sanatizenumber(?)\n");
    navSql.finish();
    // Asks get_context_ids for the 'ORG' data, list and view context ids that belong to
    // P_CONTEXT_ID; the data and view ids are read again further down under the P_ prefixed names.
    Sql contextSql = newSql();
    contextSql.start();
    contextSql.append("SELECT\n");
    contextSql.append("p_data_context_id,\n");
    contextSql.append("p_list_context_id,\n");
    contextSql.append("p_view_context_id\n");
    contextSql.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    contextSql.append("FROM xam_contexts.get_context_ids(kp_util.sanatizenumber(?), 'ORG')\n");
    contextSql.finish();
    // With no context id in the request, the view context id just looked up becomes P_CONTEXT_ID,
    // so the hidden field and the menu link in dialogSection still carry a value.
    if(resolve("%P_CONTEXT_ID%").equals("")){
      Assign contextAssign = newAssign();
      contextAssign.start();
      contextAssign.assign("P_CONTEXT_ID", "" + resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
      contextAssign.finish();
    }
    // Permissions are checked against the data context, not the view context, so its id is copied
    // into its own variable for the permission query.
    Assign authContextAssign = newAssign();
    authContextAssign.start();
    authContextAssign.assign("P_AUTH_CONTEXT_ID", "" + resolve("%P_DATA_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
    authContextAssign.finish();
    // The switch has only a default branch, so every database type runs the same statements.
    switch(getDatabaseType()){
      default:
        // Bound in order: user, auth context, instance. The five flags it returns are compared
        // with "1" throughout, so any other value, including empty, counts as not granted.
        Sql authSql = newSql();
        authSql.setId("getauth_l");
        authSql.start();
        authSql.append("SELECT\n");
        authSql.append("auth_create,\n");
        authSql.append("auth_read,\n");
        authSql.append("auth_update,\n");
        authSql.append("auth_inactive,\n");
        authSql.append("auth_delete\n");
        authSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        authSql.addParameters(resolve("%P_AUTH_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        authSql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        authSql.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
        authSql.finish();
        // The current view context id is passed as this Assign's default, and the three navigation
        // context columns are copied into the P_*_CONTEXT_ID variables; P_EDIT_CONTEXT_ID is what
        // the edit link in dialogSection sends on.
        Assign contextIdAssign = newAssign();
        contextIdAssign.setDefault("" + resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
        contextIdAssign.start();
        contextIdAssign.assign("P_ADD_CONTEXT_ID", "" + resolve("%S_ADD_CONTEXT%", Dialog.ESCAPING.NONE) + "");
        contextIdAssign.assign("P_EDIT_CONTEXT_ID", "" + resolve("%S_EDIT_CONTEXT%", Dialog.ESCAPING.NONE) + "");
        contextIdAssign.assign("P_VIEW_CONTEXT_ID", "" + resolve("%S_VIEW_CONTEXT%", Dialog.ESCAPING.NONE) + "");
        contextIdAssign.finish();
        // With "edit" as the default, a missing action is checked against AUTH_UPDATE in the
        // access test below.
        Assign actionAssign = newAssign();
        actionAssign.setDefault("edit");
        actionAssign.start();
        actionAssign.assign("P_ACTION", "" + resolve("%P_ACTION%", Dialog.ESCAPING.NONE) + "");
        actionAssign.finish();
        // Both lock flags get "true" as their default; LOCK_USERMANAGEMENT copies
        // EXTERNAL_USERMANAGEMENT.
        Assign lockAssign = newAssign();
        lockAssign.setDefault("true");
        lockAssign.start();
        lockAssign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
        lockAssign.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
        lockAssign.finish();
        // The && pairs bind before ||, so this reads as (read-only and AUTH_READ) or (not
        // read-only and ((add and AUTH_CREATE) or (edit and AUTH_UPDATE))). For example,
        // P_READONLY "false", P_ACTION "add" and AUTH_CREATE "1" pass. The same test guards the
        // grid in dialogSection, so both copies must change together.
        if(resolve("%P_READONLY%").equals("true") && "1".equals(resolve("%AUTH_READ%")) || (!resolve("%P_READONLY%").equals("true")) && (resolve("%P_ACTION%").equals("add") && "1".equals(resolve("%AUTH_CREATE%")) || (resolve("%P_ACTION%").equals("edit") && "1".equals(resolve("%AUTH_UPDATE%"))))){
          // Binds three values in order: data context and instance for the DOC_PATH expression in
          // the select list, then instance again for the where clause. DOC_PATH becomes the
          // root_path of the document tree shown in dialogSection.
          Sql instanceSql = newSql();
          instanceSql.start();
          instanceSql.append("select\n");
          instanceSql.append("instance_id,\n");
          instanceSql.append("subject_id,\n");
          instanceSql.append("parent_id,\n");
          instanceSql.addParameters(resolve("%P_DATA_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          instanceSql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          instanceSql.append("urlencode(xam_documents.build_structure_path(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))) DOC_PATH\n");
          instanceSql.append("from xam_instance\n");
          instanceSql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          instanceSql.append("where instance_id = kp_util.sanatizenumber(?)\n");
          instanceSql.finish();
          // Copies the subject id from the instance row just read.
          Assign subjectAssign = newAssign();
          subjectAssign.start();
          subjectAssign.assign("P_SUBJECT_ID", "" + resolve("%SUBJECT_ID%", Dialog.ESCAPING.NONE) + "");
          subjectAssign.finish();
          // The join on parent_path returns the requested instance and every ancestor whose
          // context has a code, as pairs of context code and instance id under the id
          // "instance_ids".
          Sql instanceIdsSql = newSql();
          instanceIdsSql.setId("instance_ids");
          instanceIdsSql.start();
          instanceIdsSql.append("select\n");
          instanceIdsSql.append("c.context_code ids_context_code,\n");
          instanceIdsSql.append("p.instance_id ids_instance_id\n");
          instanceIdsSql.append("from xam_instance p\n");
          instanceIdsSql.append("join xam_context c on c.context_id = p.context_id and c.context_code is not null\n");
          instanceIdsSql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          instanceIdsSql.append("join xam_instance i on (p.instance_id = any(i.parent_path) or p.instance_id = i.instance_id) and i.instance_id = kp_util.sanatizenumber(?)\n");
          instanceIdsSql.finish();
          // P_INSTANCE_ID is overwritten with the INSTANCE_ID value read by the instance query,
          // and every later query binds this value.
          Assign instanceAssign = newAssign();
          instanceAssign.start();
          instanceAssign.assign("P_INSTANCE_ID", "" + resolve("%INSTANCE_ID%", Dialog.ESCAPING.NONE) + "");
          instanceAssign.finish();
        }
        // Re-stores the request values that the save flow uses and sets LCK_XAM_SAVE to "true"
        // unconditionally.
        Assign saveAssign = newAssign();
        saveAssign.start();
        saveAssign.assign("P_CONTEXT_ID", "" + resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
        saveAssign.assign("LCK_XAM_SAVE", "true");
        saveAssign.assign("FEEDBACK_ERROR", "" + resolve("%FEEDBACK_ERROR%", Dialog.ESCAPING.NONE) + "");
        saveAssign.assign("FEEDBACK_OK", "" + resolve("%FEEDBACK_OK%", Dialog.ESCAPING.NONE) + "");
        saveAssign.assign("P_HISTORY", "" + resolve("%P_HISTORY%", Dialog.ESCAPING.NONE) + "");
        saveAssign.assign("LCK_NEXT", "" + resolve("%LCK_NEXT%", Dialog.ESCAPING.NONE) + "");
        saveAssign.assign("P_HANDLE_TASK_ID", "" + resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.NONE) + "");
        saveAssign.finish();
        // Each of the following statements looks up one question type by name and exposes its id
        // under its own QT_ alias; they all share the id "questiontypes_l" and none of them takes
        // parameters.
        Sql openQtSql = newSql();
        openQtSql.setId("questiontypes_l");
        openQtSql.start();
        openQtSql.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
        openQtSql.finish();
        Sql numberQtSql = newSql();
        numberQtSql.setId("questiontypes_l");
        numberQtSql.start();
        numberQtSql.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
        numberQtSql.finish();
        Sql dateQtSql = newSql();
        dateQtSql.setId("questiontypes_l");
        dateQtSql.start();
        dateQtSql.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
        dateQtSql.finish();
        Sql textQtSql = newSql();
        textQtSql.setId("questiontypes_l");
        textQtSql.start();
        textQtSql.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
        textQtSql.finish();
        Sql singleSelQtSql = newSql();
        singleSelQtSql.setId("questiontypes_l");
        singleSelQtSql.start();
        singleSelQtSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
        singleSelQtSql.finish();
        Sql multiSelQtSql = newSql();
        multiSelQtSql.setId("questiontypes_l");
        multiSelQtSql.start();
        multiSelQtSql.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
        multiSelQtSql.finish();
        Sql assessmentQtSql = newSql();
        assessmentQtSql.setId("questiontypes_l");
        assessmentQtSql.start();
        assessmentQtSql.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
        assessmentQtSql.finish();
        Sql setQtSql = newSql();
        setQtSql.setId("questiontypes_l");
        setQtSql.start();
        setQtSql.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
        setQtSql.finish();
        Sql commentQtSql = newSql();
        commentQtSql.setId("questiontypes_l");
        commentQtSql.start();
        commentQtSql.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
        commentQtSql.finish();
        Sql dynamicLabelQtSql = newSql();
        dynamicLabelQtSql.setId("questiontypes_l");
        dynamicLabelQtSql.start();
        dynamicLabelQtSql.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
        dynamicLabelQtSql.finish();
        Sql documentQtSql = newSql();
        documentQtSql.setId("questiontypes_l");
        documentQtSql.start();
        documentQtSql.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
        documentQtSql.finish();
        Sql singleSelQQtSql = newSql();
        singleSelQQtSql.setId("questiontypes_l");
        singleSelQQtSql.start();
        singleSelQQtSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
        singleSelQQtSql.finish();
        Sql autonumberQtSql = newSql();
        autonumberQtSql.setId("questiontypes_l");
        autonumberQtSql.start();
        autonumberQtSql.append("SELECT QUESTIONTYPE_ID  \"QT_AUTONUMBER\"\t\t  FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'autonumber'\n");
        autonumberQtSql.finish();
        Sql fileQtSql = newSql();
        fileQtSql.setId("questiontypes_l");
        fileQtSql.start();
        fileQtSql.append("SELECT QUESTIONTYPE_ID  \"QT_FILE\"\t\t      FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'file_q'\n");
        fileQtSql.finish();
        // Lists BUTTON and OVBUTTON children of the current navigation entry in nav_order. decode
        // gives OVBUTTON rows the target "kpwindowoverlay" and all other rows "kpwindowb2".
        // dialogSection loops over these rows by the id "nav_btns".
        Sql navBtnsSql = newSql();
        navBtnsSql.setId("nav_btns");
        navBtnsSql.start();
        navBtnsSql.append("select n.nav_id,\n");
        navBtnsSql.append("n.label,\n");
        navBtnsSql.append("n.context_id,\n");
        navBtnsSql.append("n.url,\n");
        navBtnsSql.append("ct.dialog,\n");
        navBtnsSql.append("decode(n.type,'OVBUTTON','kpwindowoverlay','kpwindowb2') diag_target\n");
        navBtnsSql.append("from xam_navigation n\n");
        navBtnsSql.append("left outer join xam_context c on n.context_id = c.context_id\n");
        navBtnsSql.append("left outer join xam_contexttype ct on c.contexttype_id = ct.contexttype_id\n");
        navBtnsSql.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        navBtnsSql.append("where n.parent_id = kp_util.sanatizenumber(?) and\n");
        navBtnsSql.append("n.type in ('BUTTON','OVBUTTON')\n");
        navBtnsSql.addParameters(resolve("%THIS_GROUP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // The group id string is split on commas and cast to numeric, and && keeps only rows whose
        // roles overlap it; for example THIS_GROUP_ID "3,7" matches a row whose roles contain 7.
        navBtnsSql.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
        navBtnsSql.append("order by n.nav_order\n");
        navBtnsSql.finish();
        // In any cmode that contains "overlay", all five default link targets are forced to the
        // overlay window, so links open inside the same overlay.
        if(resolve("%cmode%").contains("overlay")){
          Assign topControlsAssign = newAssign();
          topControlsAssign.start();
          topControlsAssign.assign("DEFAULT_TARGET_TOPCONTROLS", "kpwindowoverlay");
          topControlsAssign.finish();
          Assign diagControlsAssign = newAssign();
          diagControlsAssign.start();
          diagControlsAssign.assign("DEFAULT_TARGET_DIAGCONTROLS", "kpwindowoverlay");
          diagControlsAssign.finish();
          Assign listLinksAssign = newAssign();
          listLinksAssign.start();
          listLinksAssign.assign("DEFAULT_TARGET_LISTLINKS", "kpwindowoverlay");
          listLinksAssign.finish();
          Assign listControlsAssign = newAssign();
          listControlsAssign.start();
          listControlsAssign.assign("DEFAULT_TARGET_LISTCONTROLS", "kpwindowoverlay");
          listControlsAssign.finish();
          Assign moreButtonsAssign = newAssign();
          moreButtonsAssign.start();
          moreButtonsAssign.assign("DEFAULT_TARGET_MOREBUTTONS", "kpwindowoverlay");
          moreButtonsAssign.finish();
        }else{
          // Otherwise each target takes its OVERWRITE_ value, with the current DEFAULT_ value
          // given as the Assign's default.
          Assign topControlsAssign = newAssign();
          topControlsAssign.setDefault("" + resolve("%DEFAULT_TARGET_TOPCONTROLS%", Dialog.ESCAPING.NONE) + "");
          topControlsAssign.start();
          topControlsAssign.assign("DEFAULT_TARGET_TOPCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_TOPCONTROLS%", Dialog.ESCAPING.NONE) + "");
          topControlsAssign.finish();
          Assign diagControlsAssign = newAssign();
          diagControlsAssign.setDefault("" + resolve("%DEFAULT_TARGET_DIAGCONTROLS%", Dialog.ESCAPING.NONE) + "");
          diagControlsAssign.start();
          diagControlsAssign.assign("DEFAULT_TARGET_DIAGCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_DIAGCONTROLS%", Dialog.ESCAPING.NONE) + "");
          diagControlsAssign.finish();
          Assign listLinksAssign = newAssign();
          listLinksAssign.setDefault("" + resolve("%DEFAULT_TARGET_LISTLINKS%", Dialog.ESCAPING.NONE) + "");
          listLinksAssign.start();
          listLinksAssign.assign("DEFAULT_TARGET_LISTLINKS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTLINKS%", Dialog.ESCAPING.NONE) + "");
          listLinksAssign.finish();
          Assign listControlsAssign = newAssign();
          listControlsAssign.setDefault("" + resolve("%DEFAULT_TARGET_LISTCONTROLS%", Dialog.ESCAPING.NONE) + "");
          listControlsAssign.start();
          listControlsAssign.assign("DEFAULT_TARGET_LISTCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTCONTROLS%", Dialog.ESCAPING.NONE) + "");
          listControlsAssign.finish();
          Assign moreButtonsAssign = newAssign();
          moreButtonsAssign.setDefault("" + resolve("%DEFAULT_TARGET_MOREBUTTONS%", Dialog.ESCAPING.NONE) + "");
          moreButtonsAssign.start();
          moreButtonsAssign.assign("DEFAULT_TARGET_MOREBUTTONS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_MOREBUTTONS%", Dialog.ESCAPING.NONE) + "");
          moreButtonsAssign.finish();
        }
        // With a navigation id, the label is a breadcrumb built from the reverse navigation list.
        // Rows are ordered by level descending and joined with " / ", and the entry with nav_id -1
        // is left out.
        if(!resolve("%P_NAV_ID%").equals("")){
          Sql parentLabelSql = newSql();
          parentLabelSql.start();
          parentLabelSql.append("select string_agg(s.context_label, ' / ') context_label\n");
          parentLabelSql.append("from (\n");
          parentLabelSql.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          // decode picks the navigation label for the current nav id itself and, for every other
          // level, the instance answer to that context's question with display_order 1.
          parentLabelSql.append("SELECT decode(n.nav_id, kp_util.sanatizenumber(?), n.label,\n");
          parentLabelSql.append("ia.answer_text) context_label\n");
          parentLabelSql.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          parentLabelSql.append("from xam_navigations.navigation_reverse_list(kp_util.sanatizenumber(?))\n");
          parentLabelSql.append("n\n");
          parentLabelSql.append("join xam_data_context dc on n.context_id = dc.context_id\n");
          parentLabelSql.append("left outer join xam_instances.get_instance_path_as_table(\n");
          parentLabelSql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          parentLabelSql.append("kp_util.sanatizenumber(?)) i on dc.data_context_id = i.context_id\n");
          parentLabelSql.append("left outer join xam_context_question cq on cq.context_id =\n");
          parentLabelSql.append("n.context_id and cq.display_order = 1\n");
          parentLabelSql.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
          parentLabelSql.append("i.instance_id and ia.question_id = cq.question_id\n");
          parentLabelSql.append("where n.nav_id != - 1::numeric\n");
          parentLabelSql.append("order by n.level desc\n");
          parentLabelSql.append(") s\n");
          parentLabelSql.finish();
        }else{
          // Without a navigation id, the label starts from the context's own name and may be
          // prefixed with the instance's parent path below.
          Sql contextNameSql = newSql();
          contextNameSql.start();
          contextNameSql.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          contextNameSql.append("select context_name from xam_context where context_id = kp_util.sanatizenumber(?)\n");
          contextNameSql.finish();
          if(!resolve("%P_TASK_ID%").equals("")){
            Sql taskSql = newSql();
            taskSql.start();
            taskSql.append("select\n");
            taskSql.append("j.job_name\n");
            taskSql.append("from xam_task t\n");
            taskSql.append("join xam_jobdef j on j.jobdef_id = t.jobdef_id\n");
            taskSql.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            taskSql.append("where t.task_id = kp_util.sanatizenumber(?)\n");
            taskSql.finish();
            // A task whose job name is empty leaves CONTEXT_NAME as the name read from the
            // context.
            if(!resolve("%JOB_NAME%").equals("")){
              Assign contextNameAssign = newAssign();
              contextNameAssign.start();
              contextNameAssign.assign("CONTEXT_NAME", "" + resolve("%JOB_NAME%", Dialog.ESCAPING.NONE) + "");
              contextNameAssign.finish();
            }
          }
          // Joins, with " / ", the first-question answers of every instance on the path returned
          // for P_INSTANCE_ID into a single PARENT_PATH string.
          Sql parentPathSql = newSql();
          parentPathSql.start();
          parentPathSql.append("select string_agg(ia.answer_text, ' / ') PARENT_PATH\n");
          parentPathSql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          parentPathSql.append("from xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i\n");
          parentPathSql.append("left outer join xam_context_question cq on cq.context_id = i.context_id and cq.display_order = 1\n");
          parentPathSql.append("left outer join xam_intake_answer_actual ia on ia.instance_id = i.instance_id and ia.question_id = cq.question_id\n");
          parentPathSql.finish();
          // An empty path leaves the label as the name alone; otherwise the path is prefixed, so
          // PARENT_PATH "A / B" and CONTEXT_NAME "Org" give "A / B / Org".
          if(resolve("%PARENT_PATH%").equals("")){
            Assign contextLabelAssign = newAssign();
            contextLabelAssign.start();
            contextLabelAssign.assign("CONTEXT_LABEL", "" + resolve("%CONTEXT_NAME%", Dialog.ESCAPING.NONE) + "");
            contextLabelAssign.finish();
          }else{
            Assign contextLabelAssign = newAssign();
            contextLabelAssign.start();
            contextLabelAssign.assign("CONTEXT_LABEL", "" + resolve("%PARENT_PATH%", Dialog.ESCAPING.NONE) + " / " + resolve("%CONTEXT_NAME%", Dialog.ESCAPING.NONE) + "");
            contextLabelAssign.finish();
          }
        }
        // Prebuilt here so dialogSection can print it as one value; the link opens the instance
        // history dialog for the same navigation entry and instance.
        Assign historyLinkAssign = newAssign();
        historyLinkAssign.start();
        historyLinkAssign.assign("HISTORY_LINK", "" + resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=xam.instance_history&P_NAV_ID=" + resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "");
        historyLinkAssign.finish();
        // STATUS holds the organisation's relationship text. dialogSection offers the prospect or
        // klant buttons based on it, and submitSection reads it again.
        Sql prospectSql = newSql();
        prospectSql.setId("prospect");
        prospectSql.start();
        prospectSql.append("select \torg.instance_id INST,\n");
        prospectSql.append("org.org_relatie_txt STATUS,\n");
        prospectSql.append("org.org_relatie RELATIE\n");
        prospectSql.append("from \tbp_org_vw org\n");
        prospectSql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        prospectSql.append("where\torg.instance_id = kp_util.sanatizenumber(?)\n");
        prospectSql.finish();
        // Finds at most one trajectory instance whose parent is this organisation; TRJ_INST stays
        // empty when there is none, and the Lead-to-Prospect update in submitSection requires it
        // to be non-empty.
        Sql trjFindSql = newSql();
        trjFindSql.setId("trjfind");
        trjFindSql.start();
        trjFindSql.append("select \ttrj.instance_id TRJ_INST\n");
        trjFindSql.append("from \tbp_trj_vw trj\n");
        trjFindSql.append("left join bp_org_vw org on org.instance_id = trj.parent_id\n");
        trjFindSql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        trjFindSql.append("where \torg.instance_id = kp_util.sanatizenumber(?)\n");
        trjFindSql.append("limit 1\n");
        trjFindSql.finish();
        // These three values are stored with flash scope, and they are exactly the values, besides
        // target and ids, that submitSection checks.
        Assign submitAssign = newAssign();
        submitAssign.setScope("flash");
        submitAssign.start();
        submitAssign.assign("STATUS", "" + resolve("%STATUS%", Dialog.ESCAPING.NONE) + "");
        submitAssign.assign("TRJ_INST", "" + resolve("%TRJ_INST%", Dialog.ESCAPING.NONE) + "");
        submitAssign.assign("AUTH_UPDATE", "" + resolve("%AUTH_UPDATE%", Dialog.ESCAPING.NONE) + "");
        submitAssign.finish();
        break;
    }
  }

  /**
   * Prints the view as XML from variables set in loadSection. What appears depends on P_READONLY,
   * P_NAV_ID, cmode, the AUTH_ flags and STATUS.
   */
  protected void dialogSection() {
    iAuthRoles = getAnnotation("role");
    if(iAuthRoles != null){
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if(lRole == null || lRole.equals("")){
    	  throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); // forbidden
      }else if(!("," + iAuthRoles + ",").contains("," + lRole + ",")){
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); //forbidden
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // The root diag element carries the revision string, logo, dialog id, stylesheet, user, base
    // URL and sub name; contexttype is fixed to VIEW.
    print("<diag revision=\"" + "$Revision: 1.15 $" + "\" name=\"\"" + " klantlogo=\"" + resolve("%COMM_LOGO%") + "\"" + " id=\"" + resolve("%cddid%") + "\"" + " css=\"" + resolve("%%cmode%_CSS%") + "\"" + " user=\"" + resolve("%cusername%") + "\"" + " base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\"" + " contexttype=\"VIEW\"" + " sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
    // Navigation buttons are printed only in read-only mode. Each row gets its own controls
    // element, so three button rows print three controls blocks.
    if(resolve("%P_READONLY%").equals("true")){
      Loop navLoop = newLoop();
      navLoop.setOver("nav_btns");
      navLoop.start();
      while(navLoop.isTrue()){
        print("<controls>");
        // A row that points at a context opens that context's dialog read-only with the row's
        // context id. A row without a context opens its stored URL instead and passes no
        // P_READONLY.
        if(!resolve("%CONTEXT_ID%").equals("")){
          print("<item" + " detailscall=\"" + resolve("%DD_URL%") + "=" + resolve("%DIALOG%") + "&amp;P_CONTEXT_ID=" + resolve("%CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "&amp;P_READONLY=true" + "\"" + " target=\"" + resolve("%diag_target%") + "\"" + " label=\"" + resolve("%LABEL%") + "\"" + ">");
          print("</item>");
        }else{
          print("<item" + " detailscall=\"" + resolve("%DD_URL%") + "=" + resolve("%URL%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "\"" + " target=\"" + resolve("%diag_target%") + "\"" + " label=\"" + resolve("%LABEL%") + "\"" + ">");
          print("</item>");
        }
        print("</controls>");
      }
      navLoop.finish();
    }
    // Hidden fields carry the instance, context and navigation ids into the posted form.
    print("<attrset>");
    print("<attr" + " fieldtype=\"hidden\"" + " id=\"P_INSTANCE_ID\"" + ">");
    print("<content>");
    print("" + resolve("%P_INSTANCE_ID%") + "");
    print("</content>");
    print("</attr>");
    print("<attr" + " fieldtype=\"hidden\"" + " id=\"P_CONTEXT_ID\"" + ">");
    print("<content>");
    print("" + resolve("%P_CONTEXT_ID%") + "");
    print("</content>");
    print("</attr>");
    print("<attr" + " fieldtype=\"hidden\"" + " id=\"home_nav\"" + ">");
    print("<content>");
    print("" + resolve("%P_NAV_ID%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    // With a navigation id outside overlay mode, component_forward loads the menu for this entry
    // into window kpwindowb1. In overlay mode the attrset is printed empty.
    if(!resolve("%P_NAV_ID%").equals("")){
      print("<attrset>");
      if(!resolve("%cmode%").contains("overlay")){
        print("<attr" + " id=\"component_forward\"" + " fieldtype=\"kpwindows\"" + ">");
        print("<content" + " target=\"kpwindowb1\"" + ">");
        print("" + resolve("%DD_URL%") + "=xam.menu&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "");
        print("</content>");
        print("</attr>");
      }
      print("</attrset>");
    }
    // All three links need AUTH_READ "1". Edit additionally needs AUTH_UPDATE and uses the edit
    // context id; delete additionally needs AUTH_DELETE.
    print("<controls>");
    if("1".equals(resolve("%AUTH_READ%"))){
      if(resolve("%AUTH_UPDATE%").equals("1")){
        print("<edit_link" + " target=\"kpwindowoverlay\"" + " tooltip=\"" + cTranslations[0][iLanguageIdx] + "\"" + " detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_ID=" + resolve("%P_EDIT_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "&amp;P_ACTION=edit\"" + ">");
        print("</edit_link>");
      }
      print("<history_link" + " tooltip=\"" + cTranslations[1][iLanguageIdx] + "\"" + " detailscall=\"" + resolve("%HISTORY_LINK%") + "\"" + " target=\"kpwindowoverlay\"" + ">");
      print("</history_link>");
      if("1".equals(resolve("%AUTH_DELETE%"))){
        // The delete dialog receives STEP_BACK=2 along with the navigation and instance ids.
        print("<delete_link" + " tooltip=\"" + cTranslations[2][iLanguageIdx] + "\"" + " detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_delete&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;STEP_BACK=2" + "\"" + " target=\"kpwindowoverlay\"" + ">");
        print("</delete_link>");
      }
    }
    print("</controls>");
    // A "Lead" status shows a button posting target "prospect", and a "Prospect" status shows one
    // posting "klant". Both targets are handled in submitSection, and any other status shows
    // neither button.
    if(resolve("%STATUS%").equals("Lead")){
      print("<controls>");
      print("<item" + " id=\"prospect\"" + " onclick=\"KPWindowDoPost(KPWindowFindParent(this).id,&apos;prospect&apos;);\"" + " label=\"Converteer naar Prospect\"" + ">");
      print("</item>");
      print("</controls>");
    }
    if(resolve("%STATUS%").equals("Prospect")){
      print("<controls>");
      print("<item" + " id=\"klant\"" + " onclick=\"KPWindowDoPost(KPWindowFindParent(this).id,&apos;klant&apos;);\"" + " label=\"Converteer naar Klant\"" + ">");
      print("</item>");
      print("</controls>");
    }
    // This is the same access test as in loadSection. When it fails, only the not-authorised
    // message from row 3 of cTranslations is printed in place of the grid.
    if(resolve("%P_READONLY%").equals("true") && "1".equals(resolve("%AUTH_READ%")) || (!resolve("%P_READONLY%").equals("true")) && (resolve("%P_ACTION%").equals("add") && "1".equals(resolve("%AUTH_CREATE%")) || (resolve("%P_ACTION%").equals("edit") && "1".equals(resolve("%AUTH_UPDATE%"))))){
      print("<attrset>");
      print("<attr" + " fieldtype=\"grid\"" + " width=\"100%\"" + " class=\"grid_2column\"" + ">");
      // The left pane uses INSTANCE_ID from the instance query rather than P_INSTANCE_ID, and
      // opens the ORGS context read-only as a sub-window.
      print("<item" + " position=\"left\"" + " xwidth=\"50%\"" + " id=\"kpwindow_sub1\"" + " url=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_CODE=ORGS&amp;P_EDIT_CONTEXT_ID=" + resolve("%P_DATA_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_READONLY=true&amp;P_SUB=true" + "\">");
      print("</item>");
      print("<item" + " position=\"right\"" + " xwidth=\"50%\"" + " id=\"kpwindow_sub2\"" + " url=\"" + resolve("%DD_URL%") + "=xam.instance_list&amp;P_CONTEXT_CODE=NOTE_LIST&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_SUB=true" + "\">");
      print("</item>");
      print("<item" + " position=\"left\"" + " xwidth=\"50%\"" + " id=\"kpwindow_sub4\"" + " url=\"" + resolve("%DD_URL%") + "=activiteiten.alleactiviteiten_overzicht&amp;ITEMS_PER_PAGE=5&amp;P_DASHBOARD_VIEW=true&amp;SORT=w_deadline&amp;INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_ORG_ID=" + resolve("%P_INSTANCE_ID%") + "\">");
      print("</item>");
      print("<item" + " position=\"right\"" + " xwidth=\"50%\"" + " id=\"kpwindow_sub5\"" + " url=\"" + resolve("%DD_URL%") + "=activiteiten.act_overzicht&amp;ITEMS_PER_PAGE=5&amp;P_DASHBOARD_VIEW=true&amp;SORT=w_deadline&amp;INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_ORG_ID=" + resolve("%P_INSTANCE_ID%") + "\">");
      print("</item>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr" + " fieldtype=\"grid\"" + " width=\"100%\"" + ">");
      // The trailing slash is added after DOC_PATH, which the instance query returned already
      // URL-encoded.
      print("<item" + " width=\"100%\"" + " id=\"kpwindow_sub6\"" + " url=\"" + resolve("%DD_URL%") + "=documents.treeview&amp;root_path=" + resolve("%DOC_PATH%") + "/&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "\"" + ">");
      print("</item>");
      print("</attr>");
      print("</attrset>");
    }else{
      print("<attrset>");
      print("<attr" + " id=\"feedbackerrortext\"" + " fieldtype=\"feedbackerrortext\"" + " width=\"100%\"" + ">");
      print("<content>");
      print("" + cTranslations[3][iLanguageIdx] + "");
      print("</content>");
      print("</attr>");
      print("</attrset>");
    }
    print("</diag>");
  }

  /**
   * Handles the posted target. "klant" and "prospect" each end in their own redirect and return;
   * every other target falls through to the endstream redirect at the bottom.
   */
  protected void submitSection() {
    iAuthRoles = getAnnotation("role");
    if(iAuthRoles != null){
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if(lRole == null || lRole.equals("")){
    	  throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); // forbidden
      }else if(!("," + iAuthRoles + ",").contains("," + lRole + ",")){
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); //forbidden
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Only with AUTH_UPDATE "1" is ORG_RELATIE set to "Klant" through xam_grid.set_value for this
    // instance.
    if((",klant,").contains("," + getTarget() + ",") && "1".equals(resolve("%AUTH_UPDATE%"))){
      Sql klantSql = newSql();
      klantSql.start();
      klantSql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      klantSql.append("select * from xam_grid.set_value(kp_util.sanatizenumber(?), null, 'ORG_RELATIE', '1009', 'Klant')\n");
      klantSql.finish();
    }
    // A "klant" target redirects back to the dialog given by cddid with URL-escaped ids and
    // returns, so nothing below runs for it.
    if((",klant,").contains("," + getTarget() + ",")){
      Redirect klantRedirect = newRedirect();
      klantRedirect.start();
      klantRedirect.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&" + "P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.URL) + "&" + "P_CONTEXT_CODE=" + resolve("%P_CONTEXT_CODE%", Dialog.ESCAPING.URL) + "&" + "P_NAV_ID=" + resolve("%P_NAV_ID%", Dialog.ESCAPING.URL) + "");
      klantRedirect.finish();
      return;
    }
    // Sets ORG_RELATIE to "Prospect" only while STATUS is "Lead", a trajectory instance was found
    // and AUTH_UPDATE is "1".
    if(resolve("%STATUS%").equals("Lead") && (!resolve("%TRJ_INST%").equals("")) && (!resolve("%STATUS%").equals("Klant")) && "1".equals(resolve("%AUTH_UPDATE%"))){
      Sql prospectUpdateSql = newSql();
      prospectUpdateSql.start();
      prospectUpdateSql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      prospectUpdateSql.append("select * from xam_grid.set_value(kp_util.sanatizenumber(?), null, 'ORG_RELATIE', '1096', 'Prospect')\n");
      prospectUpdateSql.finish();
    }
    // A "prospect" target leaves for the VERKOOP sequence start in the dialog-border overlay mode,
    // passing the instance id.
    if((",prospect,").contains("," + getTarget() + ",")){
      Redirect prospectRedirect = newRedirect();
      prospectRedirect.start();
      prospectRedirect.append("cddid=xam.sequence_start&cmode=kpwindow_dialogborder_overlay&P_SEQUENCE_CODE=VERKOOP&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.URL) + "");
      prospectRedirect.finish();
      return;
    }
    // Keeps the posted target in org_target and replaces target with "save" before the final
    // redirect.
    if((",save_and_next,").contains("," + getTarget() + ",")){
      Assign targetAssign = newAssign();
      targetAssign.start();
      targetAssign.assign("org_target", "" + resolve("%target%", Dialog.ESCAPING.NONE) + "");
      targetAssign.assign("target", "save");
      targetAssign.finish();
    }
    // Values placed in the redirect use URL escaping because they land in a query string, while
    // values bound as SQL parameters above are resolved with no escaping.
    Redirect endRedirect = newRedirect();
    endRedirect.start();
    endRedirect.append("cddid=endstream&" + "cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&" + "P_HANDLE_TASK_ID=" + resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.URL) + "");
    endRedirect.finish();
  }

  /**
   * Index 0 is null so that, with the language index from getLanguageIdx, position 1 ("nl") and
   * position 2 ("en") can line up with the same columns of each cTranslations row.
   */
  private static final String[] cLanguages = {null, "nl", "en"};
  /**
   * Column 0 of each row holds a key and columns 1 and 2 hold the "nl" and "en" text. The rows
   * serve in turn as the edit, history and delete tooltips and the not-authorised message.
   */
  private static final String[][] cTranslations = {
    {"Edit.cmd", "Wijzig", "Edit"},
    {"Historie.lbl", "Historie", "History"},
    {"Delete.cmd", "Verwijder", "Delete"},
    {"XAMNotAuthorised.msg", "U hebt geen machtigingen om dit onderdeel te bekijken.", "You are not authorised to view this."},
  };
}
