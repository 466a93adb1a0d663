/*
 * Drives the xam workflow dialogs as a signed-in admin or test user, and checks both the redirect
 * or XML answer and the rows left in the sequence, rule, job, parameter, state and task tables.
 * The management tests save through forms with target CMD_SAVE and expect a redirect starting with
 * ENDSTREAM. A failed save is followed back to its form to find the error key. The other tests
 * start sequences, by dialog or by calling xam_sequences.start in SQL, look up the new task with
 * task(), then post its dialog to see which next task the rules make and where handle_task
 * forwards. Fixed ids such as 9001 can be inserted because each run starts on a new database.
 */
package nl.evlavel.chyapp.chy;

import static nl.evlavel.chyapp.chy.TestHost.follow;
import static nl.evlavel.chyapp.chy.TestHost.signIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nl.evlavel.chyapp.chy.TestHost.Browser;
import nl.evlavel.chyapp.chy.TestHost.Response;

/** Sequences, their rules, job definitions, and the tasks they make. */
class WorkflowTest
{
  /**
   * Successful saves are checked with startsWith against this prefix; deletes must match it
   * exactly, with cmode empty.
   */
  private static final String ENDSTREAM = "cheyenne?cddid=endstream&cmode=";

  /** The task of a job in the newest state of an instance. */
  private static String task(String instance, int jobdef) throws Exception
  {
    // Takes the highest task_id for that job over all states of the instance, so the latest task
    // wins when a job recurs; returns null when there is none.
    return TestHost.value("select t.task_id from xam_task t join xam_sequence_state s on s.state_id = t.state_id"
        + " where s.instance_id = ?::numeric and t.jobdef_id = ? order by t.task_id desc limit 1", instance, jobdef);
  }

  @Test
  void manageSequences() throws Exception
  {
    Browser admin = signIn("admin", "admin");
    // The seeded sequence Verkoop must appear as one row of labels.
    assertTrue(admin.get("cddid=xam.sequence_list").body.contains("<label>Verkoop</label><label>VERKOOP [1]</label><label>2</label>"));
    assertEquals(200, admin.get("cddid=xam.sequence_addedit").status);
    // An empty P_SEQUENCE_ID makes the save insert a new sequence.
    assertTrue(admin.post("xam.sequence_addedit", "target", "CMD_SAVE", "SEQUENCE_NAME", "Service", "SEQUENCE_CODE", "SERVICE",
        "JOB_COUNT", "3", "P_SEQUENCE_ID", "").location.startsWith(ENDSTREAM));
    String id = TestHost.value("select sequence_id from xam_sequence where sequence_code = 'SERVICE'");
    assertEquals("3", TestHost.value("select job_count from xam_sequence where sequence_id = ?::numeric", id));

    assertTrue(admin.get("cddid=xam.sequence_addedit&P_SEQUENCE_ID=" + id).body.contains("<content>Service</content>"));
    // Saving with the id updates that row, as the name read back shows.
    assertTrue(admin.post("xam.sequence_addedit", "target", "CMD_SAVE", "SEQUENCE_NAME", "Servicedesk", "SEQUENCE_CODE", "SERVICE",
        "JOB_COUNT", "4", "P_SEQUENCE_ID", id).location.startsWith(ENDSTREAM));
    assertEquals("Servicedesk", TestHost.value("select sequence_name from xam_sequence where sequence_id = ?::numeric", id));
    // a code that another sequence has comes back with the error
    Response taken = admin.post("xam.sequence_addedit", "target", "CMD_SAVE", "SEQUENCE_NAME", "Dubbel", "SEQUENCE_CODE", "VERKOOP",
        "JOB_COUNT", "", "P_SEQUENCE_ID", "");
    // The answer is a redirect; the error key appears only on the form it leads back to.
    assertTrue(follow(admin, taken).body.contains("<content>XAMError3.msg</content>"), taken.toString());

    Response confirm = admin.get("cddid=xam.sequence_delete&P_SEQUENCE_ID=" + id);
    // The confirmation screen carries the id in a hidden field that the delete post sends back.
    assertTrue(confirm.body.contains("<attr id=\"P_SEQUENCE_ID\" fieldtype=\"hidden\"><content>" + id + "</content>"), confirm.body);
    assertEquals(ENDSTREAM, admin.post("xam.sequence_delete", "target", "delete", "P_SEQUENCE_ID", id).location);
    // Delete only sets deleted to 1; the row stays, and the list leaves it out.
    assertEquals("1", TestHost.value("select deleted from xam_sequence where sequence_id = ?::numeric", id));
    assertFalse(admin.get("cddid=xam.sequence_list").body.contains("Servicedesk"));
  }

  @Test
  void manageRules() throws Exception
  {
    Browser admin = signIn("admin", "admin");
    Response list = admin.get("cddid=xam.rule_list&P_SEQUENCE_ID=1");
    // The rule list for sequence 1 has these headers and the seeded rule's row.
    assertTrue(list.body.contains("<header>XAMIsDefault.sn</header><header>XAMRuleEvent.lbl</header>"), list.body);
    assertTrue(list.body.contains("<label> []</label><label>Bel klant [1]</label><label>Organisaties [1002]</label><label>true</label>"
        + "<label>1</label><label>1</label><label>1</label><label>C</label><label>1</label>"), list.body);
    assertTrue(list.body.contains("<label>Bel klant [1]</label><label>Offerte [2]</label>"), list.body);

    // A new sequence, inserted directly, keeps the rules saved below apart from the seeded ones;
    // returning gives its id.
    String seq = TestHost.value("insert into xam_sequence (sequence_name, sequence_code) values ('Regels', 'REGELS') returning sequence_id");
    Response form = admin.get("cddid=xam.rule_addedit&P_SEQUENCE_ID=" + seq);
    // The form offers contexts and jobs as select items with these values.
    assertTrue(form.body.contains("<item value=\"1002\" label=\"Organisaties [ORG] DATA\">") && form.body.contains("<item value=\"2\" label=\"Offerte\">"), form.body);
    // IS_DEFAULT is left out, and the stored row reads is_default 0, so a missing checkbox field
    // is stored as 0.
    assertTrue(admin.post("xam.rule_addedit", "target", "CMD_SAVE", "P_RULE_ID", "", "P_SEQUENCE_ID", seq, "CONTEXT_ID", "1002",
        "RULE_CONDITION", "true", "PRIO", "5", "IS_INIT", "1", "EVENT", "C", "DIALOG", "xam.instance_addedit", "PREV_JOBDEF_ID", "",
        "JOBDEF_ID", "1").location.startsWith(ENDSTREAM));
    String rule = TestHost.value("select rule_id from xam_rule where sequence_id = ?::numeric", seq);
    // concat_ws joins the columns with spaces: prio 5, is_init 1, is_default 0, event C.
    assertEquals("5 1 0 C", TestHost.value("select concat_ws(' ', rule_prio, is_init, is_default, event) from xam_rule where rule_id = ?::numeric", rule));

    Response edit = admin.get("cddid=xam.rule_addedit&P_RULE_ID=" + rule + "&P_SEQUENCE_ID=" + seq);
    assertTrue(edit.body.contains("<content>5</content>") && edit.body.contains("<content>xam.instance_addedit</content>"), edit.body);
    // This time IS_INIT is left out and IS_DEFAULT is sent, so both flags flip; empty CONTEXT_ID
    // and DIALOG are sent as well.
    assertTrue(admin.post("xam.rule_addedit", "target", "CMD_SAVE", "P_RULE_ID", rule, "P_SEQUENCE_ID", seq, "CONTEXT_ID", "",
        "RULE_CONDITION", "", "PRIO", "2", "IS_DEFAULT", "1", "EVENT", "U", "DIALOG", "", "PREV_JOBDEF_ID", "1",
        "JOBDEF_ID", "2").location.startsWith(ENDSTREAM));
    // PostgreSQL's concat_ws skips nulls, so six parts appear only when prev_jobdef_id 1 and
    // jobdef_id 2 are both stored.
    assertEquals("2 0 1 U 1 2", TestHost.value("select concat_ws(' ', rule_prio, is_init, is_default, event, prev_jobdef_id, jobdef_id)"
        + " from xam_rule where rule_id = ?::numeric", rule));
    // no job: the form comes back with the error
    Response error = admin.post("xam.rule_addedit", "target", "CMD_SAVE", "P_RULE_ID", "", "P_SEQUENCE_ID", seq, "EVENT", "C", "JOBDEF_ID", "");
    // As with sequences, the error key is only seen on the screen the redirect leads to.
    assertTrue(follow(admin, error).body.contains("<content>XAMError1.msg</content>"), error.toString());
  }

  @Test
  void manageJobdefs() throws Exception
  {
    Browser admin = signIn("admin", "admin");
    // The seeded job row lists its name with id, its action and its role.
    assertTrue(admin.get("cddid=xam.jobdef_list").body.contains("<label>Bel klant [1]</label><label>dummy_dialog</label><label>2</label><label>Beheer [2]</label>"));
    Response form = admin.get("cddid=xam.jobdef_addedit");
    // Both the handler and the role selects offer value 2, which the save below uses.
    assertTrue(form.body.contains("<item value=\"2\" label=\"Cheyenne dialoog [CHY]\">") && form.body.contains("<item value=\"2\" label=\"Beheer [Beheer]\">"), form.body);
    Response added = admin.post("xam.jobdef_addedit", "target", "CMD_SAVE", "P_JOBDEF_ID", "", "JOB_NAME", "Mailen",
        "JOB_ACTION", "dummy_dialog", "HANDLER_ID", "2", "ROLE_ID", "2", "PRIORITY", "3");
    String id = TestHost.value("select jobdef_id from xam_jobdef where job_name = 'Mailen'");
    // Unlike the sequence and rule forms, a new job redirects back to its own edit form with the
    // new id and the success key.
    assertEquals("cheyenne?cddid=xam.jobdef_addedit&cmode=&FEEDBACK_OK=XAMSuccess.msg&P_JOBDEF_ID=" + id, added.location);
    Response reopened = follow(admin, added);
    // The reopened form has the NEW_ORDER field, the empty row in which parameters are added.
    assertTrue(reopened.body.contains("<content>XAMSuccess.msg</content>") && reopened.body.contains("id=\"NEW_ORDER\""), reopened.body);

    // parameters: add, change and add, delete
    String[] job = {"target", "CMD_SAVE", "P_JOBDEF_ID", id, "JOB_NAME", "Mailen", "JOB_ACTION", "dummy_dialog", "HANDLER_ID", "2", "ROLE_ID", "2", "PRIORITY", "3"};
    // NEW_ fields add one parameter row.
    admin.post("xam.jobdef_addedit", concat(job, "NEW_ORDER", "1", "NEW_NAME", "PARAM_A", "NEW_DATA", "a", "NEW_TYPE", "2"));
    String param = TestHost.value("select param_id from xam_job_param where jobdef_id = ?::numeric", id);
    // An existing parameter is posted as PARAM_ID plus fields named by its id and a suffix, such
    // as <id>_DATA; here PARAM_A changes from a to b, and a NEW_ row adds PARAM_B.
    admin.post("xam.jobdef_addedit", concat(job, "PARAM_ID", param, param + "_ORDER", "1", param + "_NAME", "PARAM_A", param + "_DATA", "b",
        param + "_TYPE", "2", "NEW_ORDER", "2", "NEW_NAME", "PARAM_B", "NEW_DATA", "c", "NEW_TYPE", "2"));
    // string_agg ordered by param_order gives the pairs in order, so PARAM_A=b comes first.
    assertEquals("PARAM_A=b,PARAM_B=c", TestHost.value("select string_agg(param_name || '=' || param_data, ',' order by param_order)"
        + " from xam_job_param where jobdef_id = ?::numeric", id));
    // param_delete removes the ids in PARAM_ID_TBL and leaves PARAM_B.
    admin.post("xam.jobdef_addedit", "target", "param_delete", "P_JOBDEF_ID", id, "PARAM_ID_TBL", param);
    assertEquals("1", TestHost.value("select count(*) from xam_job_param where jobdef_id = ?::numeric", id));
    // no handler: the form comes back with the error
    Response error = admin.post("xam.jobdef_addedit", "target", "CMD_SAVE", "P_JOBDEF_ID", id, "JOB_NAME", "Mailen", "JOB_ACTION", "x", "HANDLER_ID", "");
    assertTrue(follow(admin, error).body.contains("<content>XAMError1.msg</content>"), error.toString());

    assertTrue(admin.get("cddid=xam.jobdef_delete&P_JOBDEF_ID=" + id).body.contains("<attr id=\"P_JOBDEF_ID\" fieldtype=\"hidden\"><content>" + id + "</content>"));
    // Deleting redirects to ENDSTREAM, and the job disappears from the list.
    assertEquals(ENDSTREAM, admin.post("xam.jobdef_delete", "target", "delete", "P_JOBDEF_ID", id).location);
    assertFalse(admin.get("cddid=xam.jobdef_list").body.contains("Mailen"));
  }

  private static String[] concat(String[] first, String... rest)
  {
    // copyOf pads the copy with nulls up to the joint length, and arraycopy fills that tail: 14
    // job fields plus 8 more give 22.
    String[] all = java.util.Arrays.copyOf(first, first.length + rest.length);
    System.arraycopy(rest, 0, all, first.length, rest.length);
    return all;
  }

  @Test
  void startSequence() throws Exception
  {
    String org = InstanceListsTest.instance(1002, null, 2001, "Acme Start");
    Browser admin = signIn("admin", "admin");
    // The overlay cmode is carried into the forwarded URL, and the target becomes kpwindowoverlay.
    Response start = admin.get("cddid=xam.sequence_start&cmode=kpwindow_dialogborder_overlay&P_SEQUENCE_CODE=VERKOOP&P_INSTANCE_ID=" + org);
    String task = task(org, 1);
    // The job's PARAM_A is URL-encoded in the forward, with %20 for each space.
    assertTrue(start.body.contains("<content target=\"kpwindowoverlay\">cheyenne?cddid=dummy_dialog&amp;P_TASK_ID=" + task
        + "&amp;PARAM_A=Bel%20de%20klant&amp;cmode=kpwindow_dialogborder_overlay&amp;skipkpwindowhistory=true</content>"), start.body);
    // A task not yet handled has has_seen 0.
    assertEquals("0", TestHost.value("select has_seen from xam_task where task_id = ?::numeric", task));
    // The state stores the instance id in key=>value form, the same form that is read with ->
    // further down.
    assertEquals("\"instance_id\"=>\"" + org + "\"", TestHost.value("select parameters from xam_sequence_state where instance_id = ?::numeric", org));
    // an unknown sequence starts nothing, so there is no task to forward to
    Response unknown = admin.get("cddid=xam.sequence_start&P_SEQUENCE_CODE=ONBEKEND&P_INSTANCE_ID=" + org);
    // Without a task, the answer points kpwindowb2 at the main dialog.
    assertTrue(unknown.body.contains("<content target=\"kpwindowb2\">cheyenne?cddid=main</content>"), unknown.body);

    // a user outside the job's role (group beheer) gets no task to forward to; parameters are kept
    TestHost.user("outsider", "user");
    Browser outsider = new Browser();
    outsider.signIn("outsider", "secret");
    // P_PARAMETERS is encoded so that the => survives the query string.
    Response other = outsider.get("cddid=xam.sequence_start&P_SEQUENCE_CODE=VERKOOP&P_PARAMETERS=" + TestHost.encode("a=>1") + "&P_INSTANCE_ID=" + org);
    assertTrue(other.body.contains("<content target=\"kpwindowb2\">cheyenne?cddid=main</content>"), other.body);
    // The newest state holds key a with value 1, so parameters are saved even when no task is
    // forwarded.
    assertEquals("1", TestHost.value("select parameters -> 'a' from xam_sequence_state where instance_id = ?::numeric order by state_id desc limit 1", org));
  }

  @Test
  void handleTask() throws Exception
  {
    Browser admin = signIn("admin", "admin");
    String org = InstanceListsTest.instance(1002, null, 2001, "Acme Handle");
    admin.get("cddid=xam.sequence_start&P_SEQUENCE_CODE=VERKOOP&P_INSTANCE_ID=" + org);
    String call = task(org, 1);
    // handle_task forwards to the task's dialog, this time with an empty cmode.
    assertTrue(admin.get("cddid=xam.handle_task&P_TASK_ID=" + call).body.contains("<content target=\"kpwindowb2\">cheyenne?cddid=dummy_dialog&amp;P_TASK_ID="
        + call + "&amp;PARAM_A=Bel%20de%20klant&amp;cmode=&amp;skipkpwindowhistory=true</content>"));
    Response dummy = admin.get("cddid=dummy_dialog&P_TASK_ID=" + call + "&PARAM_A=Bel%20de%20klant");
    // The dummy dialog shows the task's parameter in its name and the task id in a field.
    assertTrue(dummy.body.contains("name=\"Doe iets Bel de klant / \"") && dummy.body.contains("<content>" + call + "</content>"), dummy.body);

    // doit: the task is done and the rule after it gives the offer
    Response done = admin.post("dummy_dialog", "target", "doit", "P_TASK_ID", call);
    // task() is read after the post, because the doit creates the offer task.
    String offer = task(org, 2);
    assertEquals("cheyenne?cddid=xam.handle_task&P_TASK_ID=" + offer, done.location);
    // A done task has has_seen 2.
    assertEquals("2", TestHost.value("select has_seen from xam_task where task_id = ?::numeric", call));
    assertTrue(follow(admin, done).body.contains("cheyenne?cddid=dummy_dialog&amp;P_TASK_ID=" + offer + "&amp;PARAM_A=Maak%20een%20offerte"));
    // a task that is done already makes no new tasks
    assertEquals("cheyenne?cddid=xam.handle_task&P_TASK_ID=", admin.post("dummy_dialog", "target", "doit", "P_TASK_ID", call).location);
    Response last = admin.post("dummy_dialog", "target", "doit", "P_TASK_ID", offer);
    assertEquals("cheyenne?cddid=xam.handle_task&P_TASK_ID=", last.location);
    // Only two tasks exist for the instance, so neither repeat made one.
    assertEquals("2", TestHost.value("select count(*) from xam_task t join xam_sequence_state s on s.state_id = t.state_id where s.instance_id = ?::numeric", org));
    assertTrue(follow(admin, last).body.contains("cheyenne?cddid=main"));
    // With no task but a PREV_TASK_ID, handle_task opens the instance read-only in its context.
    assertTrue(admin.get("cddid=xam.handle_task&P_TASK_ID=&PREV_TASK_ID=" + offer).body.contains("cheyenne?cddid=xam.instance_addedit&amp;P_INSTANCE_ID="
        + org + "&amp;P_READONLY=true&amp;P_CONTEXT_ID=1002&amp;P_NAV_ID=&amp;skipkpwindowhistory=true"));
  }

  @Test
  void sequenceHistory() throws Exception
  {
    String org = InstanceListsTest.instance(1002, null, 2001, "Acme History");
    // Starts the sequence and completes the first job in SQL, so only the history screen goes
    // through the dialogs.
    TestHost.value("select p_state_id from xam_sequences.start('VERKOOP', null, ?::numeric, null)", org);
    TestHost.value("select p_result from xam_handler_chy.mark_done(?::numeric, 1)", task(org, 1));
    Response history = signIn("admin", "admin").get("cddid=xam.sequence_history&P_TYPE=instance_id&P_INSTANCE_ID=" + org);
    // One date label: two digits, two digits and four digits joined by dashes, then the time.
    String date = "<label>\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d</label>";
    // The done task shows two dates and Uitgevoerd; the open one shows one date, an empty label
    // and Open.
    assertTrue(history.body.matches("(?s).*<label>Verkoop</label><label>Bel klant</label>" + date + date + "<label>Uitgevoerd</label>"
        + ".*<label>Verkoop</label><label>Offerte</label>" + date + "<label></label><label>Open</label>.*"), history.body);
  }

  @Test
  void pickInstanceForTask() throws Exception
  {
    Browser picker = InstanceListsTest.user("picker", "11111", 1002, 1011);
    String org = InstanceListsTest.instance(1002, null, 2001, "Acme Pick");
    String contract = InstanceListsTest.instance(1011, org, 2011, "C-Pick");
    // One string holds several statements with no values: a sequence, two jobs with parameters, an
    // init rule on C, and a rule on U that follows job 9001.
    TestHost.execute("insert into xam_sequence (sequence_id, sequence_name, sequence_code) values (9001, 'Kiezen', 'KIEZEN');"
        + "insert into xam_jobdef (jobdef_id, job_name, job_action, handler_id) values"
        + " (9001, 'Kies contract', 'xam.instance_list', 2), (9002, 'Controleer', 'xam.instance_simple_list', 2);"
        + "insert into xam_job_param (jobdef_id, param_order, param_name, param_data) values"
        + " (9001, 1, 'P_CONTEXT_ID', '1111'), (9001, 2, 'P_SELECT', 'true'), (9002, 1, 'P_CONTEXT_ID', '1111');"
        + "insert into xam_rule (sequence_id, jobdef_id, prev_jobdef_id, is_init, event) values (9001, 9001, null, 1, 'C'), (9001, 9002, 9001, 0, 'U')");
    Response start = picker.get("cddid=xam.sequence_start&P_SEQUENCE_CODE=KIEZEN&P_INSTANCE_ID=" + org);
    String pick = task(org, 9001);
    // The forward carries the job parameters after P_TASK_ID, in param_order.
    assertTrue(start.body.contains("cheyenne?cddid=xam.instance_list&amp;P_TASK_ID=" + pick + "&amp;P_CONTEXT_ID=1111&amp;P_SELECT=true&amp;"), start.body);
    Response list = picker.get("cddid=xam.instance_list&P_TASK_ID=" + pick + "&P_CONTEXT_ID=1111&P_SELECT=true");
    // The list for context 1111 shows the contract as a row that can be selected.
    assertTrue(list.body.contains("details_sub_call=\"select\">C-Pick</label>"), list.body);

    // Selecting the contract finishes the pick task and creates the check task.
    Response selected = picker.post("xam.instance_list", "target", "select", "INSTANCE_ID", contract, "P_TASK_ID", pick, "P_CONTEXT_ID", "1111", "P_SELECT", "true");
    String check = task(org, 9002);
    // The redirect names the new task and passes the finished one as PREV_TASK_ID.
    assertEquals("cheyenne?cddid=xam.handle_task&P_TASK_ID=" + check + "&PREV_TASK_ID=" + pick + "&skipkpwindowhistory=true&cmode=", selected.location);
    // The pick task records the chosen instance and is marked done.
    assertEquals(contract + " 2", TestHost.value("select concat_ws(' ', instance_id, has_seen) from xam_task where task_id = ?::numeric", pick));
    Response saved = picker.post("xam.instance_simple_list", "target", "save", "P_TASK_ID", check, "P_CONTEXT_ID", "1111");
    // Saving the last task leaves P_TASK_ID empty, since no rule follows job 9002.
    assertEquals("cheyenne?cddid=xam.handle_task&P_TASK_ID=&PREV_TASK_ID=" + check + "&skipkpwindowhistory=true", saved.location);
    assertEquals("2", TestHost.value("select has_seen from xam_task where task_id = ?::numeric", check));
  }

  /** After a job the rules whose condition holds give the next task, else the default rule; an event gives the tasks of its rules. */
  @Test
  void rulesGiveTheTasks() throws Exception
  {
    // Rules: an init rule on C for context 1002; a D rule for context 1011; a U rule for context
    // 1202 whose condition checks for an intake answer of Groot on instance $1, with doubled
    // quotes standing for one quote inside the SQL literal; a default U rule with condition true;
    // and a D rule with no context.
    TestHost.execute("insert into xam_sequence (sequence_id, sequence_name, sequence_code) values (9101, 'Regels', 'RULES');"
        + "insert into xam_jobdef (jobdef_id, job_name, job_action, handler_id) values (9101, 'X', 'dummy_dialog', 2),"
        + " (9102, 'Groot', 'dummy_dialog', 2), (9103, 'Klein', 'dummy_dialog', 2), (9104, 'Weg', 'dummy_dialog', 2);"
        + "insert into xam_rule (sequence_id, context_id, jobdef_id, prev_jobdef_id, rule_condition, is_init, is_default, event) values"
        + " (9101, 1002, 9101, null, null, 1, 0, 'C'), (9101, 1011, 9104, null, null, 0, 0, 'D'),"
        + " (9101, 1202, 9102, 9101, 'exists (select 1 from xam_intake_answer_actual where instance_id = $1 and answer_text = ''Groot'')', 0, 0, 'U'),"
        + " (9101, 1002, 9103, 9101, 'true', 0, 1, 'U'), (9101, null, 9104, null, null, 0, 0, 'D')");
    Browser admin = signIn("admin", "admin");
    for (String size : new String[] {"Groot", "Klein"}) {
      // Each pass creates a new instance named after its size and passes the size on as well.
      String org = InstanceListsTest.instance(1002, null, 2001, "Acme " + size, 2002, size);
      TestHost.value("select p_state_id from xam_sequences.start('RULES', null, ?::numeric, null)", org);
      Response done = admin.post("dummy_dialog", "target", "doit", "P_TASK_ID", task(org, 9101));
      // Groot must lead to job 9102 through the conditional rule, and Klein to 9103 through the
      // default rule.
      assertEquals("cheyenne?cddid=xam.handle_task&P_TASK_ID=" + task(org, size.equals("Groot") ? 9102 : 9103), done.location);
      // Exactly one task is open, so the default rule adds nothing when the condition holds.
      assertEquals("1", TestHost.value("select count(*) from xam_task t join xam_sequence_state s on s.state_id = t.state_id"
          + " where s.instance_id = ?::numeric and t.has_seen = 0", org));
      // the delete event: the rule without context makes its task, the one of another context does not
      admin.post("xam.instance_delete", "target", "delete", "P_INSTANCE_ID", org, "STEP_BACK", "1");
      // A count of 1 also shows that the D rules do not both fire.
      assertEquals("1", TestHost.value("select count(*) from xam_task t join xam_sequence_state s on s.state_id = t.state_id"
          + " where s.instance_id = ?::numeric and t.jobdef_id = 9104", org));
    }
  }
}
