package net.beltaza.friends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GiftsTest extends ServerTest {

    @BeforeEach
    void friends() throws Exception {
        run("join alex", "join bob");
        befriend("alex", "bob");
    }

    @Test
    void giftsWaitAreClaimedAndOutliveARestart() throws Exception {
        // Sending 4 of these 10 leaves 6 in alex's hand, and bob is online, so he is told at once.
        run("hand alex diamond 10");
        assertEquals(List.of(to("alex", "Sent 4 diamond to bob."), to("bob", "alex sent you a gift: /friend gifts")),
                run("alex /friend send bob 4"));
        run("quit bob");
        // Matches an items list with one entry, meaning the first gift has reached the file. The
        // later wait expects two comma-separated entries.
        awaitSaved("items: [^,\\s]+\\s");
        // With no amount the whole held stack is sent, 6 here. Bob has quit, so only alex gets a
        // message.
        assertEquals(List.of(to("alex", "Sent 6 diamond to bob.")), run("alex /friend send bob"));
        // An empty printout means alex's inventory is now empty.
        assertEquals(List.of(), run("inv alex"));
        awaitSaved("items: [^,\\s]+,[^,\\s]+\\s");

        restart();
        assertEquals(List.of(to("bob", "You have 2 gift(s) waiting: /friend gifts")), run("join bob"));
        assertEquals(List.of(to("bob", "You collected 2 gift(s).")), run("bob /friend claim"));
        // The two gifts, 4 and 6 diamonds, end up as one stack of 10 in slot 0.
        assertEquals(List.of("[inv] 0: DIAMOND x10"), run("inv bob"));
        assertEquals(List.of(to("bob", "No gifts are waiting for you.")), run("bob /friend gifts"));
    }

    /** Waits until the writer thread has put a row that matches into data.yml, without a stop. */
    private void awaitSaved(String row) throws Exception {
        Pattern pattern = Pattern.compile(row);
        for (int i = 0; i < 100 && !(file("data.yml").isFile()
                && pattern.matcher(Files.readString(file("data.yml").toPath())).find()); i++) {
            Thread.sleep(20);
        }
        // After up to 100 polls of 20 ms, about two seconds, this fails with the pattern as its
        // message if the row never appeared.
        assertTrue(pattern.matcher(Files.readString(file("data.yml").toPath())).find(), row);
    }

    @Test
    void whatDoesNotFitKeepsWaiting() throws Exception {
        run("quit bob");
        // Bob is offline, so all 37 stacks of 64 stone wait for him.
        for (int i = 0; i < 37; i++) run("hand alex stone 64", "alex /friend send bob");
        run("join bob");
        // Only 36 stacks are collected before the inventory is full. The 37th keeps waiting and is
        // still counted after the restart.
        assertEquals(List.of(to("bob", "You collected 36 gift(s)."), to("bob", "Your inventory is full; the rest keeps waiting.")),
                run("bob /friend gifts"));
        restart();
        assertEquals(List.of(to("bob", "You have 1 gift(s) waiting: /friend gifts")), run("join bob"));
    }

    @Test
    void sendRefusals() throws Exception {
        run("join cara");
        assertEquals(List.of(to("alex", "Hold the item you want to send.")), run("alex /friend send bob"));
        run("hand alex diamond 3");
        assertEquals(List.of(to("alex", "You only hold 3.")), run("alex /friend send bob 4"));
        // An amount of 0 gives the usage line rather than a message about how much is held.
        assertEquals(List.of(to("alex", "Usage: /friend send <player> [amount]")), run("alex /friend send bob 0"));
        assertEquals(List.of(to("alex", "You can only send gifts to friends, and cara is not one.")),
                run("alex /friend send cara"));
        assertEquals(List.of(to("alex", "Nobody called dave has been here.")), run("alex /friend send dave"));
        setting("  enabled: true", "  enabled: false");
        assertEquals(List.of(to("alex", "Gifts are turned off.")), run("alex /friend send bob"));
        // Gifts are still turned off here, yet the permission message wins, so the permission
        // check runs before the enabled check.
        assertEquals(List.of(to("alex", "You are not allowed to do that.")),
                run("perm alex skfriends.send false", "alex /friend send bob"));
        // None of the refused sends took anything: alex still holds all 3.
        assertEquals(List.of("[inv] 0: DIAMOND x3"), run("inv alex"));
    }
}
