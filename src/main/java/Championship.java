import java.util.Vector;

public class Championship {
   public int id;
   public String name;
   public String description;
   public byte level;
   public int ticket;
   public byte happen;
   public byte period;
   private String eventName;
   public EventInfo[] opponents;
   public int conditionId;
   public int awardId;
   public int[] playerIds;
   public int[] rewardIds;
   private static int cachedCount = 0;

   public Championship() {
   }

   /**
    * Assumes the n-th id tag belongs to the n-th championship block. The scan stops at the match
    * or at the first missing or non-positive id.
    */
   public Championship(int id) {
      ConfigParser parser = new ConfigParser();
      parser.setData(RecordStoreUtil.loadResource("/championship.txt", true));
      int index = 0;

      int championshipId;
      for(championshipId = parser.getTagInt("id", 0, index); championshipId != id && championshipId > 0; championshipId = parser.getTagInt("id", 0, index)) {
         ++index;
      }

      if (championshipId > 0) {
         this.parse(parser.getTagBytes("championship", index));
      } else {
         // -1 marks not found. The other fields keep their defaults.
         this.id = -1;
      }

   }

   public Championship(byte[] data) {
      this.parse(data);
   }

   /**
    * Missing int tags become 0. A missing level, happen or period keeps its current value. Values
    * outside -128..127 throw.
    */
   private void parse(byte[] data) {
      ConfigParser parser = new ConfigParser();
      parser.setData(data);
      this.id = parser.getTagInt("id", 0, 0);
      this.ticket = parser.getTagInt("ticket", 0, 0);
      this.name = parser.getTag("name", 0);
      this.description = parser.getTag("description", 0);
      String value = parser.getTag("level", 0);
      if (value != null) {
         this.level = Byte.parseByte(value);
      }

      value = parser.getTag("happen", 0);
      if (value != null) {
         this.happen = Byte.parseByte(value);
      }

      value = parser.getTag("period", 0);
      if (value != null) {
         this.period = Byte.parseByte(value);
      }

      this.eventName = parser.getTag("event", 0);
      this.conditionId = parser.getTagInt("condition", 0, 0);
      this.awardId = parser.getTagInt("award", 0, 0);
   }

   public static Championship[] loadAvailableFromFile(byte maxLevel) {
      return loadAvailable(RecordStoreUtil.loadResource("/championship.txt", true), maxLevel);
   }

   /**
    * Stops at the first non-positive id. A parse error ends the scan but keeps the championships
    * already collected.
    */
   public static Championship[] loadAvailable(byte[] data, byte maxLevel) {
      Vector results = new Vector();
      ConfigParser parser = new ConfigParser();
      parser.setData(data);
      int index = 0;
      int championshipId = parser.getTagInt("id", 0, index);
      int level = parser.getTagInt("level", 0, index);

      try {
         while(championshipId > 0) {
            level = parser.getTagInt("level", 0, index);
            if (level <= maxLevel) {
               results.addElement(new Championship(parser.getTagBytes("championship", index)));
            }

            ++index;
            championshipId = parser.getTagInt("id", 0, index);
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

   public void setEventName(String event) {
      this.eventName = event;
      this.buildOpponents();
   }

   /**
    * With no event name, builds period ids from MathUtil.roll joined by commas, for example
    * "4,1,7". A rolled 0 becomes 1. Non-numeric ids throw.
    */
   public void buildOpponents() {
      int i;
      if (this.eventName == null || this.eventName.length() == 0) {
         this.eventName = "";

         for(i = 0; i < this.period; ++i) {
            int eventId = MathUtil.roll(EventInfo.getEventId());
            if (eventId == 0) {
               eventId = 1;
            }

            this.eventName = this.eventName + eventId;
            if (i < this.period - 1) {
               this.eventName = this.eventName + ",";
            }
         }
      }

      String[] eventIds = StringUtils.splitTrimmed(this.eventName, ',');
      this.opponents = new EventInfo[eventIds.length];

      for(i = 0; i < eventIds.length; ++i) {
         this.opponents[i] = new EventInfo(Integer.parseInt(eventIds[i]));
      }

   }

   /**
    * 0 means not yet counted, so a file with no championships is read again on every call.
    */
   public static int countChampionships() {
      if (cachedCount == 0) {
         ConfigParser parser = new ConfigParser();
         parser.setData(RecordStoreUtil.loadResource("/championship.txt", true));
         cachedCount = parser.countTag("championship");
      }

      return cachedCount;
   }
}
