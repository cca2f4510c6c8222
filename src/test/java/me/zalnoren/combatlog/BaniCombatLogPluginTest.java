/*
 * Drives the combat-log plug-in end to end through the stub Server, feeding it the same text lines
 * its console loop reads and checking the exact text that players, the console and the plug-in
 * logger print. Each test starts from a fresh server with Alex and Bea joined. run and tick clear
 * the shared buffer first, so each assertion sees only its own output. tick advances timer tasks
 * directly, while the remaining-time figures depend on real elapsed time, so the timing test
 * sleeps between steps.
 */
package me.zalnoren.combatlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.bukkit.Server;
import org.junit.Before;
import org.junit.Test;

public class BaniCombatLogPluginTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @Before
    public void start() throws Exception {
        server = new Server(new PrintStream(out, true));
        // Joining prints nothing, so after start the buffer holds only the enable message checked
        // in the first test.
        server.line("join Alex");
        server.line("join Bea");
    }

    private String run(String... lines) throws Exception {
        out.reset();
        for (String line : lines) {
            server.line(line);
        }
        return out.toString();
    }

    private String tick(int ticks) {
        out.reset();
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
        return out.toString();
    }

    @Test
    public void loadsFromPluginYmlAndCancelsTimersOnStop() throws Exception {
        assertEquals("[BaniCombatLog] Bani's Combat Log Plugin is successfully running!\n", out.toString());
        String stop = run("hit Alex Bea", "stop");
        assertTrue(stop.startsWith("[BaniCombatLog] Bani's Combat Log Plugin is disabled.\n"));
        // Split gives three pieces when the text appears twice, which is one cancel for each
        // tagged player, Alex and Bea.
        assertEquals(3, stop.split("Combat timer canceled").length);
    }

    @Test
    public void offIsBroadcastAndTagsNobody() throws Exception {
        String off = "[BCL] Combat log plugin is now disabled.\n";
        assertEquals("[Alex] " + off + "[Bea] " + off + "[console] " + off + "[BaniCombatLog] Combat log plugin is now disabled.\n",
                run("combatlog off"));
        assertTrue(run("combatlog status").contains("Enabled: No"));
        String on = "[BCL] Combat log plugin is now enabled.\n";
        // The hit while disabled prints nothing, and the /home reply below shows that Bea was not
        // tagged by it.
        assertEquals("[Alex] " + on + "[Bea] " + on + "[console] " + on, run("hit Alex Bea", "chat Bea /combatlog on"));
        assertEquals("[Bea] Unknown command.\n", run("chat Bea /home"));
    }

    @Test
    public void statusShowsStateLengthAndTimersLeft() throws Exception {
        String status = run("combatlog status");
        assertTrue(status.contains("Enabled: Yes\n") && status.contains("Duration: 30 seconds\n"));
        assertTrue(status.endsWith("[console] [BCL] Active Combat Timers:\n[console] [BCL] No active combat timers.\n"));
        status = run("hit Alex Bea", "chat Alex /combatlog status");
        // The pattern accepts 29 or 30 because a second may pass between the hit and the status
        // call.
        assertTrue(status.matches("(?s).*\\[Alex] \\[BCL] Bea: (29|30) seconds remaining.*"));
    }

    @Test
    public void timerSetsLengthAndRejectsBadArguments() throws Exception {
        String set = "Combat timer duration set to 5 seconds.\n";
        assertTrue(run("combatlog timer 5").endsWith("[console] [BCL] " + set + "[BaniCombatLog] " + set));
        String usage = "[console] /combatlog <on|off|status|timer <seconds>>\n";
        // Zero and a non-number each get their own error before the usage line, while no argument,
        // a bare timer and an unknown subcommand get only the usage.
        assertEquals("[console] [BCL] Invalid duration. Please enter a positive number.\n" + usage
                + "[console] [BCL] Invalid duration format. Please enter a valid number.\n" + usage + usage + usage + usage,
                run("combatlog timer 0", "combatlog timer x", "combatlog", "combatlog timer", "combatlog reset"));
        // The rejected inputs leave the earlier 5-second setting in place.
        assertTrue(run("combatlog status").contains("Duration: 5 seconds\n"));
    }

    @Test
    public void hitTagsBothWithCountdownThatRestartsAndExpires() throws Exception {
        run("combatlog timer 1", "hit Alex Bea");
        Thread.sleep(1100);
        // This hit comes after the first 1-second tag has run out and starts a fresh one, so 0.5 s
        // later the countdown below shows 0s.
        run("hit Alex Bea");
        Thread.sleep(500);
        String countdown = "(ACTION_BAR) Combat Timer: 0s remaining\n";
        assertEquals("[Bea] " + countdown + "[Alex] " + countdown, tick(20));
        // Another 0.6 s puts the second tag past its 1 second, so the next ticks report expiry and
        // no timers remain.
        Thread.sleep(600);
        String expired = "(ACTION_BAR) Combat timer has expired.\n";
        assertEquals("[Bea] " + expired + "[Alex] " + expired, tick(20));
        assertTrue(run("combatlog status").endsWith("No active combat timers.\n"));
    }

    @Test
    public void quittingDuringCombatKills() throws Exception {
        assertEquals("[Bea] health set to 0.0\n[BaniCombatLog] [BCL] Bea died because they logged off during combat.\n"
                + "[Bea] (ACTION_BAR) Combat timer canceled.\n", run("join Cy", "hit Alex Bea", "quit Bea"));
        assertEquals("", run("quit Cy"));
    }

    @Test
    public void homeAndSpawnAreBlockedOnlyDuringCombat() throws Exception {
        String blocked = "[Bea] [BCL] You cannot use that command during combat.\n";
        // Blocking ignores case and arguments, and /tpa is not blocked, so it reaches the server's
        // unknown-command reply.
        assertEquals(blocked + blocked, run("hit Alex Bea", "chat Bea /home", "chat Bea /SPAWN x"));
        assertEquals("[Bea] Unknown command.\n", run("chat Bea /tpa Alex"));
        assertEquals("[Cy] Unknown command.\n", run("join Cy", "chat Cy /home"));
    }

    @Test
    public void otherSendersAreRefused() throws Exception {
        // A sender that is neither a player nor the console is refused and also gets the usage
        // line.
        assertEquals("[block] [BCL] Only players and console can use this command.\n"
                + "[block] /combatlog <on|off|status|timer <seconds>>\n", run("block combatlog off"));
    }
}
