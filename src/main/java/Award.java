/**
 * One award read from /award.txt. Missing fields may come from another award through the "inherit"
 * field.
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
		// IDs are scanned in order until askedId is found or an id of 0 or less is read. The
		// default for a missing id is -1. An id that is not found leaves awardId at -1 and every
		// other field at its default.
		int currentId = list.getInt("id", -1, i);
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
		// The key is read exactly as "perfix". This must match the spelling in the data file.
		prefix = parser.getInt("perfix", 0, 0);
		String inherit = parser.getString("inherit", 0);
		// Inheritance is resolved recursively. A null string or a value of 0 takes the base
		// award's value. A cycle of inherit ids never ends.
		if (inherit != null && inherit.length() > 0) {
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

	public void applyRacerBonuses(TeamMember[] team) {
		Racer[] racers = Racer.loadAll();
		Racer target = null;
		if (popularity != null || bonus != null) {
			// The defaults give three zero bonuses when a field is absent. Entries are indexed by
			// finishing rank.
			String[] popularBonuses = {"0", "0", "0"};
			if (popularity != null && popularity.length() > 0) {
				popularBonuses = StringUtils.splitTrimmed(popularity, ',');
			}
			String[] moneyBonuses = {"0", "0", "0"};
			if (bonus != null && bonus.length() > 0) {
				moneyBonuses = StringUtils.splitTrimmed(bonus, ',');
			}
			int bestCashIdx = 0;
			int mostExpIdx = 0;
			int lastWins = -1;
			int count = 0;
			for (int j = 0; j < team.length; j++) {
				// Members with equal points share the rank of the first member in that group. The
				// rank advances to j only when points drop, which assumes the team is sorted by points
				// in descending order.
				if (j > 0 && team[j] != null && team[j - 1] != null && team[j].points < team[j - 1].points) {
					count = j;
				}

				if (team[j] != null) {
					int money = Integer.parseInt(moneyBonuses[count]);
					int fame = Integer.parseInt(popularBonuses[count]);
					// The member gets 3/5 of each bonus, and the driver and co-driver get 1/5
					// each, all in integer division. For example, 100 gives 60, 20 and 20.
					team[j].rating += (fame * 3) / 5;
					team[j].money += (money * 3) / 5;
					Racer ch = null;
					// The low byte holds a 1-based racer index. A value of 0 means the player's
					// own profile.
					int carDriver = team[j].assignments & 0xff;
					if (carDriver > 0) {
						ch = racers[carDriver - 1];
					} else {
						ch = PlayerSave.getInstance().profile;
					}

					ch.reputation += fame / 5;
					ch.money += money / 5;
					// Racer id 0 gets another 3/5 of the money bonus when ownsCar
					// is set.
					if (ch.racerId == 0 && PlayerSave.getInstance().ownsCar) {
						ch.money += money * 3 / 5;
					}

					Racer rapper = null;
					// The second byte holds the co-driver's 1-based index, with the same rule as
					// the low byte.
					int rapperIdx = (team[j].assignments & 0xff00) >> 8;
					if (rapperIdx > 0) {
						rapper = racers[rapperIdx - 1];
					} else {
						rapper = PlayerSave.getInstance().profile;
					}

					rapper.reputation += fame / 5;
					rapper.money += money / 5;
					if (rapper.racerId == 0 && PlayerSave.getInstance().ownsCar) {
						rapper.money += money * 3 / 5;
					}

				}

			}

		}
	}

	public void applyStatBonuses(Racer[] chars) {
		if (reputation != null && reputation.length() > 0) {
			String[] repBonses = StringUtils.splitTrimmed(reputation, ',');
			// Only min(number of bonuses, number of racers) entries are applied. Null racers are
			// skipped.
			int count = (repBonses.length <= chars.length ? repBonses.length : chars.length);

			for (int i = 0; i < count; i++) {
				if (chars[i] != null) {
					chars[i].reputation += Integer.parseInt(repBonses[i]);
				}
			}

		}
		if (money != null && money.length() > 0) {
			String[] moneyBonuses = StringUtils.splitTrimmed(money, ',');
			int count = (moneyBonuses.length <= chars.length ? moneyBonuses.length : chars.length);

			for (int i = 0; i < count; i++) {
				if (chars[i] != null) {
					chars[i].money += Integer.parseInt(moneyBonuses[i]);
				}
			}

		}
		if (points != null && points.length() > 0) {
			String[] ptsBonus = StringUtils.splitTrimmed(points, ',');
			int count = (ptsBonus.length <= chars.length ? ptsBonus.length : chars.length);

			for (int i = 0; i < count; i++) {
				if (chars[i] != null) {
					chars[i].points += Integer.parseInt(ptsBonus[i]);
				}
			}

		}
	}

}
