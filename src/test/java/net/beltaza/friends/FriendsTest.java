/*
 * Drives the whole plug-in through ServerTest script lines such as "join alex", "alex /friend add
 * bob", "click alex 26" and "view alex", and compares the output lines that run returns. The tests
 * cover friend requests, the refusals, listing and removing, menu paging, skins, permissions, tab
 * completion, join and quit notices, placeholders, and data that survives a restart. Some tests
 * also edit settings.yml or the menu file between commands.
 */
package net.beltaza.friends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FriendsTest extends ServerTest {

    @Test
    void startCreatesTheFilesAndAFailedStartDisables() throws Exception {
        // These files already exist before the test runs anything; data.yml only appears after a
        // restart, because stop() ends in Gifts.save, which flushes the storage to disk.
        for (String path : List.of("config.yml", "lang/EN/settings.yml", "lang/EN/menus/friends.yml")) {
            assertTrue(file(path).isFile(), path);
        }
        restart();
        assertTrue(file("data.yml").isFile());

        stop();
        // An unknown material makes ItemSpec's Material.valueOf throw while start() builds the
        // MenuConfig. The plug-in stays disabled, so the server itself refuses /friend.
        Files.writeString(file("lang/EN/menus/friends.yml").toPath(), "items:\n  x:\n    material: NO_SUCH_THING\n");
        start();
        assertEquals(List.of("[alex] Cannot execute command 'friend' in plugin SKFriends - plugin is disabled."),
                run("join alex", "alex /friend list"));
    }

    @Test
    void addSendsARequestAndAskingBackMakesFriends() throws Exception {
        run("join alex", "join bob");
        assertEquals(List.of(to("alex", "Friend request sent to bob."),
                to("bob", "alex wants to be your friend: /friend accept alex")), run("alex /friend add bob"));
        // Because alex already asked bob, bob's own add is treated as an accept.
        assertEquals(List.of(to("bob", "You and alex are friends now."),
                to("alex", "bob accepted your friend request.")), run("bob /friend add alex"));
    }

    @Test
    void addRefusals() throws Exception {
        run("join alex", "join bob", "join cara", "alex /friend add cara");
        assertEquals(List.of(to("alex", "dave is not online.")), run("alex /friend add dave"));
        // The self check ignores case, so "Alex" is still alex.
        assertEquals(List.of(to("alex", "That is you.")), run("alex /friend add Alex"));
        assertEquals(List.of(to("alex", "You already asked cara.")), run("alex /friend add cara"));
        befriend("alex", "bob");
        assertEquals(List.of(to("alex", "You and bob are already friends.")), run("alex /friend add bob"));
        // maxFriends() reads the setting on each call, so the new limit applies without a reload;
        // alex already has bob, so 1 is reached.
        setting("max-friends: 50", "max-friends: 1");
        assertEquals(List.of(to("alex", "You can have at most 1 friends.")), run("alex /friend add cara"));
    }

    @Test
    void acceptFromOnlineAndOfflinePlayersAndDeny() throws Exception {
        run("join alex", "join bob", "join cara", "join dave",
                "alex /friend add cara", "bob /friend add cara", "dave /friend add cara", "quit bob");
        assertEquals(List.of(to("cara", "You and alex are friends now."),
                to("alex", "cara accepted your friend request.")), run("cara /friend accept alex"));
        // bob has quit, so only cara is told; the request still counts after he leaves.
        assertEquals(List.of(to("cara", "You and bob are friends now.")), run("cara /friend accept bob"));
        assertEquals(List.of(to("cara", "bob has not asked you.")), run("cara /friend accept bob"));
        // A deny removes the request, which is why the accept that follows fails.
        assertEquals(List.of(to("cara", "Request from dave denied.")), run("cara /friend deny dave"));
        assertEquals(List.of(to("cara", "dave has not asked you.")), run("cara /friend accept dave"));
        // cara now has alex and bob.
        assertEquals("[papi] 2", run("papi cara %skfriends_total%").get(0));
    }

    /** alex with two friends: bob online and cara offline. */
    private void bobOnlineAndCaraOffline() throws Exception {
        run("join alex", "join bob", "join cara");
        befriend("alex", "bob");
        befriend("alex", "cara");
        run("quit cara");
    }

    @Test
    void listAndRemove() throws Exception {
        bobOnlineAndCaraOffline();
        // The order of the friends in the list isn't fixed, so the lines are compared as a set.
        assertEquals(Set.of(to("alex", "Your friends (2):"), to("alex", " bob (online)"), to("alex", " cara (offline)")),
                Set.copyOf(run("alex /friend list")));
        assertEquals(List.of(to("alex", "bob is no longer your friend."), to("bob", "alex removed you as a friend.")),
                run("alex /friend remove BOB"));
        assertEquals(List.of(to("alex", "You and bob are not friends.")), run("alex /friend remove bob"));
        // cara is offline, so only alex gets a message.
        assertEquals(List.of(to("alex", "cara is no longer your friend.")), run("alex /friend remove cara"));
        assertEquals(List.of(to("alex", "You have no friends yet: /friend add <player>")), run("alex /friend list"));
    }

    @Test
    void menuPagesButtonsAndShiftClickRemove() throws Exception {
        run("join alex");
        for (int i = 1; i <= 8; i++) {
            run("join p" + i);
            befriend("alex", "p" + i);
        }
        // p8 quits so that one head shows as offline.
        run("quit p8", "alex /friend");
        List<String> page = run("view alex");
        assertEquals("[view] Friends 8/50 - page 1", page.get(0));
        // Page 1 shows seven heads, p1 to p7, in slots 10 to 16; p8 moves on to page 2.
        assertTrue(page.contains("[view] 10: PLAYER_HEAD x1 \"p1\" [online, Shift-click to remove]"), page::toString);
        assertTrue(page.contains("[view] 16: PLAYER_HEAD x1 \"p7\" [online, Shift-click to remove]"), page::toString);

        run("click alex 26", "click alex 26");
        page = run("view alex");
        assertEquals("[view] Friends 8/50 - page 2", page.get(0));
        assertTrue(page.contains("[view] 10: PLAYER_HEAD x1 \"p8\" [offline, Shift-click to remove]"), page::toString);
        // p8 is the only head on page 2, so slot 11 stays empty.
        assertTrue(page.stream().noneMatch(line -> line.startsWith("[view] 11:")), page::toString);

        // After the clicks at 18 the menu is back on page 1; a plain click on a head changes
        // nothing, and only a shift-click removes that friend.
        run("click alex 18", "click alex 18", "click alex 10");
        assertEquals("[view] Friends 8/50 - page 1", run("view alex").get(0));
        assertEquals(List.of(to("alex", "p1 is no longer your friend."), to("p1", "alex removed you as a friend.")),
                run("click alex 10 shift"));
        // After p1 is removed, p2 moves up into slot 10.
        assertTrue(run("view alex").contains("[view] 10: PLAYER_HEAD x1 \"p2\" [online, Shift-click to remove]"));

        run("click alex 22");
        // The click at slot 22 leaves the friends menu, so the view no longer shows its title.
        assertEquals("[view] Inventory", run("view alex").get(0));
    }

    @Test
    void friendsHeadShowsTheSkinOnceLookedUp() throws Exception {
        run("join alex", "join bob", "skin bob http://textures.minecraft.net/texture/b0b");
        befriend("alex", "bob");
        // "wait" lets the skin lookup finish before the menu is looked at.
        run("alex /friend", "wait");
        assertTrue(run("view alex").contains("[view] 10: PLAYER_HEAD x1 \"bob\" [online, Shift-click to remove]"
                + " skin=http://textures.minecraft.net/texture/b0b"));
    }

    @Test
    void reloadPlayersOnlyAndPermissions() throws Exception {
        // The console may reload, but commands that need a player refuse it.
        assertEquals(List.of("[console] [Friends] Settings and menu reloaded."), run("console /friend reload"));
        assertEquals(List.of("[console] [Friends] Only players can use this."), run("console /friend list"));
        run("join alex");
        assertEquals(List.of(to("alex", "You are not allowed to do that.")), run("alex /friend reload"));
        assertEquals(List.of(to("alex", "You are not allowed to do that.")),
                run("perm alex skfriends.use false", "alex /friend list"));
    }

    @Test
    void tabCompletion() throws Exception {
        run("join alex", "join bob", "join cara", "bob /friend add alex", "hand alex diamond 10");
        befriend("alex", "cara");
        assertEquals(List.of("[tab] add, accept, deny, remove, list, gifts, send, reload"), run("tab alex /friend "));
        // Matching ignores case, so "A" finds both add and accept.
        assertEquals(List.of("[tab] add, accept"), run("tab alex /friend A"));
        // Online players other than alex are offered, including cara, who is already his friend.
        assertEquals(List.of("[tab] bob, cara"), run("tab alex /friend add "));
        assertEquals(List.of("[tab] bob"), run("tab alex /friend deny "));
        assertEquals(List.of("[tab] cara"), run("tab alex /friend remove "));
        // Gifts.amounts for 10 in hand gives 1, then max(1, 10/2) = 5, then 10; for a stack of 1
        // the set would fold all three into a single "1".
        assertEquals(List.of("[tab] 1, 5, 10"), run("tab alex /friend send cara "));
        // Without skfriends.send, "s" matches no subcommand, so nothing is offered.
        assertEquals(List.of("[tab] "), run("perm alex skfriends.send false", "tab alex /friend s"));
    }

    @Test
    void joinAndQuitNoticesAndSummary() throws Exception {
        run("join alex", "join bob", "join cara");
        befriend("alex", "bob");
        befriend("alex", "cara");
        // Only alex is friends with bob, so cara hears nothing.
        assertEquals(List.of(to("alex", "bob went offline.")), run("quit bob"));
        // bob gets the summary of his online friends and alex gets the join notice.
        assertEquals(List.of(to("bob", "Friends online (1): alex"), to("alex", "bob is online.")), run("join bob"));
        setting("  join: true", "  join: false");
        run("quit bob");
        assertEquals(List.of(to("bob", "Friends online (1): alex")), run("join bob"));
    }

    @Test
    void placeholders() throws Exception {
        bobOnlineAndCaraOffline();
        // alex has 2 friends: bob online and cara offline. An unknown placeholder stays as
        // written.
        assertEquals(List.of("[papi] 2 1 1 bob %skfriends_nope%"),
                run("papi alex %skfriends_total% %skfriends_online% %skfriends_offline% %skfriends_online_list% %skfriends_nope%"));
    }

    @Test
    void friendsAndNamesOutliveARestart() throws Exception {
        run("join alex", "join bob");
        befriend("alex", "bob");
        restart();
        // After the restart nobody is online until alex joins, so bob shows as offline.
        assertEquals(List.of(to("alex", "Your friends (1):"), to("alex", " bob (offline)")),
                run("join alex", "alex /friend list"));
        assertEquals(List.of(to("alex", "bob is no longer your friend.")), run("alex /friend remove bob"));
    }
}
