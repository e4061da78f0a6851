/*
 * Rival team records loaded from the team configuration, with helpers to rank them, hand out
 * racers and pay income. parseAll reads one record for each positive id. assignRacers orders teams
 * by money and racers by Racer's sort code 2, then gives each team up to two randomly picked
 * racers, packed into assignments as a high and a low byte. It skips the racer matched by the
 * player's team value. collectIncome reads that packed value back to pay the racer, the player
 * profile and the member from a sponsor table entry chosen by rank.
 */
import java.util.Vector;

public class TeamMember {
    public int id;
    public int level;
    public String name;
    public int car;
    public int region;
    public int money;
    public int points;
    public int rating;
    public short assignments;     // two racer ids: high byte and low byte
    public short rank;

    public TeamMember() { }

    public TeamMember(byte[] data) {
        this.load(data);
    }

    private void load(byte[] data) {
        // Reads only entry 0 of the data.
        ConfigParser cp = new ConfigParser();
        cp.load(data);
        this.set(
                cp.getInt("id", 0, 0),
                cp.getString("name", 0),
                cp.getInt("level", 0, 0),
                cp.getInt("region", 0, 0),
                cp.getInt("car", 0, 0),
                cp.getInt("money", 0, 0));
    }

    private void set(int id, String name, int level, int region, int car, int money) {
        this.id = id;
        this.name = name;
        this.level = level;
        this.region = region;
        this.car = car;
        this.money = money;
    }

    public static TeamMember[] loadTeams() {
        byte[] res = RecordStoreUtil.getResource("/team.txt");
        return TeamMember.parseAll(res);
    }

    public static TeamMember[] parseAll(byte[] data) {
        Vector members = new Vector();
        ConfigParser cp = new ConfigParser();

        cp.load(data);
        int idx = 0;

        int id = cp.getInt("id", 0, idx);
        try {
            while (id > 0) {
                TeamMember t = new TeamMember();
                t.set(
                        id,
                        cp.getString("name", idx),
                        cp.getInt("level", 0, idx),
                        cp.getInt("region", 0, idx),
                        cp.getInt("car", 0, idx),
                        cp.getInt("money", 0, idx));
                members.addElement(t);
                id = cp.getInt("id", 0, ++idx);
            }
        } catch (Exception e) { }

        // idx equals the number of members added even when a parser call throws, because ++idx
        // runs before the next lookup.
        TeamMember[] result = new TeamMember[idx];
        for (int i = 0; i < result.length; ++i) {
            result[i] = (TeamMember)members.elementAt(i);
        }
        return result;
    }

    public static TeamMember[] sortBy(TeamMember[] src, byte sort) {
        // insertion sort
        TeamMember[] result = new TeamMember[src.length];
        // Sorts a copy, so the order of src is untouched; the member objects themselves are
        // shared.
        System.arraycopy(src, 0, result, 0, src.length);

        TeamMember tmp = null;
        // Each pass moves element i+1 toward the front while it beats its left neighbour, giving
        // descending order; equal keys never swap, so ties keep their input order, and the walk
        // always runs down to index 0.
        for (int i = 0; i < result.length - 1; ++i) {
            int j = i;
            while (j >= 0) {
                boolean swap = false;
                // Keys are 0 for rating, 1 for money and 2 for points; any other code never swaps
                // and returns the input order.
                switch (sort) {
                case 0: swap = result[j].rating < result[j+1].rating; break;
                case 1: swap = result[j].money < result[j+1].money; break;
                case 2: swap = result[j].points < result[j+1].points; break;
                }
                if (swap) {
                    tmp = result[j];
                    result[j] = result[j+1];
                    result[j+1] = tmp;
                }
                --j;
            }
        }
        return result;
    }

    public static void assignRacers(TeamMember[] teams, Racer[] racers) {
        int teamSkillRange = 5;
        int factorySkillRange = 12;

        // rank by money
        TeamMember[] ranked = TeamMember.sortBy(teams, (byte)1);

        // candidates is filled from the end of rated, so the last rated racer becomes candidate 0.
        Racer[] rated = Racer.sortBy(racers, (byte)2);
        // Stays 0 unless the player owns a car, in which case the player's team assignments value
        // is compared with each racer id.
        short hiredRacerId = 0;
        PlayerSave save = PlayerSave.getInstance();
        if (save.ownsCar) {
            hiredRacerId = save.currentTeam.assignments;
        }
        Vector candidates = new Vector();
        // candidate racers, without the one matching hiredRacerId
        for (int i = rated.length - 1; i >= 0; --i) {
            // The racer already hired by the player's own team is never offered.
            if (hiredRacerId == rated[i].racerId) continue;
            candidates.addElement(rated[i]);
        }

        int skillRange = 0;

        // from the last ranked member to the first, pick up to two racers each
        for (int i = ranked.length - 1; i >= 0; --i) {
            int r;
            int firstRacer = 0;
            int secondRacer = 0;
            // skip members with id 0
            if (ranked[i].id == 0) continue;
            // A member that already has assignments draws no first racer, and its high byte is
            // overwritten with 0 once a second racer is drawn.
            if (ranked[i].assignments != 0) {
                // already assigned: no first racer
            } else {
                // first racer: random pick among the top candidates
                if (candidates.size() > teamSkillRange) {
                    skillRange = teamSkillRange;
                } else {
                    // With few candidates the range shrinks to the last valid index; an empty list
                    // gives -1 and no pick.
                    skillRange = candidates.size()-1;
                }
                if (skillRange >= 0) {
                    // The body always breaks after one draw, so this is a single pick at index
                    // randomUpTo(skillRange); removing that racer keeps later teams from getting
                    // it.
                    for (r = MathUtil.randomUpTo(skillRange); ; r = MathUtil.randomUpTo(skillRange)) {
                        firstRacer = ((Racer)candidates.elementAt(r)).racerId;
                        candidates.removeElementAt(r);
                        break;
                    }
                }
            }

            // The second pick draws from a wider window of up to 12 candidates.
            if (candidates.size() > factorySkillRange) {
                skillRange = factorySkillRange;
            } else {
                skillRange = candidates.size()-1;
            }
            if (skillRange >= 0) {
                for (r = MathUtil.randomUpTo(skillRange); ; r = MathUtil.randomUpTo(skillRange)) {
                    secondRacer = ((Racer)candidates.elementAt(r)).racerId;
                    candidates.removeElementAt(r);
                    break;
                }
                // Packs the first racer into the high byte and the second into the low byte, so
                // racers 3 and 7 give 0x0307; a team reached after the candidates run out keeps
                // its old value.
                ranked[i].assignments = (short)((firstRacer<<8) + (secondRacer&0xff));
            }
        }
    }

    public void collectIncome() {
        // An assignments value of -1 skips income entirely.
        if (this.assignments == -1) return;
        // Rank 20 or above earns nothing; rank must be at least 1 for the table lookup.
        if (this.rank >= 20) return;

        Racer[] racers = Racer.loadAll();
        // The table column is rank - 1, so rank 1 reads column 0; the share is a fifth of that
        // entry, so 500 gives 100.
        int share = GameConfig.sponsorTable[0][this.rank-1] / 5;

        Racer racer = null;

        int lowRacerId = this.assignments & 0xff;
        if (lowRacerId > 0) {
            racer = racers[lowRacerId - 1];
        }

        // the high-byte racer, if any, takes precedence
        int hiRacerId = (this.assignments & 0xff00) >> 8;
        if (hiRacerId > 0) {
            racer = racers[hiRacerId - 1];
        }
        // A member without racers pays no racer share.
        if (racer != null) racer.money += share;
        // The profile and member payouts happen whether or not a racer was found.
        PlayerSave.getInstance().profile.money += share;
        // Owning a car quadruples the profile money gain in total.
        if (PlayerSave.getInstance().ownsCar) PlayerSave.getInstance().profile.money += share * 3;

        // With a share of 100, the racer gains 100, the profile 100 (or 400 with a car) and the
        // member 300.
        this.money += 3 * share;
    }
}
