public class LevelMap {
   public byte[] states;
   public String[] langStrings;
   public int count;
   public byte selected;
   public final int idxTitle;
   public final int idxHelp;
   public final int idxFooter;
   public final int idxGroup0;
   public final int idxSpare1;
   public final int idxSpare2;
   public final int idxGroup2;
   public final int idxGroup3;
   public final int idxGroup4;
   public final int idxRow0;
   public final int idxRow1;
   public final int idxRow2;
   public final int idxGroup1;
   public final int idxSpare3;
   public final int idxSpare4;
   public final int idxSpare5;
   public int colorPrimary = 0xFF8080;
   public int colorSecondary = 0x8080FF;
   public int colorAccent = 0xFFA200;
   public static String menuTitle;
   public static String menuHelp;
   public static String menuFooter;
   public boolean secondEnabled;
   public static String[][] buttonLabels;
   public static byte[] menuSelections = new byte[6];
   public String[][] labelRows;
   public int[] raceParams;
   public int[][] placements;
   public ConfigFile pendingConfig;
   public ConfigFile config;
   public String[] altStrings;
   public int[] altIndices;
   public static int language;

   /**
    * The idx fields are consecutive positions 0..15 in the language file. Reordering the i++ lines
    * changes which string each one reads.
    */
   public LevelMap(ConfigFile primary, ConfigFile secondary, String[] alt, boolean clamp, int lang) {
      this.selected = 0;
      this.pendingConfig = primary;
      this.config = secondary;
      this.altStrings = alt;
      this.secondEnabled = clamp;
      // count is still 0 here, so altIndices has length 0.
      this.altIndices = new int[this.count];
      int i = 0;
      this.idxTitle = i++;
      this.idxHelp = i++;
      this.idxFooter = i++;
      this.idxGroup0 = i++;
      this.idxSpare1 = i++;
      this.idxSpare2 = i++;
      this.idxGroup2 = i++;
      this.idxGroup3 = i++;
      this.idxGroup4 = i++;
      this.idxRow0 = i++;
      this.idxRow1 = i++;
      this.idxRow2 = i++;
      this.idxGroup1 = i++;
      this.idxSpare3 = i++;
      this.idxSpare4 = i++;
      this.idxSpare5 = i++;
      language = lang;
      // Values 0..5 pick a language file. Any other value leaves langStrings null, and the next
      // line throws.
      switch (lang) {
         case 0:
            this.langStrings = RecordStoreUtil.parseQuotedStrings("/engine.EN.lang");
            break;
         case 1:
            this.langStrings = RecordStoreUtil.parseQuotedStrings("/engine.FR.lang");
            break;
         case 2:
            this.langStrings = RecordStoreUtil.parseQuotedStrings("/engine.GE.lang");
            break;
         case 3:
            this.langStrings = RecordStoreUtil.parseQuotedStrings("/engine.IT.lang");
            break;
         case 4:
            this.langStrings = RecordStoreUtil.parseQuotedStrings("/engine.SP.lang");
            break;
         case 5:
            this.langStrings = RecordStoreUtil.parseQuotedStrings("/engine.PT.lang");
      }

      // These statics are overwritten by every construction.
      menuTitle = this.langStrings[this.idxTitle];
      menuHelp = this.langStrings[this.idxHelp];
      menuFooter = this.langStrings[this.idxFooter];
      // Button order is Group0, Group1, Group2, Group3, Group4, regardless of index order. states
      // holds one byte per button.
      buttonLabels = new String[][]{{this.langStrings[this.idxGroup0]}, {this.langStrings[this.idxGroup1]}, {this.langStrings[this.idxGroup2]}, {this.langStrings[this.idxGroup3]}, {this.langStrings[this.idxGroup4]}};
      this.labelRows = new String[][]{{this.langStrings[this.idxRow0], this.langStrings[this.idxRow1], this.langStrings[this.idxRow2]}};
      this.states = new byte[buttonLabels.length];
   }
}
