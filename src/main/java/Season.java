/*
 * Keeps one season of a racing career: a team table whose slot 0 is a placeholder, the player's
 * championships laid out over six periods, and one tagged text record per period of money earned.
 * initTeams and newSeason prepare the teams, and once games is set, commitSeries simulates the
 * events not led by the player's team and stores each period's record. advancePeriod then merges
 * the player's own results into the current period's record and steps period forward. From the
 * sixth period on, getCurrentGame, getCurrentEvent and addSeriesResults turn to the playoff. load
 * and save move this state to and from tagged text through ConfigParser, and the first
 * loadChampionships call fills the static scheduleCount that commitSeries needs.
 */
import java.util.Vector;

public class Season {
   /**
    * Created lazily by getInstance. The private constructor leaves that as the only way to obtain
    * a Season, so all callers share this state.
    */
   private static Season instance;
   /**
    * Slot 0 is a placeholder team and the rest come from TeamMember.loadTeams. scoreEvent,
    * advancePeriod and commitSeries index this array with team ids, so each team's id is expected
    * to match its position.
    */
   public TeamMember[] teams;
   /**
    * Set by newSeason or load. pickRivals, commitSeries, advancePeriod and save read it, so one of
    * those two must run before them.
    */
   private PlayerSave player;
   /**
    * One byte array per period holding that period's tagged result record. commitSeries or load
    * builds it, advancePeriod replaces it entry by entry, and save writes it back.
    */
   private Vector periods;
   public byte year;
   /**
    * Index of the current period. Values 0 to 5 select a regular event, and from 6 on
    * getCurrentEvent and getCurrentGame switch to the playoff.
    */
   public byte period;
   /**
    * The player's championships in calendar order. Their event counts, laid end to end, give the
    * periods each one covers.
    */
   public Championship[] games;
   /**
    * Number of schedule lines. The first loadChampionships call fixes it, and commitSeries uses it
    * to split the schedules into four level blocks.
    */
   private static int scheduleCount;
   /**
    * Set by getCurrentGame once the regular periods are over, or by addSeriesResults with the
    * ranked finalists.
    */
   public Championship playoff;

   public static Season getInstance() {
      if (instance == null) {
         instance = new Season();
      }

      return instance;
   }

   private Season() {
   }

   /**
    * Builds teams as a placeholder followed by the loaded teams, so each loaded team sits one
    * position higher than in the loaded list.
    */
   public void initTeams() {
      TeamMember[] loaded = TeamMember.loadTeams();
      TeamMember[] withPlaceholder = new TeamMember[loaded.length + 1];
      // slot 0 holds a placeholder team without racers
      TeamMember placeholder = new TeamMember();
      // An assignments value of -1 marks the placeholder. addSeriesResults relies on it to leave
      // this slot out of the final.
      placeholder.assignments = -1;
      withPlaceholder[0] = placeholder;

      for (int i = 0; i < loaded.length; i++) {
         withPlaceholder[i + 1] = loaded[i];
         // Ranks count down from the front of the loaded list. With 10 loaded teams, the first
         // gets rank 10 and the last gets rank 1.
         loaded[i].rank = (short) (loaded.length - i);
      }

      this.teams = withPlaceholder;
   }

   /**
    * Collects teams, slot 0 excluded, whose region matches exactly and whose level is at most
    * maxLevel, in table order. It returns null rather than an empty array when nothing matches, so
    * callers must check for null.
    */
   public TeamMember[] findTeams(int region, int maxLevel) {
      Vector found = new Vector();

      for (int i = 1; i < this.teams.length; i++) {
         if (this.teams[i].region == region && this.teams[i].level <= maxLevel) {
            found.addElement(this.teams[i]);
         }
      }

      TeamMember[] result = null;
      if (found.size() > 0) {
         result = new TeamMember[found.size()];

         for (int i = 0; i < result.length; i++) {
            result[i] = (TeamMember)found.elementAt(i);
         }
      }

      return result;
   }

   /**
    * The player's own team keeps its racer assignments. Every other team has them cleared, and all
    * team points restart at zero.
    */
   public void newSeason() {
      // Cached here because pickRivals and commitSeries read this.player rather than fetching the
      // instance again.
      this.player = PlayerSave.getInstance();

      for (int i = 1; i < this.teams.length; i++) {
         if (this.teams[i] != this.player.currentTeam) {
            this.teams[i].assignments = 0;
         }

         this.teams[i].points = 0;
      }

      // Slot 0 is outside the loop, so its points are cleared separately.
      if (this.teams[0] != null) {
         this.teams[0].points = 0;
      }

      this.period = 0;
   }

   // the player's team followed by two random distinct teams of the same level
   private int[] pickRivals() {
      int[] ids = new int[3];
      int count = 0;
      ids[count++] = PlayerSave.getInstance().currentTeam.id;
      int previous = -1;

      // Slots 1 and 2 each get a different team of the player's level. At least two other teams
      // must share that level, or the search below never finishes.
      for (int slot = 1; slot <= 2; slot++) {
         int index = MathUtil.randomUpTo(this.teams.length - 1);

         // Rejects slot 0, the player's team, a team of another level, and the team already picked
         // for slot 1. A rejected index steps forward one place and is redrawn at random when it
         // runs past the end of the table.
         while (index < this.teams.length
            && (
               this.teams[index] == this.player.currentTeam
                  || index <= 0
                  || this.teams[index].level != this.player.currentTeam.level
                  || previous == index
            )) {
            if (++index >= this.teams.length) {
               index = MathUtil.randomUpTo(this.teams.length - 1);
            }
         }

         // Only the slot 1 pick needs remembering, since there are just two random slots.
         previous = index;
         ids[slot] = this.teams[index].id;
      }

      return ids;
   }

   // simulates the events of all other teams and stores each period's results
   public void commitSeries() {
      ConfigParser parser = new ConfigParser();
      // The same racers array is passed to every scoreEvent call, and its money values are read
      // back after each period is scored. So earnings from one period land in that period's
      // record.
      Racer[] racers = Racer.loadAll();
      // Six periods in a season. A championship's firstPeriod is 1-based, so period p lives at
      // index p-1.
      Vector[] byPeriod = new Vector[6];

      for (int i = 0; i < byPeriod.length; i++) {
         byPeriod[i] = new Vector();
      }

      // Each of the player's games gets its own pickRivals call, so different games can face
      // different rivals. Slot 0 of every trio is the player's team.
      for (int g = 0; g < this.games.length; g++) {
         int[] rivals = this.pickRivals();
         this.games[g].teamIds = rivals;
         // Events are built on first use only. Games whose events are already set keep them.
         if (this.games[g].events == null) {
            this.games[g].init();
         }

         for (int e = 0; e < this.games[g].eventCount; e++) {
            this.games[g].events[e].slots = rivals;
            // Example: a game with firstPeriod 3 and two events files them at indices 2 and 3.
            byPeriod[this.games[g].firstPeriod + e - 1].addElement(this.games[g].events[e]);
         }

         // An entry with eventId 0 is the championship finale. scoreEvent treats it as the point
         // where team totals are ranked and awarded. It is filed under the game's last period,
         // firstPeriod-1+eventCount-1.
         EventInfo finale = new EventInfo();
         finale.awardId = this.games[g].awardId;
         finale.slots = rivals;
         // Example: firstPeriod 3 with two events puts the finale at index 3, in the same period
         // as the last event.
         byPeriod[this.games[g].firstPeriod - 1 + (this.games[g].eventCount - 1)].addElement(finale);
      }

      // Collects every team except slot 0 and the three teams of the first game. These are
      // simulated below in groups of up to three.
      Vector remaining = new Vector();

      for (int i = 1; i < this.teams.length; i++) {
         if (this.teams[i].id != this.games[0].teamIds[0]
            && this.teams[i].id != this.games[0].teamIds[1]
            && this.teams[i].id != this.games[0].teamIds[2]) {
            remaining.addElement(this.teams[i]);
         }

         // Money is cleared for slots 1 and up so the per-period totals written below start from
         // zero. Slot 0 is not touched here.
         this.teams[i].money = 0;
      }

      // This call must come before perLevel is computed, because it fills the static scheduleCount on
      // first use.
      Championship[][] schedules = this.loadChampionships(0);
      int[] group = null;
      int groupSize = 0;
      // minLevel tracks the lowest level in the group being built. It starts from 4, the last of
      // the four level blocks.
      int minLevel = 4;
      int perLevel = scheduleCount / 4;

      while (remaining.size() > 0) {
         // While more than five teams remain the draw is randomUpTo(5). With five or fewer it is
         // randomUpTo(size - 1).
         int pickRange = remaining.size() > 5 ? 5 : remaining.size() - 1;
         TeamMember team = (TeamMember)remaining.elementAt(MathUtil.randomUpTo(pickRange));
         if (minLevel > team.level) {
            minLevel = team.level;
         }

         if (group == null) {
            // Groups have three teams unless fewer remain, so the last group may hold one or two.
            // Example: eight remaining teams form groups of 3, 3 and 2.
            if (remaining.size() > 2) {
               group = new int[3];
            } else {
               group = new int[remaining.size()];
            }

            groupSize = 0;
         }

         group[groupSize++] = team.id;
         remaining.removeElement(team);
         // Filling continues until the group has three teams or the list is empty. Only then is a
         // schedule chosen for it.
         if (groupSize < 3 && remaining.size() != 0) {
            continue;
         }

         // The schedule block is chosen by the lowest level in the group, so a mixed group races
         // in the block of that level.
         Championship[] schedule = schedules[(minLevel - 1) * perLevel + MathUtil.randomUpTo(perLevel - 1)];

         // Each championship of the chosen schedule gets one entry per event plus a finale, all
         // with the group as slots. Entries are filed by the firstPeriod that loadChampionships
         // assigned.
         for (int c = 0; c < schedule.length; c++) {
            for (int e = 0; e < schedule[c].eventCount; e++) {
               EventInfo info = new EventInfo();
               info.eventId = schedule[c].events[e].eventId;
               info.slots = group;
               info.awardId = schedule[c].events[e].awardId;
               byPeriod[schedule[c].firstPeriod - 1 + e].addElement(info);
            }

            EventInfo finale = new EventInfo();
            finale.slots = group;
            finale.awardId = schedule[c].awardId;
            byPeriod[schedule[c].firstPeriod - 1 + (schedule[c].eventCount - 1)].addElement(finale);
         }

         // Reset so the next pass starts a new group at level 4.
         group = null;
         minLevel = 4;
      }

      StringBuffer buffer = new StringBuffer();
      // periods is rebuilt from scratch here, replacing whatever load or an earlier call left.
      this.periods = new Vector();

      for (int p = 0; p < byPeriod.length; p++) {
         for (int e = 0; e < byPeriod[p].size(); e++) {
            EventInfo info = (EventInfo)byPeriod[p].elementAt(e);
            // Entries led by the player's team, its finales included, are skipped. advancePeriod
            // handles them with the player's real results.
            if (info != null && info.slots[0] != this.player.currentTeam.id) {
               this.scoreEvent(info, racers);
            }
         }

         // Record layout read back by advancePeriod: an event id and an empty rank inside game,
         // then two money lists. The first list is for racers and the second for teams.
         buffer.setLength(0);
         parser.appendTag(buffer, "game", true);
         parser.appendTag(buffer, "event", true);
         // The player's games are filed first, so the first entry of a period is normally the
         // player's event. An empty period writes 0.
         buffer.append(byPeriod[p].size() == 0 ? 0 : ((EventInfo)byPeriod[p].firstElement()).eventId);
         parser.appendTag(buffer, "event", false);
         parser.appendTag(buffer, "rank", true);
         parser.appendTag(buffer, "rank", false);
         parser.appendTag(buffer, "game", false);
         parser.appendTag(buffer, "award", true);
         parser.appendTag(buffer, "racer", true);
         parser.appendTag(buffer, "money", true);
         // The leading 0 is the player's slot, since advancePeriod adds the player's earnings
         // later.
         buffer.append(0).append(',');

         // Each racer's money is written and then cleared, so every record holds only what was
         // earned in that period.
         for (int r = 0; r < racers.length; r++) {
            buffer.append(racers[r].money);
            racers[r].money = 0;
            if (r < racers.length - 1) {
               buffer.append(',');
            }
         }

         parser.appendTag(buffer, "money", false);
         parser.appendTag(buffer, "racer", false);
         parser.appendTag(buffer, "team", true);
         parser.appendTag(buffer, "money", true);

         // Team money, slot 0 included, is written and cleared the same way.
         for (int t = 0; t < this.teams.length; t++) {
            buffer.append(this.teams[t].money);
            this.teams[t].money = 0;
            if (t < this.teams.length - 1) {
               buffer.append(',');
            }
         }

         parser.appendTag(buffer, "money", false);
         parser.appendTag(buffer, "team", false);
         parser.appendTag(buffer, "award", false);
         String text = buffer.toString();
         this.periods.addElement(text.getBytes());
      }

      // After simulation, money is restored to each racer's salary.
      for (int r = 0; r < racers.length; r++) {
         racers[r].money = racers[r].salary;
      }
   }

   /**
    * Shuffles the entrants into a random finishing order and applies the award's stat bonuses. For
    * a finale (eventId 0), it also ranks the teams by total points and applies team bonuses.
    */
   private void scoreEvent(EventInfo event, Racer[] racers) {
      Vector entrants = new Vector();
      int first = 0;
      int second = 0;

      // The low byte of assignments is the team's first racer and the high byte its second, both
      // 1-based. Example: 0x0503 enters racers[2] and racers[4].
      for (int i = 0; i < event.slots.length; i++) {
         first = this.teams[event.slots[i]].assignments & 255;
         entrants.addElement(racers[--first]);
         second = (this.teams[event.slots[i]].assignments & 0xff00) >> 8;
         entrants.addElement(racers[--second]);
      }

      int filled = 0;
      Racer[] order = new Racer[entrants.size()];

      // Random draws without replacement build the finishing order, and the last remaining racer
      // takes the final place.
      while (entrants.size() > 1) {
         int pick = MathUtil.randomUpTo(entrants.size() - 1);
         order[filled++] = (Racer)entrants.elementAt(pick);
         entrants.removeElementAt(pick);
      }

      order[filled] = (Racer)entrants.lastElement();
      Award award = new Award(event.awardId);
      award.applyStatBonuses(order);
      if (event.eventId == 0) {
         TeamMember[] ranked = new TeamMember[event.slots.length];

         // Each team total gets both racers' points, and ranked is then ordered by these totals.
         for (int i = 0; i < event.slots.length; i++) {
            first = this.teams[event.slots[i]].assignments & 255;
            first--;
            this.teams[event.slots[i]].points += racers[first].points;
            // A racer's points are cleared once added to the team's points, so they are counted
            // only once.
            racers[first].points = 0;
            second = (this.teams[event.slots[i]].assignments & 0xff00) >> 8;
            second--;
            this.teams[event.slots[i]].points += racers[second].points;
            racers[second].points = 0;
            ranked[i] = this.teams[event.slots[i]];
         }

         if (ranked.length > 1) {
            // Sorts by points in descending order. Ties keep their slot order.
            for (int i = 0; i < ranked.length - 1; i++) {
               for (int j = i; j >= 0; j--) {
                  if (ranked[j].points < ranked[j + 1].points) {
                     TeamMember swap = ranked[j];
                     ranked[j] = ranked[j + 1];
                     ranked[j + 1] = swap;
                  }
               }
            }
         }

         // Team bonuses are given in ranked order, highest points first.
         award.applyRacerBonuses(ranked);
      }
   }

   /**
    * Restores the state save writes: team assignments from team, the calendar and games from
    * calender, the player from player, and rank and money lists plus period records from record.
    * Team and racer counts must match the data, because every list is indexed straight by
    * position.
    */
   public void load(byte[] buf) {
      ConfigParser parser = new ConfigParser();
      parser.load(buf);
      ConfigParser section = new ConfigParser();
      section.load(parser.getBytes("team", 0));
      int groupCount = section.countOf("group");
      // The table is sized by the saved group count. That count must be at least one more than the
      // number of loaded teams for the copy below to fit.
      this.teams = new TeamMember[groupCount];
      TeamMember[] loaded = TeamMember.loadTeams();
      System.arraycopy(loaded, 0, this.teams, 1, loaded.length);
      // A fresh placeholder. The loop overwrites its assignments from group 0.
      this.teams[0] = new TeamMember();

      for (int i = 0; i < groupCount; i++) {
         TeamMember team = this.teams[i];

         String[] parts = StringUtils.splitTrimmed(section.getString("group", i), ',');
         // Each group is "low,high". Example: "3,5" gives (5<<8)+3 = 1283, and the placeholder's
         // "-1,-1" gives -256+255 = -1.
         team.assignments = (short)((Integer.parseInt(parts[1]) << 8) + (Integer.parseInt(parts[0]) & 255));
      }

      section.load(parser.getBytes("calender", 0));
      this.year = Byte.parseByte(section.getString("year", 0));
      this.period = Byte.parseByte(section.getString("period", 0));
      int gameTotal = section.countOf("game");
      this.games = new Championship[gameTotal];
      // Games without a stored first period are placed back to back from period 1. Example: games
      // of 2 and 3 events start at periods 1 and 3.
      int nextStart = 1;

      for (int g = 0; g < gameTotal; g++) {
         int championshipId = section.getInt("championship", 0, g);
         Championship game = new Championship(championshipId);

         String[] teamParts = StringUtils.splitTrimmed(section.getString("team", g), ',');
         int[] teamIds = new int[teamParts.length];

         for (int i = 0; i < teamParts.length; i++) {
            teamIds[i] = Integer.parseInt(teamParts[i]);
         }

         game.teamIds = teamIds;
         String[] pointParts = StringUtils.splitTrimmed(section.getString("point", g), ',');
         int[] points = new int[pointParts.length];

         for (int i = 0; i < pointParts.length; i++) {
            points[i] = Integer.parseInt(pointParts[i]);
         }

         game.points = points;
         game.setEventList(section.getString("event", g));
         String[] trackParts = StringUtils.splitTrimmed(section.getString("track", g), ',');
         int trackId = 0;

         // Track ids and slots are set for each event. The track list must not be longer than the
         // event list built by setEventList.
         for (int i = 0; i < trackParts.length; i++) {
            trackId = Integer.parseInt(trackParts[i]);
            game.events[i].trackId = trackId;
            game.events[i].slots = teamIds;
         }

         // When setEventList leaves eventCount at 0, the number of tracks is used instead.
         if (game.eventCount == 0) {
            game.eventCount = (byte)trackParts.length;
         }

         if (game.firstPeriod == 0) {
            game.firstPeriod = (byte)nextStart;
            nextStart += game.eventCount;
         }

         this.games[g] = game;
      }

      byte[] playerData = parser.getBytes("player", 0);
      this.player = PlayerSave.getInstance();
      this.player.parseRacer(playerData);
      section.load(parser.getBytes("record", 0));
      String[] ranks = StringUtils.splitTrimmed(section.getString("rank", 0), ',');
      String[] money = StringUtils.splitTrimmed(section.getString("money", 0), ',');
      // Entry 0 of the rank and money lists belongs to the player, and the rest belong to racers
      // in order.
      int racerTotal = ranks.length;
      // countWithPlayer must be set before loadAll so that the racer count matches the record.
      Racer.countWithPlayer = racerTotal;
      Racer[] racers = Racer.loadAll();
      this.player.rank = Integer.parseInt(ranks[0]);
      this.player.profile.money = Integer.parseInt(money[0]);

      for (int i = 1; i < racerTotal; i++) {
         racers[i - 1].rank = Integer.parseInt(ranks[i]);
         racers[i - 1].reputation = 0;
         racers[i - 1].money = Integer.parseInt(money[i]);
      }

      // The second rank and money entries hold one value per team, slot 0 first.
      String[] teamRanks = StringUtils.splitTrimmed(section.getString("rank", 1), ',');
      String[] teamMoney = StringUtils.splitTrimmed(section.getString("money", 1), ',');

      for (int i = 0; i < this.teams.length; i++) {
         this.teams[i].rank = Short.parseShort(teamRanks[i]);
         this.teams[i].rating = 0;
         this.teams[i].money = Integer.parseInt(teamMoney[i]);
      }

      // Period records are kept as raw bytes, ready for advancePeriod.
      this.periods = new Vector();
      int periodCount = section.countOf("period");

      for (int i = 0; i < periodCount; i++) {
         byte[] periodData = section.getBytes("period", i);
         this.periods.addElement(periodData);
      }
   }

   /**
    * Writes the sections load reads, in the same order: team groups, the calendar with its games,
    * player details, then the record of ranks, money and periods.
    */
   public byte[] save() {
      ConfigParser parser = new ConfigParser();
      StringBuffer buffer = new StringBuffer();
      parser.appendTag(buffer, "team", true);
      int count = 0;

      for (int i = 0; i < this.teams.length; i++) {
         parser.appendTag(buffer, "group", true);
         // Bytes are signed, so a value above 127 is written as a negative number. load masks the
         // low byte, and the shifted negative high byte fills the top bits, which gives back the
         // same short.
         byte low = (byte)(this.teams[i].assignments & 255);
         byte high = (byte)((this.teams[i].assignments & 0xff00) >> 8);
         buffer.append(low).append(',').append(high);
         parser.appendTag(buffer, "group", false);
      }

      parser.appendTag(buffer, "team", false);
      parser.appendTag(buffer, "calender", true);
      parser.appendTag(buffer, "year", true);
      buffer.append(this.year);
      parser.appendTag(buffer, "year", false);
      parser.appendTag(buffer, "period", true);
      buffer.append(this.period);
      parser.appendTag(buffer, "period", false);

      for (int g = 0; g < this.games.length; g++) {
         parser.appendTag(buffer, "game", true);
         Championship game = this.games[g];
         parser.appendTag(buffer, "championship", true);
         buffer.append(game.id);
         parser.appendTag(buffer, "championship", false);
         parser.appendTag(buffer, "team", true);

         for (int i = 0; i < game.teamIds.length; i++) {
            buffer.append(game.teamIds[i]);
            if (i < game.teamIds.length - 1) {
               buffer.append(',');
            }
         }

         parser.appendTag(buffer, "team", false);
         parser.appendTag(buffer, "event", true);

         for (int e = 0; e < game.eventCount; e++) {
            buffer.append(game.events[e].eventId);
            if (e < game.eventCount - 1) {
               buffer.append(',');
            }
         }

         parser.appendTag(buffer, "event", false);
         parser.appendTag(buffer, "track", true);

         for (int e = 0; e < game.eventCount; e++) {
            buffer.append(game.events[e].trackId);
            if (e < game.eventCount - 1) {
               buffer.append(',');
            }
         }

         parser.appendTag(buffer, "track", false);
         parser.appendTag(buffer, "point", true);

         // One point value is written per team, and "0" is used when points is null, so load
         // always finds a full list.
         for (int i = 0; i < game.teamIds.length; i++) {
            if (game.points != null) {
               buffer.append(game.points[i]);
            } else {
               buffer.append('0');
            }

            if (i < game.teamIds.length - 1) {
               buffer.append(',');
            }
         }

         parser.appendTag(buffer, "point", false);
         parser.appendTag(buffer, "game", false);
      }

      parser.appendTag(buffer, "calender", false);
      // Player details go in a nested player section, which load hands to parseRacer.
      parser.appendTag(buffer, "player", true);
      parser.appendTag(buffer, "avatar", true);
      buffer.append(this.player.avatar);
      parser.appendTag(buffer, "avatar", false);
      parser.appendTag(buffer, "name", true);
      buffer.append(this.player.racerName);
      parser.appendTag(buffer, "name", false);
      parser.appendTag(buffer, "region", true);
      buffer.append(this.player.regionName);
      parser.appendTag(buffer, "region", false);
      parser.appendTag(buffer, "salary", true);
      buffer.append(this.player.salary);
      parser.appendTag(buffer, "salary", false);
      parser.appendTag(buffer, "money", true);
      buffer.append(this.player.money);
      parser.appendTag(buffer, "money", false);
      parser.appendTag(buffer, "reputation", true);
      buffer.append(this.player.reputation);
      parser.appendTag(buffer, "reputation", false);
      parser.appendTag(buffer, "car", true);
      if (this.player.carIds != null) {
         for (int i = 0; i < this.player.carIds.length; i++) {
            buffer.append(this.player.carIds[i]);
            if (i < this.player.carIds.length - 1) {
               buffer.append(',');
            }
         }
      }

      parser.appendTag(buffer, "car", false);
      parser.appendTag(buffer, "team", true);
      parser.appendTag(buffer, "id", true);
      buffer.append(this.player.currentTeam.id);
      parser.appendTag(buffer, "id", false);
      parser.appendTag(buffer, "name", true);
      buffer.append(this.player.currentTeam.name);
      parser.appendTag(buffer, "name", false);
      parser.appendTag(buffer, "level", true);
      buffer.append(this.player.currentTeam.level);
      parser.appendTag(buffer, "level", false);
      parser.appendTag(buffer, "car", true);
      buffer.append(this.player.currentTeam.car);
      parser.appendTag(buffer, "car", false);
      parser.appendTag(buffer, "region", true);
      buffer.append(this.player.currentTeam.region);
      parser.appendTag(buffer, "region", false);
      parser.appendTag(buffer, "team", false);
      parser.appendTag(buffer, "player", false);
      parser.appendTag(buffer, "record", true);
      Racer[] racers = Racer.loadAll();
      parser.appendTag(buffer, "racer", true);
      parser.appendTag(buffer, "rank", true);
      // The player's rank leads the list, matching load, which reads index 0 for the player.
      buffer.append(this.player.rank).append(',');

      for (int r = 0; r < racers.length; r++) {
         buffer.append(racers[r].rank);
         if (r < racers.length - 1) {
            buffer.append(',');
         }
      }

      parser.appendTag(buffer, "rank", false);
      parser.appendTag(buffer, "money", true);
      // The money written here is the profile's, not the player.money written in the player
      // section.
      buffer.append(this.player.profile.money).append(',');

      for (int r = 0; r < racers.length; r++) {
         buffer.append(racers[r].money);
         if (r < racers.length - 1) {
            buffer.append(',');
         }
      }

      parser.appendTag(buffer, "money", false);
      parser.appendTag(buffer, "racer", false);
      parser.appendTag(buffer, "team", true);
      parser.appendTag(buffer, "rank", true);

      for (int i = 0; i < this.teams.length; i++) {
         buffer.append(this.teams[i].rank);
         if (i < this.teams.length - 1) {
            buffer.append(',');
         }
      }

      parser.appendTag(buffer, "rank", false);
      parser.appendTag(buffer, "money", true);

      for (int i = 0; i < this.teams.length; i++) {
         buffer.append(this.teams[i].money);
         if (i < this.teams.length - 1) {
            buffer.append(',');
         }
      }

      parser.appendTag(buffer, "money", false);
      parser.appendTag(buffer, "team", false);
      // count is reused as the number of period records.
      count = this.periods.size();

      for (int i = 0; i < count; i++) {
         parser.appendTag(buffer, "period", true);
         // Each record is trimmed before it is wrapped in a period tag.
         buffer.append(new String((byte[])this.periods.elementAt(i)).trim());
         parser.appendTag(buffer, "period", false);
      }

      parser.appendTag(buffer, "record", false);
      return buffer.toString().getBytes();
   }

   /**
    * Applies the player's event for the current period. racerIds lists the entrants in the order
    * passed to applyStatBonuses and written to rank; 0 stands for the player's profile and any
    * other n means racers[n-1]. The stored money is credited and the current game's team points
    * are updated. On the game's last event, team bonuses are paid. The period record is then
    * rewritten and period moves on, stopping at 6.
    */
   public int advancePeriod(int[] racerIds) {
      Racer[] entrants = new Racer[racerIds.length];
      Racer[] racers = Racer.loadAll();

      for (int i = 0; i < racerIds.length; i++) {
         if (racerIds[i] == 0) {
            // The player's points restart at zero before the bonuses for this event.
            this.player.profile.points = 0;
            entrants[i] = this.player.profile;
         } else {
            entrants[i] = racers[racerIds[i] - 1];
         }
      }

      ConfigParser parser = new ConfigParser();
      // Reads the record commitSeries or load stored for this period. Money entry 0 covers the
      // player and racers, and entry 1 covers the teams.
      parser.load((byte[])this.periods.elementAt(this.period));
      String[] racerMoney = StringUtils.splitTrimmed(parser.getString("money", 0), ',');
      // Money stored for the period is credited on top of the current values.
      this.player.profile.money = this.player.profile.money + Integer.parseInt(racerMoney[0]);

      // Racer.countWithPlayer is the length of the stored racer list, player included, so index i
      // maps to racers[i-1].
      for (int i = 1; i < Racer.countWithPlayer; i++) {
         racers[i - 1].money += Integer.parseInt(racerMoney[i]);
      }

      int[][] teamMoney = new int[2][this.teams.length];
      String[] teamMoneyParts = StringUtils.splitTrimmed(parser.getString("money", 1), ',');

      for (int i = 0; i < this.teams.length; i++) {
         teamMoney[0][i] = 0;
         // teamMoney[1] starts as the stored period earnings and is written back into the new
         // record.
         teamMoney[1][i] = Integer.parseInt(teamMoneyParts[i]);
         this.teams[i].money += teamMoney[1][i];
      }

      // An event id of 0 means the player had no event this period, so only the money above is
      // applied.
      int eventId = Integer.parseInt(parser.getString("event", 0));
      String rankText = "";
      if (eventId > 0 && entrants != null) {
         for (int i = 0; i < entrants.length; i++) {
            rankText = rankText + entrants[i].racerId;
            if (i < entrants.length - 1) {
               rankText = rankText + ',';
            }
         }

         EventInfo info = new EventInfo(eventId);
         new Award(info.awardId).applyStatBonuses(entrants);
         int gameIndex = 0;
         int eventTotal = 0;
         boolean lastOfGame = false;

         // Finds the game holding this period by summing event counts. Example: with games of 2
         // and 3 events, period 2 gives totals 2 then 5, so gameIndex is 1 and it is not the last
         // event. Period 4 reaches exactly 5, so lastOfGame is true.
         for (int i = 0; i < this.games.length; i++) {
            eventTotal += this.games[i].eventCount;
            if (eventTotal < this.period + 1) {
               gameIndex++;
            } else {
               if (eventTotal == this.period + 1) {
                  lastOfGame = true;
               }
               break;
            }
         }

         int[] teamIds = this.games[gameIndex].teamIds;
         // Sized for three teams, so the game's teamIds is expected to hold three ids.
         TeamMember[] ranked = new TeamMember[3];

         for (int t = 0; t < teamIds.length; t++) {
            ranked[t] = this.teams[teamIds[t]];
            // Each team's points start from the game's stored points, plus the points of each of
            // its racers who entered this event. The new total is written back to points so it
            // carries to the next event.
            ranked[t].points = this.games[gameIndex].points[t];

            for (int r = 0; r < entrants.length; r++) {
               int first = this.teams[teamIds[t]].assignments & 255;
               int second = (this.teams[teamIds[t]].assignments & 0xff00) >> 8;
               // Racer ids are matched against the 1-based numbers in each team's assignments.
               if (first == entrants[r].racerId || second == entrants[r].racerId) {
                  ranked[t].points += entrants[r].points;
               }
            }

            this.games[gameIndex].points[t] = ranked[t].points;
         }

         // Same descending insertion sort as in scoreEvent, so ties keep their order.
         for (int i = 0; i < ranked.length - 1; i++) {
            for (int j = i; j >= 0; j--) {
               if (ranked[j].points < ranked[j + 1].points) {
                  TeamMember swap = ranked[j];
                  ranked[j] = ranked[j + 1];
                  ranked[j + 1] = swap;
               }
            }
         }

         // On the game's last event, the record's entries for these teams become only the money
         // each gained from the team bonuses. Money before applyRacerBonuses is noted, then
         // replaced with the difference.
         if (lastOfGame) {
            for (int t = 0; t < ranked.length; t++) {
               teamMoney[1][ranked[t].id] = ranked[t].money;
            }

            new Award(this.games[gameIndex].awardId).applyRacerBonuses(ranked);

            for (int t = 0; t < ranked.length; t++) {
               teamMoney[1][ranked[t].id] = ranked[t].money - teamMoney[1][ranked[t].id];
            }
         }

         // Reputation from this event moves from the profile into the player's total.
         this.player.reputation = this.player.reputation + this.player.profile.reputation;
         this.player.profile.reputation = 0;
         // Reputation crosses the threshold for the next licence. The licence is raised by one and
         // licenceRaised is set for the badge animation.
         if (this.player.licence < GameConfig.licenceThresholds.length && this.player.reputation >= GameConfig.licenceThresholds[this.player.licence]) {
            this.player.licence++;
            this.player.licenceRaised = true;
         }
      }

      StringBuffer buffer = new StringBuffer();
      parser.appendTag(buffer, "game", true);
      parser.appendTag(buffer, "event", true);
      buffer.append(eventId);
      parser.appendTag(buffer, "event", false);
      parser.appendTag(buffer, "rank", true);
      buffer.append(rankText);
      parser.appendTag(buffer, "rank", false);
      parser.appendTag(buffer, "game", false);
      parser.appendTag(buffer, "award", true);
      parser.appendTag(buffer, "racer", true);
      parser.appendTag(buffer, "money", true);
      buffer.append(this.player.profile.money).append(',');

      for (int i = 0; i < racers.length; i++) {
         buffer.append(racers[i].money);
         if (i < racers.length - 1) {
            buffer.append(',');
         }
      }

      parser.appendTag(buffer, "money", false);
      parser.appendTag(buffer, "racer", false);
      parser.appendTag(buffer, "team", true);
      parser.appendTag(buffer, "money", true);

      for (int i = 0; i < this.teams.length; i++) {
         buffer.append(teamMoney[1][i]);
         if (i < this.teams.length - 1) {
            buffer.append(',');
         }
      }

      parser.appendTag(buffer, "money", false);
      parser.appendTag(buffer, "team", false);
      parser.appendTag(buffer, "award", false);
      String text = buffer.toString();
      // The stored record for this period is replaced, so save keeps the player's results.
      this.periods.removeElementAt(this.period);
      this.periods.insertElementAt(text.getBytes(), this.period);
      // period never passes 6 here.
      if (this.period < 6) {
         this.period++;
      }

      return this.period;
   }

   public EventInfo getCurrentEvent() {
      if (this.period < 6) {
         // Flattens the events of all games into period order. The games must hold no more than
         // six events in total.
         EventInfo[] all = new EventInfo[6];
         int count = 0;

         for (int g = 0; g < this.games.length; g++) {
            for (int e = 0; e < this.games[g].events.length; e++) {
               all[count++] = this.games[g].events[e];
            }
         }

         return all[this.period];
      } else {
         // Past the regular periods, the playoff's first event gets fresh rivals on each call.
         // playoff must already have been set.
         int[] rivals = this.pickRivals();
         this.playoff.events[0].slots = rivals;
         return this.playoff.events[0];
      }
   }

   /**
    * Player first, then all racers. Sorted by money from highest to lowest.
    */
   public Racer[] getSortedRacers() {
      Racer[] others = Racer.loadAll();
      Racer[] all = new Racer[others.length + 1];
      // The player's profile is placed first, so on equal money the player stays ahead.
      all[0] = this.player.profile;

      for (int i = 1; i < all.length; i++) {
         all[i] = others[i - 1];
      }

      // Insertion sort: pass i moves entry i+1 left past every neighbour with less money. Example:
      // money 5, 9, 7 becomes 9, 5, 7 and then 9, 7, 5.
      for (int i = 0; i < all.length - 1; i++) {
         for (int j = i; j >= 0; j--) {
            if (all[j].money < all[j + 1].money) {
               Racer swap = all[j];
               all[j] = all[j + 1];
               all[j + 1] = swap;
            }
         }
      }

      return all;
   }

   public TeamMember[] getRankedTeams() {
      // Without a car, any team with id 0 is left out and the result is sized one shorter. That
      // size assumes exactly one such team.
      int skipped = !this.player.ownsCar ? 1 : 0;
      TeamMember[] sorted = TeamMember.sortBy(this.teams, (byte)1);
      TeamMember[] result = new TeamMember[this.teams.length - skipped];
      int count = 0;

      for (int i = 0; i < sorted.length; i++) {
         if (this.player.ownsCar || sorted[i].id != 0) {
            result[count++] = sorted[i];
         }
      }

      return result;
   }

   /**
    * Walks games, adding event counts until the total reaches period+1, and returns the game
    * covering it. Example: with games of 2 and 3 events and period 2, the target is 3. The total
    * is 2 after game 0 and 5 after game 1, so game 1 is returned. When period is 6 or more, or
    * there are no games, the playoff is set up instead.
    */
   public Championship getCurrentGame() {
      int eventTotal = 0;
      int index = 0;
      int target = this.period + 1;
      Championship game = null;
      if (this.games != null && this.games.length > 0 && this.period < 6) {
         do {
            if (eventTotal >= target) {
               return game;
            }

            game = this.games[index++];
            eventTotal += game.eventCount;
         } while (index < this.games.length || eventTotal >= target);

         return null;
      } else {
         if (this.playoff == null) {
            // The playoff is created once, keyed by Championship.countChampionships().
            this.playoff = new Championship(Championship.countChampionships());
         }

         // firstPeriod and init are refreshed on every call so the playoff follows the current
         // period.
         this.playoff.firstPeriod = (byte)target;
         this.playoff.init();
         return this.playoff;
      }
   }

   /**
    * Resolves the season final. racerIds uses the same ids as advancePeriod and needs at least six
    * entries, as the team check reads six of them. Teams whose first racer is among the entrants
    * become finalists, and the other teams are simulated in groups of three with the final's
    * award. The finalists are ranked by points and given the team bonuses as the new playoff.
    */
   public void addSeriesResults(int[] racerIds) {
      Racer[] entrants = new Racer[racerIds.length];
      Racer[] racers = Racer.loadAll();

      for (int i = 0; i < racerIds.length; i++) {
         if (racerIds[i] == 0) {
            this.player.profile.points = 0;
            entrants[i] = this.player.profile;
         } else {
            entrants[i] = racers[racerIds[i] - 1];
         }
      }

      // The event built from EventInfo.countEvents() supplies the award for the player's race and
      // for the simulated groups.
      EventInfo info = new EventInfo(EventInfo.countEvents());
      new Award(info.awardId).applyStatBonuses(entrants);
      this.player.reputation = this.player.reputation + this.player.profile.reputation;
      this.player.profile.reputation = 0;
      int[] group = new int[3];
      TeamMember[] finalists = new TeamMember[3];
      int finalistCount = 0;
      int groupSize = 0;

      // At most three teams may match, the size of finalists. The placeholder, with assignments
      // -1, is neither a finalist nor simulated.
      for (int i = 1; i < this.teams.length; i++) {
         int first = this.teams[i].assignments & 255;
         if (racerIds[0] == first
            || racerIds[1] == first
            || racerIds[2] == first
            || racerIds[3] == first
            || racerIds[4] == first
            || racerIds[5] == first
            || this.teams[i].assignments == -1) {
            if (this.teams[i].assignments != -1) {
               finalists[finalistCount++] = this.teams[i];
            }
         } else {
            // A group is scored once it has three teams, so a trailing group of one or two is not
            // scored.
            group[groupSize++] = i;
            if (groupSize > 2) {
               info.slots = group;
               this.scoreEvent(info, racers);
               groupSize = 0;
               group = new int[3];
            }
         }
      }

      // When only two teams matched, the player's team takes the third place.
      if (finalists[2] == null) {
         finalists[2] = this.player.currentTeam;
      }

      for (int i = 0; i < finalists.length; i++) {
         // Here a racer number of 0 means the player's profile. Points are added to the team
         // totals without clearing the racers.
         int racerIndex = finalists[i].assignments & 255;
         finalists[i].points += racerIndex == 0 ? this.player.profile.points : racers[racerIndex - 1].points;
         racerIndex = (finalists[i].assignments & 0xff00) >> 8;
         finalists[i].points += racerIndex == 0 ? this.player.profile.points : racers[racerIndex - 1].points;
      }

      for (int i = 0; i < finalists.length - 1; i++) {
         for (int j = i; j >= 0; j--) {
            if (finalists[j].points < finalists[j + 1].points) {
               TeamMember swap = finalists[j];
               finalists[j] = finalists[j + 1];
               finalists[j + 1] = swap;
            }
         }
      }

      // The playoff is recreated with the finalists in ranked order.
      this.playoff = new Championship(Championship.countChampionships());
      this.playoff.teamIds = new int[finalists.length];

      for (int i = 0; i < finalists.length; i++) {
         this.playoff.teamIds[i] = finalists[i].id;
      }

      new Award(this.playoff.awardId).applyRacerBonuses(finalists);
      // period is advanced once more, with no upper limit here, unlike advancePeriod.
      this.period++;
   }

   /**
    * Level 0 returns every schedule line. scheduleCount is set only on the first call, using the full
    * line count, so that first call should use level 0.
    */
   public Championship[][] loadChampionships(int level) {
      ConfigParser parser = new ConfigParser();
      // Each championship entry is a comma-separated list of championship ids forming one
      // schedule, with a matching level entry.
      parser.load(RecordStoreUtil.loadResource("/schedule.txt", true));
      Vector matches = new Vector();
      int count = 0;

      // Entries are read until getString returns null, so count ends as the total number of lines
      // regardless of level.
      for (String line = parser.getString("championship", count); line != null; line = parser.getString("championship", count)) {
         if (parser.getInt("level", 0, count) == level || level == 0) {
            matches.addElement(line);
         }

         count++;
      }

      if (scheduleCount == 0) {
         scheduleCount = count;
      }

      Championship[][] result = new Championship[matches.size()][];
      Championship[] all = Championship.loadAvailableFromFile((byte)4);

      for (int i = 0; i < matches.size(); i++) {
         String[] ids = StringUtils.splitTrimmed((String)matches.elementAt(i), ',');
         Championship[] set = new Championship[ids.length];
         int start = 1;

         for (int j = 0; j < ids.length; j++) {
            // Ids are 1-based into all.
            set[j] = all[Integer.parseInt(ids[j]) - 1];
            set[j].init();
            // A championship with level 0 takes the requested level. When level 0 is requested, it
            // stays 0.
            if (set[j].level == 0) {
               set[j].level = (byte)level;
            }

            if (set[j].eventCount == 0) {
               set[j].eventCount = (byte)set[j].events.length;
            }

            // Championships in one schedule run back to back from period 1. Example: event counts
            // 2, 3 and 1 give first periods 1, 3 and 6.
            set[j].firstPeriod = (byte)start;
            start += set[j].eventCount;
         }

         result[i] = set;
      }

      return result;
   }
}
