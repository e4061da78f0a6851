/*
 * Keeps the player's career state in one shared instance and stages purchases before applying
 * them. reset restores default stats and loads level prices; parseRacer fills the fields from a
 * config blob and binds the player to a team in the Season singleton. buyCar, setTeamName,
 * selectLevel and selectMember each queue a Slot tagged by kind in pendingItems. commitPending
 * then writes those slots into season team 0 if money exceeds their summed cost, and clears the
 * queue. findPending and getPendingValue read queued slots, and settleCars turns owned cars into
 * money.
 */
import java.util.Vector;

/**
 * Singleton player state; pendingItems holds Slot entries (and, via addChampionship, Championship
 * objects) until commitPending applies them.
 */
public class PlayerSave extends Racer {

    public static String defaultName = "Player";

    public static String defaultRegion = "UK";

    public TeamMember currentTeam;

    /**
     * Null until a staging method creates it, and set back to null by a successful commitPending;
     * the cost loops use instanceof to skip entries of the other type.
     */
    public Vector pendingItems;

    /**
     * Running total kept by buyCar, selectLevel and selectMember; commitPending does not read it
     * but recomputes the sum from Slot.cost, then zeroes it.
     */
    public int pendingCost;

    public boolean licenceRaised;

    /**
     * Car tokens: buyCar and settleCars read the car id from the bits above the low byte.
     */
    public int[] carIds;

    public String regionName;

    public boolean ownsCar;

    public Racer profile;

    /**
     * Indexed by level id minus one; filled once from level.txt.
     */
    private int[] levelPrices;

    /**
     * Eager creation runs the constructor, and so reset and the level.txt read, when the class
     * initialises.
     */
    private static PlayerSave instance = new PlayerSave();

    /**
     * The names are set outside reset, so later resets keep them.
     */
    private PlayerSave() {
        racerName = defaultName;
        regionName = defaultRegion;
        reset();
    }

    public static PlayerSave getInstance() {
        return instance;
    }

    public void reset() {
        profile = new Racer();
        region = 2;
        licence = 1;
        currentTeam = null;
        pendingItems = null;
        ownsCar = false;
        licenceRaised = false;
        points = 0;
        money = 0;
        reputation = 0;
        // Only the first reset parses the resource; a level entry of 100,200 would give {100,
        // 200}, so level 2 costs 200.
        if (levelPrices == null) {
            ConfigParser cfg = new ConfigParser();
            cfg.load(RecordStoreUtil.loadResource("/level.txt", true));
            String[] parts = StringUtils.splitTrimmed(cfg.getString("level", 0), ',');
            levelPrices = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                levelPrices[i] = Integer.parseInt(parts[i]);
            }
        }
    }

    public void parseRacer(byte[] data) {
        ConfigParser cfg = new ConfigParser();
        cfg.load(data);
        racerName = cfg.getString("name", 0);
        avatar = cfg.getInt("avatar", 0, 0);
        regionName = cfg.getString("region", 0);
        salary = cfg.getInt("salary", 0, 0);
        money = cfg.getInt("money", 0, 0);
        reputation = cfg.getInt("reputation", 0, 0);
        // Starts from 0 here, whereas reset sets 1, so a reputation below the first threshold
        // gives licence 0.
        licence = 0;
        // Licence counts the leading licenceThresholds entries at or below reputation; the loop stops
        // at the first threshold above it, so thresholds are assumed ascending.
        for (int i = 0; i < GameConfig.licenceThresholds.length && GameConfig.licenceThresholds[i] <= reputation; i++) {
            licence++;
        }
        // Team id 0 marks the player's own team: cars are parsed and the blob's car, name, level
        // and region are copied into season slot 0. Any other id only points currentTeam at that
        // season team.
        TeamMember team = new TeamMember(cfg.getBytes("team", 0));
        if (team.id == 0) {
            ownsCar = true;
            String[] parts = StringUtils.splitTrimmed(cfg.getString("car", 0), ',');
            carIds = new int[parts.length];
            for (int i = 0; i < carIds.length; i++) {
                // Empty entries are skipped and leave 0 in that position of carIds.
                if (parts[i] == null || parts[i].length() <= 0) {
                    continue;
                }
                carIds[i] = Integer.parseInt(parts[i]);
            }
            Season.getInstance().teams[0].car = team.car;
            Season.getInstance().teams[0].name = team.name;
            Season.getInstance().teams[0].level = team.level;
            Season.getInstance().teams[0].region = team.region;
        }
        // For the player's own team this picks slot 0, which was just updated above.
        currentTeam = Season.getInstance().teams[team.id];
        profile.racerName = racerName;
    }

    public int pickChampionships(Championship[][] choices) {
        // randomUpTo is given length minus one as its bound.
        int index = MathUtil.randomUpTo(choices.length - 1);
        Season.getInstance().games = choices[index];
        return index;
    }

    public void setChampionships(Championship[] championships) {
        Season.getInstance().games = championships;
    }

    /**
     * Returns the ticket sum over every queued Championship, earlier ones included, ignoring Slot
     * entries; tickets 50 then 30 return 50, then 80.
     */
    public int addChampionship(Championship championship) {
        int total = 0;
        if (pendingItems == null) {
            pendingItems = new Vector();
        }
        pendingItems.addElement(championship);
        for (int i = 0; i < pendingItems.size(); i++) {
            if (!(pendingItems.elementAt(i) instanceof Championship)) continue;
            total += ((Championship) pendingItems.elementAt(i)).ticket;
        }
        return total;
    }

    // Sells all owned cars back for three quarters of their price
    public void settleCars() {
        int total = 0;
        // carIds must be non-null here. Prices 1000 and 3000 give a total of 4000 and add 3000 to
        // money.
        for (int i = 0; i < carIds.length; i++) {
            // Bits 8 to 15 of each car entry hold the car id passed to Car; the low byte is ignored
            // here.
            int carId = (carIds[i] & 0xff00) >> 8;
            Car info = new Car(carId);
            total += info.price;
        }
        carIds = null;
        money += (total * 3) / 4;
        ownsCar = false;
    }

    public void setTeam(TeamMember team) {
        currentTeam = team;
        // The new team's assignments are cleared to -1.
        currentTeam.assignments = -1;
        // Bonus scales with how far rank sits below countWithPlayer, 10000 per step.
        profile.money += (Racer.countWithPlayer - (rank - 1)) * 10000;
    }

    public boolean canAffordMinimum() {
        Racer[] drivers = Racer.loadAll();
        // Scans for the lowest salary among all drivers; drivers[0] is read first, so loadAll must
        // return at least one driver.
        int minimum = drivers[0].salary;
        for (int i = 1; i < drivers.length; i++) {
            if (minimum >= drivers[i].salary) {
                minimum = drivers[i].salary;
            }
        }
        // Holding exactly the cheapest salary counts as affordable.
        if (money >= minimum) {
            return true;
        }
        return false;
    }

    public boolean hasSurplusMoney() {
        int total = 0;
        if (pendingItems != null) {
            for (int i = 0; i < pendingItems.size(); i++) {
                if (!(pendingItems.elementAt(i) instanceof Slot)) continue;
                total += ((Slot) pendingItems.elementAt(i)).cost;
            }
        } else {
            total = 0;
        }
        // Uses the same strict test as commitPending, so true means a commit of the current slots
        // would go ahead.
        return money > total;
    }

    public boolean buyCar(int carToken) {
        boolean added = false;
        int owned = 0;
        if (pendingItems == null) {
            pendingItems = new Vector();
        }
        // The token is shifted without a mask, so all bits above the low byte take part in the
        // comparison.
        int carId = carToken >> 8;
        int replaced = 0;
        for (int i = 0; i < pendingItems.size(); i++) {
            if (!(pendingItems.elementAt(i) instanceof Slot)) continue;
            Slot pending = (Slot) pendingItems.elementAt(i);
            // A pending car of the same car id is replaced unless an owned car already has that
            // car id, in which case nothing is added.
            if (pending.kind == 1 && Integer.parseInt(pending.value) >> 8 == carId) {
                if (ownsCar && carIds != null) {
                    for (int j = 0; j < carIds.length; j++) {
                        if (carIds[j] >> 8 == carId) {
                            owned = 1;
                            break;
                        }
                    }
                }
                if (owned == 0) {
                    pendingItems.removeElementAt(i);
                    replaced = 1;
                }
            }
        }
        if (owned == 0) {
            added = true;
            Car info = new Car(carId);
            // The full token is stored as a decimal string; commitPending parses it back into
            // carIds.
            Slot entry = new Slot(info.price, (byte) 1, String.valueOf(carToken));
            // pendingCost grows only when no entry of the same car id was replaced, so picking
            // the same car again keeps the earlier cost.
            if (replaced == 0) {
                pendingCost += info.price;
            }
            pendingItems.addElement(entry);
        }
        return added;
    }

    /**
     * Always returns true. A name costs 0, so pendingCost is untouched, and removePending drops
     * any earlier name slot so that only the newest applies.
     */
    public boolean setTeamName(String newName) {
        if (pendingItems == null) {
            pendingItems = new Vector();
        } else {
            removePending((byte) 2);
        }
        Slot entry = new Slot(0, (byte) 2, newName);
        pendingItems.addElement(entry);
        return true;
    }

    public boolean selectLevel(int levelId) {
        boolean added = false;
        if (pendingItems == null) {
            pendingItems = new Vector();
        } else {
            // The earlier level's cost is subtracted before its slot goes, so pendingCost carries
            // a single level price.
            Slot previous = findPending((byte) 3);
            if (previous != null) {
                pendingCost -= previous.cost;
                pendingItems.removeElement(previous);
            }
        }
        // levelId is 1-based; 0 or a value past the price list throws
        // ArrayIndexOutOfBoundsException.
        int cost = levelPrices[levelId - 1];
        Slot entry = new Slot(cost, (byte) 3, String.valueOf(levelId));
        pendingCost += cost;
        pendingItems.addElement(entry);
        // added is never set, so this always returns false.
        return added;
    }

    public void selectMember(int memberId) {
        // The member's salary becomes the slot cost; a previous member slot is swapped out the
        // same way as a level.
        Racer member = new Racer(memberId);
        if (pendingItems == null) {
            pendingItems = new Vector();
        } else {
            Slot previous = findPending((byte) 4);
            if (previous != null) {
                pendingCost -= previous.cost;
                pendingItems.removeElement(previous);
            }
        }
        Slot entry = new Slot(member.salary, (byte) 4, String.valueOf(memberId));
        pendingCost += member.salary;
        pendingItems.addElement(entry);
    }

    // Applies pending items by kind: 1 = car, 2 = team name, 3 = level, 4 = member
    public int commitPending() {
        int total = 0;
        if (pendingItems != null) {
            int purchases = 0;
            // Slot.cost holds the cost of each entry; the total must stay below money for
            // the commit to go ahead.
            for (int i = 0; i < pendingItems.size(); i++) {
                if (!(pendingItems.elementAt(i) instanceof Slot)) continue;
                Slot entry = (Slot) pendingItems.elementAt(i);
                total += entry.cost;
                if (entry.kind == 1) {
                    purchases++;
                }
            }
            // On failure the slots and pendingCost stay queued and 0 is returned, which is also
            // the result when nothing was queued.
            if (money > total) {
                int carCount = 0;
                int[] newCars = new int[purchases];
                // Commits always target season team 0 and stamp it with the player's region.
                currentTeam = Season.getInstance().teams[0];
                currentTeam.region = region;
                for (int i = 0; i < pendingItems.size(); i++) {
                    if (!(pendingItems.elementAt(i) instanceof Slot)) continue;
                    Slot entry = (Slot) pendingItems.elementAt(i);
                    switch (entry.kind) {
                    case 1: {
                        newCars[carCount++] = Integer.parseInt(entry.value);
                        break;
                    }
                    case 2: {
                        currentTeam.name = entry.value;
                        break;
                    }
                    case 3: {
                        currentTeam.level = Integer.parseInt(entry.value);
                        break;
                    }
                    case 4: {
                        // Only the low byte of the member id is kept.
                        currentTeam.assignments = (short) (Integer.parseInt(entry.value) & 0xff);
                        break;
                    }
                    default:
                        break;
                    }
                }
                // Without a pending car the owned cars and the team car stay; otherwise the last
                // pending car becomes the team car.
                if (purchases > 0) {
                    // newCars replaces the owned list outright rather than extending it.
                    carIds = newCars;
                    currentTeam.car = carIds[carIds.length - 1];
                }
                pendingCost = 0;
                pendingItems = null;
            } else {
                total = 0;
            }
        }
        return total;
    }

    /**
     * An empty stored value is reported as null, the same as a missing slot.
     */
    public String getPendingValue(byte kind) {
        String result = null;
        Slot item = findPending(kind);
        if (item != null) {
            result = item.value;
        }
        if (result != null && result.length() > 0) {
            return result;
        }
        return null;
    }

    /**
     * For kinds other than 1 the first match returns at once; for cars the scan runs on and yields
     * the last car slot.
     */
    public Slot findPending(byte kind) {
        Slot found = null;
        if (pendingItems != null) {
            for (int i = 0; i < pendingItems.size(); i++) {
                if (!(pendingItems.elementAt(i) instanceof Slot)) continue;
                Slot item = (Slot) pendingItems.elementAt(i);
                if (item.kind == kind) {
                    found = item;
                    if (kind != 1) {
                        return found;
                    }
                }
            }
        }
        return found;
    }

    /**
     * pendingItems must be non-null; setTeamName calls this only after that check.
     */
    private void removePending(byte kind) {
        for (int i = 0; i < pendingItems.size(); i++) {
            if (!(pendingItems.elementAt(i) instanceof Slot)) continue;
            if (((Slot) pendingItems.elementAt(i)).kind == kind) {
                pendingItems.removeElementAt(i);
            }
        }
    }

}
