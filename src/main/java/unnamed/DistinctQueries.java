/*
 * Builds sorted, duplicate-free string lists from a table column, merged with fixed extra values,
 * using the shared readable GunDatabase.
 */
package unnamed;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DistinctQueries {

  public static Cursor distinctColumn(String table, String idx) {
    return GunDatabase.getInstance().openReadable().rawQuery(
        "SELECT DISTINCT " + idx + " FROM " + table + " ORDER" + " BY " + idx, null);
  }

  /**
   * Sorts extra in place with the natural-order comparator, then inserts each non-empty cursor
   * value at the binary-search point unless an equal one exists; for extras {"b","a"} and value
   * "c", the search returns -3 and ~(-3) puts "c" at index 2. The cursor is closed here.
   */
  private static String[] mergeValues(Cursor c, String[] extra) {
    Arrays.sort(extra, NaturalOrderComparator.INSTANCE);
    List<String> values = new ArrayList<>(Arrays.asList(extra));
    while (c.moveToNext()) {
      String v = c.getString(0);
      if (v != null && !v.isEmpty()) {
        int ins = Collections.binarySearch(values, v.trim(), NaturalOrderComparator.INSTANCE);
        if (ins < 0) {
          values.add(~ins, v);
        }
      }
    }
    c.close();
    return values.toArray(new String[values.size()]);

  }

  public static String[] distinctWithExtra(String[] extra, String table, String column) {
    return mergeValues(distinctColumn(table, column), extra);
  }

  public static String[] distinctLike(String[] extra, String table, String column, String idx,
      String value) {
    Cursor c = GunDatabase.getInstance().openReadable().query(
        true,
        table,
        new String[]{
            column,
            idx
        },
        idx + " LIKE ?",
        new String[]{value},
        null,
        null,
        column, null);
    return mergeValues(c, extra);
  }

}
