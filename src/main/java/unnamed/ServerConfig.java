/*
 * Loads a line-based resource into server lists and hands out host, endpoint, code and data
 * entries by a shared rotating index. load keeps each line's text after its first colon and picks
 * one of two field layouts. It stores the lists through decodeText, and each getter splits its
 * list on ';' and takes the entry at index modulo the list length. advance moves index forward and
 * sets useAltList from the new secondary entry, which changes how getHost and getEndpoint format
 * results. index starts at -1, so advance must run before the getters.
 */
package unnamed;

import java.io.InputStream;

public final class ServerConfig {

  public boolean useAltList = false;
  public int listMode = 0;
  public String fallbackHost;
  private static int MODE_PRIMARY = 1;
  private static int MODE_SECONDARY = 2;
  /**
   * Line positions in the resource after splitting on newlines.
   */
  private static int FIELD_HOST = 0;
  private static int FIELD_ENDPOINT = 1;
  private static int FIELD_FALLBACK = 2;
  private static int FIELD_PRIMARY = 3;
  private static int FIELD_SECONDARY = 4;
  private static int FIELD_MODE = 5;
  private static int FIELD_CODES = 6;
  private static int FIELD_DATA = 7;
  private String primaryList;
  private String secondaryList;
  private String listCodes;
  private String dataList;
  private int index = -1;
  private static ServerConfig instance = new ServerConfig();

  public static ServerConfig getInstance() {
    return instance;
  }

  public final void load() {
    try {
      byte[] bytes = readResource("/dcn.bin");
      String[] fields = split(new String(bytes, "UTF-8"), '\n');

      for (int i = 0; i < fields.length; i++) {
        // A line with no colon stays whole, since indexOf returns -1 and the cut starts at 0.
        fields[i] = fields[i].trim().substring(fields[i].indexOf(':') + 1);
      }

      // When fields 3 and 4 are both non-empty, mode 2 takes its lists from them and its fallback
      // from field 5. Otherwise mode 1 uses fields 0 and 1 with the fallback from field 2. The
      // codes and data lists come from fields 6 and 7 in both layouts.
      if (fields[FIELD_PRIMARY] == null || fields[FIELD_PRIMARY].equals("")
          || fields[FIELD_SECONDARY] == null || fields[FIELD_SECONDARY].equals("")) {
        listMode = MODE_PRIMARY;
        primaryList = decodeText(fields[FIELD_HOST]);
        secondaryList = decodeText(fields[FIELD_ENDPOINT]);
        fallbackHost = fields[FIELD_FALLBACK];
      } else {
        listMode = MODE_SECONDARY;
        primaryList = decodeText(fields[FIELD_PRIMARY]);
        secondaryList = decodeText(fields[FIELD_SECONDARY]);
        fallbackHost = fields[FIELD_MODE];
      }

      listCodes = decodeText(fields[FIELD_CODES]);
      dataList = decodeText(fields[FIELD_DATA]);
    } catch (Exception e) {
    }
  }

  // Drops the last character and shifts digits and upper-case letters back to their stored values
  private static String decodeText(String s) {
    byte[] bytes = s.substring(0, s.length() - 1).getBytes();
    byte[] decoded = new byte[bytes.length];
    for(int i=0; i<bytes.length;i++){
      byte b = bytes[i];
      // Each range is rotated back by three. Example: '0' becomes '7', '5' becomes '2', 'A'
      // becomes 'X' and 'D' becomes 'A'; other bytes pass through unchanged.
      if(b>=0x30 && b<=0x39){
        //digit
        b=(b<=0x32)?(byte)(b+7):(byte)(b-3);
      }else if(b>=0x41 && b<=0x5a){
        b=(b<=0x43)?(byte)(b+23):(byte)(b-3);
      }
      decoded[i]=b;
    }
    return new String(decoded);
  }

    /**
     * Entries have the form a|b. With useAltList only a is returned; otherwise a and b are joined
     * around a fixed digit string.
     */
    public final String getHost() {
      String[] primary = split(primaryList, ';');
      String current = primary[index % primary.length];
      String[] parts = split(current, '|');
      String host;
      if (useAltList) {
        host = parts[0];
      } else {
        host = new StringBuffer().append(parts[0]).append("51200900000")
            .append(parts[1]).toString();
      }
      return host;
    }

  /**
   * With useAltList the leading character, the 'X' that advance checks, is dropped.
   */
  public final String getEndpoint() {
    String[] secondary = split(secondaryList, ';');
    String endpoint = secondary[index % secondary.length];
    if (useAltList) {
      endpoint = endpoint.substring(1);
    }
    return endpoint;
  }

  /**
   * Built from the codes list the way getHost builds from the primary list, always joined, with a
   * dash and hostIndex appended. Example: entry p|q with hostIndex 2 gives p, the digit string,
   * then q-2.
   */
  public final String getHostWithIndex(int hostIndex) {
    String[] codes = split(listCodes, ';');
    String current = codes[index % codes.length];
    String[] parts = split(current, '|');
    return new StringBuffer().append(parts[0]).append("51200900000")
        .append(parts[1]).append("-").append(hostIndex).toString();
  }

  public final String getList() {
    String[] list = split(dataList, ';');
    return list[index % list.length];
  }

  /**
   * All getters share index, so one advance moves each of them to its next entry, wrapping per
   * list length.
   */
  public final void advance() {
    index++;
    String[] secondary = split(secondaryList, ';');
    if (secondary[index % secondary.length].charAt(0) == 'X') {
      useAltList = true;
    } else {
      useAltList = false;
    }
  }

  /**
   * The part count is the number of delimiters, plus one unless the string ends with a delimiter,
   * so a;b and a;b; both give two parts. A null string gives null.
   */
  private static String[] split(String s, char delim) {
    if (s == null) {
      return null;
    }
    char[] chars = s.toCharArray();
    int count = 0;
    for (int i = 0; i < chars.length; i++) {
      if (delim == chars[i]) {
        count++;
      }
    }
    if (chars[chars.length - 1] != delim) {
      count++;
    }
    if (count == 0) {
      String[] result = new String[1];
      result[0] = s;
      return result;
    }
    int pos = -1;
    String[] result = new String[count];
    for (int i = 0; i < result.length; i++) {
      int begin = pos + 1;
      pos = s.indexOf(delim, pos + 1);
      if (pos != -1) {
        result[i] = s.substring(begin, pos);
      } else {
        result[i] = s.substring(begin);
      }
    }
    return result;
  }

  /**
   * The result is sized by what a single read into a 10240-byte buffer returned; any exception
   * gives null.
   */
  private byte[] readResource(String path) {
      try {
          InputStream is = getClass().getResourceAsStream(path);
          byte[] buf = new byte[10240];
          byte[] out = new byte[is.read(buf)];
          System.arraycopy(buf, 0, out, 0, out.length);
          return out;
      } catch (Exception e) {
          return null;
      }
      }
}
