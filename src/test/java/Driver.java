// Helper for the race tests: holds keys, counts the game's frames, places the car as the '56*' cheat does.
public final class Driver {
    private Driver() {
    }

    public static Game game() {
        return MainCanvas.playScreen;
    }

    public static Unit rival(String name) {
        // Throws AssertionError with the name when no enemy matches.
        for (Unit u : Game.enemies) {
            if (u.name.equals(name)) {
                return u;
            }
        }
        throw new AssertionError(name);
    }

    public static void frames(int n) {
        // Counts the game's own frameCount and gives up silently after 10 seconds, because the
        // waitFor result is ignored.
        final int end = Game.frameCount + n;
        Phone.waitFor(() -> Game.frameCount >= end, 10000);
    }

    public static boolean until(Phone.Check c) {
        return Phone.waitFor(c, 20000);
    }

    public static void hold(int key) {
        MainCanvas.instance.keyPressed(key);
    }

    public static void release(int key) {
        MainCanvas.instance.keyReleased(key);
    }

    public static Game freeze() {
        game().pause();
        frames(2);
        return game();
    }

    public static void put(int column, int offset, int speed) {
        Game g = game();
        // The scroll is put one column before the target, at 16 distance units per column: column
        // 50 gives 49 and 784. objectIndex becomes the first object position not below the column.
        g.scrollColumn = column - 1;
        g.scrollDistance = g.scrollColumn << 4;
        int i = 0;
        while (g.objectPositions[i] < column) {
            i++;
        }
        g.objectIndex = i;
        Game.player.posX = Game.scrollPos + offset;
        Game.player.velocity = speed;
        // fixedVelocity carries the speed times 16.
        Game.player.fixedVelocity = speed << 4;
    }

    public static void place(int column, int offset, int speed) {
        // The game stays paused while put writes its fields, so no frame runs between them.
        freeze();
        put(column, offset, speed);
        game().resume();
    }

    public static void pass(final int column) {
        final Game g = game();
        // Fails after 20 seconds without reaching the column.
        if (!until(() -> g.scrollColumn >= column)) {
            throw new AssertionError("column " + column + " not reached");
        }
    }
}
