/*
 * Pulls values out of text made of <tag>value</tag> pairs, looked up by tag name and occurrence
 * number. load can strip a binary header first, keeping the listed block lengths and bytes apart
 * from the text. getString scans from the start for the index-th opening tag and returns the
 * trimmed text up to the next closing tag, and getInt and getBytes build on it. load must be
 * called before any lookup, and each load replaces the previous text.
 */
import java.util.Vector;

public class ConfigParser {
   private String text;
   private int[] binaryLengths;
   private String cachedText;
   private byte[] binaryData;
   private boolean hasBinary;
   private int cursor = -1;

   public void load(byte[] data) {
      this.hasBinary = false;
      int length;
      // a leading zero byte marks a binary header: comma-separated lengths, a zero, then the binary block
      if (data[0] == 0) {
         this.hasBinary = true;
         length = 0;

         for(int i = 1; i < data.length; ++i) {
            // For bytes 0, '3', ',', '2', 0 followed by five binary bytes, the second zero is at
            // 4, so length is 3, the header reads "3,2", the block starts at 5 and the text starts
            // at 10.
            if (data[i] == 0) {
               length = i - 1;
               break;
            }
         }

         String[] items = this.split(new String(data, 1, length), ',');
         int count = items.length;
         this.binaryLengths = new int[count];
         int totalLength = 0;

         for(int j = 0; j < count; ++j) {
            this.binaryLengths[j] = Integer.parseInt(items[j]);
            totalLength += this.binaryLengths[j];
         }

         this.binaryData = new byte[totalLength];
         System.arraycopy(data, 2 + length, this.binaryData, 0, totalLength);
         byte[] remainingData = new byte[data.length - (2 + length + totalLength)];
         System.arraycopy(data, 2 + length + totalLength, remainingData, 0, remainingData.length);
         data = remainingData;
      }

      this.text = new String(data);
      this.cachedText = null;
      this.cursor = -1;
   }

   public int countOf(String tag) {
      int count = 0;
      String tagToFind = "<" + tag + ">";
      int tagLength = tagToFind.length();

      int offset;
      // Counts non-overlapping occurrences of the opening tag anywhere in the text, whether nested
      // or not.
      for(int cursor = 0; (offset = this.text.indexOf(tagToFind, cursor)) >= 0; cursor = offset + tagLength) {
         ++count;
      }

      return count;
   }

   public String getString(String tag, int index) {
      boolean usingCache = false;
      String result = null;
      String startTag = "<" + tag + ">";
      String endTag = "</" + tag + ">";
      int currentIndex = -1;
      int cursor = 0;
      String searchText = this.text;
      int start;
      if (this.cachedText != null && this.cursor == index) {
         searchText = this.cachedText;
         usingCache = true;
         currentIndex = this.cursor;
      } else {
         this.cursor = -1;
         this.cachedText = null;
      }

      // Opening tags are counted from the start; asking for an index past the last occurrence
      // leaves start at -1, and the method returns null.
      for(start = cursor; (start = searchText.indexOf(startTag, start)) >= 0; start += startTag.length()) {
         if (!usingCache) {
            ++currentIndex;
         }

         if (currentIndex == index) {
            break;
         }
      }

      if (currentIndex == index && start > -1) {
         start += startTag.length();
         // The end tag is searched after the start, so nested tags of the same name end at the
         // first closing tag.
         int end = searchText.indexOf(endTag, start);
         if (end > -1) {
            result = searchText.substring(start, end);
            result = result.trim();
         }
      }

      return result;
   }

   public byte[] getBytes(String tag, int index) {
      String value = this.getString(tag, index);
      return value.getBytes();
   }

   public int getInt(String tag, int defaultValue, int index) {
      String value = this.getString(tag, index);
      // Null or blank text gives defaultValue; other text must be a plain integer or parseInt
      // throws NumberFormatException.
      return value != null && !value.trim().equals("") ? Integer.parseInt(value) : defaultValue;
   }

   public String toString() {
      return this.text;
   }

   public void appendTag(StringBuffer buffer, String tag, boolean isOpen) {
      buffer.append('<');
      if (!isOpen) {
         buffer.append('/');
      }

      buffer.append(tag);
      buffer.append('>');
   }

   public String[] split(String text, char delimiter) {
      int index = 0;
      Vector result = new Vector();
      int startIndex = 0;

      // Every delimiter yields a piece, so "a,,b" gives a, an empty string and b, and a text with
      // no delimiter gives one piece, itself.
      for(index = text.indexOf(delimiter); index >= 0; index = text.indexOf(delimiter, startIndex)) {
         result.addElement(text.substring(startIndex, index));
         startIndex = index + 1;
      }

      result.addElement(text.substring(startIndex, text.length()));
      String[] array = new String[result.size()];

      for(index = 0; index < array.length; ++index) {
         array[index] = (String)result.elementAt(index);
      }

      return array;
   }
}
