/**
 * Loads the in-race menu texts for language 0 to 5 from /engine.EN.lang through /engine.PT.lang;
 * lang must be in that range, because any other value leaves langStrings null. The idx fields are
 * fixed positions in that string list, numbered 0 to 15 in declaration order, so the .lang files
 * must keep that order. The constructor also sets the static pauseText, continueHint, replayText,
 * buttonLabels and language, which every instance shares, so the most recently built LevelMap
 * decides them. labelRows holds a single Confirm, No, Yes row.
 */
public class LevelMap {
   public byte[] states;
   public String[] langStrings;
   public int count;
   public byte selected;
   public final int idxPause;
   public final int idxContinueHint;
   public final int idxReplay;
   public final int idxResume;
   public final int idxSelect;
   public final int idxBack;
   public final int idxRetire;
   public final int idxMainMenu;
   public final int idxExit;
   public final int idxConfirm;
   public final int idxNo;
   public final int idxYes;
   public final int idxRestart;
   public final int idxSpare3;
   public final int idxSpare4;
   public final int idxSpare5;
   public int colorPrimary = 0xFF8080;
   public int colorSecondary = 0x8080FF;
   public int colorAccent = 0xFFA200;
   public static String pauseText;
   public static String continueHint;
   public static String replayText;
   public boolean restartEnabled;
   public static String[][] buttonLabels;
   public static byte[] menuSelections = new byte[6];
   public String[][] labelRows;
   public int[] raceParams;
   public int[][] placements;
   public ConfigFile levelConfig;
   public ConfigFile trackConfig;
   public String[] carNames;
   public int[] altIndices;
   public static int language;

   public LevelMap(ConfigFile levelConfig, ConfigFile trackConfig, String[] carNames, boolean restartEnabled, int lang) {
      this.selected = 0;
      this.levelConfig = levelConfig;
      this.trackConfig = trackConfig;
      this.carNames = carNames;
      this.restartEnabled = restartEnabled;
      this.altIndices = new int[this.count];
      int i = 0;
      this.idxPause = i++;
      this.idxContinueHint = i++;
      this.idxReplay = i++;
      this.idxResume = i++;
      this.idxSelect = i++;
      this.idxBack = i++;
      this.idxRetire = i++;
      this.idxMainMenu = i++;
      this.idxExit = i++;
      this.idxConfirm = i++;
      this.idxNo = i++;
      this.idxYes = i++;
      this.idxRestart = i++;
      this.idxSpare3 = i++;
      this.idxSpare4 = i++;
      this.idxSpare5 = i++;
      language = lang;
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

      pauseText = this.langStrings[this.idxPause];
      continueHint = this.langStrings[this.idxContinueHint];
      replayText = this.langStrings[this.idxReplay];
      // Button order is Resume, Restart, Retire, Main menu, Exit, regardless of index order. states
      // holds one byte per button.
      buttonLabels = new String[][]{{this.langStrings[this.idxResume]}, {this.langStrings[this.idxRestart]}, {this.langStrings[this.idxRetire]}, {this.langStrings[this.idxMainMenu]}, {this.langStrings[this.idxExit]}};
      this.labelRows = new String[][]{{this.langStrings[this.idxConfirm], this.langStrings[this.idxNo], this.langStrings[this.idxYes]}};
      this.states = new byte[buttonLabels.length];
   }
}
