/*
 * Creates a sequence whose rule on context 1002 makes a task for job definition 1096, and starts
 * it for a new organisation instance. It then drives the xam.instance_delete dialog through the
 * confirmation page, a delete refused to a user without inactivate or delete rights, and a granted
 * delete. The deleted flag must stay 0 and then become 1, the rule's task must exist, and a list
 * search must no longer find the organisation.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nl.evlavel.chyapp.chy.TestHost.Browser;
import nl.evlavel.chyapp.chy.TestHost.Response;

/** Delete an instance; the delete rules of its sequences run. */
class InstanceDeleteTest
{
  @Test
  void deleteInstance() throws Exception
  {
    // a sequence whose rule makes a task when an organisation is deleted
    TestHost.execute("insert into xam_sequence (sequence_id, sequence_name, sequence_code) values (1096, 'Opruimen', 'OPRUIMEN');"
        + "insert into xam_jobdef (jobdef_id, job_name, job_action, handler_id, role_id) values (1096, 'Archiveer', 'dummy_dialog', 2, 2);"
        + "insert into xam_rule (sequence_id, context_id, jobdef_id, rule_condition, event) values (1096, 1002, 1096, 'true', 'D')");
    Browser browser = InstanceListsTest.user("deleter", "11111", 1002);
    String org = InstanceListsTest.instance(1002, null, 2001, "Weg BV");
    // The sequence must run for this instance first, since the task is counted through the
    // instance's xam_sequence_state rows.
    TestHost.value("select xam_sequences.start('OPRUIMEN', null, ?::numeric, null)", org);

    Response ask = browser.get("cddid=xam.instance_delete&P_NAV_ID=10&P_INSTANCE_ID=" + org);
    assertTrue(ask.body.contains("name=\"Verwijderen: Organisaties\"") && ask.body.contains("<content>" + org + "</content>"), ask.body);
    // without the right to inactivate or delete nothing happens
    Response refused = InstanceListsTest.user("nondeleter", "11100", 1002).post("xam.instance_delete", "target", "delete", "P_INSTANCE_ID", org, "STEP_BACK", "1");
    // Rights 11100 lack inactivate and delete; the refusal still redirects to endstream, passing
    // STEP_BACK through unchanged.
    assertEquals("cheyenne?cddid=endstream&cmode=&STEP_BACK=1", refused.location);
    assertEquals("0", TestHost.value("select deleted from xam_instance where instance_id = ?::numeric", org));

    Response deleted = browser.post("xam.instance_delete", "target", "delete", "P_INSTANCE_ID", org, "STEP_BACK", "2");
    assertEquals("cheyenne?cddid=endstream&cmode=&STEP_BACK=2", deleted.location);
    assertEquals("1", TestHost.value("select deleted from xam_instance where instance_id = ?::numeric", org));
    // Exactly one task of job 1096 shows the rule fired once for this delete.
    assertEquals("1", TestHost.value("select count(*) from xam_task t join xam_sequence_state s on s.state_id = t.state_id"
        + " where s.instance_id = ?::numeric and t.jobdef_id = 1096", org));
    // A search in list 1102 no longer finds the deleted organisation.
    assertFalse(browser.get("cddid=xam.instance_list&P_CONTEXT_ID=1102&P_SEARCH=weg").body.contains("Weg BV"));
  }
}
