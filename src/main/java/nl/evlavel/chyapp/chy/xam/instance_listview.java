/*
 * Loads, shows and saves one data instance of this questionnaire engine: a form of context
 * questions for that instance, plus a table of its child instances. loadSection runs first and
 * fills the dialog's variable store through Sql and Assign steps: context ids, permission flags,
 * the redirect choice, question rows, answers, file contents and list rows. dialogSection reads
 * those variables back through resolve() and prints the diag markup, repeating the rights test so
 * that a refused user sees only an error message. submitSection handles the posted targets save,
 * tmpsave and save_and_next by writing each form field to XAM_TMP_ANSWER, processing the
 * transaction and storing text answers as files. Each section repeats the role check and the
 * language lookup, and a loop over a named id (questions, lv_headers, lv_list and others) works
 * only after the step that stores that id has run.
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
 * Cheyenne dialog.
 * <p>Dialog domain name: xam</p>
 * <p>Dialog name: instance_listview</p>
 * <p>Dialog version: $Revision: 1.20 $</p>
 */
@SuppressWarnings("serial")
public class instance_listview
    extends Dialog
{

    // Logging
    private static Logger log4j = Log4jUtil.createLogger();

    // Role based authentication. Comma delimited list of roles, read from the "role" annotation, that limits access to this dialog.
    private String iAuthRoles; 

    // Default language.
    private int iLanguageIdx;

    /**
     * Turns legacy mode off before any section runs; this method loads none of the dialog's data,
     * which is all done in loadSection.
     */
    @Override
    protected void initialize()
    {
        setLegacyMode(false);
    }

    /**
     * Runs the load phase in a fixed order: role check, navigation and context ids, main
     * permissions, defaults and window targets, the redirect choice and, only when no redirect
     * applies, the form data (questions, answers, files). After that come the labels, the list
     * context and its permissions, the list rows and the link variables. Later steps resolve
     * variables set by earlier ones, so a step moved above its source reads a different value.
     */
    @Override
    protected void loadSection()
    {
        /******************************
         * INITIALISATION             *
         *                            *
         * loadSection*() sections    *
         *                            *
         * Evaluated on init()        *
         *****************************/
        
        //Role based authorization
        iAuthRoles = getAnnotation("role");
        //Check if role per dialog is set
        if (iAuthRoles!=null)
        {
            // Both the allowed list and the role are wrapped in commas, so only whole entries
            // match. With the annotation "admin,editor", the string ",admin,editor," contains
            // ",editor," but not ",edit,", so a role that is only part of an allowed name is
            // refused. A null annotation skips the whole check.
            String lRole=getRole();
            log4j.info("Current role: "+getRole());
            log4j.info("Required roles: "+iAuthRoles);
            //If not set, just refuse
            if (lRole==null||lRole.equals(""))
            {
                // An empty role string is treated like null. As soon as the annotation exists, a
                // request without an active role is stopped here, before any query runs.
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            //Check if the current role equals one of the allowed roles
            if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
            {
                // Reached when the role is set but is not one of the comma-separated entries. The
                // exception ends loadSection, so none of the variables below get set.
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        
            
        //Initialize localisation. cLanguages is an array which dictates the order of the dimension of the cTranslations array.
        iLanguageIdx = getLanguageIdx(cLanguages);
        
      //Actie: SEL|Data|Data Information Source selecteren Nav id

Sql sql1=newSql();
// Reads the navigation entry named by P_NAV_ID, skipping rows flagged deleted. Its columns come
// back under the aliases s_add_context, s_view_context, s_edit_context and address_raw. assign6
// later reads the first three as %S_ADD_CONTEXT%, %S_VIEW_CONTEXT% and %S_EDIT_CONTEXT%.
sql1.start();
    sql1.append("SELECT\n");
    sql1.append("add_context s_add_context,\n");
    sql1.append("view_context s_view_context,\n");
    sql1.append("edit_context s_edit_context,\n");
    sql1.append("address address_raw\n");
    sql1.append("FROM xam_navigation n\n");
    // Parameters are bound in the order of the addParameters calls, matching the ? marks in the
    // text in sequence. Some queries add a parameter before and some after the text holding its ?,
    // so what matters is the order of the calls. When SQL is edited, parameters and placeholders
    // must stay in the same sequence.
    sql1.addParameters(resolve("%P_NAV_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql1.append("WHERE n.nav_id=kp_util.sanatizenumber(?)\n");
    sql1.append("AND n.deleted = 0\n");
sql1.finish();
//sql1



        //Actie: CTXT|Sel|Contexten lees # P_DATA_CONTEXT_ID # gelijk aan # P_CONTEXT_ID # 

        //Actie: TF|Assign|zet authorization context gelijk aan data context 
        //c1: p_auth_context_id=#p_data_context_id# 
Sql sql2=newSql();
// Resolves P_CONTEXT_ID, or P_CONTEXT_CODE, through xam_contexts.get_context_ids into three ids.
// p_data_context_id drives the permission check, p_list_context_id feeds the child list (sql99,
// sql100, sql104, sql106) and p_view_context_id is assign6's fallback.
sql2.start();
    sql2.append("select\n");
    sql2.append("p_data_context_id,\n");
    sql2.append("p_list_context_id,\n");
    sql2.append("p_view_context_id\n");
    // Both ids are passed. The id goes through kp_util.sanatizenumber, while the code is passed as
    // it stands.
    sql2.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql2.addParameters(resolve("%P_CONTEXT_CODE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql2.append("from xam_contexts.get_context_ids(kp_util.sanatizenumber(?),?)\n");
sql2.finish();

// Permissions are checked against the data context, so P_AUTH_CONTEXT_ID must be set before sql4
// binds it. The same variable is set again to the list's data context at assign101, just before
// the second permission query.
Assign assign3=newAssign();
assign3.start();
    assign3.assign("P_AUTH_CONTEXT_ID",""+resolve("%P_DATA_CONTEXT_ID%",Dialog.ESCAPING.NONE)+"");
assign3.finish();
//CTXT sql2

switch (getDatabaseType())
{
// The switch has only a default branch, so this block runs whatever getDatabaseType() returns. Its
// braces enclose the whole rest of loadSection, including the nested second switch and the final
// return.
default:
{
// Permission query
Sql sql4=newSql();
// Fetches the five auth_* flags for THIS_USER_ID on the data context and P_INSTANCE_ID. The flags
// are compared against the string "1" throughout, so any other value, empty included, counts as no
// right.
sql4.setId("getauth_l");
sql4.start();
    sql4.append("SELECT\n");
    sql4.append("auth_create,\n");
    sql4.append("auth_read,\n");
    sql4.append("auth_update,\n");
    sql4.append("auth_inactive,\n");
    sql4.append("auth_delete\n");
    sql4.addParameters(resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql4.addParameters(resolve("%P_AUTH_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql4.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql4.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
sql4.finish();

// The flags are copied into MAIN_AUTH_* because sql102 later selects the same auth_* column names
// for the list context. Without the copy, the form's rights test here and in dialogSection would
// see the list's rights instead of the main context's.
Assign assign5=newAssign();
assign5.start();
    assign5.assign("MAIN_AUTH_READ",""+resolve("%AUTH_READ%",Dialog.ESCAPING.NONE)+"");
    assign5.assign("MAIN_AUTH_CREATE",""+resolve("%AUTH_CREATE%",Dialog.ESCAPING.NONE)+"");
    assign5.assign("MAIN_AUTH_UPDATE",""+resolve("%AUTH_UPDATE%",Dialog.ESCAPING.NONE)+"");
    assign5.assign("MAIN_AUTH_INACTIVE",""+resolve("%AUTH_INACTIVE%",Dialog.ESCAPING.NONE)+"");
assign5.finish();
//GETAUTH sql4

        //Actie: TF|Assign|Setup default value 

Assign assign6=newAssign();
assign6.setDefault(""+resolve("%P_VIEW_CONTEXT_ID%",Dialog.ESCAPING.NONE)+"");
assign6.start();
    assign6.assign("P_ADD_CONTEXT_ID",""+resolve("%S_ADD_CONTEXT%",Dialog.ESCAPING.NONE)+"");
    assign6.assign("P_EDIT_CONTEXT_ID",""+resolve("%S_EDIT_CONTEXT%",Dialog.ESCAPING.NONE)+"");
    assign6.assign("P_VIEW_CONTEXT_ID",""+resolve("%S_VIEW_CONTEXT%",Dialog.ESCAPING.NONE)+"");
assign6.finish();

Assign assign7=newAssign();
// P_ACTION falls back to "edit". A request without P_ACTION is then judged as an edit by the
// rights test: with P_READONLY empty and MAIN_AUTH_UPDATE "1" it passes, and with update "0" it
// fails.
assign7.setDefault("edit");
assign7.start();
    assign7.assign("P_ACTION",""+resolve("%P_ACTION%",Dialog.ESCAPING.NONE)+"");
assign7.finish();
//Actie: TF|Assign|Setup context info

        //Actie: TF|Assign|Set default lock: this at dialog 

Assign assign8=newAssign();
// Both lock variables default to "true" when their sources resolve empty. LOCK_USERMANAGEMENT
// takes its value from EXTERNAL_USERMANAGEMENT, not from a variable of its own name.
assign8.setDefault("true");
assign8.start();
    assign8.assign("LOCK_LIB",""+resolve("%LOCK_LIB%",Dialog.ESCAPING.NONE)+"");
    assign8.assign("LOCK_USERMANAGEMENT",""+resolve("%EXTERNAL_USERMANAGEMENT%",Dialog.ESCAPING.NONE)+"");
assign8.finish();
//Actie: TF|Expression|Check rights 

 
   
   if ((resolve("%P_READONLY%").equals("true") && "1".equals(resolve("%MAIN_AUTH_READ%"))) || 
       (!resolve("%P_READONLY%").equals("true") && 
         (resolve("%P_ACTION%").equals("add") && "1".equals(resolve("%MAIN_AUTH_CREATE%")) || 
         resolve("%P_ACTION%").equals("edit") && "1".equals(resolve("%MAIN_AUTH_UPDATE%"))))) {
       
        //Read subject from instance

Sql sql9=newSql();
// Reached only when the rights test passes. Readonly needs MAIN_AUTH_READ "1"; otherwise P_ACTION
// "add" needs create and "edit" needs update, since && binds tighter than ||. For example,
// P_READONLY "", P_ACTION "add" and MAIN_AUTH_CREATE "0" fail, so the instance reads below are
// skipped. This query yields instance_id and subject_id for assign11 and assign12.
sql9.start();
    sql9.append("select\n");
    sql9.append("instance_id, subject_id\n");
    sql9.append("from xam_instance\n");
    sql9.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql9.append("where instance_id = kp_util.sanatizenumber(?)\n");
sql9.finish();

            //Actie: TF|Assign|Get list of all instance ids 

Sql sql10=newSql();
// Lists the current instance and every ancestor in its parent_path, each with its context code.
// Contexts without a code are excluded by the join. dialogSection prints each row as a hidden
// field, for example ctx_<code> holding 17 for ancestor 17.
sql10.setId("instance_ids");
sql10.start();
    sql10.append("select\n");
    sql10.append("c.context_code ids_context_code, p.instance_id ids_instance_id\n");
    sql10.append("from xam_instance p\n");
    sql10.append("join xam_context c on c.context_id = p.context_id and c.context_code is not null\n");
    sql10.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // A single parameter serves both tests: p is either one of i's ancestors or i itself, where i
    // is the instance from P_INSTANCE_ID.
    sql10.append("join xam_instance i on (p.instance_id = any(i.parent_path) or p.instance_id = i.instance_id) and i.instance_id = kp_util.sanatizenumber(?)\n");
sql10.finish();
//Actie: SQL|SELECT|query instance_ids

            //Actie: TF|Assign|Get instance_id from r_instance only when we read one. 

            Assign assign11=newAssign();
            assign11.start();
                // P_INSTANCE_ID is replaced by the instance_id that sql9 read from xam_instance.
                // The queries that follow therefore use the stored id instead of the posted text.
                assign11.assign("P_INSTANCE_ID",""+resolve("%INSTANCE_ID%",Dialog.ESCAPING.NONE)+"");
            assign11.finish();

            //Actie: TF|Assign|Get subject_id from xam_intake only when we read one. 

            Assign assign12=newAssign();
            assign12.start();
                assign12.assign("P_SUBJECT_ID",""+resolve("%SUBJECT_ID%",Dialog.ESCAPING.NONE)+"");
            assign12.finish();

        //Actie: TF|Assign|Setup return parameters 

        Assign assign13=newAssign();
        // LCK_XAM_SAVE is fixed to "true". dialogSection joins it with P_READONLY in the save
        // button's lock attribute, for example "true," or "true,true". The other entries copy
        // request values onto themselves.
        assign13.start();
            assign13.assign("P_CONTEXT_ID",""+resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE)+"");
            assign13.assign("LCK_XAM_SAVE","true");
            assign13.assign("FEEDBACK_ERROR",""+resolve("%FEEDBACK_ERROR%",Dialog.ESCAPING.NONE)+"");
            assign13.assign("FEEDBACK_OK",""+resolve("%FEEDBACK_OK%",Dialog.ESCAPING.NONE)+"");
            assign13.assign("P_HISTORY",""+resolve("%P_HISTORY%",Dialog.ESCAPING.NONE)+"");
        assign13.finish();
      
    }

        //Actie: TF|Assign|Get all question types 
//Actie: SQL|SELECT|Get question types

Sql sql14=newSql();
// Each of these fourteen queries looks up one question type by name and returns its id under a
// QT_* alias. Later code compares QUESTIONTYPE_ID against these to pick the rendering and the
// queries that apply. sql62 binds QT_DYNAMICLABEL, QT_AUTONUMBER and QT_COMMENT directly. All
// fourteen share the id questiontypes_l.
sql14.setId("questiontypes_l");
sql14.start();
    sql14.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
sql14.finish();
//questiontypes_l

Sql sql15=newSql();
sql15.setId("questiontypes_l");
sql15.start();
    sql15.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
sql15.finish();
//questiontypes_l

Sql sql16=newSql();
sql16.setId("questiontypes_l");
sql16.start();
    sql16.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
sql16.finish();
//questiontypes_l

Sql sql17=newSql();
sql17.setId("questiontypes_l");
sql17.start();
    sql17.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
sql17.finish();
//questiontypes_l

Sql sql18=newSql();
sql18.setId("questiontypes_l");
sql18.start();
    sql18.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
sql18.finish();
//questiontypes_l

Sql sql19=newSql();
sql19.setId("questiontypes_l");
sql19.start();
    sql19.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
sql19.finish();
//questiontypes_l

Sql sql20=newSql();
sql20.setId("questiontypes_l");
sql20.start();
    sql20.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
sql20.finish();
//questiontypes_l

Sql sql21=newSql();
sql21.setId("questiontypes_l");
sql21.start();
    sql21.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
sql21.finish();
//questiontypes_l

Sql sql22=newSql();
sql22.setId("questiontypes_l");
sql22.start();
    sql22.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
sql22.finish();
//questiontypes_l

Sql sql23=newSql();
sql23.setId("questiontypes_l");
sql23.start();
    sql23.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
sql23.finish();
//questiontypes_l

Sql sql24=newSql();
sql24.setId("questiontypes_l");
sql24.start();
    sql24.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
sql24.finish();
//questiontypes_l

Sql sql25=newSql();
sql25.setId("questiontypes_l");
sql25.start();
    sql25.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
sql25.finish();
//questiontypes_l

Sql sql26=newSql();
sql26.setId("questiontypes_l");
sql26.start();
    sql26.append("SELECT QUESTIONTYPE_ID  \"QT_AUTONUMBER\"\t\t  FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'autonumber'\n");
sql26.finish();
//questiontypes_l

Sql sql27=newSql();
sql27.setId("questiontypes_l");
sql27.start();
    // The type named 'file_q' is exposed as QT_FILE. That value gates the document metadata
    // lookups in loop90 and the fileid, filename, storageid and filesize elements in
    // dialogSection.
    sql27.append("SELECT QUESTIONTYPE_ID  \"QT_FILE\"\t\t      FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'file_q'\n");
sql27.finish();
//questiontypes_l
Sql sql29=newSql();
// Child entries of P_NAV_ID whose type is BUTTON or OVBUTTON, ordered by nav_order. decode sends
// OVBUTTON to the kpwindowoverlay target and every other type to kpwindowb2. dialogSection prints
// these rows only when P_READONLY is "true".
sql29.setId("nav_btns");
sql29.start();
    sql29.append("select n.nav_id,\n");
    sql29.append("n.label,\n");
    sql29.append("n.context_id,\n");
    sql29.append("n.url,\n");
    sql29.append("ct.dialog,\n");
    sql29.append("decode(n.type,'OVBUTTON','kpwindowoverlay','kpwindowb2') diag_target\n");
    sql29.append("from xam_navigation n\n");
    sql29.append("left outer join xam_context c on n.context_id = c.context_id\n");
    sql29.append("left outer join xam_contexttype ct on c.contexttype_id = ct.contexttype_id\n");
    sql29.addParameters(resolve("%P_NAV_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql29.append("where n.parent_id = kp_util.sanatizenumber(?) and\n");
    sql29.append("n.type in ('BUTTON','OVBUTTON')\n");
    sql29.addParameters(resolve("%THIS_GROUP_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // THIS_GROUP_ID is split on commas into a numeric array, and && keeps an entry when its roles
    // array shares at least one element with it. For example, "3,7" becomes {3,7}, which overlaps
    // roles {7,9}.
    sql29.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
    sql29.append("order by n.nav_order\n");
sql29.finish();
//nav_btns

        if (resolve("%cmode%").contains("overlay"))
        {
            //Actie: TF|Assign|reset eigen targets

Assign assign30=newAssign();
// In overlay mode all five DEFAULT_TARGET_* variables are forced to kpwindowoverlay, so top
// controls, dialog controls, list links, list controls and more-buttons all open in the overlay
// window.
assign30.start();
    assign30.assign("DEFAULT_TARGET_TOPCONTROLS","kpwindowoverlay");
assign30.finish();

Assign assign31=newAssign();
assign31.start();
    assign31.assign("DEFAULT_TARGET_DIAGCONTROLS","kpwindowoverlay");
assign31.finish();

Assign assign32=newAssign();
assign32.start();
    assign32.assign("DEFAULT_TARGET_LISTLINKS","kpwindowoverlay");
assign32.finish();

Assign assign33=newAssign();
assign33.start();
    assign33.assign("DEFAULT_TARGET_LISTCONTROLS","kpwindowoverlay");
assign33.finish();

Assign assign34=newAssign();
assign34.start();
    assign34.assign("DEFAULT_TARGET_MOREBUTTONS","kpwindowoverlay");
assign34.finish();
        }
        else
        {
            //if eigen target ==None => dan vervangen met DEFAULT TARGET
Assign assign35=newAssign();
// Outside overlay mode each OVERWRITE_DEFAULT_TARGET_* replaces its target, and the current
// DEFAULT_TARGET_* is kept as the default when the overwrite is empty. The same pattern repeats
// for the other four targets.
assign35.setDefault(""+resolve("%DEFAULT_TARGET_TOPCONTROLS%",Dialog.ESCAPING.NONE)+"");
assign35.start();
    assign35.assign("DEFAULT_TARGET_TOPCONTROLS",""+resolve("%OVERWRITE_DEFAULT_TARGET_TOPCONTROLS%",Dialog.ESCAPING.NONE)+"");
assign35.finish();

Assign assign36=newAssign();
assign36.setDefault(""+resolve("%DEFAULT_TARGET_DIAGCONTROLS%",Dialog.ESCAPING.NONE)+"");
assign36.start();
    assign36.assign("DEFAULT_TARGET_DIAGCONTROLS",""+resolve("%OVERWRITE_DEFAULT_TARGET_DIAGCONTROLS%",Dialog.ESCAPING.NONE)+"");
assign36.finish();

Assign assign37=newAssign();
assign37.setDefault(""+resolve("%DEFAULT_TARGET_LISTLINKS%",Dialog.ESCAPING.NONE)+"");
assign37.start();
    assign37.assign("DEFAULT_TARGET_LISTLINKS",""+resolve("%OVERWRITE_DEFAULT_TARGET_LISTLINKS%",Dialog.ESCAPING.NONE)+"");
assign37.finish();

Assign assign38=newAssign();
assign38.setDefault(""+resolve("%DEFAULT_TARGET_LISTCONTROLS%",Dialog.ESCAPING.NONE)+"");
assign38.start();
    assign38.assign("DEFAULT_TARGET_LISTCONTROLS",""+resolve("%OVERWRITE_DEFAULT_TARGET_LISTCONTROLS%",Dialog.ESCAPING.NONE)+"");
assign38.finish();

Assign assign39=newAssign();
assign39.setDefault(""+resolve("%DEFAULT_TARGET_MOREBUTTONS%",Dialog.ESCAPING.NONE)+"");
assign39.start();
    assign39.assign("DEFAULT_TARGET_MOREBUTTONS",""+resolve("%OVERWRITE_DEFAULT_TARGET_MOREBUTTONS%",Dialog.ESCAPING.NONE)+"");
assign39.finish();
        }

Assign assign40=newAssign();
assign40.start();
    // Copies the posted P_TRX_ID back into the variable that dialogSection prints as the hidden
    // P_TRX_ID field. submitSection creates a new transaction only when this field comes back
    // empty.
    assign40.assign("P_TRX_ID",""+resolve("%P_TRX_ID%",Dialog.ESCAPING.NONE)+"");
assign40.finish();

        if (resolve("%P_INSTANCE_ID%").equals(""))
        {
            //Check if we need to get from root context (context without parent) 

Sql sql41=newSql();
// Runs only when no instance id was passed. ROOT_CONTEXT_ID is set only if the data context of
// P_CONTEXT_ID has parent_id -1, and the context code is passed as null. The form block below
// requires either an instance or this root context.
sql41.start();
    sql41.append("select c.context_id ROOT_CONTEXT_ID\n");
    sql41.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql41.append("from xam_contexts.get_context_ids(kp_util.sanatizenumber(?),null) ci\n");
    sql41.append("join xam_context c on ci.p_data_context_id=c.context_id and parent_id=-1\n");
sql41.finish();
//NEW_ROOT_CONTEXT sql41
        }
        else
        {
Sql sql42=newSql();
// Flags whether the instance is marked deleted. The boolean deleted = 1 is returned as
// P_INSTANCE_DELETED, which dialogSection prints in the questionnaire's instance_deleted
// attribute.
sql42.start();
    sql42.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql42.append("select DELETED = 1::numeric as P_INSTANCE_DELETED from xam_instance where instance_id = kp_util.sanatizenumber(?)\n");
sql42.finish();
//CHK_DEL sql42
        }

        //Check if we need to redirect depending on subcontext and nosubjectredir does not exist 

        if (!resolve("%P_NOREDIR%").equals("true"))
        {
            //Get contextinfo attribuut van data context 

Sql sql43=newSql();
// Reads the data context's view_attribute. When set, it holds a question id whose answer on this
// instance names another context, which sql45 looks up.
sql43.start();
    sql43.append("select\n");
    sql43.append("c.view_attribute\n");
    sql43.append("from xam_context c\n");
    sql43.addParameters(resolve("%P_DATA_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql43.append("where c.context_id = kp_util.sanatizenumber(?)\n");
sql43.finish();
//ctxinfo sql43

            //Read context we are going to use (actie van context) 

Sql sql44=newSql();
// Gets the context type name of P_CONTEXT_ID itself, as variable contexttype. The redirect cases
// compare it with LISTVIEW when the referred context does not decide.
sql44.start();
    sql44.append("select\n");
    sql44.append("ct.contexttype_name contexttype\n");
    sql44.append("from xam_context c\n");
    sql44.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
    sql44.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql44.append("where c.context_id = kp_util.sanatizenumber(?)\n");
sql44.finish();
//context_x sql44

            //Get context of referred instance 

            //c1: ctxinfo_attribute<>'' 
            if (!resolve("%view_attribute%").equals(""))
            {
Sql sql45=newSql();
// The answer_number of the view_attribute question on this instance is read as a context id and
// joined to its type name. For example, answer 40 whose context has type VIEW yields
// instance_view_context 40 and contexttype_name VIEW.
sql45.start();
    sql45.append("select\n");
    sql45.append("ia.answer_number instance_view_context, ct.contexttype_name\n");
    sql45.append("from xam_intake_answer_actual ia\n");
    sql45.append("join xam_context c on c.context_id = ia.answer_number\n");
    sql45.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
    sql45.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql45.append("where instance_id = kp_util.sanatizenumber(?)\n");
    sql45.addParameters(resolve("%view_attribute%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql45.append("and question_id = kp_util.sanatizenumber(?)\n");
sql45.finish();
//INST_CONTEXT sql45

                    //c1: contexttype_name=LISTVIEW 
                    if (resolve("%contexttype_name%").equals("LISTVIEW") && !resolve("%cddid%").contains("listview"))
                    {
                        //Actie: TF|Assign|set context redirect

            Assign assign46=newAssign();
            // The first matching case wins. A referred LISTVIEW context redirects to the list
            // dialog, a referred VIEW context to the add/edit dialog, and failing both, a LISTVIEW
            // type of the own context redirects too. Each case is skipped when cddid already
            // contains the target's name ("listview" or "addedit"), so a dialog id such as
            // xam.instance_listview never redirects to the list view.
            assign46.start();
                assign46.assign("P_CONTEXT_REDIR","LISTVIEW");
            assign46.finish();

                    }
                    //c2: contexttype_name=VIEW 
                    else if (resolve("%contexttype_name%").equals("VIEW") && !resolve("%cddid%").contains("addedit"))
                    {
                        //Actie: TF|Assign|set context redirect

            Assign assign47=newAssign();
            // ADDEDIT makes dialogSection print a forward to xam.instance_addedit in place of the
            // form.
            assign47.start();
                assign47.assign("P_CONTEXT_REDIR","ADDEDIT");
            assign47.finish();

                    }
                    //c3: ctx_type_x='LISTVIEW' 
                    else if (resolve("%contexttype%").equals("LISTVIEW") && !resolve("%cddid%").contains("listview"))
                    {
                        //Actie: TF|Assign|set context redirect

            Assign assign48=newAssign();
            assign48.start();
                assign48.assign("P_CONTEXT_REDIR","LISTVIEW");
            assign48.finish();

                    }

                    //c1: answer not empty i 
                    if (!resolve("%instance_view_context%").equals(""))
                    {
                        //Actie: TF|Assign|set context id

            Assign assign49=newAssign();
            // P_CONTEXT_ID is switched to the referred context only after the type checks, which
            // used the original context's type from sql44. sql51, sql60, sql62 and the links then
            // all work on the referred context.
            assign49.start();
                assign49.assign("P_CONTEXT_ID",""+resolve("%instance_view_context%",Dialog.ESCAPING.NONE)+"");
            assign49.finish();

                    }
            }
            else
            {
                //c1: ctx_type_x=LISTVIEW 
                if (resolve("%contexttype%").equals("LISTVIEW") && !resolve("%cddid%").contains("listview"))
                {
                    //Actie: TF|Assign|Set context redirect

        Assign assign50=newAssign();
        // Without a view_attribute only the own context type can trigger a redirect, and only
        // towards the list view.
        assign50.start();
            assign50.assign("P_CONTEXT_REDIR","LISTVIEW");
        assign50.finish();

                }

            }
        }

        //c1: context redirect is leeg 

        if (resolve("%P_CONTEXT_REDIR%").equals(""))
        {
// This whole block, which covers the form's questions, answers and files, runs only when no
// redirect was chosen, because dialogSection then prints a forward instead of the form. This query
// yields the layout that dialogSection prints and the context's code, id and name.
Sql sql51=newSql();
sql51.setId("stmt_10");
sql51.start();
    sql51.append("SELECT\n");
    sql51.append("layout, context_code, context_id, context_name\n");
    sql51.append("FROM xam_context\n");
    sql51.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql51.append("where context_id = kp_util.sanatizenumber(?)\n");
sql51.finish();
//stmt_10

            //Expression ROOT_CONTEXT is not empty or P_INSTANCE_ID is not empty 

            if (!resolve("%P_INSTANCE_ID%").equals("") || !resolve("%ROOT_CONTEXT_ID%").equals(""))
            {
// Runs when an instance or a root context is known. It maps the logged-in user name cusername to
// CURR_SUBJECT_ID_S by matching SUBJECT_DESCRIPTION, and both queries in this block carry the id
// stmt_10.
Sql sql52=newSql();
sql52.setId("stmt_10");
sql52.start();
    sql52.append("/*Haal huidige gebruiker*/\n");
    sql52.append("SELECT\n");
    sql52.append("SUBJECT_ID CURR_SUBJECT_ID_S\n");
    sql52.append("FROM XAM_SUBJECT_USER\n");
    sql52.addParameters(resolve("%cusername%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql52.append("WHERE SUBJECT_DESCRIPTION = ?\n");
sql52.finish();
//stmt_10

Assign assign53=newAssign();
// CURR_SUBJECT_ID_S and NEXTURL are copied onto themselves. dialogSection prints both as hidden
// fields (CURR_SUBJECT_ID_F and NEXTURL_F).
assign53.start();
    assign53.assign("CURR_SUBJECT_ID_S",""+resolve("%CURR_SUBJECT_ID_S%",Dialog.ESCAPING.NONE)+"");
assign53.finish();

Assign assign54=newAssign();
assign54.start();
    assign54.assign("NEXTURL",""+resolve("%NEXTURL%",Dialog.ESCAPING.NONE)+"");
assign54.finish();

                if (!resolve("%P_SUBJECT_ID_S%").equals(""))
                {
Assign assign55=newAssign();
// P_SUBJECT_ID is replaced only when P_SUBJECT_ID_S is posted, with the current subject as the
// default. Otherwise the subject read by sql9 stays in place.
assign55.setDefault(""+resolve("%CURR_SUBJECT_ID_S%",Dialog.ESCAPING.NONE)+"");
assign55.start();
    assign55.assign("P_SUBJECT_ID",""+resolve("%P_SUBJECT_ID_S%",Dialog.ESCAPING.NONE)+"");
assign55.finish();

                }

                //SEQUENCE ID ZONODIG 

                if (resolve("%SEQUENCE_ID_S%").equals(""))
                {
Assign assign56=newAssign();
assign56.start();
    assign56.assign("SEQUENCE_ID",""+resolve("%SEQUENCE_ID_S%",Dialog.ESCAPING.NONE)+"");
assign56.finish();

                }

                //Read role position 

Sql sql57=newSql();
// Looks up the role position between the current subject and P_SUBJECT_ID through XAM_GET_ROLE_ID.
// ROLE_POS picks the bit tested in sql62: position n gives mask 2^(n-1).
sql57.setId("roleposition");
sql57.start();
    sql57.append("SELECT\n");
    sql57.append("P.POSITION \"ROLE_POS\"\n");
    sql57.append("FROM XAM_ROLE_POSITION P\n");
    sql57.addParameters(resolve("%CURR_SUBJECT_ID_S%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql57.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql57.append("WHERE P.ROLE_ID = XAM_GET_ROLE_ID(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
sql57.finish();
//roleposition

Assign assign58=newAssign();
assign58.setDefault("0");
assign58.start();
    assign58.assign("ROLE_POS",""+resolve("%ROLE_POS%",Dialog.ESCAPING.NONE)+"");
assign58.finish();

Assign assign59=newAssign();
// "N0" is the row prefix for questions whose data context has no instance on the path yet. For
// context 12 the key becomes "N0_12". submitSection applies the same default when it rebuilds
// field names.
assign59.setDefault("N0");
assign59.start();
    assign59.assign("P_ROW_ID",""+resolve("%P_ROW_ID%",Dialog.ESCAPING.NONE)+"");
assign59.finish();

Sql sql60=newSql();
// Lists the question events of P_CONTEXT_ID, each with its question id, answer, action and
// destination question ids. Its three ? marks all take P_ROW_ID.
sql60.setId("events");
sql60.start();
    sql60.append("select\n");
    sql60.append("cqe.question_id event_question_id,\n");
    sql60.addParameters(resolve("%P_ROW_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql60.append("nvl(to_char(i.instance_id), ? || '_' || c.context_id) Q_INSTANCE_ID,\n");
    sql60.append("cqe.answer event_answer,\n");
    sql60.append("cqe.action\tevent_action,\n");
    sql60.addParameters(resolve("%P_ROW_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql60.addParameters(resolve("%P_ROW_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // Each destination id is prefixed with the row key. With no instance, row "N0", context 12 and
    // dst_question_id "5,6", replace gives "5,N0_12-6", and putting "N0_12-" in front yields
    // "N0_12-5,N0_12-6", matching the item ids printed by dialogSection.
    sql60.append("nvl(to_char(i.instance_id), ? || '_' || c.context_id) || '-' || replace(cqe.dst_question_id, ',', ',' || nvl(to_char(i.instance_id), ? || '_' || c.context_id) || '-') event_dst_question_ids\n");
    sql60.append("from xam_context_question_event cqe\n");
    sql60.append("join xam_context_question cq on cq.question_id = cqe.question_id\n");
    sql60.append("join xam_contexts.context_list(null) c on c.context_id = cq.context_id and c.contexttype_id =xam_contexts.datatype()\n");
    sql60.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql60.append("left join xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i on i.context_id = c.context_id\n");
    sql60.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql60.append("where cqe.context_id = kp_util.sanatizenumber(?)\n");
sql60.finish();
//events sql60

                    //Mark task opened 

                    //c1: p_task_id isset f 
                    
                    if (!resolve("%P_TASK_ID%").equals(""))
                    {
// Marks the task opened when P_TASK_ID is set. Its p_result column is stored but not tested in
// this dialog.
Sql sql61=newSql();
sql61.start();
    sql61.addParameters(resolve("%P_TASK_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql61.append("SELECT p_result FROM xam_sequences.mark_task_opened(kp_util.sanatizenumber(?))\n");
sql61.finish();

                    }

                    //Haal de vragen op van deze sectie en hun sets 

Sql sql62=newSql();
// Builds the form's question rows for P_CONTEXT_ID from xam_intakes.context_questions(context,
// intake, subject, current subject, language). The text holds 26 ? marks, bound strictly in the
// order of the addParameters calls. Q_INSTANCE_ID is the instance id in the question's data
// context, or P_ROW_ID_contextid when there is none.
sql62.setId("questions");
sql62.start();
    sql62.append("select\n");
    sql62.append("/*First part get from information*/\n");
    sql62.append("mq.QUESTION_ID,\n");
    sql62.addParameters(resolve("%P_ROW_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql62.append("nvl(to_char(i.instance_id), ? || '_' || c.context_id) Q_INSTANCE_ID,\n");
    sql62.append("mq.QUESTIONTYPE_ID,\n");
    sql62.append("mq.MULTIPLE QUESTION_MULTIPLE,\n");
    sql62.append("mq.SET_ID,\n");
    sql62.append("CASE\n");
    sql62.addParameters(resolve("%QT_DYNAMICLABEL%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql62.append("WHEN mq.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) then\n");
    sql62.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql62.addParameters(resolve("%P_TASK_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql62.append("XAM_GETDYNAMICLABEL(mq.QUESTION_TEXT, kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
    sql62.append("else\n");
    sql62.append("mq.QUESTION_TEXT END \"QUESTION_TEXT\",\n");
    sql62.append("/*Second general display*/\n");
    sql62.addParameters(resolve("%ROLE_POS%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // View rights are a bitmask tested with the role's bit. With ROLE_POS 3 the mask is power(2,2)
    // = 4: RIGHTS_VIEW 5 (binary 101) gives 4, so the help is shown, while RIGHTS_VIEW 3 (binary
    // 011) gives 0, so help is '' and the display is 'hidden'.
    sql62.append("case when bitand(cast(mq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then '' else mq.QUESTION_HELP end \"QUESTION_HELP\",\n");
    sql62.addParameters(resolve("%ROLE_POS%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql62.append("case when bitand(cast(mq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then 'hidden' else d.DISPLAYTYPE_CODE end \"QUESTION_DISPLAY\",\n");
    sql62.append("d.DISPLAYTYPE_MULTISELECT \"QUESTION_MULTISELECT\",\n");
    sql62.append("d.DISPLAYTYPE_MAXLENGTH \"QUESTION_MAXLENGTH\",\n");
    sql62.append("case\n");
    sql62.addParameters(resolve("%QT_AUTONUMBER%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // The validation string is chosen by the first matching WHEN. Autonumber questions only get
    // 'required' or ''. A format ending in '|bok' has that suffix stripped when the question is
    // mandatory, and mandatory checkbox, radio and popup questions without a format get
    // 'required'.
    sql62.append("when mq.questiontype_id = kp_util.sanatizenumber(?) and  mq.MANDATORY=1 then 'required'\n");
    sql62.addParameters(resolve("%QT_AUTONUMBER%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql62.append("when mq.questiontype_id = kp_util.sanatizenumber(?) and  mq.MANDATORY=0 then ''\n");
    sql62.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT like '%|bok' then\n");
    sql62.append("replace(d.DISPLAYTYPE_FORMAT, '|bok', '')\n");
    sql62.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE like 'checkbox%' then 'required'\n");
    sql62.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE like 'radio%' then 'required'\n");
    sql62.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'date_picker' then 'date;required'\n");
    sql62.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'popup' then 'required'\n");
    sql62.append("when mq.MANDATORY=0 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'date_picker' then 'date'\n");
    // A mandatory question whose format lacks 'required' has it appended. For example, format
    // 'email' becomes 'email;required'; with a null format the nvl yields '' and the result is
    // just 'required'. A mandatory date_picker without a format was already matched above as
    // 'date;required'.
    sql62.append("when mq.MANDATORY=1 and (instr(d.displaytype_format,'required') is null or instr(d.displaytype_format,'required') = 0) then nvl(d.DISPLAYTYPE_FORMAT|| ';','') || 'required'\n");
    sql62.append("when mq.MANDATORY=0 and d.DISPLAYTYPE_FORMAT is null then\n");
    sql62.append("''\n");
    sql62.append("else\n");
    sql62.append("d.DISPLAYTYPE_FORMAT\n");
    sql62.append("end \"QUESTION_FORMAT\",\n");
    sql62.append("case when mq.MANDATORY=1 then 'true' else 'false' end question_required,\n");
    sql62.append("d.DISPLAYTYPE_ROWS \"QUESTION_ROWS\",\n");
    sql62.append("d.DISPLAYTYPE_COLS \"QUESTION_COLS\",\n");
    sql62.append("case when d.DISPLAYTYPE_LINEBREAK = 1 then 'true' else 'false' end QUESTION_LINEBREAK,\n");
    sql62.append("CASE\n");
    sql62.addParameters(resolve("%ROLE_POS%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // A question is readonly when the role's bit is clear in both RIGHTS_CREATE and RIGHTS_EDIT.
    // For example, ROLE_POS 2 (mask 2) with create 1 and edit 4 gives 0 for both, so 'true'.
    // Autonumber questions are always readonly.
    sql62.append("WHEN bitand(cast(mq.RIGHTS_CREATE as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 AND\n");
    sql62.addParameters(resolve("%ROLE_POS%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql62.append("bitand(cast(mq.RIGHTS_EDIT as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then\n");
    sql62.append("'true'\n");
    sql62.addParameters(resolve("%QT_AUTONUMBER%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql62.append("WHEN mq.questiontype_id = kp_util.sanatizenumber(?) then 'true'\n");
    sql62.append("else\n");
    sql62.append("'false'\n");
    sql62.append("END \"READONLY\",\n");
    sql62.append("/*Third part additional display*/\n");
    sql62.append("CASE\n");
    sql62.addParameters(resolve("%QT_AUTONUMBER%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql62.addParameters(resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql62.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // For autonumber questions the display format is the template: {USER_ID} and {SUBJECT_ID} are
    // replaced by THIS_USER_ID and P_SUBJECT_ID before xam_intakes.getautonumber runs.
    sql62.append("when mq.questiontype_id = kp_util.sanatizenumber(?) then xam_intakes.getautonumber(replace(replace(d.DISPLAYTYPE_FORMAT,'{USER_ID}',?),'{SUBJECT_ID}',?))\n");
    sql62.append("ELSE\n");
    sql62.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql62.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql62.addParameters(resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql62.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // Other questions take GETDEFAULTVALUE from the context, subject, user and instance, with
    // every '#' in the result turned into '%'.
    sql62.append("replace(xam_intakes.GETDEFAULTVALUE(mq.DEFAULT_VALUE,kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?)), '#', '%')\n");
    sql62.append("END \"DEFAULT_VALUE\",\n");
    sql62.addParameters(resolve("%QT_COMMENT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // Comment-type questions get QUESTION_LSPAN 2 and all others 1; dialogSection prints it as the
    // item's lspan.
    sql62.append("case when mq.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) then 2 else 1 end \"QUESTION_LSPAN\" ,\n");
    sql62.append("t.tag\n");
    sql62.append("from\n");
    sql62.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql62.addParameters(resolve("%P_INTAKE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql62.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql62.addParameters(resolve("%CURR_SUBJECT_ID_S%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql62.addParameters(resolve("%clanguage%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // Display types are joined through the WHERE clause (mq.displaytype_id = d.DISPLAYTYPE_ID), so
    // a question whose display type has no row is dropped. cd links each question to its data
    // context.
    sql62.append("xam_displaytype d,xam_intakes.context_questions(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),?) mq\n");
    sql62.append("join xam_context_question cd on cd.question_id = mq.question_id and cd.context_id=xam_contexts.get_data_context(mq.context_id)\n");
    sql62.append("join xam_contexts.context_list(null) c on c.context_id = cd.context_id and c.contexttype_id =xam_contexts.datatype()\n");
    sql62.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // A left join, so a question keeps its row when the instance path has no instance in its data
    // context. i.instance_id is then null and Q_INSTANCE_ID falls back to the row key.
    sql62.append("left join xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i on i.context_id = c.context_id\n");
    sql62.append("left join xam_tag t on t.tag_id = cd.tag_id\n");
    sql62.append("where mq.displaytype_id = d.DISPLAYTYPE_ID\n");
    sql62.addParameters(resolve("%ROLE_POS%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // Questions the role may not view are removed. Rows are sorted by display order and, within
    // it, by set order with nulls first.
    sql62.append("AND bitand(cast(mq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) != 0\n");
    sql62.append("ORDER BY mq.DISPLAY_ORDER, mq.SET_ORDER NULLS FIRST\n");
sql62.finish();
//questions sql62

                    //Get the latest selfservice intake of CURR_SUBJECT_ID and CONTEXT_ID 

Sql sql63=newSql();
// Picks the newest intake (intake_date desc, limit 1) with dirty_flag -1 for this subject and
// context that the current subject filled in. When TMP_INTAKE_ID is set and the view is neither
// readonly nor history, loop90 reads answers and files from this intake.
sql63.start();
    sql63.append("select\n");
    sql63.append("intake_id TMP_INTAKE_ID\n");
    sql63.append("from xam_intake\n");
    sql63.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql63.append("where subject_id = kp_util.sanatizenumber(?)\n");
    sql63.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql63.append("and context_id = kp_util.sanatizenumber(?)\n");
    sql63.append("and dirty_flag = -1\n");
    sql63.addParameters(resolve("%CURR_SUBJECT_ID_S%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql63.append("and filling_subject_id = kp_util.sanatizenumber(?)\n");
    sql63.append("order by intake_date desc\n");
    sql63.append("limit 1\n");
sql63.finish();
//TMPINTAKE_ID sql63

                    //Gather all comments to substitute with the content 

Sql sql64=newSql();
// The WHERE clause starts with 1=0 so that every pass of the loop can add "or q.QUESTION_ID = ?".
// For questions 11 and 12 it becomes (1=0 or id=11 or id=12); with no questions nothing matches.
sql64.setId("comments");
sql64.start();
    sql64.append("SELECT\n");
    sql64.append("q.QUESTION_ID COMMENT_ID\n");
    sql64.append("FROM XAM_QUESTION q\n");
    sql64.append("WHERE (1=0\n");
    // Iterates the questions result while the SQL is being built. On each pass
    // resolve("%QUESTION_ID%") yields the current row's id, which is bound as the next parameter.
    Loop sqlloop323Loop=newLoop();
    sqlloop323Loop.setOver("questions");
    sqlloop323Loop.start();
    while (sqlloop323Loop.isTrue())
    {
        sql64.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
        sql64.append("or q.QUESTION_ID = kp_util.sanatizenumber(?)\n");
    }
    sql64.append(")\n");
    sql64.addParameters(resolve("%QT_COMMENT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql64.append("AND q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
sql64.finish();
//comments sql64


Loop loop66=newLoop();
// For each comment question, loads the text file "comment_<id>" under the same id. dialogSection
// loops over "comment_<QUESTION_ID>" and prints its CONTENT as the label instead of the question
// text.
loop66.setOver("comments");
loop66.start();
    while(loop66.isTrue())
    {
Textfile textfile65=newTextfile();
textfile65.setId("comment_"+resolve("%COMMENT_ID%",Dialog.ESCAPING.NONE)+"");
textfile65.setFilename("comment_"+resolve("%COMMENT_ID%",Dialog.ESCAPING.NONE)+"");
textfile65.start();
textfile65.finish();
    }
loop66.finish();
                     
                    //Gather all selections and queries to choose from 

Sql sql67=newSql();
// Picks the form's single and multiple selection questions, using the same 1=0 pattern.
// QT_SINGLE_SEL and QT_MULTI_SEL are bound after the loop's parameters because their ? marks come
// last.
sql67.setId("sel_questions");
sql67.start();
    sql67.append("SELECT\n");
    sql67.append("q.QUESTION_ID SELECTION_ID\n");
    sql67.append("FROM XAM_QUESTION q\n");
    sql67.append("WHERE (1=0\n");
    Loop sqlloop325Loop=newLoop();
    sqlloop325Loop.setOver("questions");
    sqlloop325Loop.start();
    while (sqlloop325Loop.isTrue())
    {
        sql67.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
        sql67.append("or q.QUESTION_ID = kp_util.sanatizenumber(?)\n");
    }
    sql67.append(")\n");
    sql67.addParameters(resolve("%QT_SINGLE_SEL%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql67.addParameters(resolve("%QT_MULTI_SEL%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql67.append("AND (q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) or q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
sql67.finish();
//sel_questions sql67


Loop loop69=newLoop();
loop69.setOver("sel_questions");
loop69.start();
    while(loop69.isTrue())
    {
Sql sql68=newSql();
// Each selection question gets its own result "<id>_questionanswers", for example
// "34_questionanswers". The value is the translation for clanguage when a language row exists and
// the base value otherwise. Options are sorted by answer order, then id, then value.
sql68.setId(""+resolve("%SELECTION_ID%",Dialog.ESCAPING.NONE)+"_questionanswers");
sql68.start();
    sql68.append("select\n");
    sql68.append("q.questionanswer_id \"ANSWER_ID_S\",\n");
    sql68.append("nvl(ql.questionanswer_value, q.questionanswer_value) \"ANSWER_VALUE_S\",\n");
    sql68.append("CASE WHEN\n");
    sql68.append("q.QUESTIONANSWER_HASMANUALINPUT = 1 then 'true' else 'false'\n");
    sql68.append("END \"ANSWER_HASMANUALINPUT_S\"\n");
    sql68.append("from xam_questionanswer q\n");
    sql68.addParameters(resolve("%clanguage%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql68.append("left outer join xam_questionanswer_lang ql on ql.questionanswer_id = q.questionanswer_id and ql.lang = ?\n");
    sql68.addParameters(resolve("%SELECTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql68.append("where q.question_id = kp_util.sanatizenumber(?)\n");
    sql68.append("ORDER BY q.QUESTION_ID,q.QUESTIONANSWER_ORDER, q.QUESTIONANSWER_ID, q.QUESTIONANSWER_VALUE\n");
sql68.finish();


    }
loop69.finish();
Sql sql70=newSql();
// Picks the questions of type QT_SINGLE_SEL_Q, whose options come from a named set query rather
// than a fixed answer list.
sql70.setId("sel_queries");
sql70.start();
    sql70.append("SELECT\n");
    sql70.append("q.QUESTION_ID SELECTION_ID\n");
    sql70.append("FROM XAM_QUESTION q\n");
    sql70.append("WHERE (1=0\n");
    Loop sqlloop328Loop=newLoop();
    sqlloop328Loop.setOver("questions");
    sqlloop328Loop.start();
    while (sqlloop328Loop.isTrue())
    {
        sql70.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
        sql70.append("or q.QUESTION_ID = kp_util.sanatizenumber(?)\n");
    }
    sql70.append(")\n");
    sql70.addParameters(resolve("%QT_SINGLE_SEL_Q%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql70.append("AND q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
sql70.finish();
//sel_queries sql70


Loop loop73=newLoop();
loop73.setOver("sel_queries");
loop73.start();
    while(loop73.isTrue())
    {
Sql sql71=newSql();
// Stores "<id>_queryanswers" from xam_named_set.getvalues for this question, subject, user and
// language. Manual input is always 'false'.
sql71.setId(""+resolve("%SELECTION_ID%",Dialog.ESCAPING.NONE)+"_queryanswers");
sql71.start();
    sql71.append("SELECT\n");
    // ANSWER_ID_S joins id and value with '^^', for example "7^^Utrecht". submitSection splits
    // posted values on the same '^^'.
    sql71.append("RES_ID ||'^^'||RES_VALUE \"ANSWER_ID_S\",\n");
    sql71.append("RES_VALUE \"ANSWER_VALUE_S\",\n");
    sql71.append("'false' \"ANSWER_HASMANUALINPUT_S\"\n");
    sql71.addParameters(resolve("%SELECTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql71.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql71.addParameters(resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql71.addParameters(resolve("%clanguage%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql71.append("FROM xam_named_set.getvalues(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?), ?)\n");
sql71.finish();


Sql sql72=newSql();
// "<id>_querymapping" lists which source attribute fills which target question. dialogSection
// prints each as a map whose target is the field id "<Q_INSTANCE_ID>-<target id>".
sql72.setId(""+resolve("%SELECTION_ID%",Dialog.ESCAPING.NONE)+"_querymapping");
sql72.start();
    sql72.append("SELECT\n");
    sql72.append("cqm.target_question_id,\n");
    sql72.append("cqm.source_attr\n");
    sql72.append("FROM xam_context_question_mapping cqm\n");
    sql72.append("WHERE\n");
    sql72.addParameters(resolve("%SELECTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql72.append("cqm.question_id=kp_util.sanatizenumber(?) AND\n");
    sql72.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql72.append("cqm.context_id=kp_util.sanatizenumber(?)\n");
sql72.finish();
//rmapping

    }
loop73.finish();
Loop loop90=newLoop();
// For each question row this loop sets the default value, stores "<id>_answers", loads answer
// files and, for file questions, the document metadata. The ids it stores are the ones
// dialogSection's loops read.
loop90.setOver("questions");
loop90.start();
    while(loop90.isTrue())
    {
                        //Expression : if tag not empty, then this content is used, otherwise default 

                        if (!resolve("%%TAG%_t%").isEmpty())
                        {
// The nested reference resolves TAG first. For example, TAG "city" makes "%%TAG%_t%" resolve
// "%city_t%". When that is non-empty it becomes "<QUESTION_ID>_DEFAULTVALUE" and overrides the
// default from sql62.
Assign assign74=newAssign();
assign74.start();
    assign74.assign(""+resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE)+"_DEFAULTVALUE",""+resolve("%%TAG%_t%",Dialog.ESCAPING.NONE)+"");
assign74.finish();

                        }
                        else
                        {
// Without a tag value the question's DEFAULT_VALUE from sql62 is used.
Assign assign75=newAssign();
assign75.start();
    assign75.assign(""+resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE)+"_DEFAULTVALUE",""+resolve("%DEFAULT_VALUE%",Dialog.ESCAPING.NONE)+"");
assign75.finish();

                        }
                        
                        // Answers come from one of three sources. The temporary intake is used
                        // when TMP_INTAKE_ID exists and the view is neither readonly nor history.
                        // The latest actual answer from XAM_GRID.GET_ANSWERS is used for single
                        // questions when P_HISTORY is empty. In every other case the answers of
                        // P_INTAKE_ID are read.
                        if ( !resolve("%TMP_INTAKE_ID%").equals("") && !resolve("%P_READONLY%").equals("true") && !resolve("%P_HISTORY%").equals("true"))
                        {
                            //Get answers tmpintake 

                              
Sql sql76=newSql();
// All three variants store the same columns under "<QUESTION_ID>_answers", so dialogSection reads
// them the same way whatever the source.
sql76.setId(""+resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE)+"_answers");
sql76.start();
    sql76.append("SELECT\n");
    sql76.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
    sql76.append("CASE\n");
    sql76.addParameters(resolve("%QT_SINGLE_SEL_Q%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      // Query-selection and file answers pair the number with the text, for example doc 345 with
      // text "report.pdf" gives "345^^report.pdf". Other answers use the chosen answer id, then
      // the number, then the date as DD-MM-YYYY, then the text.
      sql76.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
    sql76.addParameters(resolve("%QT_FILE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      sql76.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
    sql76.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
    sql76.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
    sql76.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
    sql76.append("ELSE ANSWER_TEXT\n");
    sql76.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
    sql76.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
    // CONTENT_SEQ_S defaults to 1 when there is no set sequence; dialogSection prints it as
    // group_order.
    sql76.append("NVL(SET_SEQUENCE,to_number('1')) \t\t\t\"CONTENT_SEQ_S\",\n");
    sql76.append("CASE\n");
      sql76.addParameters(resolve("%QT_TEXT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      sql76.addParameters(resolve("%QT_ASSESSMENT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql76.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer'\n");
      sql76.append("END \t\t\t\t\t\"FILECONTENT_S\",\n");
      sql76.append("CASE\n");
      sql76.addParameters(resolve("%QT_ASSESSMENT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql76.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer_clean'\n");
    sql76.append("END \t\t\t\t\t\"DIFFCONTENT_S\"\n");
      sql76.append("FROM XAM_INTAKE_ANSWER ia\n");
    sql76.addParameters(resolve("%TMP_INTAKE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      sql76.append("WHERE ia.INTAKE_ID = kp_util.sanatizenumber(?)\n");
    sql76.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      sql76.append("AND ia.QUESTION_ID = kp_util.sanatizenumber(?)\n");
sql76.finish();
//Q_ID
                         
                        }
                        else if (!resolve("%QUESTION_MULTIPLE%").equals("1") && resolve("%P_HISTORY%").equals(""))
                        {
                             
// Single questions take the 'last' answer of XAM_GRID.GET_ANSWERS for subject, question and
// instance. The subject and question ids are passed without kp_util.sanatizenumber.
Sql sql77=newSql();
sql77.setId(""+resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE)+"_answers");
sql77.start();
    sql77.append("SELECT\n");
    sql77.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
    sql77.append("CASE\n");
    sql77.addParameters(resolve("%QT_SINGLE_SEL_Q%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      sql77.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
    sql77.addParameters(resolve("%QT_FILE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      sql77.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
    sql77.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
    sql77.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
    sql77.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
    sql77.append("ELSE ANSWER_TEXT\n");
    sql77.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
    sql77.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
    sql77.append("NVL(SET_SEQUENCE,to_number('1')) \t\t\t\"CONTENT_SEQ_S\",\n");
    sql77.append("CASE\n");
      sql77.addParameters(resolve("%QT_TEXT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      sql77.addParameters(resolve("%QT_ASSESSMENT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql77.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer'\n");
      sql77.append("END \t\t\t\t\t\"FILECONTENT_S\",\n");
      sql77.append("CASE\n");
      sql77.addParameters(resolve("%QT_ASSESSMENT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql77.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer_clean'\n");
    sql77.append("END \t\t\t\t\t\"DIFFCONTENT_S\"\n");
      sql77.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      sql77.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      sql77.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql77.append("FROM XAM_GRID.GET_ANSWERS(?,?,kp_util.sanatizenumber(?),'last') ia\n");
sql77.finish();
//ld_intake_answer_id

                        }
                        else
                        {
                            //Get answers multiple		 

Sql sql78=newSql();
// Multiple questions and history views read every answer of P_INTAKE_ID for this question.
sql78.setId(""+resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE)+"_answers");
sql78.start();
    sql78.append("SELECT\n");
    sql78.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
    sql78.append("CASE\n");
    sql78.addParameters(resolve("%QT_SINGLE_SEL_Q%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      sql78.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
    sql78.addParameters(resolve("%QT_FILE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      sql78.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
    sql78.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
    sql78.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
    sql78.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
    sql78.append("ELSE ANSWER_TEXT\n");
    sql78.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
    sql78.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
    sql78.append("NVL(SET_SEQUENCE,to_number('1')) \t\t\t\"CONTENT_SEQ_S\",\n");
    sql78.append("CASE\n");
      sql78.addParameters(resolve("%QT_TEXT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      sql78.addParameters(resolve("%QT_ASSESSMENT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql78.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer'\n");
      sql78.append("END \t\t\t\t\t\"FILECONTENT_S\",\n");
      sql78.append("CASE\n");
      sql78.addParameters(resolve("%QT_ASSESSMENT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql78.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer_clean'\n");
    sql78.append("END \t\t\t\t\t\"DIFFCONTENT_S\"\n");
      sql78.append("FROM XAM_INTAKE_ANSWER ia\n");
    sql78.addParameters(resolve("%P_INTAKE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      sql78.append("WHERE ia.INTAKE_ID = kp_util.sanatizenumber(?)\n");
    sql78.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      sql78.append("AND ia.QUESTION_ID = kp_util.sanatizenumber(?)\n");
sql78.finish();
//ld_intake_answer_id
                             
                            
                        }
                        
                        //Now fill in the filedata 

                        if ( !resolve("%TMP_INTAKE_ID%").equals("") && !resolve("%P_READONLY%").equals("true") && !resolve("%P_HISTORY%").equals("true"))
                        {
                            //Actie: CTXT|Sel|Read files (tmp intake) 

                              
Sql sql79=newSql();
// Chooses the file rows with the same three-way test as the answers, but keeps only text and
// assessment answers, whose content lives in files. All three variants store the result as
// "files".
sql79.setId("files");
sql79.start();
    sql79.append("SELECT\n");
    sql79.append("INTAKE_ANSWER_ID,INTAKE_ANSWER_FILE\n");
    sql79.append("FROM XAM_INTAKE_ANSWER\n");
    sql79.addParameters(resolve("%TMP_INTAKE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql79.append("where INTAKE_ID = kp_util.sanatizenumber(?)\n");
    sql79.addParameters(resolve("%QT_TEXT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql79.addParameters(resolve("%QT_ASSESSMENT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql79.append("and (QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
sql79.finish();
//filesystem_ID
                          
                        }
                        else if (!resolve("%QUESTION_MULTIPLE%").equals("1") && resolve("%P_HISTORY%").equals(""))
                        {
                            //Actie: CTXT|Sel|Read files (if singular) 
                            
                               
                          
Sql sql80=newSql();
// The single-question source for file rows, with the same GET_ANSWERS call as sql77 but limited to
// text and assessment types.
sql80.setId("files");
sql80.start();
    sql80.append("SELECT\n");
    sql80.append("INTAKE_ANSWER_ID,INTAKE_ANSWER_FILE\n");
    sql80.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql80.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql80.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql80.append("FROM XAM_GRID.GET_ANSWERS(?, ?,kp_util.sanatizenumber(?), 'last')\n");
    sql80.addParameters(resolve("%QT_TEXT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql80.addParameters(resolve("%QT_ASSESSMENT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql80.append("WHERE  (QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
sql80.finish();
//filesystem_ID2
                          
                        }
                        else
                        {
                            //Actie: CTXT|Sel|Read files (intake) 

                            
                              
Sql sql81=newSql();
// The intake source for file rows, reading P_INTAKE_ID.
sql81.setId("files");
sql81.start();
    sql81.append("SELECT\n");
    sql81.append("INTAKE_ANSWER_ID,INTAKE_ANSWER_FILE\n");
    sql81.append("FROM XAM_INTAKE_ANSWER\n");
    sql81.addParameters(resolve("%P_INTAKE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql81.append("where INTAKE_ID = kp_util.sanatizenumber(?)\n");
    sql81.addParameters(resolve("%QT_TEXT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql81.addParameters(resolve("%QT_ASSESSMENT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql81.append("and (QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
sql81.finish();
//filesystem_ID3

                        }
                        
                        
Loop loop83=newLoop();
// Loads each answer's file "<INTAKE_ANSWER_FILE>_xam_intake_answer" under the id
// "<INTAKE_ANSWER_ID>_content". dialogSection looks it up by INTAKE_ANSWER_ID_S, and submitSection
// writes files with the same suffix.
loop83.setOver("files");
loop83.start();
    while(loop83.isTrue())
    {
Textfile textfile82=newTextfile();
textfile82.setId(""+resolve("%INTAKE_ANSWER_ID%",Dialog.ESCAPING.NONE)+"_content");
textfile82.setFilename(""+resolve("%INTAKE_ANSWER_FILE%",Dialog.ESCAPING.NONE)+"_xam_intake_answer");
textfile82.start();
textfile82.finish();
// Assessment answers also load their "_xam_intake_answer_clean" file, under the id
// "<INTAKE_ANSWER_ID>_diffcontent".
if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_ASSESSMENT%")))
{
Textfile textfile82b=newTextfile();
textfile82b.setId(""+resolve("%INTAKE_ANSWER_ID%",Dialog.ESCAPING.NONE)+"_diffcontent");
textfile82b.setFilename(""+resolve("%INTAKE_ANSWER_FILE%",Dialog.ESCAPING.NONE)+"_xam_intake_answer_clean");
textfile82b.start();
textfile82b.finish();
}
    }
loop83.finish();
                        
                        //Had we a new document? 
                        
                        
                        if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_FILE%")))
                        {
                            //Actie: CTXT|Sel|Read filedata (more) 
Loop loop88=newLoop();
// Only for file questions: for each stored answer, the document id is taken from CONTENT_S and
// four metadata values are read.
loop88.setOver(""+resolve("%QUESTION_ID%")+"_answers");
loop88.start();
    while(loop88.isTrue())
    {
Sql sql84=newSql();
// With store-as "assign", each row is a keyval name and a value; dialogSection reads them back as
// %<id>_filename%, %<id>_fileid%, %<id>_storageid% and %<id>_filesize%.
sql84.setStoreAs("assign");
sql84.start();
    sql84.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql84.addParameters(resolve("%CONTENT_S%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // The pattern takes the digits in front of '^^'. "345^^report.pdf" gives doc_id 345. The Java
    // "\\^\\^" reaches SQL as \^\^, a literal '^^'.
    sql84.append("select ?|| '_filename' keyval, title from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
sql84.finish();
//vw_filedata_OM1

Sql sql85=newSql();
sql85.setStoreAs("assign");
sql85.start();
    sql85.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql85.addParameters(resolve("%CONTENT_S%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql85.append("select ?|| '_fileid' keyval, doc_id from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
sql85.finish();
//vw_filedata_OM2

Sql sql86=newSql();
sql86.setStoreAs("assign");
sql86.start();
    sql86.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql86.addParameters(resolve("%CONTENT_S%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql86.append("select ?|| '_storageid' keyval, name from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
sql86.finish();
//vw_filedata_OM3

Sql sql87=newSql();
sql87.setStoreAs("assign");
sql87.start();
    sql87.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql87.addParameters(resolve("%CONTENT_S%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql87.append("select ?|| '_filesize' keyval, size from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
sql87.finish();
//vw_filedata_OM4

    }
loop88.finish();
                            
                            //If no file, then create an empty document 
                            if (resolve("%%QUESTION_ID%_filename%").equals(""))
                            {
// When no filename was found, "<id>_answers" is replaced by one row whose CONTENT_S is the next
// document id plus '^^'. For example, 900 gives "900^^", so the file field still carries a
// document id.
Sql sql89=newSql();
sql89.setId(""+resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE)+"_answers");
sql89.start();
    sql89.append("select null \"INTAKE_ANSWER_ID_S\",\n");
    sql89.append("x || '^^' \"CONTENT_S\",\n");
    sql89.append("null \"TEXT_S\",\n");
    sql89.append("1 \"CONTENT_SEQ_S\",\n");
    sql89.append("null \"FILECONTENT_S\",\n");
    sql89.append("null \"DIFFCONTENT_S\"\n");
    sql89.append("from gen_documents.get_next_docid() x\n");
sql89.finish();
//vw_filedata_OM5

                            }
                        }
                    }
loop90.finish();
            }
        }

    //Fill context label 
    // e.g. Jaarrapportage 2009 / Organisatieonderdeel A / Opbrengsten 
Sql sql91=newSql();
// Runs for every request, outside the form block. p_view_label becomes the inner grid header in
// dialogSection.
sql91.start();
    sql91.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql91.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql91.append("SELECT p_data_label, p_view_label FROM xam_instances.get_dialog_labels(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?));\n");
sql91.finish();
//DIALOG_LABELS sql91

    //c1: p_nav_id not empty 

    if (!resolve("%P_NAV_ID%").equals(""))
    {
// Builds CONTEXT_LABEL from the navigation path of P_NAV_ID, ordered by level descending and
// joined with " / ". The entry for the current nav uses its own label; the others use the
// instance's answer to the first question (display_order 1) of their context. nav_id -1 is left
// out.
Sql sql92=newSql();
sql92.start();
    sql92.append("select string_agg(s.context_label, ' / ') context_label\n");
    sql92.append("from (\n");
    sql92.addParameters(resolve("%P_NAV_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // The three ? marks take P_NAV_ID twice (for decode and for the path list) and P_INSTANCE_ID
    // once, in that order.
    sql92.append("SELECT decode(n.nav_id, kp_util.sanatizenumber(?), n.label,\n");
    sql92.append("ia.answer_text) context_label\n");
    sql92.addParameters(resolve("%P_NAV_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql92.append("from xam_navigations.navigation_reverse_list(kp_util.sanatizenumber(?))\n");
    sql92.append("n\n");
    sql92.append("join xam_data_context dc on n.context_id = dc.context_id\n");
    sql92.append("left outer join xam_instances.get_instance_path_as_table(\n");
    sql92.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql92.append("kp_util.sanatizenumber(?)) i on dc.data_context_id = i.context_id\n");
    sql92.append("left outer join xam_context_question cq on cq.context_id =\n");
    sql92.append("n.context_id and cq.display_order = 1\n");
    sql92.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
    sql92.append("i.instance_id and ia.question_id = cq.question_id\n");
    sql92.append("where n.nav_id != - 1::numeric\n");
    sql92.append("order by n.level desc\n");
    sql92.append(") s\n");
sql92.finish();
//DLABEL sql92

    }
    else
    {
        //Expression P_NAV_ID is empty is set 

Sql sql93=newSql();
// Without a navigation id, the label starts from the context's plain name.
sql93.start();
    sql93.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql93.append("select context_name from xam_context where context_id = kp_util.sanatizenumber(?)\n");
sql93.finish();
//CONTEXT_NAME sql93

            //c1: P_TASK_ID isset 
            if (!resolve("%P_TASK_ID%").equals(""))
            {
// A task's job name, when present, replaces CONTEXT_NAME.
Sql sql94=newSql();
sql94.start();
    sql94.append("select\n");
    sql94.append("j.job_name\n");
    sql94.append("from xam_task t\n");
    sql94.append("join xam_jobdef j on j.jobdef_id = t.jobdef_id\n");
    sql94.addParameters(resolve("%P_TASK_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql94.append("where t.task_id = kp_util.sanatizenumber(?)\n");
sql94.finish();
//JOB_NAME sql94

                //c1: job_name not empty 
                if (!resolve("%JOB_NAME%").equals(""))
                {
Assign assign95=newAssign();
assign95.start();
    assign95.assign("CONTEXT_NAME",""+resolve("%JOB_NAME%",Dialog.ESCAPING.NONE)+"");
assign95.finish();

                }
            }
            //Actie: SQL|SELECT|Get full names of parent path 
Sql sql96=newSql();
// Joins the first-question answers along the instance path with " / " into PARENT_PATH.
sql96.start();
    sql96.append("select string_agg(ia.answer_text, ' / ') PARENT_PATH\n");
    sql96.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql96.append("from xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i\n");
    sql96.append("left outer join xam_context_question cq on cq.context_id = i.context_id and cq.display_order = 1\n");
    sql96.append("left outer join xam_intake_answer_actual ia on ia.instance_id = i.instance_id and ia.question_id = cq.question_id\n");
sql96.finish();
//PARENT_PATH sql96

            //c1: parent_path is empty 
            if (resolve("%PARENT_PATH%").equals(""))
            {
// With no parent path the label is just the context name.
Assign assign97=newAssign();
assign97.start();
    assign97.assign("CONTEXT_LABEL",""+resolve("%CONTEXT_NAME%",Dialog.ESCAPING.NONE)+"");
assign97.finish();

            }
            else
            {
// For example, PARENT_PATH "A / B" and CONTEXT_NAME "C" give "A / B / C".
Assign assign98=newAssign();
assign98.start();
    assign98.assign("CONTEXT_LABEL",""+resolve("%PARENT_PATH%",Dialog.ESCAPING.NONE)+" / "+resolve("%CONTEXT_NAME%",Dialog.ESCAPING.NONE)+"");
assign98.finish();

            }
    }
     
    //Expression unpack al list context 
Sql sql99=newSql();
// Splits the list context from sql2 into its data and view contexts, passing an empty context
// code. LV_VIEW_CONTEXT_ID is used by the add and edit links of the list rows.
sql99.start();
    sql99.append("select\n");
    sql99.append("p_data_context_id lv_data_context_id,\n");
    sql99.append("p_view_context_id lv_view_context_id\n");
    sql99.addParameters(resolve("%P_LIST_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql99.append("from xam_contexts.get_context_ids(kp_util.sanatizenumber(?),'')\n");
sql99.finish();
//CTX_X sql99

    //Expession get the listview name 
Sql sql100=newSql();
// LV_CONTEXT_NAME becomes the header of the child list grid.
sql100.start();
    sql100.append("select\n");
    sql100.append("context_name LV_CONTEXT_NAME\n");
    sql100.append("from xam_context\n");
    sql100.addParameters(resolve("%P_LIST_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql100.append("where context_id = kp_util.sanatizenumber(?)\n");
sql100.finish();
//LV_CONTEXT_NAME sql100


Assign assign101=newAssign();
// Switches P_AUTH_CONTEXT_ID to the list's data context before sql102 binds it. The main context's
// flags are already saved in MAIN_AUTH_*.
assign101.start();
    assign101.assign("P_AUTH_CONTEXT_ID",""+resolve("%LV_DATA_CONTEXT_ID%",Dialog.ESCAPING.NONE)+"");
assign101.finish();
//TF|Assign

switch (getDatabaseType())
{
// Again a switch with only a default branch, so the list queries run for every database type.
default:
{
// Permission query for the list context
Sql sql102=newSql();
// Shares the id getauth_l and the auth_* column names with sql4, so AUTH_* now hold the list
// context's rights.
sql102.setId("getauth_l");
sql102.start();
    sql102.append("SELECT\n");
    sql102.append("auth_create,\n");
    sql102.append("auth_read,\n");
    sql102.append("auth_update,\n");
    sql102.append("auth_inactive,\n");
    sql102.append("auth_delete\n");
    sql102.addParameters(resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql102.addParameters(resolve("%P_AUTH_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql102.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql102.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
sql102.finish();
//GETAUTH sql102

Assign assign103=newAssign();
// The list rights are copied to LV_AUTH_*. dialogSection uses them to show the list, its add link
// and each row's edit and delete icons.
assign103.start();
    assign103.assign("LV_AUTH_CREATE",""+resolve("%AUTH_CREATE%",Dialog.ESCAPING.NONE)+"");
    assign103.assign("LV_AUTH_READ",""+resolve("%AUTH_READ%",Dialog.ESCAPING.NONE)+"");
    assign103.assign("LV_AUTH_UPDATE",""+resolve("%AUTH_UPDATE%",Dialog.ESCAPING.NONE)+"");
    assign103.assign("LV_AUTH_DELETE",""+resolve("%AUTH_DELETE%",Dialog.ESCAPING.NONE)+"");
assign103.finish();
//TF|Assign
     
    //c1: LV_AUTH_READ=1 we can only read from the list 
       
    if ("1".equals(resolve("%LV_AUTH_READ%"))) 
    {
// One header per question of the list context, in display order. For display_order 2 this gives
// fieldname "c2_val varchar", fieldname2 "c2_val" and display_order "c2".
Sql sql104=newSql();
sql104.setId("lv_headers");
sql104.start();
    sql104.append("select\n");
    sql104.append("question_text,\n");
    sql104.append("'c' || to_char(cq.display_order) || '_val varchar' fieldname,\n");
    sql104.append("'c' || to_char(cq.display_order) || '_val' fieldname2,\n");
    sql104.append("'c' || to_char(cq.display_order) display_order,\n");
    // orderby is the sort expression for a column: a number question gives
    // 'kp_util.sanatizenumber(val2)' and a plain one 'val2'.
    sql104.append("decode(q.questiontype_id, qtnumberid(),\n");
    sql104.append("'kp_util.sanatizenumber(val'||to_char(cq.display_order)||')', qtdateid(),'kp_util.sanatizedate(val)',\n");
    sql104.append("'val'||to_char(cq.display_order)) orderby\n");
    sql104.append("from xam_context_question cq\n");
    sql104.append("join xam_question q on q.question_id = cq.question_id\n");
    sql104.addParameters(resolve("%P_LIST_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql104.append("where context_id = kp_util.sanatizenumber(?)\n");
    sql104.append("order by cq.display_order\n");
sql104.finish();
//Actie: SQL|SELECT|lv_headers

        //Actie: SQL|SELECT|get default header 
Sql sql105=newSql();
// default_orderby is that expression for the first column only (limit 1).
sql105.start();
    sql105.append("select\n");
    sql105.append("decode(q.questiontype_id, qtnumberid(),\n");
    sql105.append("'kp_util.sanatizenumber(val'||to_char(cq.display_order)||')', qtdateid(),'kp_util.sanatizedate(val)',\n");
    sql105.append("'val'||to_char(cq.display_order)) default_orderby\n");
    sql105.append("from xam_context_question cq\n");
    sql105.append("join xam_question q on q.question_id = cq.question_id\n");
    sql105.addParameters(resolve("%P_LIST_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql105.append("where context_id = kp_util.sanatizenumber(?)\n");
    sql105.append("order by cq.display_order\n");
    sql105.append("limit 1\n");
sql105.finish();
//Actie: SQL|SELECT|get default header

//Actie: SQL|SELECT|list

Sql sql106=newSql();
// Pivots the answers into one row per child instance through the crosstab table function.
// countall, from COUNT(*) OVER (), carries the total row count on every row.
sql106.setId("lv_list");
sql106.start();
    sql106.append("SELECT *,COUNT (*) OVER () countall\n");
    sql106.append("FROM crosstab(\n");
    sql106.append("'select\n");
    sql106.append("i.instance_id, q.question_text,\n");
    sql106.append("case when ia.answer_date is not null then to_char(ia.answer_date,''DD-MM-YYYY'')::varchar\n");
    sql106.append("when ia.answer_text is not null then ia.answer_text\n");
    sql106.append("when ia.answer_number is not null then to_char(ia.answer_number)::varchar\n");
    sql106.append("end answer_text\n");
    sql106.append("from xam_instance i\n");
    // The inner query is a single SQL string literal, so ids reach it either inlined through
    // resolveColumnName, as here, or by closing the literal and joining quote_nullable(?::text),
    // as for P_INSTANCE_ID below.
    sql106.append("join xam_context_question cq on cq.context_id = "+resolveColumnName("P_LIST_CONTEXT_ID")+"\n");
    sql106.append("join xam_question q on q.question_id = cq.question_id\n");
    sql106.append("left join xam_intake_answer_actual ia on ia.question_id = cq.question_id and\n");
    // A column's answer may come from the instance itself or from any ancestor in its parent_path.
    sql106.append("(ia.instance_id = i.instance_id or ia.instance_id=ANY(i.parent_path))\n");
    sql106.append("where i.context_id = "+resolveColumnName("LV_DATA_CONTEXT_ID")+"\n");
    sql106.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql106.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // If P_INSTANCE_ID is empty, kp_util.is_empty gives 1 and every live instance of the list data
    // context is listed. With "501", only instances whose parent_id is 501 are listed.
    sql106.append("and (kp_util.is_empty(' || quote_nullable(?::text) || ') = 1::numeric or i.parent_id=kp_util.sanatizenumber(' || quote_nullable(?::text) || '))\n");
    sql106.append("and i.deleted = 0::numeric\n");
    // The one-argument crosstab fills a row's columns in the order its values arrive, so sorting
    // by instance and then display order keeps each answer under its own header.
    sql106.append("order by i.instance_id, cq.display_order')\n");
    sql106.append("AS ct(instance_id numeric\n");
    // The column list is built from lv_headers. With headers 1 and 2 it becomes "AS ct(instance_id
    // numeric, c1_val varchar, c2_val varchar)", whose names dialogSection reads as %c1_VAL% and
    // %c2_VAL%.
    Loop sqlloop353Loop=newLoop();
    sqlloop353Loop.setOver("lv_headers");
    sqlloop353Loop.start();
    while (sqlloop353Loop.isTrue())
    {
        sql106.append(", "+resolveColumnName("FIELDNAME")+"\n");
    }
    sql106.append(")\n");
    sql106.append("order by instance_id\n");
sql106.finish();
//Actie: SQL|SELECT|list
   }
    

         
    //nieuwe url maken zodat navigatie mogelijk is 
   //ADD_LINK
   Assign assign107=newAssign();
   assign107.start();
       // Each link is "%DD_URL%=" followed by a dialog id and its parameters. The add and edit
       // links reopen this dialog (cddid) with the add or edit context, and the view link adds
       // P_READONLY=true.
       assign107.assign("ADD_LINK",""+resolve("%DD_URL%",Dialog.ESCAPING.NONE)+"="+resolve("%cddid%",Dialog.ESCAPING.NONE)+"&P_CONTEXT_ID="+resolve("%P_ADD_CONTEXT_ID%",Dialog.ESCAPING.NONE)+"&P_ACTION=add&&P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE)+"&P_NAV_ID="+resolve("%P_NAV_ID%",Dialog.ESCAPING.NONE)+"");
       assign107.assign("EDIT_LINK",""+resolve("%DD_URL%",Dialog.ESCAPING.NONE)+"="+resolve("%cddid%",Dialog.ESCAPING.NONE)+"&P_CONTEXT_ID="+resolve("%P_EDIT_CONTEXT_ID%",Dialog.ESCAPING.NONE)+"&P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE)+"&P_NAV_ID="+resolve("%P_NAV_ID%",Dialog.ESCAPING.NONE)+"&P_ACTION=edit");
       assign107.assign("VIEW_LINK",""+resolve("%DD_URL%",Dialog.ESCAPING.NONE)+"="+resolve("%cddid%",Dialog.ESCAPING.NONE)+"&P_CONTEXT_ID="+resolve("%P_VIEW_CONTEXT_ID%",Dialog.ESCAPING.NONE)+"&P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE)+"&P_NAV_ID="+resolve("%P_NAV_ID%",Dialog.ESCAPING.NONE)+"&P_READONLY=true");
       // History and delete point at the xam.instance_history and xam.instance_delete dialogs. The
       // delete link also passes STEP_BACK=2.
       assign107.assign("HISTORY_LINK",""+resolve("%DD_URL%",Dialog.ESCAPING.NONE)+"=xam.instance_history&P_NAV_ID="+resolve("%P_NAV_ID%",Dialog.ESCAPING.NONE)+"&P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE)+"&P_CONTEXT_ID="+resolve("%P_VIEW_CONTEXT_ID%",Dialog.ESCAPING.NONE)+"");
       assign107.assign("DELETE_LINK",""+resolve("%DD_URL%",Dialog.ESCAPING.NONE)+"=xam.instance_delete&P_NAV_ID="+resolve("%P_NAV_ID%",Dialog.ESCAPING.NONE)+"&P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE)+"&STEP_BACK=2");
   assign107.finish();
   //taak andere werkwijze voorbereiden
   
   //c1: ptaskid is not empty and p_select is not true
   if (!resolve("%P_TASK_ID%").equals("") && !resolve("%P_SELECT%").equals("true")) {
       
       Assign assign108=newAssign();
       assign108.start();
           // Must come after assign107, because it reads ADD_LINK and appends the task. It applies
           // only when a task is open and P_SELECT is not "true".
           assign108.assign("ADD_LINK",""+resolve("%ADD_LINK%",Dialog.ESCAPING.NONE)+"&P_TASK_ID="+resolve("%P_TASK_ID%",Dialog.ESCAPING.NONE)+"");
       assign108.finish();
   }
       
        //c1: overlay 
        if (resolve("%cmode%").contains("overlay") && resolve("%P_READONLY%").equals("true"))
        {
        //Actie: TF|Assign|assign 

Assign assign109=newAssign();
assign109.start();
    // The row picks the text and iLanguageIdx the language column of cTranslations, whose columns
    // follow cLanguages: index 0 is the key, 1 Dutch and 2 English. An overlay in readonly mode
    // gets row 0 ("Close" at index 2); every other case gets row 1 ("Cancel").
    assign109.assign("CANCEL_BUTTON_LABEL",""+cTranslations[0][iLanguageIdx]+"");
assign109.finish();

        }
        else
        {
        //Actie: TF|Assign|assign 

Assign assign110=newAssign();
assign110.start();
    assign110.assign("CANCEL_BUTTON_LABEL",""+cTranslations[1][iLanguageIdx]+"");
assign110.finish();

        }
        // Leaves loadSection from inside both switch default blocks.
        return;
}
}
}
}
    }

    /**
     * Prints the page as diag markup from the variables loadSection stored: controls, navigation
     * buttons, and then either a redirect forward, the questionnaire form with hidden fields and
     * save buttons, or an error message. The child list grid follows when list read rights allow.
     * Each print builds part of one nested document, so opening and closing tags must stay paired
     * across the branches.
     */
    @Override
    protected void dialogSection()
    {
        /******************************
         * USER INTERFACE             *
         *                            *
         * dialogSection*() sections  *
         *                            *
         * Evaluated on ccd.jsp       *
         *****************************/
         
        //Role based authorization
        iAuthRoles = getAnnotation("role");
        //Check if role per dialog is set
        if (iAuthRoles!=null)
        {
            // Same role check as in loadSection, repeated because this section runs as its own
            // entry point.
            String lRole=getRole();
            log4j.info("Current role: "+getRole());
            log4j.info("Required roles: "+iAuthRoles);
            //If not set, just refuse
            if (lRole==null||lRole.equals(""))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            //Check if the current role equals one of the allowed roles
            if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        
        
        

        //Initialize localisation. cLanguages is an array which dictates the order of the dimension of the cTranslations array.
        iLanguageIdx = getLanguageIdx(cLanguages);

        //Actie: HTML|diag|Dialoog genereren 

        print("<diag revision=\""+"$Revision: 1.20 $"+"\" name=\""+resolve("%CONTEXT_LABEL%")+"\" klantlogo=\""+resolve("%COMM_LOGO%")+"\" id=\""+resolve("%cddid%")+"\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve("%DD_SUB_NAME%")+"\">");

        //Actie: HTML|debug|Debug 

        print("<debug detailscall=\""+resolve("%DD_URL%")+"=debug&amp;P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%")+"&amp;P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%")+"\" target=\"kpwindowoverlay\">");
        // The diag element opened above takes its name from CONTEXT_LABEL and its css from the
        // nested reference %%cmode%_CSS%: cmode "overlay" resolves %overlay_CSS%. The debug link
        // opens in the overlay window.
        print("</debug>");

        //Actie: HTML|controls|Controls genereren 

        print("<controls>");
            //c2: overlay 
            if (resolve("%cmode%").contains("overlay"))
            {
                //Actie: HTML|close_link|Close link 

                print("<close_link tooltip=\""+resolve("%CANCEL_BUTTON_LABEL%")+"\" detailscall=\"KPWindowHideOverlay();\" target=\"none\">");
                // Only overlays get a close link. It hides the overlay through a script call, and
                // its tooltip is the CANCEL_BUTTON_LABEL chosen in loadSection.
                print("</close_link>");

            }
        print("</controls>");

        //Expression return nav btns 

        //c1: p_readonly=true 
        if (resolve("%P_READONLY%").equals("true"))
        {
// In readonly mode each nav_btns row prints its own controls element with one item.
Loop loop118=newLoop();
loop118.setOver("nav_btns");
loop118.start();
    while(loop118.isTrue())
    {
        //Actie: HTML|controls|controls: NAV_BTNS 

        print("<controls>");
            //c1: context_id not empty 
            if (!resolve("%CONTEXT_ID%").equals(""))
            {
                //Actie: HTML|item|item: NAV_BTNS 

                print("<item detailscall=\""+resolve("%DD_URL%")+"="+resolve("%DIALOG%")+"&amp;P_CONTEXT_ID="+resolve("%CONTEXT_ID%")+"&amp;P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%")+"&amp;P_NAV_ID="+resolve("%NAV_ID%")+"&amp;P_READONLY=true\" target=\""+resolve("%diag_target%")+"\" label=\""+resolve("%LABEL%")+"\">");
                // A button bound to a context opens that context's dialog readonly for the same
                // instance, in the window chosen by diag_target.
                print("</item>");

            }
            else
            {
                //Actie: HTML|item|item: NAV_BTNS 

                print("<item detailscall=\""+resolve("%DD_URL%")+"="+resolve("%URL%")+"&amp;P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%")+"&amp;P_NAV_ID="+resolve("%NAV_ID%")+"\" target=\""+resolve("%diag_target%")+"\" label=\""+resolve("%LABEL%")+"\">");
                // A button without a context opens its stored URL instead, still passing the
                // instance and nav ids.
                print("</item>");

            }
        print("</controls>");

    }
loop118.finish();

        }

        //c1: P_NAV_ID not empty 
        if (!resolve("%P_NAV_ID%").equals(""))
        {
            //Actie: HTML|attrset|attrset: ATTRSET_NAV_FWD 

            print("<attrset>");
                //c1: not overlay 
                if (!resolve("%cmode%").contains("overlay"))
                {
                    //Actie: HTML|attr|attr: ATTR_COMP_FWD 

                    print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
                        //Actie: HTML|content|content: ATTR_COMP_FWD 

                        print("<content target=\"kpwindowb1\">");
                        // Outside overlays, a component forward loads the menu for this navigation
                        // into kpwindowb1 with P_NOFOCUS=1.
                        print(""+resolve("%DD_URL%")+"=xam.menu&amp;P_NAV_ID="+resolve("%P_NAV_ID%")+"&amp;P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%")+"&amp;P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%")+"&amp;P_NOFOCUS=1");
                        print("</content>");

                    print("</attr>");

                }
            print("</attrset>");

        }

        //c1: rights is ok 

        if ( (resolve("%P_READONLY%").equals("true") && "1".equals(resolve("%MAIN_AUTH_READ%")))|| (!resolve("%P_READONLY%").equals("true") && (resolve("%P_ACTION%").equals("add") && "1".equals(resolve("%MAIN_AUTH_CREATE%")) || resolve("%P_ACTION%").equals("edit") && "1".equals(resolve("%MAIN_AUTH_UPDATE%")))))
        {

            //Actie: HTML|grid|grid: MAINGRID 

            print("<grid header=\""+resolve("%CONTEXT_LABEL%")+"\">");
            //c1: P_CONTEXT_REDIR=LISTVIEW en no redir is not true => ga naar listview 
            if (resolve("%P_CONTEXT_REDIR%").equals("LISTVIEW") && !resolve("%P_NOREDIR%").equals("true"))
            {
                //Actie: HTML|attrset|set fwd 

                print("<attrset>");
                    //Actie: HTML|attr|attr: ATTR_COMP_FWD 

                    print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
                            //Actie: HTML|content|content: ATTR_COMP_FWD 

                            print("<content>");
                            // Inside the same rights test as in loadSection, a LISTVIEW redirect
                            // replaces the form with a forward to the list dialog. The forward
                            // carries the possibly switched P_CONTEXT_ID and
                            // skipkpwindowhistory=true.
                            print(""+resolve("%DD_URL%")+"=xam.instance_listview&amp;P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%")+"&amp;P_NAV_ID="+resolve("%P_NAV_ID%")+"&amp;P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%")+"&amp;P_ACTION="+resolve("%P_ACTION%")+"&amp;P_READONLY="+resolve("%P_READONLY%")+"&amp;skipkpwindowhistory=true");
                            print("</content>");

                    print("</attr>");

                print("</attrset>");

            }
            else if (resolve("%P_CONTEXT_REDIR%").equals("ADDEDIT") && !resolve("%P_NOREDIR%").equals("true"))
            {
                //Actie: HTML|attrset|set fwd 

                print("<attrset>");
                    //Actie: HTML|attr|attr: ATTR_COMP_FWD 

                    print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
                            //Actie: HTML|content|content: ATTR_COMP_FWD 

                            print("<content>");
                            // An ADDEDIT redirect forwards to the add/edit dialog with the same
                            // parameters.
                            print(""+resolve("%DD_URL%")+"=xam.instance_addedit&amp;P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%")+"&amp;P_NAV_ID="+resolve("%P_NAV_ID%")+"&amp;P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%")+"&amp;P_ACTION="+resolve("%P_ACTION%")+"&amp;P_READONLY="+resolve("%P_READONLY%")+"&amp;skipkpwindowhistory=true");
                            print("</content>");

                    print("</attr>");

                print("</attrset>");

            }
            else
            {
                //c1: layout is not empty 
                if (!resolve("%LAYOUT%").equals(""))
                {
                    //Actie: HTML|layout|Layout 

                    print("<layout>");
                        //Actie: HTML|value|Layout 

                        print(""+resolve("%LAYOUTPATH%/%LAYOUT%")+"");
                    // The layout path is resolved as one string holding two references, LAYOUTPATH
                    // and LAYOUT joined by '/'.
                    print("</layout>");

                }
                //Actie: HTML|grid|grid: GRID_MAIN 

                print("<grid header=\""+resolve("%P_VIEW_LABEL%")+"\">");
                    //Actie: HTML|controls|controls: CONTROLS_MAIN 

                    print("<controls>");
                        //c1: main_auth_read=1 
                        if (resolve("%MAIN_AUTH_READ%").equals("1"))
                        {
                                //c1: main_auth_update=1 
                                if (resolve("%MAIN_AUTH_UPDATE%").equals("1") && resolve("%P_READONLY%").equals("true"))
                                {
                                    //Actie: HTML|edit_link|Edit link 

                                    print("<edit_link tooltip=\""+cTranslations[2][iLanguageIdx]+"\" detailscall=\""+resolve("%EDIT_LINK%")+"\" target=\""+resolve("%DEFAULT_TARGET_DIAGCONTROLS%")+"\">");
                                    // The edit link appears only in the readonly view and only
                                    // with update rights; it opens EDIT_LINK from loadSection.
                                    print("</edit_link>");

                                }

                                //Actie: HTML|view_link|View link 
                                
                                if ("true".equals(resolve("%P_SUB%")))
                                {
                                    // The view link is shown only when P_SUB is "true".
                                    print("<view_link tooltip=\""+cTranslations[3][iLanguageIdx]+"\" detailscall=\""+resolve("%VIEW_LINK%")+"\" target=\""+resolve("%DEFAULT_TARGET_DIAGCONTROLS%")+"\">");
                                    print("</view_link>");

                                }

                                //Actie: HTML|history_link|History link 

                                //c1: not overlay 
                                if (!resolve("%cmode%").contains("overlay") && resolve("%P_READONLY%").equals("true"))
                                {
                                    // History is offered only outside overlays and in readonly
                                    // mode, and it always opens in the overlay.
                                    print("<history_link tooltip=\""+cTranslations[4][iLanguageIdx]+"\" detailscall=\""+resolve("%HISTORY_LINK%")+"\" target=\"kpwindowoverlay\">");
                                    print("</history_link>");

                                }

                                //Actie: HTML|delete_link|delete link 

                                //c1: main_auth_inactive=1 
                                if (resolve("%MAIN_AUTH_INACTIVE%").equals("1") && resolve("%P_READONLY%").equals("true"))
                                {
                                    // The delete link depends on the inactive right
                                    // (MAIN_AUTH_INACTIVE), not on a delete flag, and it shows
                                    // only in readonly mode.
                                    print("<delete_link tooltip=\""+cTranslations[5][iLanguageIdx]+"\" detailscall=\""+resolve("%DELETE_LINK%")+"\" target=\"kpwindowoverlay\">");
                                    print("</delete_link>");

                                }
                        }
                    print("</controls>");

                    //Actie: HTML|attrset|attrset: ATTSRET_FORM 

                    print("<attrset>");
                        //Actie: HTML|attr|attr: ATTR_QUESTIONNAIRE 

                        print("<attr fieldtype=\"questionnaire\" fspan=\"1\" id=\"FORM_F\" orderid=\"ordergroup\" readonly=\""+resolve("%P_READONLY%")+"\" width=\"100%\" session=\""+resolve("%SESSIONID%")+"\" instance_id=\""+resolve("%P_INSTANCE_ID%")+"\" instance_deleted=\""+resolve("%P_INSTANCE_DELETED%")+"\">");
// Prints one item per question. Its id is "<Q_INSTANCE_ID>-<QUESTION_ID>", such as "N0_12-34" or
// "501-34", which is the field name submitSection later iterates as FORM_F. The orderid
// "ordergroup" and elseItemId "_else" set the suffixes that submitSection reads back.
Loop loop172=newLoop();
loop172.setOver("questions");
loop172.start();
    while(loop172.isTrue())
    {
                            //Actie: HTML|item|content TEXT_FIELD, OPEN 

                            print("<item helpText=\""+resolve("%QUESTION_HELP%")+"\" img=\""+resolve("%QUESTION_IMAGE%")+"\" group_id=\""+resolve("%SET_ID%")+"\" id=\""+resolve("%Q_INSTANCE_ID%")+"-"+resolve("%QUESTION_ID%")+"\" fieldtype=\"q_"+resolve("%QUESTION_DISPLAY%")+"\" lalign=\"left\" lvalign=\"top\" lwidth=\""+resolve("%QUESTION_LWIDTH%")+"\" lspan=\""+resolve("%QUESTION_LSPAN%")+"\" wrap=\"true\" align=\"left\" validate=\""+resolve("%QUESTION_FORMAT%")+"\" linebreak=\""+resolve("%QUESTION_LINEBREAK%")+"\" maxlength=\""+resolve("%QUESTION_MAXLENGTH%")+"\" repeatable=\""+resolve("%QUESTION_MULTISELECT%")+"\" rows=\""+resolve("%QUESTION_ROWS%")+"\" cols=\""+resolve("%QUESTION_COLS%")+"\" size=\""+resolve("%QUESTION_COLS%")+"\" showValue=\"false\" minvalue=\"0\" maxvalue=\"100\" default=\""+resolve("%%QUESTION_ID%_DEFAULTVALUE%")+"\" tag_value=\""+resolve("%%TAG%_t%")+"\" lock=\""+resolve("%HIDE%")+"\" required=\""+resolve("%QUESTION_REQUIRED%")+"\" readonly=\""+resolve("%READONLY%")+"\" elseItemId=\"_else\">");
                                //Actie: HTML|label|label 

                                print("<label>");
                                //c1: comment 
                                
                                if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_COMMENT%")))
                                {
// Comment questions print the loaded text file "comment_<id>" as their label.
Loop loop145=newLoop();
loop145.setOver("comment_"+resolve("%QUESTION_ID%")+"");
loop145.start();
    while(loop145.isTrue())
    {
                                        //Actie: HTML|value|value 
                                        print(""+resolve("%CONTENT%")+"");

                                    }
loop145.finish();
                                }
                                else
                                {
                                    // All other questions print the question text, already
                                    // replaced by the dynamic label for that type in sql62.
                                    print(""+resolve("%QUESTION_TEXT%")+"");

                                }
                                print("</label>");

                                //c1: sel single and multiple 
                                if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL%")) || resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_MULTI_SEL%")))
                                {
// Fixed selection questions print one option per row of "<id>_questionanswers".
Loop loop148=newLoop();
loop148.setOver(""+resolve("%QUESTION_ID%")+"_questionanswers");
loop148.start();
    while(loop148.isTrue())
    {
                                        // elseItem is "true" for options that allow manual input.
                                        print("<option value=\""+resolve("%ANSWER_ID_S%")+"\" label=\""+resolve("%ANSWER_VALUE_S%")+"\" elseItem=\""+resolve("%ANSWER_HASMANUALINPUT_S%")+"\">");
                                        print("</option>");

                                    }
loop148.finish();
                                }

                                //Query by sql 

                                if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL_Q%")))
                                {
// Query selections print, for each row, the value as data_url and a mapping block from
// "<id>_querymapping".
Loop loop154=newLoop();
loop154.setOver(""+resolve("%QUESTION_ID%")+"_queryanswers");
loop154.start();
    while(loop154.isTrue())
    {
                                        print("<data_url>");
                                        print(""+resolve("%ANSWER_VALUE_S%")+"");
                                        print("</data_url>");

                                        print("<mapping>");
                                            //Actie: HTML|map|report mapping 
Loop loop153=newLoop();
loop153.setOver(""+resolve("%QUESTION_ID%")+"_querymapping");
loop153.start();
    while(loop153.isTrue())
    {
                                                // A map target joins the current question's
                                                // Q_INSTANCE_ID with the target question id, for
                                                // example "501-56".
                                                print("<map source=\""+resolve("%source_attr%")+"\" target=\""+resolve("%Q_INSTANCE_ID%")+"-"+resolve("%TARGET_QUESTION_ID%")+"\">");
                                                print("</map>");

                                            }
loop153.finish();
                                        print("</mapping>");

                                    }
loop154.finish();
                                }

                                 
                                if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_FILE%")))
                                {
                                    // File questions print the four keyval variables stored by
                                    // sql84 to sql87, or empty values when none were stored.
                                    print("<fileid>");
                                    print(""+resolve("%%QUESTION_ID%_fileid%")+"");
                                    print("</fileid>");

                                    print("<filename>");
                                    print(""+resolve("%%QUESTION_ID%_filename%")+"");
                                    print("</filename>");

                                    print("<storageid>");
                                    print(""+resolve("%%QUESTION_ID%_storageid%")+"");
                                    print("</storageid>");

                                    print("<filesize>");
                                    print(""+resolve("%%QUESTION_ID%_filesize%")+"");
                                    print("</filesize>");

                                }

// Prints each stored answer of the question as a content element, ordered by CONTENT_SEQ_S.
Loop loop171=newLoop();
loop171.setOver(""+resolve("%QUESTION_ID%")+"_answers");
loop171.start();
    while(loop171.isTrue())
    {
                                        //Actie: HTML|content|content:  TEXT_FIELD,data_item,open,selected_multiple 

                                        print("<content group_order=\""+resolve("%CONTENT_SEQ_S%")+"\">");

                                        //c1: Question=text or assessment 
                                        
                                        if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_TEXT%")) || resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_ASSESSMENT%")))
                                        {
                                            //Actie: CTXT|Sel|print content (for text type it is a file) 
                                               
Loop loop165=newLoop();
// Text and assessment answers print the file content loaded under "<INTAKE_ANSWER_ID_S>_content"
// rather than the database text.
loop165.setOver(""+resolve("%INTAKE_ANSWER_ID_S%")+"_content");
loop165.start();
    while(loop165.isTrue())
    {
                                                print(""+resolve("%CONTENT%")+"");

                                            }
loop165.finish();
                                           
                                        }
                                        else
                                        {
                                              // Every other type prints CONTENT_S, for example a
                                              // chosen answer id or "345^^report.pdf".
                                              print(""+resolve("%CONTENT_S%")+"");
                                        }

                                        print("</content>");

                                        //Actie: HTML|content|content: ASSESSEMENT 

                                        //c1: Question=assessment  
                                        
                                         
                                        if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_ASSESSMENT%")))
                                        {
// Assessments also print the clean version loaded as "_diffcontent".
Loop loop168=newLoop();
loop168.setOver(""+resolve("%INTAKE_ANSWER_ID_S%")+"_diffcontent");
loop168.start();
    while(loop168.isTrue())
    {
                                                print(""+resolve("%CONTENT%")+"");

                                            }
loop168.finish();
                                        }
// elseContent uses the answer key as its id and the stored text as its content.
print("<elseContent id=\""+resolve("%CONTENT_S%")+"\">");
print(""+resolve("%TEXT_S%")+"");
print("</elseContent>");

                                    }
loop171.finish();
                            print("</item>");

                        }
loop172.finish();

                        // The events block is printed only when EVENT_QUESTION_ID resolves
                        // non-empty at this point.
                        if(!resolve("%EVENT_QUESTION_ID%").equals("")){
print("<events>");
Loop loop175=newLoop();
loop175.setOver("events");
loop175.start();
    while(loop175.isTrue())
    {
// Each event prefixes its question id with Q_INSTANCE_ID; its destinations were prefixed in sql60.
print("<event question_id=\""+resolve("%Q_INSTANCE_ID%")+"-"+resolve("%EVENT_QUESTION_ID%")+"\" answer=\""+resolve("%EVENT_ANSWER%")+"\" action=\""+resolve("%EVENT_ACTION%")+"\" dst_question_id=\""+resolve("%EVENT_DST_QUESTION_IDS%")+"\">");
  print("</event>");
}
loop175.finish();
print("</events>");
}
  print("</attr>");

                        //Actie: HTML|attr|attr: CURR_SUBJECT_ID_F 

                        print("<attr id=\"CURR_SUBJECT_ID_F\" fieldtype=\"hidden\">");
                            //Actie: HTML|content|content: CURR_SUBJECT_ID_F 

                            print("<content>");
                            // Hidden field that submitSection reads back as CURR_SUBJECT_ID_F.
                            print(""+resolve("%CURR_SUBJECT_ID_S%")+"");
                            print("</content>");

                        print("</attr>");

                        print("<attr id=\"P_INTAKE_ID\" fieldtype=\"hidden\">");
                            //Actie: HTML|value|define intake_id field 

print("<content>");
// Posts P_INTAKE_ID back, which submitSection binds in every XAM_TMP_ANSWER row.
print(""+resolve("%P_INTAKE_ID%")+"");
print("</content>");

print("</attr>");

print("<attr id=\"SEQUENCE_ID\" fieldtype=\"hidden\">");
//Actie: HTML|value|define sequence_id field 

print("<content>");
// Posts SEQUENCE_ID_S back under the field name SEQUENCE_ID.
print(""+resolve("%SEQUENCE_ID_S%")+"");
print("</content>");

print("</attr>");

print("<attr id=\"P_TASK_ID\" fieldtype=\"hidden\">");
 //Actie: HTML|value|define task_id field 

print("<content>");
// Keeps the task id across the post so that submitSection can run the task handler steps.
print(""+resolve("%P_TASK_ID%")+"");
print("</content>");

print("</attr>");

print("<attr id=\"NEXTURL_F\" fieldtype=\"hidden\">");
//Actie: HTML|value|define nextURL 

print("<content>");
// Carries NEXTURL across the post.
print(""+resolve("%NEXTURL%")+"");
print("</content>");

print("</attr>");

                        //Actie: HTML|attr|attr: ACTION_F 

                        print("<attr id=\"ACTION_F\" fieldtype=\"hidden\">");
                            //Actie: HTML|value|define action 

print("<content>");
// ACTION_F holds P_ACTION. submitSection tests it for "add" to choose between the create and
// update rights.
print(""+resolve("%P_ACTION%")+"");
print("</content>");

print("</attr>");

                        //Actie: HTML|attr|attr: CONTEXT_ID 

                        print("<attr id=\"P_CONTEXT_ID\" fieldtype=\"hidden\">");
                            //Actie: HTML|value|Waarde 

print("<content>");
// Keeps the possibly switched context id for the submit.
print(""+resolve("%P_CONTEXT_ID%")+"");
print("</content>");

print("</attr>");

                        print("<attr id=\"P_TRX_ID\" fieldtype=\"hidden\">");
                            //Actie: HTML|value|Waarde 

print("<content>");
// An empty P_TRX_ID makes submitSection create a transaction on save or tmpsave.
print(""+resolve("%P_TRX_ID%")+"");
print("</content>");

print("</attr>");

                    print("</attrset>");

                print("</grid>");

                print("<attrset>");
                    //Actie: HTML|attr|attr: SAVE 

                    print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\""+cTranslations[6][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\" lock=\""+resolve("%LCK_XAM_SAVE%")+","+resolve("%P_READONLY%")+"\">");
                    print("</attr>");

                print("</attrset>");

            }

            // Closes the outer grid opened with CONTEXT_LABEL. This happens for every branch,
            // redirect included.
            print("</grid>");
            //Actie: HTML|grid|grid: grid sub 

            if (resolve("%LV_AUTH_READ%").equals("1") && !resolve("%P_ACTION%").equals("add") && !resolve("%P_INSTANCE_ID%").equals(""))
            {
                // The child list is shown only with list read rights, outside add mode and when an
                // instance exists, since its rows are the children of P_INSTANCE_ID.
                print("<grid header=\""+resolve("%LV_CONTEXT_NAME%")+"\">");
                    //Actie: HTML|controls|controls: CONTROLS_LISTVIEW 

                    print("<controls>");
                        //c1: LV_AUTH_CREATE=1 
                        if (resolve("%LV_AUTH_CREATE%").equals("1") && !resolve("%P_READONLY%").equals("true"))
                        {
                            //Actie: CTXT|Sel|Add new line 

                            //c1: not overlay 
                            if (!resolve("%cmode%").contains("overlay"))
                            {
                                //Actie: HTML|add_link|Add new record 

                                print("<add_link detailscall=\""+resolve("%DD_URL%")+"=xam.instance_addedit&amp;P_CONTEXT_ID="+resolve("%LV_VIEW_CONTEXT_ID%")+"&amp;P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%")+"&amp;P_ACTION=add&amp;P_NAV_ID="+resolve("%P_NAV_ID%")+"&amp;P_HANDLE_TASK_ID="+resolve("%P_TASK_ID%")+"&amp;LCK_NEXT=true\" onclick=\"document.getElementById(&apos;novalidation&apos;).value = &apos;true&apos;;KPWindowDoPost(KPWindowFindParent(this).id,&apos;tmpsave&apos;,true);\" target=\"kpwindowoverlay\">");
                                // The add link above sets novalidation and posts the form as
                                // tmpsave before opening the add dialog in the overlay.
                                // submitSection's tmpsave branch stores the answers and ends with
                                // the endstream redirect.
                                print("</add_link>");

                            }
                            else
                            {
                                //Actie: HTML|add_link|Add new record 

                                //c1: overlay 
                                
                                 
                                print("<add_link detailscall=\""+resolve("%DD_URL%")+"=xam.instance_addedit&amp;P_CONTEXT_ID="+resolve("%LV_VIEW_CONTEXT_ID%")+"&amp;P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%")+"&amp;P_ACTION=add&amp;P_NAV_ID="+resolve("%P_NAV_ID%")+"&amp;P_HANDLE_TASK_ID="+resolve("%P_TASK_ID%")+"&amp;LCK_NEXT=true\" onclick=\"document.getElementById(&apos;novalidation&apos;).value = &apos;true&apos;;KPWindowDoPost(KPWindowFindParent(this).id,&apos;tmpsave&apos;,true);\" target=\""+resolve("%DEFAULT_TARGET_DIAGCONTROLS%")+"\">");
                                // The overlay version is the same except for its target,
                                // DEFAULT_TARGET_DIAGCONTROLS, which loadSection set to
                                // kpwindowoverlay in overlay mode.
                                print("</add_link>");

                            }

                        }
                    print("</controls>");

                    //Actie: HTML|attrset|attrset: ATTRSET_INSTANCE 

                    print("<attrset>");
                        //Actie: HTML|attr|attr: ATTR_LIST 

                        print("<attr fieldtype=\"table_list\" id=\"LV_INSTANCE_ID\" width=\"100%\">");
// One header cell per lv_headers row, in display order, matching the crosstab columns.
Loop loop210=newLoop();
loop210.setOver("lv_headers");
loop210.start();
    while(loop210.isTrue())
    {
                                    print("<header>");
                                    print(""+resolve("%QUESTION_TEXT%")+"");
                                    print("</header>");

                                }
loop210.finish();
                                 
Loop loop219=newLoop();
// One item per pivoted row of lv_list, valued with its instance id.
loop219.setOver("lv_list");
loop219.start();
    while(loop219.isTrue())
    {
print("<item value=\""+resolve("%INSTANCE_ID%")+"\">");

//Actie: HTML|label|label_data

Loop loop216=newLoop();
loop216.setOver("lv_headers");
loop216.start();
    while(loop216.isTrue())
    {
                // The nested reference resolves DISPLAY_ORDER first: "c2" makes it read %c2_VAL%.
                // A value containing "http" anywhere is printed as a link that opens in a new
                // window.
                if (resolve("%%DISPLAY_ORDER%_VAL%").contains("http"))
                {
                    // field_class and questiontype are not set anywhere in this dialog.
                    print("<label detailscall=\""+resolve("%%DISPLAY_ORDER%_VAL%")+"\" target=\"_new\" class=\""+resolve("%field_class%")+"\" data-type=\""+resolve("%questiontype%")+"\" data-format=\"\">"); 
                    print(""+resolve("%%DISPLAY_ORDER%_VAL%")+"");
                    print("</label>");
                }
                else
                {
                    print("<label>"); 
                    print(""+resolve("%%DISPLAY_ORDER%_VAL%")+"");
                    print("</label>");
                }
    }
loop216.finish();
if (resolve("%LV_AUTH_UPDATE%").equals("1") && !resolve("%P_READONLY%").equals("true"))
{

// The edit icon is shown when the list update right is "1" and the view is not readonly. It posts
// tmpsave like the add link, then opens the row's instance in the list view context.
print("<label target=\""+resolve("%DEFAULT_TARGET_LISTCONTROLS%")+"\" onclick=\"document.getElementById(&apos;novalidation&apos;).value = &apos;true&apos;;KPWindowDoPost(KPWindowFindParent(this).id,&apos;tmpsave&apos;,true);\" detailscall=\""+resolve("%DD_URL%")+"=xam.instance_addedit&amp;P_CONTEXT_ID="+resolve("%LV_VIEW_CONTEXT_ID%")+"&amp;P_INSTANCE_ID="+resolve("%INSTANCE_ID%")+"&amp;P_ACTION=edit&amp;P_NAV_ID="+resolve("%P_NAV_ID%")+"&amp;P_HANDLE_TASK_ID="+resolve("%P_TASK_ID%")+"&amp;LCK_NEXT=true\" width=\"16px\" linkclass=\"icon-pencil\" tooltip=\""+cTranslations[2][iLanguageIdx]+"\">");
print("</label>");
}
if (resolve("%LV_AUTH_DELETE%").equals("1") && !resolve("%P_READONLY%").equals("true"))
{
// The delete icon needs the list delete right and a non-readonly view. It passes NAV_ID, not
// P_NAV_ID, together with the row's instance.
print("<label target=\"kpwindowoverlay\" onclick=\"document.getElementById(&apos;novalidation&apos;).value = &apos;true&apos;;KPWindowDoPost(KPWindowFindParent(this).id,&apos;tmpsave&apos;,true);\" detailscall=\""+resolve("%DD_URL%")+"=xam.instance_delete&amp;P_INSTANCE_ID="+resolve("%INSTANCE_ID%")+"&amp;P_NAV_ID="+resolve("%NAV_ID%")+"&amp;P_HANDLE_TASK_ID="+resolve("%P_TASK_ID%")+"&amp;LCK_NEXT=true\" width=\"16px\" linkclass=\"icon-trash\" tooltip=\""+cTranslations[5][iLanguageIdx]+"\">");
print("</label>");
}
print("</item>");
}
loop219.finish();
print("</attr>");
print("</attrset>");
print("</grid>");
}
print("<attrset>");
// Hidden subject and instance ids are posted in every case where rights pass, even when the list
// grid is not shown.
print("<attr id=\"P_SUBJECT_ID\" fieldtype=\"hidden\">");
print("<content>");
print(""+resolve("%P_SUBJECT_ID%")+"");
print("</content>");
print("</attr>");
print("<attr id=\"P_INSTANCE_ID\" fieldtype=\"hidden\">");
print("<content>");
print(""+resolve("%P_INSTANCE_ID%")+"");
print("</content>");
print("</attr>");
Loop loop230=newLoop();
// Prints one hidden field per row of instance_ids, named after the context code.
loop230.setOver("instance_ids");
loop230.start();
    while(loop230.isTrue())
    {
// For example, code ORG and instance 17 give field ctx_ORG with content 17.
print("<attr id=\"ctx_"+resolve("%IDS_CONTEXT_CODE%")+"\" fieldtype=\"hidden\">");
print("<content>");
print(""+resolve("%IDS_INSTANCE_ID%")+"");
print("</content>");
print("</attr>");
}
loop230.finish();
// Two buttons are shown unless LCK_NEXT is "true" or ctx_ini_no_sequences is "1"; in that case
// only save appears. Both buttons are locked by P_READONLY.
if (!resolve("%LCK_NEXT%").equals("true") && !resolve("%ctx_ini_no_sequences%").equals("1"))
{

// save_and_next is turned into save by submitSection, which then marks the task done and moves to
// the next task.
print("<attr fieldtype=\"submit_button\" id=\"save_and_next\" button_label=\""+cTranslations[7][iLanguageIdx]+"\" class=\"btn-info\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\" lock=\""+resolve("%P_READONLY%")+"\">");
print("</attr>");
print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\""+cTranslations[6][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\" lock=\""+resolve("%P_READONLY%")+"\">");
print("</attr>");
}
else
{
// Save only, using row 6 of cTranslations for its label.
print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\""+cTranslations[6][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\" lock=\""+resolve("%P_READONLY%")+"\">");
print("</attr>");
}
print("</attrset>");
}
else
{
// When the rights test fails, only the not-authorised message from row 8 is shown, in the chosen
// language.
print("<attrset>");
//Actie: HTML|attr|attr: 

print("<attr id=\"feedbackerrortext\" fieldtype=\"feedbackerrortext\" width=\"100%\">");
 //Actie: HTML|content|content: 

print("<content>");
print(""+cTranslations[8][iLanguageIdx]+"");
print("</content>");
print("</attr>");
print("</attrset>");
}
// Closes the diag element opened at the start of this section.
print("</diag>");
}

/**
 * Handles a post: role check, the save_and_next remap, question types, context ids and
 * permissions, then, with the needed right, storing of answers, transaction processing and file
 * writing. It ends in one of several redirects. Most steps are gated by getTarget(): save, tmpsave
 * or the remapped save_and_next.
 */
@Override
protected void submitSection()
{
    /******************************
     * HANDLE SUBMIT              *
     *                            *
     * submitSection*() sections  *
     *                            *
     * Evaluated on event.jsp     *
     *****************************/
     
    //Role based authorization
    iAuthRoles = getAnnotation("role");
    //Check if role per dialog is set
    if (iAuthRoles!=null)
    {
        // Same role check as in the other sections, repeated for this entry point.
        String lRole=getRole();
        log4j.info("Current role: "+getRole());
        log4j.info("Required roles: "+iAuthRoles);
        //If not set, just refuse
        if (lRole==null||lRole.equals(""))
        {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
        }
        //Check if the current role equals one of the allowed roles
        if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
    }
    
    


    //Initialize localisation. cLanguages is an array which dictates the order of the dimension of the cTranslations array.
    iLanguageIdx = getLanguageIdx(cLanguages);

        // save_and_next is remembered in org_target and the target becomes "save". Later steps
        // test getTarget() against save and read org_target to tell save_and_next apart.
        if (",save_and_next,".contains("," + getTarget() + ","))
        {
Assign assign238=newAssign();
assign238.start();
    assign238.assign("org_target",""+resolve("%target%",Dialog.ESCAPING.NONE)+"");
    assign238.assign("target","save");
assign238.finish();
        }
        
        // Twelve of the type lookups from loadSection, stored under questiontypes_s. Only QT_TEXT
        // and QT_ASSESSMENT are bound below.
        Sql sql239=newSql();
        sql239.setId("questiontypes_s");
        sql239.start();
            sql239.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
        sql239.finish();
        //questiontypes_s
        
        Sql sql240=newSql();
        sql240.setId("questiontypes_s");
        sql240.start();
            sql240.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
        sql240.finish();
        //questiontypes_s
        
        Sql sql241=newSql();
        sql241.setId("questiontypes_s");
        sql241.start();
            sql241.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
        sql241.finish();
        //questiontypes_s
        
        Sql sql242=newSql();
        sql242.setId("questiontypes_s");
        sql242.start();
            sql242.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
        sql242.finish();
        //questiontypes_s
        
        Sql sql243=newSql();
        sql243.setId("questiontypes_s");
        sql243.start();
            sql243.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
        sql243.finish();
        //questiontypes_s
        
        Sql sql244=newSql();
        sql244.setId("questiontypes_s");
        sql244.start();
            sql244.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
        sql244.finish();
        //questiontypes_s
        
        Sql sql245=newSql();
        sql245.setId("questiontypes_s");
        sql245.start();
            sql245.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
        sql245.finish();
        //questiontypes_s
        
        Sql sql246=newSql();
        sql246.setId("questiontypes_s");
        sql246.start();
            sql246.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
        sql246.finish();
        //questiontypes_s
        
        Sql sql247=newSql();
        sql247.setId("questiontypes_s");
        sql247.start();
            sql247.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
        sql247.finish();
        //questiontypes_s
        
        Sql sql248=newSql();
        sql248.setId("questiontypes_s");
        sql248.start();
            sql248.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
        sql248.finish();
        //questiontypes_s
        
        Sql sql249=newSql();
        sql249.setId("questiontypes_s");
        sql249.start();
            sql249.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
        sql249.finish();
        //questiontypes_s
        
        Sql sql250=newSql();
        sql250.setId("questiontypes_s");
        sql250.start();
            sql250.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
        sql250.finish();
        //questiontypes_s
        
        //Expression unpack al data context 
Sql sql252=newSql();
// Resolves the posted context id or code again, because the data context decides the rights for
// the submit.
sql252.start();
    sql252.append("SELECT\n");
    sql252.append("p_data_context_id,\n");
    sql252.append("p_list_context_id,\n");
    sql252.append("p_view_context_id\n");
    sql252.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql252.addParameters(resolve("%P_CONTEXT_CODE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql252.append("FROM xam_contexts.get_context_ids(kp_util.sanatizenumber(?), ?)\n");
sql252.finish();
//CNXT sql252


Assign assign253=newAssign();
// Must precede sql254, which binds it.
assign253.start();
    assign253.assign("P_AUTH_CONTEXT_ID",""+resolve("%P_DATA_CONTEXT_ID%",Dialog.ESCAPING.NONE)+"");
assign253.finish();
Sql sql254=newSql();
// Unlike the load queries it passes only user and context, so the rights are not tied to an
// instance. The columns are read as %auth_create% and %auth_update%.
sql254.setId("getauth_s");
sql254.start();
    sql254.append("select\n");
    sql254.append("auth_create,auth_read,auth_update,auth_inactive,auth_delete\n");
    sql254.addParameters(resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql254.addParameters(resolve("%P_AUTH_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql254.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
sql254.finish();
//CALC_AUTH

        //Interlinked add: start without instance and subject 
        if (resolve("%P_INTERLINK%").equals("1") && resolve("%ACTION_F%").equals("add") && resolve("%auth_create%").equals("1"))
        {
// An interlinked add with create rights sets both ids to the text "null", which is then bound as
// is in later queries.
Assign assign255=newAssign();
assign255.start();
    assign255.assign("P_INSTANCE_ID","null");
assign255.finish();

Assign assign256=newAssign();
assign256.start();
    assign256.assign("P_SUBJECT_ID","null");
assign256.finish();

            
        }

        //Heeft de gebruiker rechten het onderdeel aan te passen? 
       if (resolve("%ACTION_F%").equals("add") && resolve("%auth_create%").equals("1") || 
          !resolve("%ACTION_F%").equals("add") && resolve("%auth_update%").equals("1"))
       {
           //Actie: TF|Assign|tmp save 
           if (",save,tmpsave,".contains("," + getTarget() + ","))
           {
Assign assign257=newAssign();
assign257.start();
    // Reached for an add with create rights, or any other action with update rights (&& binds
    // tighter than ||); otherwise target becomes notautorised. On save or tmpsave the hidden
    // subject and form ids are copied into CURR_SUBJECT_ID and FORM_ID.
    assign257.assign("CURR_SUBJECT_ID",""+resolve("%CURR_SUBJECT_ID_F%",Dialog.ESCAPING.NONE)+"");
    assign257.assign("FORM_ID",""+resolve("%FORM_ID_F%",Dialog.ESCAPING.NONE)+"");
assign257.finish();

           }

           //Setup context data 
           
           //Actie: TF|Assign|Determine tmp save or not 
           if (",save,".contains("," + getTarget() + ","))
           {
Assign assign258=newAssign();
assign258.start();
    // TMP_SAVE is "0" for a final save and "1" for a temporary one.
    assign258.assign("TMP_SAVE","0");
assign258.finish();

           }
           
           //Actie: TF|Assign|Determine tmp save 
           if (",tmpsave,".contains("," + getTarget() + ","))
           {
Assign assign259=newAssign();
assign259.start();
    // Set only when the target is tmpsave.
    assign259.assign("TMP_SAVE","1");
assign259.finish();

           }

           //Actie: SQL|select|Get letter for action 
           //c1: et=add is 
           if (resolve("%ACTION_F%").equals("add"))
           {
Assign assign260=newAssign();
assign260.start();
    // The action is shortened to C for add and U for edit; other actions leave P_ACTION_SHORT
    // unset.
    assign260.assign("P_ACTION_SHORT","C");
assign260.finish();

           }
           //c2: et=edit is 
           else if (resolve("%ACTION_F%").equals("edit"))
           {
Assign assign261=newAssign();
assign261.start();
    assign261.assign("P_ACTION_SHORT","U");
assign261.finish();

           }

           //Actie: SQL|select|Create new trx id 

           //c1: trx_id er is niet 
           if (resolve("%P_TRX_ID%").equals("") && ",save,tmpsave,".contains("," + getTarget() + ","))
           {
              
Sql sql262=newSql();
sql262.start();
    // Opens a transaction for this session and user only when none was posted. The P_TRX_ID column
    // of its result is then bound by the inserts and by the processing step.
    sql262.append("select trx.P_TRX_ID\n");
    sql262.addParameters(resolve("%SESSIONID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql262.addParameters(resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql262.append("from xam_transactions.create_trx(?,  kp_util.sanatizenumber(?)) trx;\n");

sql262.finish();
              
           }

           //Action SQL|Insert|Process groep of infos 
           Loop loop264=newLoop();
           // Iterates the fields posted under the questionnaire FORM_F. "%FORM_F%" gives the field
           // name and "%%FORM_F%%" its value.
           loop264.setOver("FORM_F"); 
           loop264.start();
           while (loop264.isTrue()) 
           {
               //c1: buttons are save or tmpsave 
               
               if (",save,tmpsave,".contains("," + getTarget() + ","))
               {
                   // One XAM_TMP_ANSWER row per posted field, all tagged with the same trx_id.
                   Sql sql263=newSql();
                   sql263.start();
                        sql263.append("INSERT INTO XAM_TMP_ANSWER\n");
                        sql263.append("(intake_id, answer, answer_else, set_sequence, question_id, instance_id, field_id, trx_id)\n");
                        sql263.append("VALUES\n");
                        sql263.append("(\n");
                        sql263.addParameters(resolve("%P_INTAKE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                        sql263.append("kp_util.sanatizenumber(?),\n");
                        sql263.addParameters(resolve("%%FORM_F%%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                        // The answer is the first '^^' part of the value, cut to 256 characters.
                        // For "7^^Utrecht" it gives "7".
                        sql263.append("kp_util.list_element(substr(?,1,256), 1,'^^'),\n");
                        sql263.addParameters(resolve("%%FORM_F%_else%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                        // answer_else is the posted "<field>_else" text when that is non-empty,
                        // and otherwise the second '^^' part, for example "Utrecht".
                        sql263.append("case when kp_util.is_empty(?) = 0\n");
                        sql263.addParameters(resolve("%%FORM_F%_else%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                        sql263.append("then substr(?,1,256)\n");
                        sql263.addParameters(resolve("%%FORM_F%%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                        sql263.append("else kp_util.list_element(substr(?,1,256), 2,'^^')\n");
                        sql263.append("end,\n");
                        // set_sequence comes from "<field>_ordergroup", the suffix named by the
                        // questionnaire's orderid.
                        sql263.addParameters(resolve("%%FORM_F%_ordergroup%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                        sql263.append("kp_util.sanatizenumber(?),\n");
                        sql263.addParameters(resolve("%FORM_F%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                        // The question id is taken from the last four characters of the field
                        // name, for example "501-1234" gives 1234.
                        sql263.append("kp_util.sanatizenumber(substring(? from '....$')),\n");
                        sql263.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                        sql263.append("kp_util.sanatizenumber(?),\n");
                        sql263.addParameters(resolve("%FORM_F%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                        // field_id stores the whole field name and instance_id the posted
                        // instance.
                        sql263.append("?,\n");
                        sql263.addParameters(resolve("%P_TRX_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                        sql263.append("?\n");
                        sql263.append(")\n");
                   sql263.finish();                  
               }
           }
           loop264.finish();

           
           //c1: buttons are save or tmpsave 
            
           if (",save,tmpsave,".contains("," + getTarget() + ","))
           {
Sql sql265=newSql();
sql265.start();
    // Commits the inserted rows before processing.
    sql265.append("COMMIT;\n");
sql265.finish();

           }
           
           
           //c1: button=save 
           if (",save,".contains("," + getTarget() + ","))
           {
               //Actie: CTXT|Sel|Commit all answers 
Sql sql266=newSql();
// On save, xam_process.process turns the transaction into answers and returns P_RESULT and
// NEW_INSTANCE_ID.
sql266.start();
    sql266.addParameters(resolve("%P_TRX_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql266.addParameters(resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql266.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql266.append("select P_RESULT, P_NEW_INSTANCE_ID NEW_INSTANCE_ID from xam_process.process(?, kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
sql266.finish();
           }
                
            // P_RESULT "4" is treated as not authorised. This test does not check the target.
            if (resolve("%P_RESULT%").equals("4"))
            {
Assign assign267=newAssign();
assign267.start();
    // Sets target notautorised, rolls back and redirects to xam.error. Every value is URL-escaped
    // and return stops the section.
    assign267.assign("target","notautorised");
assign267.finish();

                //Actie: SQL|ROLLBACK 
Sql sql268=newSql();
sql268.start();
    sql268.append("ROLLBACK\n");
sql268.finish();
//send to error page 
Redirect redirect269=newRedirect();
redirect269.start();
// The error dialog receives the context, instance, task, nav and action ids, the dialog id (as
// P_DIALOG) and the transaction.
redirect269.append("cddid=xam.error&cmode="+resolve("%cmode%",Dialog.ESCAPING.URL)+"&P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.URL)+"&P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.URL)+"&P_TASK_ID="+resolve("%P_TASK_ID%",Dialog.ESCAPING.URL)+"&P_NAV_ID="+resolve("%P_NAV_ID%",Dialog.ESCAPING.URL)+"&P_ACTION="+resolve("%P_ACTION%",Dialog.ESCAPING.URL)+"&P_HANDLE_TASK_ID="+resolve("%P_HANDLE_TASK_ID%",Dialog.ESCAPING.URL)+"&P_DIALOG="+resolve("%cddid%",Dialog.ESCAPING.URL)+"&P_TRX_ID="+resolve("%P_TRX_ID%",Dialog.ESCAPING.URL)+"");
redirect269.finish();
return;

            }
            else if (!resolve("%P_RESULT%").equals("0") && ",save,".contains("," + getTarget() + ","))
            {
// Any other non-zero result on save sets target "error", rolls back and redirects the same way.
Assign assign270=newAssign();
assign270.start();
    assign270.assign("target","error");
assign270.finish();

                //Actie: SQL|ROLLBACK 
Sql sql271=newSql();
sql271.start();
    sql271.append("ROLLBACK\n");
sql271.finish();
//send to error page 
Redirect redirect272=newRedirect();
redirect272.start();
redirect272.append("cddid=xam.error&cmode="+resolve("%cmode%",Dialog.ESCAPING.URL)+"&P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.URL)+"&P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.URL)+"&P_TASK_ID="+resolve("%P_TASK_ID%",Dialog.ESCAPING.URL)+"&P_NAV_ID="+resolve("%P_NAV_ID%",Dialog.ESCAPING.URL)+"&P_ACTION="+resolve("%P_ACTION%",Dialog.ESCAPING.URL)+"&P_HANDLE_TASK_ID="+resolve("%P_HANDLE_TASK_ID%",Dialog.ESCAPING.URL)+"&P_DIALOG="+resolve("%cddid%",Dialog.ESCAPING.URL)+"&P_TRX_ID="+resolve("%P_TRX_ID%",Dialog.ESCAPING.URL)+"");
redirect272.finish();
return;
            }
                    
            Assign assign273=newAssign();
            // Must give the same row prefix as in loadSection so that the field names rebuilt
            // below match the posted ones.
            assign273.setDefault("N0");
            assign273.start();
                assign273.assign("P_ROW_ID",""+resolve("%P_ROW_ID%",Dialog.ESCAPING.NONE)+"");
            assign273.finish();

            //c1: buttons are save or tmpsave 
            
            if (",save,tmpsave,".contains("," + getTarget() + ","))
            {
            
                 //Bepaal de bestandsnaam van de output file 
                 
                   
Sql sql274=newSql();
// Lists the saved text and assessment answers of NEW_INSTANCE_ID, or of P_INSTANCE_ID when that is
// empty, together with the form field that held each one.
sql274.setId("files");
sql274.start();
    sql274.append("SELECT\n");
    sql274.append("INTAKE_ANSWER_ID \"FILE_NAME\",\n");
    sql274.append("CASE\n");
    sql274.addParameters(resolve("%NEW_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql274.append("WHEN ia.instance_id=kp_util.sanatizenumber(?) THEN\n");
    sql274.addParameters(resolve("%P_ROW_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // For a new instance the posted field was keyed by row and context, so "N0" with context 12
    // and question 34 gives "N0_12-34". Other answers use "<instance>-<question>".
    sql274.append("? || '_' || ia.context_id || '-' ||ia.question_id\n");
    sql274.append("ELSE ia.instance_id || '-' || ia.question_id\n");
    sql274.append("END \"TEXT_FIELD\"\n");
    sql274.append("FROM XAM_INTAKE_ANSWER_ACTUAL ia\n");
    sql274.addParameters(resolve("%NEW_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql274.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql274.append("WHERE INSTANCE_ID=nvl(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
    sql274.addParameters(resolve("%QT_TEXT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql274.addParameters(resolve("%QT_ASSESSMENT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql274.append("AND (QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
sql274.finish();
//vw_filefields_OFS
               
            }    
            
                 
            if (",save,tmpsave,".contains("," + getTarget() + ","))
            {
            Loop loop277=newLoop();
            // For each file row: create a file pointer, then save the posted text under it.
            loop277.setOver("files");
            loop277.start();
               while(loop277.isTrue())
               {
                    
                   if (",save,tmpsave,".contains("," + getTarget() + ","))
                   {
                       
Sql sql275=newSql();
sql275.start();
    // The first ? is the function's return value, bound as the numeric OUT variable FILE_POINTER;
    // the second ? passes the answer id.
    sql275.addParameters("FILE_POINTER",Sql.InOutType.OUT,Sql.SqlOutType.NUM);
    sql275.addParameters(resolve("%FILE_NAME%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql275.append("{ ? = call xam_intakes.create_file_pointer(kp_util.sanatizenumber(?)) }\n");
sql275.finish();
//Actie: SQL|STORED PROCEDURE
                   }
                
                   if (",save,tmpsave,".contains("," + getTarget() + ","))
                   {
Textfile textfile276=newTextfile();
textfile276.setFilename(""+resolve("%FILE_POINTER%",Dialog.ESCAPING.NONE)+"_xam_intake_answer");
textfile276.setAction("save");
textfile276.start();
// The nested reference reads the value of the field named by TEXT_FIELD, for example the text
// posted as "N0_12-34".
textfile276.setData(""+resolve("%%TEXT_FIELD%%",Dialog.ESCAPING.NONE)+"");
textfile276.finish();
                   }
               }
            loop277.finish();
            }
            
            
            if (",save,tmpsave,".contains("," + getTarget() + ","))
            {
            
              Sql sql278=newSql();
// The same lookup, limited to assessment answers, stored as "assess".
sql278.setId("assess");
sql278.start();
    sql278.append("SELECT\n");
    sql278.append("INTAKE_ANSWER_ID \"ASSESS_FILENAME\",\n");
    sql278.append("CASE\n");
    sql278.addParameters(resolve("%NEW_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql278.append("WHEN ia.instance_id=kp_util.sanatizenumber(?) THEN\n");
    sql278.addParameters(resolve("%P_ROW_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql278.append("? || '_' || ia.context_id || '-' ||ia.question_id\n");
    sql278.append("ELSE ia.instance_id || '-' || ia.question_id\n");
    sql278.append("END \"ASSESS_TEXT_FIELD\"\n");
    sql278.append("FROM XAM_INTAKE_ANSWER_ACTUAL ia\n");
    sql278.addParameters(resolve("%NEW_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql278.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql278.append("WHERE INSTANCE_ID=nvl(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
    sql278.addParameters(resolve("%QT_ASSESSMENT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql278.append("AND QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");

sql278.finish();
//vw_filefields_O
              
            }
                
            if (",save,tmpsave,".contains("," + getTarget() + ","))
            {
            Loop loop282=newLoop();
            loop282.setOver("assess");
            loop282.start();
                while(loop282.isTrue())
                {
                        
                    if (",save,tmpsave,".contains("," + getTarget() + ","))
                    {
Sql sql279=newSql();
sql279.start();
    // Creates a pointer for each assessment answer.
    sql279.addParameters("FILE_POINTER",Sql.InOutType.OUT,Sql.SqlOutType.NUM);
    sql279.addParameters(resolve("%ASSESS_FILENAME%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql279.append("{ ? = call xam_intakes.create_file_pointer(kp_util.sanatizenumber(?)) }\n");

sql279.finish();
//Actie: SQL|STORED PROCEDURE
                    }
                        
                    if (",save,tmpsave,".contains("," + getTarget() + ","))
                    {
                        
Textfile textfile280=newTextfile();
// Assessments save the posted text again, with the "_xam_intake_answer_clean" suffix that
// loadSection reads as "_diffcontent".
textfile280.setFilename(""+resolve("%FILE_POINTER%",Dialog.ESCAPING.NONE)+"_xam_intake_answer_clean");
textfile280.setAction("save");
textfile280.start();
textfile280.setData(""+resolve("%%ASSESS_TEXT_FIELD%%",Dialog.ESCAPING.NONE)+"");
textfile280.finish();                                       
                    }
                    
                    
                    if (",save,tmpsave,".contains("," + getTarget() + ","))
                    {
                        
Textfile textfile281=newTextfile();
textfile281.setFilename(""+resolve("%FILE_POINTER%",Dialog.ESCAPING.NONE)+"_xam_intake_answer_comment");
textfile281.setAction("save");
textfile281.start();
// A third file, "_xam_intake_answer_comment", is saved with the value of %empty%.
textfile281.setData(""+resolve("%empty%",Dialog.ESCAPING.NONE)+"");
textfile281.finish();                                       
                    }
                    
                }
            loop282.finish();
            }
            
            if (",save,tmpsave,".contains("," + getTarget() + ","))
            {
                
Sql sql283=newSql();
sql283.start();
    // Commits after the files are written.
    sql283.append("COMMIT\n");
sql283.finish();
            }
        
     }
     else
     {
Assign assign284=newAssign();
assign284.start();
    // Without the needed right nothing is stored and target becomes notautorised.
    assign284.assign("target","notautorised");
assign284.finish();

     }

    //Actie: CTXT|Sel|terug naar bezoekersscherm of lijst oproepen 
    
    if (",tmpsave,".contains("," + getTarget() + ","))
    {
        
Redirect redirect285=newRedirect();
redirect285.start();
// tmpsave always ends here with an endstream redirect.
redirect285.append("cddid=endstream&cmode="+resolve("%cmode%",Dialog.ESCAPING.URL)+"");
redirect285.finish();
        
        return;
        
    }
    

    if (",save,tmpsave,".contains("," + getTarget() + ","))
    {
         
Assign assign286=newAssign();
// When processing returned no new instance, NEW_INSTANCE_ID falls back to P_INSTANCE_ID. An edit
// of instance 501 therefore continues with 501.
assign286.setDefault(""+resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE)+"");
assign286.start();
    assign286.assign("NEW_INSTANCE_ID",""+resolve("%NEW_INSTANCE_ID%",Dialog.ESCAPING.NONE)+"");
assign286.finish();

    }
    
    
    //c1: we are in the task handler 
    if (!resolve("%P_TASK_ID%").equals("")) 
    {
        //Actie: SQL|Select|Select instance for task 
        if (resolve("%ACTION_F%").equals("add") && ",save,".contains("," + getTarget() + ","))
        {
            
// On an add saved inside a task, the new instance is linked to the task through
// xam_handler_chy.select_instance.
Sql sql287=newSql();
sql287.setId("IntakeShow_07");
sql287.start();
    sql287.addParameters(resolve("%P_TASK_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql287.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql287.addParameters(resolve("%NEW_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql287.append("SELECT p_result FROM xam_handler_chy.select_instance(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
sql287.finish();
//handler_select_instance

        }
        
        // Only a save that came from save_and_next marks the task done and continues with the next
        // task.
        if (resolve("%org_target%").equals("save_and_next"))
        {
            
            
        //Actie: SQL|Query|gevirtualiseerde done actie 
        if (",save,".contains("," + getTarget() + ","))
        {
               
// mark_done returns p_next_task_id, which the redirect below opens.
Sql sql288=newSql();
sql288.start();
    sql288.addParameters(resolve("%P_TASK_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql288.addParameters(resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    sql288.append("select p_result, p_next_task_id from xam_handler_chy.mark_done(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
sql288.finish();
        }
        
        if (",save,".contains("," + getTarget() + ","))
        {
            
            
Redirect redirect289=newRedirect();
redirect289.start();
// Opens the next task in xam.handle_task, passing the finished task as PREV_TASK_ID.
redirect289.append("cddid=xam.handle_task&P_TASK_ID="+resolve("%P_NEXT_TASK_ID%",Dialog.ESCAPING.URL)+"&PREV_TASK_ID="+resolve("%P_TASK_ID%",Dialog.ESCAPING.URL)+"&skipkpwindowhistory=true");
redirect289.finish();
            return;    
        }
        
        
            
        }
              
    }
         
Redirect redirect290=newRedirect();
redirect290.start();
// Every other path ends with the endstream redirect.
redirect290.append("cddid=endstream&cmode="+resolve("%cmode%",Dialog.ESCAPING.URL)+"");
redirect290.finish();         
}

/**
 * Ordered array of available languages.
 * 
 * Don't change the first element of this array.
 * 
 * This array dictates the order in the translation table.
 * 
 * Example: {null, "eng", "nld"}
 */

private static final String[]   cLanguages     = new String[] { null, "nl", "en" };

/**
 * Translations table. 
 */
private static final String[][] cTranslations  =
    new String[][] 
                  {                                                                 
                       { "Close.cmd",   "Afsluiten", "Close"},
                       { "Cancel.cmd",          "Annuleer", "Cancel"},
                       { "Edit.cmd"   , "Wijzig", "Edit"},
                       { "View.cmd"   , "Bekijk", "View"},
                       { "Historie.cmd", "Historie", "History"},
                       { "Delete.cmd"   , "Verwijder", "Delete"},
                       { "Save.cmd","Opslaan", "Save"},
                       {"SaveAndNext.cmd", "Opslaan en afronden", ""},
                        {"XAMNotAuthorised.msg","U hebt geen machtigingen om dit onderdeel te bekijken.", "You are not authorised to view this."}                                                                         
                  };
                  



                                    }
