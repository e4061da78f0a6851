/**
 * Loads one award record by id from the award resource and pays it out to teams and racers. The
 * constructor walks the indexed id entries until it finds the asked id or reaches an id that is
 * not positive, then parses that entry's award block. An inherit value builds a second Award for
 * the base id and copies its values into any field left null or zero. applyRacerBonuses splits the
 * popularity and bonus lists by finishing rank and shares each amount between a team and its two
 * drivers. applyStatBonuses adds the reputation, money and point lists to racers by array
 * position.
 */
public class Award {

	public int awardId;
	public String money;
	public String reputation;
	public String points;
	public String popularity;
	public String bonus;
	public int track;
	public int prefix;

	public Award(int askedId) {
		ConfigParser list = new ConfigParser();
		list.load(RecordStoreUtil.loadResource("/award.txt", true));
		int i = 0;
		int currentId = list.getInt("id", -1, i);
		// The search stops at the first match or at the first id of zero or less, so an unmatched
		// id yields awardId -1 with every other field left at its default.
		while (currentId != askedId && currentId > 0) {
			i++;
			currentId = list.getInt("id", -1, i);
		}
		if (currentId > 0) {
			load(list.getBytes("award", i));
		} else {
			awardId = -1;
		}
	}

	private void load(byte[] buf) {
		ConfigParser parser = new ConfigParser();
		parser.load(buf);
		awardId = parser.getInt("id", 0, 0);
		money = parser.getString("money", 0);
		reputation = parser.getString("reputation", 0);
		points = parser.getString("point", 0);
		popularity = parser.getString("popularity", 0);
		bonus = parser.getString("bonus", 0);
		track = parser.getInt("track", 0, 0);
		prefix = parser.getInt("perfix", 0, 0);
		String inherit = parser.getString("inherit", 0);
		if (inherit != null && inherit.length() > 0) {
			// Inheritance goes through the constructor, so a chain of inherit ids is followed to
			// its end. Only null strings and zero ints take the base value, so an empty string in
			// this record is kept.
			Award base = new Award(Integer.parseInt(inherit));
			money = (money == null) ? base.money : money;
			reputation = (reputation == null) ? base.reputation : reputation;
			points = (points == null) ? base.points : points;
			popularity = (popularity == null) ? base.popularity : popularity;
			bonus = (bonus == null) ? base.bonus : bonus;
			track = (track == 0) ? base.track : track;
			prefix = (prefix == 0) ? base.prefix : prefix;
		}
	}

	public void applyRacerBonuses(TeamMember[] teams) {
		Racer[] racers = Racer.loadAll();
		if (popularity != null || bonus != null) {
			// The defaults pay zero to three ranks. The rank indexes these arrays, so every rank
			// reached must stay below the length of the list that was parsed.
			String[] popularBonuses = {"0", "0", "0"};
			if (popularity != null && popularity.length() > 0) {
				popularBonuses = StringUtils.splitTrimmed(popularity, ',');
			}
			String[] moneyBonuses = {"0", "0", "0"};
			if (bonus != null && bonus.length() > 0) {
				moneyBonuses = StringUtils.splitTrimmed(bonus, ',');
			}
			int rank = 0;
			for (int j = 0; j < teams.length; j++) {
				// Members with equal points share the rank of the first member in that group. The
				// rank advances to j only when points drop, which assumes the teams are sorted by points
				// in descending order.
				if (j > 0 && teams[j] != null && teams[j - 1] != null && teams[j].points < teams[j - 1].points) {
					rank = j;
				}

				if (teams[j] != null) {
					// Example: money 1000 and fame 500 give the team 600 money and 300 rating, and
					// each driver 200 money and 100 reputation. Integer division drops remainders,
					// so an amount of 7 pays only 4 + 1 + 1.
					int money = Integer.parseInt(moneyBonuses[rank]);
					int fame = Integer.parseInt(popularBonuses[rank]);
					teams[j].rating += (fame * 3) / 5;
					teams[j].money += (money * 3) / 5;
					Racer driver = null;
					// The low byte of assignments selects the driver and the next byte the
					// co-driver. A value n above zero picks racers[n-1], and 0 picks the player's
					// own profile.
					int driverIdx = teams[j].assignments & 0xff;
					if (driverIdx > 0) {
						driver = racers[driverIdx - 1];
					} else {
						driver = PlayerSave.getInstance().profile;
					}

					driver.reputation += fame / 5;
					driver.money += money / 5;
					// Racer id 0 gets another 3/5 of the money bonus when ownsCar
					// is set.
					if (driver.racerId == 0 && PlayerSave.getInstance().ownsCar) {
						driver.money += money * 3 / 5;
					}

					Racer coDriver = null;
					int coDriverIdx = (teams[j].assignments & 0xff00) >> 8;
					if (coDriverIdx > 0) {
						coDriver = racers[coDriverIdx - 1];
					} else {
						coDriver = PlayerSave.getInstance().profile;
					}

					coDriver.reputation += fame / 5;
					coDriver.money += money / 5;
					if (coDriver.racerId == 0 && PlayerSave.getInstance().ownsCar) {
						coDriver.money += money * 3 / 5;
					}

				}

			}

		}
	}

	public void applyStatBonuses(Racer[] racers) {
		if (reputation != null && reputation.length() > 0) {
			String[] repBonuses = StringUtils.splitTrimmed(reputation, ',');
			// Only as many racers as there are list entries are paid, and extra entries or racers
			// are ignored. A null slot is skipped but still uses up its entry. For example,
			// "500,300" with four racers pays racers[0] and racers[1].
			int count = (repBonuses.length <= racers.length ? repBonuses.length : racers.length);

			for (int i = 0; i < count; i++) {
				if (racers[i] != null) {
					racers[i].reputation += Integer.parseInt(repBonuses[i]);
				}
			}

		}
		if (money != null && money.length() > 0) {
			String[] moneyBonuses = StringUtils.splitTrimmed(money, ',');
			int count = (moneyBonuses.length <= racers.length ? moneyBonuses.length : racers.length);

			for (int i = 0; i < count; i++) {
				if (racers[i] != null) {
					racers[i].money += Integer.parseInt(moneyBonuses[i]);
				}
			}

		}
		if (points != null && points.length() > 0) {
			String[] pointBonuses = StringUtils.splitTrimmed(points, ',');
			int count = (pointBonuses.length <= racers.length ? pointBonuses.length : racers.length);

			for (int i = 0; i < count; i++) {
				if (racers[i] != null) {
					racers[i].points += Integer.parseInt(pointBonuses[i]);
				}
			}

		}
	}

}
