/*
 * Loads, shows and saves one xam instance as a questionnaire, for adding, editing or read-only
 * viewing. loadSection runs queries and assignments that fill named variables and result sets:
 * context ids, permissions, a possible forward to another view, the questions, their options,
 * earlier answers and text file contents. dialogSection reads those values back through resolve
 * and prints the diag XML, including hidden fields that carry the intake, transaction, action,
 * subject and context ids into the posted form. submitSection copies every posted FORM_F field
 * into XAM_TMP_ANSWER under one transaction, has xam_process.process turn it into answers, writes
 * text and assessment answers to text files and redirects. Field ids are built as
 * instance-question or rowid_context-question, and submitSection decodes the same shapes.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Keeps only the role list and the language index as fields, and both are set again at the top of
 * every section; all other state lives in the dialog's resolvable variables and named result sets.
 */
public class instance_addedit extends Dialog {
    /**
     * Column index into cTranslations, taken from getLanguageIdx over cLanguages: column 1 holds
     * the nl text, column 2 the en text, and column 0 the key text such as Add.cmd, lining up with
     * the null at index 0 of cLanguages.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated role list from the dialog's role annotation; when it is null the sections
     * run with no role check at all.
     */
    private String iAuthRoles;
    
    /**
     * Class logger; in this class it only records the current and required roles during the role
     * check.
     */
    private static Logger log4j = Log4jUtil.createLogger();
    
    /**
     * Turns legacy mode off and does nothing else; all query, output and save work happens in the
     * three sections below.
     */
    protected void initialize()
    {
        this.setLegacyMode(false);
	}

	/**
	 * Prepares every value dialogSection prints. It resolves context ids and permissions, decides
	 * whether to forward elsewhere, and when an instance or root context exists loads questions,
	 * options, answers and text files, then builds titles, links and button labels. Each Sql
	 * result column and each Assign ends up as a variable read later as %NAME%, so step order
	 * matters: a query can only bind values set above it.
	 */
	protected void loadSection()
	{
        // The role annotation is a comma list; wrapping both the list and the active role in
        // commas makes the test whole-word, e.g. list editor,admin with role admin gives
        // ,editor,admin, which contains ,admin, and passes, while role min fails because ,min, is
        // not found.
        iAuthRoles = this.getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = this.getRole();
          // If no role active, throw error.
          log4j.info("Current role: " + this.getRole());
          log4j.info("Required roles: " + iAuthRoles);
          // A null or empty active role is rejected before the list test; otherwise an empty role
          // would become ,, and the comma test would accept it for a list holding an empty entry
          // such as a,,b.
          if (lRole == null || lRole.equals("")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
        // If role is not allowed, throw error.
          } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
          }
        }

        // Picks the translation column for the current language; every
        // cTranslations[row][iLanguageIdx] label below needs this set first.
        iLanguageIdx = this.getLanguageIdx(cLanguages);
      

    // Reads the navigation entry named by P_NAV_ID, skipping deleted entries; its add, view and
    // edit context columns come back as S_ADD_CONTEXT, S_VIEW_CONTEXT and S_EDIT_CONTEXT and
    // become the P_*_CONTEXT_ID values used for the links at the end.
    Sql lSql1 = this.newSql();
    lSql1.start();
    lSql1.append("SELECT\n");
    lSql1.append("add_context s_add_context,\n");
    lSql1.append("view_context s_view_context,\n");
    lSql1.append("edit_context s_edit_context,\n");
    lSql1.append("address address_raw\n");
    lSql1.append("FROM\n");
    lSql1.append("xam_navigation n\n");
    lSql1.append("WHERE\n");
    // addParameters binds values to the ? marks in the order the calls are made, so each query
    // here keeps exactly one call per ? in text order; adding or moving a placeholder without its
    // matching call shifts every later binding in that query.
    lSql1.addParameters(this.resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql1.append("n.nav_id = kp_util.sanatizenumber(?)\n");
    lSql1.append("AND n.deleted = 0\n");
    lSql1.finish();

    // Expands the requested context, given by id or by P_CONTEXT_CODE, into its data, list and
    // view context ids, read below as P_DATA_CONTEXT_ID and P_VIEW_CONTEXT_ID; permissions,
    // view_attribute and the question data all key on the data context rather than on P_CONTEXT_ID
    // itself.
    Sql lSql2 = this.newSql();
    lSql2.start();
    lSql2.append("SELECT\n");
    lSql2.append("p_data_context_id,\n");
    lSql2.append("p_list_context_id,\n");
    lSql2.append("p_view_context_id\n");
    lSql2.addParameters(this.resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql2.addParameters(this.resolve("%P_CONTEXT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql2.append("FROM xam_contexts.get_context_ids(kp_util.sanatizenumber(?), ?)\n");
    lSql2.finish();

    // With no context id in the request, the view context from the lookup above is used instead,
    // so a call made with only P_CONTEXT_CODE still has a context id for the layout, question,
    // draft and label queries further down.
    if (this.resolve("%P_CONTEXT_ID%").equals("")) {
      Assign lAssign3 = this.newAssign();
      lAssign3.start();
      lAssign3.assign("P_CONTEXT_ID", "" + this.resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign3.finish();
    }

    // Permissions are checked on the data context; P_SUB is re-assigned from itself so the request
    // value is kept for the view link test in dialogSection.
    Assign lAssign4 = this.newAssign();
    lAssign4.start();
    lAssign4.assign("P_AUTH_CONTEXT_ID", "" + this.resolve("%P_DATA_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign4.assign("P_SUB", "" + this.resolve("%P_SUB%", Dialog.ESCAPING.NONE) + "");
    lAssign4.finish();


        // Every database type takes the single default branch, so the whole load runs the same way
        // on each of them and ends at the return at its close.
        switch(this.getDatabaseType())
        {
			default:
            {
      // Fetches create, read, update, inactive and delete flags for the current user on the data
      // context and instance; each flag is compared with the string 1 here and in dialogSection,
      // so any other value counts as not allowed.
      Sql lSql5 = this.newSql();
      lSql5.setId("getauth_l"); //This is done for all contexts.
      lSql5.start();
      lSql5.append("SELECT\n");
      lSql5.append("auth_create,\n");
      lSql5.append("auth_read,\n");
      lSql5.append("auth_update,\n");
      lSql5.append("auth_inactive,\n");
      lSql5.append("auth_delete\n");
      lSql5.addParameters(this.resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql5.addParameters(this.resolve("%P_AUTH_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql5.addParameters(this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql5.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
      lSql5.finish();


      // S_EDIT_CONTEXT is re-assigned from itself with the request's P_EDIT_CONTEXT_ID given as
      // its default; this has to read P_EDIT_CONTEXT_ID before lAssign7 overwrites that variable
      // from S_EDIT_CONTEXT.
      Assign lAssign6 = this.newAssign();
      lAssign6.setDefault("" + this.resolve("%P_EDIT_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign6.start();
      lAssign6.assign("S_EDIT_CONTEXT", "" + this.resolve("%S_EDIT_CONTEXT%", Dialog.ESCAPING.NONE) + "");
      lAssign6.finish();


      // Copies the navigation entry's add, edit and view contexts into the P_*_CONTEXT_ID names
      // that the ADD, EDIT, VIEW and HISTORY links use, with the view context id as default; it
      // must come after lAssign6 and before the links are built.
      Assign lAssign7 = this.newAssign();
      lAssign7.setDefault("" + this.resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign7.start();
      lAssign7.assign("P_ADD_CONTEXT_ID", "" + this.resolve("%S_ADD_CONTEXT%", Dialog.ESCAPING.NONE) + "");
      lAssign7.assign("P_EDIT_CONTEXT_ID", "" + this.resolve("%S_EDIT_CONTEXT%", Dialog.ESCAPING.NONE) + "");
      lAssign7.assign("P_VIEW_CONTEXT_ID", "" + this.resolve("%S_VIEW_CONTEXT%", Dialog.ESCAPING.NONE) + "");
      lAssign7.finish();


      // P_ACTION keeps its request value with edit as its default; the permission test,
      // CONTEXT_LABEL, CONTEXT_NAME and the posted ACTION_F field only distinguish add from edit.
      Assign lAssign8 = this.newAssign();
      lAssign8.setDefault("edit");
      lAssign8.start();
      lAssign8.assign("P_ACTION", "" + this.resolve("%P_ACTION%", Dialog.ESCAPING.NONE) + "");
      lAssign8.finish();


      // LOCK_LIB is re-assigned from itself and LOCK_USERMANAGEMENT from EXTERNAL_USERMANAGEMENT,
      // both with true as the default value.
      Assign lAssign9 = this.newAssign();
      lAssign9.setDefault("true");
      lAssign9.start();
      lAssign9.assign("LOCK_LIB", "" + this.resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
      lAssign9.assign("LOCK_USERMANAGEMENT", "" + this.resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
      lAssign9.finish();

    // Loads the instance only when the user may do what the request asks: read for P_READONLY
    // true, otherwise create for add or update for edit. && binds tighter than ||, so P_READONLY
    // empty, P_ACTION edit and AUTH_UPDATE 1 passes, while P_ACTION add with only AUTH_UPDATE 1
    // fails. dialogSection repeats this exact test before printing the form.
    if (this.resolve("%P_READONLY%").equals("true") && "1".equals(this.resolve("%AUTH_READ%")) ||
        !this.resolve("%P_READONLY%").equals("true") && (this.resolve("%P_ACTION%").equals("add") && "1".equals(this.resolve("%AUTH_CREATE%")) || this.resolve("%P_ACTION%").equals("edit") && "1".equals(this.resolve("%AUTH_UPDATE%")))) {
      // Reads the instance row; its SUBJECT_ID becomes P_SUBJECT_ID and its INSTANCE_ID replaces
      // P_INSTANCE_ID after the path query below.
      Sql lSql10 = this.newSql();
      lSql10.start();
      lSql10.append("select\n");
      lSql10.append("instance_id,\n");
      lSql10.append("subject_id,\n");
      lSql10.append("parent_id\n");
      lSql10.append("from xam_instance\n");
      lSql10.addParameters(this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql10.append("where instance_id = kp_util.sanatizenumber(?)\n");
      lSql10.finish();


      Assign lAssign11 = this.newAssign();
      lAssign11.start();
      lAssign11.assign("P_SUBJECT_ID", "" + this.resolve("%SUBJECT_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign11.finish();


      // Lists the instance itself and every ancestor in its parent_path whose context has a code,
      // giving one context code and instance id per row; dialogSection prints each row as a hidden
      // ctx_<code> field holding that instance id.
      Sql lSql12 = this.newSql();
      lSql12.setId("instance_ids");
      lSql12.start();
      lSql12.append("select\n");
      lSql12.append("c.context_code ids_context_code,\n");
      lSql12.append("p.instance_id ids_instance_id\n");
      lSql12.append("from xam_instance p\n");
      lSql12.append("join xam_context c on c.context_id = p.context_id and c.context_code is not null\n");
      lSql12.addParameters(this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql12.append("join xam_instance i on (p.instance_id = any(i.parent_path) or p.instance_id = i.instance_id) and i.instance_id = kp_util.sanatizenumber(?)\n");
      lSql12.finish();

      // P_INSTANCE_ID takes the INSTANCE_ID column read back by lSql10; this comes after lSql12,
      // which still binds the value as it arrived in the request.
      Assign lAssign13 = this.newAssign();
      lAssign13.start();
      lAssign13.assign("P_INSTANCE_ID", "" + this.resolve("%INSTANCE_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign13.finish();
    }

      // Carries request values into the dialog's variables and sets LCK_XAM_SAVE to true;
      // dialogSection joins LCK_XAM_SAVE with P_READONLY in the grid save button's lock attribute,
      // and P_HISTORY later picks the answer source.
      Assign lAssign14 = this.newAssign();
      lAssign14.start();
      lAssign14.assign("P_CONTEXT_ID", "" + this.resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign14.assign("LCK_XAM_SAVE", "true");
      lAssign14.assign("FEEDBACK_ERROR", "" + this.resolve("%FEEDBACK_ERROR%", Dialog.ESCAPING.NONE) + "");
      lAssign14.assign("FEEDBACK_OK", "" + this.resolve("%FEEDBACK_OK%", Dialog.ESCAPING.NONE) + "");
      lAssign14.assign("P_HISTORY", "" + this.resolve("%P_HISTORY%", Dialog.ESCAPING.NONE) + "");
      lAssign14.assign("LCK_NEXT", "" + this.resolve("%LCK_NEXT%", Dialog.ESCAPING.NONE) + "");
      lAssign14.assign("P_HANDLE_TASK_ID", "" + this.resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign14.finish();


      // Resolves each question type name to its id, one query per type, all under the shared id
      // questiontypes_l; each returns one column such as QT_OPEN or QT_NUMBER that the question,
      // answer and file logic compares QUESTIONTYPE_ID against.
      Sql lSql15 = this.newSql();
      lSql15.setId("questiontypes_l");
      lSql15.start();
      lSql15.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
      lSql15.finish();


      Sql lSql16 = this.newSql();
      lSql16.setId("questiontypes_l");
      lSql16.start();
      lSql16.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
      lSql16.finish();


      Sql lSql17 = this.newSql();
      lSql17.setId("questiontypes_l");
      lSql17.start();
      lSql17.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
      lSql17.finish();


      Sql lSql18 = this.newSql();
      lSql18.setId("questiontypes_l");
      lSql18.start();
      lSql18.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
      lSql18.finish();


      Sql lSql19 = this.newSql();
      lSql19.setId("questiontypes_l");
      lSql19.start();
      lSql19.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
      lSql19.finish();


      Sql lSql20 = this.newSql();
      lSql20.setId("questiontypes_l");
      lSql20.start();
      lSql20.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
      lSql20.finish();


      Sql lSql21 = this.newSql();
      lSql21.setId("questiontypes_l");
      lSql21.start();
      lSql21.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
      lSql21.finish();


      Sql lSql22 = this.newSql();
      lSql22.setId("questiontypes_l");
      lSql22.start();
      lSql22.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
      lSql22.finish();


      Sql lSql23 = this.newSql();
      lSql23.setId("questiontypes_l");
      lSql23.start();
      lSql23.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
      lSql23.finish();


      Sql lSql24 = this.newSql();
      lSql24.setId("questiontypes_l");
      lSql24.start();
      lSql24.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
      lSql24.finish();


      Sql lSql25 = this.newSql();
      lSql25.setId("questiontypes_l");
      lSql25.start();
      lSql25.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
      lSql25.finish();


      Sql lSql26 = this.newSql();
      lSql26.setId("questiontypes_l");
      lSql26.start();
      lSql26.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
      lSql26.finish();


      // QT_AUTONUMBER marks questions whose default comes from xam_intakes.getautonumber; the
      // question query also makes them read-only and gives them a required format only when they
      // are mandatory.
      Sql lSql27 = this.newSql();
      lSql27.setId("questiontypes_l");
      lSql27.start();
      lSql27.append("SELECT QUESTIONTYPE_ID  \"QT_AUTONUMBER\"\t\t  FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'autonumber'\n");
      lSql27.finish();


      // QT_FILE questions get their document title, id, storage name and size in the per-question
      // loop, and a freshly drawn document id when they have no filename yet.
      Sql lSql28 = this.newSql();
      lSql28.setId("questiontypes_l");
      lSql28.start();
      lSql28.append("SELECT QUESTIONTYPE_ID  \"QT_FILE\"\t\t      FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'file_q'\n");
      lSql28.finish();

      // Child buttons of P_NAV_ID whose roles array overlaps the user's groups: THIS_GROUP_ID is a
      // comma list split into a numeric array, e.g. 3,7 gives {3,7}, and && is the array overlap
      // test. OVBUTTON rows target kpwindowoverlay, all other button rows kpwindowb2, ordered by
      // nav_order.
      Sql lSql29 = this.newSql();
      lSql29.setId("nav_btns"); 
      lSql29.start();
      lSql29.append("select n.nav_id,\n");
      lSql29.append("n.label,\n");
      lSql29.append("n.context_id,\n");
      lSql29.append("n.url,\n");
      lSql29.append("ct.dialog,\n");
      lSql29.append("decode(n.type,'OVBUTTON','kpwindowoverlay','kpwindowb2') diag_target\n");
      lSql29.append("from xam_navigation n\n");
      lSql29.append("left outer join xam_context c on n.context_id = c.context_id\n");
      lSql29.append("left outer join xam_contexttype ct on c.contexttype_id = ct.contexttype_id\n");
      lSql29.addParameters(this.resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql29.append("where n.parent_id = kp_util.sanatizenumber(?) and\n");
      lSql29.append("n.type in ('BUTTON','OVBUTTON')\n");
      lSql29.addParameters(this.resolve("%THIS_GROUP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql29.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
      lSql29.append("order by n.nav_order\n");
      lSql29.finish();


    // In overlay mode every default link target is set to kpwindowoverlay; otherwise each
    // DEFAULT_TARGET_X takes OVERWRITE_DEFAULT_TARGET_X with its own current value as the default.
    if (this.resolve("%cmode%").contains("overlay")) { //control handling for overlay mode
      Assign lAssign30 = this.newAssign();
      lAssign30.start();
      lAssign30.assign("DEFAULT_TARGET_TOPCONTROLS", "kpwindowoverlay");
      lAssign30.finish();


      Assign lAssign31 = this.newAssign();
      lAssign31.start();
      lAssign31.assign("DEFAULT_TARGET_DIAGCONTROLS", "kpwindowoverlay");
      lAssign31.finish();


      Assign lAssign32 = this.newAssign();
      lAssign32.start();
      lAssign32.assign("DEFAULT_TARGET_LISTLINKS", "kpwindowoverlay");
      lAssign32.finish();


      Assign lAssign33 = this.newAssign();
      lAssign33.start();
      lAssign33.assign("DEFAULT_TARGET_LISTCONTROLS", "kpwindowoverlay");
      lAssign33.finish();


      Assign lAssign34 = this.newAssign();
      lAssign34.start();
      lAssign34.assign("DEFAULT_TARGET_MOREBUTTONS", "kpwindowoverlay");
      lAssign34.finish();

    } else {
      Assign lAssign35 = this.newAssign();
      lAssign35.setDefault("" + this.resolve("%DEFAULT_TARGET_TOPCONTROLS%", Dialog.ESCAPING.NONE) + "");
      lAssign35.start();
      lAssign35.assign("DEFAULT_TARGET_TOPCONTROLS", "" + this.resolve("%OVERWRITE_DEFAULT_TARGET_TOPCONTROLS%", Dialog.ESCAPING.NONE) + "");
      lAssign35.finish();


      Assign lAssign36 = this.newAssign();
      lAssign36.setDefault("" + this.resolve("%DEFAULT_TARGET_DIAGCONTROLS%", Dialog.ESCAPING.NONE) + "");
      lAssign36.start();
      lAssign36.assign("DEFAULT_TARGET_DIAGCONTROLS", "" + this.resolve("%OVERWRITE_DEFAULT_TARGET_DIAGCONTROLS%", Dialog.ESCAPING.NONE) + "");
      lAssign36.finish();


      Assign lAssign37 = this.newAssign();
      lAssign37.setDefault("" + this.resolve("%DEFAULT_TARGET_LISTLINKS%", Dialog.ESCAPING.NONE) + "");
      lAssign37.start();
      lAssign37.assign("DEFAULT_TARGET_LISTLINKS", "" + this.resolve("%OVERWRITE_DEFAULT_TARGET_LISTLINKS%", Dialog.ESCAPING.NONE) + "");
      lAssign37.finish();


      Assign lAssign38 = this.newAssign();
      lAssign38.setDefault("" + this.resolve("%DEFAULT_TARGET_LISTCONTROLS%", Dialog.ESCAPING.NONE) + "");
      lAssign38.start();
      lAssign38.assign("DEFAULT_TARGET_LISTCONTROLS", "" + this.resolve("%OVERWRITE_DEFAULT_TARGET_LISTCONTROLS%", Dialog.ESCAPING.NONE) + "");
      lAssign38.finish();


      Assign lAssign39 = this.newAssign();
      lAssign39.setDefault("" + this.resolve("%DEFAULT_TARGET_MOREBUTTONS%", Dialog.ESCAPING.NONE) + "");
      lAssign39.start();
      lAssign39.assign("DEFAULT_TARGET_MOREBUTTONS", "" + this.resolve("%OVERWRITE_DEFAULT_TARGET_MOREBUTTONS%", Dialog.ESCAPING.NONE) + "");
      lAssign39.finish();
    }

      // P_TRX_ID is carried from the request into a hidden field; submitSection creates a new
      // transaction only when this posts back empty, so a posted id joins the same transaction.
      Assign lAssign40 = this.newAssign();
      lAssign40.start();
      lAssign40.assign("P_TRX_ID", "" + this.resolve("%P_TRX_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign40.finish();


    // A new instance has no id, so the root data context of the requested context, the one with
    // parent_id -1, is looked up as ROOT_CONTEXT_ID; for an existing instance the deleted flag is
    // read as the boolean P_INSTANCE_DELETED for the questionnaire attribute.
    if (this.resolve("%P_INSTANCE_ID%").equals("")) {
      Sql lSql41 = this.newSql();
      lSql41.start();
      lSql41.append("select c.context_id ROOT_CONTEXT_ID\n");
      lSql41.addParameters(this.resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql41.append("from xam_contexts.get_context_ids(kp_util.sanatizenumber(?),null) ci\n");
      lSql41.append("join xam_context c on ci.p_data_context_id=c.context_id and parent_id=-1\n");
      lSql41.finish();
    } else {
      Sql lSql42 = this.newSql();
      lSql42.start();
      lSql42.addParameters(this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql42.append("select DELETED = 1::numeric as P_INSTANCE_DELETED from xam_instance where instance_id = kp_util.sanatizenumber(?)\n");
      lSql42.finish();
    }

    // Decides whether to forward instead of showing this form, unless P_NOREDIR is true; the
    // outcome is P_CONTEXT_REDIR set to LISTVIEW or ADDEDIT, or left empty, and dialogSection
    // turns a set value into a component_forward.
    if (!(this.resolve("%P_NOREDIR%").equals("true"))) {
      // view_attribute of the data context names a question; lSql45 joins that question's answer
      // number to xam_context, so the answer holds a context id for this instance.
      Sql lSql43 = this.newSql();
      lSql43.start();
      lSql43.append("select\n");
      lSql43.append("c.view_attribute\n");
      lSql43.append("from xam_context c\n");
      lSql43.addParameters(this.resolve("%P_DATA_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql43.append("where c.context_id = kp_util.sanatizenumber(?)\n");
      lSql43.finish();


      // Reads the type name of the requested context, used as the last fallback for a forward to
      // the list view.
      Sql lSql44 = this.newSql();
      lSql44.start();
      lSql44.append("select\n");
      lSql44.append("ct.contexttype_name contexttype\n");
      lSql44.append("from xam_context c\n");
      lSql44.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
      lSql44.addParameters(this.resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql44.append("where c.context_id = kp_util.sanatizenumber(?)\n");
      lSql44.finish();


      // With a view attribute, the instance's answer to that question gives instance_view_context
      // and that context's contexttype_name.
      if (!(this.resolve("%view_attribute%").equals(""))) {
        Sql lSql45 = this.newSql();
        lSql45.start();
        lSql45.append("select\n");
        lSql45.append("ia.answer_number instance_view_context, ct.contexttype_name\n");
        lSql45.append("from xam_intake_answer_actual ia\n");
        lSql45.append("join xam_context c on c.context_id = ia.answer_number\n");
        lSql45.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
        lSql45.addParameters(this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql45.append("where instance_id = kp_util.sanatizenumber(?)\n");
        lSql45.addParameters(this.resolve("%view_attribute%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql45.append("and question_id = kp_util.sanatizenumber(?)\n");
        lSql45.finish();


        // Checks run in order: an answer context of type LISTVIEW forwards to the list view, a
        // VIEW one to addedit, and otherwise the requested context's own LISTVIEW type decides.
        // The cddid tests keep a dialog from forwarding to itself, e.g. with cddid
        // xam.instance_addedit a VIEW answer context sets nothing unless the requested context is
        // a LISTVIEW.
        if (this.resolve("%contexttype_name%").equals("LISTVIEW") && !(this.resolve("%cddid%").contains("listview"))) {


          Assign lAssign46 = this.newAssign();
          lAssign46.start();
          lAssign46.assign("P_CONTEXT_REDIR", "LISTVIEW");
          lAssign46.finish();

        } else if (this.resolve("%contexttype_name%").equals("VIEW") && !(this.resolve("%cddid%").contains("addedit"))) {


          Assign lAssign47 = this.newAssign();
          lAssign47.start();
          lAssign47.assign("P_CONTEXT_REDIR", "ADDEDIT");
          lAssign47.finish();

        } else if (this.resolve("%contexttype%").equals("LISTVIEW") && !(this.resolve("%cddid%").contains("listview"))) {


          Assign lAssign48 = this.newAssign();
          lAssign48.start();
          lAssign48.assign("P_CONTEXT_REDIR", "LISTVIEW");
          lAssign48.finish();

        }
        // The answer's context replaces P_CONTEXT_ID, so the forward URL and, when no forward is
        // set, the layout, question, draft and label queries all use the context the instance
        // names.
        if (!(this.resolve("%instance_view_context%").equals(""))) {


          Assign lAssign49 = this.newAssign();
          lAssign49.start();
          lAssign49.assign("P_CONTEXT_ID", "" + this.resolve("%instance_view_context%", Dialog.ESCAPING.NONE) + "");
          lAssign49.finish();

        }
      } else if (this.resolve("%contexttype%").equals("LISTVIEW") && !(this.resolve("%cddid%").contains("listview"))) {


        // Without a view attribute only the requested context's own type can trigger a forward,
        // and only to the list view.
        Assign lAssign50 = this.newAssign();
        lAssign50.start();
        lAssign50.assign("P_CONTEXT_REDIR", "LISTVIEW");
        lAssign50.finish();

      }
    }

    // The form loads only when no forward was chosen, since dialogSection then prints the forward
    // instead of the grid; stmt_10 gives LAYOUT, CONTEXT_CODE, CONTEXT_ID and CONTEXT_NAME of the
    // context as it stands after any replacement above.
    if (this.resolve("%P_CONTEXT_REDIR%").equals("")) {
      Sql lSql51 = this.newSql();
      lSql51.setId("stmt_10");
      lSql51.start();
      lSql51.append("SELECT\n");
      lSql51.append("layout, context_code, context_id, context_name\n");
      lSql51.append("FROM xam_context\n");
      lSql51.addParameters(this.resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql51.append("where context_id = kp_util.sanatizenumber(?)\n");
      lSql51.finish();


      // Questions and answers load only for an existing instance or for a context that has a root
      // data context; otherwise the question variables stay unset and the grid has no items.
      if (!this.resolve("%P_INSTANCE_ID%").equals("") || !this.resolve("%ROOT_CONTEXT_ID%").equals("")) {


        // Finds the subject tied to the logged-in user name as CURR_SUBJECT_ID_S; it is the
        // filling subject for drafts, the first argument of the role lookup, and is posted back as
        // CURR_SUBJECT_ID_F.
        Sql lSql52 = this.newSql();
        lSql52.setId("stmt_10");
        lSql52.start();
        lSql52.append("/*Haal huidige gebruiker*/\n");
        lSql52.append("SELECT\n");
        lSql52.append("SUBJECT_ID CURR_SUBJECT_ID_S\n");
        lSql52.append("FROM XAM_SUBJECT_USER\n");
        lSql52.addParameters(this.resolve("%cusername%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql52.append("WHERE SUBJECT_DESCRIPTION = ?\n");
        lSql52.finish();


        Assign lAssign53 = this.newAssign();
        lAssign53.start();
        lAssign53.assign("CURR_SUBJECT_ID_S", "" + this.resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE) + "");
        lAssign53.finish();


        Assign lAssign54 = this.newAssign();
        lAssign54.start();
        lAssign54.assign("NEXTURL", "" + this.resolve("%NEXTURL%", Dialog.ESCAPING.NONE) + "");
        lAssign54.finish();


        // A P_SUBJECT_ID_S in the request sets the subject being filled in for, with the current
        // user's subject as the default.
        if (!(this.resolve("%P_SUBJECT_ID_S%").equals(""))) {


          Assign lAssign55 = this.newAssign();
          lAssign55.setDefault("" + this.resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE) + "");
          lAssign55.start();
          lAssign55.assign("P_SUBJECT_ID", "" + this.resolve("%P_SUBJECT_ID_S%", Dialog.ESCAPING.NONE) + "");
          lAssign55.finish();

        }
        if (this.resolve("%SEQUENCE_ID_S%").equals("")) {


          Assign lAssign56 = this.newAssign();
          lAssign56.start();
          lAssign56.assign("SEQUENCE_ID", "" + this.resolve("%SEQUENCE_ID_S%", Dialog.ESCAPING.NONE) + "");
          lAssign56.finish();

        }
        // ROLE_POS is the position of the role the current subject holds towards the target
        // subject; it selects one bit in the RIGHTS_VIEW, RIGHTS_CREATE and RIGHTS_EDIT masks of
        // the question query.
        Sql lSql57 = this.newSql();
        lSql57.setId("roleposition");
        lSql57.start();
        lSql57.append("SELECT\n");
        lSql57.append("P.POSITION \"ROLE_POS\"\n");
        lSql57.append("FROM XAM_ROLE_POSITION P\n");
        lSql57.addParameters(this.resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql57.addParameters(this.resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql57.append("WHERE P.ROLE_ID = XAM_GET_ROLE_ID(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
        lSql57.finish();


        // ROLE_POS is re-assigned with 0 as its default before it is bound into the rights tests
        // below.
        Assign lAssign58 = this.newAssign();
        lAssign58.setDefault("0");
        lAssign58.start();
        lAssign58.assign("ROLE_POS", "" + this.resolve("%ROLE_POS%", Dialog.ESCAPING.NONE) + "");
        lAssign58.finish();


        // P_ROW_ID, default N0, prefixes the ids of questions whose context has no instance in the
        // path yet; submitSection applies the same default so its TEXT_FIELD keys match the item
        // ids printed here.
        Assign lAssign59 = this.newAssign();
        lAssign59.setDefault("N0");
        lAssign59.start();
        lAssign59.assign("P_ROW_ID", "" + this.resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign59.finish();


        // Client-side events for the context's questions, each id written as instance-question;
        // e.g. Q_INSTANCE_ID 987 with dst_question_id 11,12 gives 987-11,987-12, because the
        // replace inserts the prefix after every comma. The three P_ROW_ID bindings fill the three
        // nvl fallbacks in text order.
        Sql lSql60 = this.newSql();
        lSql60.setId("events");
        lSql60.start();
        lSql60.append("select\n");
        lSql60.append("cqe.question_id event_question_id,\n");
        lSql60.addParameters(this.resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // Q_INSTANCE_ID is the id of the path instance in that context, or P_ROW_ID, an underscore
        // and the context id when there is none, e.g. N0_12 for context 12.
        lSql60.append("nvl(to_char(i.instance_id), ? || '_' || c.context_id) Q_INSTANCE_ID,\n");
        lSql60.append("cqe.answer event_answer,\n");
        lSql60.append("cqe.action\tevent_action,\n");
        lSql60.addParameters(this.resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql60.addParameters(this.resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql60.append("nvl(to_char(i.instance_id), ? || '_' || c.context_id) || '-' || replace(cqe.dst_question_id, ',', ',' || nvl(to_char(i.instance_id), ? || '_' || c.context_id) || '-') event_dst_question_ids\n");
        lSql60.append("from xam_context_question_event cqe\n");
        lSql60.append("join xam_context_question cq on cq.question_id = cqe.question_id\n");
        lSql60.append("join xam_contexts.context_list(null) c on c.context_id = cq.context_id and c.contexttype_id =xam_contexts.datatype()\n");
        lSql60.addParameters(this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql60.append("left join xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i on i.context_id = c.context_id\n");
        lSql60.addParameters(this.resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql60.append("where cqe.context_id = kp_util.sanatizenumber(?)\n");
        lSql60.finish();


        // A form opened for a task marks the task opened through xam_sequences.mark_task_opened;
        // the p_result column is not read in loadSection.
        if (!(this.resolve("%P_TASK_ID%").equals(""))) {
          Sql lSql61 = this.newSql();
          lSql61.start();
          lSql61.addParameters(this.resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql61.append("SELECT p_result FROM xam_sequences.mark_task_opened(kp_util.sanatizenumber(?))\n");
          lSql61.finish();

        }
        // Main question list, one row per question the role may view, ordered by DISPLAY_ORDER
        // then SET_ORDER with nulls first; its columns feed the item attributes in dialogSection
        // and the per-question loops below. The ? marks are bound strictly in text order, so
        // ROLE_POS, QT_AUTONUMBER and P_SUBJECT_ID each appear once per use.
        Sql lSql62 = this.newSql();
        lSql62.setId("questions");
        lSql62.start();
        lSql62.append("select\n");
        lSql62.append("/*First part get from information*/\n");
        lSql62.append("mq.QUESTION_ID,\n");
        lSql62.addParameters(this.resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.append("nvl(to_char(i.instance_id), ? || '_' || c.context_id) Q_INSTANCE_ID,\n");
        lSql62.append("mq.QUESTIONTYPE_ID,\n");
        lSql62.append("mq.MULTIPLE QUESTION_MULTIPLE,\n");
        lSql62.append("mq.SET_ID,\n");
        lSql62.append("CASE\n");
        lSql62.addParameters(this.resolve("%QT_DYNAMICLABEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // DynamicLabel questions get their text from XAM_GETDYNAMICLABEL with the subject and task
        // ids; every other type uses QUESTION_TEXT as stored.
        lSql62.append("WHEN mq.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) then\n");
        lSql62.addParameters(this.resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.addParameters(this.resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.append("XAM_GETDYNAMICLABEL(mq.QUESTION_TEXT, kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
        lSql62.append("else\n");
        lSql62.append("mq.QUESTION_TEXT END \"QUESTION_TEXT\",\n");
        lSql62.append("/*Second general display*/\n");
        lSql62.addParameters(this.resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // Rights are bit masks with one bit per role position, bit ROLE_POS-1: position 3 tests
        // mask 4, so RIGHTS_VIEW 5 (binary 101) shares that bit and the question shows, while
        // RIGHTS_VIEW 3 (binary 011) does not.
        lSql62.append("case when bitand(cast(mq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then '' else mq.QUESTION_HELP end \"QUESTION_HELP\",\n");
        lSql62.addParameters(this.resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.append("case when bitand(cast(mq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then 'hidden' else d.DISPLAYTYPE_CODE end \"QUESTION_DISPLAY\",\n");
        lSql62.append("d.DISPLAYTYPE_MULTISELECT \"QUESTION_MULTISELECT\",\n");
        lSql62.append("d.DISPLAYTYPE_MAXLENGTH \"QUESTION_MAXLENGTH\",\n");
        // QUESTION_FORMAT becomes the item's validate attribute and the first matching branch
        // wins: mandatory with format email|bok gives email, a mandatory date_picker without
        // format gives date;required, a mandatory numeric format gives numeric;required, and an
        // optional date_picker gives date.
        lSql62.append("case\n");
        lSql62.addParameters(this.resolve("%QT_AUTONUMBER%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.append("when mq.questiontype_id = kp_util.sanatizenumber(?) and  mq.MANDATORY=1 then 'required'\n");
        lSql62.addParameters(this.resolve("%QT_AUTONUMBER%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.append("when mq.questiontype_id = kp_util.sanatizenumber(?) and  mq.MANDATORY=0 then ''\n");
        lSql62.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT like '%|bok' then\n"); //now there are conventions we format the format :)
        lSql62.append("replace(d.DISPLAYTYPE_FORMAT, '|bok', '')\n");
        lSql62.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE like 'checkbox%' then 'required'\n");
        lSql62.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE like 'radio%' then 'required'\n");
        lSql62.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'date_picker' then 'date;required'\n");
        lSql62.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'popup' then 'required'\n");
        lSql62.append("when mq.MANDATORY=0 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'date_picker' then 'date'\n");
        lSql62.append("when mq.MANDATORY=1 and (instr(d.displaytype_format,'required') is null or instr(d.displaytype_format,'required') = 0) then nvl(d.DISPLAYTYPE_FORMAT|| ';','') || 'required'\n");
        lSql62.append("when mq.MANDATORY=0 and d.DISPLAYTYPE_FORMAT is null then\n");
        lSql62.append("''\n");
        lSql62.append("else\n");
        lSql62.append("d.DISPLAYTYPE_FORMAT\n");
        lSql62.append("end \"QUESTION_FORMAT\",\n");
        lSql62.append("case when mq.MANDATORY=1 then 'true' else 'false' end question_required,\n");
        lSql62.append("d.DISPLAYTYPE_ROWS \"QUESTION_ROWS\",\n");
        lSql62.append("d.DISPLAYTYPE_COLS \"QUESTION_COLS\",\n");
        lSql62.append("case when d.DISPLAYTYPE_LINEBREAK = 1 then 'true' else 'false' end QUESTION_LINEBREAK,\n");
        lSql62.append("CASE\n");
        // A question is read-only when the role's bit is clear in both RIGHTS_CREATE and
        // RIGHTS_EDIT, and every autonumber question is read-only regardless of rights.
        lSql62.addParameters(this.resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.append("WHEN bitand(cast(mq.RIGHTS_CREATE as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 AND\n");
        lSql62.addParameters(this.resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.append("bitand(cast(mq.RIGHTS_EDIT as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then\n");
        lSql62.append("'true'\n");
        lSql62.addParameters(this.resolve("%QT_AUTONUMBER%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.append("WHEN mq.questiontype_id = kp_util.sanatizenumber(?) then 'true'\n");
        lSql62.append("else\n");
        lSql62.append("'false'\n");
        lSql62.append("END \"READONLY\",\n");
        lSql62.append("/*Third part additional display*/\n");
        // Autonumber defaults come from getautonumber after {USER_ID} and {SUBJECT_ID} in the
        // display format are replaced by the user and subject ids; other defaults come from
        // GETDEFAULTVALUE with each # turned into %, e.g. #NAME# becomes %NAME%.
        lSql62.append("CASE\n");
        lSql62.addParameters(this.resolve("%QT_AUTONUMBER%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.addParameters(this.resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.addParameters(this.resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.append("when mq.questiontype_id = kp_util.sanatizenumber(?) then xam_intakes.getautonumber(replace(replace(d.DISPLAYTYPE_FORMAT,'{USER_ID}',?),'{SUBJECT_ID}',?))\n");
        lSql62.append("ELSE\n");
        lSql62.addParameters(this.resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.addParameters(this.resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.addParameters(this.resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.addParameters(this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.append("replace(xam_intakes.GETDEFAULTVALUE(mq.DEFAULT_VALUE,kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?)), '#', '%')\n");
        lSql62.append("END \"DEFAULT_VALUE\",\n");
        // Comment questions get a label span of 2 and all other types 1, printed as lspan.
        lSql62.addParameters(this.resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.append("case when mq.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) then 2 else 1 end \"QUESTION_LSPAN\" ,\n");
        lSql62.append("t.tag\n");
        lSql62.append("from\n");
        lSql62.addParameters(this.resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.addParameters(this.resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.addParameters(this.resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.addParameters(this.resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.addParameters(this.resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // context_questions is bound with context, intake, subject, current subject and language
        // in that order; each question joins its data context's question row for the tag, and the
        // instance path for Q_INSTANCE_ID.
        lSql62.append("xam_displaytype d,xam_intakes.context_questions(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),?) mq\n");
        lSql62.append("join xam_context_question cd on cd.question_id = mq.question_id and cd.context_id=xam_contexts.get_data_context(mq.context_id)\n");
        lSql62.append("join xam_contexts.context_list(null) c on c.context_id = cd.context_id and c.contexttype_id =xam_contexts.datatype()\n");
        lSql62.addParameters(this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.append("left join xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i on i.context_id = c.context_id\n");
        lSql62.append("left join xam_tag t on t.tag_id = cd.tag_id\n");
        lSql62.append("where mq.displaytype_id = d.DISPLAYTYPE_ID\n");
        lSql62.addParameters(this.resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // Questions whose RIGHTS_VIEW lacks the role's bit are removed here, so later loops over
        // questions only see viewable ones.
        lSql62.append("AND bitand(cast(mq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) != 0\n");
        lSql62.append("ORDER BY mq.DISPLAY_ORDER, mq.SET_ORDER NULLS FIRST\n");
        lSql62.finish();


        //Haal nu de id op van het huidige tijdelijk opgeslagen formulier
        Sql lSql63 = this.newSql();
        // Draft lookup: dirty_flag -1 intakes for this subject, context and filling subject,
        // newest intake_date first, one row at most; a TMP_INTAKE_ID found here makes the answer
        // and file queries read the draft when the form is neither read-only nor history.
        lSql63.start();
        lSql63.append("select\n");
        lSql63.append("intake_id TMP_INTAKE_ID\n");
        lSql63.append("from xam_intake\n");
        lSql63.addParameters(this.resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql63.append("where subject_id = kp_util.sanatizenumber(?)\n");
        lSql63.addParameters(this.resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql63.append("and context_id = kp_util.sanatizenumber(?)\n");
        lSql63.append("and dirty_flag = -1\n");
        lSql63.addParameters(this.resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql63.append("and filling_subject_id = kp_util.sanatizenumber(?)\n");
        lSql63.append("order by intake_date desc\n"); //We pakken de nieuwste tijdelijke opgeslagen ingevulde waarden
        lSql63.append("limit 1\n");
        lSql63.finish();



        //Voor het VIEW gaan we bepaalde tabellen opvullen die nodig zijn voor een speciale manier van weergeven op de pagina.
        Sql lSql64 = this.newSql();
        // Builds an OR list with one bound id per loaded question, starting from 1=0 so an empty
        // questions set matches no rows rather than all of them, then keeps only comment-type
        // questions as COMMENT_ID.
        lSql64.setId("comments");
        lSql64.start();
        lSql64.append("SELECT\n");
        lSql64.append("q.QUESTION_ID COMMENT_ID\n");
        lSql64.append("FROM XAM_QUESTION q\n");
        lSql64.append("WHERE (1=0\n");
        // Loop over Questions
        Loop lLoop65 = this.newLoop();
        lLoop65.setOver("questions");
        lLoop65.start();
        while (lLoop65.isTrue())
        {
        lSql64.addParameters(this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql64.append("or q.QUESTION_ID = kp_util.sanatizenumber(?)\n");

        }
          
        lSql64.append(")\n");
        lSql64.addParameters(this.resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql64.append("AND q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
        lSql64.finish();


        // Loop over Comments
        Loop lLoop66 = this.newLoop();
        // For each comment question a text file is registered under id and filename comment_<id>;
        // dialogSection loops over that id to print its CONTENT as the item label.
        lLoop66.setOver("comments");
        lLoop66.start();
        while (lLoop66.isTrue())
        {
        Textfile lTextfile67 = this.newTextfile();
        lTextfile67.setId("comment_" + this.resolve("%COMMENT_ID%", Dialog.ESCAPING.NONE) + "");
        lTextfile67.setFilename("comment_" + this.resolve("%COMMENT_ID%", Dialog.ESCAPING.NONE) + "");
        lTextfile67.start();

        lTextfile67.finish();

        }
        lLoop66.finish();

        Sql lSql68 = this.newSql();
        // Same OR list technique, keeping single and multi select questions as SELECTION_ID for
        // the option queries below.
        lSql68.setId("sel_questions");
        lSql68.start();
        lSql68.append("SELECT\n");
        lSql68.append("q.QUESTION_ID SELECTION_ID\n");
        lSql68.append("FROM XAM_QUESTION q\n");
        lSql68.append("WHERE (1=0\n");
        // Loop over Questions
        Loop lLoop69 = this.newLoop();
        lLoop69.setOver("questions");
        lLoop69.start();
        while (lLoop69.isTrue())
        {
        lSql68.addParameters(this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql68.append("or q.QUESTION_ID = kp_util.sanatizenumber(?)\n");

        }

          
        lSql68.append(")\n");
        lSql68.addParameters(this.resolve("%QT_SINGLE_SEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql68.addParameters(this.resolve("%QT_MULTI_SEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql68.append("AND (q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) or q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
        lSql68.finish();


        // Loop over Selections
        Loop lLoop70 = this.newLoop();
        lLoop70.setOver("sel_questions");
        lLoop70.start();
        while (lLoop70.isTrue())
        {
        // Options for one select question under <id>_questionanswers, e.g. 345_questionanswers;
        // the language row's value wins when present, otherwise the base value, ordered by
        // QUESTIONANSWER_ORDER with id and value as tie breakers.
        Sql lSql71 = this.newSql();
        lSql71.setId("" + this.resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE) + "_questionanswers");
        lSql71.start();
        lSql71.append("select\n");
        lSql71.append("q.questionanswer_id \"ANSWER_ID_S\",\n");
        lSql71.append("nvl(ql.questionanswer_value, q.questionanswer_value) \"ANSWER_VALUE_S\",\n");
        lSql71.append("CASE WHEN\n");
        lSql71.append("q.QUESTIONANSWER_HASMANUALINPUT = 1 then 'true' else 'false'\n");
        lSql71.append("END \"ANSWER_HASMANUALINPUT_S\"\n");
        lSql71.append("from xam_questionanswer q\n");
        lSql71.addParameters(this.resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql71.append("left outer join xam_questionanswer_lang ql on ql.questionanswer_id = q.questionanswer_id and ql.lang = ?\n");
        lSql71.addParameters(this.resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql71.append("where q.question_id = kp_util.sanatizenumber(?)\n");
        lSql71.append("ORDER BY q.QUESTION_ID,q.QUESTIONANSWER_ORDER, q.QUESTIONANSWER_ID, q.QUESTIONANSWER_VALUE\n");
        lSql71.finish();


        }
        lLoop70.finish();


        // Same OR list technique for single_sel_q questions, whose options come from a named set
        // rather than xam_questionanswer.
        Sql lSql72 = this.newSql();
        lSql72.setId("sel_queries");
        lSql72.start();
        lSql72.append("SELECT\n");
        lSql72.append("q.QUESTION_ID SELECTION_ID\n");
        lSql72.append("FROM XAM_QUESTION q\n");
        lSql72.append("WHERE (1=0\n");
        // Loop over Questions
        Loop lLoop73 = this.newLoop();
        lLoop73.setOver("questions");
        lLoop73.start();
        while (lLoop73.isTrue())
        {
        lSql72.addParameters(this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql72.append("or q.QUESTION_ID = kp_util.sanatizenumber(?)\n");

        }

          
        lSql72.append(")\n");
        lSql72.addParameters(this.resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql72.append("AND q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
        lSql72.finish();


        // Loop over Selections
        Loop lLoop74 = this.newLoop();
        lLoop74.setOver("sel_queries");
        lLoop74.start();
        while (lLoop74.isTrue())
        {
        // Named-set values for one question under <id>_queryanswers; ANSWER_ID_S joins id and
        // value with ^^, e.g. 17^^Blue, the same shape submitSection splits into answer and
        // answer_else.
        Sql lSql75 = this.newSql();
        lSql75.setId("" + this.resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE) + "_queryanswers");
        lSql75.start();
        lSql75.append("SELECT\n");
        lSql75.append("RES_ID ||'^^'||RES_VALUE \"ANSWER_ID_S\",\n");
        lSql75.append("RES_VALUE \"ANSWER_VALUE_S\",\n");
        lSql75.append("'false' \"ANSWER_HASMANUALINPUT_S\"\n");
        lSql75.addParameters(this.resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql75.addParameters(this.resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql75.addParameters(this.resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql75.addParameters(this.resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql75.append("FROM xam_named_set.getvalues(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?), ?)\n");
        lSql75.finish();



        //Ophalen mapping voor de dynamic query
        Sql lSql76 = this.newSql();
        // Mapping rows under <id>_querymapping name which source attribute fills which target
        // question in this context; dialogSection prints them as map elements within the same
        // instance.
        lSql76.setId("" + this.resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE) + "_querymapping");
        lSql76.start();
        lSql76.append("SELECT\n");
        lSql76.append("cqm.target_question_id,\n");
        lSql76.append("cqm.source_attr\n");
        lSql76.append("FROM xam_context_question_mapping cqm\n");
        lSql76.append("WHERE\n");
        lSql76.addParameters(this.resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql76.append("cqm.question_id=kp_util.sanatizenumber(?) AND\n");
        lSql76.addParameters(this.resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql76.append("cqm.context_id=kp_util.sanatizenumber(?)\n");
        lSql76.finish();


        }
        lLoop74.finish();

        // Loop over Questions
        Loop lLoop77 = this.newLoop();
        // Per question: picks its default value, chooses where its answers come from, registers
        // text files of the intake and, for file questions, stores document data; answer sets are
        // keyed by QUESTION_ID so each question keeps its own.
        lLoop77.setOver("questions");
        lLoop77.start();
        while (lLoop77.isTrue())
        {

    // A tag value has priority: for TAG city the variable city_t is looked up and, when not empty,
    // becomes <QUESTION_ID>_DEFAULTVALUE; otherwise the question's DEFAULT_VALUE column is used.
    if (!(this.resolve("%%TAG%_t%").isEmpty())) {
      Assign lAssign80 = this.newAssign();
      lAssign80.start();
      lAssign80.assign("" + this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE) + "" + "_DEFAULTVALUE", "" + this.resolve("%%TAG%_t%", Dialog.ESCAPING.NONE) + "");
      lAssign80.finish();
    } else {
      Assign lAssign81 = this.newAssign();
      lAssign81.start();
      lAssign81.assign("" + this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE) + "_DEFAULTVALUE", "" + this.resolve("%DEFAULT_VALUE%", Dialog.ESCAPING.NONE) + "");
      lAssign81.finish();

    }
        //Haal nu de antwoorden op van een bepaalde vraag
    if (!(this.resolve("%TMP_INTAKE_ID%").equals("")) && !(this.resolve("%P_READONLY%").equals("true")) && !(this.resolve("%P_HISTORY%").equals("true"))) {
      Sql lSql82 = this.newSql();
      lSql82.setId("" + this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE) + "_answers");
      lSql82.start();
      lSql82.append("SELECT\n");
      lSql82.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
      lSql82.append("CASE\n");
      lSql82.addParameters(this.resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // CONTENT_S takes the first form that applies: a single_sel_q or file answer with number 531
      // and text report gives 531^^report, an option answer gives its QUESTIONANSWER_ID, a bare
      // number gives e.g. 42, and dates are written DD-MM-YYYY.
      lSql82.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
      lSql82.addParameters(this.resolve("%QT_FILE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql82.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
      lSql82.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
      lSql82.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
      lSql82.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
      lSql82.append("ELSE ANSWER_TEXT\n");
      lSql82.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
      lSql82.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
      // CONTENT_SEQ_S is the set sequence, or 1 when none is stored; dialogSection prints it as
      // group_order and submitSection reads the ordergroup back as set_sequence.
      lSql82.append("NVL(SET_SEQUENCE,to_number('1')) \t\t\t\"CONTENT_SEQ_S\",\n");
      lSql82.append("CASE\n");
      lSql82.addParameters(this.resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql82.addParameters(this.resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // Text and assessment answers also name text files built from the answer id with the suffix
      // _xam_intake_answer, and assessments a second one with _xam_intake_answer_clean.
      lSql82.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer'\n");
      lSql82.append("END \t\t\t\t\t\"FILECONTENT_S\",\n");
      lSql82.append("CASE\n");
      lSql82.addParameters(this.resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql82.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer_clean'\n");
      lSql82.append("END \t\t\t\t\t\"DIFFCONTENT_S\"\n");
      lSql82.append("FROM XAM_INTAKE_ANSWER ia\n");
      lSql82.addParameters(this.resolve("%TMP_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql82.append("WHERE ia.INTAKE_ID = kp_util.sanatizenumber(?)\n");
      lSql82.addParameters(this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql82.append("AND ia.QUESTION_ID = kp_util.sanatizenumber(?)\n");
      lSql82.finish();


    } else {
    // Uses the 'last' answers of the subject for this question and instance, the view a normal
    // open of an existing instance gets.
    if (!(this.resolve("%QUESTION_MULTIPLE%").equals("1")) && this.resolve("%P_HISTORY%").equals("")) {
      Sql lSql83 = this.newSql();
      lSql83.setId("" + this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE) + "_answers");
      lSql83.start();
      lSql83.append("SELECT\n");
      lSql83.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
      lSql83.append("CASE\n");
      lSql83.addParameters(this.resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql83.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
      lSql83.addParameters(this.resolve("%QT_FILE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql83.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
      lSql83.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
      lSql83.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
      lSql83.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
      lSql83.append("ELSE ANSWER_TEXT\n");
      lSql83.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
      lSql83.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
      lSql83.append("NVL(SET_SEQUENCE,to_number('1')) \t\t\t\"CONTENT_SEQ_S\",\n");
      lSql83.append("CASE\n");
      lSql83.addParameters(this.resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql83.addParameters(this.resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql83.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer'\n");
      lSql83.append("END \t\t\t\t\t\"FILECONTENT_S\",\n");
      lSql83.append("CASE\n");
      lSql83.addParameters(this.resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql83.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer_clean'\n");
      lSql83.append("END \t\t\t\t\t\"DIFFCONTENT_S\"\n");
      lSql83.addParameters(this.resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql83.addParameters(this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql83.addParameters(this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql83.append("FROM XAM_GRID.GET_ANSWERS(?,?,kp_util.sanatizenumber(?),'last') ia\n");
      lSql83.finish();


    } else {
      // Repeating questions and history views read every answer row of P_INTAKE_ID for this
      // question, one content element each.
      Sql lSql84 = this.newSql();
      lSql84.setId("" + this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE) + "_answers");
      lSql84.start();
      lSql84.append("SELECT\n");
      lSql84.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
      lSql84.append("CASE\n");
      lSql84.addParameters(this.resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql84.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
      lSql84.addParameters(this.resolve("%QT_FILE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql84.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
      lSql84.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
      lSql84.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
      lSql84.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
      lSql84.append("ELSE ANSWER_TEXT\n");
      lSql84.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
      lSql84.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
      lSql84.append("NVL(SET_SEQUENCE,to_number('1')) \t\t\t\"CONTENT_SEQ_S\",\n");
      lSql84.append("CASE\n");
      lSql84.addParameters(this.resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql84.addParameters(this.resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql84.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer'\n");
      lSql84.append("END \t\t\t\t\t\"FILECONTENT_S\",\n");
      lSql84.append("CASE\n");
      lSql84.addParameters(this.resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql84.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer_clean'\n");
      lSql84.append("END \t\t\t\t\t\"DIFFCONTENT_S\"\n");
      lSql84.append("FROM XAM_INTAKE_ANSWER ia\n");
      lSql84.addParameters(this.resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql84.append("WHERE ia.INTAKE_ID = kp_util.sanatizenumber(?)\n");
      lSql84.addParameters(this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql84.append("AND ia.QUESTION_ID = kp_util.sanatizenumber(?)\n");
      lSql84.finish();


    }
    }
        //En de bijlages ook
    if (!(this.resolve("%TMP_INTAKE_ID%").equals("")) && !(this.resolve("%P_READONLY%").equals("true")) && !(this.resolve("%P_HISTORY%").equals("true"))) {
      Sql lSql85 = this.newSql();
      lSql85.setId("files");
      lSql85.start();
      lSql85.append("SELECT\n");
      lSql85.append("INTAKE_ANSWER_ID,INTAKE_ANSWER_FILE\n");
      lSql85.append("FROM XAM_INTAKE_ANSWER\n");
      lSql85.addParameters(this.resolve("%TMP_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql85.append("where INTAKE_ID = kp_util.sanatizenumber(?)\n");
      lSql85.addParameters(this.resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql85.addParameters(this.resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql85.append("and (QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
      lSql85.finish();


    } else {
    if (!(this.resolve("%QUESTION_MULTIPLE%").equals("1")) && this.resolve("%P_HISTORY%").equals("")) {
      Sql lSql86 = this.newSql();
      lSql86.setId("files");
      lSql86.start();
      lSql86.append("SELECT\n");
      lSql86.append("INTAKE_ANSWER_ID,INTAKE_ANSWER_FILE\n");
      lSql86.addParameters(this.resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql86.addParameters(this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql86.addParameters(this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql86.append("FROM XAM_GRID.GET_ANSWERS(?, ?,kp_util.sanatizenumber(?), 'last')\n");
      lSql86.addParameters(this.resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql86.addParameters(this.resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql86.append("WHERE  (QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
      lSql86.finish();


    } else {
      Sql lSql87 = this.newSql();
      lSql87.setId("files");
      lSql87.start();
      lSql87.append("SELECT\n");
      lSql87.append("INTAKE_ANSWER_ID,INTAKE_ANSWER_FILE\n");
      lSql87.append("FROM XAM_INTAKE_ANSWER\n");
      lSql87.addParameters(this.resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql87.append("where INTAKE_ID = kp_util.sanatizenumber(?)\n");
      lSql87.addParameters(this.resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql87.addParameters(this.resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql87.append("and (QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
      lSql87.finish();


    }
    }
        // Loop over Files
        Loop lLoop88 = this.newLoop();
        lLoop88.setOver("files");
        lLoop88.start();
        while (lLoop88.isTrue())
        {
        // Each file row is registered under <INTAKE_ANSWER_ID>_content with the file
        // <INTAKE_ANSWER_FILE>_xam_intake_answer; dialogSection finds it through the answer's
        // INTAKE_ANSWER_ID_S, so both ids must refer to the same answer.
        Textfile lTextfile89 = this.newTextfile();
        lTextfile89.setId("" + this.resolve("%INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE) + "_content");
        lTextfile89.setFilename("" + this.resolve("%INTAKE_ANSWER_FILE%", Dialog.ESCAPING.NONE) + "_xam_intake_answer");
        lTextfile89.start();

        lTextfile89.finish();

        // When the current question is an assessment, the cleaned copy is registered too, as
        // <id>_diffcontent read from the _clean file.
        if (this.resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_ASSESSMENT%"))) {
        Textfile lTextfile89b = this.newTextfile();
        lTextfile89b.setId("" + this.resolve("%INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE) + "_diffcontent");
        lTextfile89b.setFilename("" + this.resolve("%INTAKE_ANSWER_FILE%", Dialog.ESCAPING.NONE) + "_xam_intake_answer_clean");
        lTextfile89b.start();

        lTextfile89b.finish();
        }

        }
        lLoop88.finish();

    // File questions: the document id is the number before ^^ in CONTENT_S, e.g. 531^^report gives
    // 531; four lookups store title, doc id, storage name and size under <QUESTION_ID>_filename,
    // _fileid, _storageid and _filesize, the variable name coming from the keyval column.
    if (this.resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_FILE%"))) {
        Loop lLoop90 = this.newLoop();
        lLoop90.setOver("" + this.resolve("%QUESTION_ID%") + "" + "_answers");
        lLoop90.start();
        while (lLoop90.isTrue())
        {
        Sql lSql91 = this.newSql();
        lSql91.setStoreAs("assign");
        lSql91.start();
        lSql91.addParameters(this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql91.addParameters(this.resolve("%CONTENT_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql91.append("select ?|| '_filename' keyval, title from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
        lSql91.finish();


        Sql lSql92 = this.newSql();
        lSql92.setStoreAs("assign");
        lSql92.start();
        lSql92.addParameters(this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql92.addParameters(this.resolve("%CONTENT_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql92.append("select ?|| '_fileid' keyval, doc_id from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
        lSql92.finish();


        Sql lSql93 = this.newSql();
        lSql93.setStoreAs("assign");
        lSql93.start();
        lSql93.addParameters(this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql93.addParameters(this.resolve("%CONTENT_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql93.append("select ?|| '_storageid' keyval, name from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
        lSql93.finish();


        Sql lSql94 = this.newSql();
        lSql94.setStoreAs("assign");
        lSql94.start();
        lSql94.addParameters(this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql94.addParameters(this.resolve("%CONTENT_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql94.append("select ?|| '_filesize' keyval, size from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
        lSql94.finish();

        }
        lLoop90.finish();
    // A file question with no filename gets one answer row whose CONTENT_S is a newly drawn
    // document id followed by ^^, e.g. 532^^, replacing its answer set so the item still prints a
    // content element.
    if (this.resolve("%%QUESTION_ID%_filename%").equals("")) {
      Sql lSql95 = this.newSql();
      lSql95.setId("" + this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE) + "_answers");
      lSql95.start();
      lSql95.append("select null \"INTAKE_ANSWER_ID_S\",\n");
      lSql95.append("x || '^^' \"CONTENT_S\",\n");
      lSql95.append("null \"TEXT_S\",\n");
      lSql95.append("1 \"CONTENT_SEQ_S\",\n");
      lSql95.append("null \"FILECONTENT_S\",\n");
      lSql95.append("null \"DIFFCONTENT_S\"\n");
      lSql95.append("from gen_documents.get_next_docid() x\n");
      lSql95.finish();

    }
    }


        }
        lLoop77.finish();


        }
      }
      // Select Dialog Labels for Instance.
      Sql lSql96 = this.newSql();
      // P_DATA_LABEL names the diag element and P_VIEW_LABEL heads the grid in dialogSection; this
      // runs whether or not a forward was chosen.
      lSql96.start();
      lSql96.addParameters(this.resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql96.addParameters(this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql96.append("SELECT p_data_label, p_view_label FROM xam_instances.get_dialog_labels(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?));\n");
      lSql96.finish();


    // Inside a navigation and outside overlay mode, the title is a breadcrumb: the reverse
    // navigation list joined with ' / ' in descending level order, using the nav's own label for
    // P_NAV_ID and, for other entries, the instance's answer to the first question of that
    // context.
    if (!(this.resolve("%P_NAV_ID%").equals("")) && !this.resolve("%cmode%").contains("overlay")) {
      Sql lSql97 = this.newSql();
      lSql97.start();
      lSql97.append("select string_agg(s.context_label, ' / ') context_label\n");
      lSql97.append("from (\n");
      lSql97.addParameters(this.resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql97.append("SELECT decode(n.nav_id, kp_util.sanatizenumber(?), n.label,\n");
      lSql97.append("ia.answer_text) context_label\n");
      lSql97.addParameters(this.resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql97.append("from xam_navigations.navigation_reverse_list(kp_util.sanatizenumber(?))\n");
      lSql97.append("n\n");
      lSql97.append("join xam_data_context dc on n.context_id = dc.context_id\n");
      lSql97.append("left outer join xam_instances.get_instance_path_as_table(\n");
      lSql97.addParameters(this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql97.append("kp_util.sanatizenumber(?)) i on dc.data_context_id = i.context_id\n");
      lSql97.append("left outer join xam_context_question cq on cq.context_id =\n");
      lSql97.append("n.context_id and cq.display_order = 1\n");
      lSql97.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
      lSql97.append("i.instance_id and ia.question_id = cq.question_id\n");
      lSql97.append("where n.nav_id != - 1::numeric\n");
      lSql97.append("order by n.level desc\n");
      lSql97.append(") s\n");
      lSql97.finish();


    } else {


      // Otherwise the title starts from the context name, replaced by the job name when the form
      // belongs to a task whose job definition has one.
      Sql lSql98 = this.newSql();
      lSql98.start();
      lSql98.addParameters(this.resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql98.append("select context_name from xam_context where context_id = kp_util.sanatizenumber(?)\n");
      lSql98.finish();


    if (!(this.resolve("%P_TASK_ID%").equals(""))) {
      Sql lSql99 = this.newSql();
      lSql99.start();
      lSql99.append("select\n");
      lSql99.append("j.job_name\n");
      lSql99.append("from xam_task t\n");
      lSql99.append("join xam_jobdef j on j.jobdef_id = t.jobdef_id\n");
      lSql99.addParameters(this.resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql99.append("where t.task_id = kp_util.sanatizenumber(?)\n");
      lSql99.finish();


    if (!(this.resolve("%JOB_NAME%").equals(""))) {


      Assign lAssign100 = this.newAssign();
      lAssign100.start();
      lAssign100.assign("CONTEXT_NAME", "" + this.resolve("%JOB_NAME%", Dialog.ESCAPING.NONE) + "");
      lAssign100.finish();

    }
    }


      // PARENT_PATH joins with ' / ' each path instance's answer to the first question of its
      // context.
      Sql lSql101 = this.newSql();
      lSql101.start();
      lSql101.append("select string_agg(ia.answer_text, ' / ') PARENT_PATH\n");
      lSql101.addParameters(this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql101.append("from xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i\n");
      lSql101.append("left outer join xam_context_question cq on cq.context_id = i.context_id and cq.display_order = 1\n");
      lSql101.append("left outer join xam_intake_answer_actual ia on ia.instance_id = i.instance_id and ia.question_id = cq.question_id\n");
      lSql101.finish();


    // CONTEXT_LABEL is the context name alone when there is no path, path plus ' / ' plus name
    // when adding, and the path alone otherwise, e.g. path Client A / Project B while adding in
    // context Tasks gives Client A / Project B / Tasks.
    if (this.resolve("%PARENT_PATH%").equals("")) {


      Assign lAssign102 = this.newAssign();
      lAssign102.start();
      lAssign102.assign("CONTEXT_LABEL", "" + this.resolve("%CONTEXT_NAME%", Dialog.ESCAPING.NONE) + "");
      lAssign102.finish();

    } else if (this.resolve("%P_ACTION%").equals("add")) {


      Assign lAssign103 = this.newAssign();
      lAssign103.start();
      lAssign103.assign("CONTEXT_LABEL", "" + this.resolve("%PARENT_PATH%", Dialog.ESCAPING.NONE) + " / " + this.resolve("%CONTEXT_NAME%", Dialog.ESCAPING.NONE) + "");
      lAssign103.finish();

    } else {


      Assign lAssign104 = this.newAssign();
      lAssign104.start();
      lAssign104.assign("CONTEXT_LABEL", "" + this.resolve("%PARENT_PATH%", Dialog.ESCAPING.NONE) + "");
      lAssign104.finish();

    }
    // Editable forms get the Add or Edit word in the current language appended to CONTEXT_NAME,
    // e.g. Client A / Project B / Tasks Add with the en column.
    if (!(this.resolve("%P_READONLY%").equals("true"))) {


    if (this.resolve("%P_ACTION%").equals("add")) {


      Assign lAssign105 = this.newAssign();
      lAssign105.start();
      lAssign105.assign("CONTEXT_NAME", "" + this.resolve("%CONTEXT_LABEL%", Dialog.ESCAPING.NONE) + " " + cTranslations[0][iLanguageIdx] + "");
      lAssign105.finish();

    } else {


      Assign lAssign106 = this.newAssign();
      lAssign106.start();
      lAssign106.assign("CONTEXT_NAME", "" + this.resolve("%CONTEXT_LABEL%", Dialog.ESCAPING.NONE) + " " + cTranslations[1][iLanguageIdx] + "");
      lAssign106.finish();

    }
    }

    }

      // Builds the control links as DD_URL followed by = and a dialog name with its parameters:
      // add uses the add context, edit and view use the edit and view contexts with the instance,
      // history opens xam.instance_history and delete opens xam.instance_delete with STEP_BACK=2.
      Assign lAssign107 = this.newAssign();
      lAssign107.start();
      lAssign107.assign("ADD_LINK", "" + this.resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=xam.instance_addedit&P_CONTEXT_ID=" + this.resolve("%P_ADD_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "&P_ACTION=add&P_NAV_ID=" + this.resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign107.assign("EDIT_LINK", "" + this.resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=xam.instance_addedit&P_CONTEXT_ID=" + this.resolve("%P_EDIT_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "&P_INSTANCE_ID=" + this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "&P_NAV_ID=" + this.resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE) + "&P_ACTION=edit");
      lAssign107.assign("VIEW_LINK", "" + this.resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=xam.instance_addedit&P_CONTEXT_ID=" + this.resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "&P_INSTANCE_ID=" + this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "&P_NAV_ID=" + this.resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE) + "&P_READONLY=true");
      lAssign107.assign("HISTORY_LINK", "" + this.resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=xam.instance_history&P_NAV_ID=" + this.resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE) + "&P_INSTANCE_ID=" + this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "&P_CONTEXT_ID=" + this.resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign107.assign("DELETE_LINK", "" + this.resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=xam.instance_delete&P_NAV_ID=" + this.resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE) + "&P_INSTANCE_ID=" + this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "" + "&STEP_BACK=2");
      lAssign107.finish();


    // When working on a task outside select mode, the add link carries P_TASK_ID along.
    if (!(this.resolve("%P_TASK_ID%").equals("")) && !(this.resolve("%P_SELECT%").equals("true"))) {


      Assign lAssign108 = this.newAssign();
      lAssign108.start();
      lAssign108.assign("ADD_LINK", "" + this.resolve("%ADD_LINK%", Dialog.ESCAPING.NONE) + "&P_TASK_ID=" + this.resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign108.finish();

    }
    // In a read-only overlay the close control reads Close (row 2), anywhere else Cancel (row 3).
    if (this.resolve("%cmode%").contains("overlay") && this.resolve("%P_READONLY%").equals("true")) {


      Assign lAssign109 = this.newAssign();
      lAssign109.start();
      lAssign109.assign("CANCEL_BUTTON_LABEL", "" + cTranslations[2][iLanguageIdx] + "");
      lAssign109.finish();

    } else {


      Assign lAssign110 = this.newAssign();
      lAssign110.start();
      lAssign110.assign("CANCEL_BUTTON_LABEL", "" + cTranslations[3][iLanguageIdx] + "");
      lAssign110.finish();

    }
        return;
            }
        }
	}

	/**
	 * Prints the diag XML from the variables loadSection set: header and debug link, overlay close
	 * link, navigation buttons in read-only mode and the menu forward, then either a forward to
	 * another view, the questionnaire grid with hidden state fields and save buttons, or a
	 * not-authorised message when the permission test fails.
	 */
	protected void dialogSection()
	{
        // Same whole-word role test as in loadSection; each section checks the role itself rather
        // than relying on an earlier section.
        iAuthRoles = this.getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = this.getRole();
          // If no role active, throw error.
          log4j.info("Current role: " + this.getRole());
          log4j.info("Required roles: " + iAuthRoles);
          if (lRole == null || lRole.equals("")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
        // If role is not allowed, throw error.
          } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
          }
        }

        iLanguageIdx = this.getLanguageIdx(cLanguages);
      

    // %%cmode%_CSS% resolves in two steps: first cmode, then the variable named <cmode>_CSS;
    // P_DATA_LABEL from loadSection names the dialog.
    this.print("<diag revision=\"$Revision: 1.35 $\" name=\"" + this.resolve("%P_DATA_LABEL%") + "\" klantlogo=\"" + this.resolve("%COMM_LOGO%") + "\" id=\"" + this.resolve("%cddid%") + "\" css=\"" + this.resolve("%%cmode%_CSS%") + "\" user=\"" + this.resolve("%cusername%") + "\" base=\"" + this.resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + this.resolve("%DD_SUB_NAME%") + "\" formid=\"" + this.resolve("%P_FORMID%") + "\">");

    // The debug link opens the current context and instance in the overlay window.
    this.print("<debug detailscall=\"" + this.resolve("%DD_URL%") + "=debug&amp;P_CONTEXT_ID=" + this.resolve("%P_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + this.resolve("%P_INSTANCE_ID%") + "\" target=\"kpwindowoverlay\">");
    this.print("</debug>");

    this.print("<controls>");
    // The close link uses CANCEL_BUTTON_LABEL, which loadSection sets to Close for a read-only
    // overlay and Cancel otherwise.
    if (this.resolve("%cmode%").contains("overlay")) {
      this.print("<close_link tooltip=\"" + this.resolve("%CANCEL_BUTTON_LABEL%") + "\" detailscall=\"KPWindowHideOverlay();\" target=\"none\">");
      this.print("</close_link>");
    }
    this.print("</controls>");

    // In read-only mode each navigation button becomes its own controls block: rows with a context
    // open that context's dialog read-only for this instance, other rows open their url;
    // diag_target comes from the button type in nav_btns.
    if (this.resolve("%P_READONLY%").equals("true")) {
      Loop lLoop111 = this.newLoop();
      lLoop111.setOver("nav_btns");
      lLoop111.start();
      while (lLoop111.isTrue())
      {


      this.print("<controls>");
      if (!(this.resolve("%CONTEXT_ID%").equals(""))) {
        this.print("<item detailscall=\"" + this.resolve("%DD_URL%") + "=" + this.resolve("%DIALOG%") + "&amp;P_CONTEXT_ID=" + this.resolve("%CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + this.resolve("%P_INSTANCE_ID%") + "&amp;P_NAV_ID=" + this.resolve("%NAV_ID%") + "&amp;P_READONLY=true\" target=\"" + this.resolve("%diag_target%") + "\" label=\"" + this.resolve("%LABEL%") + "\">");
        this.print("</item>");
      } else {
        this.print("<item detailscall=\"" + this.resolve("%DD_URL%") + "=" + this.resolve("%URL%") + "&amp;P_INSTANCE_ID=" + this.resolve("%P_INSTANCE_ID%") + "&amp;P_NAV_ID=" + this.resolve("%NAV_ID%") + "\" target=\"" + this.resolve("%diag_target%") + "\" label=\"" + this.resolve("%LABEL%") + "\">");
        this.print("</item>");
      }
      this.print("</controls>");

      }
      lLoop111.finish();

    }

    // With a navigation id and outside overlay mode, a component_forward loads xam.menu into
    // kpwindowb1 with P_NOFOCUS=1; in overlay mode the attrset is printed empty.
    if (!(this.resolve("%P_NAV_ID%").equals(""))) {


      this.print("<attrset>");
    if (!(this.resolve("%cmode%").contains("overlay"))) {


    this.print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
    this.print("<content target=\"kpwindowb1\">");
    this.print("" + this.resolve("%DD_URL%") + "=xam.menu&amp;P_NAV_ID=" + this.resolve("%P_NAV_ID%") + "&amp;P_CONTEXT_ID=" + this.resolve("%P_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + this.resolve("%P_INSTANCE_ID%") + "&amp;P_NOFOCUS=1");
    this.print("</content>");
    this.print("</attr>");

    }
      this.print("</attrset>");

    }

    // Same permission test as loadSection's instance load; when it fails only the not-authorised
    // message and the closing diag tag follow.
    if (this.resolve("%P_READONLY%").equals("true") && "1".equals(this.resolve("%AUTH_READ%")) ||
        !this.resolve("%P_READONLY%").equals("true") && (this.resolve("%P_ACTION%").equals("add") && "1".equals(this.resolve("%AUTH_CREATE%")) || this.resolve("%P_ACTION%").equals("edit") && "1".equals(this.resolve("%AUTH_UPDATE%")))) {
    // A forward chosen in loadSection replaces the form, passing context, nav, instance, action
    // and read-only flag on with skipkpwindowhistory=true; P_NOREDIR true suppresses it here as
    // well as in loadSection.
    if (this.resolve("%P_CONTEXT_REDIR%").equals("LISTVIEW") && !(this.resolve("%P_NOREDIR%").equals("true"))) {


    this.print("<attrset>");
    this.print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
    this.print("<content>");
    this.print("" + this.resolve("%DD_URL%") + "=xam.instance_listview&amp;P_CONTEXT_ID=" + this.resolve("%P_CONTEXT_ID%") + "&amp;P_NAV_ID=" + this.resolve("%P_NAV_ID%") + "&amp;P_INSTANCE_ID=" + this.resolve("%P_INSTANCE_ID%") + "&amp;P_ACTION=" + this.resolve("%P_ACTION%") + "&amp;P_READONLY=" + this.resolve("%P_READONLY%") + "&amp;skipkpwindowhistory=true");
    this.print("</content>");
    this.print("</attr>");
    this.print("</attrset>");


    } else if (this.resolve("%P_CONTEXT_REDIR%").equals("ADDEDIT") && !(this.resolve("%P_NOREDIR%").equals("true"))) {


    this.print("<attrset>");
    this.print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
    this.print("<content>");
    this.print("" + this.resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_ID=" + this.resolve("%P_CONTEXT_ID%") + "&amp;P_NAV_ID=" + this.resolve("%P_NAV_ID%") + "&amp;P_INSTANCE_ID=" + this.resolve("%P_INSTANCE_ID%") + "&amp;P_ACTION=" + this.resolve("%P_ACTION%") + "&amp;P_READONLY=" + this.resolve("%P_READONLY%") + "&amp;skipkpwindowhistory=true");
    this.print("</content>");
    this.print("</attr>");
    this.print("</attrset>");


    } else {
    // Only a context with a LAYOUT value gets a layout element, printed as LAYOUTPATH and LAYOUT
    // joined by a slash.
    if (!(this.resolve("%LAYOUT%").equals(""))) {
    this.print("<layout>");
    this.print("" + this.resolve("%LAYOUTPATH%/%LAYOUT%") + "");
    this.print("</layout>");
    }

    // Generate Questionnaire
      this.print("<grid header=\"" + this.resolve("%P_VIEW_LABEL%") + "\">");

	  this.print("<controls>");
    // Grid controls all need read permission: edit also needs update and a read-only view, view
    // needs P_SUB true, history needs a read-only view outside overlay, and delete needs
    // AUTH_INACTIVE 1 and a read-only view.
    if (this.resolve("%AUTH_READ%").equals("1")) {
    if (this.resolve("%AUTH_UPDATE%").equals("1") && this.resolve("%P_READONLY%").equals("true")) {
      this.print("<edit_link tooltip=\"" + cTranslations[1][iLanguageIdx] + "\" detailscall=\"" + this.resolve("%EDIT_LINK%") + "\" target=\"" + this.resolve("%DEFAULT_TARGET_DIAGCONTROLS%") + "\">");
      this.print("</edit_link>");
    }
    if ("true".equals(this.resolve("%P_SUB%"))) {
      this.print("<view_link tooltip=\"" + cTranslations[4][iLanguageIdx] + "\" detailscall=\"" + this.resolve("%VIEW_LINK%") + "\" target=\"" + this.resolve("%DEFAULT_TARGET_DIAGCONTROLS%") + "\">");
      this.print("</view_link>");
    }
    if (!(this.resolve("%cmode%").contains("overlay")) && this.resolve("%P_READONLY%").equals("true")) {
    this.print("<history_link tooltip=\"" + cTranslations[5][iLanguageIdx] + "\" detailscall=\"" + this.resolve("%HISTORY_LINK%") + "\" target=\"kpwindowoverlay\">");
          

    this.print("</history_link>");
    }
    if (this.resolve("%AUTH_INACTIVE%").equals("1")) {
    if (this.resolve("%P_READONLY%").equals("true")) {
    this.print("<delete_link tooltip=\"" + cTranslations[6][iLanguageIdx] + "\" detailscall=\"" + this.resolve("%DELETE_LINK%") + "\" target=\"kpwindowoverlay\">");
    this.print("</delete_link>");
    }
    }
    }
	  this.print("</controls>");


    this.print("<attrset>");

    // FORM_F is the questionnaire field: its item ids are the keys submitSection's FORM_F loop
    // receives, and orderid ordergroup is read back there as <key>_ordergroup for set_sequence.
    this.print("<attr fieldtype=\"questionnaire\" fspan=\"1\" id=\"FORM_F\" orderid=\"ordergroup\" readonly=\"" + this.resolve("%P_READONLY%") + "\" width=\"100%\" session=\"" + this.resolve("%SESSIONID%") + "\" instance_id=\"" + this.resolve("%P_INSTANCE_ID%") + "\" instance_deleted=\"" + this.resolve("%P_INSTANCE_DELETED%") + "\">");

      Loop lLoop112 = this.newLoop();
      lLoop112.setOver("questions");
      lLoop112.start();
      while (lLoop112.isTrue())
      {


    // The item id is Q_INSTANCE_ID-QUESTION_ID, e.g. 987-345 or N0_12-345; the default comes from
    // <QUESTION_ID>_DEFAULTVALUE set in loadSection, and fieldtype is q_ plus the display code.
    this.print("<item helpText=\"" + this.resolve("%QUESTION_HELP%") + "\" img=\"" + this.resolve("%QUESTION_IMAGE%") + "\" group_id=\"" + this.resolve("%SET_ID%") + "\" id=\"" + this.resolve("%Q_INSTANCE_ID%") + "-" + this.resolve("%QUESTION_ID%") + "\" fieldtype=\"q_" + this.resolve("%QUESTION_DISPLAY%") + "\" lalign=\"left\" lvalign=\"top\" lwidth=\"" + this.resolve("%QUESTION_LWIDTH%") + "\" lspan=\"" + this.resolve("%QUESTION_LSPAN%") + "\" wrap=\"true\" align=\"left\" validate=\"" + this.resolve("%QUESTION_FORMAT%") + "\" linebreak=\"" + this.resolve("%QUESTION_LINEBREAK%") + "\" maxlength=\"" + this.resolve("%QUESTION_MAXLENGTH%") + "\" repeatable=\"" + this.resolve("%QUESTION_MULTISELECT%") + "\" rows=\"" + this.resolve("%QUESTION_ROWS%") + "\" cols=\"" + this.resolve("%QUESTION_COLS%") + "\" size=\"" + this.resolve("%QUESTION_COLS%") + "\" showValue=\"false\" minvalue=\"0\" maxvalue=\"100\" default=\"" + this.resolve("%%QUESTION_ID%_DEFAULTVALUE%") + "\" tag_value=\"" + this.resolve("%%TAG%_t%") + "\" lock=\"" + this.resolve("%HIDE%") + "\" required=\"" + this.resolve("%QUESTION_REQUIRED%") + "\" readonly=\"" + this.resolve("%READONLY%") + "\" elseItemId=\"_else\">");
    this.print("<label>");
    // Comment questions use the content of their comment text file as label
    if (this.resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_COMMENT%"))) {
      // The label is the content of the text file comment_<QUESTION_ID> registered in loadSection.
      Loop lLoop113 = this.newLoop();
      lLoop113.setOver("comment_" + this.resolve("%QUESTION_ID%") + "");
      lLoop113.start();
      while (lLoop113.isTrue())
      {
      this.print("" + this.resolve("%CONTENT%") + "");
      }
      lLoop113.finish();

    } else {
    this.print("" + this.resolve("%QUESTION_TEXT%") + "");
    }
    this.print("</label>");
    // Single and multi select questions list their options from <QUESTION_ID>_questionanswers,
    // with elseItem true for options that take manual input.
    if (this.resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_SINGLE_SEL%")) || this.resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_MULTI_SEL%"))) {
      Loop lLoop114 = this.newLoop();
      lLoop114.setOver("" + this.resolve("%QUESTION_ID%") + "_questionanswers");
      lLoop114.start();
      while (lLoop114.isTrue())
      {
      this.print("<option value=\"" + this.resolve("%ANSWER_ID_S%") + "\" label=\"" + this.resolve("%ANSWER_VALUE_S%") + "\" elseItem=\"" + this.resolve("%ANSWER_HASMANUALINPUT_S%") + "\">");
      this.print("</option>");
      }
      lLoop114.finish();

    }
    // Named-set questions print one data_url per value row, each followed by the full mapping list
    // for the question, whose targets sit in the same instance as the item.
    if (this.resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_SINGLE_SEL_Q%"))) {
      Loop lLoop115 = this.newLoop();
      lLoop115.setOver("" + this.resolve("%QUESTION_ID%") + "_queryanswers");
      lLoop115.start();
      while (lLoop115.isTrue())
      {
      this.print("<data_url>");
      this.print("" + this.resolve("%ANSWER_VALUE_S%") + "");
      this.print("</data_url>");
      this.print("<mapping>");
      Loop lLoop116 = this.newLoop();
      lLoop116.setOver("" + this.resolve("%QUESTION_ID%") + "_querymapping");
      lLoop116.start();
      while (lLoop116.isTrue())
      {
      this.print("<map source=\"" + this.resolve("%source_attr%") + "\" target=\"" + this.resolve("%Q_INSTANCE_ID%") + "-" + this.resolve("%TARGET_QUESTION_ID%") + "\">");
      this.print("</map>");
      }
      lLoop116.finish();

      this.print("</mapping>");
      }
      lLoop115.finish();

    }
    // File questions carry the document values stored per question in loadSection; one with no
    // stored file has no filename here.
    if (this.resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_FILE%"))) {
    this.print("<fileid>");
    this.print("" + this.resolve("%%QUESTION_ID%_fileid%") + "");
    this.print("</fileid>");
	  this.print("<filename>");
    this.print("" + this.resolve("%%QUESTION_ID%_filename%") + "");
    this.print("</filename>");

    this.print("<storageid>");
    this.print("" + this.resolve("%%QUESTION_ID%_storageid%") + "");
    this.print("</storageid>");

    this.print("<filesize>");
    this.print("" + this.resolve("%%QUESTION_ID%_filesize%") + "");
    this.print("</filesize>");

    }
      // One content element per answer row: text and assessment answers print their text file
      // through <INTAKE_ANSWER_ID_S>_content, all others print CONTENT_S directly.
      Loop lLoop117 = this.newLoop();
      lLoop117.setOver("" + this.resolve("%QUESTION_ID%") + "_answers");
      lLoop117.start();
      while (lLoop117.isTrue())
      {


    this.print("<content group_order=\"" + this.resolve("%CONTENT_SEQ_S%") + "\">");
    if (this.resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_TEXT%")) || this.resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_ASSESSMENT%"))) {
          
      Loop lLoop118 = this.newLoop();
      lLoop118.setOver("" + this.resolve("%INTAKE_ANSWER_ID_S%") + "_content");
      lLoop118.start();
      while (lLoop118.isTrue())
      {
      this.print("" + this.resolve("%CONTENT%") + "");
      }
      lLoop118.finish();

    } else {
    this.print("" + this.resolve("%CONTENT_S%") + "");
    }
    this.print("</content>");
    // Assessments add the cleaned copy from <INTAKE_ANSWER_ID_S>_diffcontent after the content
    // element.
    if (this.resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_ASSESSMENT%"))) {
    Loop lLoop119 = this.newLoop();
      lLoop119.setOver("" + this.resolve("%INTAKE_ANSWER_ID_S%") + "_diffcontent");
      lLoop119.start();
      while (lLoop119.isTrue())
      {
      this.print("" + this.resolve("%CONTENT%") + "");
      }
      lLoop119.finish();

    }


    // elseContent keys the free-text part TEXT_S by CONTENT_S, which for an option answer is the
    // option id.
    this.print("<elseContent id=\"" + this.resolve("%CONTENT_S%") + "\">");
    this.print("" + this.resolve("%TEXT_S%") + "");
    this.print("</elseContent>");


      }
      lLoop117.finish();


    this.print("</item>");

      }
      lLoop112.finish();

    // The events block is written only when EVENT_QUESTION_ID is set; each event's question and
    // target ids use Q_INSTANCE_ID, matching the item ids above.
    if (!(this.resolve("%EVENT_QUESTION_ID%").equals(""))) {
      this.print("<events>");
      Loop lLoop120 = this.newLoop();
      lLoop120.setOver("events");
      lLoop120.start();
      while (lLoop120.isTrue())
      {
    this.print("<event question_id=\"" + this.resolve("%Q_INSTANCE_ID%") + "-" + this.resolve("%EVENT_QUESTION_ID%") + "\" answer=\"" + this.resolve("%EVENT_ANSWER%") + "\" action=\"" + this.resolve("%EVENT_ACTION%") + "\" dst_question_id=\"" + this.resolve("%EVENT_DST_QUESTION_IDS%") + "\">");
          this.print("</event>");
      }
      lLoop120.finish();

      this.print("</events>");
    }

    this.print("</attr>");

    // Hidden fields post the load state back: submitSection reads CURR_SUBJECT_ID_F, P_INTAKE_ID,
    // P_TASK_ID, ACTION_F, P_CONTEXT_ID and P_TRX_ID from them, the last letting a later save
    // reuse the same transaction.
    this.print("<attr id=\"CURR_SUBJECT_ID_F\" fieldtype=\"hidden\">");
    this.print("<content>");
    this.print("" + this.resolve("%CURR_SUBJECT_ID_S%") + "");
    this.print("</content>");
    this.print("</attr>");

    this.print("<attr id=\"P_INTAKE_ID\" fieldtype=\"hidden\">");
    this.print("<content>");
    this.print("" + this.resolve("%P_INTAKE_ID%") + "");
    this.print("</content>");
    this.print("</attr>");

    this.print("<attr id=\"SEQUENCE_ID\" fieldtype=\"hidden\">");
    this.print("<content>");
    this.print("" + this.resolve("%SEQUENCE_ID_S%") + "");
    this.print("</content>");
    this.print("</attr>");

    this.print("<attr id=\"P_TASK_ID\" fieldtype=\"hidden\">");
    this.print("<content>");
    this.print("" + this.resolve("%P_TASK_ID%") + "");
    this.print("</content>");
    this.print("</attr>");


    this.print("<attr id=\"NEXTURL_F\" fieldtype=\"hidden\">");
    this.print("<content>");
    this.print("" + this.resolve("%NEXTURL%") + "");
    this.print("</content>");
    this.print("</attr>");

    this.print("<attr id=\"ACTION_F\" fieldtype=\"hidden\">");
    this.print("<content>");
    this.print("" + this.resolve("%P_ACTION%") + "");
    this.print("</content>");
    this.print("</attr>");

    this.print("<attr id=\"P_CONTEXT_ID\" fieldtype=\"hidden\">");
    this.print("<content>");
    this.print("" + this.resolve("%P_CONTEXT_ID%") + "");
    this.print("</content>");
    this.print("</attr>");
    
    this.print("<attr id=\"P_TRX_ID\" fieldtype=\"hidden\">");
    this.print("<content>");
    this.print("" + this.resolve("%P_TRX_ID%") + "");
    this.print("</content>");
    this.print("</attr>");

    this.print("</attrset>");


    this.print("</grid>");



      // Add button
    this.print("<attrset>");

    // The grid save button's lock joins LCK_XAM_SAVE and P_READONLY with a comma, e.g. true,true
    // for a read-only view.
    this.print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[7][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + this.resolve("%BUTTON_MODE%") + "\" lock=\"" + this.resolve("%LCK_XAM_SAVE%") + "," + this.resolve("%P_READONLY%") + "\">");
    this.print("</attr>");

    this.print("</attrset>");

    }
    // Printed for every authorised request, forwarded or not: subject, instance and P_INTERLINK go
    // back to submitSection, and instance_ids adds one ctx_<code> field per context in the
    // instance path.
    this.print("<attrset>");

    this.print("<attr id=\"P_SUBJECT_ID\" fieldtype=\"hidden\">");
    this.print("<content>");
    this.print("" + this.resolve("%P_SUBJECT_ID%") + "");
    this.print("</content>");
    this.print("</attr>");

    this.print("<attr id=\"P_INSTANCE_ID\" fieldtype=\"hidden\">");
    this.print("<content>");
    this.print("" + this.resolve("%P_INSTANCE_ID%") + "");
    this.print("</content>");
    this.print("</attr>");
    
    this.print("<attr id=\"P_INTERLINK\" fieldtype=\"hidden\">");
    this.print("<content>");
    this.print("" + this.resolve("%P_INTERLINK%") + "");
    this.print("</content>");
    this.print("</attr>");

      Loop lLoop121 = this.newLoop();
      lLoop121.setOver("instance_ids");
      lLoop121.start();
      while (lLoop121.isTrue())
      {


    this.print("<attr id=\"ctx_" + this.resolve("%IDS_CONTEXT_CODE%") + "\" fieldtype=\"hidden\">");
    this.print("<content>");
    this.print("" + this.resolve("%IDS_INSTANCE_ID%") + "");
    this.print("</content>");
    this.print("</attr>");

      }
      lLoop121.finish();


    this.print("<attr id=\"P_HANDLE_TASK_ID\" fieldtype=\"hidden\">");
    this.print("<content>");
    this.print("" + this.resolve("%P_HANDLE_TASK_ID%") + "");
    this.print("</content>");
    this.print("</attr>");
    // LCK_NEXT true or ctx_ini_no_sequences 1 gives a single save button; otherwise save_and_next
    // comes first, which submitSection saves and then hands on to the next task.
    if (this.resolve("%LCK_NEXT%").equals("true") || this.resolve("%ctx_ini_no_sequences%").equals("1")) {
      this.print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[7][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + this.resolve("%BUTTON_MODE%") + "\" lock=\"" + this.resolve("%P_READONLY%") + "\">");
      this.print("</attr>");
    } else {
    // Add button
    this.print("<attr fieldtype=\"submit_button\" id=\"save_and_next\" button_label=\"" + cTranslations[8][iLanguageIdx] + "\" class=\"btn-info\" fspan=\"1\" mode=\"" + this.resolve("%BUTTON_MODE%") + "\" lock=\"" + this.resolve("%P_READONLY%") + "\">");
    
    this.print("</attr>");
    this.print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[7][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + this.resolve("%BUTTON_MODE%") + "\" lock=\"" + this.resolve("%P_READONLY%") + "\">");
    this.print("</attr>");

    }

    this.print("</attrset>");

    } else {
    // Failing the permission test shows only the not-authorised message from row 9 in the current
    // language.
    this.print("<attrset>");
    this.print("<attr id=\"feedbackerrortext\" fieldtype=\"feedbackerrortext\" width=\"100%\">");
    this.print("<content>");
    this.print("" + cTranslations[9][iLanguageIdx] + "");
    this.print("</content>");
    this.print("</attr>");
    this.print("</attrset>");
    }
    this.print("</diag>");

        return;
	}

	/**
	 * Stores the posted form: after the role check it resolves question types, context ids and
	 * permissions, copies every FORM_F field into XAM_TMP_ANSWER under one transaction for save or
	 * tmpsave, commits, and for save calls xam_process.process, rolling back and redirecting to
	 * xam.error on failure. Text and assessment answers are then saved as text files, and the
	 * request ends in endstream, the next task, or a read-only view.
	 */
	protected void submitSection()
	{
        // Same whole-word role test as in the other sections, run again for the submit.
        iAuthRoles = this.getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = this.getRole();
          // If no role active, throw error.
          log4j.info("Current role: " + this.getRole());
          log4j.info("Required roles: " + iAuthRoles);
          if (lRole == null || lRole.equals("")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
        // If role is not allowed, throw error.
          } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
          }
        }

        iLanguageIdx = this.getLanguageIdx(cLanguages);
      
    // save_and_next is saved like save: target becomes save and the original value is kept in
    // org_target, which only the task step near the end checks.
    if (",save_and_next,".contains("," + this.getTarget() + ",")) {
      Assign lAssign122 = this.newAssign();
      lAssign122.start();
      lAssign122.assign("org_target", "" + this.resolve("%target%", Dialog.ESCAPING.NONE) + "");
      lAssign122.assign("target", "save");
      lAssign122.finish();

    }

    // The question type ids are looked up again under questiontypes_s; the temporary answer and
    // text file queries here need QT_TEXT and QT_ASSESSMENT.
    Sql lSql123 = this.newSql();
    lSql123.setId("questiontypes_s");
    lSql123.start();
    lSql123.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
    lSql123.finish();


    Sql lSql124 = this.newSql();
    lSql124.setId("questiontypes_s");
    lSql124.start();
    lSql124.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
    lSql124.finish();


    Sql lSql125 = this.newSql();
    lSql125.setId("questiontypes_s");
    lSql125.start();
    lSql125.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
    lSql125.finish();


    Sql lSql126 = this.newSql();
    lSql126.setId("questiontypes_s");
    lSql126.start();
    lSql126.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
    lSql126.finish();


    Sql lSql127 = this.newSql();
    lSql127.setId("questiontypes_s");
    lSql127.start();
    lSql127.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
    lSql127.finish();


    Sql lSql128 = this.newSql();
    lSql128.setId("questiontypes_s");
    lSql128.start();
    lSql128.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
    lSql128.finish();


    Sql lSql129 = this.newSql();
    lSql129.setId("questiontypes_s");
    lSql129.start();
    lSql129.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
    lSql129.finish();


    Sql lSql130 = this.newSql();
    lSql130.setId("questiontypes_s");
    lSql130.start();
    lSql130.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
    lSql130.finish();


    Sql lSql131 = this.newSql();
    lSql131.setId("questiontypes_s");
    lSql131.start();
    lSql131.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
    lSql131.finish();


    Sql lSql132 = this.newSql();
    lSql132.setId("questiontypes_s");
    lSql132.start();
    lSql132.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
    lSql132.finish();


    Sql lSql133 = this.newSql();
    lSql133.setId("questiontypes_s");
    lSql133.start();
    lSql133.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
    lSql133.finish();


    Sql lSql134 = this.newSql();
    lSql134.setId("questiontypes_s");
    lSql134.start();
    lSql134.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
    lSql134.finish();


    // Context ids and permissions are looked up again from the posted P_CONTEXT_ID, P_CONTEXT_CODE
    // and P_INSTANCE_ID before anything is written.
    Sql lSql135 = this.newSql();
    lSql135.start();
    lSql135.append("SELECT\n");
    lSql135.append("p_data_context_id,\n");
    lSql135.append("p_list_context_id,\n");
    lSql135.append("p_view_context_id\n");
    lSql135.addParameters(this.resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql135.addParameters(this.resolve("%P_CONTEXT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql135.append("FROM xam_contexts.get_context_ids(kp_util.sanatizenumber(?), ?)\n");
    lSql135.finish();


    Assign lAssign136 = this.newAssign();
    lAssign136.start();
    lAssign136.assign("P_AUTH_CONTEXT_ID", "" + this.resolve("%P_DATA_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign136.finish();


    Sql lSql137 = this.newSql();
    lSql137.setId("getauth_s"); //this is done for all the contexts
    lSql137.start();
    lSql137.append("select\n");
    lSql137.append("auth_create,auth_read,auth_update,auth_inactive,auth_delete\n");
    lSql137.addParameters(this.resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql137.addParameters(this.resolve("%P_AUTH_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql137.addParameters(this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql137.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
    lSql137.finish();


    // With P_INTERLINK 1, an authorised add sets P_INSTANCE_ID and P_SUBJECT_ID to the text null
    // before anything is written, so the temporary answers and the process call receive that
    // value.
    if (this.resolve("%P_INTERLINK%").equals("1")) { 
     if (this.resolve("%ACTION_F%").equals("add") && this.resolve("%auth_create%").equals("1")) {
      
 
      Assign lAssign138 = this.newAssign();
      lAssign138.start();
      lAssign138.assign("P_INSTANCE_ID", "null");
      lAssign138.finish();


      Assign lAssign139 = this.newAssign();
      lAssign139.start();
      lAssign139.assign("P_SUBJECT_ID", "null");
      lAssign139.finish();

   }
   }

    // Writing needs create for ACTION_F add and update for any other action, ACTION_F being the
    // hidden field printed by dialogSection; without it target becomes notautorised and no row or
    // file is written.
    if (this.resolve("%ACTION_F%").equals("add") && this.resolve("%auth_create%").equals("1") || !(this.resolve("%ACTION_F%").equals("add")) && this.resolve("%auth_update%").equals("1")) {


    // The commas make the target test whole-word: ,save, is found in ,save,tmpsave, but ,sav, is
    // not.
    if (",save,tmpsave,".contains("," + this.getTarget() + ",")) {


      Assign lAssign140 = this.newAssign();
      lAssign140.start();
      lAssign140.assign("CURR_SUBJECT_ID", "" + this.resolve("%CURR_SUBJECT_ID_F%", Dialog.ESCAPING.NONE) + "");
      lAssign140.assign("FORM_ID", "" + this.resolve("%FORM_ID_F%", Dialog.ESCAPING.NONE) + "");
      lAssign140.finish();

    }

    // TMP_SAVE is 0 for save and 1 for tmpsave.
    if (",save,".contains("," + this.getTarget() + ",")) {


      Assign lAssign141 = this.newAssign();
      lAssign141.start();
      lAssign141.assign("TMP_SAVE", "0");
      lAssign141.finish();


    } else if (",tmpsave,".contains("," + this.getTarget() + ",")) {


      Assign lAssign142 = this.newAssign();
      lAssign142.start();
      lAssign142.assign("TMP_SAVE", "1");
      lAssign142.finish();

    }
    // P_ACTION_SHORT is C for add and U for edit.
    if (this.resolve("%ACTION_F%").equals("add")) {


      Assign lAssign143 = this.newAssign();
      lAssign143.start();
      lAssign143.assign("P_ACTION_SHORT", "C");
      lAssign143.finish();

    } else if (this.resolve("%ACTION_F%").equals("edit")) {


      Assign lAssign144 = this.newAssign();
      lAssign144.start();
      lAssign144.assign("P_ACTION_SHORT", "U");
      lAssign144.finish();

    }
    // A transaction is created from session id and user only when the form posted none; otherwise
    // the posted P_TRX_ID is reused.
    if (this.resolve("%P_TRX_ID%").equals("") && (",save,tmpsave,".contains("," + this.getTarget() + ",")) ) {
      Sql lSql145 = this.newSql();
      lSql145.start();
      lSql145.append("select trx.P_TRX_ID\n");
      lSql145.addParameters(this.resolve("%SESSIONID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql145.addParameters(this.resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql145.append("from xam_transactions.create_trx(?,  kp_util.sanatizenumber(?)) trx;\n");
      lSql145.finish();


    }

      // One pass per posted FORM_F field: %FORM_F% is the field key and %%FORM_F%% its value, e.g.
      // key N0_12-1234 with value 57^^Other.
      Loop lLoop146 = this.newLoop();
      lLoop146.setOver("FORM_F");
      lLoop146.start();
      while (lLoop146.isTrue())
      {


    if (",save,tmpsave,".contains("," + this.getTarget() + ",")) {
      Sql lSql147 = this.newSql();
      lSql147.start();
      lSql147.append("INSERT INTO XAM_TMP_ANSWER\n");
      lSql147.append("(intake_id, answer, answer_else, set_sequence, question_id, instance_id, field_id, trx_id)\n");
      lSql147.append("VALUES\n");
      lSql147.append("(\n");
      lSql147.addParameters(this.resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql147.append("kp_util.sanatizenumber(?),\n");
      lSql147.addParameters(this.resolve("%%FORM_F%%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // answer is the part before the first ^^ of the first 256 characters, e.g. 57 from
      // 57^^Other; answer_else is the field's _else value when not empty, otherwise the part after
      // ^^, here Other.
      lSql147.append("kp_util.list_element(substr(?,1,256), 1,'^^'),\n");
      lSql147.addParameters(this.resolve("%%FORM_F%_else%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql147.append("case when kp_util.is_empty(?) = 0\n");
      lSql147.addParameters(this.resolve("%%FORM_F%_else%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql147.append("then substr(?,1,256)\n");
      lSql147.addParameters(this.resolve("%%FORM_F%%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql147.append("else kp_util.list_element(substr(?,1,256), 2,'^^')\n");
      lSql147.append("end,\n");
      lSql147.addParameters(this.resolve("%%FORM_F%_ordergroup%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql147.append("kp_util.sanatizenumber(?),\n");
      lSql147.addParameters(this.resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // question_id is taken from the last four characters of the key, e.g. 1234 from N0_12-1234,
      // while field_id stores the whole key.
      lSql147.append("kp_util.sanatizenumber(substring(? from '....$')),\n");
      lSql147.addParameters(this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql147.append("kp_util.sanatizenumber(?),\n");
      lSql147.addParameters(this.resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql147.append("?,\n");
      lSql147.addParameters(this.resolve("%P_TRX_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql147.append("?\n"); //trx_id
      lSql147.append(")\n");
      lSql147.finish();


    }

      }
      lLoop146.finish();


    // Commits the temporary answers before xam_process.process runs, so a ROLLBACK issued after a
    // failed process applies only to work done after this commit.
    if (",save,tmpsave,".contains("," + this.getTarget() + ",")) {
      Sql lSql148 = this.newSql();
      lSql148.start();
      lSql148.append("COMMIT;\n");
      lSql148.finish();

    }
    // Only save processes the transaction, returning P_RESULT and NEW_INSTANCE_ID; tmpsave never
    // sets P_RESULT here, so it passes both failure checks below.
    if (",save,".contains("," + this.getTarget() + ",")) {
      Sql lSql149 = this.newSql();
      lSql149.start();
      lSql149.addParameters(this.resolve("%P_TRX_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql149.addParameters(this.resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql149.addParameters(this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql149.append("select P_RESULT, P_NEW_INSTANCE_ID NEW_INSTANCE_ID from xam_process.process(?, kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
      lSql149.finish();

    }
    // P_RESULT 4 sets target notautorised, rolls back and redirects to xam.error with the
    // URL-escaped request ids and this dialog's cddid.
    if (this.resolve("%P_RESULT%").equals("4")) {
      Assign lAssign150 = this.newAssign();
      lAssign150.start();
      lAssign150.assign("target", "notautorised");
      lAssign150.finish();

      Sql lSql151 = this.newSql();
      lSql151.start();
      lSql151.append("ROLLBACK\n");
      lSql151.finish();

      Redirect lRedirect152 = this.newRedirect();
      lRedirect152.start();
      lRedirect152.append("cddid=xam.error&cmode=" + this.resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_CONTEXT_ID=" + this.resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.URL) + "&P_INSTANCE_ID=" + this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.URL) + "&P_TASK_ID=" + this.resolve("%P_TASK_ID%", Dialog.ESCAPING.URL) + "&P_NAV_ID=" + this.resolve("%P_NAV_ID%", Dialog.ESCAPING.URL) + "&P_ACTION=" + this.resolve("%P_ACTION%", Dialog.ESCAPING.URL) + "&P_HANDLE_TASK_ID=" + this.resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.URL) + "&P_DIALOG=" + this.resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_TRX_ID="+ this.resolve("%P_TRX_ID%", Dialog.ESCAPING.URL) + "");
      lRedirect152.finish();

      return;
    }
    // Any other non-zero result of a save is treated as an error, rolled back and redirected to
    // xam.error the same way.
    if (!(this.resolve("%P_RESULT%").equals("0")) && ",save,".contains("," + this.getTarget() + ",")) {
      Assign lAssign153 = this.newAssign();
      lAssign153.start();
      lAssign153.assign("target", "error");
      lAssign153.finish();

      Sql lSql154 = this.newSql();
      lSql154.start();
      lSql154.append("ROLLBACK\n");
      lSql154.finish();

      Redirect lRedirect155 = this.newRedirect();
      lRedirect155.start();
      lRedirect155.append("cddid=xam.error&cmode=" + this.resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_CONTEXT_ID=" + this.resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.URL) + "&P_INSTANCE_ID=" + this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.URL) + "&P_TASK_ID=" + this.resolve("%P_TASK_ID%", Dialog.ESCAPING.URL) + "&P_NAV_ID=" + this.resolve("%P_NAV_ID%", Dialog.ESCAPING.URL) + "&P_ACTION=" + this.resolve("%P_ACTION%", Dialog.ESCAPING.URL) + "&P_HANDLE_TASK_ID=" + this.resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.URL) + "&P_DIALOG=" + this.resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_TRX_ID="+ this.resolve("%P_TRX_ID%", Dialog.ESCAPING.URL) + "");
      lRedirect155.finish();

      return;
    }

    // P_ROW_ID gets the same N0 default as loadSection, so the keys built below match the item ids
    // that were printed.
    Assign lAssign156 = this.newAssign();
    lAssign156.setDefault("N0");
    lAssign156.start();
    lAssign156.assign("P_ROW_ID", "" + this.resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign156.finish();


    // For each text or assessment answer of the saved instance, TEXT_FIELD names the form key it
    // came from: for the new instance P_ROW_ID_context-question, e.g. N0_12-1234, otherwise
    // instance-question, e.g. 987-1234; NEW_INSTANCE_ID is tried first, then P_INSTANCE_ID.
    if (",save,tmpsave,".contains("," + this.getTarget() + ",")) {
      Sql lSql157 = this.newSql();
      lSql157.setId("files");
      lSql157.start();
      lSql157.append("SELECT\n");
      lSql157.append("INTAKE_ANSWER_ID \"FILE_NAME\",\n");
      lSql157.append("CASE\n");
      lSql157.addParameters(this.resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql157.append("WHEN ia.instance_id=kp_util.sanatizenumber(?) THEN\n");
      lSql157.addParameters(this.resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql157.append("? || '_' || ia.context_id || '-' ||ia.question_id\n");
      lSql157.append("ELSE ia.instance_id || '-' || ia.question_id\n");
      lSql157.append("END \"TEXT_FIELD\"\n");
      lSql157.append("FROM XAM_INTAKE_ANSWER_ACTUAL ia\n");
      lSql157.addParameters(this.resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql157.addParameters(this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql157.append("WHERE INSTANCE_ID=nvl(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
      lSql157.addParameters(this.resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql157.addParameters(this.resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql157.append("AND (QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
      lSql157.finish();


    }

      // We will create this file for all files
      if (",save,tmpsave,".contains("," + this.getTarget() + ",")) {
      // For each such answer a file pointer is created from its answer id, and the posted text
      // %%TEXT_FIELD%% is saved as <pointer>_xam_intake_answer.
      Loop lLoop158 = this.newLoop();
      lLoop158.setOver("files");
      lLoop158.start();
      while (lLoop158.isTrue())
      {

      // Create a pointer from these textfields
      if (",save,tmpsave,".contains("," + this.getTarget() + ",")) {
      Sql lSql159 = this.newSql();
      lSql159.start();
      lSql159.addParameters("FILE_POINTER", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
      lSql159.addParameters(this.resolve("%FILE_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql159.append("{ ? = call xam_intakes.create_file_pointer(kp_util.sanatizenumber(?)) }\n");
      lSql159.finish();

      }
      if (",save,tmpsave,".contains("," + this.getTarget() + ",")) {
      Textfile lTextfile160 = this.newTextfile();
      lTextfile160.setFilename("" + this.resolve("%FILE_POINTER%", Dialog.ESCAPING.NONE) + "" + "_xam_intake_answer");
      lTextfile160.setAction("save");
      lTextfile160.start();
      lTextfile160.setData("" + this.resolve("%%TEXT_FIELD%%", Dialog.ESCAPING.NONE) + "");
      lTextfile160.finish();

      }

      }
      lLoop158.finish();

      }
    // Assessments get the same key mapping and an extra pair of files: the posted text as
    // <pointer>_xam_intake_answer_clean and a _xam_intake_answer_comment file written from
    // %empty%.
    if (",save,tmpsave,".contains("," + this.getTarget() + ",")) {
      Sql lSql161 = this.newSql();
      lSql161.setId("assess");
      lSql161.start();
      lSql161.append("SELECT\n");
      lSql161.append("INTAKE_ANSWER_ID \"ASSESS_FILENAME\",\n");
      lSql161.append("CASE\n");
      lSql161.addParameters(this.resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql161.append("WHEN ia.instance_id=kp_util.sanatizenumber(?) THEN\n");
      lSql161.addParameters(this.resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql161.append("? || '_' || ia.context_id || '-' ||ia.question_id\n");
      lSql161.append("ELSE ia.instance_id || '-' || ia.question_id\n");
      lSql161.append("END \"ASSESS_TEXT_FIELD\"\n");
      lSql161.append("FROM XAM_INTAKE_ANSWER_ACTUAL ia\n");
      lSql161.addParameters(this.resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql161.addParameters(this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql161.append("WHERE INSTANCE_ID=nvl(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
      lSql161.addParameters(this.resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql161.append("AND QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
      lSql161.finish();


    }

      // We will create this file for all assessments
      if (",save,tmpsave,".contains("," + this.getTarget() + ",")) {
      Loop lLoop162 = this.newLoop();
      lLoop162.setOver("assess");
      lLoop162.start();
      while (lLoop162.isTrue())
      {

      // Create a pointer from these textfields
      if (",save,tmpsave,".contains("," + this.getTarget() + ",")) {
      Sql lSql163 = this.newSql();
      lSql163.start();
      lSql163.addParameters("FILE_POINTER", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
      lSql163.addParameters(this.resolve("%ASSESS_FILENAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql163.append("{ ? = call xam_intakes.create_file_pointer(kp_util.sanatizenumber(?)) }\n");
      lSql163.finish();

      }
      if (",save,tmpsave,".contains("," + this.getTarget() + ",")) {
      Textfile lTextfile164 = this.newTextfile();
      lTextfile164.setFilename("" + this.resolve("%FILE_POINTER%", Dialog.ESCAPING.NONE) + "" + "_xam_intake_answer_clean");
      lTextfile164.setAction("save");
      lTextfile164.start();
      lTextfile164.setData("" + this.resolve("%%ASSESS_TEXT_FIELD%%", Dialog.ESCAPING.NONE) + "");
      lTextfile164.finish();

      }
      if (",save,tmpsave,".contains("," + this.getTarget() + ",")) {
      Textfile lTextfile165 = this.newTextfile();
      lTextfile165.setFilename("" + this.resolve("%FILE_POINTER%", Dialog.ESCAPING.NONE) + "" + "_xam_intake_answer_comment");
      lTextfile165.setAction("save");
      lTextfile165.start();
      lTextfile165.setData("" + this.resolve("%empty%", Dialog.ESCAPING.NONE) + "");
      lTextfile165.finish();

      }

      }
      lLoop162.finish();

      }
      // The creates of the files had no exception, so commit updates
      if (",save,tmpsave,".contains("," + this.getTarget() + ",")) {
      // Commits the file pointers created for both loops above.
      Sql lSql166 = this.newSql();
      lSql166.start();
      lSql166.append("COMMIT\n");
      lSql166.finish();

    }

    } else {


      // Without create or update permission nothing was written and target is set to notautorised.
      Assign lAssign167 = this.newAssign();
      lAssign167.start();
      lAssign167.assign("target", "notautorised");
      lAssign167.finish();


    }
    // tmpsave ends here with endstream, before any task hand-off or read-only redirect.
    if (",tmpsave,".contains("," + this.getTarget() + ",")) {
      Redirect lRedirect168 = this.newRedirect();
      lRedirect168.start();
      lRedirect168.append("cddid=endstream&cmode=" + this.resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_HANDLE_TASK_ID=" + this.resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.URL) + "");
      lRedirect168.finish();

      return;
    }


    // After a save, NEW_INSTANCE_ID is re-assigned with the posted P_INSTANCE_ID as its default
    // for the task and redirect steps below.
    if (",save,tmpsave,".contains("," + this.getTarget() + ",")) {
      Assign lAssign169 = this.newAssign();
      lAssign169.setDefault("" + this.resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign169.start();
      lAssign169.assign("NEW_INSTANCE_ID", "" + this.resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign169.finish();

    }

    // For a task, an add that was saved passes task, context and new instance to
    // xam_handler_chy.select_instance.
    if (!(this.resolve("%P_TASK_ID%").equals(""))) {
      if (this.resolve("%ACTION_F%").equals("add") && ",save,".contains("," + this.getTarget() + ",")) {
    
      Sql lSql170 = this.newSql();
      lSql170.setId("IntakeShow_07");
      lSql170.start();
      lSql170.addParameters(this.resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql170.addParameters(this.resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql170.addParameters(this.resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql170.append("SELECT p_result FROM xam_handler_chy.select_instance(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
      lSql170.finish();

      }
      
    // save_and_next marks the task done through xam_handler_chy.mark_done and redirects to
    // xam.handle_task with P_NEXT_TASK_ID and PREV_TASK_ID, ending the submit there.
    if (this.resolve("%org_target%").equals("save_and_next")) {
      
    if (",save,".contains("," + this.getTarget() + ",")) {
      Sql lSql171 = this.newSql();
      lSql171.start();
      lSql171.addParameters(this.resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql171.addParameters(this.resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql171.append("select p_result, p_next_task_id from xam_handler_chy.mark_done(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
      lSql171.finish();


    }
    if (",save,".contains("," + this.getTarget() + ",")) {

    
      Redirect lRedirect172 = this.newRedirect();
      lRedirect172.start();
      lRedirect172.append("cddid=xam.handle_task&P_TASK_ID=" + this.resolve("%P_NEXT_TASK_ID%", Dialog.ESCAPING.URL) + "&PREV_TASK_ID=" + this.resolve("%P_TASK_ID%", Dialog.ESCAPING.URL) + "&skipkpwindowhistory=true");
      lRedirect172.finish();

      return;
    }

    }

    }

    // Contexts listed in ctx_ini_READONLY_AFTER_ADDEDIT_CONTEXTIDS reopen read-only on the saved
    // instance: with list 12,15 and context 15, ,12,15, contains ,15,, while context 1 gives ,1,
    // and falls to endstream. The default child navigation supplies NAV_ID for the redirect.
    if ((this.resolve("%ACTION_F%").equals("add") || this.resolve("%ACTION_F%").equals("edit")) && ("," + this.resolve("%ctx_ini_READONLY_AFTER_ADDEDIT_CONTEXTIDS%") + ",").contains("," + this.resolve("%P_CONTEXT_ID%") + ",")) {

    Sql lSql173 = this.newSql();
    lSql173.start();
    lSql173.append("SELECT nav_id, url nav_url\n");
    lSql173.append("FROM xam_navigation\n");
    lSql173.addParameters(this.resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql173.append("WHERE parent_id = kp_util.sanatizenumber(?)\n");
    lSql173.append("AND is_default = 1\n");
    lSql173.append("AND deleted = 0\n");
    lSql173.finish();


    Redirect lRedirect174 = this.newRedirect();
    lRedirect174.start();
    lRedirect174.append("cddid=" + this.resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_CONTEXT_ID=" + this.resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.URL) + "&P_INSTANCE_ID=" + this.resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.URL) + "&P_TASK_ID=" + this.resolve("%P_TASK_ID%", Dialog.ESCAPING.URL) + "&P_NAV_ID=" + this.resolve("%NAV_ID%", Dialog.ESCAPING.URL) + "&P_ACTION=edit&cmode=" + this.resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_HANDLE_TASK_ID=" + this.resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.URL) + "&P_READONLY=true");
    lRedirect174.finish();



    } else {


      // All other submits end the stream, passing cmode and P_HANDLE_TASK_ID along.
      Redirect lRedirect175 = this.newRedirect();
      lRedirect175.start();
      lRedirect175.append("cddid=endstream&cmode=" + this.resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_HANDLE_TASK_ID=" + this.resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.URL) + "");
      lRedirect175.finish();

    }

        return;
	}

	// Start_KP_LIB
	private static final String[] cLanguages = {null, "nl", "en"};
	/**
	 * Rows are used by fixed index: 0 Add, 1 Edit, 2 Close, 3 Cancel, 4 View, 5 History, 6 Delete,
	 * 7 Save, 8 save and next, 9 the not-authorised message; inserting a row shifts every index
	 * used above.
	 */
	private static final String[][] cTranslations = {
        new String[]
        {"Add.cmd",
        "Toevoegen",
        "Add"
        },


        new String[]
        {"Edit.cmd",
        "Wijzig",
        "Edit"
        },


        new String[]
        {"Close.cmd",
        "Afsluiten",
        "Close"
        },


        new String[]
        {"Cancel.cmd",
        "Annuleer",
        "Cancel"
        },


        new String[]
        {"View.cmd",
        "Bekijk",
        "View"
        },


        new String[]
        {"Historie.cmd",
        "Historie",
        "History"
        },

        new String[]
        {"Delete.cmd",
        "Verwijder",
        "Delete"
        },

        new String[]
        {"Save.cmd",
        "Opslaan",
        "Save"
        },

        new String[]
        {"SaveAndNext.cmd",
        "Opslaan en afronden",
        ""
        },


        new String[]
        {"XAMNotAuthorised.msg",
        "U hebt geen machtigingen om dit onderdeel te bekijken.",
        "You are not authorised to view this."
        }
	};
	// End_KP_LIB
}
