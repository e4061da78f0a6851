/*
 * Drives the career model directly under the emulator, calling PlayerSave, Season, TeamMember and
 * Racer in the order the game's career code uses. The main test runs a six-race season, storing
 * the save and reloading it before each race. It then checks the series results, the standings and
 * a save and load round trip. The other tests each check one rule: offers, drivers running out,
 * the signing bonus, pending purchases, season-end income, selling cars and team prizes. Every
 * test begins with newCareer, which resets the shared PlayerSave and Season instances.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Career model: a season driven the way GameModel's career code drives it, and the rules it rests on. */
public class CareerSeasonTest {
    static final String STORE = "RDO_CAREER_SAVE";

    @BeforeClass
    public static void phone() throws Exception {
        EmulatorSupport.start();
        EmulatorSupport.cacheResources();
    }

    /** New career as GameModel.4 starts it: names, reset, ranks, team table. */
    static PlayerSave newCareer() {
        PlayerSave player = PlayerSave.getInstance();
        player.racerName = "Tester";
        player.reset();
        Racer.clearCache();
        Racer[] drivers = Racer.loadAll();
        // Driver i gets rank countWithPlayer - i, so the first driver and the player both start at
        // countWithPlayer.
        for (int i = 0; i < drivers.length; i++) {
            drivers[i].rank = Racer.countWithPlayer - i;
        }
        player.rank = Racer.countWithPlayer;
        player.profile.racerName = player.racerName;
        Season.getInstance().initTeams();
        return player;
    }

    /** The grid of the current race in seat order (player's team first); used as the finishing order. */
    static int[] raceOrder(Season season) {
        EventInfo event = season.getCurrentEvent();
        // Two seats per slot: the high byte of assignments is the first seat and the low byte the
        // second, so 0x0305 gives racers 3 and 5. Seat 0 is the player, whose team comes first, so
        // this order as a finish makes the player win.
        int[] order = new int[event.slots.length * 2];
        for (int j = 0; j < event.slots.length; j++) {
            int seats = season.teams[event.slots[j]].assignments;
            order[2 * j] = (seats & 0xff00) >> 8;
            order[2 * j + 1] = seats & 0xff;
        }
        return order;
    }

    static void store(Season season) {
        assertTrue(RecordStoreUtil.saveRecordStore(STORE, season.save()));
    }

    @Test
    public void seasonRunsThroughTheModel() {
        PlayerSave player = newCareer();
        Season season = Season.getInstance();
        // The first offer in the player's region for up to level 4 matches the player's licence.
        TeamMember team = season.findTeams(player.region, 4)[0];
        assertEquals(player.licence, team.level);
        player.setTeam(team);

        // Same order as the game: new season, racers placed on teams, year advanced, championships
        // for the team's level picked, then the series committed and stored.
        season.newSeason();
        TeamMember.assignRacers(season.teams, Racer.loadAll());
        season.year++;
        Championship[][] rows = season.loadChampionships(team.level);
        player.pickChampionships(rows);
        season.commitSeries();
        store(season);
        // The player holds the team's first seat, shown by a 0 high byte.
        assertEquals(0, (team.assignments & 0xff00) >> 8);
        // the simulated groups race in every period, so each period's record pays racers
        ConfigParser record = new ConfigParser();
        record.load(season.save());
        record.load(record.getBytes("record", 0));
        for (int p = 0; p < 6; p++) {
            ConfigParser period = new ConfigParser();
            period.load(record.getBytes("period", p));
            assertFalse(period.getString("money", 0).matches("[0,]*"));
        }

        for (int race = 0; race < 6; race++) {
            // Each race starts from the stored record, so the season must survive six saves and
            // loads.
            Racer.clearCache();
            season.load(RecordStoreUtil.readRecord(STORE, null));
            int[] order = raceOrder(season);
            assertEquals(0, order[0]);
            // advancePeriod returns the new period, 1 after the first race up to 6.
            assertEquals(race + 1, season.advancePeriod(order));
            store(season);
        }
        // 6 wins of 100, two team titles (150/5 each): the licence rises at 600
        assertEquals(660, player.reputation);
        assertEquals(2, player.licence);
        assertTrue(player.licenceRaised);
        // signing 10000, 6 x 5000 prize money, 2 x 25000/5 team bonus
        assertEquals(50000, player.profile.money);

        Racer.clearCache();
        season.load(RecordStoreUtil.readRecord(STORE, null));
        assertEquals(6, season.period);
        assertEquals(17, season.getCurrentGame().id);
        int[] order = raceOrder(season);
        // The series results move the period to 7 and put the player's team first in the playoff.
        // They also add 300 reputation and 70000 money, that is 50000 plus 100000 split five ways.
        season.addSeriesResults(order);
        assertEquals(7, season.period);
        assertEquals(team.id, season.playoff.teamIds[0]);
        assertEquals(660 + 300, player.reputation);
        assertEquals(50000 + 50000 + 100000 / 5, player.profile.money);

        // Racers sorted by money, descending, include the player's profile besides the loaded
        // drivers; the loop also finds the player's place.
        Racer[] drivers = season.getSortedRacers();
        assertEquals(Racer.loadAll().length + 1, drivers.length);
        int place = 0;
        for (int i = 1; i < drivers.length; i++) {
            assertTrue(drivers[i - 1].money >= drivers[i].money);
            place = drivers[i] == player.profile ? i : place;
        }
        assertEquals(player.profile, drivers[place]);
        TeamMember[] teams = season.getRankedTeams();
        // Team 0 is left out of the ranking, hence one team fewer than the table.
        assertEquals(season.teams.length - 1, teams.length);
        for (int i = 1; i < teams.length; i++) {
            assertTrue(teams[i - 1].money >= teams[i].money);
            assertTrue(teams[i].id != 0);
        }

        // Saving, loading and saving again gives the same text, and the player's team points at
        // the reloaded table entry itself.
        byte[] saved = season.save();
        season.load(saved);
        assertEquals(new String(saved), new String(season.save()));
        assertSame(season.teams[team.id], player.currentTeam);
        assertEquals(0, (player.currentTeam.assignments & 0xff00) >> 8);
    }

    @Test
    public void offersComeOnlyFromTheRegionAndLevels() {
        newCareer();
        for (int region = 1; region <= 3; region++) {
            TeamMember[] offers = Season.getInstance().findTeams(region, 2);
            // Each of regions 1 to 3 offers two teams of level 2 or below; region 9 gives null.
            assertEquals(2, offers.length);
            for (int i = 0; i < offers.length; i++) {
                assertEquals(region, offers[i].region);
                assertTrue(offers[i].level <= 2);
            }
        }
        assertNull(Season.getInstance().findTeams(9, 4));
    }

    @Test
    public void teamsLeftWhenTheDriversRunOutGetNone() {
        newCareer();
        TeamMember[] teams = Season.getInstance().teams;
        Racer[] drivers = Racer.loadAll();
        // three drivers for the twelve teams: the first team served takes two, the others none
        TeamMember.assignRacers(teams, new Racer[] {drivers[0], drivers[1], drivers[2]});
        int served = 0;
        for (int i = 1; i < teams.length; i++) {
            served += teams[i].assignments != 0 ? 1 : 0;
        }
        assertEquals(1, served);
    }

    @Test
    public void joiningATeamPaysTheSigningBonus() {
        PlayerSave player = newCareer();
        TeamMember team = Season.getInstance().teams[1];
        // Rank 5 gives (countWithPlayer - 4) * 10000, one 10000 less per place below first.
        player.rank = 5;
        player.setTeam(team);
        assertEquals((Racer.countWithPlayer - 4) * 10000, player.profile.money);
        assertEquals(-1, team.assignments);
        assertSame(team, player.currentTeam);
    }

    @Test
    public void pendingPurchasesAreCommittedAndPaid() {
        PlayerSave player = newCareer();
        player.money = 1000000;
        Car car = new Car(1);
        Racer hired = new Racer(5);
        player.setTeamName("Own Team");
        player.selectLevel(2);
        player.buyCar(car.id << 8);
        player.selectMember(5);
        player.addChampionship(new Championship(1));
        // Level 2 costs 40000; the championship adds nothing to the pending cost.
        int total = 40000 + car.price + hired.salary;
        assertEquals(total, player.pendingCost);
        assertTrue(player.hasSurplusMoney());

        // commitPending returns what it paid and applies the name, level, hired racer (5 in
        // assignments) and car to team 0.
        assertEquals(total, player.commitPending());
        assertEquals(0, player.pendingCost);
        TeamMember own = Season.getInstance().teams[0];
        assertSame(own, player.currentTeam);
        assertEquals("Own Team", own.name);
        assertEquals(2, own.level);
        assertEquals(5, own.assignments);
        assertEquals(car.id << 8, own.car);
        assertNull(player.pendingItems);

        // a commit without a car purchase keeps the owned cars and the team car
        player.setTeamName("Renamed");
        player.commitPending();
        assertEquals("Renamed", own.name);
        assertEquals(car.id << 8, own.car);
        assertArrayEquals(new int[] {car.id << 8}, player.carIds);

        // With 10 money level 4 can't be paid: 0 is charged and the pending items stay.
        player.money = 10;
        player.selectLevel(4);
        assertEquals(0, player.commitPending());
        assertNotNull(player.pendingItems);
    }

    @Test
    public void seasonEndIncomeFollowsTheRank() {
        PlayerSave player = newCareer();
        Racer[] racers = Racer.loadAll();
        TeamMember team = Season.getInstance().teams[1];
        team.assignments = (short) ((3 << 8) + 4);
        team.money = 0;
        team.rank = 2;
        // At rank 2 a share is a fifth of sponsorTable[0][1]; the team gets three shares, and the
        // player and racer 3 (racers[2]) one each.
        int share = GameConfig.sponsorTable[0][1] / 5;
        int before = racers[2].money;
        team.collectIncome();
        assertEquals(3 * share, team.money);
        assertEquals(share, player.profile.money);
        assertEquals(before + share, racers[2].money);

        // Rank 20 and assignments -1 both add nothing to the team, which stays at three shares.
        team.rank = 20;
        team.collectIncome();
        team.rank = 2;
        team.assignments = -1;
        team.collectIncome();
        assertEquals(3 * share, team.money);
        // a member without racers still earns the team's and the player's share
        team.assignments = 0;
        team.collectIncome();
        assertEquals(6 * share, team.money);
        assertEquals(2 * share, player.profile.money);
    }

    @Test
    public void carsAreSoldAtGameOver() {
        PlayerSave player = newCareer();
        player.ownsCar = true;
        player.carIds = new int[] {1 << 8, (2 << 8) + 1};
        player.money = 0;
        // With no money the minimum can't be met; the two cars sell together for three quarters of
        // their prices, and ownership and the car list are cleared.
        assertFalse(player.canAffordMinimum());
        player.settleCars();
        assertEquals((new Car(1).price + new Car(2).price) * 3 / 4, player.money);
        assertFalse(player.ownsCar);
        assertNull(player.carIds);
    }

    @Test
    public void teamPrizesSkipEmptyPlaces() {
        PlayerSave player = newCareer();
        Award award = new Award(6);
        TeamMember first = Season.getInstance().teams[1];
        first.assignments = (short) ((1 << 8) + 2);
        first.money = 0;
        // The null second and third places are skipped; the first team gets three fifths of 25000,
        // i.e. 15000, and the player, not seated there, gets nothing.
        award.applyRacerBonuses(new TeamMember[] {first, null, null});
        assertEquals(25000 * 3 / 5, first.money);
        assertEquals(0, player.profile.money);
    }
}
