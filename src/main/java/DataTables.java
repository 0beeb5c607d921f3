/**
 * Properties of the object kinds placed by the event and route tables.
 */
public class DataTables {

    /**
     * [kind] = {width, jump}. The width is in lane units (a car is 64 wide) and decides the
     * collision distance; a width of 0 also hides the kind from the rivals' scan. jump == 1 lets a
     * fast rival jump over the object. Kinds: 0/1 life pickups, 2 and 4..6, 9, 15..19, 23..28
     * road objects (3 the only jumpable one), 7/8 bonus pickups, 10..14 badges, 20 enemy shot,
     * 21 dropped item, 22 loose item, 29/51/62 item boxes (30/52/63 once used), 31..37 roadside
     * scenery, 40 off-road marker, 41 edge barrier, 45/49/53/69/70/72/86 tall scenery.
     */
    public static byte[][] entryKinds = {
        {30, 0}, {30, 0}, {60, 0}, {50, 1}, {50, 0}, {40, 0}, {40, 0}, {30, 0}, {40, 0}, {50, 0},  // 0-9
        {30, 0}, {30, 0}, {30, 0}, {30, 0}, {30, 0}, {50, 0}, {50, 0}, {50, 0}, {50, 0}, {50, 0},  // 10-19
        {30, 0}, {30, 0}, {30, 0}, {50, 0}, {50, 0}, {50, 0}, {50, 0}, {50, 0}, {50, 0}, {40, 0},  // 20-29
        {0, 0}, {40, 0}, {40, 0}, {40, 0}, {40, 0}, {40, 0}, {40, 0}, {40, 0}, {40, 0}, {40, 0},   // 30-39
        {0, 0}, {100, 0}, {40, 0}, {40, 0}, {40, 0}, {0, 0}, {40, 0}, {40, 0}, {40, 0}, {0, 0},    // 40-49
        {40, 0}, {40, 0}, {0, 0}, {0, 0}, {40, 0}, {40, 0}, {40, 0}, {40, 0}, {40, 0}, {40, 0},    // 50-59
        {40, 0}, {40, 0}, {40, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},         // 60-69
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},            // 70-79
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}                                     // 80-86
    };

    /**
     * True when an event kind is disabled: GameScreen subtracts 1000 from a row's kind to switch it
     * off and abortRound() adds it back for every kind at or below -900.
     */
    public static boolean isDisabled(int kind) {
        // Kinds run 0..86, so a switched-off kind lies in -1000..-914, always at or below -900.
        // Adding 1000 back restores the exact kind, and no live kind is negative enough to match.
        return kind <= -900;
    }
}
