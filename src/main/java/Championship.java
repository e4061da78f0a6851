/*
 * Describes a championship read from tagged text in /championship.txt. The id constructor scans
 * the file for a matching id and parses that record, while loadAvailable builds every record up to
 * a level. Parsed records hold only header fields. events stays null until init or setEventList
 * turns the comma-separated event list into EventInfo objects, drawing random ids when the list is
 * empty. countChampionships keeps its total in a static field.
 */
import java.util.Vector;

public class Championship {
   public int id;
   public String name;
   public String description;
   public byte level;
   public int ticket;
   public byte firstPeriod;
   public byte eventCount;
   private String eventList;
   public EventInfo[] events;
   public int conditionId;
   public int awardId;
   public int[] teamIds;
   public int[] points;
   private static int championshipCount = 0;

   public Championship() {
   }

   public Championship(int id) {
      ConfigParser parser = new ConfigParser();
      parser.load(RecordStoreUtil.loadResource("/championship.txt", true));
      int index = 0;

      int championshipId;
      // getInt reads the index-th id tag of the whole file and gives 0 once tags run out, so the
      // scan stops at a match, at the end, or at any id of 0 or below. The n-th id tag is paired
      // with the n-th championship block.
      for(championshipId = parser.getInt("id", 0, index); championshipId != id && championshipId > 0; championshipId = parser.getInt("id", 0, index)) {
         ++index;
      }

      if (championshipId > 0) {
         this.parse(parser.getBytes("championship", index));
      } else {
         // Without a match only id is set, to -1; the other fields keep their defaults.
         this.id = -1;
      }

   }

   public Championship(byte[] data) {
      this.parse(data);
   }

   private void parse(byte[] data) {
      ConfigParser parser = new ConfigParser();
      parser.load(data);
      // Missing tags leave numbers at 0 and texts null; level, happen and period must parse as
      // bytes (-128 to 127) or parse throws. The happen tag fills firstPeriod and the period tag
      // fills eventCount.
      this.id = parser.getInt("id", 0, 0);
      this.ticket = parser.getInt("ticket", 0, 0);
      this.name = parser.getString("name", 0);
      this.description = parser.getString("description", 0);
      String value = parser.getString("level", 0);
      if (value != null) {
         this.level = Byte.parseByte(value);
      }

      value = parser.getString("happen", 0);
      if (value != null) {
         this.firstPeriod = Byte.parseByte(value);
      }

      value = parser.getString("period", 0);
      if (value != null) {
         this.eventCount = Byte.parseByte(value);
      }

      this.eventList = parser.getString("event", 0);
      this.conditionId = parser.getInt("condition", 0, 0);
      this.awardId = parser.getInt("award", 0, 0);
   }

   public static Championship[] loadAvailableFromFile(byte maxLevel) {
      return loadAvailable(RecordStoreUtil.loadResource("/championship.txt", true), maxLevel);
   }

   public static Championship[] loadAvailable(byte[] data, byte maxLevel) {
      Vector results = new Vector();
      ConfigParser parser = new ConfigParser();
      parser.load(data);
      int index = 0;
      int championshipId = parser.getInt("id", 0, index);
      int level = parser.getInt("level", 0, index);

      try {
         // Any exception ends the scan but keeps the records already collected, in file order.
         while(championshipId > 0) {
            level = parser.getInt("level", 0, index);
            // A record with a missing level tag reads as level 0, so it qualifies for any
            // non-negative maxLevel.
            if (level <= maxLevel) {
               results.addElement(new Championship(parser.getBytes("championship", index)));
            }

            ++index;
            championshipId = parser.getInt("id", 0, index);
         }
      } catch (Exception e) {
      }

      int size = results.size();
      Championship[] championships = new Championship[size];

      for(int i = 0; i < size; ++i) {
         championships[i] = (Championship)results.elementAt(i);
      }

      return championships;
   }

   public void setEventList(String eventList) {
      this.eventList = eventList;
      this.init();
   }

   /**
    * With no event list, draws eventCount event ids with MathUtil.randomUpTo, joined by commas,
    * for example "4,1,7". A rolled 0 becomes 1. Non-numeric ids throw.
    */
   public void init() {
      int i;
      if (this.eventList == null || this.eventList.length() == 0) {
         this.eventList = "";

         for(i = 0; i < this.eventCount; ++i) {
            int eventId = MathUtil.randomUpTo(EventInfo.countEvents());
            if (eventId == 0) {
               eventId = 1;
            }

            this.eventList = this.eventList + eventId;
            if (i < this.eventCount - 1) {
               this.eventList = this.eventList + ",";
            }
         }
      }

      // events is replaced on every call, with one EventInfo per listed id, duplicates included.
      String[] eventIds = StringUtils.splitTrimmed(this.eventList, ',');
      this.events = new EventInfo[eventIds.length];

      for(i = 0; i < eventIds.length; ++i) {
         this.events[i] = new EventInfo(Integer.parseInt(eventIds[i]));
      }

   }

   public static int countChampionships() {
      // 0 means not yet counted, so a file without championship tags is re-read on every call.
      if (championshipCount == 0) {
         ConfigParser parser = new ConfigParser();
         parser.load(RecordStoreUtil.loadResource("/championship.txt", true));
         championshipCount = parser.countOf("championship");
      }

      return championshipCount;
   }
}
